/*
 * Parameterized over AppHost.TEMPLATE_SCREENS: each test opens the screen from the launcher on a
 * fresh AppHost, finds rows by the kind of item they show, and drives cache commands through the
 * rows' long-press menus. It then checks the cache service, the files on disk, the download
 * notification and the menu labels. labels and choose rebuild the menu on every call, so they see
 * the cache state left by the last settle.
 */
package com.lantavel.drake.bestsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** The cache jobs of each template screen, run from the launcher on the screen's shipped playlist. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CacheTest {
    private static final String TRACK1 = "http://127.0.0.1:8765/files/track1.mp3";
    private static final String TRACK2 = "http://127.0.0.1:8765/files/track2.mp3";
    /**
     * The shared cache file; the last test expects it to exist once a download has been saved.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * name = {0} labels each run with its screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Class<?>> screens() {
        return AppHost.TEMPLATE_SCREENS;
    }

    private final Class<? extends Activity> screenClass;
    private AppHost host;
    private Activity screen;
    /** The shipped remote file (track 1 or 2), its first row, and the live stream's row. */
    private String file;
    private int fileRow;
    private int streamRow;

    public CacheTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void start() throws Exception {
        // A new AppHost per test resets the cache maps and broadcast receivers left by the test
        // before.
        host = new AppHost();
    }

    private void open() throws Exception {
        screen = host.open(screenClass);
        // Rows are found by predicate, so the tests hold for any order of the shipped playlist.
        fileRow = row(item -> item.isRemote() && !item.type.isLiveStream());
        file = item(fileRow).uri;
        streamRow = row(item -> item.type.isLiveStream());
    }

    private AudioItem item(int row) {
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(row);
    }

    /** The first row of the list that shows such a track. */
    private int row(Predicate<AudioItem> which) {
        // Walks rows until getItem returns null, taken as the end; a missing match fails the test.
        for (int row = 0; item(row) != null; row++) if (which.test(item(row))) return row;
        throw new AssertionError("No such row");
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    /** The row's long-press menu, as the screen builds it. */
    private Menu menu(int row) {
        // The screen fills a fresh ContextMenuBuilder through its item listener, as on a long
        // press.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((PlaylistAdapter.OnItemContextMenuListener) screen).onCreateItemContextMenu(menu, row);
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
            // Titles are compared with the screen's own string, so the match follows the
            // resources.
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(label))) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        // The failure message lists the labels the row did offer.
        fail("Row " + row + " offers no " + screen.getString(label) + ": " + labels(row));
    }

    private static String name(String uri) {
        // The last path segment: track1.mp3 for TRACK1.
        return uri.substring(uri.lastIndexOf('/') + 1);
    }

    private Notification downloadNotification() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    @Test
    public void downloadsARemoteTrackIntoTheCache() throws Exception {
        open();
        // A live stream row is offered no download.
        assertFalse(labels(streamRow).contains("Download"));
        choose(fileRow, R.string.audio_context_menu_download);
        // Checked before settle, while the download is still pending.
        assertNotNull(downloadNotification());
        host.settle();
        File cached = new File(cache().getFilePath(file));
        // The file lands directly in the cache directory, and its length equals the source under
        // stubs/media, so the whole track was written.
        assertEquals(cache().getCacheDirectory(), cached.getParent());
        assertEquals(new File("stubs/media", name(file)).length(), cached.length());
        assertTrue(cache().isCached(file));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getCacheItem(file).state);
        assertNull(downloadNotification());
        // The row offers to delete the track from the cache now, no longer to download it.
        assertTrue(labels(fileRow).contains("Delete from cache"));
        assertFalse(labels(fileRow).contains("Download"));
    }

    @Test
    public void aRefreshFindsACachedTrackWhoseFileIsGone() throws Exception {
        open();
        choose(fileRow, R.string.audio_context_menu_download);
        host.settle();
        // The file is removed without telling the cache, so only the refresh can notice it is
        // gone.
        assertTrue(new File(cache().getFilePath(file)).delete());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.settle();
        assertFalse(cache().isCached(file));
        assertTrue(labels(fileRow).contains("Download"));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackWhenTheDownloadEnds() throws Exception {
        open();
        choose(fileRow, R.string.audio_context_menu_download_and_play);
        AudioService player = host.service(AudioService.class);
        // Nothing plays before settle, so playback waits for the download to end.
        assertFalse(player.isPlaying());
        host.settle();
        assertTrue(cache().isCached(file));
        assertTrue(player.isPlaying());
        assertEquals(file, player.getCurrentItem().uri);
    }

    @Test
    public void cancelsADownloadDeletesACachedTrackAndResetsItsProgress() throws Exception {
        open();
        choose(fileRow, R.string.audio_context_menu_download);
        // Cancel is chosen before any settle, so the download is still pending when it is
        // cancelled.
        choose(fileRow, R.string.audio_context_menu_cancel_download);
        host.settle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache().getCacheItem(file).state);
        assertFalse(new File(cache().getFilePath(file)).exists());
        assertNull(downloadNotification());

        choose(fileRow, R.string.audio_context_menu_download);
        host.settle();
        File cached = new File(cache().getFilePath(file));
        assertTrue(cached.exists());
        choose(fileRow, R.string.audio_context_menu_delete_from_cache);
        host.settle();
        assertFalse(cached.exists());
        assertFalse(cache().isCached(file));

        // Any nonzero progress works; no settle follows the reset, so it must take effect at once.
        cache().setProgress(file, 1500);
        choose(fileRow, R.string.audio_context_menu_reset_progress);
        assertEquals(0, cache().getCacheItem(file).progress);
    }

    @Test
    public void selectsPlaysPausesAndStopsFromTheMenu() throws Exception {
        open();
        AudioService player = host.service(AudioService.class);
        // A local asset row, so playback needs no download.
        int asset = row(item -> !item.isRemote());
        choose(asset, R.string.audio_context_menu_select);
        host.settle();
        assertTrue(player.isPlaying());
        // Play/pause on the playing asset pauses it.
        choose(asset, R.string.audio_context_menu_play_pause);
        host.settle();
        assertTrue(player.isPaused());
        choose(asset, R.string.audio_context_menu_stop);
        host.settle();
        assertTrue(player.isStopped());
        // Switches the current item to the remote file and plays it.
        choose(fileRow, R.string.audio_context_menu_select_and_play);
        host.settle();
        assertTrue(player.isPlaying());
        assertEquals(file, player.getCurrentItem().uri);
    }

    @Test
    public void mergesTheScreensOwnCacheFileAndLoadsTheSavedCacheOnTheNextStart() throws Exception {
        // A download of the server-list track the screen doesn't ship (7a19 ships track 1, the
        // others track 2), which the screen's own cache file holds from before the shared file.
        String other = screenClass == Audioplayer_1599738694_7a190ea89d.class ? TRACK2 : TRACK1;
        // The screen's own cache file, its class's simple name plus _cache.dat, in the app's files
        // directory.
        File own = host.app.getFileStreamPath(screenClass.getSimpleName() + "_cache.dat");
        File otherFile = new File(host.app.getFilesDir(), "audio/" + name(other));
        otherFile.getParentFile().mkdirs();
        // The real track is copied so the entry points at a file that exists and a refresh keeps
        // it.
        Files.copy(new File("stubs/media", name(other)).toPath(), otherFile.toPath());
        // One downloaded entry, written as JSON with its key, path, complete flag, state and
        // progress.
        Files.write(own.toPath(), ("{\"items\":[{\"key\":\"" + other + "\",\"path\":\"" + otherFile
                + "\",\"complete\":true,\"state\":\"DOWNLOADED\",\"progress\":0}]}").getBytes(StandardCharsets.UTF_8));
        open();
        assertTrue(cache().isCached(other));
        // The own file is gone after opening, while its entry is cached in the shared map.
        assertFalse(own.exists());
        choose(fileRow, R.string.audio_context_menu_download);
        host.settle();
        // The download wrote the shared cache file.
        assertTrue(host.app.getFileStreamPath(CACHE_FILE).exists());

        // The next start: the service and the screen come anew, and the maps are gone.
        cache().onDestroy();
        host.settle();
        start();
        open();
        assertTrue(cache().isCached(file));
        assertTrue(cache().isCached(other));
        // The merged track's row offers deletion, so the screen treats it as cached too.
        assertTrue(labels(row(item -> item.uri.equals(other))).contains("Delete from cache"));
    }
}
