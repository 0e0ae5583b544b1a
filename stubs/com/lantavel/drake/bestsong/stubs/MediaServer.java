// A stand-in for the remote music host and the live stream's server, serving on this machine (127.0.0.1).
package com.lantavel.drake.bestsong.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small HTTP server on 127.0.0.1 that serves the audio files of one folder and a live stream
 * made from them:
 * <ul>
 * <li>{@code GET /files/<name>}: the file of that name in the folder (audio/mpeg), 404 when absent;</li>
 * <li>{@code GET /stream}: an endless audio/mpeg stream that loops the folder's first file (by name),
 * paced at that file's bitrate; each open connection is a listener;</li>
 * <li>{@code GET /7.html}: the stream's status line
 * {@code CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE};</li>
 * <li>{@code GET /playlist.m3u}: an M3U list of the folder's files as {@code /files/} URLs.</li>
 * </ul>
 */
public final class MediaServer {

    /** The port the app's shipped URLs name. */
    public static final int DEFAULT_PORT = 8765;
    /** The media folder, relative to the working directory (the project root in tests). */
    public static final String DEFAULT_FOLDER = "stubs/media";
    /** The most listeners the stream reports it allows. */
    static final int MAX_LISTENERS = 32;
    /** The stream is written in chunks of this many milliseconds of audio. */
    private static final int CHUNK_MILLIS = 250;

    private final HttpServer server;
    private final ExecutorService executor;
    private final File folder;

    /** The audio frames of the looped file (its tags left out). */
    private final byte[] streamAudio;
    private final String streamTitle;
    private final int streamKbps;

    private int listeners;
    private int peakListeners;
    private final Set<String> listenerHosts = new HashSet<>();
    private volatile boolean running = true;

