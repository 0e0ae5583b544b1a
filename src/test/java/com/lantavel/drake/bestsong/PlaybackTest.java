/*
 * Runs every test once for each template screen class in AppHost.TEMPLATE_SCREENS, opening the
 * screen fresh and fetching the AudioService before each test. Resource and class names are built
 * from the class's simple name. Each screen therefore needs the arrays NAME_track_types,
 * NAME_track_titles and NAME_track_files, a NAME_activity_title string, and a manager class named
 * after its full name plus _PlaylistManager. The helpers pair each user action with
 * AppHost.settle, so service callbacks and UI updates have run before the next assertion. The play
 * helper advances the paused main looper's clock so that playback moves forward.
 */
package com.lantavel.drake.bestsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lantavel.drake.bestsong.stubs.MediaServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The playback jobs of the five template screens, run from the launcher on each one's shipped playlist. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The {0} pattern names each run after the screen class, and the same class is passed to the
     * constructor.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Class<?>> screens() {
        return AppHost.TEMPLATE_SCREENS;
    }

    private final Class<? extends AppCompatActivity> type;
    private final String name;
    private AppHost host;
    private AppCompatActivity screen;
    private AudioService service;
    /** The shipped playlist's remote file: its row (before the expanded entry), title and URL. */
    private int file;
    private String fileTitle;
    private String fileUrl;

    public PlaybackTest(Class<? extends AppCompatActivity> type) {
        this.type = type;
        // The simple name is the prefix for every resource and preference name this test looks up.
        this.name = type.getSimpleName();
    }

    @Before
    public void open() throws Exception {
        host = new AppHost();
        screen = host.open(type);
        service = host.service(AudioService.class);
        // indexOf gives -1 when the shipped list has no "file" type, and the array reads below
        // then throw, so every template must include one file track.
        file = Arrays.asList(tracks("types")).indexOf("file");
        fileTitle = tracks("titles")[file];
        fileUrl = tracks("files")[file];
    }

    /**
     * getIdentifier returns 0 for a missing array, which makes getStringArray throw
     * Resources.NotFoundException.
     */
    private String[] tracks(String kind) {
        return host.app.getResources().getStringArray(
                host.app.getResources().getIdentifier(name + "_track_" + kind, "array", host.app.getPackageName()));
    }

    private RecyclerView rows() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        return AppHost.row(screen, position);
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int shown(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private void tap(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void tapRow(int position) throws Exception {
        row(position).performClick();
        host.settle();
    }

    private void menu(int id) throws Exception {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.settle();
    }

    /**
     * idleFor moves the looper clock forward by the given time and runs everything that falls due;
     * settle then lets the service finish its work.
     */
    private void play(Duration time) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        host.settle();
    }

    /**
     * The refresh item's action view is expanded while an expansion runs, and is read here as the
     * spinner being shown.
     */
    private boolean spinning() {
        return shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded();
    }

    @Test
    public void opensWithItsTitleAndRowsAndGoesUpToTheLauncher() {
        // The expected title is looked up by name, so each screen is checked against its own
        // string.
        assertEquals(host.app.getString(host.app.getResources().getIdentifier(name + "_activity_title", "string", host.app.getPackageName())),
                screen.getSupportActionBar().getTitle().toString());
        // The expandable entry is replaced by the two tracks the server's list holds.
        assertEquals(5, rows().getAdapter().getItemCount());
        // Row 3 is the first of the two server tracks.
        assertEquals("First Test Tone", rowTitle(3));
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Up navigation must start MainActivity; the shadow records the intent instead of
        // launching it.
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playsATappedRowAndTheControlsDriveTheService() throws Exception {
        // Tapping the file row starts playback, and the pause button replaces play.
        tapRow(file);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(fileTitle, text(R.id.track_title));
        assertEquals(View.VISIBLE, shown(R.id.pause));
        play(Duration.ofSeconds(1));
        // One second of looper time reads as 0:01; the file track runs three seconds, the same
        // length the end-of-track test waits for.
        assertEquals("0:01", text(R.id.time_current));
        assertEquals("0:03", text(R.id.time_total));
        tap(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, shown(R.id.play));
        tap(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser set to true, as a drag would do. The value
        // 2000 moves the position to two seconds, which shows as 0:02.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.settle();
        assertEquals(2000, bar.getProgress());
        assertEquals("0:02", text(R.id.time_current));
        tap(R.id.next);
        // rowTitle(file + 1) assumes the file row is not the last row.
        assertEquals(rowTitle(file + 1), text(R.id.track_title));
        // Next followed by two previous steps ends one row before the file row.
        tap(R.id.prev);
        tap(R.id.prev);
        // From the first track, previous goes to the last.
        String before = rowTitle(file == 0 ? 4 : file - 1);
        assertEquals(before, service.getCurrentItem().title);
        // Stop clears the title, but the play button afterwards resumes the last track instead of
        // starting over from the top.
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, shown(R.id.play));
        tap(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(before, text(R.id.track_title));
    }

    @Test
    public void aTrackThatCannotBeOpenedIsTriedAgainThenReported() throws Exception {
        // The exception is registered for the data source itself, so every attempt to open this
        // URL fails, retries included, and the screen shows the failure title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(fileUrl), new IOException("refused"));
        tapRow(file);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("Unable to play " + fileTitle, text(R.id.track_title));
        assertEquals(View.VISIBLE, shown(R.id.play));
    }

    @Test
    public void shuffleAndRepeatFollowTheButtonsAndTheMenu() throws Exception {
        // From the start state, the first repeat tap selects the current song and the second
        // selects all songs, each step confirmed by a toast.
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // The modes are saved as enum names under PLAYLIST_MODE and REPEAT_MODE in the
        // AudioActivity preferences.
        SharedPreferences prefs = screen.getSharedPreferences("com.lantavel.drake.bestsong.AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        Menu options = shadowOf(screen).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand so the check marks reflect the current modes
        // before they are read.
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        // One tap from the single-song mode chosen in the menu moves on to all tracks, and that
        // choice is saved.
        tap(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void anExpansionDropsTheHeldListButKeepsOneHandedOverSince() {
        Playlist held = service.getPlaylist();
        // The expansion notice is static and takes effect on the main looper. A list set before
        // idling therefore counts as handed over after the notice, and it is kept.
        AudioService.onPlaylistExpanded(held);
        // A list with the held list's id and name but no items, so it differs from the held list.
        Playlist expanded = new Playlist.PlaylistBuilder(held.id, held.name).build();
        service.setPlaylist(expanded);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(expanded, service.getPlaylist());
        // A later notice, with no hand-over since, drops whatever list the service holds, leaving
        // null.
        AudioService.onPlaylistExpanded(held);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, service.getPlaylist());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatAndShuffleModes() throws Exception {
        Playlist list = service.getPlaylist();
        tapRow(list.getCount() - 1);
        // With repeat off, the end of the last track stops playback instead of wrapping to the
        // first.
        play(Duration.ofSeconds(3));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // One tap sets repeat to the current song, so after play the last track runs again.
        tap(R.id.indicator_repeat);
        tap(R.id.play);
        play(Duration.ofSeconds(3));
        assertEquals(list.getItem(list.getCount() - 1).title, service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // A second tap sets repeat to all tracks, so the end of the last track wraps to track 0.
        tap(R.id.indicator_repeat);
        play(Duration.ofSeconds(3));
        assertEquals(list.getItem(0).title, service.getCurrentItem().title);
        // Shuffled, every track plays once before the order starts over.
        tap(R.id.indicator_shuffle);
        // Each pass records the current title, then plays three seconds, the track length, to move
        // on. As many distinct titles as tracks shows that no track came twice in one round.
        Set<String> played = new HashSet<>();
        for (int i = 0; i < list.getCount(); i++) {
            played.add(service.getCurrentItem().title);
            play(Duration.ofSeconds(3));
        }
        assertEquals(list.getCount(), played.size());
    }

    @Test
    public void sharesWhatIsPlayingAndALongPressedRow() throws Exception {
        // The shared text is the playing track's title followed by its URL.
        tapRow(file);
        menu(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to " + fileTitle + " " + fileUrl, send.getStringExtra(Intent.EXTRA_TEXT));
        // A long press shows the context menu as an AlertDialog. Its Share entry is found by title
        // and clicked, so row 3 is shared instead of the playing track.
        row(3).performLongClick();
        AlertDialog contextMenu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = contextMenu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if ("Share".equals(((MenuItem) entries.getItem(i)).getTitle().toString())) {
                shadowOf(contextMenu).clickOnItem(i);
            }
        }
        assertEquals("Listening to First Test Tone http://127.0.0.1:8765/files/track1.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void savesOnStopLoadsOnTheNextStartAndRefreshExpandsAgain() throws Exception {
        // A copy of track2 under a new name gives the server a third track for the next expansion.
        // The finally block deletes it so other runs see the original list.
        File added = new File(MediaServer.DEFAULT_FOLDER, "track3.mp3");
        Files.copy(new File(MediaServer.DEFAULT_FOLDER, "track2.mp3").toPath(), added.toPath());
        try {
            assertFalse(spinning());
            // Next moves the current index from 0 to 1, which the save on stop must record.
            tap(R.id.next);
            host.controller.pause().stop();
            host.settle();
            // The saved file is read back with the app's own loader to check the stored index.
            Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
            saved.load(host.app, name + "_playlist.json");
            assertEquals(1, saved.parse(host.app).getCurrentIndex());
            screen = host.open(type);
            // The saved list is loaded: the server's new track is not in it.
            assertEquals(5, rows().getAdapter().getItemCount());
            // Refresh starts a new expansion. The spinner shows until settle lets it finish with
            // six rows: the five before plus the copied track.
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
            assertTrue(spinning());
            host.settle();
            assertEquals(6, rows().getAdapter().getItemCount());
            assertFalse(spinning());
        } finally {
            added.delete();
        }
    }

    @Test
    public void aSavedListThatIsStaleOrUnreadableIsExpandedAgain() throws Exception {
        // Reads the file that the expansion at opening saved.
        File saved = new File(host.app.getFilesDir(), name + "_playlist.json");
        JSONObject stale = new JSONObject(new String(Files.readAllBytes(saved.toPath())));
        // savedAtMillis is moved two days back and one item is removed. Both this stale list and
        // text that does not parse must be replaced by a new expansion, seen as five rows again.
        stale.put("savedAtMillis", System.currentTimeMillis() - 2 * 86400000L);
        stale.getJSONArray("items").remove(4);
        for (String content : new String[] {stale.toString(), "not a playlist"}) {
            // The screen is stopped before each write, because stopping saves the playlist and
            // would otherwise overwrite the written content.
            host.controller.pause().stop();
            host.settle();
            Files.write(saved.toPath(), content.getBytes());
            screen = host.open(type);
            assertEquals(5, rows().getAdapter().getItemCount());
        }
    }

    @Test
    public void cancelStopsAPendingExpansion() throws Exception {
        // Refresh queues an expansion that the cancel sent next must reach before it ends.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        String manager = "com.lantavel.drake.bestsong." + name + ".PlaylistManager";
        // The action string and the manager class are both built from the screen's name, so the
        // intent reaches the right manager.
        host.app.startService(new Intent(manager + ".action.CANCEL", null, host.app, Class.forName(type.getName() + "_PlaylistManager")));
        host.settle();
        // The manager keeps its status in preferences named after itself, under STATUS. After the
        // cancel the screen still shows the five rows loaded at opening.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), host.app.getSharedPreferences(manager, 0).getString("STATUS", null));
        assertEquals(5, rows().getAdapter().getItemCount());
    }

    @Test
    public void goesToTheCurrentTrackAndAutoplaysTheTrackOfTheNotification() throws Exception {
        // With nothing playing, going to the current track only shows a toast.
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        tapRow(file);
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's content intent is captured while the track plays. Playback is then
        // stopped and the screen destroyed, so the new activity starts from that intent alone and
        // must start the same track again.
        Intent intent = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        menu(R.id.stop);
        host.controller.pause().stop().destroy();
        host.settle();
        Robolectric.buildActivity(type, intent).setup();
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(fileTitle, service.getCurrentItem().title);
    }

    @Test
    public void aStoppedScreenStopsBlinking() throws Exception {
        tapRow(file);
        // The time blinks while the track is paused.
        tap(R.id.pause);
        host.controller.pause().stop();
        host.settle();
        // The visibility is read after the stop and must not change over half a second of looper
        // time, which shows the blinking stopped with the screen.
        int time = shown(R.id.time_current);
        play(Duration.ofMillis(500));
        assertEquals(time, shown(R.id.time_current));
    }

    @Test
    public void keepsItsStateWhenRecreated() throws Exception {
        tapRow(file);
        tap(R.id.pause);
        // recreate builds a new instance through the controller. The paused state must come back
        // in the title, the play button and the row's Paused label.
        screen.recreate();
        host.settle();
        screen = (AppCompatActivity) host.controller.get();
        assertEquals(fileTitle, text(R.id.track_title));
        assertEquals(View.VISIBLE, shown(R.id.play));
        assertEquals("Paused", ((TextView) row(file).findViewById(R.id.row_state)).getText().toString());
    }
}
