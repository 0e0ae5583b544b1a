/*
 * Loads, expands and saves one playlist on an IntentService worker thread, and reports each
 * outcome through local broadcasts and a status kept in SharedPreferences. Callers send an action
 * intent. onHandleIntent handles LOAD, EXPAND and SAVE one at a time, while onStartCommand acts on
 * CANCEL on the main thread by setting a volatile flag and cancelling the loader or expander that
 * is in use. The playlist in memory lives in a static field, so EXPAND and SAVE work on whatever a
 * successful LOAD, EXPAND or setCurrentPlaylist last stored there. setStatus writes each step to
 * both a field and preferences, so other components can read progress through the static status
 * helpers.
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

public class Audioplayer_1587714429_aa75cc32d0_PlaylistManager extends IntentService {	

	/**
	 * onHandleIntent matches these actions, except CANCEL, which onStartCommand acts on.
	 */
	public static final String ACTION_LOAD = "com.lantavel.drake.bestsong.Audioplayer_1587714429_aa75cc32d0.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.lantavel.drake.bestsong.Audioplayer_1587714429_aa75cc32d0.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.lantavel.drake.bestsong.Audioplayer_1587714429_aa75cc32d0.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.lantavel.drake.bestsong.Audioplayer_1587714429_aa75cc32d0.PlaylistManager.action.CANCEL";
	
	/**
	 * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers registered in
	 * this app's process get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.lantavel.drake.bestsong.Audioplayer_1587714429_aa75cc32d0.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lantavel.drake.bestsong.Audioplayer_1587714429_aa75cc32d0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.lantavel.drake.bestsong.Audioplayer_1587714429_aa75cc32d0.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.lantavel.drake.bestsong.Audioplayer_1587714429_aa75cc32d0.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.lantavel.drake.bestsong.Audioplayer_1587714429_aa75cc32d0.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_STATUS = "com.lantavel.drake.bestsong.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.lantavel.drake.bestsong.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.lantavel.drake.bestsong.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lantavel.drake.bestsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.lantavel.drake.bestsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * EXPAND reads these four as string-array resource ids, and each one is 0 when absent.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.lantavel.drake.bestsong.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.lantavel.drake.bestsong.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lantavel.drake.bestsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lantavel.drake.bestsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. It is used only when a LOAD intent carries no
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a saved file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1587714429_aa75cc32d0_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);		// No age limit
		return i;
	}
	
	/**
	 * Volatile because the worker writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Kept in fields so the main thread (onStartCommand, onDestroy) can cancel the object the
	 * worker is using.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile boolean cancelled;		// Set from onStartCommand, read by the worker thread (onHandleIntent) 
	
	/**
	 * Static, so the playlist outlives this service instance, which stops once its queue is empty.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;
	
	public Audioplayer_1587714429_aa75cc32d0_PlaylistManager() {
		super("Audioplayer_1587714429_aa75cc32d0_PlaylistManager");
	}
	
	/**
	 * Returns a parsed playlist only if the load finished, was not cancelled and passes the age
	 * check; otherwise it returns null and sets a status, except on cancel. Example:
	 * loadedAtMillis 1,000, now 90,000,000, limit 86,400,000 gives an age of 89,999,000, which is
	 * over the limit, so STALE and null. A negative age, meaning a saved time in the future, also
	 * counts as stale when a limit is set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		try {
			playlistLoader = new Playlist.PlaylistLoader();
			if (playlistLoader == null)
				return playlist;
			
			// Read before loading, so the age is measured from when this load began.
			long currentTimeMillis = System.currentTimeMillis();
			
			// Do the playlist loading
			playlistLoader.load(this, filename);
			if (!playlistLoader.isCancelled() && playlistLoader.isLoaded()) {
				long ageMillis = currentTimeMillis - playlistLoader.loadedAtMillis;
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					// We successfully loaded a playlist but it's too old to keep using
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistLoader.parse(this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService hears about the playlist before onHandleIntent stores it and
					// broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (!playlistLoader.isCancelled()) {
				// The file was read but holds no saved playlist.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// A missing file gets its own status, which the caller then passes on in
			// BROADCAST_PLAYLIST_NOT_LOADED.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * The parameter hides the static field. A null playlist, a null or empty filename, or an
	 * IOException each end in ERROR_SAVING and BROADCAST_ERROR; success ends in SAVED and a saved
	 * broadcast.
	 */
	private void savePlaylist(Playlist currentPlaylist, String filename) {
		boolean saved = false;			
		
		if (currentPlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Save the playlist so we can restore it the next time the user runs the app
			playlistLoader = new Playlist.PlaylistLoader(currentPlaylist);
			if (playlistLoader == null) {
				return;
			}
			try {
				// Because this loader is now in playlistLoader and the status is SAVING, onDestroy
				// leaves it running.
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Runs only on the worker thread. The field must be set before any broadcastError call,
	 * because that method reads it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	/**
	 * Broadcast that the playlist was saved
	 * @param filename
	 */
	private void broadcastPlaylistSaved(String filename) {
		// Locally broadcast the fact the playlist was saved, so the activity can update its settings
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Broadcast an error along with the current status
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell apart cancel, load, expand and save failures.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * The same prefix as the action and broadcast strings, so a receiver can match all of them.
	 */
	public static String getActionPrefix() {
		return "com.lantavel.drake.bestsong.Audioplayer_1587714429_aa75cc32d0.PlaylistManager.";
	}
	private static final String PREFS_NAME = "com.lantavel.drake.bestsong.Audioplayer_1587714429_aa75cc32d0.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private void saveStatus(String key, PlaylistStatus value) {
		// commit() blocks until the write is done, so a loadStatus call made afterwards sees the
		// new value.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
	
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				value = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return value;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These read the stored status rather than the field, so they work with no running service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = loadStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = loadStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Get a local broadcast manager and instance of our broadcaster
    	broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Signal the loader to stop, IF it isn't trying to save the playlist
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if  (playlistLoader.isLoading() || playlistLoader.isSaving()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null ) {
			if  (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				// Load existing playlist
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to one day; createLoadIntent passes 0 instead.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist = null;
				
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Checked only after loadPlaylist returns: the flag from onStartCommand, or a
				// cancelled loader or expander, all count as a cancel.
				if (cancelled ||
					(playlistLoader != null && playlistLoader.isCancelled()) ||		// NPE prevention
					(playlistExpander != null && playlistExpander.isCancelled())) {
					// Operation was cancelled
 					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
 					// Reached when STALE, NOT_FOUND or ERROR_LOADING left the playlist null;
 					// EXTRA_STATUS says which one.
 					Intent broadcastIntent = new Intent();
		        	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				} else {
					if (playlist != null) {
						// Keep the playlist in memory
			        	Intent broadcastIntent = new Intent();
			        	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        	// Stored before the broadcast goes out, so receivers that call
			        	// getCurrentPlaylist get the new playlist.
			        	setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				Playlist currentPlaylist = getCurrentPlaylist();
				
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					
					// Save after expanding only if a filename was given and saving was requested
			        boolean saveAfterExpanding = false;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes, since "".equals(null) is false; savePlaylist
					// later rejects it with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					// A cancel that has already arrived skips reading resources and building.
					if (cancelled) {
			   			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);						
						return;
	
					} else if (currentPlaylist != null) {
			    		Resources resources = getResources();
			    		if (resources !=  null) {
				    		playlistExpander =
					    			new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
				    		if (playlistExpander != null) {
				    			// Resources.getStringArray throws Resources.NotFoundException for
				    			// an id with no matching array, including the default 0.
				    			String[] files = resources.getStringArray(filesResId);
				    			String[] titles = resources.getStringArray(titlesResId);
				    			String[] descriptions = resources.getStringArray(descriptionsResId);
				    			String[] trackTypes = resources.getStringArray(trackTypesResId);
				    			
				    			// Copying these modes keeps the current playlist's playback
				    			// settings on the expanded playlist.
				    			playlistExpander.loadMode = currentPlaylist.loadMode;
				    			playlistExpander.shuffleMode = currentPlaylist.shuffleMode;
				    			playlistExpander.repeatMode = currentPlaylist.repeatMode;
				    			playlistExpander.activityClassName = currentPlaylist.activityClassName;
				    			playlist = playlistExpander.withResources(files, titles, descriptions, trackTypes).build();
				    		}
			    		}
					}
					
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// Operation was cancelled
			   			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);						
					} else if (playlist != null) {	// NPE prevention
		    			setStatus(PlaylistStatus.EXPANDED);
    					// AudioService is passed the playlist that was expanded, not the newly
    					// built one stored below.
    					AudioService.onPlaylistExpanded(currentPlaylist);
		    			
    					if (playlist != null) {
							// Keep the playlist in memory
				        	Intent broadcastIntent = new Intent();
				        	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        	setCurrentPlaylist(playlist);
				        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
    					}

			    		// Runs in the same worker call after the EXPANDED broadcast, so the status
			    		// moves EXPANDED, SAVING, then SAVED or ERROR_SAVING.
			    		if (saveAfterExpanding) {
			    			// Save the new playlist
			    			savePlaylist(playlist, filename);
			    		}
					} else {
			   			setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);						
					}
				} else {
		   			setStatus(PlaylistStatus.ERROR_EXPANDING);
					// No playlist is in memory, so the error carries neither a filename nor an id.
					broadcastError(null, null);						
				}
			} else if (ACTION_SAVE.equals(action)) {								
				// savePlaylist sets SAVING again itself only when its arguments are valid.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}		
		}
	}

	/*
	 * Handles the cancel action as soon as it is sent, before the worker thread picks it up
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes
		// effect at once instead of waiting behind running work.
		if(intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Set a cancellation flag so we can stop work and change the status appropriately
				cancelled = true; 
				
				// Notify the playlist loader and expander they need to stop
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
							
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				// Asks the service to stop. onDestroy then cancels any loader or expander that is
				// still active.
				stopSelf();
			}
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it when it reaches the
        // worker.
        return super.onStartCommand(intent,flags,startId);
    }
}
