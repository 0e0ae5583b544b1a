/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent
 * action: load reads a file through a PlaylistLoader and checks its age, expand builds a new
 * playlist from four string-array resources through a PlaylistBuilder, and save writes the current
 * playlist out. The static currentPlaylist is the shared state: load and expand replace it, while
 * expand and save read it, so an expand needs an earlier load or setCurrentPlaylist call. Each
 * status change is also persisted in private shared preferences, which lets the static query
 * helpers work from any context. Cancel requests are acted on in onStartCommand on the main
 * thread, because a queued intent would wait behind the running task.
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
 * An {@link IntentService} subclass for handling playlist loading, expanding 
 * and saving tasks in a background thread.
 */
public class Audioplayer_1587710655_f6e5dea200_PlaylistManager extends IntentService {

    /**
     * Set in onCreate and used by every broadcast, so results are delivered only inside this app's
     * process.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static so it outlives each service instance; the worker thread writes it after a load or
     * expand and reads it at the start of an expand or save.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * checked after a load and before an expand builds anything.
     */
    private volatile boolean cancelled;
    
    // The complete list of playlist actions.
    private static final String ACTION_LOAD = 
            "com.lantavel.drake.bestsong.Audioplayer_1587710655_f6e5dea200.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = 
            "com.lantavel.drake.bestsong.Audioplayer_1587710655_f6e5dea200.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = 
            "com.lantavel.drake.bestsong.Audioplayer_1587710655_f6e5dea200.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = 
            "com.lantavel.drake.bestsong.Audioplayer_1587710655_f6e5dea200.PlaylistManager.action.CANCEL";
    
        // The complete list of Extras that can be used by the PlaylistManager.
    private static final String EXTRA_FILENAME = 
            "com.lantavel.drake.bestsong.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = 
            "com.lantavel.drake.bestsong.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = 
            "com.lantavel.drake.bestsong.PlaylistManager.extra.PLAYLIST_ID";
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
     * Value is a long in milliseconds; zero or a negative value turns off the age check in
     * loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = 
            "com.lantavel.drake.bestsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
       // The complete list of Broadcasts that can be sent by the PlaylistManager.
    private static final String BROADCAST_PLAYLIST_LOADED = 
            "com.lantavel.drake.bestsong.Audioplayer_1587710655_f6e5dea200.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent with EXTRA_STATUS and EXTRA_FILENAME when a load ends without a playlist.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.lantavel.drake.bestsong.Audioplayer_1587710655_f6e5dea200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Carries EXTRA_STATUS, plus the file name or playlist id only when the sender knows them.
     */
    private static final String BROADCAST_ERROR = 
            "com.lantavel.drake.bestsong.Audioplayer_1587710655_f6e5dea200.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = 
            "com.lantavel.drake.bestsong.Audioplayer_1587710655_f6e5dea200.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = 
            "com.lantavel.drake.bestsong.Audioplayer_1587710655_f6e5dea200.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    // Name of the shared preferences file holding the status.
    private static final String PREFERENCES_NAME = 
            "com.lantavel.drake.bestsong.Audioplayer_1587710655_f6e5dea200.PlaylistManager";
    
    /**
     * Key under which setStatus stores the enum constant's name.
     */
    private static final String PREFERENCE_STATUS = 
            "STATUS";
    
