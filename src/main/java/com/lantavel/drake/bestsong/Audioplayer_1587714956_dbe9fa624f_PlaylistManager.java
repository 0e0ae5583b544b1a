/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread. CANCEL is acted on at once in onStartCommand on the main thread, so it can reach a load
 * or build already running. Each step records a PlaylistStatus in a volatile field and in private
 * SharedPreferences under "STATUS". The static getStatus helpers read that stored value, so other
 * components can check progress without holding the service. Results go out as local broadcasts
 * with the filename, playlist id or status name, and a static current playlist links the steps: a
 * successful load or expand sets it, EXPAND builds from it and SAVE writes it.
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

public class Audioplayer_1587714956_dbe9fa624f_PlaylistManager extends IntentService {

	/**
	 * The string that begins every ACTION_ and BROADCAST_ name here; the EXTRA_ keys use a shorter
	 * prefix.
	 */
	public static String getPrefix() {
		return "com.lantavel.drake.bestsong.Audioplayer_1587714956_dbe9fa624f.PlaylistManager.";
	}

	public static final String ACTION_LOAD = "com.lantavel.drake.bestsong.Audioplayer_1587714956_dbe9fa624f.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.lantavel.drake.bestsong.Audioplayer_1587714956_dbe9fa624f.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.lantavel.drake.bestsong.Audioplayer_1587714956_dbe9fa624f.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.lantavel.drake.bestsong.Audioplayer_1587714956_dbe9fa624f.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.lantavel.drake.bestsong.Audioplayer_1587714956_dbe9fa624f.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lantavel.drake.bestsong.Audioplayer_1587714956_dbe9fa624f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.lantavel.drake.bestsong.Audioplayer_1587714956_dbe9fa624f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.lantavel.drake.bestsong.Audioplayer_1587714956_dbe9fa624f.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.lantavel.drake.bestsong.Audioplayer_1587714956_dbe9fa624f.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.lantavel.drake.bestsong.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.lantavel.drake.bestsong.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.lantavel.drake.bestsong.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.lantavel.drake.bestsong.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.lantavel.drake.bestsong.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lantavel.drake.bestsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lantavel.drake.bestsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lantavel.drake.bestsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Only createLoadIntent sets this extra; when it is absent, LOAD falls back to
	 * DEFAULT_MAX_AGE_MILLISECS.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.lantavel.drake.bestsong.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String PREFERENCES_NAME = "com.lantavel.drake.bestsong.Audioplayer_1587714956_dbe9fa624f.PlaylistManager";

	// Playlist files older than this are considered stale
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400 * 1000; // milliseconds in one day

	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread; setStatus keeps it equal to the stored value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives a service instance and is visible to the static getters;
	 * broadcastPlaylist replaces it whenever a non-null playlist is broadcast.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;

	/**
	 * A max age of 0 makes loadPlaylist skip the age test, so any file that loads counts as FRESH.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audioplayer_1587714956_dbe9fa624f_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1587714956_dbe9fa624f_PlaylistManager.class);
		intent.putExtra(Audioplayer_1587714956_dbe9fa624f_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audioplayer_1587714956_dbe9fa624f_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Sets the playlist that the SAVE action saves.
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted status rather than the field, so it works from any ContextWrapper even
	 * when no service instance exists; it returns UNKNOWN until the first setStatus. Stored values
	 * come from name(), so valueOf maps them back.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS"))
			status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Shared with the main thread: the CANCEL and destroy paths mark it cancelled while the worker
	 * uses it. savePlaylist also replaces it.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Set during EXPAND before building starts, so CANCEL can reach a build in progress.
	 */
	private volatile Playlist.PlaylistBuilder builder;

