/*
 * Fetches a live stream's status page on a worker thread and turns its body into a TrackMetadata.
 * doInBackground builds the page URL from the stream URI, reads the body with readPage and parses
 * it with parseStatusPage. Any failure returns null and records why in errorCode. onPostExecute
 * turns that null into onError followed by onResolved with an empty status, so doInBackground must
 * set uri and errorCode before it returns.
 */
package com.lantavel.drake.bestsong;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server. Execute it with the stream's URI: the status
 * page is "/7.html" at the root of the stream's server (http://host:port/7.html for
 * http://host:port/stream), and its body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE,
 * where the song title is everything after the sixth comma (it may hold commas itself).
 * Unless cancelled, the callback hears back on the main thread: onResolved with the status read,
 * or, on failure, onError and then onResolved with TrackMetadata.empty(), so the track is still
 * shown without its status.
 */
final class AudioResolver extends InfoTask<String, TrackMetadata> {
    /** The status page could not be read: no connection, a bad URI, or reading it failed. */
    static final int ERROR_UNREADABLE = -1;
    /** The server answered, but not with a status page. */
    static final int ERROR_NOT_STATUS_PAGE = -3;

    /**
     * Hears how reading a stream's status ended.
     */
    interface ResolveCallback {

        /**
         * The stream's status; TrackMetadata.empty() when it could not be read.
         */
        void onResolved(TrackMetadata metadata);

        /**
         * Reading the status failed, before onResolved is called with TrackMetadata.empty().
         * uri is the stream's URI the lookup was executed with; code is ERROR_UNREADABLE,
         * ERROR_NOT_STATUS_PAGE or the HTTP response code of an answer other than 200 OK.
         */
        void onError(String uri, int code);
    }

    private final ResolveCallback callback;
    private String uri;
    /**
     * Why the last lookup failed. It means something only when doInBackground returned null, and
     * onPostExecute reads it once.
     */
    private int errorCode;

    AudioResolver(ResolveCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        // Only the first URI is used. It is kept so onError can report it.
        uri = uris[0];
        HttpURLConnection connection = null;
        try {
            URL statusPage = new URL(new URL(uri), "/7.html");
            connection = (HttpURLConnection) statusPage.openConnection();
            // Stream servers answer a browser with the page, and other clients with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // Any code other than 200, such as 404, is passed on as the error code itself.
                errorCode = responseCode;
                return null;
            }
            // readPage closes the stream. A page that parses to nothing is reported apart from a
            // read that failed.
            TrackMetadata metadata = parseStatusPage(readPage(connection.getInputStream()));
            if (metadata == null) {
                errorCode = ERROR_NOT_STATUS_PAGE;
            }
            return metadata;
        } catch (IOException e) {
            errorCode = ERROR_UNREADABLE;
            return null;
        } finally {
            // This runs on every path, including the early returns, so the connection is always
            // let go.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata == null) {
            callback.onError(uri, errorCode);
            metadata = TrackMetadata.empty();
        }
        callback.onResolved(metadata);
    }

    private static String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                page.write(buffer, 0, count);
            }
            // The body is decoded as UTF-8, whatever charset the server names.
            return page.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The status in a page's body, or null when the page is not a status page. For example
     * "<html><body>3,1,7,100,2,128,Artist - Song, live</body></html>" gives 3 listeners now,
     * online, peak 7, max 100, 2 unique, 128 kbit/s and "Artist - Song, live".
     */
    private static TrackMetadata parseStatusPage(String page) {
        int start = page.indexOf("<body>");
        // When <body> is missing, start is -1, which indexOf treats as 0. The check below still
        // rejects the page.
        int end = page.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        // A limit of 7 keeps any commas after the sixth inside the title, and keeps an empty
        // title: "3,1,7,100,2,128," gives seven values, the last one "".
        String[] values = page.substring(start + "<body>".length(), end).split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            // The numbers are trimmed, but the title is kept as sent, spaces included. A field
            // such as "n/a" makes the page count as not a status page.
            return new TrackMetadata(Integer.parseInt(values[0].trim()),
                    Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()),
                    Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()),
                    Integer.parseInt(values[5].trim()),
                    values[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