    private MediaServer(int port, File folder) throws IOException {
        this.folder = folder;
        File[] files = mediaFiles();
        if (files.length == 0) {
            throw new IOException("No media files in " + folder.getAbsolutePath());
        }
        byte[] looped = Files.readAllBytes(files[0].toPath());
        String title = id3Title(looped);
        streamTitle = title != null ? title : baseName(files[0].getName());
        int start = audioStart(looped);
        int end = looped.length;
        if (end - start >= 128 && looped[end - 128] == 'T' && looped[end - 127] == 'A'
                && looped[end - 126] == 'G') {
            end -= 128; // ID3v1 tag
        }
        streamKbps = frameKbps(looped, start);
        streamAudio = Arrays.copyOfRange(looped, start, end);

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        // The stream holds its thread for as long as the listener stays, so each exchange gets one.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    /** Starts a server on 127.0.0.1:port that serves {@link #DEFAULT_FOLDER}. */
    public static MediaServer start(int port) throws IOException {
        return start(port, new File(DEFAULT_FOLDER));
    }

    /** Starts a server on 127.0.0.1:port that serves the files of folder. */
    public static MediaServer start(int port, File folder) throws IOException {
        return new MediaServer(port, folder);
    }

    /** Stops serving; open streams end. */
    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    /** Starts the server by hand: {@code MediaServer [folder]} (default stubs/media), port 8765. */
    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : DEFAULT_FOLDER);
        MediaServer mediaServer = start(DEFAULT_PORT, folder);
        System.out.println("Serving " + folder.getAbsolutePath() + " on " + mediaServer.baseUrl()
                + "/ (stream: " + mediaServer.streamTitle + ", " + mediaServer.streamKbps
                + " kbps); Ctrl-C stops it");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                serveFile(exchange, path.substring("/files/".length()));
            } else if (path.equals("/stream")) {
                serveStream(exchange);
            } else if (path.equals("/7.html")) {
                serveStatus(exchange);
            } else if (path.equals("/playlist.m3u")) {
                servePlaylist(exchange);
            } else {
                notFound(exchange);
            }
        } finally {
            exchange.close();
        }
    }

    private void serveFile(HttpExchange exchange, String name) throws IOException {
        for (File file : mediaFiles()) {
            if (file.getName().equals(name)) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, body.length); // sets Content-Length
                exchange.getResponseBody().write(body);
                return;
            }
        }
        notFound(exchange);
    }

    /**
     * Writes the looped audio until the listener goes away or the server stops, one chunk of
     * {@link #CHUNK_MILLIS} ms of audio at a time, so the stream runs at about real time.
     */
    private void serveStream(HttpExchange exchange) throws IOException {
        String host = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            listenerHosts.add(host);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0); // chunked: no end
            OutputStream out = exchange.getResponseBody();
            int chunk = streamKbps * 1000 / 8 * CHUNK_MILLIS / 1000;
            int offset = 0;
            while (running) {
                int n = Math.min(chunk, streamAudio.length - offset);
                out.write(streamAudio, offset, n);
                out.flush();
                offset = (offset + n) % streamAudio.length;
                Thread.sleep(CHUNK_MILLIS * n / chunk);
            }
        } catch (IOException | InterruptedException gone) {
            // The listener closed the connection, or the server stopped.
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        String line;
        synchronized (this) {
            line = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                    + listenerHosts.size() + "," + streamKbps + "," + streamTitle;
        }
        send(exchange, 200, "text/html", "<html><body>" + line + "</body></html>");
    }

    private void servePlaylist(HttpExchange exchange) throws IOException {
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (File file : mediaFiles()) {
            String title = id3Title(Files.readAllBytes(file.toPath()));
            m3u.append("#EXTINF:-1,").append(title != null ? title : baseName(file.getName()))
                    .append('\n').append(baseUrl()).append("/files/").append(file.getName())
                    .append('\n');
        }
        send(exchange, 200, "audio/x-mpegurl", m3u.toString());
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "text/plain", "Not found\n");
    }

    private static void send(HttpExchange exchange, int code, String type, String text)
            throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    /** http://host:port this server listens on. */
    private String baseUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    /** The folder's files, sorted by name. */
    private File[] mediaFiles() {
        File[] files = folder.listFiles(File::isFile);
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
        return files;
    }

    private static String baseName(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** Where the audio starts: after the ID3v2 tag, if any. */
    private static int audioStart(byte[] data) {
        if (data.length < 10 || data[0] != 'I' || data[1] != 'D' || data[2] != '3') {
            return 0;
        }
        int footer = (data[5] & 0x10) != 0 ? 10 : 0;
        return Math.min(data.length, 10 + syncsafe(data, 6) + footer);
    }

    private static int syncsafe(byte[] data, int at) {
        return (data[at] & 0x7f) << 21 | (data[at + 1] & 0x7f) << 14 | (data[at + 2] & 0x7f) << 7
                | (data[at + 3] & 0x7f);
    }

    /** The TIT2 (title) frame of an ID3v2.3/2.4 tag, or null when there is none. */
    private static String id3Title(byte[] data) {
        if (data.length < 10 || data[0] != 'I' || data[1] != 'D' || data[2] != '3') {
            return null;
        }
        int version = data[3];
        int end = Math.min(data.length, 10 + syncsafe(data, 6));
        int at = 10;
        if ((data[5] & 0x40) != 0) { // extended header
            at += version == 4 ? syncsafe(data, at) : 4 + readInt(data, at);
        }
        while (at + 10 <= end && data[at] != 0) {
            String id = new String(data, at, 4, StandardCharsets.ISO_8859_1);
            int size = version == 4 ? syncsafe(data, at + 4) : readInt(data, at + 4);
            int body = at + 10;
            if (size < 0 || body + size > end) {
                return null;
            }
            if (id.equals("TIT2") && size > 1) {
                return decodeText(data[body], data, body + 1, size - 1);
            }
            at = body + size;
        }
        return null;
    }

    private static int readInt(byte[] data, int at) {
        return (data[at] & 0xff) << 24 | (data[at + 1] & 0xff) << 16 | (data[at + 2] & 0xff) << 8
                | (data[at + 3] & 0xff);
    }

    /** An ID3v2 text frame's text in its encoding (0 Latin-1, 1 UTF-16 with BOM, 2 UTF-16BE, 3 UTF-8). */
    private static String decodeText(byte encoding, byte[] data, int at, int length) {
        String text;
        switch (encoding) {
            case 1:
                text = new String(data, at, length, StandardCharsets.UTF_16);
                break;
            case 2:
                text = new String(data, at, length, StandardCharsets.UTF_16BE);
                break;
            case 3:
                text = new String(data, at, length, StandardCharsets.UTF_8);
                break;
            default:
                text = new String(data, at, length, StandardCharsets.ISO_8859_1);
        }
        int nul = text.indexOf('\0');
        return nul >= 0 ? text.substring(0, nul) : text;
    }

    /** Layer III bitrates (kbps) by index: MPEG-1, then MPEG-2 and 2.5. */
    private static final int[][] LAYER3_KBPS = {
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
    };

    /** The bitrate in the first MPEG Layer III frame header at or after from. */
    private static int frameKbps(byte[] data, int from) throws IOException {
        for (int at = from; at + 3 < data.length; at++) {
            if ((data[at] & 0xff) != 0xff || (data[at + 1] & 0xe0) != 0xe0) {
                continue;
            }
            int version = (data[at + 1] >> 3) & 3; // 3 MPEG-1, 2 MPEG-2, 0 MPEG-2.5
            int layer = (data[at + 1] >> 1) & 3; // 1 Layer III
            int index = (data[at + 2] >> 4) & 0xf;
            if (version != 1 && layer == 1 && index != 0 && index != 15) {
                return LAYER3_KBPS[version == 3 ? 0 : 1][index];
            }
        }
        throw new IOException("No MP3 frame header found");
    }
}
