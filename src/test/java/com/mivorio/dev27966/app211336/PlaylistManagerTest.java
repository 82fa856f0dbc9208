/*
 * Exercises the four Audio20335 to Audio20338 playlist managers as IntentServices by sending them
 * LOAD, EXPAND and CANCEL intents and reading back the broadcasts they send. A receiver registered
 * before each test records every result broadcast into a shared list. handle clears that list
 * before each request and then folds it into a short string of action suffixes, plus the status of
 * any NOT_LOADED answer. Each manager's static currentPlaylist field is set and read by
 * reflection, to hand it an input list and to inspect what it produced. Its stored STATUS is read
 * from its own shared preferences.
 */
package com.mivorio.dev27966.app211336;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import podcast.server.PodcastServer;

/** Drives the four playlist managers as their screens do, against the podcast server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Common prefix for the actions, extras, manager class names and preference file names built
     * below.
     */
    private static final String APP = "com.mivorio.dev27966.app211336.";
    /**
     * Extras carry no screen name, so every manager reads the same keys, while actions and
     * broadcasts are per screen.
     */
    private static final String EXTRA = APP + "PlaylistManager.extra.";
    /**
     * Filled by the receiver on the main looper, so it is read only after that looper has been
     * idled.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private Application app;

    /**
     * Runs before every test, so each test starts with the receiver already in place.
     */
    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        // The default category is added because an intent matches a filter only if every category
        // it carries is listed there.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // x from 5 to 8 spans the screens Audio20335 to Audio20338; with five suffixes each, the
        // filter holds twenty actions.
        for (int x = 5; x <= 8; x++) {
            for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(APP + "Audio2033" + x + ".PlaylistManager.broadcast." + b);
            }
        }
        // Keeps every broadcast in arrival order, so handle can report the order in which the
        // manager answered.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * For each screen the test runs LOAD, then EXPAND with saving, then LOAD again, and follows
     * the stored STATUS from SAVED to FRESH along the way.
     */
    @Test
    public void eachManagerLoadsExpandsSavesAndReloadsItsPlaylist() throws Exception {
        PodcastServer server = PodcastServer.start();
        try {
            for (int x = 5; x <= 8; x++) {
                String screen = "Audio2033" + x;
                Class<? extends IntentService> manager = managerOf(screen);
                // No playlist file exists yet, so the only answer is NOT_LOADED carrying
                // NOT_FOUND.
                assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", handle(manager, load(screen)));

                // EXPAND works on the list already held in the static slot, so that slot must be
                // filled first.
                setCurrent(manager, emptyPlaylist(screen));
                assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", handle(manager, expand(screen)));
                Playlist expanded = getCurrent(manager);
                // Two bundled tracks, an episode and a stream; each feed gives its two episodes.
                assertEquals(x == 7 ? 4 : 6, expanded.size());
                if (x != 7) {
                    assertEquals(screen + " episode 2", expanded.getItem(5).title);
                    // The episode's address points at the local server's /audio path, named after
                    // the screen.
                    assertEquals("http://localhost:8765/audio/" + screen + "-episode-2.wav", expanded.getUri(5));
                }
                assertEquals(screen, expanded.folder);
                // After EXPAND with SAVE_AFTER_EXPANDING the preference reads SAVED.
                assertEquals("SAVED", storedStatus(screen));

                // The file saved just above is found this time, so there is a single
                // PLAYLIST_LOADED and no status suffix.
                assertEquals("PLAYLIST_LOADED", handle(manager, load(screen)));
                Playlist loaded = getCurrent(manager);
                // LOAD replaces the static list with a new object read from the file rather than
                // keeping the expanded one.
                assertNotSame(expanded, loaded);
                assertEquals(expanded.size(), loaded.size());
                for (int i = 0; i < loaded.size(); i++) {
                    assertEquals(true, loaded.getItem(i).matches(expanded.getItem(i)));
                }
                assertEquals(true, loaded.matches(expanded));
                // A load of a recent file leaves FRESH, in contrast to the STALE case tested
                // below.
                assertEquals("FRESH", storedStatus(screen));
            }
        } finally {
            // Stopping in finally frees the server's port even when an assertion fails.
            server.stop();
        }
    }

    /**
     * The stored timestamp is moved 25 hours back, 25*60*60*1000 = 90,000,000 ms, which is past a
     * 86,400,000 ms day, and LOAD must then refuse the file as STALE.
     */
    @Test
    public void aFileSavedMoreThanADayAgoIsStale() throws Exception {
        Playlist playlist = emptyPlaylist("Audio20336");
        new Playlist.PlaylistStore(playlist).write(app, "Audio20336_playlist.json");
        File file = new File(app.getFilesDir(), "Audio20336_playlist.json");
        // The saved JSON is read back so that only its timestamp changes and every other field
        // stays as the store wrote it.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        // FileOutputStream truncates the file, so the rewritten JSON replaces the old content
        // completely.
        FileOutputStream out = new FileOutputStream(file);
        out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        out.close();
        assertEquals("PLAYLIST_NOT_LOADED STALE", handle(Audio20336_PlaylistManager.class, load("Audio20336")));
    }

    /**
     * Covers two cases: a CANCEL that arrives while a feed read is blocked, and a CANCEL that
     * arrives before EXPAND runs. Both must produce exactly one CANCELLED_EXPANDING answer.
     */
    @Test
    public void cancelDuringExpansionAnswersCancelledExpanding() throws Exception {
        // A feed host that takes the request and never answers holds the expansion open.
        ServerSocket silentHost = new ServerSocket(PodcastServer.DEFAULT_PORT, 1, InetAddress.getByName("localhost"));
        try {
            setCurrent(Audio20338_PlaylistManager.class, emptyPlaylist("Audio20338"));
            ServiceController<Audio20338_PlaylistManager> controller =
                    Robolectric.buildService(Audio20338_PlaylistManager.class, expand("Audio20338")).create().startCommand(0, 1);
            Socket feedRequest = silentHost.accept();
            // Once the request has come, the expansion is reading the feed.
            new java.io.BufferedReader(new java.io.InputStreamReader(feedRequest.getInputStream())).readLine();
            // The CANCEL goes straight into onStartCommand of the same running instance, with
            // start id 2, while the worker is still blocked on the read.
            controller.get().onStartCommand(new Intent(APP + "Audio20338.PlaylistManager.action.CANCEL"), 0, 2);
            // The loop polls for up to 10 s, sleeping 20 ms between looks and idling the main
            // looper so that a queued broadcast reaches the receiver.
            long deadline = System.currentTimeMillis() + 10000;
            while (broadcasts.isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            feedRequest.close();
            // Only the cancel answer is expected. No EXPANDED or ERROR broadcast may come before
            // it.
            assertEquals(1, broadcasts.size());
            assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
            assertEquals("CANCELLED_EXPANDING", storedStatus("Audio20338"));
        } finally {
            silentHost.close();
        }
        // A cancel that comes before the expansion starts answers once, with the cancel.
        for (int x = 5; x <= 8; x++) {
            String screen = "Audio2033" + x;
            setCurrent(managerOf(screen), emptyPlaylist(screen));
            // Cleared because the first half of the test left its broadcast in the list.
            broadcasts.clear();
            // buildIntentService with create does not run the EXPAND yet, so the CANCEL below
            // comes first.
            IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(managerOf(screen), expand(screen)).create();
            controller.get().onStartCommand(new Intent(APP + screen + ".PlaylistManager.action.CANCEL"), 0, 1);
            // handleIntent then runs the EXPAND on this thread, after the cancel has already been
            // recorded.
            controller.handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, broadcasts.size());
            assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
            assertEquals("CANCELLED_EXPANDING", storedStatus(screen));
        }
    }

    /** Runs one request on this thread and names the broadcasts it answered with. */
    private String handle(Class<? extends IntentService> manager, Intent intent) {
        broadcasts.clear();
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        // Broadcasts sent while the intent was handled are delivered only once the main looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder answer = new StringBuilder();
        for (Intent b : broadcasts) {
            answer.append(answer.length() > 0 ? " " : "").append(b.getAction().substring(b.getAction().lastIndexOf('.') + 1));
            // Only NOT_LOADED answers get their STATUS appended, because the tests only need the
            // reason for a failure.
            if (b.getAction().endsWith("NOT_LOADED")) {
                answer.append(' ').append(b.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return answer.toString();
    }

    private Intent load(String screen) {
        // The file name is the screen name followed by _playlist.json, the same name EXPAND saves
        // to.
        return new Intent(APP + screen + ".PlaylistManager.action.LOAD").putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
    }

    /** The EXPAND request of a screen's expandPlaylist. */
    private Intent expand(String screen) {
        Intent intent = new Intent(APP + screen + ".PlaylistManager.action.EXPAND");
        for (String array : new String[]{"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // Resource names are built from the key. For Audio20335, FILES gives
            // Audio20335_track_files and TRACK_TYPES gives Audio20335_track_types. getIdentifier
            // returns 0 when a name is missing.
            String name = screen + "_track_" + (array.equals("TRACK_TYPES") ? "types" : array.toLowerCase());
            intent.putExtra(EXTRA + array + "_RES_ID", app.getResources().getIdentifier(name, "array", app.getPackageName()));
        }
        // SAVE_AFTER_EXPANDING is what makes PLAYLIST_SAVED follow PLAYLIST_EXPANDED.
        return intent.putExtra(EXTRA + "FILENAME", screen + "_playlist.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** The empty list a screen hands its manager before EXPAND. */
    private Playlist emptyPlaylist(String screen) {
        Playlist.Builder builder = new Playlist.Builder(app);
        // substring(5) keeps the digits, so Audio20335 gets the id
        // Audio20335/playlist_211336_27966_20335.
        builder.playlistId = screen + "/playlist_211336_27966_" + screen.substring(5);
        return builder.build();
    }

    private String storedStatus(String screen) {
        // Mode 0 is MODE_PRIVATE. The result is null while the manager has never stored a status.
        return app.getSharedPreferences(APP + screen + ".PlaylistManager", 0).getString("STATUS", null);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends IntentService> managerOf(String screen) throws ClassNotFoundException {
        // Loads, for example, com.mivorio.dev27966.app211336.Audio20335_PlaylistManager. The cast
        // is unchecked, so a class that is not an IntentService would fail only when it is used.
        return (Class<? extends IntentService>) Class.forName(APP + screen + "_PlaylistManager");
    }

    private static Field slot(Class<?> manager) throws NoSuchFieldException {
        // currentPlaylist is static, which is why set and get below pass null as the target
        // object.
        Field field = manager.getDeclaredField("currentPlaylist");
        field.setAccessible(true);
        return field;
    }

    private static void setCurrent(Class<?> manager, Playlist playlist) throws Exception {
        slot(manager).set(null, playlist);
    }

    private static Playlist getCurrent(Class<?> manager) throws Exception {
        Playlist playlist = (Playlist) slot(manager).get(null);
        // A null here would mean the manager cleared or never set its list.
        assertNotNull(playlist);
        return playlist;
    }
}
