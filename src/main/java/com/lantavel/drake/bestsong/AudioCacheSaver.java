/*
 * onStartCommand runs on the main thread and, on Android O and later, enters the foreground before
 * passing the request to IntentService's queue. onHandleIntent then runs each request on the
 * single worker thread: it looks up the registered map, saves it with a CacheWatcher kept in
 * cacheTask so onDestroy can cancel it, sends one answer and leaves the foreground.
 */
package com.lantavel.drake.bestsong;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap that AudioCacheService registered under FILENAME (AudioCacheService
 * .getCache) to that cache file, and answers with one local broadcast carrying FILENAME: SAVED,
 * CANCELLED (the service was destroyed during the save) or ERROR (no such map, or the write
 * failed). AudioCacheService starts it as a foreground service, so it holds a foreground
 * notification while a save runs.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * The same extra key string as AudioCacheLoader's FILENAME extra.
     */
    private static final String EXTRA_FILENAME = "com.lantavel.drake.bestsong.extra.FILENAME";
    private static final String BROADCAST_SAVED = "com.lantavel.drake.bestsong.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.lantavel.drake.bestsong.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.lantavel.drake.bestsong.AudioCacheSaver.broadcast.ERROR";
    /**
     * The channel AudioCacheService creates in its onCreate; it is running whenever it starts
     * this service.
     */
    private static final String CHANNEL_ID = "audio_cache";
    /**
     * A fixed id, so each save replaces the same notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = R.id.audio_cache_save_notification;

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread; null
     * between requests.
     */
    private volatile CacheTask cacheTask;
    private LocalBroadcastManager broadcaster;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must enter the foreground at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setContentText("")
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            startForeground(NOTIFICATION_ID, notification);
        }
        // The superclass queues the intent for onHandleIntent; startForeground has already run by
        // then.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Stops a save still running; its request then answers CANCELLED.
        CacheTask task = cacheTask;
        if (task != null) task.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The map is looked up when the save runs, not when it was requested; with nothing
        // registered under the name the answer is ERROR and no file is touched.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null) {
            broadcast(BROADCAST_ERROR, filename);
        } else {
            CacheTask task = new CacheWatcher();
            cacheTask = task;
            try {
                map.save(this, filename, task);
                // save returns normally when cancelled, so the flag decides between CANCELLED and
                // SAVED.
                broadcast(task.isCancelled() ? BROADCAST_CANCELLED : BROADCAST_SAVED, filename);
            } catch (IOException ex) {
                ex.printStackTrace();
                broadcast(BROADCAST_ERROR, filename);
            }
            cacheTask = null;
        }
        // Only on O and later did onStartCommand enter the foreground; true also removes the
        // notification. This runs after every answer, ERROR included.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
    }

    private void broadcast(String action, String filename) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }
}
