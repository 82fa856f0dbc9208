/*
 * Runs each of the four Audio screens end to end under a parameterized Robolectric runner. Before
 * each test a PodcastServer is started, PhoneHost is set up on the application, and a ServiceHost
 * binds AudioService and AudioCacheService so the player and the cache run beside the activity.
 * Tests drive the screen only through its views, toolbar menu, row context menus and dialogs. They
 * then wait, through host.runUntil with a 15 s limit, for the player, the rows or the latest
 * dialog to reach the expected state. Resource names are built from the screen name plus a suffix.
 */
package com.mivorio.dev27966.app211336;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import podcast.server.PodcastServer;

/**
 * Each playlist screen tried as a new user would: the app started as the launcher starts it, with
 * the podcast server stand-in, the player and the cache running as the phone runs them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistScreenTest {
    private static final String APP = "com.mivorio.dev27966.app211336.";
    /**
     * Equals the address of the live-stream row, which indexOf uses to find that row on any
     * screen.
     */
    private static final String STREAM = "http://localhost:" + PodcastServer.DEFAULT_PORT + "/stream";

    /**
     * The name pattern labels each run with its screen, for example Audio20336.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{"Audio20335"}, {"Audio20336"}, {"Audio20337"}, {"Audio20338"}});
    }

    /**
     * Used both as the activity's simple class name and as the prefix of its resource names.
     */
    private final String screenName;
    private final Application app = RuntimeEnvironment.getApplication();
    private PodcastServer server;
    private ServiceHost host;
    /**
     * Replaced by launch and rotate, so the helpers always act on the newest screen instance.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public PlaylistScreenTest(String screenName) {
        this.screenName = screenName;
    }

    @Before
    public void start() throws Exception {
        server = PodcastServer.start();
        PhoneHost.setUp(app);
        host = new ServiceHost();
        // Both services are bound before the screen starts, so the screen finds the player and the
        // cache already running.
        host.bind(AudioService.class, APP + "audio.action.START");
        host.bind(AudioCacheService.class, APP + "AudioCache.action.START");
        // The screen is ready once it shows its list and its cache index has loaded.
        final boolean[] cacheLoaded = {false};
        android.content.IntentFilter loaded = new android.content.IntentFilter(APP + "AudioCache.broadcast.LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before launch, so a LOADED broadcast sent during start-up is not missed.
        app.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                cacheLoaded[0] = true;
            }
        }, loaded, android.content.Context.RECEIVER_NOT_EXPORTED);
        launch();
        waitFor(() -> cacheLoaded[0]);
    }

    @After
    public void stop() {
        // Only the server is stopped here; the services and the activity are not torn down by this
        // method.
        server.stop();
    }

    private void launch() throws Exception {
        // setup takes the activity through create, start, resume and visible. asSubclass fails
        // early if the named class is not an Activity.
        controller = Robolectric.buildActivity(Class.forName(APP + screenName).asSubclass(Activity.class)).setup();
        activity = controller.get();
        // Rows can appear after setup returns, once the playlist is loaded or expanded, so launch
        // waits for a non-empty adapter.
        waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() > 0);
    }

    @Test
    public void listsItsPlaylistAndPlaysATappedRowWithTheControls() {
        int tracks = app.getResources().getStringArray(resource("array", "_track_files")).length;
        // The expected count allows for a single feed row. For example, 5 resource entries with
        // one FEED give 6 rows.
        boolean feed = Arrays.asList(app.getResources().getStringArray(resource("array", "_track_types"))).contains("FEED");
        // A feed row gives way to its two episodes.
        assertEquals(feed ? tracks + 1 : tracks, list().getAdapter().getItemCount());
        assertEquals(activity.getString(resource("string", "_activity_title")), activity.getTitle().toString());

        row(1).performClick();
        // The total time of 0:02 and the seek bar maximum both come from PhoneHost's track length.
        waitFor(() -> nowPlaying().equals(rowTitle(1)) && text(R.id.time_total).equals("0:02") && player().isPlaying());
        assertEquals(PhoneHost.TRACK_MILLIS, ((android.widget.SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals(activity.getString(R.string.row_playing), rowStatus(1));
        // The cache is reconciled with the player once, not over and over while a track plays.
        final int[] statusChanges = {0};
        android.content.IntentFilter statusChange = new android.content.IntentFilter(APP + "AudioCache.broadcast.STATUS_CHANGE");
        statusChange.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                statusChanges[0]++;
            }
        }, statusChange, android.content.Context.RECEIVER_NOT_EXPORTED);
        waitFor(() -> player().getPosition() >= 1000);
        // Over at least a second of playback, fewer than 5 STATUS_CHANGE broadcasts are allowed.
        assertTrue(statusChanges[0] < 5);
        click(R.id.pause);
        // Pause shows the play button, and play shows pause again.
        waitFor(() -> player().isPaused() && activity.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        click(R.id.play);
        waitFor(() -> player().isPlaying() && activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        click(R.id.next);
        waitFor(() -> nowPlaying().equals(rowTitle(2)) && player().isPlaying());
        click(R.id.prev);
        waitFor(() -> nowPlaying().equals(rowTitle(1)) && player().isPlaying());
        shadowOf(activity).clickMenuItem(R.id.stop);
        // Stop is a toolbar item rather than a button, and it resets the current time to 0:00.
        waitFor(() -> player().isStopped() && text(R.id.time_current).equals("0:00"));
        // The screen stays bound to the stopped player, which plays the next tapped row.
        row(1).performClick();
        waitFor(() -> nowPlaying().equals(rowTitle(1)) && player().isPlaying());
    }

    @Test
    public void shuffleAndRepeatFollowTheButtonsAndTheMenuAndOutliveARestart() throws Exception {
        // The shuffle button and the repeat button each confirm their new mode with a toast.
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // The menu choice overrides the repeat-one mode that the button set.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        row(0).performClick();
        waitFor(() -> player().isPlaying());
        // The player reports both modes once a row has been started.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());

        // Destroying and relaunching the screen leaves the bound player running, so the menu must
        // rebuild its checks from the saved modes.
        controller.pause().stop().destroy();
        launch();
        android.view.Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        // No wait is needed here, because the menu change reaches the player before clickMenuItem
        // returns.
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
    }

    @Test
    public void sharesThePlayingTrackAndAChosenRow() {
        row(0).performClick();
        waitFor(() -> player().isPlaying());
        // Sharing from the toolbar names the playing track.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, rowTitle(0)), sharedText());
        // A remote track is shared with its address.
        contextItem(2, 4);
        assertEquals(activity.getString(R.string.listening_to, rowTitle(2) + " " + ((TrackListAdapter) list().getAdapter()).getItem(2).uri),
                sharedText());
    }

    @Test
    public void showsTrackInfoOfAnAssetARemoteFileAndTheLiveStream() throws Exception {
        AssetFileDescriptor asset = app.getAssets().openFd(screenName + "/intro.wav");
        // Metadata in the shadow retriever is keyed by data source, so the asset is described by
        // the same descriptor, offset and length the screen would use.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bundled Band");
        ShadowMediaMetadataRetriever.addMetadata(((TrackListAdapter) list().getAdapter()).getItem(2).uri,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Special Album");
        // Group 6 opens the track info dialog, and contextItem waits for it to show.
        contextItem(0, 6);
        assertEquals("Bundled Band", infoText(R.id.artist_text));
        contextItem(2, 6);
        assertEquals("Special Album", infoText(R.id.album_text));

        int live = indexOf(STREAM);
        // The server's stream title must show up in the live row's info.
        server.setStreamTitle("Live Show, Part Three");
        contextItem(live, 6);
        assertTrue(infoText(R.id.shoutcast_text).contains(activity.getString(R.string.metadata_status_online)));
        assertTrue(infoText(R.id.title_text).contains("Live Show, Part Three"));
        // A host with no status page marks the stream, and the next look skips the server.
        server.setStatusPage(false);
        contextItem(live, 6);
        assertEquals(View.GONE, infoView(R.id.shoutcast_text).getVisibility());
        server.setStatusPage(true);
        contextItem(live, 6);
        assertEquals(View.GONE, infoView(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void setsASoundOnlyThroughThePermissionsItAsksFor() throws Exception {
        // The write-settings app op is refused first, so the positive dialog button must lead to
        // the system's write-settings screen.
        allowWriteSettings(false);
        contextItem(0, 2);
        clickDialogButton(Dialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(true);
        // Returning from that screen with the op now allowed moves the flow on to requesting the
        // storage permission.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Refused: nothing is set.
        contextItem(0, 3);
        // The refusal is handed straight to the activity under request code 3.
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        // No condition is given, so the host just runs for up to 2000 ms, after which the alarm
        // sound must still be unset.
        host.runUntil(null, 2000);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage granted, group 2 sets the notification sound without any further prompt.
        contextItem(0, 2);
        waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void downloadsCancelsDeletesAndRewindsFromTheRowMenu() {
        // Group 12 downloads the row, 19 deletes the download, and 13 cancels one in progress. The
        // stream row offers no download item, so contextItem returns false for it.
        assertTrue(contextItem(2, 12));
        waitFor(() -> rowStatus(2).equals(activity.getString(R.string.row_downloaded)));
        assertTrue(contextItem(2, 19));
        waitFor(() -> rowStatus(2).isEmpty());
        assertFalse(contextItem(indexOf(STREAM), 12));

        // At 4000 bytes per second the download lasts long enough to be seen as downloading and
        // then cancelled.
        server.setAudioBytesPerSecond(4000);
        assertTrue(contextItem(2, 12));
        waitFor(() -> rowStatus(2).equals(activity.getString(R.string.row_downloading)));
        assertTrue(contextItem(2, 13));
        waitFor(() -> rowStatus(2).isEmpty());

        row(0).performClick();
        waitFor(() -> player().isPlaying() && player().getPosition() >= 1000);
        // Group 18 takes the playing track back to its start, so the position drops from at least
        // 1000 ms to under 500 ms.
        assertTrue(contextItem(0, 18));
        waitFor(() -> player().getPosition() < 500);
    }

    @Test
    public void refreshFetchesTheFeedAgain() {
        int rows = list().getAdapter().getItemCount();
        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        // Screens without a FEED row have no refresh item, so the test ends after checking that it
        // is missing.
        if (!Arrays.asList(app.getResources().getStringArray(resource("array", "_track_types"))).contains("FEED")) {
            assertNull(refresh);
            return;
        }
        // One more episode on the server must come back as one more row after a refresh.
        server.setEpisodeCount(3);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        waitFor(() -> list().getAdapter().getItemCount() == rows + 1);
    }

    @Test
    public void rotationKeepsTheTrackInfoAndTheNowPlayingTitle() {
        row(0).performClick();
        waitFor(() -> player().isPlaying());
        // Row 1's info is opened while row 0 plays, so the dialog title and the now-playing title
        // differ and can be told apart after the rotation.
        contextItem(1, 6);
        String playing = rowTitle(0);
        String shown = rowTitle(1);
        // A rotation: the screen saves its state, goes, and comes back as a new instance.
        rotate();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && shown.equals(infoText(R.id.title_text)));
        assertEquals(playing, nowPlaying());

        // A rotation while a bundled track's info is still being looked up, before the new
        // instance has its playlist back, shows the info once looked up.
        waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() > 0);
        // Here the info is requested but not waited for, so the rotation comes while the lookup is
        // still running.
        pickContextItem(0, 6);
        rotate();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && infoView(R.id.title_text) != null && playing.equals(infoText(R.id.title_text)));
    }

    private void rotate() {
        android.os.Bundle state = new android.os.Bundle();
        // State is saved before the teardown, so the bundle holds what the screen kept about its
        // dialog and track.
        controller.saveInstanceState(state).pause().stop().destroy();
        // setup(state) builds a new instance of the same class and hands it the saved bundle.
        controller = Robolectric.buildActivity(activity.getClass()).setup(state);
        activity = controller.get();
    }

    @Test
    public void thePreferencesItemOpensThePreferencesAndThePageViewIsLogged() {
        assertNotNull(optionsMenu().findItem(R.id.preferences));
        shadowOf(activity).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Opening the screen must have recorded a page view whose text contains
        // activity_type=Audio.
        assertTrue(com.flurry.android.a.loggedEvents.toString().contains("activity_type=Audio"));
    }

    private int resource(String type, String suffix) {
        // Combines the screen name with a suffix, for example Audio20335 with _track_files.
        // getIdentifier returns 0 when no such resource exists.
        return app.getResources().getIdentifier(screenName + suffix, type, app.getPackageName());
    }

    private void waitFor(BooleanSupplier condition) {
        try {
            // runUntil returns false when 15000 ms pass without the condition holding, and that
            // fails the test. An interrupt is rethrown as an AssertionError so callers need not
            // declare it.
            assertTrue(host.runUntil(condition, 15000));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private AudioService player() {
        return host.get(AudioService.class);
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private View row(int position) {
        View root = activity.getWindow().getDecorView();
        // The decor view is measured and laid out at 1080 by 4000 so the RecyclerView has child
        // views. getChildAt matches the adapter position only while the list is unscrolled.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
        return list().getChildAt(position);
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    private String rowStatus(int position) {
        return ((TextView) row(position).findViewById(R.id.row_status)).getText().toString();
    }

    private int indexOf(String uri) {
        TrackListAdapter adapter = (TrackListAdapter) list().getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (uri.equals(adapter.getItem(i).uri)) return i;
        }
        // Fails the test, naming the address, when no row carries it.
        throw new AssertionError(uri);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String nowPlaying() {
        return text(R.id.track_title);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** The toolbar's menu as the screen built and prepared it. */
    private android.view.Menu optionsMenu() {
        // Invalidating and then idling rebuilds the toolbar menu, and onPrepareOptionsMenu then
        // sets its checks and visibility from the current state.
        activity.invalidateOptionsMenu();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.view.Menu menu = ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Long-presses the row and picks the item of that group, waiting for track info (group 6); false when the menu has none. */
    private boolean contextItem(int position, int group) {
        if (!pickContextItem(position, group)) return false;
        // Track info fills its dialog in the background, so the method waits until the dialog
        // shows and holds a title view.
        if (group == 6) {
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && infoView(R.id.title_text) != null);
        }
        return true;
    }

    /** Long-presses the row and picks the item of that group, closing any track info shown first. */
    private boolean pickContextItem(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // createContextMenu fills the menu the way a long press would, through the screen's
        // onCreateContextMenu.
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // The first item of the group is picked, and groups rather than item ids identify the
            // actions.
            if (menu.getItem(i).getGroupId() == group) {
                // An info dialog that is still showing is closed first, so the latest dialog
                // afterwards is the one the new pick opens.
                if (group == 6 && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
                    clickDialogButton(Dialog.BUTTON_POSITIVE);
                }
                activity.onContextItemSelected(menu.getItem(i));
                return true;
            }
        }
        return false;
    }

    private View infoView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private String infoText(int id) {
        return ((TextView) infoView(id)).getText().toString();
    }

    private void clickDialogButton(int which) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void allowWriteSettings(boolean allowed) {
        // Sets the WRITE_SETTINGS app op for this uid and package. MODE_ERRORED stands for
        // refused.
        shadowOf((android.app.AppOpsManager) app.getSystemService(android.content.Context.APP_OPS_SERVICE)).setMode(
                android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                allowed ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
    }

    private String sharedText() {
        // getNextStartedActivity takes the intent off the queue, so each share can be read only
        // once.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }
}
