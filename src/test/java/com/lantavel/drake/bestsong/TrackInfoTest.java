package com.lantavel.drake.bestsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** The track-info jobs of each template screen, run from the launcher on its shipped playlist. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Class<?>> screens() {
        // The same screens as in RingtoneTest.
        return AppHost.TEMPLATE_SCREENS;
    }

    /** The lookups' background work, run when a test says so. */
    private final PausedExecutorService lookups = new PausedExecutorService();
    private final Class<? extends Activity> type;
    private AppHost host;
    private Activity screen;
    /** The rows of the screen's shipped playlist: the asset and the live stream. */
    private int assetRow, streamRow;

    public TrackInfoTest(Class<? extends Activity> type) {
        this.type = type;
    }

    @Before
    public void open() throws Exception {
        host = new AppHost();
        screen = host.open(type);
        // From here on, AsyncTask work goes to lookups and waits there until runAll.
        ShadowPausedAsyncTask.overrideExecutor(lookups);
        List<String> types = Arrays.asList(screen.getResources().getStringArray(
                screen.getResources().getIdentifier(type.getSimpleName() + "_track_types", "array", screen.getPackageName())));
        assetRow = types.indexOf("asset");
        streamRow = types.indexOf("stream");
    }

    /** Long-presses the row and chooses Track info (group 6, item the row); gives the dialog that opens. */
    private Dialog trackInfo(int row) {
        // No menu is built: the screen gets a bare item, so this depends only on its handling of
        // group id 6 and the item id.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        return ShadowDialog.getLatestDialog();
    }

    /** Lets the lookup finish; gives the visible texts of the track-info dialog, "" when none shows. */
    private String shown() {
        // The first idle lets the screen hand its lookup to the executor, runAll runs it, and the
        // second idle runs the main-thread result that shows the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        lookups.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that has been cancelled or dismissed gives "".
        return dialog.isShowing() ? texts(dialog.findViewById(R.id.scrollview)) : "";
    }

    private static String texts(View view) {
        // Hidden views add nothing, so a field the screen hides does not appear in the string.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            // Each text is ended by "|", so a title "Tone" followed by the Artist label and
            // "Drake" reads "Tone|Artist|Drake|".
            return ((TextView) view).getText() + "|";
        }
        String texts = "";
        // A view that is neither text nor group, such as an image, adds "".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts += texts(((ViewGroup) view).getChildAt(i));
        }
        return texts;
    }

    @Test
    public void assetShowsItsTagsAndDescription() throws Exception {
        // The tag decoder knows the asset by where it lies in the package file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "package@" + offset);
        AssetFileDescriptor asset = screen.getAssets().openFd("audio/placeholder.mp3");
        // The DataSource is built from the same descriptor, offset and length the app gets for the
        // asset, so the metadata below is keyed to what its retriever will be given.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        asset.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Drake");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        Dialog loading = trackInfo(assetRow);
        // The lookup has not run yet, so the latest dialog is still the progress dialog.
        assertEquals("Getting track info…", shadowOf((ProgressDialog) loading).getMessage().toString());
        // The 3fa screen shows the item's title: its code never read the tag title.
        String title = type == Audioplayer_1587713322_3fa14fc61a.class ? "Placeholder tone" : "Tone";
        assertEquals(title + "|Artist|Drake|Year|2020|Description|A short tone shipped with the app|", shown());
        // Dialog 3 is removed (Robolectric's removeDialog forgets it without dismissing it).
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void streamShowsItsStatusFromItsServer() throws Exception {
        // Holding /stream open for the whole check makes this test the one current, unique
        // listener.
        try (InputStream listener = new URL("http://127.0.0.1:8765/stream").openStream()) {
            trackInfo(streamRow);
            // The peak counts the listeners of earlier tests too.
            assertEquals("Live stream\n\nFirst Test Tone|Stream|The stream is online\nListeners: 1 (1 unique)\n"
                    + "Peak listeners: n\nMaximum listeners: 32\nBitrate: 32 kbit/s|Description|A live stream from the server|",
                    shown().replaceFirst("Peak listeners: \\d+", "Peak listeners: n"));
        }
    }

    @Test
    public void streamWithAnUnreadableStatusShowsTheItemAndIsNotLookedUpAgain() {
        AppHost.stopServer();
        trackInfo(streamRow);
        // Only the item's own title and description are left when the status cannot be read.
        assertEquals("Live stream|Description|A live stream from the server|", shown());
        trackInfo(streamRow);
        // Opening the info again queues no new lookup, so the failed status is remembered rather
        // than asked for again.
        assertFalse(lookups.hasQueuedTasks());
    }

    @Test
    public void anAssetLookupCutShortByRecreationStartsAgainBeforeTheListIsBack() throws Exception {
        trackInfo(assetRow);
        // The first lookup runs to the end, giving the text that the interrupted second one must
        // match.
        String info = shown();
        // This lookup is left pending in lookups when the screen is recreated below.
        trackInfo(assetRow);
        host.controller.recreate();
        screen = host.controller.get();
        // The system shows the saved dialog 3 again while the screen's list is still loading.
        screen.showDialog(3);
        host.settle();
        // The same text after recreation shows the cut-short lookup was started again and
        // finished.
        assertEquals(info, shown());
    }

    @Test
    public void cancellingStopsTheLookupAndTheInfoComesBackAfterRecreation() throws Exception {
        trackInfo(streamRow).cancel();
        // Cancelling the progress dialog leaves no info dialog showing even after the executor
        // runs.
        assertEquals("", shown());
        trackInfo(assetRow);
        String info = shown();
        screen = host.recreate();
        // Robolectric brings no managed dialog back: show dialog 2 again, as the system does.
        screen.showDialog(2);
        // The text is read without running lookups, so it must have been kept across recreation
        // rather than looked up again.
        assertEquals(info, texts(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview)));
    }
}
