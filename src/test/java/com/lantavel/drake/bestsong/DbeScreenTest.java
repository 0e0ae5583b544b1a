/*
 * Exercises one generated audio screen and its playlist manager service under Robolectric. AppHost
 * opens the screen before every test, and tests drive its rows through clicks and context-menu
 * selections. AppHost.settle drains queued work between an action and the assertions on its
 * result. AsyncTasks run inline by default, so a track-info lookup completes inside settle; one
 * test swaps in a do-nothing executor to leave a lookup pending across recreation. The manager
 * tests send intents straight to the manager service and read its result as PlaylistStatus values,
 * either through getStatus or from a local broadcast.
 */
package com.lantavel.drake.bestsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The dbe screen's jobs, run from the launcher on its shipped playlist. */
@RunWith(RobolectricTestRunner.class)
public class DbeScreenTest {
    /**
     * The manager service class that every explicit intent in this file is addressed to.
     */
    private static final Class<Audioplayer_1587714956_dbe9fa624f_PlaylistManager> MANAGER = Audioplayer_1587714956_dbe9fa624f_PlaylistManager.class;
    private AppHost host;
    /**
     * Reassigned after recreation, because the old instance is destroyed and row lookups must
     * target the new one.
     */
    private Audioplayer_1587714956_dbe9fa624f screen;

    @Before
    public void open() throws Exception {
        // A track-info lookup runs as it starts; its result comes on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host = new AppHost();
        screen = host.open(Audioplayer_1587714956_dbe9fa624f.class);
    }

    /**
     * Static so it can also read a second instance, such as the screen reopened in
     * itsManagerExpandsSavesAndLoads.
     */
    private static RecyclerView rows(Audioplayer_1587714956_dbe9fa624f screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /**
     * Reads from the current screen field, so it follows the screen after it has been reassigned.
     */
    private View row(int position) {
        return AppHost.row(screen, position);
    }

    /** The "Track info" entry of the context menu a long press on the row opens. */
    private MenuItem trackInfoEntry(ContextMenuBuilder menu, int position) {
        // Fills the builder through the row's context-menu listener. The entry is then matched by
        // title, because its id is not known here. Throwing AssertionError makes a missing entry
        // fail clearly instead of returning null.
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if ("Track info".equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no Track info entry");
    }

    /**
     * Selects Track info for the row and lets the lookup and dialog post run. It then joins the
     * dialog's title with the chosen text view using "|", so one assertEquals checks both. It
     * fails if the latest dialog is not showing.
     */
    private String trackInfo(int position, int textId) throws Exception {
        screen.onContextItemSelected(trackInfoEntry(new ContextMenuBuilder(screen), position));
        host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.title_text)).getText() + "|"
                + ((TextView) dialog.findViewById(textId)).getText();
    }

