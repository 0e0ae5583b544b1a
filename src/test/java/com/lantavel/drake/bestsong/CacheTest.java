package com.lantavel.drake.bestsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The 7a19 screen's cache jobs, run from the launcher on the shipped playlist. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /** Row 1 of the shipped playlist; row 4 is track2.mp3 from the server's list. */
    private static final String TRACK1 = "http://127.0.0.1:8765/files/track1.mp3";
    private static final String TRACK2 = "http://127.0.0.1:8765/files/track2.mp3";
    private static final String CACHE_FILE = "audio_cache.dat";

    private AppHost host;
    private Audioplayer_1599738694_7a190ea89d screen;

    @Before
    public void start() throws Exception {
        host = new AppHost();
    }

    private void open() throws Exception {
        screen = host.open(Audioplayer_1599738694_7a190ea89d.class);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    /** The row's long-press menu, as the screen builds it. */
    private Menu menu(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateItemContextMenu(menu, row);
        return menu;
    }

    private List<String> labels(int row) {
        Menu menu = menu(row);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) labels.add(menu.getItem(i).getTitle().toString());
        return labels;
    }

    /** Picks the command with this label from the row's long-press menu. */
    private void choose(int row, int label) {
        Menu menu = menu(row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(label))) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        fail("Row " + row + " offers no " + screen.getString(label) + ": " + labels(row));
    }

    private Notification downloadNotification() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    private void startService(Class<?> type, String action, String... extras) throws Exception {
        Intent intent = new Intent("com.lantavel.drake.bestsong." + action, null, host.app, type);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra("com.lantavel.drake.bestsong.extra." + extras[i], extras[i + 1]);
        host.app.startService(intent);
        host.settle();
    }

    @Test
    public void downloadsARemoteTrackIntoTheCache() throws Exception {
        open();
        assertFalse(labels(2).contains("Download")); // the live stream
        choose(1, R.string.audio_context_menu_download);
        assertNotNull(downloadNotification());
        host.settle();
        File file = new File(cache().getFilePath(TRACK1));
        assertEquals(cache().getCacheDirectory(), file.getParent());
        assertEquals(new File("stubs/media/track1.mp3").length(), file.length());
        assertTrue(cache().isCached(TRACK1));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getCacheItem(TRACK1).state);
        assertNull(downloadNotification());
        // The row offers to delete the track from the cache now, no longer to download it.
        assertTrue(labels(1).contains("Delete from cache"));
        assertFalse(labels(1).contains("Download"));
    }

    @Test
    public void aRefreshFindsACachedTrackWhoseFileIsGone() throws Exception {
        open();
        choose(1, R.string.audio_context_menu_download);
        host.settle();
        assertTrue(new File(cache().getFilePath(TRACK1)).delete());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.settle();
        assertFalse(cache().isCached(TRACK1));
        assertTrue(labels(1).contains("Download"));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackWhenTheDownloadEnds() throws Exception {
        open();
        choose(1, R.string.audio_context_menu_download_and_play);
        AudioService player = host.service(AudioService.class);
        assertFalse(player.isPlaying());
        host.settle();
        assertTrue(cache().isCached(TRACK1));
        assertTrue(player.isPlaying());
        assertEquals(TRACK1, player.getCurrentItem().uri);
    }

    @Test
    public void cancelsADownloadDeletesACachedTrackAndResetsItsProgress() throws Exception {
        open();
        choose(1, R.string.audio_context_menu_download);
        choose(1, R.string.audio_context_menu_cancel_download);
        host.settle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache().getCacheItem(TRACK1).state);
        assertFalse(new File(cache().getFilePath(TRACK1)).exists());
        assertNull(downloadNotification());

        choose(1, R.string.audio_context_menu_download);
        host.settle();
        File file = new File(cache().getFilePath(TRACK1));
        assertTrue(file.exists());
        choose(1, R.string.audio_context_menu_delete_from_cache);
        host.settle();
        assertFalse(file.exists());
        assertFalse(cache().isCached(TRACK1));

        cache().setProgress2(TRACK1, 1500);
        choose(1, R.string.audio_context_menu_reset_progress);
        assertEquals(0, cache().getCacheItem(TRACK1).progress);
    }

    @Test
    public void selectsPlaysPausesAndStopsFromTheMenu() throws Exception {
        open();
        AudioService player = host.service(AudioService.class);
        choose(0, R.string.audio_context_menu_select);
        host.settle();
        assertTrue(player.isPlaying());
        choose(0, R.string.audio_context_menu_play_pause);
        host.settle();
        assertTrue(player.isPaused());
        choose(0, R.string.audio_context_menu_stop);
        host.settle();
        assertTrue(player.isStopped());
        choose(1, R.string.audio_context_menu_select_and_play);
        host.settle();
        assertTrue(player.isPlaying());
        assertEquals(TRACK1, player.getCurrentItem().uri);
    }

    @Test
    public void mergesTheScreensOwnCacheFileAndLoadsTheSavedCacheOnTheNextStart() throws Exception {
        // A track2 download the screen's own cache file holds from before the shared file.
        File own = host.app.getFileStreamPath("Audioplayer_1599738694_7a190ea89d_cache.dat");
        File track2 = new File(host.app.getFilesDir(), "audio/track2.mp3");
        track2.getParentFile().mkdirs();
        Files.copy(new File("stubs/media/track2.mp3").toPath(), track2.toPath());
        Files.write(own.toPath(), ("{\"items\":[{\"key\":\"" + TRACK2 + "\",\"path\":\"" + track2
                + "\",\"complete\":true,\"state\":\"DOWNLOADED\",\"progress\":0}]}").getBytes(StandardCharsets.UTF_8));
        open();
        assertTrue(cache().isCached(TRACK2));
        assertFalse(own.exists());
        choose(1, R.string.audio_context_menu_download);
        host.settle();
        assertTrue(host.app.getFileStreamPath(CACHE_FILE).exists());

        // The next start: the service and the screen come anew, and the maps are gone.
        cache().onDestroy();
        host.settle();
        start();
        open();
        assertTrue(cache().isCached(TRACK1));
        assertTrue(cache().isCached(TRACK2));
        assertTrue(labels(4).contains("Delete from cache"));
    }

    @Test
    public void startActionsWorkWithoutBindingAndTheUpdaterMarksAnotherCacheFile() throws Exception {
        startService(AudioCacheService.class, "AudioCache.action.DOWNLOAD", "FROM_URI", TRACK1);
        File file = new File(cache().getFilePath(TRACK1));
        assertTrue(file.exists());
        assertTrue(cache().isCached(TRACK1));
        startService(AudioCacheService.class, "AudioCache.action.SAVE_CACHE", "FILENAME", "other.dat");
        startService(AudioCacheService.class, "AudioCache.action.DELETE", "FROM_URI", TRACK1);
        assertFalse(file.exists());
        assertFalse(cache().isCached(TRACK1));

        // A download that ended after its cache file stopped being the current one.
        startService(AudioCacheUpdater.class, "AudioCacheUpdater.action.SET_DOWNLOADED",
                "AUDIO_CACHE_FILENAME", "other.dat", "KEY", TRACK2, "PATH", "/cache/track2.mp3");
        startService(AudioCacheService.class, "AudioCache.action.LOAD_CACHE", "FILENAME", "other.dat");
        AudioCacheMap other = AudioCacheService.getCache("other.dat");
        assertTrue(other.isCached(TRACK1));
        assertTrue(other.isCached(TRACK2));
        assertEquals("/cache/track2.mp3", other.getFilePath(TRACK2));
    }
}
