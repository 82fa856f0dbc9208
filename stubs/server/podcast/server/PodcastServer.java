/*
 * Stand-in for the podcast host and live-stream server that the app's playlists point at (the real ones
 * can't be had here). It runs on this machine only, on the port given by the setting
 * -Dpodcast.server.port (default 8765), and serves, all made from its own state:
 *   /feed/NAME.xml     an RSS feed of episodes (two unless set), each with an <enclosure> under /audio/
 *   /audio/NAME.wav    a WAV file of silence (?seconds=N, default 2; ?rate=N bytes a second, or the set rate, slows it)
 *   /stream            an endless live audio stream; each open connection counts as a listener
 *   /7.html            the SHOUTCAST v1 status line: listeners, status, peak, max, unique, bitrate, title
 *   any other .html    a plain HTML page (what a web server answers where no audio or status is)
 */
package podcast.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public final class PodcastServer {
    public static final int DEFAULT_PORT = Integer.getInteger("podcast.server.port", 8765);
    private static final int SAMPLE_RATE = 8000;

    private final HttpServer server;
    private final Set<String> uniqueListeners = new HashSet<String>();
    private int currentListeners;
    private int peakListeners;
    private volatile int maxListeners = 100;
    private volatile int bitrate = 64;
    private volatile String streamTitle = "Live Show, Part One";
    private volatile boolean statusPage = true;
    private volatile int episodeCount = 2;
    private volatile int audioBytesPerSecond;

    private PodcastServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 16);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on the given port. */
    public static PodcastServer start(int port) throws IOException {
        return new PodcastServer(port);
    }

    public static PodcastServer start() throws IOException {
        return start(DEFAULT_PORT);
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("podcast server stand-in on http://localhost:" + (args.length > 0 ? args[0] : DEFAULT_PORT) + "/");
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void setStreamTitle(String title) {
        streamTitle = title;
    }

    public void setEpisodeCount(int count) {
        episodeCount = count;
    }

    /** Slows every audio file to this many bytes a second; 0 sends at once. */
    public void setAudioBytesPerSecond(int bytesPerSecond) {
        audioBytesPerSecond = bytesPerSecond;
    }

    /** With false, /7.html answers a plain HTML page, as a host that is no SHOUTCAST server does. */
    public void setStatusPage(boolean enabled) {
        statusPage = enabled;
    }

    public synchronized int getCurrentListeners() {
        return currentListeners;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String host = exchange.getRequestHeaders().getFirst("Host");
        try {
            if (path.startsWith("/feed/") && path.endsWith(".xml")) {
                String name = path.substring(6, path.length() - 4);
                send(exchange, 200, "application/rss+xml", feed(name, "http://" + host, episodeCount).getBytes(StandardCharsets.UTF_8), 0);
            } else if (path.startsWith("/audio/") && path.endsWith(".wav")) {
                send(exchange, 200, "audio/wav", wav(param(query, "seconds", 2)), param(query, "rate", audioBytesPerSecond));
            } else if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.equals("/7.html") && statusPage) {
                send(exchange, 200, "text/html", ("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                        + statusLine() + "</body></html>").getBytes(StandardCharsets.UTF_8), 0);
            } else if (path.endsWith(".html")) {
                send(exchange, 200, "text/html", "<html><body><h1>Welcome</h1><p>Nothing to listen to here.</p></body></html>"
                        .getBytes(StandardCharsets.UTF_8), 0);
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), 0);
            }
        } catch (IOException e) {
            // The client went away.
        } finally {
            exchange.close();
        }
    }

    private static int param(String query, String name, int fallback) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) return Integer.parseInt(pair.substring(name.length() + 1));
            }
        }
        return fallback;
    }

    private static String feed(String name, String base, int episodes) {
        StringBuilder items = new StringBuilder();
        for (int n = 1; n <= episodes; n++) {
            String url = base + "/audio/" + name + "-episode-" + n + ".wav";
            items.append("<item><title>").append(name).append(" episode ").append(n).append("</title>")
                    .append("<description>Episode ").append(n).append(" of ").append(name).append("</description>")
                    .append("<enclosure url=\"").append(url).append("\" length=\"").append(wav(2).length)
                    .append("\" type=\"audio/wav\"/></item>");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>" + name
                + "</title><link>" + base + "/</link><description>Episodes of " + name + "</description>"
                + items + "</channel></rss>";
    }

    /** A mono 8-bit PCM WAV of silence. */
    static byte[] wav(int seconds) {
        int dataLength = SAMPLE_RATE * seconds;
        byte[] out = new byte[44 + dataLength];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(out).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength);
        java.util.Arrays.fill(out, 44, out.length, (byte) 0x80);
        return out;
    }

    private synchronized String statusLine() {
        // The second field is always 1 here, unlike a SHOUTCAST v1 server, which reports 0 there
        // while no source is connected.
        return currentListeners + ",1," + peakListeners + "," + maxListeners + "," + uniqueListeners.size() + ","
                + bitrate + "," + streamTitle;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body, int bytesPerSecond) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        int chunk = bytesPerSecond > 0 ? Math.max(1, bytesPerSecond / 10) : body.length;
        for (int i = 0; i < body.length; i += chunk) {
            out.write(body, i, Math.min(chunk, body.length - i));
            out.flush();
            if (bytesPerSecond > 0) pause(100);
        }
        out.close();
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // The stream sends zero bytes, 800 per 100 ms at 64 kbit/s, not the encoded MPEG audio
            // a real stream carries, even though the content type says audio/mpeg.
            byte[] tenth = new byte[bitrate * 1000 / 8 / 10];
            while (true) {
                out.write(tenth);
                out.flush();
                pause(100);
            }
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private static void pause(long millis) throws IOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }
}
