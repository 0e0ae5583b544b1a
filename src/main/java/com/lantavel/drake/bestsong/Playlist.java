/*
 * Holds a fixed list of tracks plus the changing state of moving through it, in list order or in a
 * shuffled order built when first needed. next and previous work in steps of the play order:
 * stepOf turns the current list position into a step, the step moves, and trackAt turns it back
 * into a list position. PlaylistBuilder fills the track list, expanding M3U entries over HTTP, and
 * PlaylistLoader writes the whole state to a JSON file and reads it back. isEqualTo compares
 * snapshots that beginCompare makes out of date, all under the Playlist class lock.
 */
package com.lantavel.drake.bestsong;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks, with its current track and the repeat and shuffle modes that
 * {@link #next} and {@link #previous} follow. The tracks are fixed once built; the current index,
 * the modes, the shuffled order and the player state change while it plays.
 *
 * <p>A playlist is built by a {@link PlaylistBuilder} from the screen's four string arrays
 * (files, titles, descriptions, track types: see {@link AudioItem.TrackType} for the type
 * strings), and saved and loaded by a {@link PlaylistLoader}.
 */
public class Playlist {

    /**
     * next reads this mode only when a track ends; a manual advance ignores it.
     */
    public enum RepeatMode {
        OFF,
        /** The track that ends plays again. */
        ONE_TRACK,
        /** After the last track the list starts over. */
        ALL_TRACKS
    }

    public enum ShuffleMode {
        /** Tracks play in list order. */
        SEQUENTIAL,
        /** Tracks play in a random order, each once per round (see {@link #shuffle}). */
        SHUFFLE
    }

    /**
     * Why {@link #next} is called: the user asked for the next track, or the current one ended.
     */
    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    /**
     * Saved by name and read back with valueOf, so renaming a constant makes earlier saved files
     * fail to parse; the same holds for the shuffle and repeat modes.
     */
    public enum PlaylistLoadMode {
        /** The screen expands the playlist by itself when it opens and has no fresh saved copy. */
        AUTOMATIC
    }

    /**
     * The folder of the app's assets that holds its asset tracks.
     */
    static final String ASSET_FOLDER = "audio";

    /**
     * Shared by all playlists and used only by shuffle.
     */
    private static final Random RANDOM = new Random();

    /**
     * Identifies the playlist of one screen, whatever its contents: a playlist before and after
     * expansion has the same id (see {@link #matches}).
     */
    public final String id;
    /**
     * The app's label, in the current language.
     */
    public final String name;
    /**
     * The assets folder of the asset tracks: an asset item's audio is at folder + "/" + uri.
     */
    public final String folder;
    /**
     * Saved with the playlist and restored by parse.
     */
    public final PlaylistLoadMode loadMode;
    /**
     * The screen that shows this playlist, for the player to go back to.
     */
    public final String activityClassName;
    /**
     * Switching to SHUFFLE builds an order on the next move if none exists; switching back keeps
     * the old order, which is used again if shuffle mode returns.
     */
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /**
     * What the player is doing with this playlist, as last copied from it.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * An unmodifiable copy of the builder's list, so later changes to the builder do not reach a
     * built playlist.
     */
    private final List<AudioItem> items;
    /**
     * List position of the current track, or -1 when there is none.
     */
    private int currentIndex;
    /**
     * In shuffle mode, the list positions in the order they play; made by {@link #shuffle} when
     * first needed.
     */
    private int[] shuffleOrder;

    /**
     * Counts comparison rounds; see {@link #beginCompare}.
     */
    private static int compareRound;
    /**
     * Starts at -1 while compareRound starts at 0, so the first comparison takes a snapshot even
     * if beginCompare was never called.
     */
    private int comparedRound = -1;
    private List<Object> comparedState;

    /**
     * Called only from the builder and the loader's parse; the first track is selected whenever
     * there is one.
     */
    private Playlist(PlaylistBuilder builder) {
        id = builder.id;
        name = builder.name;
        folder = builder.folder;
        loadMode = builder.loadMode;
        activityClassName = builder.activityClassName;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        items = Collections.unmodifiableList(new ArrayList<AudioItem>(builder.items));
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * Whether the track arrays hold an expandable entry (track type "playlist"), whose tracks
     * must be fetched by an expansion before the playlist is complete.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] trackTypes = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // trackTypes is read at the same positions as files, so the two arrays are treated as
        // parallel.
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.TrackType.fromTypeString(trackTypes[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int getCount() {
        return items.size();
    }

    /**
     * The item at list position index, or null when there is none.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Selects the track at list position index; -1 selects none. Any other index out of range
     * leaves the selection as it is.
     */
    public void setCurrentIndex(int index) {
        // Example: with 3 tracks, setCurrentIndex(5) and setCurrentIndex(-2) change nothing, while
        // setCurrentIndex(-1) clears the selection.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // With no selection currentIndex is -1, and this check keeps -1 from ever counting as
        // current.
        return index != -1 && index == currentIndex;
    }

    /**
     * The current item, or null when no track is selected.
     */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The key under which AudioCacheService keeps the track at index (its URI), or null when there
     * is no such track.
     */
    public String getTrackKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * The first list position of an item that is the same track as item, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matching uses AudioItem.sameAs, not reference equality.
            if (items.get(i).sameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The first list position of an item at uri, or -1.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // An exact string match; among duplicate uris the first wins.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the track that plays after the current one; false when there is none to play. In
     * shuffle mode "after" follows the shuffled order.
     * <ul>
     * <li>TRACK_ENDED with ONE_TRACK stays on the current track.</li>
     * <li>At the end, TRACK_ENDED with OFF returns false and leaves the selection on the last
     * track; ALL_TRACKS, and any MANUAL advance, start over from the first track.</li>
     * <li>With no current track, the first track is selected.</li>
     * </ul>
     */
    public boolean next(AdvanceReason reason) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        // Starting with no selection goes to the first step of the play order, which in shuffle
        // mode can be any track.
        if (currentIndex == -1) {
            currentIndex = trackAt(0);
            return true;
        }
        // Repeat-one holds only a track that ended; a manual next still moves on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // Example, sequential with 3 tracks and list position 2 current: the step becomes 3, which
        // equals the count, so the end-of-list rule below applies.
        int step = stepOf(currentIndex) + 1;
        if (step == count) {
            // currentIndex stays on the last track, so a later manual next or previous starts from
            // it.
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            step = 0;
        }
        // In shuffle mode trackAt maps the step back through the shuffled order; in sequential
        // mode step and list position are the same.
        currentIndex = trackAt(step);
        return true;
    }

    /**
     * Moves to the track that plays before the current one (in shuffle mode, in the shuffled
     * order); from the first track it goes to the last. With no current track the last one is
     * selected. An empty playlist stays as it is.
     */
    public void previous() {
        int count = items.size();
        if (count == 0) {
            return;
        }
        // Example: with 4 tracks and step 0 current, the step becomes -1 and wraps to 3, the last
        // step of the play order.
        int step = currentIndex == -1 ? count - 1 : stepOf(currentIndex) - 1;
        if (step < 0) {
            step = count - 1;
        }
        currentIndex = trackAt(step);
    }

    /**
     * Makes a new random play order for shuffle mode. The current track leads it, so from there
     * every other track plays once before the order starts over.
     */
    public void shuffle() {
        // An empty playlist gets an empty order.
        int count = items.size();
        int[] order = new int[count];
        for (int i = 0; i < count; i++) {
            order[i] = i;
        }
        // Fisher-Yates: each position i swaps with a uniformly chosen j in 0..i, which gives every
        // permutation the same chance.
        for (int i = count - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // Example: 3 tracks, current 2, shuffled [1, 2, 0]: 2 is found at step 1 and swapped to
        // the front, giving [2, 1, 0]. With no valid current track the order stays fully random.
        if (isValidIndex(currentIndex)) {
            for (int step = 0; step < count; step++) {
                if (order[step] == currentIndex) {
                    order[step] = order[0];
                    order[0] = currentIndex;
                    break;
                }
            }
        }
        // Replaces any earlier order, including one read from a saved file.
        shuffleOrder = order;
    }

    /**
     * Whether other plays the same tracks in the same order as this playlist (each in its own
     * shuffle mode), so that shuffling one to match the other is not needed.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        // Walks step by step through each list's own play order; trackAt may build a shuffle order
        // for either list in SHUFFLE mode, so this check can change state.
        for (int step = 0; step < items.size(); step++) {
            if (!items.get(trackAt(step)).sameAs(other.items.get(other.trackAt(step)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether other is the same screen's playlist (same id), whatever its contents and state.
     */
    public boolean matches(Playlist other) {
        // A playlist with a null id matches nothing, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Starts a comparison round for {@link #isEqualTo}: each playlist takes the snapshot of its
     * state it is compared by once per round, at its first comparison, so a sequence of checks
     * sees one consistent state of each list even while the player moves on. Call it before the
     * comparisons; a snapshot from an earlier round is out of date.
     */
    public static synchronized void beginCompare() {
        // static synchronized locks Playlist.class, the same lock comparedState takes, so no
        // snapshot is half taken while the round moves on.
        compareRound++;
    }

    /**
     * Whether other is this playlist in the same state: same id, same tracks in the same list
     * order, same current track and same shuffled order, as of the current comparison round (see
     * {@link #beginCompare}).
     */
    public boolean isEqualTo(Playlist other) {
        if (other == null) {
            return false;
        }
        // The identity shortcut takes no snapshot at all.
        return other == this || comparedState().equals(other.comparedState());
    }

    private List<Object> comparedState() {
        synchronized (Playlist.class) {
            // A playlist's snapshot is reused until the round counter has moved past the round it
            // was taken in.
            if (comparedRound != compareRound) {
                List<Object> state = new ArrayList<Object>();
                state.add(id);
                state.add(currentIndex);
                List<Integer> order = new ArrayList<Integer>();
                // The shuffled order counts only in SHUFFLE mode; in sequential mode an empty list
                // is added instead, so two playlists that differ only in a stored but unused order
                // compare equal.
                if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null) {
                    for (int index : shuffleOrder) {
                        order.add(index);
                    }
                }
                state.add(order);
                // Tracks are compared by uri, type and title only; description, artist, album and
                // genre do not affect equality.
                for (AudioItem item : items) {
                    state.add(item.uri);
                    state.add(item.type);
                    state.add(item.title);
                }
                comparedState = state;
                comparedRound = compareRound;
            }
            return comparedState;
        }
    }

    /**
     * The list position of the track at place step of the play order.
     */
    private int trackAt(int step) {
        int[] order = playOrder();
        // Without a shuffle order, step and list position are the same number.
        return order != null ? order[step] : step;
    }

    /**
     * The place in the play order of the track at list position index.
     */
    private int stepOf(int index) {
        int[] order = playOrder();
        if (order == null) {
            return index;
        }
        // A linear search; -1 means index is not in the order.
        for (int step = 0; step < order.length; step++) {
            if (order[step] == index) {
                return step;
            }
        }
        return -1;
    }

    /**
     * The shuffled order in shuffle mode (made when first needed), null in sequential mode.
     */
    private int[] playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        if (shuffleOrder == null) {
            // Building the order here means shuffle mode never runs without one.
            shuffle();
        }
        return shuffleOrder;
    }

    /**
     * Builds a playlist from the track arrays. An entry of type "playlist" is expanded: its
     * extended M3U list is fetched over HTTP and its tracks take the entry's place. The fetch
     * blocks, so an expandable list is built on a worker thread (the playlist manager's), and
     * {@link #cancel} stops it from any thread.
     */
    public static class PlaylistBuilder {

        /**
         * PENDING until withResources starts, then RUNNING, ending in FINISHED or FAILED;
         * CANCELLED can be set at any time and is never left (see moveTo).
         */
        private enum BuilderState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * Applied to both connecting and reading for each list fetch.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        /**
         * Stays null with the Context constructor unless set afterwards.
         */
        public String id;
        String name;
        /**
         * Asset tracks default to the audio folder; parse overwrites this with the saved value,
         * which may be null.
         */
        String folder = ASSET_FOLDER;
        public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * volatile because cancel() writes it from another thread while the build loops read it.
         */
        private volatile BuilderState state = BuilderState.PENDING;
        /**
         * The list fetch in progress, so that cancel() can break it off.
         */
        private volatile HttpURLConnection connection;

        /**
         * A builder for a playlist named after the app.
         */
        public PlaylistBuilder(Context context) {
            // The app's label from the package manager becomes the name; id is left null.
            this(null, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds the tracks of the four string arrays with these resource ids; see
         * {@link #withResources}.
         */
        public PlaylistBuilder setTracks(Context context, int filesResId, int titlesResId,
                                         int descriptionsResId, int trackTypesResId) {
            // All four arrays are read from resources first; the build then runs on the calling
            // thread.
            Resources resources = context.getResources();
            return withResources(resources.getStringArray(filesResId),
                    resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId),
                    resources.getStringArray(trackTypesResId));
        }

        /**
         * Adds one track per entry of the parallel arrays, and for an entry of type "playlist"
         * the tracks of the list it names, fetched now. A failed fetch fails the build
         * ({@link #build} returns null); a cancel stops it.
         */
        public PlaylistBuilder withResources(String[] files, String[] titles,
                                             String[] descriptions, String[] trackTypes) {
            // A builder cancelled before the build began adds nothing.
            if (!moveTo(BuilderState.RUNNING)) {
                return this;
            }
            try {
                // Cancellation is checked between entries, so after a cancel no further entry is
                // started.
                for (int i = 0; i < files.length && state != BuilderState.CANCELLED; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromTypeString(trackTypes[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        // The fetched tracks take the entry's place; the entry's own title is not
                        // used.
                        items.addAll(fetchTracks(files[i], descriptions[i]));
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                // Leaves CANCELLED as it is when a cancel arrived during the last entry.
                moveTo(BuilderState.FINISHED);
            } catch (IOException e) {
                // After a cancel the broken-off fetch fails too; the state stays CANCELLED.
                if (moveTo(BuilderState.FAILED)) {
                    e.printStackTrace();
                }
            }
            return this;
        }

        /**
         * Fetches the extended M3U list at listUrl: "#EXTINF:&lt;seconds&gt;,&lt;title&gt;" lines
         * title the URL line that follows them, other "#" lines are skipped, and relative URLs
         * are taken against listUrl. A track without a title is titled by its file name; every
         * track gets the entry's description.
         */
        private List<AudioItem> fetchTracks(String listUrl, String description) throws IOException {
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            URL base = new URL(listUrl);
            HttpURLConnection fetch = (HttpURLConnection) base.openConnection();
            // Published before the cancel check below: a cancel that came earlier is caught by the
            // check, and one that comes later finds this connection to disconnect.
            connection = fetch;
            try {
                if (state == BuilderState.CANCELLED) {
                    return tracks;
                }
                fetch.setConnectTimeout(TIMEOUT_MILLIS);
                fetch.setReadTimeout(TIMEOUT_MILLIS);
                // Only 200 is accepted; any other status, including other 2xx codes, fails the
                // fetch.
                int code = fetch.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + listUrl);
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(fetch.getInputStream(), StandardCharsets.UTF_8));
                try {
                    String title = null;
                    String line;
                    // A cancel also ends the read between lines, returning the tracks read so far;
                    // build then returns null anyway.
                    while (state != BuilderState.CANCELLED && (line = reader.readLine()) != null) {
                        line = line.trim();
                        if (line.startsWith("#EXTINF:")) {
                            int comma = line.indexOf(',');
                            // Example: "#EXTINF:215,Some Song" sets the title "Some Song"; a line
                            // with no comma sets no title.
                            title = comma != -1 ? line.substring(comma + 1).trim() : null;
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            String uri = new URL(base, line).toString();
                            if (title == null || title.length() == 0) {
                                title = Uri.parse(uri).getLastPathSegment();
                            }
                            tracks.add(new AudioItem(uri, title, description, AudioItem.TrackType.FILE));
                            // A title applies to the next URL line only.
                            title = null;
                        }
                    }
                } finally {
                    reader.close();
                }
            } finally {
                // Cleared before disconnecting, so a later cancel does not reach a closed
                // connection.
                connection = null;
                fetch.disconnect();
            }
            return tracks;
        }

        /**
         * The playlist built so far, or null when the build failed or was cancelled.
         */
        public Playlist build() {
            // A builder that never ran withResources gives an empty playlist with no current track
            // (-1).
            if (state == BuilderState.FAILED || state == BuilderState.CANCELLED) {
                return null;
            }
            return new Playlist(this);
        }

        /**
         * Stops the build: the tracks are not fetched further and {@link #build} returns null.
         */
        public void cancel() {
            // The state is set first so the build loops stop even when the disconnect lands
            // between a fetch's steps.
            state = BuilderState.CANCELLED;
            HttpURLConnection fetch = connection;
            if (fetch != null) {
                fetch.disconnect();
            }
        }

        public boolean isPending() {
            return state == BuilderState.PENDING;
        }

        public boolean isRunning() {
            return state == BuilderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == BuilderState.CANCELLED;
        }

        /**
         * Moves on to next unless cancelled, which stays.
         */
        private boolean moveTo(BuilderState next) {
            if (state == BuilderState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }
    }

    /**
     * Saves a playlist to a file in the app's storage (context.getFilesDir()) and loads it back:
     * {@link #load} reads the file and its save time, {@link #parse} makes the playlist of it.
     * The file is JSON: the save time, the playlist's fields, the current index, the shuffled
     * order and the items. The player state is not kept: a loaded playlist is Stopped.
     */
    public static class PlaylistLoader {

        /**
         * A load goes PENDING, LOADING, then LOADED or FAILED; a save goes SAVING, then SAVED or
         * FAILED; CANCELLED stops a load.
         */
        public enum LoaderState {
            PENDING,
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            FAILED,
            CANCELLED
        }

        /**
         * These names are the file format; changing one makes earlier saved files unreadable by
         * parse.
         */
        private static final String KEY_SAVED_AT_MILLIS = "savedAtMillis";
        private static final String KEY_ID = "id";
        private static final String KEY_FOLDER = "folder";
        private static final String KEY_LOAD_MODE = "loadMode";
        private static final String KEY_SHUFFLE_MODE = "shuffleMode";
        private static final String KEY_REPEAT_MODE = "repeatMode";
        private static final String KEY_ACTIVITY_CLASS_NAME = "activityClassName";
        private static final String KEY_CURRENT_INDEX = "currentIndex";
        private static final String KEY_SHUFFLE_ORDER = "shuffleOrder";
        private static final String KEY_ITEMS = "items";
        private static final String KEY_URI = "uri";
        private static final String KEY_TITLE = "title";
        private static final String KEY_DESCRIPTION = "description";
        private static final String KEY_ARTIST = "artist";
        private static final String KEY_ALBUM = "album";
        private static final String KEY_GENRE = "genre";
        private static final String KEY_TYPE = "type";

        /**
         * Set to CANCELLED from another thread to stop a load.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the file loaded (or saved) was saved, in System.currentTimeMillis() time.
         */
        public long loadedAtMillis;

        /**
         * Null for a loader made to load; only save reads it.
         */
        private final Playlist playlist;
        /**
         * Read by parse, so parse needs a load that reached LOADED first.
         */
        private JSONObject saved;

        /**
         * A loader to load a playlist.
         */
        public PlaylistLoader() {
            this(null);
        }

        /**
         * A loader to save playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file fileName. Afterwards isLoaded() tells whether it held a saved playlist:
         * a file that is not one fails the load without an exception.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read
         */
        public void load(Context context, String fileName) throws IOException {
            // A loader already cancelled does nothing.
            if (!moveTo(LoaderState.LOADING)) {
                return;
            }
            StringBuilder text = new StringBuilder();
            try {
                // openFileInput throws FileNotFoundException when the file is absent, and the
                // catch below marks that as FAILED.
                Reader reader = new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8);
                try {
                    char[] buffer = new char[4096];
                    int read;
                    while ((read = reader.read(buffer)) != -1) {
                        // Checked after each read of up to 4096 chars; returning here leaves the
                        // state CANCELLED and nothing parsed.
                        if (state == LoaderState.CANCELLED) {
                            return;
                        }
                        text.append(buffer, 0, read);
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                // moveTo keeps CANCELLED if a cancel arrived first; either way the exception goes
                // on to the caller.
                moveTo(LoaderState.FAILED);
                throw e;
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                // A missing or non-numeric save time fails the load just as malformed JSON does.
                loadedAtMillis = json.getLong(KEY_SAVED_AT_MILLIS);
                // Assigned only after the save time parsed, so a failed load leaves saved
                // unchanged.
                saved = json;
                moveTo(LoaderState.LOADED);
            } catch (JSONException e) {
                e.printStackTrace();
                moveTo(LoaderState.FAILED);
            }
        }

        /**
         * The playlist of the file loaded, named after the app (see
         * {@link PlaylistBuilder#PlaylistBuilder(Context)}).
         *
         * @throws IOException when the file's content is not a whole playlist
         */
        public Playlist parse(Context context) throws IOException {
            // Required fields are read with get methods, which throw when absent; optional strings
            // go through optString.
            try {
                PlaylistBuilder builder = new PlaylistBuilder(context);
                builder.id = optString(saved, KEY_ID);
                builder.folder = optString(saved, KEY_FOLDER);
                // valueOf throws IllegalArgumentException for an unknown name, caught below
                // together with the JSON errors.
                builder.loadMode = PlaylistLoadMode.valueOf(saved.getString(KEY_LOAD_MODE));
                builder.shuffleMode = ShuffleMode.valueOf(saved.getString(KEY_SHUFFLE_MODE));
                builder.repeatMode = RepeatMode.valueOf(saved.getString(KEY_REPEAT_MODE));
                builder.activityClassName = optString(saved, KEY_ACTIVITY_CLASS_NAME);
                JSONArray tracks = saved.getJSONArray(KEY_ITEMS);
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // uri and type are required for each track; title and description may be
                    // absent.
                    AudioItem item = new AudioItem(track.getString(KEY_URI),
                            optString(track, KEY_TITLE), optString(track, KEY_DESCRIPTION),
                            AudioItem.TrackType.fromTypeString(track.getString(KEY_TYPE)));
                    item.artist = optString(track, KEY_ARTIST);
                    item.album = optString(track, KEY_ALBUM);
                    item.genre = optString(track, KEY_GENRE);
                    // builder.items is private, but both nested classes share the outer class, so
                    // it is reachable here.
                    builder.items.add(item);
                }
                // The constructor selects the first track; the saved index replaces that choice
                // right after.
                Playlist loaded = new Playlist(builder);
                loaded.currentIndex = saved.getInt(KEY_CURRENT_INDEX);
                // Absent in files saved without a shuffle order; playOrder then builds one if
                // shuffle mode needs it.
                JSONArray order = saved.optJSONArray(KEY_SHUFFLE_ORDER);
                if (order != null) {
                    loaded.shuffleOrder = new int[order.length()];
                    for (int step = 0; step < order.length(); step++) {
                        loaded.shuffleOrder[step] = order.getInt(step);
                    }
                }
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a saved playlist", e);
            }
        }

        /**
         * Writes the playlist to the file fileName, replacing it. A save is not cancelled.
         */
        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.SAVING;
            // One timestamp goes into the file and into loadedAtMillis, so the two agree.
            long now = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put(KEY_SAVED_AT_MILLIS, now);
                json.put(KEY_ID, playlist.id);
                json.put(KEY_FOLDER, playlist.folder);
                json.put(KEY_LOAD_MODE, playlist.loadMode.name());
                json.put(KEY_SHUFFLE_MODE, playlist.shuffleMode.name());
                json.put(KEY_REPEAT_MODE, playlist.repeatMode.name());
                json.put(KEY_ACTIVITY_CLASS_NAME, playlist.activityClassName);
                json.put(KEY_CURRENT_INDEX, playlist.currentIndex);
                // The order is saved whatever the current mode, so it survives time spent in
                // sequential mode.
                if (playlist.shuffleOrder != null) {
                    JSONArray order = new JSONArray();
                    for (int index : playlist.shuffleOrder) {
                        order.put(index);
                    }
                    json.put(KEY_SHUFFLE_ORDER, order);
                }
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put(KEY_URI, item.uri);
                    track.put(KEY_TITLE, item.title);
                    track.put(KEY_DESCRIPTION, item.description);
                    track.put(KEY_ARTIST, item.artist);
                    track.put(KEY_ALBUM, item.album);
                    track.put(KEY_GENRE, item.genre);
                    // Stored as typeString, the form parse hands to fromTypeString.
                    track.put(KEY_TYPE, item.type.typeString);
                    tracks.put(track);
                }
                json.put(KEY_ITEMS, tracks);
                Writer writer = new OutputStreamWriter(
                        context.openFileOutput(fileName, Context.MODE_PRIVATE), StandardCharsets.UTF_8);
                try {
                    writer.write(json.toString());
                } finally {
                    writer.close();
                }
            } catch (JSONException e) {
                // JSON errors are wrapped so callers handle a single exception type.
                state = LoaderState.FAILED;
                throw new IOException("Cannot write " + fileName, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            // Reached only after the write finished, so a failed save keeps the earlier
            // loadedAtMillis.
            loadedAtMillis = now;
            state = LoaderState.SAVED;
        }

        /**
         * Whether neither a load nor a save has started yet.
         */
        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isLoaded() {
            return state == LoaderState.LOADED;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Moves on to next unless cancelled, which stays.
         */
        private boolean moveTo(LoaderState next) {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        /**
         * The string under key, or null where none was saved (JSONObject.put drops a null).
         */
        private static String optString(JSONObject json, String key) throws JSONException {
            // isNull is true both for a missing key and for a JSON null, so both read as null.
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