    @Test
    public void opensWithItsTitleAndRows() {
        assertEquals("Top Songs", screen.getSupportActionBar().getTitle().toString());
        // The expandable entry is replaced by the two tracks the server's list holds.
        assertEquals(5, rows(screen).getAdapter().getItemCount());
        assertEquals("Live radio", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        // Row 4 is the second server track, so the expanded tracks sit at the end of the list
        // after the screen's own entries.
        assertEquals("Second Test Tone", ((TextView) row(4).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void aTappedRowPlays() throws Exception {
        // Row 1 is a file track; tapping it must make that track's URI the service's current item
        // and start playback.
        row(1).performClick();
        host.settle();
        AudioService service = host.service(AudioService.class);
        assertEquals("http://127.0.0.1:8765/files/track2.mp3", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        // The metadata shadow returns this artist for the track's URI, and the dialog's artist
        // field shows it after the row title.
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:8765/files/track2.mp3",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        assertEquals("Track 2|The Band", trackInfo(1, R.id.artist_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatus() throws Exception {
        // The status page is stripped of its html and body tags and split on commas into at most
        // seven fields, so the last field keeps any commas of its own.
        String[] status = new String(new URL("http://127.0.0.1:8765/7.html").openStream().readAllBytes())
                .replaceAll("</?(html|body)>", "").split(",", 7);
        // The expected text uses fields 0, 2, 3, 4, 5 and 6 in the order the dialog lays them out,
        // with field 6 under the title.
        assertEquals("Live radio\n\n" + status[6] + "|The stream is online\nListeners: " + status[0] + " (" + status[4]
                + " unique)\nPeak listeners: " + status[2] + "\nMaximum listeners: " + status[3] + "\nBitrate: "
                + status[5] + " kbit/s", trackInfo(0, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfARowNoLongerListedFails() throws Exception {
        // The real entry is found only to copy its group and title onto a new item with id 9. That
        // item carries none of the row's context, and the screen must answer it with the failure
        // toast.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        MenuItem entry = trackInfoEntry(menu, 4);
        screen.onContextItemSelected(menu.add(entry.getGroupId(), 9, 0, entry.getTitle()));
        host.settle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void itsManagerExpandsSavesAndLoads() throws Exception {
        // Opening found no saved list: the manager expanded the arrays and saved the expansion.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1587714956_dbe9fa624f_PlaylistManager.getStatus(screen));
        // Tapping row 2 makes it the current track, so the save on stop records index 2 and the
        // reopened screen shows that row activated.
        row(2).performClick();
        host.settle();
        // Leaving the screen saves the playlist with its current track, and the next opening loads it.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(screen);
        host.settle();
        Audioplayer_1587714956_dbe9fa624f again = host.open(Audioplayer_1587714956_dbe9fa624f.class);
        // FRESH after reopening marks a load from the saved file, as opposed to the expansion at
        // first opening that ended in SAVED.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1587714956_dbe9fa624f_PlaylistManager.getStatus(again));
        assertEquals(5, rows(again).getAdapter().getItemCount());
        assertTrue(AppHost.row(again, 2).isActivated());

        // A saved file that holds no playlist is reported as such, not as still loading.
        String file = "Audioplayer_1587714956_dbe9fa624f_playlist.json";
        // The file name must match the one the manager saves under; text that is not JSON makes
        // the next load fail to parse.
        Files.write(new File(again.getFilesDir(), file).toPath(), "not a playlist".getBytes());
        List<String> reported = new ArrayList<>();
        IntentFilter filter = new IntentFilter(Audioplayer_1587714956_dbe9fa624f_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        // IntentFilter matching rejects an intent whose categories the filter does not list, so
        // adding CATEGORY_DEFAULT lets a broadcast carrying it reach this receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(again).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reported.add(intent.getStringExtra(Audioplayer_1587714956_dbe9fa624f_PlaylistManager.EXTRA_STATUS));
            }
        }, filter);
        // The load is requested from the manager directly, with the file name as an extra, and
        // settle runs both the service work and the broadcast delivery.
        again.startService(new Intent(Audioplayer_1587714956_dbe9fa624f_PlaylistManager.ACTION_LOAD, null, again, MANAGER)
                .putExtra(Audioplayer_1587714956_dbe9fa624f_PlaylistManager.EXTRA_FILENAME, file));
        host.settle();
        // Exactly one report, naming ERROR_LOADING, is expected; no report at all would also fail.
        assertEquals(List.of(PlaylistStatus.ERROR_LOADING.name()), reported);
    }

    @Test
    public void anAssetLookupCutShortByRecreationStartsAgainBeforeTheListIsBack() throws Exception {
        // The lookup is left waiting, as when the device turns while it runs.
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        // With the do-nothing executor, the lookup for row 2 is queued but never runs. The inline
        // executor is restored before recreation so the new instance's tasks run during settle.
        screen.onContextItemSelected(trackInfoEntry(new ContextMenuBuilder(screen), 2));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // recreate destroys this instance and builds a new one, which is why the screen field is
        // read again from the controller.
        host.controller.recreate();
        screen = (Audioplayer_1587714956_dbe9fa624f) host.controller.get();
        // The system shows the saved dialog 3 again while the screen's list is still loading.
        screen.showDialog(3);
        host.settle();
        // A filled title on the dialog shows that the new instance started the lookup again, even
        // though its list had not been reloaded yet.
        assertEquals("Placeholder tone", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void itsManagerCancels() throws Exception {
        // The expand and cancel intents are both queued before settle, so the cancel reaches the
        // manager while the expansion is still pending.
        screen.startService(new Intent(Audioplayer_1587714956_dbe9fa624f_PlaylistManager.ACTION_EXPAND, null, screen, MANAGER)
                .putExtra(Audioplayer_1587714956_dbe9fa624f_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audioplayer_1587714956_dbe9fa624f_track_files));
        screen.startService(new Intent(Audioplayer_1587714956_dbe9fa624f_PlaylistManager.ACTION_CANCEL, null, screen, MANAGER));
        host.settle();
        // The status records the cancellation, and the screen still shows the five rows it loaded
        // when opened.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1587714956_dbe9fa624f_PlaylistManager.getStatus(screen));
        assertEquals(5, rows(screen).getAdapter().getItemCount());
    }
}
