/*
 * Drives AudioCacheService through its intent API against a local PodcastServer shared by all
 * tests. Each request is an explicit intent with one string extra, and each answer is an
 * AudioCache broadcast caught by a receiver registered before every test. send clears what was
 * received, starts the service and waits up to 10000 ms for the named answer, optionally with a
 * given STATUS extra. bind reaches the running service for direct calls and checks. Every action
 * and extra name is the package prefix plus a fixed suffix.
 */
package com.mivorio.dev27966.app211336;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import podcast.server.PodcastServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String APP = "com.mivorio.dev27966.app211336.";
    /**
     * Started once for the class and stopped after the last test; url builds request uris on its
     * port.
     */
    private static PodcastServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    /**
     * Every broadcast received, in arrival order. send and one test clear it, so find only sees
     * answers to later requests.
     */
    private final List<Intent> received = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = PodcastServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        // One receiver per test listens for these eight broadcast names and adds each broadcast to
        // received.
        for (String name : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "STATUS_CHANGE", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(APP + "AudioCache.broadcast." + name);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Test
    public void downloadKeepsTheFileInTheCacheUntilDeleted() throws Exception {
        String uri = url("/audio/episode.wav");
        // AUTOPLAY is sent with the request and must come back on DOWNLOADED.
        Intent downloaded = send(request("DOWNLOAD", "FROM_URI", uri).putExtra(APP + "extra.AUTOPLAY", true), "DOWNLOADED", null);
        File file = new File(downloaded.getStringExtra(APP + "extra.TO_PATH"));
        // The file must hold 44 + 2 * 8000 = 16044 bytes, so a partial write fails this check.
        assertEquals(44 + 2 * 8000, file.length());
        assertTrue(downloaded.getBooleanExtra(APP + "extra.AUTOPLAY", false));
        // The service started by the request is taken from the host so its state can be checked
        // directly.
        AudioCacheService service = host.get(AudioCacheService.class);
        assertTrue(service.isCached(uri));
        assertTrue(file.getPath().startsWith(service.getCacheFolder()));

        // A second download of the same uri starts nothing and answers with the file already kept.
        Intent already = send(request("DOWNLOAD", "FROM_URI", uri), "ALREADY_IN_CACHE", null);
        assertEquals(file.getPath(), already.getStringExtra(APP + "extra.TO_PATH"));

        // Delete removes both the file and the cached flag.
        send(request("DELETE", "FROM_URI", uri), "DELETED", null);
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void htmlAnswerIsRefusedAndNoFileKept() throws Exception {
        String uri = url("/episode.html");
        Intent error = send(request("DOWNLOAD", "FROM_URI", uri), "ERROR", null);
        // The error message must name the text/html type, and the FILE extra carries the requested
        // uri.
        assertTrue(error.getStringExtra(APP + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(uri, error.getStringExtra(APP + "extra.FILE"));
        // With no DOWNLOADING broadcast, the refusal happens before any download begins.
        assertNull(find("DOWNLOADING", null));
        AudioCacheService service = host.get(AudioCacheService.class);
        assertEquals(CacheItem.CacheState.ERROR, service.getStatus(uri));
        // Nothing is left at the path the service would have used.
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void downloadCancelledMidwayAnswersCancelled() throws Exception {
        // Sixty seconds at rate 8000 is meant to keep the transfer running long enough for the
        // cancel to arrive mid-download.
        String uri = url("/audio/long.wav?seconds=60&rate=8000");
        send(request("DOWNLOAD", "FROM_URI", uri), "DOWNLOADING", null);
        // Bound after the request, so it reaches the service that is already running the download.
        AudioCacheService service = bind();
        service.cancelDownload(uri);
        // Cancelling answers with STATUS_CHANGE carrying CANCELLED, and the partial file must be
        // gone.
        assertNotNull(await("STATUS_CHANGE", "CANCELLED"));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void cacheIndexSurvivesSavingAndSwitchingFiles() throws Exception {
        String key = url("/audio/episode.wav");
        // Nothing saved under that name yet: it loads as an empty map.
        send(request("LOAD_CACHE", "FILENAME", "a.dat"), "LOADED", null);
        AudioCacheService service = bind();
        // 1234 ms of progress is the marker checked after the round trip through the saved files.
        service.setProgress(key, 1234);
        send(request("SAVE_CACHE", "FILENAME", "a.dat"), "SAVED", null);

        send(request("LOAD_CACHE", "FILENAME", "b.dat"), "LOADED", null);
        // After the switch to b.dat, the key is no longer in memory.
        assertFalse(service.isLoaded(key));

        // The switch saves b.dat before it loads a.dat back.
        received.clear();
        service.loadCache("a.dat");
        assertEquals("a.dat", await("LOADED", null).getStringExtra(APP + "extra.FILENAME"));
        assertEquals("b.dat", find("SAVED", null).getStringExtra(APP + "extra.FILENAME"));
        assertEquals(1234, service.getItem(key).progress);
    }

    private String url(String path) {
        return "http://localhost:" + server.getPort() + path;
    }

    private Intent request(String action, String extra, String value) {
        // An explicit intent for AudioCacheService carrying one string extra; callers may add more
        // extras to the returned intent.
        return new Intent(APP + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(APP + "extra." + extra, value);
    }

    /** Starts the service with the request and waits for its answer. */
    private Intent send(Intent request, String answer, String status) throws InterruptedException {
        received.clear();
        app.startService(request);
        Intent intent = await(answer, status);
        // If the answer never arrived, its name is the failure message.
        assertNotNull(answer, intent);
        return intent;
    }

    private Intent await(String answer, String status) throws InterruptedException {
        host.runUntil(() -> find(answer, status) != null, 10000);
        // find runs again after the wait, so the result is null if the answer has still not
        // arrived.
        return find(answer, status);
    }

    /** The AudioCache broadcast of that name (and status, unless null) received since the last send. */
    private Intent find(String answer, String status) {
        for (Intent intent : received) {
            // Matches on the action, and on the STATUS extra only when a status is given.
            if (intent.getAction().equals(APP + "AudioCache.broadcast." + answer)
                    && (status == null || status.equals(intent.getStringExtra(APP + "extra.STATUS")))) {
                return intent;
            }
        }
        return null;
    }

    /** Binds to the running service as the screens do. */
    private AudioCacheService bind() throws InterruptedException {
        AtomicReference<AudioCacheService> bound = new AtomicReference<>();
        app.bindService(new Intent(APP + "AudioCache.action.START", null, app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is the service's ServiceBinder, and its referenced service is the
                // AudioCacheService instance.
                bound.set((AudioCacheService) ((ServiceBinder<?>) binder).serviceRef.get());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Returns null if the connection has not arrived within 1000 ms.
        host.runUntil(() -> bound.get() != null, 1000);
        return bound.get();
    }
}
