/*
 * Finds a stream's status off the main thread and reports it twice. doInBackground derives the
 * status address from the stream uri, and fetch reads at most MAX_PAGE_CHARS of the page. parse
 * turns the page into a TrackInfo or null, and the stream uri and a result code go to onStatusText
 * on the worker thread unless the task was cancelled. onPostExecute then hands the TrackInfo to
 * onTrackInfo on the main thread.
 */
package com.mivorio.dev27966.app211336;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's server status: fetches the SHOUTCAST v1 status page /7.html of the
 * stream's host and port and reads its one comma-separated line,
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public final class StreamStatusTask extends AsyncTask<String, Void, TrackInfo> implements InfoTaskBase {
    /**
     * Applies separately to connecting and to each read, so a stalled server fails with an
     * IOException after 15 seconds.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    /**
     * Longer pages are cut off at this many characters, which can shorten the title or drop the
     * closing body tag.
     */
    private static final int MAX_PAGE_CHARS = 4096;

    public interface StatusCallback {
        /**
         * Called off the main thread with the stream's uri: 0 when its status was read, -1 when
         * the page could not be fetched, -3 when the page is no status line.
         */
        void onStatusText(String uri, int code);

        /** Called on the main thread with the status, or TrackInfo.empty() when there is none. */
        void onTrackInfo(TrackInfo info);
    }

    private final StatusCallback callback;

    public StreamStatusTask(final StatusCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        final String uri = uris[0];
        TrackInfo info;
        int code;
        try {
            info = parse(fetch(new URL(new URL(uri), "/7.html")));
            code = info != null ? 0 : -3;
        } catch (final IOException e) {
            info = null;
            code = -1;
        }
        // Once cancelled, no status code is reported.
        if (!isCancelled()) {
            callback.onStatusText(uri, code);
        }
        // Never returns null, so onTrackInfo always gets an object.
        return info != null ? info : TrackInfo.empty();
    }

    @Override
    protected void onPostExecute(final TrackInfo info) {
        // Not called once the task is cancelled.
        callback.onTrackInfo(info);
    }

    private static String fetch(final URL url) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // A SHOUTCAST v1 server answers the status page only to a browser; others get the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Any answer other than 200 is treated as a failed fetch and gives -1.
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            final Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8");
            final char[] page = new char[MAX_PAGE_CHARS];
            int length = 0;
            int read;
            // A read may return fewer characters than asked, so the offset advances until the
            // buffer is full or the stream ends.
            while (length < page.length && (read = in.read(page, length, page.length - length)) != -1) {
                length += read;
            }
            return new String(page, 0, length);
        } finally {
            // Disconnects on every path, including the non-200 throw.
            connection.disconnect();
        }
    }

    /**
     * Reads the status line from the page's body; null when it is not one. The title is the rest
     * of the line, commas included.
     */
    static TrackInfo parse(final String page) {
        // Drops everything up to the opening body tag and from the closing tag on, ignoring case
        // and across lines. For example, "<body>3,1,10,100,2,128,A - B, Live</body>" splits into
        // six numbers and the title "A - B, Live".
        final String[] fields = page.replaceAll("(?is).*<body[^>]*>|</body>.*", "").trim().split(",", 7);
        // A page with fewer than seven fields, such as the audio stream itself, yields null and so
        // the code -3.
        if (fields.length < 7) {
            return null;
        }
        try {
            return new TrackInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (final NumberFormatException e) {
            // A non-numeric counter also yields null rather than partial values.
            return null;
        }
    }
}
