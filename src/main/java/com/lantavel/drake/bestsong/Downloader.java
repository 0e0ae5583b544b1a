/*
 * Streams an HTTP GET response into a temporary file beside the target and renames it into place
 * once the callback has seen the final byte count without asking to stop. Status and content type
 * are checked before any file is opened, so a refused reply never creates a file. Progress goes to
 * the callback in chunks whose size the callback itself chooses, and the connection is
 * disconnected on every way out.
 */
package com.lantavel.drake.bestsong;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file with an HTTP GET. The body is written to "<file>.part" and renamed to
 * the file only when it is whole, so a file at the output path is always a complete download.
 */
public final class Downloader {

    private static final int CONNECT_TIMEOUT_MILLISECS = 15000;
    private static final int READ_TIMEOUT_MILLISECS = 30000;

    /**
     * Told the size, then asked for progress reports as the body arrives.
     */
    public interface Callback {

        /**
         * The body's length from Content-Length, or 0 when the server does not say.
         */
        void setTotalBytes(long totalBytes);

        /**
         * How many bytes to read between two reportProgress calls.
         */
        int getChunkSize();

        /**
         * Called every getChunkSize() bytes and once at the end with the bytes read so far.
         * Returning true stops the download: the partial file is deleted and nothing is written
         * to the output file.
         */
        boolean reportProgress(long progressBytes);
    }

    private Downloader() {
    }

    /**
     * acceptHeader, when not null, is sent as the Accept header. A reply whose Content-Type (without
     * parameters) is in unacceptableMimeTypes is refused, as is any reply other than 2xx; both throw
     * IOException with a message naming the reason.
     */
    public static void download(String fromUri,
                                File outputFile,
                                String acceptHeader,
                                Collection<String> unacceptableMimeTypes,
                                Callback callback) throws IOException {

        // The cast assumes an http or https URL; any other scheme gives a connection that is not
        // an HttpURLConnection and the cast throws.
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLISECS);
            connection.setReadTimeout(READ_TIMEOUT_MILLISECS);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            // getResponseCode sends the request and waits for the status, bounded by the two
            // timeouts set above.
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUri);
            }

            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are dropped before the check: "audio/mpeg; charset=x" becomes
                // "audio/mpeg", which is then trimmed and lower-cased, so the collection must hold
                // lower-case types.
                int semicolon = contentType.indexOf(';');
                if (semicolon >= 0) contentType = contentType.substring(0, semicolon);
                contentType = contentType.trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(contentType)) {
                    throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
                }
            }

            // getContentLength is -1 when the length is unknown or does not fit an int, which
            // becomes 0 here.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            callback.setTotalBytes(totalBytes);
            int chunkSize = callback.getChunkSize();

            File partFile = new File(outputFile.getPath() + ".part");
            boolean whole = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                long reportedBytes = 0;
                boolean stopped = false;
                int count;
                while (!stopped && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // Example: with a chunk size of 65536 and 8192-byte reads, the callback hears
                    // after every eighth read (65536, 131072, ...); a chunk size of 0 or less
                    // reports after every read.
                    if (progressBytes - reportedBytes >= chunkSize) {
                        reportedBytes = progressBytes;
                        stopped = callback.reportProgress(progressBytes);
                    }
                }
                // This last report always happens, even right after a chunk report of the same
                // count; returning true here also keeps the download from reaching outputFile.
                whole = !stopped && !callback.reportProgress(progressBytes);
            } finally {
                out.close();
                in.close();
                // A stopped or failed download leaves no partial file behind.
                if (!whole) partFile.delete();
            }
            // Renaming is the only way data reaches outputFile; when it fails the part file is
            // removed and the caller gets an IOException.
            if (whole && !partFile.renameTo(outputFile)) {
                partFile.delete();
                throw new IOException("Unable to write " + outputFile);
            }
        } finally {
            connection.disconnect();
        }
    }
}
