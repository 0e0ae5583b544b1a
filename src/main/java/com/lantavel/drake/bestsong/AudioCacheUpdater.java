package com.lantavel.drake.bestsong;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that marks a cached audio entry as downloaded and
 * saves the audio cache map.
 */
public class AudioCacheUpdater extends IntentService {

    public static final String ACTION_SET_DOWNLOADED = "com.lantavel.drake.bestsong.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String ACTION_CANCEL = "com.lantavel.drake.bestsong.AudioCacheUpdater.action.CANCEL";
    // Sent when saving fails
    public static final String BROADCAST_ERROR = "com.lantavel.drake.bestsong.AudioCacheUpdater.broadcast.ERROR";
    // Used when the saving completes successfully
    public static final String BROADCAST_SAVED = "com.lantavel.drake.bestsong.AudioCacheUpdater.broadcast.SAVED";
    // Used when the saving is cancelled
    public static final String BROADCAST_CANCELLED = "com.lantavel.drake.bestsong.AudioCacheUpdater.broadcast.CANCELLED";

    private volatile CacheTask cacheTask;
    private boolean foreground;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Must match the channel created in onCreate.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Copies the request's extras so receivers can tell which request was cancelled.
     */
    private void broadcastCancelled(Intent intent) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_CANCELLED);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            bcastIntent.putExtras(intent.getExtras());
        broadcaster.sendBroadcast(bcastIntent);
    }

    private void broadcastError(Intent intent) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null)
            bcastIntent.putExtras(intent.getExtras());
        broadcaster.sendBroadcast(bcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        // Create notification channel
        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            // On API 26 and later the channel must exist before the foreground notification uses
            // it. Low importance with lights, vibration and badge off keeps it silent.
            NotificationChannel mChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            nm.createNotificationChannel(mChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a load or save that is still running when the service is destroyed.
        CacheTask task = cacheTask;
        if (task != null) {
            task.cancel();
            cacheTask = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Every exit uses break handle, so the foreground cleanup after this block runs on every
        // path, including errors and cancellation.
        handle:
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_SET_DOWNLOADED.equals(action)) {
                String filename = intent.getStringExtra("com.lantavel.drake.bestsong.extra.AUDIO_CACHE_FILENAME");
                // Each required extra must be present and non-empty. Otherwise an error is
                // broadcast and the map is neither loaded nor saved.
                if (filename == null || filename.length() <= 0) {
                    broadcastError(intent);
                    break handle;
                }
                String key = intent.getStringExtra("com.lantavel.drake.bestsong.extra.KEY");
                if (key == null || key.length() <= 0) {
                    broadcastError(intent);
                    break handle;
                }
                String path = intent.getStringExtra("com.lantavel.drake.bestsong.extra.PATH");
                if (path == null || path.length() <= 0) {
                    broadcastError(intent);
                    break handle;
                }
                AudioCacheMap map = new AudioCacheMap();
                // The task is stored before loading starts, so a cancel handled in onStartCommand
                // on the main thread can reach the load while it runs. The worker reads its own
                // reference, which onDestroy cancels before it clears the field.
                CacheTask task = cacheTask = new CacheWatcher();
                try {
                    // Load the existing cache map
                    map.load(this, filename, task);
                    // Cancellation is checked after load returns. A cancelled load broadcasts
                    // cancelled and never saves.
                    if (task.isCancelled()) {
                        // Cancelled
                        broadcastCancelled(intent);
                        cacheTask = null;
                        break handle;
                    }
                    cacheTask = null;
                }
                catch (FileNotFoundException fnfex) {
                    // Missing file: continue without loaded entries.
                }
                catch (IOException ioex) {
                    ioex.printStackTrace();
                    broadcastError(intent);
                    // The task is cleared on exit so a later cancel or onDestroy does not act on a
                    // finished load.
                    cacheTask = null;
                    break handle;
                }
                // Record the saved path and mark the entry downloaded.
                map.setLocalPath(key, path);
                map.setCached(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);

                if (filename != null && filename.length() > 0) {
                    task = cacheTask = new CacheWatcher();
                    try {
                        map.save(this, filename, task);
                        if (task.isCancelled()) {
                            // Cancelled
                            broadcastCancelled(intent);
                            break handle;
                        }
                        cacheTask = null;
                        // Notify listeners that the entry was saved
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(BROADCAST_SAVED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        if (intent != null)
                            bcastIntent.putExtras(intent.getExtras());

                        broadcaster.sendBroadcast(bcastIntent);
                        break handle;
                    }
                    catch (IOException ioex) {
                        ioex.printStackTrace();
                    }
                }
                // Reached only when save throws IOException. Every other path has already left the
                // handle block.
                broadcastError(intent);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
        // Also runs for ACTION_CANCEL and null intents, which skip all the work above.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Run as a foreground service on API 26 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Every non-null intent, including a cancel, first enters the foreground.
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                // The flag is set only on API 26 and later, so on older versions stopForeground is
                // never called from onHandleIntent or onDestroy.
                foreground = true;
                startForeground(notificationId, notification);
            }
            String action = intent.getAction();
            // A cancel must be handled here, on the main thread. In onHandleIntent it would wait
            // in the queue until the running request finished.
            if (action != null && action.equals(ACTION_CANCEL)) {
                CacheTask task = cacheTask;
                if (task != null)
                    task.cancel();
                stopForeground(true);
                foreground = false;
                stopSelf();
            }
        }
        // The intent is still queued. A cancel intent therefore also reaches onHandleIntent, which
        // does nothing with it except the foreground cleanup.
        return super.onStartCommand(intent, flags, startId);
    }
}
