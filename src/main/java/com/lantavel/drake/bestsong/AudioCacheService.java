/*
 * Tracks audio downloads in a per-file cache map and drives four helper services (FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater) by starting them with intents and
 * reacting to their local broadcasts, then re-announcing results as AudioCache broadcasts. The
 * active map and currentFilename are the working state, while the static cacheMaps registry keeps
 * maps by cache filename, and only filenames travel in the saver and loader intents. downloadFile
 * marks an entry QUEUED, raises the foreground notification and bumps activeTaskCount. The
 * receivers update states, drop the entry from pendingDownloads and count down, saving and leaving
 * the foreground once the count reaches zero. statusListener stamps lastChangeTime and the saver's
 * SAVED stamps lastSaveTime, and comparing the two decides whether a save is due.
 */
package com.lantavel.drake.bestsong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance through ServiceBinder, and the public setters and getters below
 * act on whichever map is active at the moment of the call.
 */
public class AudioCacheService extends Service implements ActivityTask {

    /**
     * Preference key prefix for cache files that turned out to be absent or already merged, e.g.
     * cache file "songs" gives key "notfound_songs".
     */
    private static final String PREF_PREFIX_NOTFOUND = "notfound_";
    /**
     * Private SharedPreferences file that setNotFound writes and mergeAndDelete reads.
     */
    private static final String PREF_FILE = "AudioCacheService";
    private static final int NOTIFICATION_ID = R.id.audio_download_notification;
    /**
     * Number of foreground notifications raised by showForegroundNotification and not yet balanced
     * by a finished counted download; it is clamped at zero, and reaching zero triggers a save
     * check and stopForeground.
     */
    private int activeTaskCount;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Cache file whose save is in flight, or empty; saveCache refuses a second save of the same
     * name, and saver broadcasts for any other name are ignored.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Cache file whose load is in flight, or empty; loadCache refuses a second load of the same
     * name, and loader CANCELLED, FILE_NOT_FOUND and ERROR broadcasts must match it.
     */
    private String loadingFilename;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Wall-clock millis of the last SAVED result for the file being saved, compared against
     * lastChangeTime by hasUnsavedChanges.
     */
    private long lastSaveTime;
    /**
     * Wall-clock millis of the last state change reported through statusListener or of the last
     * completed load or merge.
     */
    private long lastChangeTime;
    private AudioCacheListener externalListener;
    /**
     * Download URIs started or seen as DOWNLOADING and not yet finished; created lazily and reset
     * to null once it empties, so null means none pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Static, so registered maps outlive a single service instance; created lazily as a
     * ConcurrentHashMap and keyed by cache filename.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null cache removes the entry, while a null or empty filename is ignored entirely, so
     * nothing is ever stored under "".
     */
    public static void putCache(String filename, AudioCacheMap cache) {

        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {

        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            cache = cacheMaps.get(filename);
        }
        return cache;
    }

