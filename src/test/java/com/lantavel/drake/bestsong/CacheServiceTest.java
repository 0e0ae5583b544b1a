/*
 * Drives AudioCacheService, AudioCacheUpdater and FileDownloader through started intents alone,
 * via AppHost, and checks the files and maps they leave. startService builds each intent from the
 * package's action and extra prefixes, then settles the host so every step has finished before the
 * next assertion.
 */
package com.lantavel.drake.bestsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cache services on their own: started with their actions, with no screen bound. */
@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {
    /**
     * Both URIs name files on the server AppHost starts.
     */
    private static final String TRACK1 = "http://127.0.0.1:8765/files/track1.mp3";
    private static final String TRACK2 = "http://127.0.0.1:8765/files/track2.mp3";

    private AppHost host;

    private void startService(Class<?> type, String action, String... extras) throws Exception {
        Intent intent = new Intent("com.lantavel.drake.bestsong." + action, null, host.app, type);
        // extras come as name, value pairs, and each name gets the extra prefix; an odd count
        // throws on extras[i + 1].
        for (int i = 0; i < extras.length; i += 2) intent.putExtra("com.lantavel.drake.bestsong.extra." + extras[i], extras[i + 1]);
        host.app.startService(intent);
        // Settling runs the started command and anything it starts in turn.
        host.settle();
    }

    @Test
    public void startActionsWorkWithoutBindingAndTheUpdaterMarksAnotherCacheFile() throws Exception {
        host = new AppHost();
        // Created before any start, so this is the instance the start commands reach.
        AudioCacheService cache = host.service(AudioCacheService.class);
        startService(AudioCacheService.class, "AudioCache.action.DOWNLOAD", "FROM_URI", TRACK1);
        // Read after settle, so the download has already ended.
        File file = new File(cache.getFilePath(TRACK1));
        assertTrue(file.exists());
        assertTrue(cache.isCached(TRACK1));
        // A track already in the cache is not fetched again, and no download notification stays.
        startService(AudioCacheService.class, "AudioCache.action.DOWNLOAD", "FROM_URI", TRACK1);
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        // The first cache file chosen takes over what was tracked before it.
        cache.setCurrentFile("first.dat");
        // settle runs what setCurrentFile started; TRACK1 is still cached afterwards, so the
        // switch to the first file kept the entry.
        host.settle();
        assertTrue(cache.isCached(TRACK1));
        startService(AudioCacheService.class, "AudioCache.action.DELETE", "FROM_URI", TRACK1);
        assertFalse(file.exists());
        assertFalse(cache.isCached(TRACK1));

        // A download that ended after its cache file stopped being the current one.
        startService(AudioCacheUpdater.class, "AudioCacheUpdater.action.SET_DOWNLOADED",
                "AUDIO_CACHE_FILENAME", "other.dat", "KEY", TRACK2, "PATH", "/cache/track2.mp3");
        startService(AudioCacheService.class, "AudioCache.action.LOAD_CACHE", "FILENAME", "other.dat");
        AudioCacheMap other = AudioCacheService.getCache("other.dat");
        assertTrue(other.isCached(TRACK2));
        assertEquals("/cache/track2.mp3", other.getFilePath(TRACK2));
        // Saving that file writes its own map, not the current file's.
        startService(AudioCacheService.class, "AudioCache.action.SAVE_CACHE", "FILENAME", "other.dat");
        // A fresh map loaded from disk shows that the file holds TRACK2, not just the service's
        // map in memory.
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(host.app, "other.dat", new CacheWatcher());
        assertTrue(saved.isCached(TRACK2));
    }

    @Test
    public void aCancelOfNoRunningDownloadIsNotReportedAsAnError() throws Exception {
        host = new AppHost();
        List<String> errors = new ArrayList<>();
        // Same action and DEFAULT category as the downloader's error broadcast, so an error sent
        // for the cancel would land in errors.
        IntentFilter filter = new IntentFilter("com.lantavel.drake.bestsong.FileDownloader.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getAction());
            }
        }, filter);
        startService(FileDownloader.class, "FileDownloader.action.CANCEL", "FROM_URI", TRACK1);
        // List.of() equals an empty ArrayList, so a failure shows the actions that were received.
        assertEquals(List.of(), errors);
    }
}
