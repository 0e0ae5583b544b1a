/*
 * Handles each load request on IntentService's single worker thread, one request at a time.
 * cacheTask holds the running load's CacheWatcher so that onDestroy, which runs on the main
 * thread, can cancel it. A cancelled load leaves the loaded map unregistered.
 */
package com.lantavel.drake.bestsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new AudioCacheMap, registers it with AudioCacheService
 * .putCache under that name, and only then answers LOADED. The other answers are FILE_NOT_FOUND
 * (no such file), ERROR (unreadable) and CANCELLED (the service was destroyed during the load),
 * and leave the registry alone. Every answer is a local broadcast carrying FILENAME and the
 * request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * The same extra key string as AudioCacheSaver's FILENAME extra.
     */
    private static final String EXTRA_FILENAME = "com.lantavel.drake.bestsong.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.lantavel.drake.bestsong.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_LOADED = "com.lantavel.drake.bestsong.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.lantavel.drake.bestsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_CANCELLED = "com.lantavel.drake.bestsong.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.lantavel.drake.bestsong.AudioCacheLoader.broadcast.ERROR";

    /**
     * Volatile because the worker thread writes it and onDestroy reads it; null between requests.
     */
    private volatile CacheTask cacheTask;
    private LocalBroadcastManager broadcaster;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a load still running; its request then answers CANCELLED.
        CacheTask task = cacheTask;
        if (task != null) task.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to false when absent; the loader only echoes it back in its answer.
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        // A fresh map for each request, so a failed or cancelled load never touches a map that is
        // already registered.
        AudioCacheMap map = new AudioCacheMap();
        CacheTask task = new CacheWatcher();
        cacheTask = task;
        try {
            map.load(this, filename, task);
            // load returns normally on cancel, possibly with only part of the records, so the flag
            // is checked here; the partial map is then dropped by not registering it.
            if (task.isCancelled()) {
                broadcast(BROADCAST_CANCELLED, filename, mergeAndDelete);
            } else {
                // Registered before LOADED is sent, so a receiver of LOADED already finds the map
                // under this name.
                AudioCacheService.putCache(filename, map);
                broadcast(BROADCAST_LOADED, filename, mergeAndDelete);
            }
        } catch (FileNotFoundException ex) {
            broadcast(BROADCAST_FILE_NOT_FOUND, filename, mergeAndDelete);
        } catch (IOException ex) {
            ex.printStackTrace();
            broadcast(BROADCAST_ERROR, filename, mergeAndDelete);
        }
        // Cleared so that an onDestroy after the request has finished cancels nothing.
        cacheTask = null;
    }

    private void broadcast(String action, String filename, boolean mergeAndDelete) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        broadcaster.sendBroadcast(broadcast);
    }
}
