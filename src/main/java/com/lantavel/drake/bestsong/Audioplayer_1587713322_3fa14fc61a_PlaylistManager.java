/*
 * An IntentService that loads a saved playlist from a file, expands the current playlist with
 * track data from string-array resources, and saves a playlist to a file, handling one queued
 * request at a time on its worker thread. Each step is recorded through setStatus, which writes a
 * volatile field and commits the same value to a private SharedPreferences file, so the static
 * getStatus and is… checks work without a service instance. Results go out as local broadcasts
 * carrying a file name, playlist id or status name. The loaded or expanded playlist sits in a
 * static field that expand and save read, so a load or setCurrentPlaylist must come first. Cancel
 * intents act in onStartCommand on the main thread, before queuing.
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
public class Audioplayer_1587713322_3fa14fc61a_PlaylistManager extends IntentService 
{
	/**
	 * Joined to each action suffix below; onHandleIntent compares against the same concatenation,
	 * so intents must be built with it.
	 */
	private static final String PKG_ACTION_PREFIX =
											"com.lantavel.drake.bestsong.Audioplayer_1587713322_3fa14fc61a.";

	/**
	 * Every action and broadcast name built here starts with this string, e.g. the load action is
	 * this value followed by "action.LOAD", so receivers can match by prefix.
	 */
	public static String getActionPrefix()
	{
		return PKG_ACTION_PREFIX + "PlaylistManager.";
	}
	
	/**
	 * Suffixes only; they are never used without PKG_ACTION_PREFIX in front.
	 */
	private static final String ACTION_LOAD = "PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "PlaylistManager.action.CANCEL";
	
    private static final String PKG_BROADCAST_ACTION_PREFIX =
    						PKG_ACTION_PREFIX + "PlaylistManager.broadcast.";
	private static final String PKG_INTENT_BROADCAST_PLAYLIST_LOADED =
							PKG_BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";	// action name for Intent that is broadcast when playlist has been loaded
	private static final String PKG_INTENT_BROADCAST_PLAYLIST_EXPANDED =
							PKG_BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";	// action name for Intent that is broadcast when playlist has been expanded
	private static final String PKG_INTENT_BROADCAST_PLAYLIST_NOT_LOADED =
							PKG_BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";	// action name for Intent that is broadcast when playlist has not been loaded 
	private static final String PKG_INTENT_BROADCAST_PLAYLIST_SAVED =
							PKG_BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";		// action name for Intent that is broadcast when playlist has been saved
	private static final String PKG_INTENT_BROADCAST_ERROR =
							PKG_BROADCAST_ACTION_PREFIX + "ERROR";				// action name for Intent that is broadcast when loading, expanding or saving a playlist has failed or been cancelled
	private static final String INTENT_EXTRA_FILENAME =
								"com.lantavel.drake.bestsong.PlaylistManager.extra.FILENAME";
	private static final String INTENT_EXTRA_PLAYLIST_ID =
								"com.lantavel.drake.bestsong.PlaylistManager.extra.PLAYLIST_ID";
	private static final String INTENT_EXTRA_FILES_RES_ID =
								"com.lantavel.drake.bestsong.PlaylistManager.extra.FILES_RES_ID";
	private static final String INTENT_EXTRA_TITLES_RES_ID =
								"com.lantavel.drake.bestsong.PlaylistManager.extra.TITLES_RES_ID";
	private static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID =
								"com.lantavel.drake.bestsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String INTENT_EXTRA_TRACK_TYPES_RES_ID =
								"com.lantavel.drake.bestsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING =
								"com.lantavel.drake.bestsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String INTENT_EXTRA_MAX_AGE_MILLISECS =
								"com.lantavel.drake.bestsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String INTENT_EXTRA_STATUS = 
								"com.lantavel.drake.bestsong.PlaylistManager.extra.STATUS";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms; applies only to load intents that lack the max-age
	 * extra.
	 */
	static final long DEFAULT_MAX_AGE_MS = 24 * 60 * 60 * 1000L;	// default maximum allowable age of a saved playlist (24 hours)
	
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status				= PlaylistStatus.UNKNOWN;	// the current status of this

	/**
	 * Set true by a cancel intent in onStartCommand and checked by the load and expand branches.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced for every load and save, and the builder below for every expand, so a cancel
	 * reaches whichever task is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so the playlist outlives this service instance for as long as the process lives.
	 */
	private static Playlist currentPlaylist = null;
	
	public Audioplayer_1587713322_3fa14fc61a_PlaylistManager()
	{
		super("Audioplayer_1587713322_3fa14fc61a_PlaylistManager");
	}

	/**
	 * Creates an Intent that makes this service load the playlist from the
	 * given file. If the service is already performing a task this action
	 * will be queued.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String calculatedFileName)
	{
		// Explicit intent: the component class picks this service and the prefixed action picks
		// the load branch.
		Intent result = new Intent(PKG_ACTION_PREFIX + ACTION_LOAD, null, context, Audioplayer_1587713322_3fa14fc61a_PlaylistManager.class);
		result.putExtra(INTENT_EXTRA_FILENAME, calculatedFileName);
		result.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);	// accept the saved playlist whatever its age
		return(result);
	}

	/**
	 * Returns null when the file is missing, stale, cancelled or unreadable. A cancelled load
	 * leaves the status at LOADING; onHandleIntent reports it.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
	{
		Playlist result = null;
		
		// A fresh loader per call, published in the field before loading so onStartCommand can
		// cancel this exact load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try 
			{
				// Taken before load; elapsed age is now minus the saved timestamp, e.g. saved two
				// hours earlier gives 7,200,000 ms, within the 86,400,000 ms default, so it is
				// parsed.
				long currentTimeMillis = System.currentTimeMillis();
			
				loader.load(this, fileName);
				if ((!loader.isCancelled()) && (loader.isLoaded()))
				{
					long elapsedTimeMillis = currentTimeMillis - loader.loadedAtMillis;
					
					// Zero or negative maxAge accepts any age; otherwise a negative elapsed time
					// (timestamp in the future) counts as stale.
					if ((maxAgeMillisecs <= 0) || 
						((elapsedTimeMillis >= 0) &&
						 (elapsedTimeMillis <= maxAgeMillisecs)))
					{
						// Parsing happens only after the age check, so stale files are never
						// parsed.
						result = loader.parse(this);
						setStatus(PlaylistStatus.FRESH);
						
						// let AudioService know about the loaded playlist
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (!loader.isCancelled())
				{
					// The file was read but holds no saved playlist.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) 
			{
				// Must be caught before IOException because it is a subclass; a missing file is a
				// normal NOT_FOUND case, not an error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return(result);
	}

	/*
	 * Returns current status of the PlayslistManager service
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// Stays UNKNOWN when nothing was ever saved; valueOf throws IllegalArgumentException if
		// the stored string is not a constant name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The file name must match the one in saveStatus.
		SharedPreferences settings = context.getSharedPreferences(PKG_ACTION_PREFIX + "PlaylistManager", Context.MODE_PRIVATE);

		if ((settings != null) &&
			settings.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return(status);
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return(currentPlaylist);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		// Reads the persisted value, which remains after the service stops, not the live field.
		PlaylistStatus status = getStatus(context);
		return((status == PlaylistStatus.LOADING) ||
			   (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return((status == PlaylistStatus.SAVING) ||
			   (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return(status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// save reference to broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// don't allow an current loads to force us to stick around - this service
		// is 'grounded' once it is stopped.
		if (status != PlaylistStatus.SAVING)
		{
			if ((loader != null) &&
				(loader.isLoading() || loader.isSaving() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
	
		if ((builder != null) &&
			(builder.isRunning() || builder.isPending()))
		{
			builder.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if ((PKG_ACTION_PREFIX + ACTION_LOAD).equals(action)) 
			{
				// Set first so isLoadingOrExpanding reports true while extras are read and the
				// file loads.
				setStatus(PlaylistStatus.LOADING);
			
				final String fileName = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MS);
				
				// A null or empty name skips loading and is reported as ERROR_LOADING with an
				// error broadcast.
				if ((fileName != null) &&
					(!"".equals(fileName)))
				{
					// attempt to load the playlist
					Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation wins over success, so a playlist loaded just before a cancel is
					// dropped; a cancelled builder from an earlier expand also counts here.
					if ((cancelled) ||
						((loader != null) && loader.isCancelled()) ||
						((builder != null) && builder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (loadedPlaylist != null)
					{
						if (loadedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PKG_INTENT_BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending so a receiver calling getCurrentPlaylist sees
							// the new playlist.
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PKG_INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as NOT_FOUND or STALE, so
						// receivers can tell why nothing loaded.
						broadcastIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, fileName);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if ((PKG_ACTION_PREFIX + ACTION_EXPAND).equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion always starts from the static playlist; without one it ends as
				// ERROR_EXPANDING with no file or id extras.
				Playlist originalPlaylist = currentPlaylist;
				Playlist builtPlaylist = null;
				if (originalPlaylist != null)
				{
					final String originalPlaylistId = originalPlaylist.id;
					final int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFileName = intent.getStringExtra(INTENT_EXTRA_FILENAME);
					// An empty save name forces the flag false; a missing name lets the flag
					// through, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !("".equals(saveFileName)) ?
															intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					
					// build the playlist
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
					else if (originalPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Copies id, name, modes and activity class so the expanded playlist
							// keeps the original's identity and playback settings.
							builder = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
							if (builder != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								builder.loadMode = originalPlaylist.loadMode;
								builder.shuffleMode = originalPlaylist.shuffleMode;
								builder.repeatMode = originalPlaylist.repeatMode;
								builder.activityClassName = originalPlaylist.activityClassName;
								builtPlaylist = builder.withResources(files, 
													 titles, 
													 descriptions, 
													 trackTypes).build();
							}
						}
					}
					
					// Checked after building, since a cancel may arrive while build runs.
					if ((builder != null) && builder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
					else if (builtPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is handed the playlist as it was before expansion; the
						// built one goes only into currentPlaylist and the broadcast.
						AudioService.onPlaylistExpanded(originalPlaylist);
						
						if (builtPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PKG_INTENT_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers read the expanded
							// playlist.
							currentPlaylist = builtPlaylist;
							broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, builtPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						
						if (saveAfterExpanding)
						{
							// Runs after the expanded broadcast; its SAVING and SAVED or
							// ERROR_SAVING statuses overwrite EXPANDED.
							savePlaylist(builtPlaylist, saveFileName);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((PKG_ACTION_PREFIX + ACTION_SAVE).equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static playlist holds; a null playlist or file name ends as
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(INTENT_EXTRA_FILENAME));
			}
			else if ((PKG_ACTION_PREFIX + ACTION_CANCEL).equals(action)) 
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	private void broadcastSaved(String fileName)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PKG_INTENT_BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(String fileName,
									  String playlistId)
	{
		// The status name lets receivers tell a cancel from a failure; file name and id extras are
		// added only when known.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PKG_INTENT_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
		if (fileName != null) broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, fileName);
		if (playlistId != null) broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Every status change goes through here so the field and the stored value stay equal.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String settingName, 
			  				PlaylistStatus statusToSave)
	{
		// The file name must match the one getStatus reads; commit writes synchronously, so a
		// reader sees the new status at once.
		SharedPreferences settings = getSharedPreferences(PKG_ACTION_PREFIX + "PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(settingName, statusToSave.name());
				editor.commit();
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, 
			int flags, 
			int startId)
	{
		if ((intent != null) &&
			((PKG_ACTION_PREFIX + ACTION_CANCEL).equals(intent.getAction())))
		{
			// onStartCommand runs on the main thread before the intent is queued, so the flag
			// reaches a task already running on the worker thread.
			cancelled = true;
			
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
			}
			if (builder != null)
			{
				builder.cancel();
			}
			
			// Stopping triggers onDestroy, which cancels anything still running; super still
			// queues this intent, and onHandleIntent ignores it.
			stopSelf();
		}
		return(super.onStartCommand(intent, flags, startId));
	}
	
	private void savePlaylist(Playlist playlistToSave,
							  String saveFileName)
	{
		boolean playlistSaved = false;
		
		if ((playlistToSave != null) &&
			(saveFileName != null) &&
			(!"".equals(saveFileName)))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Published in the field before saving so onDestroy can see a save in progress.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null)
			{
				try {
					loader.save(this, saveFileName);
					// Reached only when save returns without an IOException.
					setStatus(PlaylistStatus.SAVED);
					playlistSaved = true;
					broadcastSaved(saveFileName);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		    
		// Covers a null playlist, a null or empty name and a failed write, each reported as
		// ERROR_SAVING with the file name.
		if (!playlistSaved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFileName, null);
		}
	}

}