    /**
     * In-memory copy of the last status set; broadcasts read the name from here rather than from
     * preferences, and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Used for both loading and saving; kept in a field so the main thread can flag it as
     * cancelled in onStartCommand or onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    /**
     * Builder of the most recent expand, kept so cancel requests and onDestroy can stop it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    
    /**
     * No-arg constructor.
     */
    public Audioplayer_1587710655_f6e5dea200_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1587710655_f6e5dea200_PlaylistManager");
    }

    /**
     * Generate a {@code PlaylistManager} intent that when started will load the 
     * specified playlist file.
     * <p>
     * The intent disables age checking by setting the max age parameter to zero.
     * 
     * @param context The Context within which the load intent should be created.
     * @param filename The name of the file to be loaded.
     * @return Returns an Intent ready to pass to the PlaylistManager.
     */
    static Intent createLoadIntent(Context context, 
            String filename) {
        // Explicit intent aimed at this class, with no data URI.
        Intent intent = new Intent(
                ACTION_LOAD, 
                null, 
                context, 
                Audioplayer_1587710655_f6e5dea200_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // No age checking by default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Reads the file with a fresh PlaylistLoader and parses it only if it was loaded and is young
     * enough; otherwise it returns null and the persisted status records why. A cancelled load
     * leaves the status at LOADING and returns null, so the caller must check for cancellation
     * before treating null as a failure.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist result = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read, so time spent reading does not add to the computed age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()) {
                    if (loader.isLoaded()) {
                        long age = now - loader.loadedAtMillis; 
                        // Example: with a max age of 86,400,000 ms and an age of 1,000 ms the
                        // playlist is parsed; an age of 90,000,000 ms, or a negative age from a
                        // loadedAtMillis later than now, gives STALE.
                        if ((maxAgeMilliSecs <= 0) || ((age >= 0L) && (age <= maxAgeMilliSecs))) {
                            result = loader.parse(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService hears about the playlist here on the worker thread,
                            // before onHandleIntent sends the LOADED broadcast.
                            AudioService.onPlaylistLoaded(result);
                        }
                        else
                            setStatus(PlaylistStatus.STALE);
                        
                    }
                    else
                        // The file was read but holds no saved playlist.
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // Kept apart from other IOExceptions so listeners can tell a missing file from a
                // failed read.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    
    /**
     * Reads the persisted status, so callers with no reference to the running service can still
     * query it; returns UNKNOWN when the key has never been written. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored name is not a constant of the enum.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                PREFERENCES_NAME, 
                Context.MODE_PRIVATE);
        
        if ((sharedPreferences != null) && 
                (sharedPreferences.contains(PREFERENCE_STATUS))) {
            String status = sharedPreferences.getString(
                    PREFERENCE_STATUS, 
                    PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }
    
    /**
     * Matches the start of every ACTION_ and BROADCAST_ string, but not the EXTRA_ keys, which use
     * a shorter prefix.
     */
    public static String getActionPrefix() {
        return "com.lantavel.drake.bestsong.Audioplayer_1587710655_f6e5dea200.PlaylistManager.";
    }
    
    /**
     * Lets code outside the service supply the playlist that the next expand or save will act on.
     */
    static void setCurrentPlaylist(Playlist playList) {
        currentPlaylist = playList;
    }
    
    /**
     * A null playlist or a null or empty name gives ERROR_SAVING and an error broadcast. Otherwise
     * the playlist is wrapped in a new PlaylistLoader stored in the shared field, so a cancel or
     * onDestroy arriving during the write finds this loader.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
        else {
            // Setting SAVING here also keeps onDestroy from flagging the loader while the file is
            // being written.
            setStatus(PlaylistStatus.SAVING);
            
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }
    
    /**
     * broadcastError and the not-loaded broadcast read the field set here, so setStatus must run
     * before they are sent.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFERENCE_STATUS, status);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * commit writes synchronously, which is acceptable because callers run on the worker thread.
     */
    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                PREFERENCES_NAME, 
                Context.MODE_PRIVATE);
        
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
               editor.putString(name, status.name());
               editor.commit();
            }
        }
    }
    
    /**
     * Extras that are null are left out, so receivers should treat a missing file name or playlist
     * id as unknown.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Return the current {@link Playlist}.
     * 
     * @return Returns the current Playlist, may be null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These predicates read the persisted status, so they report the last value written, which
     * stays LOADING, EXPANDING or SAVING until something overwrites it.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING; 
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper); 
        return (status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper); 
        return (status == PlaylistStatus.SAVING) ||
            (status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();

        // Needs a Context, so it is obtained here rather than in the constructor.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel running tasks; the loader is also used for saving, so it is
        // left running while the playlist is being saved.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Only a pending or running builder is cancelled; one that has finished has nothing to
        // stop.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, handling one queued intent at a time; a null intent is
        // ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                
                // LOADING is persisted before the file name is checked, so isLoadingOrExpanding
                // sees the request at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default of 86,400,000 ms applies only when the extra is absent;
                // createLoadIntent always puts 0.
                final long maxAgeMilliSecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 
                        // Default to 24 hours.
                        60L * 60L * 24L * 1000L);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Checked after loadPlaylist returns because a cancelled load leaves the status
                // unchanged; any cancel flag, including one on the builder left from an earlier
                // expand, becomes CANCELLED_LOADING.
                if ((cancelled || 
                        ((loader != null) && loader.isCancelled())) || 
                        ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                // EXTRA_STATUS carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
                if (playlist == null) {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
                
                if (playlist != null) {
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast so receivers that call getCurrentPlaylist see
                    // the new playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Read once so the rest of the expand works on one playlist even if
                // setCurrentPlaylist is called meanwhile.
                final Playlist inputPlaylist = currentPlaylist;
                if (inputPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = inputPlaylist.id;
                
                // All four ids must be supplied: a missing extra gives 0, which is not a valid
                // resource id, and getStringArray then throws Resources.NotFoundException.
                int filesResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = 
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving follows only when the extra is true and the name is not empty; a null
                // name passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = 
                     !"".equals(filename) && 
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (inputPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistBuilder(
                                inputPlaylist.id, 
                                inputPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The builder gets the input's id and name, and these modes are copied
                            // so the expanded playlist keeps the input's playback settings.
                            expander.loadMode = inputPlaylist.loadMode;
                            expander.shuffleMode = inputPlaylist.shuffleMode;
                            expander.repeatMode = inputPlaylist.repeatMode;
                            expander.activityClassName = inputPlaylist.activityClassName;
                            playlist = expander
                                    .withResources(
                                            files, 
                                            titles, 
                                            descriptions, 
                                            trackTypes)
                                    .build();
                        }
                    }
                }
                
                // A builder cancelled during build wins over any result it returned.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed the input playlist, while currentPlaylist and the
                    // broadcast below get the built one.
                    AudioService.onPlaylistExpanded(inputPlaylist);
                    
                    if (playlist != null) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    
                    // The save runs in this same call, so the status moves EXPANDED, then SAVING,
                    // then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before the name is read; savePlaylist sets it again or replaces it
                // with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at this moment; null gives ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
               // Cancellation is handled through the onStartCommand method.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a cancel
     * can reach the task the worker thread is running. The cancel intent is still passed to super
     * and queued, where onHandleIntent treats it as a no-op.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                
                // Stopping the service leads to onDestroy, which flags the loader again unless a
                // save is in progress.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
