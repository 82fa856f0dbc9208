/*
 * Runs StreamStatusTask against a PodcastServer started on a free port for each test, and records
 * what the task hands its callback: first a status code with the URI, then a TrackInfo. The cases
 * are a live stream with one listener, a host whose status page is plain HTML, a port where
 * nothing listens, and a task cancelled while its request hangs. The callbacks reach the lists
 * only when the main looper is idled, so each lookup first waits for the background work and then
 * idles the looper.
 */
package com.mivorio.dev27966.app211336;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import podcast.server.PodcastServer;

@RunWith(RobolectricTestRunner.class)
public class StreamStatusTaskTest {
    private PodcastServer server;
    private final List<String> statuses = new ArrayList<String>();
    private final List<TrackInfo> infos = new ArrayList<TrackInfo>();
    private final StreamStatusTask.StatusCallback callback = new StreamStatusTask.StatusCallback() {
        @Override
        public void onStatusText(String uri, int code) {
            // Recorded as the code, a space, then the URI, matching the strings the tests expect.
            statuses.add(code + " " + uri);
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            infos.add(info);
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which getPort then reads back.
        server = PodcastServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void lookUp(String uri) throws Exception {
        // get waits up to 10 s for the background work, throwing a TimeoutException past that. The
        // callbacks run only once the main looper is idled.
        new StreamStatusTask(callback).execute(uri).get(10, TimeUnit.SECONDS);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsListenersAndTitleFromTheStreamServersStatusPage() throws Exception {
        server.setStreamTitle("Live Show, Part Two");
        String uri = "http://localhost:" + server.getPort() + "/stream";
        HttpURLConnection listener = (HttpURLConnection) new URL(uri).openConnection();
        InputStream audio = listener.getInputStream();
        // The server counts a listener before it sends the headers, so reading one byte makes sure
        // the count is 1 before the lookup.
        audio.read();
        try {
            lookUp(uri);
        } finally {
            // Disconnecting in finally ends the endless stream even when the lookup fails.
            listener.disconnect();
        }
        assertEquals("[0 " + uri + "]", statuses.toString());
        assertEquals(1, infos.size());
        // The one listener is the connection opened above. The online status of 1 comes from the
        // server's status line.
        assertEquals(1, infos.get(0).currentListeners);
        assertEquals(1, infos.get(0).onlineStatus);
        assertEquals("Live Show, Part Two", infos.get(0).getStreamTitle());
    }

    @Test
    public void aHostAnsweringAPlainPageReportsMinus3ThenEmptyInfo() throws Exception {
        // /7.html now answers a plain HTML page, which the task must report as -3.
        server.setStatusPage(false);
        String uri = "http://localhost:" + server.getPort() + "/stream";
        lookUp(uri);
        assertEquals("[-3 " + uri + "]", statuses.toString());
        assertEquals(1, infos.size());
        assertSame(TrackInfo.empty(), infos.get(0));
    }

    @Test
    public void aClosedPortReportsMinus1ThenEmptyInfo() throws Exception {
        // Takes a free port and closes it, so the connection is refused, which must give -1.
        ServerSocket free = new ServerSocket(0);
        String uri = "http://localhost:" + free.getLocalPort() + "/stream";
        free.close();
        lookUp(uri);
        assertEquals("[-1 " + uri + "]", statuses.toString());
        assertEquals(1, infos.size());
        assertSame(TrackInfo.empty(), infos.get(0));
    }

    @Test
    public void aTaskCancelledDuringTheFetchReportsNothing() throws Exception {
        // Accepts connections but never answers, so the task's request blocks.
        ServerSocket silent = new ServerSocket(0);
        StreamStatusTask task = new StreamStatusTask(callback);
        task.execute("http://localhost:" + silent.getLocalPort() + "/stream");
        // accept returns only once the task has connected, so the cancel lands during the fetch.
        Socket connection = silent.accept();
        task.cancel(true);
        // Closing the socket ends the blocked read, so the background work can return.
        connection.close();
        silent.close();
        // The task is finished once its background work has returned and the main thread ran the end.
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        assertTrue(statuses.isEmpty());
        assertTrue(infos.isEmpty());
    }
}
