/*
 * Runs playlist work on a background IntentService: it loads a saved playlist from a file, expands
 * the most recent playlist from string-array resources, and saves it back. Callers build a LOAD,
 * EXPAND, SAVE or CANCEL intent. onStartCommand handles CANCEL at once on the main thread, while
 * onHandleIntent processes the other intents one at a time on the worker thread. Each step writes
 * a PlaylistStatus both to a volatile field and to SharedPreferences, so the static helpers can
 * query progress from any context, and results go out as local broadcasts. The static lastPlaylist
 * carries a loaded or expanded playlist into later EXPAND and SAVE requests.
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

import static com.lantavel.drake.bestsong.PlaylistStatus.*;

public class Audioplayer_1587709868_8b49991ef8_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by the static accessors. It is set only after a successful load
     * or expansion, or through setLastPlaylist, and it is the input to EXPAND and SAVE.
     */
    private static Playlist lastPlaylist;
    /**
     * Mirrors the value last written to preferences. sendError and the NOT_LOADED broadcast copy
     * its name, so it must be set before either is sent.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * The loader and builder now in use. They are volatile because onStartCommand and onDestroy
     * cancel them from the main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and never cleared, so after a cancel every later load or expand
     * handled by the same instance reports as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * The action and broadcast names are built from this prefix at class initialisation. The extra
     * keys and the preferences file name are separate literals and do not change with it.
     */
    public static String getPackagePrefix() {
        return "com.lantavel.drake.bestsong.Audioplayer_1587709868_8b49991ef8.PlaylistManager.";
    }

    private static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";

    private static final String EXTRA_FILES_RES_ID = "com.lantavel.drake.bestsong.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lantavel.drake.bestsong.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lantavel.drake.bestsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lantavel.drake.bestsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lantavel.drake.bestsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_FILENAME = "com.lantavel.drake.bestsong.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.lantavel.drake.bestsong.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.lantavel.drake.bestsong.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lantavel.drake.bestsong.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * 1440 minutes × 60 s × 1000 ms = 86,400,000 ms, which is one day. The product stays below the
     * int limit, so the int arithmetic does not overflow. It applies only to LOAD intents that
     * lack the max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1440 * 60 * 1000;


    public Audioplayer_1587709868_8b49991ef8_PlaylistManager() {
        super(Audioplayer_1587709868_8b49991ef8_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds a LOAD intent for startService. It stores a maximum age of 0, which turns off the
     * staleness check in load, so a playlist loaded through this intent is never reported STALE,
     * however old the file is.
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename) {

        Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1587709868_8b49991ef8_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
     * or failed. A cancelled load leaves the status at LOADING; onHandleIntent reports it.
     */
    private Playlist load(final String filename,
                          final long maxAgeMilliSecs) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        PlaylistStatus newStatus;
        try {
            // The age is measured from before the read, so time spent reading does not count
            // toward the limit.
            final long start = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && loader.isLoaded()) {
                // Example: with the default 86,400,000 ms limit, a file saved 90,000,000 ms before
                // start gives storedAge 90,000,000. That exceeds the limit, so the status becomes
                // STALE and null is returned without parsing. A loadedAtMillis later than start
                // gives a negative age and is treated the same way.
                final long storedAge = start - loader.loadedAtMillis;
                // a non-positive maximum age disables the staleness check
                if (maxAgeMilliSecs > 0 && (storedAge < 0 || storedAge > maxAgeMilliSecs)) {
                    setStatus(STALE);
                    return playlist;
                }
                // The playlist is parsed and AudioService is notified here, but lastPlaylist is
                // set only in onHandleIntent, after the cancellation checks pass.
                playlist = loader.parse(this);
                setStatus(FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } else if (!loader.isCancelled()) {
                // The file was read but holds no saved playlist.
                setStatus(ERROR_LOADING);
            }
            return playlist;
        } catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND rather than as an error. Both catch paths
            // fall through to setStatus and return null.
            newStatus = NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            newStatus = ERROR_LOADING;
        }
        setStatus(newStatus);
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so it reflects the last step written by any
     * instance, even one that has already stopped. It gives UNKNOWN when nothing has been stored.
     * PlaylistStatus.valueOf throws IllegalArgumentException if the stored text names no constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus result = UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
                "com.lantavel.drake.bestsong.Audioplayer_1587709868_8b49991ef8.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString(
                        "STATUS", UNKNOWN.name()));
            }
        }
        return result;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == LOADING
                || status == EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        boolean result = false;
        final PlaylistStatus status = getStatus(context);
        if (status == SAVING
                ||  status == EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * Lets other code set the playlist that the next EXPAND or SAVE intent works on.
     */
    static void setLastPlaylist(final Playlist playlist) {
        lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Static finals built from a method call are initialised in declaration order. None of these
     * names refers to another, so where they sit in the class does not matter.
     */
    private static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";

    /**
     * commit writes synchronously on the worker thread, so a getStatus call made on receiving the
     * following broadcast already sees the new value. Its boolean result is ignored.
     */
    private void putStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(
                "com.lantavel.drake.bestsong.Audioplayer_1587709868_8b49991ef8.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Every state change goes through here, so the field and the stored copy hold the same value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        putStatus("STATUS", newStatus);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts stay within the app process. The manager is created here because sendError
        // and the other senders need it before any intent is handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone so the file write is not marked cancelled partway through.
        // Loads, pending loader work and running expansions are cancelled so the worker thread can
        // stop early.
        if (status != SAVING
            && loader != null
            && (loader.isLoading() || loader.isSaving() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null
            && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before validation so isLoadingOrExpanding is true for the whole request,
                // including one that fails at once.
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty filename is rejected before any loader is made. sendError
                // leaves out the filename extra when it is null.
                if (filename == null
                    || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    sendError(filename, null);
                    return;
                }
                final Playlist loadedPlaylist = load(filename, maxAge);
                // Checked after load returns because a cancel arriving mid-read leaves load's
                // status at LOADING. An expander left cancelled by an earlier EXPAND on this
                // instance also makes this load count as cancelled.
                if (cancelled
                       || (loader != null && loader.isCancelled())
                       || (expander != null && expander.isCancelled())) {
                    setStatus(CANCELLED_LOADING);
                    sendError(filename, null);
                } else {
                    // A null result here means STALE, NOT_FOUND or ERROR_LOADING, and the
                    // broadcast carries whichever of these statuses load set.
                    if (loadedPlaylist == null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);

                    } else {
                        if (loadedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending so that a receiver calling getLastPlaylist
                            // sees the new playlist.
                            lastPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                // A missing extra gives 0, which is not a resource ID. getStringArray then throws
                // Resources.NotFoundException, and nothing here catches it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                // Expansion works only on a playlist already held in lastPlaylist, from an earlier
                // load, an expansion or setLastPlaylist.
                final Playlist playlist = lastPlaylist;
                if (playlist == null) {
                    setStatus(ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                Playlist newPlaylist = null;
                final String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag set and a filename that is not empty. A null filename
                // passes this test, but save then rejects it and reports ERROR_SAVING.
                final boolean save = (!"".equals(saveToFilename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrived before this point stops the expansion before any resources
                // are read.
                if (cancelled) {
                    setStatus(CANCELLED_EXPANDING);
                    sendError(null, playlist.id);
                    return;
                } else {
                    final Resources res = getResources();
                    if (playlist != null
                            && res != null) {
                        // The builder starts from the source playlist's id and name. It is stored
                        // in the field so that a CANCEL intent or onDestroy can cancel it during
                        // build.
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Copied so the expanded playlist keeps the source playlist's
                            // load mode, modes and screen.
                            expander.loadMode = playlist.loadMode;
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.repeatMode = playlist.repeatMode;
                            expander.activityClassName = playlist.activityClassName;
                            newPlaylist = expander
                                    .withResources(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // The builder's own cancel flag is checked first, so a cancel during build is
                // reported as CANCELLED_EXPANDING even if build returned a playlist.
                if (expander != null
                        && expander.isCancelled()) {
                    setStatus(CANCELLED_EXPANDING);
                    sendError(null, playlistId);
                } else {
                    // On success the EXPANDED broadcast goes out and lastPlaylist is replaced
                    // before any save. When saving follows, the status passes through EXPANDED,
                    // then SAVING, then SAVED or ERROR_SAVING.
                    if (newPlaylist != null) {
                        setStatus(EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (newPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (save) {
                            save(newPlaylist, saveToFilename);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever lastPlaylist holds; if it is null, save reports ERROR_SAVING.
                setStatus(SAVING);
                save(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which is what lets a CANCEL intent
     * reach a load or expansion already running in onHandleIntent.
     */
    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Also stops the service, which leads to onDestroy and its own cancellation
                // checks.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed to super.onStartCommand and queued like
        // any other.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every caller sets the status first, since the broadcast reports the status held at send
     * time. A null filename or id leaves that extra out.
     */
    private void sendError(final String filename,
                           final String playlistId) {

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendPlaylistSaved(final String filename) {

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Failure covers a null playlist, a null or empty filename, and an IOException from the write.
     * Each of these ends as ERROR_SAVING with an error broadcast, while other exceptions
     * propagate.
     */
    private void save(final Playlist playlist,
                      final String filename) {
        boolean success = false;
        if (playlist != null
            && filename != null
            && !"".equals(filename)) {
            setStatus(SAVING);
            // A new loader wrapping the playlist replaces the field. With the status at SAVING,
            // onDestroy leaves this loader running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(SAVED);
                sendPlaylistSaved(filename);
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!success) {
            setStatus(ERROR_SAVING);
            sendError(filename, null);
        }
    }

    private static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";

    private static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
}
