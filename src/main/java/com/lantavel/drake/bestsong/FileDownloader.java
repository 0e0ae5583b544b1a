/*
 * Runs file downloads one request at a time on the IntentService worker thread and reports each
 * stage as a local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR) that carries
 * the request's extras plus FROM_URI. CANCEL intents are examined first in onStartCommand on the
 * main thread: one that matches the running download sets the volatile cancel flags, and any other
 * is stored in queuedCancels for onHandleIntent to check before starting that URI. download()
 * resolves the target file, holds a Wi-Fi lock and passes the transfer to Downloader with a
 * ProgressListener that watches the cancel flag. onCreate must set broadcastManager before any
 * broadcast is sent.
 */
package com.lantavel.drake.bestsong;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {
    /**
     * These describe the download that onHandleIntent is working on, and onStartCommand reads them
     * from the main thread to match CANCEL requests.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by onStartCommand or onDestroy, and reset at the start of each request.
     */
    private volatile boolean cancelled;
    /**
     * CANCEL requests for downloads still waiting in the queue: FROM_URI to the cancel's TIMESTAMP.
     */
    private final Map<String, Long> queuedCancels = new ConcurrentHashMap<>();
    /**
     * Assigned in onCreate; every broadcast method relies on it being set.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Replaced for each download so that onStartCommand and onDestroy can flag the transfer in
     * progress.
     */
    volatile ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the written file, the existing file when overwrite is false, or null when a
     * parameter is null or an IOException occurs.
     */
    private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        File outputFile = null;
        if (fromUri != null && toPath != null) {
            outputFile = new File(toPath);
            // A directory target gets a name guessed from the URI, so "/sdcard/Music" with a URI
            // ending in "song.mp3" becomes "/sdcard/Music/song.mp3".
            if (outputFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                outputFile = new File(outputFile, filename);
            }

            // No DOWNLOADING broadcast is sent here, yet onHandleIntent still reports the existing
            // file as DOWNLOADED.
            if (!overwrite && outputFile.exists()) {
                return outputFile;
            }

            WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

            try {
                if (wifiLock != null) {
                    // Without reference counting, the single release in finally frees the lock; if
                    // acquire is unsupported, the download goes on without the lock.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException ex) {
                        ex.printStackTrace();
                    }
                }

                String toFilePath = outputFile.getAbsolutePath();
                broadcastDownloading(fromUri, toFilePath, requestIntent);
                // The listener is published before the transfer starts, so a CANCEL that arrives
                // during the transfer can flag it.
                progressListener = new ProgressListener(fromUri, new Intent(requestIntent));
                Downloader.download(fromUri, outputFile, acceptHeader, unacceptableMimeTypes, progressListener);
            } catch (IOException ex) {
                ex.printStackTrace();
                broadcastError(fromUri, ex.getMessage(), requestIntent);
                outputFile = null;
            } finally {
                // The isHeld check covers the case where acquire threw.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return outputFile;
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.drake.bestsong.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            // Request extras are copied first, so FROM_URI and TO_PATH below overwrite any keys of
            // the same name.
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra("com.lantavel.drake.bestsong.extra.FROM_URI", fromUri);
        intent.putExtra("com.lantavel.drake.bestsong.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.drake.bestsong.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra("com.lantavel.drake.bestsong.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.drake.bestsong.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the other broadcasts, this one also tolerates a request intent without extras.
        if (requestIntent != null && requestIntent.getExtras() != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra("com.lantavel.drake.bestsong.extra.FROM_URI", fromUri);
        intent.putExtra("com.lantavel.drake.bestsong.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flagging the listener too makes a running transfer see the cancel at its next progress
        // report.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand; here it is only dequeued.
        if ("com.lantavel.drake.bestsong.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // Resetting here stops a cancel aimed at the previous download from affecting this one.
        cancelled = false;
        fromUri = intent.getStringExtra("com.lantavel.drake.bestsong.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.lantavel.drake.bestsong.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.lantavel.drake.bestsong.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.lantavel.drake.bestsong.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.lantavel.drake.bestsong.extra.UNACCEPTABLE_MIME_TYPES");
        // OVERWRITE defaults to true, and a missing TIMESTAMP reads as 0, which any cancel for the
        // URI matches.
        boolean overwrite = intent.getBooleanExtra("com.lantavel.drake.bestsong.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // A download cancelled while it waited in the queue is not started.
        Long cancelTimestamp = queuedCancels.remove(fromUri);
        // The stored cancel is removed whether or not it applies. For example, a request stamped
        // 100 is skipped by a cancel stamped 150 but still runs after a cancel stamped 50.
        if (cancelTimestamp != null && (cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp)) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        File file = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before the result, so a cancelled transfer is reported as CANCELLED rather than
        // DOWNLOADED.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        if (file != null) {
            String toFilePath = file.getAbsolutePath();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.lantavel.drake.bestsong.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra("com.lantavel.drake.bestsong.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.lantavel.drake.bestsong.extra.TO_PATH", toFilePath);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.lantavel.drake.bestsong.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.lantavel.drake.bestsong.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.lantavel.drake.bestsong.extra.TIMESTAMP", 0);
                // Uses the same timestamp rule as the queued-cancel check in onHandleIntent,
                // applied here to the running download.
                boolean isSameTimestamp = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;

                // An empty FROM_URI cancels nothing. A non-empty URI that does not match the
                // running download is stored for later, and a null URI falls through and flags
                // whatever is running.
                if (fromUri != null && (fromUri.length() <= 0 || !(fromUri.equals(this.fromUri) && isSameTimestamp))) {
                    if (fromUri.length() > 0) queuedCancels.put(fromUri, timestamp);
                    return super.onStartCommand(intent, flags, startId);
                }

                cancelled = true;
                if (progressListener != null) {
                    progressListener.cancelled = true;
                }
                // onHandleIntent reports the stopped download as CANCELLED, then goes on with the
                // downloads queued after it.
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Holds the callback state for a single download: the total size, a copy of the request intent
     * and its own cancel flag.
     */
    final class ProgressListener  implements Downloader.Callback {
        private String fromUri;
        private long totalBytes;
        private Intent requestIntent;

        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        // Report every 5% of the total size, but at least every 2 MB.
        @Override
        public final int getChunkSize() {
            // A 100 MB total (104857600 bytes) gives 5242880-byte chunks, while a 10 MB total
            // gives 524288, which is raised to 2097152; a total of 0 also gives 2097152.
            return Math.max((int)(totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            // A cancel that came before this listener was made set only the service's flag.
            cancelled |= FileDownloader.this.cancelled;
            // Once the flag is set, no further PROGRESS broadcasts are sent, and every later call
            // returns true.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.lantavel.drake.bestsong.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) {
                    intent.putExtras(requestIntent.getExtras());
                }
                intent.putExtra("com.lantavel.drake.bestsong.extra.FROM_URI", fromUri);
                intent.putExtra("com.lantavel.drake.bestsong.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("com.lantavel.drake.bestsong.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }
    }
}
