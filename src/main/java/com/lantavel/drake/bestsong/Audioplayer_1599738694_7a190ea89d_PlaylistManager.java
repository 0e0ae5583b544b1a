/*
 * Runs playlist requests on a worker thread: loading a saved playlist from a file, expanding the
 * current playlist from string-array resources, and saving it back to a file. Each outcome is sent
 * as a local broadcast, and every status change is also written to shared preferences so other
 * components can query it through readStatus and the isXxx helpers. LOAD and EXPAND store their
 * result in the static currentPlaylist; EXPAND and SAVE then work on whatever that field holds, so
 * one of them (or setCurrentPlaylist) must run first. CANCEL is acted on in onStartCommand on the
 * main thread, which flags and cancels the running loader or builder while onHandleIntent is still
 * busy.
 */
package com.lantavel.drake.bestsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1599738694_7a190ea89d_PlaylistManager extends IntentService {

    /**
     * Shared-preferences file in which setStatus keeps the latest status under the key "STATUS";
     * readStatus reads the same file from any ContextWrapper, so the value outlives this service
     * instance.
     */
    private static final String PREFS_NAME =
            "com.lantavel.drake.bestsong.Audioplayer_1599738694_7a190ea89d.PlaylistManager";

    /**
     * Request actions matched in onHandleIntent and onStartCommand; like the broadcast actions,
     * they start with the string returned by getActionPrefix.
     */
    private static final String LOAD =
            "com.lantavel.drake.bestsong.Audioplayer_1599738694_7a190ea89d.PlaylistManager.action.LOAD";
    private static final String EXPAND =
            "com.lantavel.drake.bestsong.Audioplayer_1599738694_7a190ea89d.PlaylistManager.action.EXPAND";
    private static final String SAVE =
            "com.lantavel.drake.bestsong.Audioplayer_1599738694_7a190ea89d.PlaylistManager.action.SAVE";
    private static final String CANCEL =
            "com.lantavel.drake.bestsong.Audioplayer_1599738694_7a190ea89d.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers in this process get
     * them; every message also carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.lantavel.drake.bestsong.Audioplayer_1599738694_7a190ea89d.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.lantavel.drake.bestsong.Audioplayer_1599738694_7a190ea89d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.lantavel.drake.bestsong.Audioplayer_1599738694_7a190ea89d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.lantavel.drake.bestsong.Audioplayer_1599738694_7a190ea89d.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.lantavel.drake.bestsong.Audioplayer_1599738694_7a190ea89d.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions, so getActionPrefix does not match them.
     */
    private static final String EXTRA_FILENAME =
            "com.lantavel.drake.bestsong.PlaylistManager.extra.FILENAME";
    /**
     * A value of 0 turns off the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent uses 86400000 ms, that is one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.lantavel.drake.bestsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.lantavel.drake.bestsong.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.lantavel.drake.bestsong.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Resource ids for the four parallel string arrays that EXPAND reads; a missing extra becomes
     * 0.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.lantavel.drake.bestsong.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.lantavel.drake.bestsong.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.lantavel.drake.bestsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.lantavel.drake.bestsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.lantavel.drake.bestsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * setStatus keeps it equal to the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy cancel these from the main thread while the
     * worker uses them; loader is replaced by both loading and saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL in onStartCommand; LOAD checks it after loading and EXPAND checks it
     * before building.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared with callers through getCurrentPlaylist and setCurrentPlaylist and
     * survives across service instances.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1599738694_7a190ea89d_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1599738694_7a190ea89d_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist at fileName, whatever its age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // Explicit intent aimed at this service class, with LOAD as its action.
        Intent intent = new Intent(LOAD, null, context, Audioplayer_1599738694_7a190ea89d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // 0 disables the age check, so a file of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Deserialize the playlist at fileName (if it is younger than maxAgeMillisecs) and return.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
        // Returns null when the file is stale, missing, unreadable or the load was cancelled; the
        // status set on each path tells these apart.
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {

                // Taken before the load, so the age is measured from the moment of the request.
                final long now = System.currentTimeMillis();

                loader.load(this, fileName);

                // A cancelled load sets no status here and returns null; onHandleIntent reports it.
                if (!loader.isCancelled() && loader.isLoaded()) {

                    final long age = now - loader.loadedAtMillis;
                    // Example: maxAgeMillisecs 86400000 and an age of 90000000 gives STALE, as
                    // does a negative age; with maxAgeMillisecs 0, any age is parsed.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        // Too old. The file exists and was read OK.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is loaded
                        playlist = loader.parse(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loader.isCancelled()) {
                    // The file was read but holds no saved playlist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // The file doesn't exist (yet).
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught
                // first; any other read failure ends up here.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /*
     * Read the last status stored in the shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException for a
        // string that is not a constant name, but putStatus only writes status.name().
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Common prefix of the action and broadcast strings, so a receiver can match them by prefix.
     */
    public static String getActionPrefix() {
        return "com.lantavel.drake.bestsong.Audioplayer_1599738694_7a190ea89d.PlaylistManager.";
    }

    /**
     * Lets callers supply the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, which changes only on the next setStatus, so they
     * can report EXPANDING or LOADING after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper caller) {
        return readStatus(caller) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must happen before any broadcast; the IntentService lifecycle calls onCreate before
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not marked cancelled while the status is SAVING, so an
        // interrupted destroy does not abandon a save.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                // Persisted first, so isLoadingOrExpanding returns true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // A null file name gives an error broadcast with no filename extra, because
                // broadcastError skips null values.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                // A cancel that arrived during the load reports CANCELLED_LOADING as an error
                // instead of a not-loaded broadcast.
                if (cancelled ||
                        (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else {
                    if (playlist == null) {
                        // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                        // apart.
                        Intent notLoadedMessage = new Intent();
                        notLoadedMessage.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedMessage.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedMessage.putExtra(EXTRA_STATUS, status.name());
                        notLoadedMessage.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(notLoadedMessage);
                    } else {
                        if (playlist != null) {
                            Intent loadedMessage = new Intent();
                            loadedMessage.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedMessage.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting, so a receiver that calls getCurrentPlaylist
                            // gets the new playlist.
                            currentPlaylist = playlist;
                            loadedMessage.putExtra(EXTRA_FILENAME, fileName);
                            loadedMessage.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedMessage);
                        }
                    }
                }
            } else if (EXPAND.equals(action)) {
                // Persisted first, so isExpanding and isSavingOrExpanding return true while the
                // build runs.
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so later changes to the static field do not affect this
                // expansion.
                final Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = sourcePlaylist.id;

                Playlist expandedPlaylist = null;
                Resources resources = null;
                // Each of the four ids must name a string-array resource; getStringArray throws
                // Resources.NotFoundException for an id that does not exist.
                final int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(
                        EXTRA_FILENAME);
                // Example: a file name of "x" with the flag set gives true, and "" gives false; a
                // null name also gives true, and savePlaylist then reports ERROR_SAVING.
                final boolean saveOnExpand =
                        !"".equals(fileName)
                                && intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checked before any resources are read, so a cancel that arrived earlier skips
                // the build.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else {
                    if (sourcePlaylist != null) {
                        resources = this.getResources();
                        if (resources != null) {

                            // The new builder keeps the source's id and name, then copies its
                            // load, shuffle and repeat modes and its activity class name.
                            expander = new Playlist.PlaylistBuilder(
                                    sourcePlaylist.id, sourcePlaylist.name);

                            if (expander != null) {
                                final String[] files = resources.getStringArray(
                                        filesResId);
                                final String[] titles = resources.getStringArray(
                                        titlesResId);
                                final String[] descriptions = resources.getStringArray(
                                        descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(
                                        trackTypesResId);

                                expander.loadMode = sourcePlaylist.loadMode;
                                expander.shuffleMode = sourcePlaylist.shuffleMode;
                                expander.repeatMode = sourcePlaylist.repeatMode;
                                expander.activityClassName = sourcePlaylist.activityClassName;

                                // The four arrays are passed in the same order in which they were
                                // read.
                                expandedPlaylist = expander.withResources(
                                        files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // Catches a cancel made from the main thread while build was running.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist, not the expanded one.
                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        if (expandedPlaylist != null) {
                            Intent expandedMessage = new Intent();
                            expandedMessage.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedMessage.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers and any later SAVE see
                            // the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            expandedMessage.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedMessage);
                        }
                        // Saving runs after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
                        if (saveOnExpand) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (SAVE.equals(action)) {
                // SAVING is set here and again in savePlaylist; onDestroy relies on this status to
                // leave the saving loader alone.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(
                        currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (CANCEL.equals(action)) {
                // nothing to do here.
            }
        }
    }

    /**
     * Serialize playlist to fileName.
     * @param playlist Playlist to save
     * @param fileName Where to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        // A null playlist or a null or empty file name ends in ERROR_SAVING before any writing
        // starts.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Replaces any previous loader, so a later CANCEL or onDestroy acts on this saving
            // loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Updates both the field, which broadcastError and the not-loaded message read, and the
     * persisted copy, in that order.
     */
    private void setStatus(PlaylistStatus aStatus) {
        status = aStatus;
        putStatus("STATUS", aStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent savedMessage = new Intent();
        savedMessage.setAction(BROADCAST_PLAYLIST_SAVED);
        savedMessage.addCategory(Intent.CATEGORY_DEFAULT);
        savedMessage.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedMessage);
    }

    /**
     * commit writes synchronously on the worker thread, unlike apply.
     */
    private void putStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = this.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorMessage = new Intent();
        errorMessage.setAction(BROADCAST_ERROR);
        errorMessage.addCategory(Intent.CATEGORY_DEFAULT);
        errorMessage.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorMessage.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorMessage.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorMessage);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect even while onHandleIntent is busy with another request.
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    // Marks the loader cancelled directly; loadPlaylist and onHandleIntent see
                    // this through isCancelled.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        // The CANCEL intent is still queued by super, and onHandleIntent then does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