	/**
	 * Set only by CANCEL. A new service instance starts with it false.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1587714956_dbe9fa624f_PlaylistManager() {
		super("Audioplayer_1587714956_dbe9fa624f_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so cancellation does not wait
		// behind the current onHandleIntent. The intent is still passed to super, and its queued
		// CANCEL does nothing in onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) { // CANCEL
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (builder != null)
					builder.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone when status is SAVING, so stopping the service
		// does not interrupt a write.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (builder != null && (builder.isPending() || builder.isRunning()))
			builder.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) { // LOAD
				// Set first, so isLoadingOrExpanding is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty filename skips loading and sends BROADCAST_ERROR with status
				// ERROR_LOADING.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after the load returns and replaces whatever status
					// loadPlaylist set.
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null playlist leaves the reason in status (NOT_FOUND, STALE or
						// ERROR_LOADING), and the not-loaded broadcast carries it.
						if (playlist == null)
							broadcastPlaylistNotLoaded(filename);
						else
							broadcastPlaylistLoaded(filename, playlist);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) { // EXPAND
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND builds from the playlist set by a previous load or expand. Without one,
				// it reports ERROR_EXPANDING.
				final Playlist prevPlaylist = Audioplayer_1587714956_dbe9fa624f_PlaylistManager.currentPlaylist;
				if (prevPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = prevPlaylist.id;
				// Each resource id defaults to 0 when its extra is missing.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, because "".equals(null) is false. savePlaylist
				// then rejects it and reports ERROR_SAVING.
				final boolean savePlaylist = !"".equals(filename)
						&& intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, prevPlaylist.id);
					return;
				} else if (prevPlaylist == null)
					playlist = null;
				else {
					Resources res = getResources();
					if (res == null)
						playlist = null;
					else {
						// Stored in the field before building, so onStartCommand and onDestroy can
						// cancel it.
						builder = new Playlist.PlaylistBuilder(prevPlaylist.id, prevPlaylist.name);
						if (builder == null)
							playlist = null;
						else {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// The expanded playlist keeps the previous playlist's id, name, load,
							// shuffle and repeat modes, and activity class.
							builder.loadMode = prevPlaylist.loadMode;
							builder.shuffleMode = prevPlaylist.shuffleMode;
							builder.repeatMode = prevPlaylist.repeatMode;
							builder.activityClassName = prevPlaylist.activityClassName;
							playlist = builder.withResources(files, titles, descriptions, trackTypes)
								.build();
						}
					}
				}
				// Cancellation wins over a null result, so receivers see CANCELLED_EXPANDING
				// rather than ERROR_EXPANDING.
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// AudioService is told about the previous playlist before the broadcast
						// makes the new one current. A save that follows moves status on to
						// SAVING, then to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(prevPlaylist);
						broadcastPlaylistExpanded(playlist);
						if (savePlaylist)
							savePlaylist(playlist, filename);
					}
				}
			} else if (ACTION_SAVE.equals(action)) { // SAVE
				// Saves whatever playlist is current. If none is set, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist prevPlaylist = Audioplayer_1587714956_dbe9fa624f_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(prevPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) { // CANCEL
				// handled in onStartCommand
			}
		}
	}

	/**
	 * The time is taken before load, and age is measured from it back to loader.loadedAtMillis.
	 * Example: with the one-day default of 86,400,000 ms, a file saved two hours earlier has an
	 * age of 7,200,000 ms, so it is parsed and marked FRESH.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && loader.isLoaded()) {
					long age = now - loader.loadedAtMillis;
					// && binds tighter than ||, so maxAgeMillisecs <= 0 alone accepts the file.
					// Otherwise the age must be between 0 and the limit; a negative age, where
					// loadedAtMillis is later than now, counts as STALE.
					if (maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs) {
						playlist = loader.parse(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the parsed playlist before the LOADED broadcast goes
						// out.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!loader.isCancelled()) {
					// The file was read but holds no saved playlist.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				// This catch must come before IOException, because FileNotFoundException is a
				// subclass of it and would otherwise be caught there as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				ex.printStackTrace();
			}
		}
		return playlist;
	}

	/**
	 * Replaces the loader field with one wrapping the playlist. Setting SAVING first keeps
	 * onDestroy from cancelling the write.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		// Reached when the playlist or filename is missing or empty, or when save throws.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylist(final String action, final String filename,
			Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The playlist becomes current before sending, so receivers that call getCurrentPlaylist
		// get the one just broadcast.
		if (playlist != null)
			currentPlaylist = playlist;
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlist != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		broadcastPlaylist(BROADCAST_PLAYLIST_LOADED, filename, playlist);
	}

	private void broadcastPlaylistNotLoaded(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		broadcastPlaylist(BROADCAST_PLAYLIST_EXPANDED, null, playlist);
	}

	private void broadcastPlaylistSaved(String filename) {
		broadcastPlaylist(BROADCAST_PLAYLIST_SAVED, filename, null);
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell the cancelled, error and not-found cases apart; it
		// is whatever setStatus stored last.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(final String name, final PlaylistStatus status) {
		// Every stored status lives under the single "STATUS" key in the same private file that
		// getStatus reads.
		SharedPreferences pref = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
		    SharedPreferences.Editor editor = pref.edit();
		    if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}
}