    /**
     * Sets the flag with apply(), which writes to disk asynchronously; a later mergeAndDelete for
     * the same filename reads the flag and starts no loader.
     */
    private static void setNotFound(Context context, String filename) {

        if (filename != null && filename.length() > 0) {

            SharedPreferences pref = context.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
            if (pref != null) {

                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {

                    editor.putBoolean(PREF_PREFIX_NOTFOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Only the filename goes into the saver intent, and the map is registered under that name just
     * before. A request for the name already being saved is dropped rather than queued, and null
     * or empty names and null maps are ignored.
     */
    private void saveCache(String filename, AudioCacheMap cache) {

        if (filename != null && filename.length() > 0 &&
                cache != null && !filename.equals(savingFilename)) {

            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // Registration happens before savingFilename is set and the saver is started, so the
            // map is already in cacheMaps when AudioCacheSaver runs.
            putCache(filename, cache);
            saveIntent.putExtra(
                    "com.lantavel.drake.bestsong.extra.FILENAME",
                    filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Listener handed to every map this service makes active; success becomes a DELETED broadcast,
     * failure an ERROR broadcast whose FILE extra is the source URI.
     */
    private AudioCacheMap.DeletionListener deleteListener = new AudioCacheMap.DeletionListener() {

        @Override
        public final void onFileDeleted(String fromUri,
                                        String localPath,
                                        boolean success) {

            if (success) {
                broadcastDeleted(fromUri, localPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, localPath));
            }
        }
    };

    /**
     * Built at construction with the default capacity of 1024; onCreate replaces it only if it is
     * null or the shared EMPTY map.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
    /**
     * An empty currentFilename means no cache file has been selected yet, which setCurrentFile
     * treats differently from a switch between files.
     */
    private String currentFilename = "", nextFilename = "";

    /**
     * If nothing is registered under filename, an empty map (with copyOldTags, the current map) is
     * registered and made current at once, and AudioCacheLoader is started. When the LOADED
     * broadcast arrives for the still-current file, this method runs again with copyOldTags set.
     * The map registered under the name then takes over, and the interim map is passed to its
     * merge if the two differ.
     */
    private void selectCache(String filename, boolean copyOldTags) {

        AudioCacheMap selectedCache = getCache(filename);
        if (selectedCache == null) {
            // With copyOldTags and an existing map, that same map object is registered under the
            // new name, so entries collected before any file was chosen are kept; otherwise a
            // fresh empty map replaces it.
            if (!copyOldTags || cacheMap == null) cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            // Directory and listener are set again here because the map may be brand new and carry
            // none of them.
            cacheMap.setDirectory(this);
            cacheMap.fileListener = statusListener;
            putCache(filename, cacheMap);
            // The LOADED broadcast for this name re-enters selectCache through
            // AudioCacheLoaderReceiver once the loader finishes.
            loadCache(filename);
        } else {
            // A map found in the registry may have been built elsewhere with other listeners, so
            // both are rewired to this service before it becomes active.
            selectedCache.deletionListener = deleteListener;
            selectedCache.fileListener = statusListener;
            if (copyOldTags && cacheMap != null && selectedCache != cacheMap) {
                selectedCache.merge(cacheMap);
            }
            cacheMap = selectedCache;
        }
        currentFilename = filename;
    }

    /**
     * Called on shutdown and whenever activeTaskCount drops to zero, writing the current file only
     * when a change is newer than the last save.
     */
    private void saveCacheIfChanged() {

        if (hasUnsavedChanges()) {
            saveCache(currentFilename, cacheMap);
        }
    }

    /**
     * Sent when downloadFile finds the entry cached and its file present, instead of starting a
     * download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {

        Intent broadcast = new Intent();
        broadcast.setAction("com.lantavel.drake.bestsong.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lantavel.drake.bestsong.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.lantavel.drake.bestsong.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * E.g. a change at 1000 and a save at 900 gives true, and equal times give false; lastSaveTime
     * is taken when SAVED arrives, so changes made while that save was in flight also count as
     * saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Built once and reused: downloadFile clears the content text and PROGRESS broadcasts rewrite
     * text and progress on the same builder. The channel id "audio_cache" must match the channel
     * created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Keeps only the text after the last separator, e.g. "/a/b/song.mp3" becomes "song.mp3";
     * backslashes are searched only when no forward slash exists, a name without separators is
     * returned unchanged, and null gives "".
     */
    private static String getFileName(String localPath) {

        if (localPath == null) return "";
        int slash_pos = localPath.lastIndexOf('/');
        if (slash_pos < 0) slash_pos = localPath.lastIndexOf('\\');
        if (slash_pos >= 0) localPath = localPath.substring(slash_pos + 1);
        return localPath;
    }

    /**
     * Every call adds one to activeTaskCount, so each must be balanced by one counted completion
     * in a receiver, or the service stays in the foreground.
     */
    private void showForegroundNotification(Notification notification) {

        activeTaskCount++;
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Capacity used for every AudioCacheMap this service creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * These delegating setters become no-ops after onDestroy sets cacheMap to null.
     */
    public final void setProgressAndState(String fromUri,
                                          int lengthAcquired,
                                          CacheItem.CacheState state) {

        if (cacheMap != null) {

            cacheMap.setProgressAndState(
                    fromUri,
                    lengthAcquired,
                    state);
        }
    }

    public final void setState(String fromUri,
                               CacheItem.CacheState state) {

        if (cacheMap != null) {

            cacheMap.setState(
                    fromUri,
                    state);
        }
    }

    public final void setProgress(String fromUri,
                                  int lengthAcquired) {

        if (cacheMap != null) {

            cacheMap.setProgress(
                    fromUri,
                    lengthAcquired);
        }
    }

    public final void setCached(String fromUri,
                                boolean cached) {

        if (cacheMap != null) {

            cacheMap.setCached(
                    fromUri,
                    cached);
        }
    }

    /**
     * Skips a null or empty name and a repeat of the name already loading; unlike saves, the
     * loader is started with plain startService, not as a foreground service.
     */
    final void loadCache(String filename) {

        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra(
                    "com.lantavel.drake.bestsong.extra.FILENAME",
                    filename);
            loadingFilename = filename;
            startService(loadIntent);
            // A load for the name waiting in nextFilename satisfies that wait, so the pending name
            // is cleared.
            if (filename.equals(nextFilename)) {
                nextFilename = "";
            }
        }
    }

    /**
     * filename must not be null. The same name returns at once; with a previous file, that file's
     * map is registered and saved before a fresh map is selected; with none yet, the current map
     * is carried over under the new name.
     */
    public final void setCurrentFile(String filename) {

        if (filename.length() > 0) {

            if (cacheMap != null) {

                if (filename.equals(currentFilename)) return;

                if (currentFilename != null && currentFilename.length() > 0) {
                    // Registering first lets saveCacheFor and a later switch back find this map
                    // under the old name.
                    putCache(currentFilename, cacheMap);
                    saveCacheFor(currentFilename);
                } else {
                    selectCache(filename, true);
                    return;
                }
            }

            selectCache(filename, false);
        }
    }

    /**
     * Every state change reported by the active map stamps lastChangeTime and is rebroadcast as
     * STATUS_CHANGE.
     */
    private ActivityTask.AudioCacheListener statusListener = new ActivityTask.AudioCacheListener() {

        @Override
        public final void onStateChanged(String fromUri,
                                         CacheItem.CacheState state) {

            long now = System.currentTimeMillis();
            lastChangeTime = now;
            broadcastStatus(state, fromUri);
            if (externalListener != null) externalListener.onStateChanged(fromUri, state);
        }
    };

    /**
     * filename must not be null. Names flagged as not found and the current file are skipped;
     * otherwise the loader runs in merge mode and AudioCacheLoaderReceiver folds the loaded map
     * into the active one.
     */
    public final void mergeAndDelete(String filename) {

        if (filename.length() > 0) {

            boolean notfound = false;
            if (filename.length() > 0) {

                SharedPreferences pref = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
                if (pref != null) {
                    notfound = pref.getBoolean(PREF_PREFIX_NOTFOUND + filename, false);
                }
            }

            if (!notfound && !filename.equals(currentFilename)) {

                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra(
                        "com.lantavel.drake.bestsong.extra.FILENAME",
                        filename
                );
                loadIntent.putExtra(
                        "com.lantavel.drake.bestsong.extra.MERGE_AND_DELETE",
                        true
                );
                startService(loadIntent);
            }
        }
    }

    /**
     * Tolerates a null set and a null URI, returning false for either.
     */
    final boolean isPending(String fromUri) {

        return (pendingDownloads != null && fromUri != null &&
                pendingDownloads.contains(fromUri));
    }

    /**
     * Writes the map of filename: the active map for the current file, else the one registered
     * under that name, so another file's entries are never overwritten with the active ones.
     */
    private void saveCacheFor(String filename) {
        saveCache(filename, filename == null || filename.equals(currentFilename) ? cacheMap : getCache(filename));
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled; the state changes later, when
     * FileDownloader answers with its CANCELLED broadcast.
     */
    public final void cancelDownload(String fromUri) {

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {

            CacheItem.CacheState state = cacheMap.getState(fromUri);
            if (state == CacheItem.CacheState.QUEUED ||
                    state == CacheItem.CacheState.DOWNLOADING) {
                Intent stopIntent = new Intent(
                        "com.lantavel.drake.bestsong.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class
                );
                stopIntent.putExtra(
                        "com.lantavel.drake.bestsong.extra.FROM_URI",
                        fromUri);
                stopIntent.putExtra(
                        "com.lantavel.drake.bestsong.extra.TIMESTAMP",
                        System.currentTimeMillis());
                // Carries the current file so the CANCELLED reply is recognized by
                // FileDownloaderReceiver as belonging to it.
                stopIntent.putExtra(
                        "com.lantavel.drake.bestsong.extra.AUDIO_CACHE_FILENAME",
                        currentFilename);
                startService(stopIntent);
            }
        }
    }

    /**
     * Returns true if the URI is already pending, already cached with its file on disk, or newly
     * started; false when there is no map, the URI is null or empty, or
     * AudioPrefs.isConfirmOnDisk() is false.
     */
    public final boolean downloadFile(
            final String fromUri,
            boolean overwrite,
            boolean autoplay,
            PendingIntent autoplayIntent) {

        // Checked before the null tests because isPending itself handles a null URI, and it
        // prevents a second start and a second increment of activeTaskCount.
        if (isPending(fromUri)) return true;

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {

            if (!overwrite &&
                    cacheMap.isCached(fromUri)) {

                String localPath = cacheMap.getFilePath(fromUri);
                if (new File(localPath).exists()) {
                    // The state is reset to READY and listeners are told via ALREADY_IN_CACHE; no
                    // notification or task count is involved.
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, localPath);
                    return true;
                }
            }

            if (AudioPrefs.isConfirmOnDisk()) {

                // Marking QUEUED first reports the new state through statusListener before any
                // intent is sent.
                cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);

                //  Ensure directory no matter what
                File cacheDir = new File(getCacheDirectory());
                // The result of mkdirs is not checked; an existing directory is fine.
                cacheDir.mkdirs();

                // The path is stored in the map and then read back for TO_PATH, so the downloader
                // writes where the map expects the file.
                String localPath = cacheMap.makeLocalPath(fromUri);
                cacheMap.setLocalPath(fromUri, localPath);

                Intent downloadIntent =
                        new Intent(
                                this,
                                FileDownloader.class);
                downloadIntent.putExtra("com.lantavel.drake.bestsong.extra.FROM_URI",
                        fromUri);
                downloadIntent.putExtra("com.lantavel.drake.bestsong.extra.TO_PATH",
                        cacheMap.getFilePath(fromUri));
                downloadIntent.putExtra("com.lantavel.drake.bestsong.extra.ACCEPT_HEADER",
                        "audio/*");
                downloadIntent.putExtra("com.lantavel.drake.bestsong.extra.AUTOPLAY",
                        autoplay);
                // The receiver compares this name with currentFilename when results arrive, to
                // know whether they belong to the file still active.
                downloadIntent.putExtra("com.lantavel.drake.bestsong.extra.AUDIO_CACHE_FILENAME",
                        currentFilename);
                downloadIntent.putExtra("com.lantavel.drake.bestsong.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra(
                            "com.lantavel.drake.bestsong.extra.AUTOPLAY_INTENT",
                            autoplayIntent);
                }
                downloadIntent.putExtra(
                        "com.lantavel.drake.bestsong.extra.OVERWRITE",
                        overwrite);
                ArrayList<String> unacceptableTypeList = new ArrayList<>();
                unacceptableTypeList.add("text/html");
                downloadIntent.putStringArrayListExtra(
                        "com.lantavel.drake.bestsong.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableTypeList);
                // Entering the foreground increments activeTaskCount before the download starts,
                // so a fast completion cannot decrement before the increment.
                showForegroundNotification(getNotificationBuilder()
                        .setContentText("").build());
                startService(downloadIntent);

                // Marking pending after the start makes the completion handlers count this
                // download down.
                addPendingDownload(fromUri);

                return true;
            }
        }

        return false;
    }

    /**
     * Shorthand for a plain download: no overwrite, no autoplay.
     */
    public final boolean download(String fromUri) {
        return downloadFile(fromUri, false, false, null);
    }

    /**
     * Set semantics mean a URI added both here and on a DOWNLOADING broadcast is stored once.
     */
    private void addPendingDownload(String fromUri) {

        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Empty string once onDestroy has cleared the map.
     */
    public final String getCacheDirectory() {

        if (cacheMap != null) return cacheMap.getDirectory();
        return "";
    }

    /**
     * Returns true once the entry is cached and the preference allows it, even though the file
     * deletion runs asynchronously and may later fail; false otherwise.
     */
    public final boolean deleteCache(final String fromUri) {

        if (cacheMap != null && fromUri != null && fromUri.length() > 0 &&
                AudioPrefs.isConfirmOnDisk() && cacheMap.isCached(fromUri)) {

            final String localPath = cacheMap.getFilePath(fromUri);
            if (localPath != null && localPath.length() > 0) {

                if (new File(localPath).exists()) {
                    // The callback reads the cacheMap field when it runs, so it updates whichever
                    // map is active at that moment.
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {

                        @Override
                        public final void onDeleteResult(boolean success) {
                            if (success) {
                                cacheMap.setCached(fromUri, false);
                                cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, localPath);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, localPath));
                            }
                        }
                    }).execute(localPath);
                } else {
                    // With the file already gone, the entry is reset at once and no DELETED
                    // broadcast is sent.
                    cacheMap.setCached(fromUri, false);
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * These getters return neutral defaults (empty item, false, "") once onDestroy has cleared the
     * map.
     */
    public final CacheItem getCacheItem(String fromUri) {

        if (cacheMap != null) return cacheMap.getItem(fromUri);
        return CacheItem.empty();
    }

    public final boolean isTracked(String fromUri) {

        if (cacheMap != null) return cacheMap.isTracked(fromUri);
        return false;
    }

    public final boolean isCached(String fromUri) {

        if (cacheMap != null) return cacheMap.isCached(fromUri);
        return false;
    }

    public final String getFilePath(String fromUri) {

        if (cacheMap != null) return cacheMap.getFilePath(fromUri);
        return "";
    }

    public final String getFileUrl(String fromUri) {

        if (cacheMap != null) return cacheMap.getFileUrl(fromUri);
        return "";
    }

    /**
     * Generic error with an empty FILE extra and no message, used when no better detail exists.
     */
    final void broadcastError() {

        Intent broadcast = new Intent();
        broadcast.setAction("com.lantavel.drake.bestsong.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lantavel.drake.bestsong.extra.FILE",
                "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Despite the name, callers pass a source URI here, which ends up in the FILE extra.
     */
    final void broadcastErrorMessage(String filename, String message) {

        Intent broadcast = new Intent();
        broadcast.setAction("com.lantavel.drake.bestsong.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lantavel.drake.bestsong.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.lantavel.drake.bestsong.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * FILE carries fromUri, and STATUS carries the enum name.
     * state must not be null.
     */
    final void broadcastStatus(CacheItem.CacheState state, String fromUri) {

        Intent broadcast = new Intent();
        broadcast.setAction("com.lantavel.drake.bestsong.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lantavel.drake.bestsong.extra.STATUS", state.name());
        broadcast.putExtra("com.lantavel.drake.bestsong.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Listeners receive this after a normal load completes or after a merge-and-delete load folds
     * its data into the active map.
     */
    final void broadcastLoaded(String filename) {

        Intent broadcast = new Intent();
        broadcast.setAction("com.lantavel.drake.bestsong.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lantavel.drake.bestsong.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Used both for a cancelled save and for a cancelled load.
     */
    final void broadcastCancelled(String filename) {

        Intent broadcast = new Intent();
        broadcast.setAction("com.lantavel.drake.bestsong.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lantavel.drake.bestsong.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String fromUri, String localPath) {

        Intent broadcast = new Intent();
        broadcast.setAction("com.lantavel.drake.bestsong.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lantavel.drake.bestsong.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.lantavel.drake.bestsong.extra.TO_PATH", localPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String fromUri, String localPath) {

        Intent broadcast = new Intent();
        broadcast.setAction("com.lantavel.drake.bestsong.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lantavel.drake.bestsong.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.lantavel.drake.bestsong.extra.TO_PATH", localPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Set in onCreate; every broadcast from this service and from its helpers reaches only
     * receivers inside this process.
     */
    LocalBroadcastManager
            localBroadcastManager;

    /**
     * A new binder wraps this service on each bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true lets a returning client get onRebind instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        //  True here will trigger onRebind in case client reconnects.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onCreate() {

        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the id must be the one used in
        // getNotificationBuilder, and low importance keeps progress updates silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The shared EMPTY map must not be filled with this service's entries, so it is replaced
        // with a private one.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        }
        cacheMap.fileListener = statusListener;
        cacheMap.setDirectory(this);

        // Each receiver is registered only while its field is null, so a second onCreate on the
        // same instance does not double-register; onDestroy clears the fields.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.drake.bestsong.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lantavel.drake.bestsong.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lantavel.drake.bestsong.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lantavel.drake.bestsong.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lantavel.drake.bestsong.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.drake.bestsong.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lantavel.drake.bestsong.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lantavel.drake.bestsong.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // A fresh saver registration starts with no save in flight, so the first saveCache
                // is not refused.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.drake.bestsong.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lantavel.drake.bestsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lantavel.drake.bestsong.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lantavel.drake.bestsong.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.drake.bestsong.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lantavel.drake.bestsong.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lantavel.drake.bestsong.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The action is dereferenced directly, so every start intent must carry an action.
        String action = intent.getAction();

        if (action.equals("com.lantavel.drake.bestsong.AudioCache.action.START")) {
            //  Nothing to do except make sure service is started.

        } else if (action.equals("com.lantavel.drake.bestsong.AudioCache.action.SAVE_CACHE")) {

            // A missing or empty FILENAME falls back to the current file; with ONLY_IF_CHANGED
            // true, the save happens only when a change is newer than the last save.
            String filename = intent.getStringExtra(
                    "com.lantavel.drake.bestsong.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            if (!intent.getBooleanExtra(
                    "com.lantavel.drake.bestsong.extra.ONLY_IF_CHANGED",
                    false) ||
                    hasUnsavedChanges()) {
                saveCacheFor(filename);
            }

        } else if (action.equals("com.lantavel.drake.bestsong.AudioCache.action.LOAD_CACHE")) {

            // Same fallback to the current file; loadCache then rejects an empty name or one
            // already loading.
            String filename = intent.getStringExtra(
                    "com.lantavel.drake.bestsong.extra.FILENAME"
            );
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            loadCache(filename);

        } else if (action.equals("com.lantavel.drake.bestsong.AudioCache.action.SET_ITEM")) {


        } else if (action.equals("com.lantavel.drake.bestsong.AudioCache.action.DOWNLOAD")) {

            // Extras map one to one onto downloadFile's parameters; the boolean result is
            // discarded here.
            downloadFile(intent.getStringExtra("com.lantavel.drake.bestsong.extra.FROM_URI"),
                    intent.getBooleanExtra("com.lantavel.drake.bestsong.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.lantavel.drake.bestsong.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.lantavel.drake.bestsong.extra.AUTOPLAY_INTENT"));

        } else if (action.equals("com.lantavel.drake.bestsong.AudioCache.action.DELETE")) {

            deleteCache(intent.getStringExtra("com.lantavel.drake.bestsong.extra.FROM_URI"));
        }

        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // it is killed.
        return START_NOT_STICKY;
    }

    /**
     * Receivers are removed first, then a final save is requested while cacheMap and
     * currentFilename are still set; only afterwards are the listeners detached and the map
     * dropped.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cacheMap is nulled, because the save hands the active map to the
        // registry.
        saveCacheIfChanged();

        if (cacheMap != null) {
            cacheMap.fileListener = null;
            cacheMap.deletionListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }


    /**
     * Each FileDownloader result applies when it names the current cache file or when the active
     * map already tracks the URI; the actions are tested with separate ifs, but an intent carries
     * one action.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String filename = intent.getStringExtra("com.lantavel.drake.bestsong.extra.AUDIO_CACHE_FILENAME");
            // A result tagged with another cache file, or with none, is not current even if its
            // URI is tracked.
            boolean isCurrentFile = filename != null && filename.equals(currentFilename);

            if ("com.lantavel.drake.bestsong.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("com.lantavel.drake.bestsong.extra.FROM_URI");
                if (fromUri != null) {
                    if (fromUri.length() > 0 &&
                            (isCurrentFile || cacheMap.isTracked(fromUri))) {

                        String localPath = intent.getStringExtra("com.lantavel.drake.bestsong.extra.TO_PATH");

                        cacheMap.setState(
                                fromUri,
                                CacheItem.CacheState.DOWNLOADING);

                        // Downloads first seen here become pending without raising
                        // activeTaskCount, and isPending later makes their completion count down.
                        addPendingDownload(fromUri);

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.lantavel.drake.bestsong.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.lantavel.drake.bestsong.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.lantavel.drake.bestsong.extra.TO_PATH", localPath);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }

            }

            if ("com.lantavel.drake.bestsong.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra("com.lantavel.drake.bestsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    boolean wasCounted = false;
                    if (isCurrentFile || cacheMap.isTracked(fromUri)) {
                        String localPath = intent.getStringExtra("com.lantavel.drake.bestsong.extra.TO_PATH");
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.lantavel.drake.bestsong.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "com.lantavel.drake.bestsong.extra.AUTOPLAY_INTENT"
                            );
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the URI leaves pendingDownloads, since isPending would
                        // be false afterwards.
                        wasCounted = isCurrentFile || isPending(fromUri);

                        if (pendingDownloads != null) {

                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, localPath);

                        // Only downloads counted up by showForegroundNotification or tagged with
                        // the current file are counted down; the last one saves changes and
                        // removes the notification.
                        if (wasCounted) {
                            activeTaskCount--;
                            if (activeTaskCount <= 0) {
                                activeTaskCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A result for another cache file is handed to AudioCacheUpdater with the
                    // original extras plus KEY and PATH; a tracked URI from another file runs both
                    // this and the block above.
                    if (!isCurrentFile) {

                        String localPath = intent.getStringExtra("com.lantavel.drake.bestsong.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                localPath != null && !localPath.isEmpty()) {
                            Intent updateIntent = new Intent(
                                    "com.lantavel.drake.bestsong.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.lantavel.drake.bestsong.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.lantavel.drake.bestsong.extra.KEY", fromUri);
                            updateIntent.putExtra("com.lantavel.drake.bestsong.extra.PATH", localPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            if ("com.lantavel.drake.bestsong.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromUri = intent.getStringExtra("com.lantavel.drake.bestsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFile || cacheMap.isTracked(fromUri))) {
                    // Byte counts are cast to int, so values above 2147483647 wrap; a TOTAL_BYTES
                    // of 0 gives max 0, which the notification treats as no progress bar.
                    long bytes = intent.getLongExtra("com.lantavel.drake.bestsong.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.lantavel.drake.bestsong.extra.TOTAL_BYTES", 0L);
                    String localPath = intent.getStringExtra("com.lantavel.drake.bestsong.extra.TO_PATH");

                    localPath = getFileName(localPath);
                    Notification notification = getNotificationBuilder()
                            .setContentText(localPath)
                            .setProgress((int) totalBytes, (int) bytes, false).build();
                    // Same id as the foreground notification, so this updates it in place rather
                    // than posting a second one.
                    notificationManager.notify(NOTIFICATION_ID, notification);
                }
            }

            if ("com.lantavel.drake.bestsong.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.lantavel.drake.bestsong.extra.FROM_URI");
                boolean wasCounted = false;

                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFile || cacheMap.isTracked(fromUri))) {
                    cacheMap.setState(
                            fromUri,
                            CacheItem.CacheState.CANCELLED);

                    // Same counting rule as DOWNLOADED: decided before the URI leaves the pending
                    // set.
                    wasCounted = isCurrentFile || isPending(fromUri);

                    if (pendingDownloads != null) {

                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    if (wasCounted) {
                        activeTaskCount--;
                        if (activeTaskCount <= 0) {
                            activeTaskCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.lantavel.drake.bestsong.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.lantavel.drake.bestsong.extra.FROM_URI");
                boolean wasCounted = false;

                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFile || cacheMap.isTracked(fromUri))) {

                    cacheMap.setState(
                            fromUri,
                            CacheItem.CacheState.ERROR);

                    // A non-empty message is forwarded with the URI as FILE; otherwise the generic
                    // error with an empty FILE goes out.
                    String message = intent.getStringExtra("com.lantavel.drake.bestsong.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.lantavel.drake.bestsong.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.lantavel.drake.bestsong.extra.ERROR_MESSAGE", message);
                        broadcast.putExtra("com.lantavel.drake.bestsong.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }

                    wasCounted = isCurrentFile || isPending(fromUri);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    if (wasCounted) {
                        activeTaskCount--;
                        if (activeTaskCount <= 0) {
                            activeTaskCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }


                }
            }
        }
    }

    /**
     * Saver results for any name other than savingFilename are ignored; each accepted result
     * clears savingFilename so the next save can start.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.lantavel.drake.bestsong.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("com.lantavel.drake.bestsong.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamping the save time makes hasUnsavedChanges false until the next state
                    // change.
                    long now = System.currentTimeMillis();
                    lastSaveTime = now;

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.lantavel.drake.bestsong.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.lantavel.drake.bestsong.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcast);

                    savingFilename = "";

                    // A cache file waiting in nextFilename is loaded once the save is done; this
                    // repeats in the CANCELLED and ERROR branches.
                    if (nextFilename != null && nextFilename.length() > 0) {
                        loadCache(nextFilename);
                        nextFilename = "";
                    }
                }
            }

            if ("com.lantavel.drake.bestsong.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.lantavel.drake.bestsong.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (nextFilename != null && nextFilename.length() > 0) {
                        loadCache(nextFilename);
                        nextFilename = "";
                    }
                }
            }

            if ("com.lantavel.drake.bestsong.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.lantavel.drake.bestsong.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (nextFilename != null && nextFilename.length() > 0) {
                        loadCache(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Loader results are split by the MERGE_AND_DELETE extra: merge results fold another file into
     * the active map, ordinary results complete a selectCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.lantavel.drake.bestsong.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.lantavel.drake.bestsong.extra.FILENAME");
                if (filename != null && filename.length() > 0) {

                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.lantavel.drake.bestsong.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {

                        boolean needsSaving = false;

                        // A merge result for the current file is skipped, because it would fold
                        // the map into itself.
                        if (filename != null && filename.length() > 0 &&
                                !filename.equals(currentFilename)) {
                            AudioCacheMap sourceCache = getCache(filename);

                            if (sourceCache != null) {
                                sourceCache.deletionListener = deleteListener;
                                sourceCache.fileListener = statusListener;
                                // The active map's entries go into the loaded map, which then
                                // becomes active and is registered under the current file, not the
                                // merged one.
                                if (sourceCache != cacheMap && cacheMap != null) {
                                    sourceCache.merge(cacheMap);
                                }
                                cacheMap = sourceCache;
                                putCache(currentFilename, cacheMap);
                                needsSaving = true;

                                //  The merged cache file is no longer needed.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onDeleteResult(boolean success) {
                                        }
                                    }).execute(path);
                                }

                                // Flagging it stops any later mergeAndDelete for this name from
                                // starting the loader again.
                                setNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0 &&
                                        cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                            }
                        }

                        // Stamping a change makes the next save write the merged map under the
                        // current file.
                        if (needsSaving) {
                            long now = System.currentTimeMillis();
                            lastChangeTime = now;
                            broadcastLoaded(filename);
                        }

                    } else if (filename.equals(currentFilename)) {
                        // A LOADED result is applied only while its file is still current; results
                        // for a file the user has left are ignored.
                        selectCache(filename, true);

                        if (filename.equals(nextFilename)) {
                            nextFilename = "";
                        }

                        long now = System.currentTimeMillis();
                        lastChangeTime = now;
                        broadcastLoaded(filename);
                        // Cleared here so a later loadCache for the same name is accepted.
                        loadingFilename = "";
                    }
                }
            }

            if ("com.lantavel.drake.bestsong.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.lantavel.drake.bestsong.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            // In merge mode a missing file is just flagged so it is not tried again; otherwise the
            // map registered by selectCache for that name stays as it is and an error is
            // broadcast.
            if ("com.lantavel.drake.bestsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String filename = intent.getStringExtra("com.lantavel.drake.bestsong.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.lantavel.drake.bestsong.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    setNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }

            // Errors from merge loads are ignored; ordinary load errors are reported only when
            // they match the file being loaded.
            if ("com.lantavel.drake.bestsong.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.lantavel.drake.bestsong.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.lantavel.drake.bestsong.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete &&
                        filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles results for downloads that finished while tagged with a cache file other than the
     * current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.lantavel.drake.bestsong.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra("com.lantavel.drake.bestsong.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.lantavel.drake.bestsong.extra.PATH");

                    // Autoplay fires from here because FileDownloaderReceiver sends it only for
                    // downloads it handled itself.
                    if (intent.getBooleanExtra("com.lantavel.drake.bestsong.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.lantavel.drake.bestsong.extra.AUTOPLAY_INTENT"
                        );
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // DOWNLOADED is broadcast either way; only a pending key also counts down
                    // activeTaskCount.
                    boolean wasCounted = isPending(key);
                    if (wasCounted) {
                        if (pendingDownloads != null) {

                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        activeTaskCount--;
                        if (activeTaskCount <= 0) {
                            activeTaskCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }

            } else if ("com.lantavel.drake.bestsong.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra("com.lantavel.drake.bestsong.extra.KEY");
                // Cancelled or failed updates matter only for pending keys, which are removed and
                // counted down without any broadcast.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {

                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    activeTaskCount--;
                    if (activeTaskCount <= 0) {
                        activeTaskCount = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }

            } else if ("com.lantavel.drake.bestsong.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra("com.lantavel.drake.bestsong.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {

                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    activeTaskCount--;
                    if (activeTaskCount <= 0) {
                        activeTaskCount = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

}
