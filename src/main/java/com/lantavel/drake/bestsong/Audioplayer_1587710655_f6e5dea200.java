/*
 * Shows a list of audio tracks with playback controls, and drives a bound background audio service
 * and a bound cache service from that screen. The playlist is built in one of two ways. It is
 * either built at once from string-array resources, or loaded and expanded by a playlist manager
 * service whose broadcasts PlaylistManagerReceiver handles. The audio service reports state,
 * position, now-playing text and errors through local broadcasts, and AudioServiceReceiver applies
 * them only while the service plays a playlist that matches the loaded one. onStart binds both
 * services and registers three receivers, and onStop undoes all of that. Shuffle and repeat modes
 * are stored in shared preferences and pushed to both the activity's playlist and the service's.
 * Each row's context menu offers track info, sharing, caching, playback commands and setting the
 * file as a system sound, which goes through write-settings and storage permission steps first.
 */
package com.lantavel.drake.bestsong;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for every control button wired in onCreate. It is also
 * passed as the first three arguments of the PlaylistAdapter constructor, so row clicks arrive in
 * onItemClick and row context menus are built by onCreateItemContextMenu.
 */
public class Audioplayer_1587710655_f6e5dea200 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
	/**
	 * onCreate calls setHasFixedSize on R.id.recycler without a null check, so the layout set here
	 * must contain a RecyclerView with that id by the time onCreate looks it up.
	 */
	@Override protected void setContentView() {
		setContentView( R.layout.audio_main );
	}

	@Override protected boolean isDetailActivity() {
		return false;
	}

	@Override protected boolean isToolbarEnabled() {
		return true;
	}

	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	/**
	 * The reachability check is delegated to a helper held in a static field, so every instance of
	 * this activity shares the same helper object.
	 */
	@Override protected boolean isParentReachable() {
		return parentReachabilityChecker.isReachable( this, "material" );
	}

	private static AndromoActivity.NavigationHelper parentReachabilityChecker = new AndromoActivity.NavigationHelper();

	@Override protected String getActivityTitleForAnalytics() {
		return getString( R.string.Audioplayer_1587710655_f6e5dea200_activity_title );
	}

	@Override protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	private static boolean initialized = true;
	private int swatchColor;
	/**
	 * -1 means not resolved yet. onCreate fills it from the theme, and the share paths pass it to
	 * ResourceUtils.getAppName when no track text is available.
	 */
	int themeIndex = -1;
	/**
	 * pendingRequestCode and pendingTrackIndex carry a context-menu group id and row position
	 * across permission dialogs, the system write-settings screen and the permission callback. -1
	 * in either means nothing is pending, and every outcome path resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Mirrors whatever setTrackTitle last showed. The Stopped and now-playing handlers compare it
	 * against R.string.no_track to decide whether to blank the title, and it is saved under
	 * "StatusText" so a recreated screen shows the same title before the service reconnects.
	 */
	private String statusText;
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * A single Toast is reused so that a new mode message replaces the text of the one already
	 * showing instead of queuing another.
	 */
	private Toast statusToast = null;

	/**
	 * primaryColor and secondaryColor keep their initial value until applyToolbarColors runs. The
	 * shuffle and repeat indicators tint themselves with whichever of the two the current mode
	 * calls for.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Applies audio service broadcasts to the seek bar, time labels, title and buttons. It is
	 * registered in onStart and unregistered in onStop, so no broadcast reaches it while the
	 * screen is stopped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive( Context context, Intent intent ) {
			final String action = intent.getAction();
			// Every action, ERROR included, is dropped while the service is unbound or playing a
			// playlist that does not match the loaded one, so playback started from another screen
			// never moves these controls.
			if( !isPlayingCurrentPlaylist() ) {
				return;
			}
			
			if( "com.lantavel.drake.bestsong.broadcast.STATE_CHANGED".equals( action ) ) {
				final String stateText = intent.getStringExtra( "com.lantavel.drake.bestsong.extra.STATE" );
				intent.getIntExtra( "com.lantavel.drake.bestsong.extra.PLAYER_TYPE", 0 );
				// Enum.valueOf throws NullPointerException when the STATE extra is missing, and
				// IllegalArgumentException when it names no PlaybackState constant.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateText );
				switch( state ) {
					case Stopped: {
							// onStop nulls seekBar, so a Stopped broadcast arriving before
							// updatePlaybackUi runs again looks the view up here.
							if( seekBar == null ) {
								seekBar = (SeekBar)findViewById( R.id.seekbar );
							}
							if( seekBar != null ) {
								seekBar.setProgress( 0 );
							}
							setCurrentTimeText( "0:00" );
							updatePlayPauseButtons( false );
							stopTimeBlink();
							// The title is blanked only when it shows some track text. When it
							// already shows the no_track placeholder, or statusText is null, the
							// title is left as it is.
							if( statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
								setTrackTitle( "" );
							}
						}
						break;
					case Playing: {
							// updatePlaybackUi refreshes the seek bar maximum and position and
							// schedules progressUpdater, because the service reports no position
							// broadcast of its own here.
							updatePlaybackUi();
							updatePlayPauseButtons( true );
							stopTimeBlink();
						}
						break;
					case Paused: {
							// While Paused the play button is shown and the time label starts
							// flashing. Every other state calls stopTimeBlink, which leaves the
							// label visible.
							updatePlayPauseButtons( false );
							if( timeBlinker != null ) {
								timeBlinker.start();
							}
						}
						break;
					case Preparing: {
							if( audioService != null ) {
								// Preparing shows the pause button at once, because
								// updatePlayPauseButtons(true) shows it whenever the lists match.
								// The position is reset to zero before the service reports a real
								// one.
								setTrackTitle( audioService.getNowPlayingText() );
							}
							updatePlayPauseButtons( true );
							stopTimeBlink();
							if( seekBar != null ) {
								seekBar.setProgress( 0 );
							}
							setCurrentTimeText( "0:00" );
					}
						break;
				}
				// After any state change the rows are rebound, so the list follows the new
				// playback state. trackList is set in onCreate and is not null-checked.
				final RecyclerView.Adapter adapter = trackList.getAdapter();
				if( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if( "com.lantavel.drake.bestsong.broadcast.POSITION_CHANGED".equals( action ) ) {
				if( seekBar != null ) {
					// Position updates are applied only while seekBar is held, which means after
					// updatePlaybackUi or the Stopped branch has looked it up.
					int time = intent.getIntExtra( "com.lantavel.drake.bestsong.extra.SEEK_POSITION", 0 ); 
					seekBar.setProgress( time );
					setCurrentTimeText( TimeFormat.format( time ) );
				}
				return;
			}

			if( "com.lantavel.drake.bestsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
				String text = intent.getStringExtra( "com.lantavel.drake.bestsong.extra.NOW_PLAYING_TEXT" );
				// An empty or missing text becomes the no_track placeholder. Non-empty text that
				// arrives while the service is Stopped is blanked unless the title shows the
				// placeholder. For example, with the title showing Song A and new text Song B, the
				// title becomes "". With the title showing no_track, Song B is shown.
				if( text == null || text.length() == 0 ) {
					text = getString( R.string.no_track );
				} else if( audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped ) {
					if( statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
						text = "";
					}
				}
				setTrackTitle( text );
				return;
			}

			// Consumed without touching the screen. The title and position reach the screen
			// through the other broadcasts.
			if( "com.lantavel.drake.bestsong.broadcast.TRACK_CHANGED".equals( action ) ) {
				return;
			}

			if( "com.lantavel.drake.bestsong.broadcast.ERROR".equals( action ) ) {
				// A null message leaves the current title in place. A non-null message replaces
				// the title and is stored in statusText like any title.
				final String errorMessage = intent.getStringExtra( "com.lantavel.drake.bestsong.extra.ERROR_MESSAGE" );
				if( errorMessage != null ) {
					setTrackTitle( errorMessage );
				}
				return;
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive( Context context, Intent intent ) {
		}
	}
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Set true only in onServiceConnected. bindPending marks a bind request whose connection has
	 * not arrived yet, so onStart does not bind twice and onStop still unbinds a request that
	 * never connected.
	 */
	private boolean audioServiceBound = false;
	/**
	 * Holds the return value of bindService, so it means that a bind was requested and accepted,
	 * not that the connection has arrived. audioCacheService is set only when the connection
	 * arrives.
	 */
	private boolean cacheServiceBound;
	private boolean bindPending = false;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private ActivityTask pendingCacheRequest;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override public void onServiceConnected( ComponentName className, IBinder service ) {
			// serviceRef.get() may yield null, so audioService can be null after this line. Each
			// step below checks it before use.
			final ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			audioServiceBound = true;

			// The UI is refreshed first, so the controls show the service's current state even
			// when the playlist sync below changes nothing.
			updatePlaybackUi();
			if( audioService != null && isPlayingCurrentPlaylist() ) {
				final AudioService.PlaybackState playbackState = audioService.getPlaybackState();
				if( playbackState == AudioService.PlaybackState.Paused ) {
					if( timeBlinker != null ) {
						timeBlinker.start();
					}
				}
			}

			// if playlist is already loaded then make sure it matches with service's playlist
			if( playlist != null && audioService != null ) {
				// There are three cases. An empty service list is replaced with the activity's own
				// list. A matching list is adopted, so the activity, the adapter and the service
				// all hold the service's object. A different non-empty list is left alone, so the
				// service keeps playing it and isPlayingCurrentPlaylist stays false.
				Playlist serviceList = audioService.getPlaylist();
				if( serviceList == null || serviceList.getCount() == 0 ) {
					audioService.setPlaylist( playlist );
					// Each time the activity hands the service a playlist or adopts its playlist,
					// it resets retryCount and turns auto resume off. playTrackAt and the pause
					// and stop menu items do the same.
					audioService.retryCount = 0;
					audioService.setAutoResume( false );
				} else if( playlist.matches( serviceList ) ) {
					playlist = serviceList;
					audioService.retryCount = 0;
					audioService.setAutoResume( false );
					final PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
					if( adapter != null ) {
						adapter.setPlaylist( serviceList );
					}
				}
				// A start track requested through the launching intent is played once here and
				// then cleared, so a later reconnect does not replay it. This block runs only when
				// the playlist is already loaded; otherwise setupTrackList performs the autoplay.
				if( autoPlayTrack >= 0 ) {
					playTrackAt( autoPlayTrack );
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if( autoPlayPending ) {
					playTrackAt( 0 );
					autoPlayPending = false;
				}
			}

			// The indicators are refreshed after connecting, because getShuffleMode and
			// getRepeatMode can fall back to the service's values.
			updateShuffleIndicator( getShuffleMode() );
			updateRepeatIndicator( getRepeatMode() );
		}

		@Override public void onServiceDisconnected( ComponentName className ) {
			// Only the flag is cleared. audioService keeps its reference until onDestroy, so
			// playTrackAt can still reach it and bind again.
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override public void onServiceConnected( ComponentName className, IBinder service ) {
			final ServiceBinder binder = (ServiceBinder)service;
			// The connection must deliver a service object, because the next line calls
			// setCurrentFile on it without a null check.
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;
			// The cache service is given both file names before the first cache pass, so
			// startCacheSync runs against a service that has already done this setup.
			audioCacheService.setCurrentFile( "audio_cache.dat" );
			audioCacheService.mergeAndDelete( "Audioplayer_1587710655_f6e5dea200_cache.dat" );
			// CacheSyncTask does nothing without a cache service, so a pass is started here now
			// that one is available.
			startCacheSync();
		}

		@Override public void onServiceDisconnected( ComponentName className ) {
			// audioCacheService is not cleared here. It is set to null only in onStop.
			cacheServiceBound = false;
			pendingCacheRequest = null;
		}
	};

	// blinks the current time while playback is paused
	private BlinkController timeBlinker = new BlinkController( new Runnable() {
		@Override public void run() {
			if( currentTimeView != null ) {
				// timeBlinkVisible starts false, so the first tick hides the time. stopTimeBlink
				// forces the time visible but leaves the flag as it is.
				if( timeBlinkVisible ) {
					currentTimeView.setVisibility( View.VISIBLE );
				} else {
					currentTimeView.setVisibility( View.INVISIBLE );
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	} );

	private boolean timeBlinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run on the
	 * main thread. showTrackInfo relies on this when it is called from lookup callbacks.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Reposts itself on the seek bar every 1000 ms while the service reports playing. The chain
	 * ends on its own once playback stops or audioService is null.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override public void run() {
			if( audioService == null ) {
				return;
			}
			if( seekBar != null ) {
				final int time = audioService.getCurrentPosition();
				// A position of -1 shows 0:00 in the time label instead of a formatted time.
				if( time != -1 ) {
					seekBar.setProgress( time );
					setCurrentTimeText( TimeFormat.format( time ) );
				} else {
					seekBar.setProgress( time );
					setCurrentTimeText( "0:00" );
				}
				if( audioService.isPlaying() ) {
					seekBar.postDelayed( progressUpdater, 1000 );
				}
			}
		}
	};

	/**
	 * The mode is applied to the activity's list first and then to the service's list.
	 * setShuffleMode(SEQUENTIAL) only sets the mode field; nothing is reordered here.
	 */
	private void setShuffleMode( Playlist.ShuffleMode shuffle, String toastString ) {
		if( playlist != null ) {
			playlist.shuffleMode = shuffle;
			if( shuffle == Playlist.ShuffleMode.SHUFFLE ) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if( servicePlaylist != null ) {
			servicePlaylist.shuffleMode = shuffle;
			if( shuffle == Playlist.ShuffleMode.SHUFFLE ) {
				// The service list is shuffled only when hasSameOrder reports that it disagrees
				// with the list the activity just shuffled, so one shared order is not shuffled
				// twice.
				if( playlist == null || !servicePlaylist.hasSameOrder( playlist ) ) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator( shuffle );

		final SharedPreferences prefs = getPrefs();
		if( prefs != null ) {
			final SharedPreferences.Editor editor = prefs.edit();
			if( editor != null ) {
				// Saved under PLAYLIST_MODE with commit, which writes synchronously, so
				// getShuffleMode reads the new value at once.
				editor.putString( "PLAYLIST_MODE", shuffle.name() );
				editor.commit();
			}
		}
		// The menu handlers pass null so that changes made from the menu show no toast. The
		// indicator buttons pass a message.
		if( toastString != null && toastString.length() > 0 ) {
			showToast( toastString );
		}
	}
	
	private void setRepeatMode( Playlist.RepeatMode repeat, String toastString ) {
		// The service gets the mode through its setter, while the activity's list gets it through
		// the field. The mode is saved under REPEAT_MODE, which getRepeatMode reads first.
		if( audioService != null ) {
			audioService.setRepeatMode( repeat );
		}
		if( playlist != null ) {
			playlist.repeatMode = repeat;
		}
		updateRepeatIndicator( repeat );

		final SharedPreferences prefs = getPrefs();
		if( prefs != null ) {
			final SharedPreferences.Editor editor = prefs.edit();
			if( editor != null ) {
				editor.putString( "REPEAT_MODE", repeat.name() );
				editor.commit();
			}
		}
		if( toastString != null && toastString.length() > 0 ) {
			showToast( toastString );
		}
	}

	private void showToast( String text ) {
		if( text != null && text.length() > 0 ) {
			if( statusToast == null ) {
				statusToast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if( statusToast != null ) {
				statusToast.setText( text );
				statusToast.show();
			}
		}
	}

	/**
	 * The button is looked up on every call, so this does nothing when the controls are not
	 * inflated. SHUFFLE keeps the current drawable and only tints it primary. Every other mode
	 * resets the icon and tints it secondary.
	 */
	private void updateShuffleIndicator( Playlist.ShuffleMode shuffle ) {
		final ImageButton imageButton = (ImageButton)findViewById( R.id.indicator_shuffle );
		if( imageButton == null ) {
			return;
		}
		Drawable drawable;
		switch( shuffle ) {
			case SEQUENTIAL:
				drawable = getResources().getDrawable( R.drawable.ic_shuffle_black_24dp );
				imageButton.setImageDrawable( drawable );
				imageButton.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
				break;
			case SHUFFLE:
				imageButton.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
				break;
			default:
				drawable = getResources().getDrawable( R.drawable.ic_shuffle_black_24dp );
				imageButton.setImageDrawable( drawable );
				imageButton.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
				break;
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon, and the other modes use the plain repeat icon.
	 * OFF and unknown modes are tinted secondary, while ALL_TRACKS and ONE_TRACK are tinted
	 * primary.
	 */
	private void updateRepeatIndicator( Playlist.RepeatMode repeat ) {
		final ImageView imageView = (ImageView)findViewById( R.id.indicator_repeat );
		if( imageView == null ) {
			return;
		}
		Drawable drawable;
		switch( repeat ) {
			case OFF:
				drawable = getResources().getDrawable( R.drawable.ic_repeat_black_24dp );
				imageView.setImageDrawable( drawable );
				imageView.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
				break;
			case ALL_TRACKS:
				drawable = getResources().getDrawable( R.drawable.ic_repeat_black_24dp );
				imageView.setImageDrawable( drawable );
				imageView.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
				imageView.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
				break;
			case ONE_TRACK:
				drawable = getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp );
				imageView.setImageDrawable( drawable );
				imageView.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
				break;
			default:
				drawable = getResources().getDrawable( R.drawable.ic_repeat_black_24dp );
				imageView.setImageDrawable( drawable );
				imageView.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
				break;
		}
	}

	@Override public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// This must be set before onStart, which registers all three receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Audioplayer_1587710655_f6e5dea200_activity_title );

		final ViewStub stub = (ViewStub)findViewById( R.id.music_controls );
		if( stub != null ) {
			// Because the inflated id is NO_ID, the inflated root keeps the id from its own
			// layout. onToolbarSwatchReady later looks up R.id.music_controls as a LinearLayout
			// after the stub has been replaced.
			stub.setLayoutResource( R.layout.music_controls );
			stub.setInflatedId( View.NO_ID );
	
			View inflatedView = stub.inflate();
			if( inflatedView == null ) {
				stub.setVisibility( View.GONE );
			}
		}
		// Only the play and pause buttons are kept in fields, because updatePlayPauseButtons
		// toggles them often. The other buttons are wired once through locals.
		if( playButton == null ) {
			playButton = (ImageButton)findViewById( R.id.play );
		}
		if( playButton != null ) {
			playButton.setOnClickListener( this );
		}
		if( pauseButton == null ) {
			pauseButton = (ImageButton)findViewById( R.id.pause );
		}
		if( pauseButton != null ) {
			pauseButton.setOnClickListener( this );
		}
		final ImageButton prevButton = (ImageButton)findViewById( R.id.prev );
		if( prevButton != null ) {
			prevButton.setOnClickListener( this );
		}
		final ImageButton nextButton = (ImageButton)findViewById( R.id.next );
		if( nextButton != null ) {
			nextButton.setOnClickListener( this );
		}
		final ImageButton shuffleButton = (ImageButton)findViewById( R.id.indicator_shuffle );
		if( shuffleButton != null ) {
			shuffleButton.setOnClickListener( this );
		}
		final ImageButton repeatButton = (ImageButton)findViewById( R.id.indicator_repeat );
		if( repeatButton != null ) {
			repeatButton.setOnClickListener( this );
		}

		// List
		trackList = (RecyclerView)findViewById( R.id.recycler );
		trackList.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		trackList.setLayoutManager( layoutManager );

		// The theme index is resolved once, and an already set value is kept.
		if( themeIndex == -1 ) {
			themeIndex = ResourceUtils.getThemeIndex( this );
		}

		// isScreenRotating becomes true only when a track-info lookup was pending at save time,
		// and then the playlist is reloaded with a zero max age.
		boolean isScreenRotating = false;
		if( savedInstanceState != null ) {
			// The keys read here must stay identical to those written in onSaveInstanceState,
			// otherwise the values come back as null, false or 0.
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			lastBadStreamUri = savedInstanceState.getString( "LastBad7Html" );
			trackInfoItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
			if( trackInfoItem != null ) {
				isScreenRotating = true;
			}
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			statusText = savedInstanceState.getString( "StatusText" );
			if( statusText != null ) {
				// The saved title is shown at once, before the service connects and
				// updatePlaybackUi decides whether to replace it.
				setTrackTitle( statusText );
			}
			progressPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		final Intent intent = getIntent();
		if( intent != null ) {
			// -1 means no start track was requested. Any value of 0 or more is played once the
			// service and the playlist are both ready.
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			intent.getBooleanExtra( "fromNotification", false );
		}

		autoPlayPending = false;
		// When the manager is already loading or expanding, no new request is sent. The result
		// arrives later through PlaylistManagerReceiver, and only the expandable flag and refresh
		// animation are set up here.
		if( !Audioplayer_1587710655_f6e5dea200_PlaylistManager.isLoadingOrExpanding( this ) ) {
			playlistExpandable = Playlist.isExpandable( this, R.array.Audioplayer_1587710655_f6e5dea200_track_types, R.array.Audioplayer_1587710655_f6e5dea200_track_files );
			if( playlistExpandable ) {
				needRefreshAction = true;
				// restoring instance during orientation change should not be considered as activity restart
				loadPlaylist( showingTrackInfo || isScreenRotating ? 0 : 1000 * 60 * 60 * 24 );
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
				// expandPlaylist gives its list the same id, so the list built here and the list
				// the manager builds carry the same id.
				builder.id = "Audioplayer_1587710655_f6e5dea200/playlist_1";
				Playlist.PlaylistBuilder resourceBuilder = builder.setTracks( this
							, R.array.Audioplayer_1587710655_f6e5dea200_track_files
							, R.array.Audioplayer_1587710655_f6e5dea200_track_titles
							, R.array.Audioplayer_1587710655_f6e5dea200_track_descriptions
							, R.array.Audioplayer_1587710655_f6e5dea200_track_types );
				resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.activityClassName = getClass().getName();
				// A non-expandable list is built synchronously from the four resource arrays, so
				// setupTrackList can bind it and start autoplay right away.
				playlist = resourceBuilder.build();
				setupTrackList();
			}
		} else {
			if( savedInstanceState == null ) {
				// On a fresh start the expandable flag is recomputed. After a restore, the value
				// saved in the bundle is kept.
				playlistExpandable = Playlist.isExpandable( this, R.array.Audioplayer_1587710655_f6e5dea200_track_types, R.array.Audioplayer_1587710655_f6e5dea200_track_files );
				needRefreshAction = playlistExpandable;
			}
			if( Audioplayer_1587710655_f6e5dea200_PlaylistManager.isExpanding( this ) ) {
				startRefreshAnimation();
			}
		}

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		// Ads
		AdManager.loadContentAd( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );

		final Display display = ((WindowManager)getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
		if( display != null ) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to resolve the colors from the toolbar theme.
		applyToolbarColors( -1 );
	}

	private SharedPreferences getPrefs() {
		// Modes live in a fixed preferences file. List position lives in the activity's own
		// getPreferences file, read by restoreListPosition and written by saveListState.
		return getSharedPreferences( "com.lantavel.drake.bestsong.AudioActivity", Context.MODE_PRIVATE );
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if( prefs != null ) {
			// SEQUENTIAL is the default when nothing is stored. A stored string that names no
			// ShuffleMode constant makes valueOf throw.
			String modeString = prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() );
			mode = Playlist.ShuffleMode.valueOf( modeString );
		}
		return mode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if( prefs != null ) {
			String modeString = prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() );
			mode = Playlist.RepeatMode.valueOf( modeString );
		}
		return mode;
	}

	/**
	 * The stored preference wins. The playlist, then the service and then OFF are used only when
	 * loadRepeatMode returns null, which happens only when getPrefs does.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeat = loadRepeatMode();
		if( repeat == null ) {
			if( playlist != null ) {
				repeat = playlist.repeatMode;
			} else if( audioService != null ) {
				repeat = audioService.getRepeatMode();
			} else {
				repeat = Playlist.RepeatMode.OFF;
			}
		}
		return repeat;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffle = loadShuffleMode();
		if( shuffle == null ) {
			if( playlist != null ) {
				shuffle = playlist.shuffleMode;
			} else if( audioService != null ) {
				shuffle = audioService.getShuffleMode();
			} else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffle;
	}

	@Override protected void onRestoreInstanceState( Bundle inState ) {
		super.onRestoreInstanceState( inState );
	}

	@Override public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );

		// The pending item is saved only while a lookup is running, and it is what marks the
		// restart as a rotation in onCreate.
		if( trackInfoItem != null ) {
			outState.putParcelable( "GettingTrackInfo", trackInfoItem );
		}
		outState.putString( "LastBad7Html", lastBadStreamUri );
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		// The scroll offset is read from the live view only while the dialog is shown. Otherwise
		// the key is not written, and onCreate restores 0.
		if( showingTrackInfo && trackInfoView != null ) {
			final View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if( scrollView != null ) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );

		outState.putBoolean( "StartProgressWhenActionReady", progressPending );
		outState.putBoolean( "NeedRefreshAction", needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		outState.putString( "StatusText", statusText );
	}

	@Override public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is handing state to its next instance. onPause sets it back to
		// false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private boolean retainingInstance;
	private boolean autoPlayPending;

	/**
	 * True when the track arrays must be expanded by the playlist manager. It controls loading on
	 * create, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * A non-null value means a track-info lookup is wanted or running. onPrepareDialog starts the
	 * lookup for it, and onSaveInstanceState keeps it across recreation.
	 */
	AudioItem trackInfoItem;
	InfoTask trackInfoTask;
	/**
	 * Set when a refresh animation was requested before the menu item existed. onCreateOptionsMenu
	 * starts the animation once the item is there.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	private Playlist playlist;
	/**
	 * Play this row once the service and the playlist are ready; -1 means no such request.
	 */
	private int autoPlayTrack = -1;
	private LocalBroadcastManager broadcastManager;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	private void updateServicePlaylist( Playlist newPlaylist ) {
		if( audioService != null && newPlaylist != null ) {
			final Playlist serviceList = audioService.getPlaylist();
			if( serviceList != null ) {
				// When the service has no list, the comparisons are skipped and the new list is
				// handed over unchanged at the end.
				Playlist.beginCompare();
				// Callers assign playlist before calling, so this compares the service's list with
				// the new list. When they differ, the new list replaces the service's only if
				// matches accepts it. Otherwise the service keeps what it is playing and
				// nothing changes.
				if( !serviceList.isEqualTo( playlist ) ) {
					if( !serviceList.matches( newPlaylist ) ) {
						return;
					}
					// if the audio service is already playing content from the same playlist
					// make sure the currently-selected track is preserved
					int position = serviceList.getCurrentIndex();
					if( position == -1 || !AudioItem.areSame( serviceList.getItem( position ), audioService.getCurrentItem() ) ) {
						final AudioItem item = audioService.getCurrentItem();
						if( item != null ) {
							position = newPlaylist.indexOf( item );
							if( position == -1 ) {
								position = newPlaylist.indexOfUri( item.uri );
							}
						} else {
							position = -1;
						}
					}
					// An index not found in the new list (-1) is not applied, so the new list
					// keeps its own current index.
					if( newPlaylist.isValidIndex( position ) ) {
						newPlaylist.setCurrentIndex( position );
					}
				}
				// keep playback state
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			// This is reached when the lists are equal, when matches accepted the new list, or
			// when the service had none. Only the early return leaves the service list untouched.
			audioService.setPlaylist( newPlaylist );
			audioService.retryCount = 0;
		}
	}

	/**
	 * Reacts to the playlist manager's broadcasts by swapping in its current playlist, syncing the
	 * service and rebinding the list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override public void onReceive( Context context, Intent intent ) {
			final String action = intent.getAction();
			if( "com.lantavel.drake.bestsong.Audioplayer_1587710655_f6e5dea200.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
				boolean playbackWasUpdated = false;

				// if the audio service is already running and playing the same playlist then 
				// keep current track selection
				if( audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches( playlist )) ) {
					playbackWasUpdated = true;
				}

				// save modes set by user
				final Playlist.RepeatMode repeat = getRepeatMode();
				final Playlist.ShuffleMode shuffle = getShuffleMode();

				final Playlist newPlaylist = Audioplayer_1587710655_f6e5dea200_PlaylistManager.getCurrentPlaylist();
				if( newPlaylist != null ) {
					playlist = newPlaylist;
					// refresh the modes in the new playlist
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					updateServicePlaylist( playlist );
					setupTrackList();
					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );

					// The freshly loaded list is handed back to the manager and saved again.
					savePlaylist();
					if( playbackWasUpdated ) {
						// playbackWasUpdated is true only when audioService was non-null, so this
						// call cannot meet a null service. It runs even when updateServicePlaylist
						// returned early.
						audioService.setPlaylist( playlist );
						audioService.retryCount = 0;
					}
					updatePlaybackUi();
					if( audioService != null && isPlayingCurrentPlaylist() ) {
						final AudioService.PlaybackState playbackState = audioService.getPlaybackState();
						if( playbackState == AudioService.PlaybackState.Paused ) {
							if( timeBlinker != null ) {
								timeBlinker.start();
							}
						}
					}
				}
				return;
			}

			if( "com.lantavel.drake.bestsong.Audioplayer_1587710655_f6e5dea200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
				// When nothing could be loaded, the list is rebuilt from the resource arrays.
				expandPlaylist();
				return;
			}

			if( "com.lantavel.drake.bestsong.Audioplayer_1587710655_f6e5dea200.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
				boolean playbackWasUpdated = false;
				// if the audio service is already running and playing the same playlist then 
				// keep current track selection
				if( audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches( playlist )) ) {
					playbackWasUpdated = true;
				}
				// save modes set by user
				final Playlist.ShuffleMode shuffle = getShuffleMode();
				final Playlist.RepeatMode repeat = getRepeatMode();
	
				final Playlist newPlaylist = Audioplayer_1587710655_f6e5dea200_PlaylistManager.getCurrentPlaylist();
				if( newPlaylist != null ) {
					playlist = newPlaylist;
					// refresh the modes in the new playlist
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					updateServicePlaylist( playlist );
					setupTrackList();
					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );

					// No save here, because expandPlaylist already asked the manager to save after
					// expanding.
					if( playbackWasUpdated ) {
						audioService.setPlaylist( playlist );
						audioService.retryCount = 0;
					}
				}
				// The animation stops even when the manager had no playlist to hand over.
				stopRefreshAnimation();
				return;
			}

			if( "com.lantavel.drake.bestsong.Audioplayer_1587710655_f6e5dea200.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
				return;
			}

			if( "com.lantavel.drake.bestsong.Audioplayer_1587710655_f6e5dea200.PlaylistManager.broadcast.ERROR".equals( action ) ) {
				final String statusString = intent.getStringExtra( "com.lantavel.drake.bestsong.PlaylistManager.extra.STATUS" );
				if( statusString != null ) {
					// valueOf throws on a status name that is not a PlaylistStatus constant. Only
					// ERROR_EXPANDING changes the screen.
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf( statusString );
					switch( playlistStatus ) {
						case ERROR_EXPANDING: {
								stopRefreshAnimation();
							}
							break;
						default:
							break;
					}
				}
				return;
			}
		}
	}

	/**
	 * volatile, so a value written by another thread is seen when isDifferentFromLast reads it on
	 * the main thread. It is saved and restored with the instance state.
	 */
	volatile String lastBadStreamUri;

	/**
	 * Yields "audio_event".
	 */
	private static String getActivityEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private boolean isDifferentFromLast( String uri ) {
		// A null URI counts as not different, so onPrepareDialog never resolves a live stream with
		// a null URI.
		return uri != null && !uri.equals( lastBadStreamUri );
	}

	private void startRefreshAnimation() {
		// When the menu item does not exist yet, the request is recorded in progressPending for
		// onCreateOptionsMenu to carry out.
		boolean startWhenReady = true;
		if( refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
			startWhenReady = false;
		}
		progressPending = startWhenReady;
	}

	private void stopRefreshAnimation() {
		if( refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
		}
		progressPending = false;
	}

	private void updatePlaybackUi() {
		// seekBar is looked up afresh on every call, because onStop sets the field to null.
		seekBar = (SeekBar)findViewById( R.id.seekbar );
		if( seekBar != null ) {
			// The controls are active only when the service is bound and plays the loaded list.
			// Otherwise everything is reset and the title shows no_track.
			if( audioService != null && isPlayingCurrentPlaylist() ) {
				seekBar.setEnabled( true );
				if( audioService.hasCurrentItem() ) {
					final int duration = audioService.getDuration();
					seekBar.setMax( duration );
					// The title is replaced only when no title view is cached yet, or when the
					// title shows nothing or the no_track placeholder, so an error or a blank
					// title is not overwritten.
					if( trackTitleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) ) {
						setTrackTitle( audioService.getNowPlayingText() );
					}
					final int time = audioService.getCurrentPosition();
					if( time != -1 ) {
						seekBar.setProgress( time );
						setCurrentTimeText( TimeFormat.format( time ) );
					} else {
						seekBar.setProgress( 0 );
						setCurrentTimeText( "0:00" );
					}
					final int total = audioService.getDuration();
					setTotalTimeText( total != -1 ? TimeFormat.format( total ) : "0:00" );
					if( audioService.isPlaying() ) {
						// Only a playing service starts the one-second progress loop. A paused
						// track shows its position once.
						seekBar.postDelayed( progressUpdater, 1000 );
					}
				} else {
					seekBar.setProgress( 0 );
				}
				// A listener is installed on each call. Only user drags seek, and only when the
				// lists match, while the time label follows the thumb even without a seek.
				seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
					@Override public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
						if( fromUser && audioService != null ) {
							if( isPlayingCurrentPlaylist() ) {
								audioService.seekTo( progress );
							}
							setCurrentTimeText( TimeFormat.format( progress ) );
						}
					}
					@Override public void onStartTrackingTouch( SeekBar bar ) {}
					@Override public void onStopTrackingTouch( SeekBar bar ) {}
				} );
				updatePlayPauseButtons( audioService.isPlaying() );
			} else {
				seekBar.setEnabled( false );
				seekBar.setProgress( 0 );
				updatePlayPauseButtons( false );
				setCurrentTimeText( "0:00" );
				setTotalTimeText( "0:00" );
				setTrackTitle( getString( R.string.no_track ) );
				stopTimeBlink();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updatePlayPauseButtons( boolean toPlaying ) {
		// Exactly one of play and pause is visible. A true argument shows pause only when the
		// lists match. For example, a Preparing broadcast for another screen's playlist still
		// shows play.
		final boolean playing = toPlaying && isPlayingCurrentPlaylist();
		if( playButton == null ) {
			playButton = (ImageButton)findViewById( R.id.play );
		}
		if( playButton != null ) {
			if( playing ) {
				playButton.setVisibility( View.GONE );
			} else {
				playButton.setVisibility( View.VISIBLE );
			}
		}
		if( pauseButton == null ) {
			pauseButton = (ImageButton)findViewById( R.id.pause );
		}
		if( pauseButton != null ) {
			if( playing ) {
				pauseButton.setVisibility( View.VISIBLE );
			} else {
				pauseButton.setVisibility( View.GONE );
			}
		}
	}

	private void stopTimeBlink() {
		// This does nothing until setCurrentTimeText has looked up the time view. When it does
		// run, it forces the label visible, whichever blink phase it stopped in.
		if( timeBlinker != null && currentTimeView != null  ) {
			timeBlinker.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	private void setTrackTitle( String text ) {
		// statusText is updated even when the view is missing, so the saved state and the
		// comparisons against no_track follow what the screen should show.
		statusText = text;
		if( trackTitleView == null ) {
			trackTitleView = (TextView)findViewById( R.id.track_title );
		}
		if( trackTitleView != null ) {
			trackTitleView.setText( text );
		}
	}

	private void setCurrentTimeText( String text ) {
		if( currentTimeView == null ) {
			currentTimeView = (TextView)findViewById( R.id.time_current );
		}
		if( currentTimeView != null ) {
			currentTimeView.setText( text );
		}
	}

	private void setTotalTimeText( String text ) {
		if( totalTimeView == null ) {
			totalTimeView = (TextView)findViewById( R.id.time_total );
		}
		if( totalTimeView != null ) {
			totalTimeView.setText( text );
		}
	}

	private void setupTrackList() {
		if( trackList == null ) {
			return;
		}
		// The adapter is created once. Later calls swap the playlist into the existing adapter.
		if( trackList.getAdapter() == null ) {
			trackList.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audioplayer_1587710655_f6e5dea200 ) );
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
			if( adapter != null ) {
				adapter.setPlaylist( playlist );
			}
		}
		restoreListPosition();
		// Each new list gets a cache pass, which does nothing when the cache service has not
		// connected yet.
		startCacheSync();
		if( playlist != null && audioService != null ) {
			if( autoPlayTrack >= 0 ) {
				final boolean matchesPlaylist = playlist.matches( audioService.getPlaylist() );
				// && binds tighter than ||, so the track plays when the service is stopped, or
				// when it is paused on a different playlist. A service paused on this same list
				// keeps its paused track.
				if( audioService.isStopped() || audioService.isPaused() && !matchesPlaylist ) {
					playTrackAt( autoPlayTrack );
				}
				// The request is cleared whether or not it played, so it is never repeated.
				autoPlayTrack = -1;
			} else {
				if( !autoPlayPending ) {
					return;
				}
				final boolean matchesPlaylist = playlist.matches( audioService.getPlaylist() );
				if( audioService.isStopped() || audioService.isPaused() && !matchesPlaylist ) {
					playTrackAt( 0 );
				}
			}
			autoPlayPending = false;
		}
	}

	private void playTrackAt( final int pos ) {
		if( playlist != null ) {
			// The index is set before the service receives the list, so the list it gets already
			// points at the chosen track. An out-of-range position still sets the index, but the
			// adapter returns no item and nothing is sent.
			playlist.setCurrentIndex( pos );
		}
		final PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter(); 
		final AudioItem item = adapter != null ? adapter.getItem( pos ) : null;
		if( item != null && audioService != null ) {
			audioService.setPlaylist( playlist );
			audioService.retryCount = 0;
			audioService.setAutoResume( false );

			// The service supplies its own play action, and TRACK_INDEX tells it which row to
			// start.
			final Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			intent.putExtra( "com.lantavel.drake.bestsong.extra.TRACK_INDEX", pos );
			startService( intent );

			// Clearing the cached view makes setTrackTitle look it up again.
			trackTitleView = null;
			// When unbound (after onServiceDisconnected), the intent is bound again and
			// onServiceConnected refreshes the screen. When bound, the screen is refreshed now.
			if( !audioServiceBound ) {
				bindPending = true;
				bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
			} else {
				updatePlaybackUi();
			}
		}
	}

	@Override public void onDestroy() {
		if( trackInfoTask != null ) {
			// A running lookup is cancelled so its callback does not post into a destroyed screen.
			// audioService is cleared so checks against it fail from here on.
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override public void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType( this );
		if( !audioServiceBound ) {
			if( !bindPending ) {
				bindPending = true;
				// The audio service is only bound here, not started. playTrackAt and onClick start
				// it with startService when playback begins.
				final Intent intent = new Intent( "com.lantavel.drake.bestsong.audio.action.START", null, this, AudioService.class );
				intent.putExtra( "com.lantavel.drake.bestsong.extra.PLAYER_TYPE", 0 );
				bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
			}
		}
		// Start and bind the cache service; started, it goes on downloading after the screen stops.
		if( !cacheServiceBound ) {
			final Intent cacheIntent = new Intent( "com.lantavel.drake.bestsong.AudioCache.action.START", null, this, AudioCacheService.class );
			startService( cacheIntent );
			cacheServiceBound = bindService( cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE );
		}

		// Create Broadcast Receiver for Audio (background) Service
		if( audioServiceReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.lantavel.drake.bestsong.broadcast.STATE_CHANGED" );
			filter.addAction( "com.lantavel.drake.bestsong.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.lantavel.drake.bestsong.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.lantavel.drake.bestsong.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.lantavel.drake.bestsong.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();
			if( audioServiceReceiver != null ) {
				broadcastManager.registerReceiver( audioServiceReceiver, filter );
			}
		}

		if( setRingtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.lantavel.drake.bestsong.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.lantavel.drake.bestsong.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			setRingtoneReceiver = new SetRingtoneReceiver();
			if( setRingtoneReceiver != null ) {
				broadcastManager.registerReceiver( setRingtoneReceiver, filter );
			}
		}

		if( playlistManagerReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.lantavel.drake.bestsong.Audioplayer_1587710655_f6e5dea200.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.lantavel.drake.bestsong.Audioplayer_1587710655_f6e5dea200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.lantavel.drake.bestsong.Audioplayer_1587710655_f6e5dea200.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.lantavel.drake.bestsong.Audioplayer_1587710655_f6e5dea200.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.lantavel.drake.bestsong.Audioplayer_1587710655_f6e5dea200.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if( playlistManagerReceiver != null ) {
				broadcastManager.registerReceiver( playlistManagerReceiver, filter );
			}
		}

		// Runs before the service connects, so it usually shows the reset state until
		// onServiceConnected calls it again.
		updatePlaybackUi();
	}

	private boolean isPlayingCurrentPlaylist() {
		// This is the gate for nearly every screen update: the service must be bound, a list must
		// be loaded, and the two lists must match.
		return audioService != null && playlist != null && playlist.matches( audioService.getPlaylist() );
	}

	private void applyToolbarColors( int color ) {
		// -1 is the sentinel for resolving from the theme, so opaque white, whose int value is
		// also -1, always triggers the theme lookup. When no toolbar theme resolves, primaryColor
		// keeps its previous value.
		if( color == -1 ) {
			final int theme = ThemeUtils.resolveThemeResource( this, R.attr.toolbar_theme );
			if( theme != 0 ) {
				color = ThemeUtils.toSolidColor( ThemeUtils.getTitleColor( this, theme ) );
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		// secondaryColor defaults to primaryColor and is derived from the theme's title color only
		// when a toolbar theme resolves.
		secondaryColor = primaryColor;

		int theme = ThemeUtils.resolveThemeResource( this, R.attr.toolbar_theme );
		if( theme != 0 ) {
			secondaryColor = ThemeUtils.toSecondaryColor( ThemeUtils.getTitleColor( this, theme ), primaryColor );
		}

		// Transport controls, the title and the time labels take primaryColor. The shuffle and
		// repeat indicators take secondaryColor until their update methods retint them by mode.
		final ImageView playImageButton = (ImageView)findViewById( R.id.play );
		if( playImageButton != null ) {
			playImageButton.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
		}
		final ImageView pauseImageButton = (ImageView)findViewById( R.id.pause );
		if( pauseImageButton != null ) {
			pauseImageButton.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
		}
		final TextView trackTitleView = (TextView)findViewById( R.id.track_title );
		if( trackTitleView != null ) {
			trackTitleView.setTextColor( primaryColor );
		}
		final TextView currentTimeView = (TextView)findViewById( R.id.time_current );
		if( currentTimeView != null ) {
			currentTimeView.setTextColor( primaryColor );
		}
		final ImageView prevImageButton = (ImageView)findViewById( R.id.prev );
		if( prevImageButton != null ) {
			prevImageButton.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
		}
		final ImageView nextImageButton = (ImageView)findViewById( R.id.next );
		if( nextImageButton != null ) {
			nextImageButton.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
		}
		final ImageView shuffleImageView = (ImageView)findViewById( R.id.indicator_shuffle );
		if( shuffleImageView != null ) {
			shuffleImageView.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
		}
		final ImageView repeatImageView = (ImageView)findViewById( R.id.indicator_repeat );
		if( repeatImageView != null ) {
			repeatImageView.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
		}
		final TextView totalTimeView = (TextView)findViewById( R.id.time_total );
		if( totalTimeView != null ) {
			totalTimeView.setTextColor( primaryColor );
		}
	}

	@Override public void onClick( View view ) {
		if( view == null ) {
			return;
		}
		final int id = view.getId();
		if( id == R.id.play ) {
			// Play hands the loaded list to the service, replacing whatever it was playing, and
			// starts at the list's current index, or at 0 without a list.
			if( audioService != null ) {
				audioService.setPlaylist( playlist );
				audioService.retryCount = 0;
				Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
				intent.putExtra( "com.lantavel.drake.bestsong.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
				intent.putExtra( "com.lantavel.drake.bestsong.extra.PLAYER_TYPE", 0 );
				startService( intent );

				getActivityEventName();
				getActivityTitleForAnalytics();
			}
		} else if( id == R.id.pause ) {
			if( audioService != null ) {
				startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
			}
		} else if( id == R.id.stop ) {
			if( audioService != null ) {
				startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
			}
		} else if( id == R.id.prev ) {
			// When the service plays this list, it moves to the previous track itself. Otherwise
			// only the local selection moves and the rows are redrawn; no playback starts.
			if( isPlayingCurrentPlaylist() ) {
				startService( new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() ) );
			} else if( playlist != null ) {
				playlist.previous();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		} else if( id == R.id.next ) {
			if( isPlayingCurrentPlaylist() ) {
				startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
			} else if( playlist != null ) {
				playlist.next( Playlist.AdvanceReason.MANUAL );
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		} else if( id == R.id.indicator_shuffle ) {
			// Pressing the indicator toggles between SEQUENTIAL and SHUFFLE.
			if( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
			} else {
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
			}
		} else if( id == R.id.indicator_repeat ) {
			Playlist.RepeatMode repeat = getRepeatMode();
			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			switch( repeat ) {
				case OFF:
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
					break;
				case ONE_TRACK:
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
					break;
				case ALL_TRACKS:
					setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
					break;
				default:
					break;
			}
		}
	}

	@Override public void onPause() {
		super.onPause();
		// The list position and current track are written on every pause, so restoreListPosition
		// finds them after a restart.
		saveListState();
		retainingInstance = false;
	}

	@Override protected void onRestart() {
		super.onRestart();
		// Returning to a stopped screen refreshes only an expandable list. EXPANDED re-expands
		// from resources, and SAVED reloads with the 24-hour max age.
		if( playlistExpandable ) {
			AdManager.reset();
			final PlaylistStatus status = Audioplayer_1587710655_f6e5dea200_PlaylistManager.getStatus( this );
			if( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
			} else if( status == PlaylistStatus.SAVED ) {
				loadPlaylist( 1000 * 60 * 60 * 24 );
			}
		}
	}

	@Override public void onResume() {
		super.onResume();
	}

	@Override public void onStop() {
		super.onStop();

		// The list is saved only when the manager is not already saving or expanding.
		if( playlistExpandable && !Audioplayer_1587710655_f6e5dea200_PlaylistManager.isSavingOrExpanding( this ) ) {
			savePlaylist();
		}
		// A running cache pass is cancelled, and its loop stops at the next isCancelled check.
		if( cacheSyncTask != null ) {
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}

		// Unbind from Audio Service
		if( audioServiceBound || bindPending ) {
			unbindService( audioServiceConnection );
			audioServiceBound = false;
			bindPending = false;
		}
		if( cacheServiceBound ) {
			unbindService( cacheServiceConnection );
			cacheServiceBound = false;
			audioCacheService = null;
		}

		// Release any Receivers
		if( audioServiceReceiver != null ) {
			broadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}
		if( setRingtoneReceiver != null ) {
			broadcastManager.unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}
		if( playlistManagerReceiver != null ) {
			broadcastManager.unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}

		// UI Cleanup
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
		stopTimeBlink();
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	@Override protected void onUserLeaveHint() {
	}

	@Override protected void onToolbarSwatchReady( final int swatch, final int primary ) {
		// -1 means no swatch was found. The control bar then keeps its background while the colors
		// are still applied.
		if( swatch != -1 ) {
			swatchColor = swatch;
			LinearLayout controlLayout = (LinearLayout)findViewById( R.id.music_controls );
			if( controlLayout != null ) {
				controlLayout.setBackgroundColor( swatchColor );
			}
		}
		applyToolbarColors( primary );
	}

	@Override public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
	}

	private CacheSyncTask cacheSyncTask;

	/** Starts a cache pass over the list; it does nothing until the list and the cache service are there. */
	private void startCacheSync() {
		// Each call creates and starts a new task and replaces the field, which onStop uses to
		// cancel the latest pass.
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	// brings the cache states of the playlist's tracks in line with the files and the player
	final class CacheSyncTask extends AsyncTask
	{
		Audioplayer_1587710655_f6e5dea200 activity;
		@Override protected final void onCancelled() {}
		/**
		 * Runs off the main thread and reads the activity's fields directly. It returns a Boolean
		 * saying whether any cache record was changed.
		 */
		@Override protected final Object doInBackground( Object[] params ) {
			boolean changed = false;
			if( activity.playlist != null && activity.audioCacheService != null ) {
				// Both preferences are read once per pass and apply to every row.
				final boolean keepOffline = AudioPrefs.isConfirmOnDisk();
				final boolean autoDownload = AudioPrefs.isDownloadIfQueued();

				if( activity.audioService != null ) {
					final boolean isPlayingSameAsLoaded = activity.playlist.matches( activity.audioService.getPlaylist() );
					// When the service plays another list, the empty item stands in as the current
					// item, so a row is current only if sameAs matches that placeholder.
					final AudioItem currentItem = isPlayingSameAsLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.getCount(); 
					for( int i = 0; i < count && !isCancelled(); i++ ) {
						final AudioItem item = activity.playlist.getItem( i );
						if( item != null ) {
							final String uri = item.uri;
							final boolean isCurrentItem = item.sameAs( currentItem );
							if( activity.audioCacheService.isTracked( uri ) ) {
								final CacheItem cacheItem = activity.audioCacheService.getCacheItem( uri );
								// With keepOffline false, fileExists is false for every item, so
								// every complete item is marked not cached.
								if( cacheItem.complete ) {
									boolean fileExists = keepOffline &&
											activity.audioCacheService != null &&
											cacheItem.key != null &&
											cacheItem.key.length() > 0 &&
											new File( activity.audioCacheService.getFilePath( cacheItem.key ) ).exists();
									if( !fileExists ) {
										activity.audioCacheService.setCached( uri, false );
										changed = true;
									}
								} else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
									boolean fileExists = keepOffline &&
											activity.audioCacheService != null &&
											cacheItem.key != null &&
											cacheItem.key.length() > 0 &&
											new File( activity.audioCacheService.getFilePath( cacheItem.key ) ).exists();
									if( !fileExists ) {
										activity.audioCacheService.setState( uri, CacheItem.CacheState.NONE );
									} else {
										activity.audioCacheService.setCached( uri, true );
									}
									changed = true;
								}
								final CacheItem.CacheState cacheState = cacheItem.state;
								// With auto download on, queued remote files that are not live
								// streams start downloading during the pass.
								if( autoDownload && cacheState == CacheItem.CacheState.QUEUED ) {
									if( item.isRemote() && !item.type.isLiveStream() ) {
										activity.audioCacheService.download( item.uri );
									}
								} else if( cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING ) {
									// A PLAYING or STREAMING record left on a row that is no
									// longer the service's current track is set to STOPPED.
									if( !isPlayingSameAsLoaded || !isCurrentItem ) {
										activity.audioCacheService.setState( uri, CacheItem.CacheState.STOPPED );
										changed = true;
									}
								}
							}
							// The current row gets STREAMING, PLAYING or PAUSED from the live
							// service. A stopped service writes nothing for it.
							if( isPlayingSameAsLoaded && isCurrentItem ) {
								if( activity.audioService.isPlaying() ) {
									if( activity.audioService.isStreaming() ) {
										activity.audioCacheService.setState( uri, CacheItem.CacheState.STREAMING );
									} else {
										activity.audioCacheService.setState( uri, CacheItem.CacheState.PLAYING );
									}
									changed = true;
								} else if( activity.audioService.isPaused() ) {
									activity.audioCacheService.setState( uri, CacheItem.CacheState.PAUSED );
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service, only the file checks run. Player states and auto
					// downloads need the service.
					final int count = activity.playlist.getCount(); 
					for( int i = 0; i < count && !isCancelled(); i++ ) {
						final AudioItem item = activity.playlist.getItem( i );
						if( item != null ) {
							final String uri = item.uri;
							if( activity.audioCacheService.isTracked( uri ) ) {
								final CacheItem cacheItem = activity.audioCacheService.getCacheItem( uri );
								if( cacheItem.complete ) {
									boolean fileExists = keepOffline &&
											activity.audioCacheService != null &&
											cacheItem.key != null &&
											cacheItem.key.length() > 0 &&
											new File( activity.audioCacheService.getFilePath( cacheItem.key ) ).exists();
									if( !fileExists ) {
										activity.audioCacheService.setCached( uri, false );
										changed = true;
									}
								} else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
									boolean fileExists = keepOffline &&
											activity.audioCacheService != null &&
											cacheItem.key != null &&
											cacheItem.key.length() > 0 &&
											new File( activity.audioCacheService.getFilePath( cacheItem.key ) ).exists();
									if( !fileExists ) {
										activity.audioCacheService.setState( uri, CacheItem.CacheState.NONE );
									} else {
										activity.audioCacheService.setCached( uri, true );
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}
		/**
		 * Runs on the main thread. The rows are rebound only when the pass changed something and
		 * was not cancelled.
		 */
		@Override protected final void onPostExecute( Object result ) {
			final Boolean changed = (Boolean)result;
			if( !isCancelled() && changed && activity.trackList != null ) {
				final RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void loadPlaylist( long expireDelayMillis ) {
		// Nothing is returned here. PlaylistManagerReceiver is where the activity reacts to what
		// the manager broadcasts.
		final Intent intent = new Intent( "com.lantavel.drake.bestsong.Audioplayer_1587710655_f6e5dea200.PlaylistManager.action.LOAD", null, this, Audioplayer_1587710655_f6e5dea200_PlaylistManager.class );
		intent.putExtra( "com.lantavel.drake.bestsong.PlaylistManager.extra.FILENAME", "Audioplayer_1587710655_f6e5dea200_playlist.json" );
		intent.putExtra( "com.lantavel.drake.bestsong.PlaylistManager.extra.MAX_AGE_MILLISECS", expireDelayMillis );
		startService( intent );
	}

	private void savePlaylist() {
		final Intent intent = new Intent( "com.lantavel.drake.bestsong.Audioplayer_1587710655_f6e5dea200.PlaylistManager.action.SAVE", null, this, Audioplayer_1587710655_f6e5dea200_PlaylistManager.class );
		intent.putExtra( "com.lantavel.drake.bestsong.PlaylistManager.extra.FILENAME", "Audioplayer_1587710655_f6e5dea200_playlist.json" );
		// The intent carries only the file name, so the list to save is handed to the manager
		// through its static setter before the service starts.
		Audioplayer_1587710655_f6e5dea200_PlaylistManager.setCurrentPlaylist( playlist );
		startService( intent );
	}

	private void expandPlaylist() {
		// The intent is built on the application context rather than the activity.
		final Intent intent = new Intent( "com.lantavel.drake.bestsong.Audioplayer_1587710655_f6e5dea200.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1587710655_f6e5dea200_PlaylistManager.class );
		// The builder gets no tracks, only the id, load mode, modes and class name. The manager
		// receives the four resource array ids and fills the tracks itself.
		final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder( this );
		playlistBuilder.id = "Audioplayer_1587710655_f6e5dea200/playlist_1";
		playlistBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.activityClassName = getClass().getName();
		Playlist newList = playlistBuilder.build();
		Audioplayer_1587710655_f6e5dea200_PlaylistManager.setCurrentPlaylist( newList );
		intent.putExtra( "com.lantavel.drake.bestsong.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1587710655_f6e5dea200_track_files );
		intent.putExtra( "com.lantavel.drake.bestsong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1587710655_f6e5dea200_track_titles );
		intent.putExtra( "com.lantavel.drake.bestsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1587710655_f6e5dea200_track_descriptions );
		intent.putExtra( "com.lantavel.drake.bestsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1587710655_f6e5dea200_track_types );
		intent.putExtra( "com.lantavel.drake.bestsong.PlaylistManager.extra.FILENAME", "Audioplayer_1587710655_f6e5dea200_playlist.json" );
		// This asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED
		// handler does not save.
		intent.putExtra( "com.lantavel.drake.bestsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( intent );
		startRefreshAnimation();
	}

	@Override public final void onItemClick( int pos ) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if( pos < 0 ) {
			return;
		}
		playTrackAt( pos );
		getActivityEventName();
		getActivityTitleForAnalytics();
	}

	@Override public final void onCreateItemContextMenu( ContextMenu menu, int pos ) {
		// Every entry uses the row position as its item id and the action as its group id, and
		// onContextItemSelected decodes both. An invalid position produces an empty menu.
		if( playlist != null ) {
			if( playlist.isValidIndex( pos ) ) {
				final AudioItem item = playlist.getItem( pos );
				if( item != null ) {
					menu.setHeaderTitle( item.title );
					menu.add( ITEM_INFO_GROUP_ID, pos, Menu.NONE, R.string.audio_context_menu_track_info );
				} else {
					menu.setHeaderTitle( R.string.audio_context_menu_title );
				}
				// The ringtone entry also requires telephony, so devices without a phone radio
				// never see it.
				if( ringtoneEnabled && isPhoneAvailable() ) {
					menu.add( RINGTONE_GROUP_ID, pos, Menu.NONE, R.string.audio_context_menu_ringtone );
				}
				if( notificationEnabled ) {
					menu.add( NOTIFICATION_SOUND_GROUP_ID, pos, Menu.NONE, R.string.audio_context_menu_notification_sound );
				}
				if( alarmEnabled ) {
					menu.add( ALARM_SOUND_GROUP_ID, pos, Menu.NONE, R.string.audio_context_menu_alarm_sound );
				}
				if( shareEnabled ) {
					menu.add( SHARE_TRACK_GROUP_ID, pos, Menu.NONE, R.string.audio_context_menu_share );
				}
				// The cache commands follow the track's record: a running download can be
				// cancelled, a cached track deleted, and any other remote file that is not a live
				// stream downloaded.
				final CacheItem cacheItem = audioCacheService != null && item != null ? audioCacheService.getCacheItem( item.uri ) : CacheItem.empty();
				if( cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING ) {
					menu.add( TRACK_CANCEL_DOWNLOAD_GROUP_ID, pos, Menu.NONE, R.string.audio_context_menu_cancel_download );
				} else if( cacheItem.complete ) {
					menu.add( TRACK_DELETE_GROUP_ID, pos, Menu.NONE, R.string.audio_context_menu_delete_from_cache );
				} else if( item != null && item.isRemote() && !item.type.isLiveStream() ) {
					menu.add( TRACK_CACHE_GROUP_ID, pos, Menu.NONE, R.string.audio_context_menu_download_and_play );
					menu.add( TRACK_DOWNLOAD_GROUP_ID, pos, Menu.NONE, R.string.audio_context_menu_download );
				}
				menu.add( PLAY_TRACK_FROM_CONTEXT_GROUP_ID, pos, Menu.NONE, R.string.audio_context_menu_select );
				menu.add( PLAY_TRACK_GROUP_ID, pos, Menu.NONE, R.string.audio_context_menu_select_and_play );
				// Pause and stop act on the row the service is playing; the bookmark of another row
				// needs the cache service.
				final boolean isCurrentTrack = isPlayingCurrentPlaylist() && playlist.isCurrentIndex( pos );
				if( isCurrentTrack ) {
					menu.add( TRACK_PAUSE_GROUP_ID, pos, Menu.NONE, R.string.audio_context_menu_play_pause );
					menu.add( TRACK_STOP_GROUP_ID, pos, Menu.NONE, R.string.audio_context_menu_stop );
				}
				// Resetting progress is offered for the current track, or for any row when both
				// services are connected.
				if( isCurrentTrack || audioService != null && audioCacheService != null ) {
					menu.add( TRACK_BOOKMARK_GROUP_ID, pos, Menu.NONE, R.string.audio_context_menu_reset_progress );
				}
			}
		}
	}

	@Override public boolean onPrepareOptionsMenu( Menu menu ) {
		MenuItem menuItem = menu.findItem( R.id.shuffle_mode );
		if( menuItem != null ) {
			SubMenu submenu = menuItem.getSubMenu();
			if( submenu != null ) {
				// The submenu entry for the stored mode is checked, so the menu agrees with the
				// indicators.
				MenuItem checkedItem = submenu.findItem( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
				if( checkedItem != null ) {
					checkedItem.setChecked( true );
				}
			}
		}
		menuItem = menu.findItem( R.id.repeat_mode );
		if( menuItem != null ) {
			SubMenu submenu = menuItem.getSubMenu();
			if( submenu != null ) {
				Playlist.RepeatMode repeat = getRepeatMode();
				int modeId = R.id.repeat_mode_off;
				// An unlisted repeat mode keeps repeat_mode_off checked.
				switch( repeat ) {
					case OFF: modeId = R.id.repeat_mode_off; break;
					case ONE_TRACK: modeId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: modeId = R.id.repeat_mode_all; break;
				}
				MenuItem checkedItem = submenu.findItem( modeId );
				if( checkedItem != null ) {
					checkedItem.setChecked( true );
				}
			}
		}	
		return super.onPrepareOptionsMenu( menu );
	}

	@Override public boolean onCreateOptionsMenu( Menu menu ) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );
	
		if( !shareActionEnabled ) {
			menu.removeItem( R.id.share );
		} else {
			MenuItem item = menu.findItem( R.id.share );
			if( item != null ) {
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
			}
			if( item != null ) {
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				item.setIcon( R.drawable.ic_share_black_24dp );
			}
		}

		// The refresh item exists only for expandable lists. Keeping a reference lets
		// startRefreshAnimation and stopRefreshAnimation expand and collapse its action view.
		if( needRefreshAction ) {
			refreshMenuItem = menu.findItem( R.id.refresh );
			// An animation requested before the menu existed is started now.
			if( progressPending ) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}
		return super.onCreateOptionsMenu( inflater, menu, false );
	}

	@Override public boolean onOptionsItemSelected( MenuItem item ) {
		boolean handled = false;
		switch( item.getItemId() ) {
			case R.id.goto_current_track: {
					// Only a toast is shown.
					Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
					handled = true;
				}
				break;
			case R.id.refresh: {
					// save current list position
					saveListState();

					expandPlaylist();

					getActivityEventName();
					getActivityTitleForAnalytics();

					handled = true;
				}
				break;
			case R.id.stop:
				if( audioService != null ) {
					startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
				}
				handled = true;
				break;
			case R.id.share: {
					String shareText = "";
					// The service's current item is shared even when the service plays another
					// playlist. The text is the listening_to phrase with the title, followed by
					// the URI when shouldShareUri allows it.
					if( audioService != null && audioService.hasCurrentItem() ) {
						final String itemTitle = audioService.getNowPlayingText();
						if( itemTitle != null && itemTitle.length() > 0 && !itemTitle.equals( getString( R.string.no_track ) ) ) {
							shareText = getString( R.string.listening_to, itemTitle );
						}
						final AudioItem currentItem = audioService.getCurrentItem();
						if( currentItem != null && currentItem.shouldShareUri() ) {
							if( shareText.length() > 0 ) {
								shareText += " ";
							}
							shareText += currentItem.uri;
						}
					} else if( playlist != null && playlist.getCurrentIndex() != -1 ) {
						final AudioItem currentItem = playlist.getCurrentItem();
						shareText = getTrackDescription( currentItem );
					}
					// With no usable text, the app's name goes into the listening_to phrase.
					if( shareText.length() == 0 ) {
						shareText = getString( R.string.listening_to, ResourceUtils.getAppName( this, themeIndex ) );
					}
					Intent intent = new Intent( android.content.Intent.ACTION_SEND );
					intent.setType( "text/plain" );
					intent.putExtra( android.content.Intent.EXTRA_TEXT, shareText );
					startActivity( intent );
					handled = true;
				}
				break;
			// The shuffle items leave handled false, so the base activity also receives them after
			// the mode is set.
			case R.id.shuffle_mode_on:
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				break;
			case R.id.repeat_mode_off:
				// The repeat items are handled only with a playlist. Without one they fall through
				// to the base activity.
				if( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					handled = true;
				}
				break;
		}
		if( !handled ) {
			handled = super.onOptionsItemSelected( item );
		}
		return handled;
	}

	private void restoreListPosition() {
		final SharedPreferences pref = getPreferences( Context.MODE_PRIVATE );
		if( pref != null ) {
			// The index comes from the activity's own preference file, with a default of row 0.
			final int listIndex = pref.getInt( "listIndex", 0 );
			if( layoutManager != null ) {
				layoutManager.scrollToPosition( listIndex );
			}
		}
	}

	private void saveListState() {
		if( layoutManager != null ) {
			// The first completely visible row is saved. NO_POSITION, for example with an empty
			// list, is stored as 0.
			int itemPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if( itemPos == RecyclerView.NO_POSITION ) {
				itemPos = 0;
			}
			SharedPreferences pref = getPreferences( Context.MODE_PRIVATE );
			if( pref != null ) {
				SharedPreferences.Editor editor = pref.edit();
				if( editor != null ) {
					editor.putInt( "listIndex", itemPos );
					// The player state name and current index are stored together with the scroll
					// position.
					if( playlist != null ) {
						editor.putString( "playerState", playlist.playerState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					editor.commit();
				}
			}
		}
	}

	private String getTrackDescription( AudioItem item ) {
		String text = "";
		if( item != null ) {
			String title = item.title;
			if( title != null && title.length() > 0 ) {
				final String artist = item.artist;
				final String album = item.album;
				// The third detail is read from item.genre.
				final String year = item.genre;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				// Only non-empty details are shown, joined by ", " inside parentheses. For
				// example, title Song, artist A, no album and year 2001 give "Song (A, 2001)".
				// Title Song with only an album B gives "Song (B)".
				if( hasArtist || hasAlbum || hasYear ) {
					String details = title + " (";
					if( hasArtist ) {
						details += artist;
						if( hasAlbum ) {
							details += ", " + album;
						}
						if( hasYear ) {
							details += ", " + year;
						}
					} else if( hasAlbum ) {
						details += album;
						if( hasYear ) {
							details += ", " + year;
						}
					} else if( hasYear ) {
						details += year;
					}
					title = details + ")";
				}
				// The URI is appended after a space when shouldShareUri allows it. An item without
				// a title falls back to its URI, and a null item yields the phrase with empty
				// text.
				text = item.shouldShareUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else if( item.uri != null && item.uri.length() > 0 ) {
				text = item.uri;
			}
		}
		return getString( R.string.listening_to, text );
	}

	void showTrackInfo( final AudioItem item, final TrackMetadata metadata ) {
		// The task and the pending item are cleared at once, so a later save does not restart the
		// lookup. The dialog work is posted to the main-thread handler, whatever thread calls
		// this.
		trackInfoTask = null;
		trackInfoItem = null;
		if( handler != null ) {
			handler.post( new Runnable() {
				@Override public void run() {
					// The progress dialog is removed rather than dismissed, so the next lookup
					// builds a fresh one.
					removeDialog( TRACK_INFO_PROGRESS_DIALOG );
					setTrackInfo( item, metadata );
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( TRACK_INFO_DIALOG );
					isDifferentFromLast( item.uri );
				}
			} );
		}
	}

	private void setTrackInfo( AudioItem item, TrackMetadata metadata ) {
		String shoutcastText;
		// Metadata is compared by reference with TrackMetadata.empty(), so only a real result adds
		// the stream title and the stream statistics.
		if( metadata != null && metadata != TrackMetadata.empty() ) {
			final String newline = System.getProperty( "line.separator" );
			// A non-empty stream title is placed below the item title after one blank line.
			trackInfoTitle = metadata.getStreamTitle().length() > 0 ? item.title + newline + newline + metadata.getStreamTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append( getString( metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) ).append( newline )
					.append( getString( R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners ) ).append( newline )
					.append( getString( R.string.metadata_peak_listeners, metadata.peakListeners ) ).append( newline )
					.append( getString( R.string.metadata_max_listeners, metadata.maxListeners ) ).append( newline )
					.append( getString( R.string.metadata_bitrate, metadata.bitrate ) ).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are always cleared here, so onPrepareDialog hides those three
		// rows for every track shown this way.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * First step of a finished lookup, after dialog 3 is removed: the task is done, so there is
	 * nothing left for the progress dialog's cancel or onDestroy to stop.
	 */
	void clearTrackInfoTask() {
		trackInfoTask = null;
	}

	/**
	 * Second step, after the track info fields are filled: the new dialog starts scrolled to the
	 * top.
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Third step: no lookup is pending any more, so onSaveInstanceState does not save one and a
	 * recreated screen does not start it again.
	 */
	void clearPendingTrackItem() {
		trackInfoItem = null;
	}

	/**
	 * Managed dialogs are created once per id and reused by showDialog until removeDialog.
	 * onPrepareDialog refills them on every show.
	 */
	@Override protected Dialog onCreateDialog( int id ) {
		Dialog dialog;
		switch( id ) {
			case TRACK_INFO_DIALOG:
				LayoutInflater inflater = LayoutInflater.from( this );
				// The inflated view is kept so that onSaveInstanceState can read the scroll offset
				// and onPrepareDialog can fill the rows.
				trackInfoView = inflater.inflate( R.layout.audio_track_info, null );
				android.support.v7.app.AlertDialog.Builder trackInfoBuilder = new android.support.v7.app.AlertDialog.Builder( this )
						.setView( trackInfoView )
						.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override public void onClick( DialogInterface dialogInterface, int i ) {
								showingTrackInfo = false;
							}
						} )
						.setOnCancelListener( new DialogInterface.OnCancelListener() {
							@Override public void onCancel( DialogInterface dialogInterface ) {
								showingTrackInfo = false;
							}
						} );
				dialog = trackInfoBuilder.create();
				break;
			case TRACK_INFO_PROGRESS_DIALOG:
				final ProgressDialog progressDialog = new ProgressDialog( this );
				dialog = progressDialog;
				progressDialog.setMessage( getString( R.string.getting_track_info ) );
				progressDialog.setIndeterminate( true );
				progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override public void onCancel( DialogInterface dialog ) {
						// When the task has already finished and been cleared, cancelling only
						// dismisses the dialog, without removing it.
						if( trackInfoTask != null ) {
							trackInfoTask.cancel( true );
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog( TRACK_INFO_PROGRESS_DIALOG );
						}
					}
				} );
				break;
			default:
				dialog = super.onCreateDialog( id );
				break;
		}
		return dialog;
	}

	@Override protected void onPrepareDialog( int id, Dialog dialog ) {
		super.onPrepareDialog( id, dialog );
		switch( id ) {
			case TRACK_INFO_DIALOG:
				// Each section is hidden when its text is empty, with heading, separator line and
				// text together. The title alone falls back to the track_has_no_title text.
				if( showingTrackInfo && trackInfoView != null ) {
					String text;
					TextView textView;
					View headingView;
					View lineView;
					textView = (TextView)trackInfoView.findViewById( R.id.title_text );
					if( textView != null ) {
						text = trackInfoTitle == null || trackInfoTitle.length() == 0 ?
								getString( R.string.track_has_no_title ) : trackInfoTitle;
						textView.setText( text );
					}
					headingView = trackInfoView.findViewById( R.id.artist_heading );
					lineView = trackInfoView.findViewById( R.id.artist_line );
					textView = (TextView)trackInfoView.findViewById( R.id.artist_text );
					if( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
						if( headingView != null ) headingView.setVisibility( View.VISIBLE );
						if( lineView != null ) lineView.setVisibility( View.VISIBLE );
						if( textView != null ) {
							textView.setText( trackInfoArtist );
							textView.setVisibility( View.VISIBLE );
						}
					} else {
						if( headingView != null ) headingView.setVisibility( View.GONE );
						if( lineView != null ) lineView.setVisibility( View.GONE );
						if( textView != null ) textView.setVisibility( View.GONE );
					}
					headingView = trackInfoView.findViewById( R.id.album_heading );
					lineView = trackInfoView.findViewById( R.id.album_line );
					textView = (TextView)trackInfoView.findViewById( R.id.album_text );
					if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
						if( headingView != null ) headingView.setVisibility( View.VISIBLE );
						if( lineView != null ) lineView.setVisibility( View.VISIBLE );
						if( textView != null ) {
							textView.setText( trackInfoAlbum );
							textView.setVisibility( View.VISIBLE );
						}
					} else {
						if( headingView != null ) headingView.setVisibility( View.GONE );
						if( lineView != null ) lineView.setVisibility( View.GONE );
						if( textView != null ) textView.setVisibility( View.GONE );
					}
					headingView = trackInfoView.findViewById( R.id.year_heading );
					lineView = trackInfoView.findViewById( R.id.year_line );
					textView = (TextView)trackInfoView.findViewById( R.id.year_text );
					if( trackInfoYear != null && trackInfoYear.length() > 0 ) {
						if( headingView != null ) headingView.setVisibility( View.VISIBLE );
						if( lineView != null ) lineView.setVisibility( View.VISIBLE );
						if( textView != null ) {
							textView.setText( trackInfoYear );
							textView.setVisibility( View.VISIBLE );
						}
					} else {
						if( headingView != null ) headingView.setVisibility( View.GONE );
						if( lineView != null ) lineView.setVisibility( View.GONE );
						if( textView != null ) textView.setVisibility( View.GONE );
					}
					headingView = trackInfoView.findViewById( R.id.shoutcast_heading );
					lineView = trackInfoView.findViewById( R.id.shoutcast_line );
					textView = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
					if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
						if( headingView != null ) headingView.setVisibility( View.VISIBLE );
						if( lineView != null ) lineView.setVisibility( View.VISIBLE );
						if( textView != null ) {
							textView.setText( trackInfoShoutcast );
							textView.setVisibility( View.VISIBLE );
						}
					} else {
						if( headingView != null ) headingView.setVisibility( View.GONE );
						if( lineView != null ) lineView.setVisibility( View.GONE );
						if( textView != null ) textView.setVisibility( View.GONE );
					}
					headingView = trackInfoView.findViewById( R.id.description_heading );
					lineView = trackInfoView.findViewById( R.id.description_line );
					textView = (TextView)trackInfoView.findViewById( R.id.description_text );
					if( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
						if( headingView != null ) headingView.setVisibility( View.VISIBLE );
						if( lineView != null ) lineView.setVisibility( View.VISIBLE );
						if( textView != null ) {
							textView.setText( trackInfoDescription );
							textView.setVisibility( View.VISIBLE );
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
							if( scrollView != null ) {
								// The saved scroll offset is applied after layout by posting to
								// the scroll view. This happens only when the description row is
								// shown.
								scrollView.post( new Runnable() {
									@Override public void run() {
										scrollView.scrollTo( 0, trackInfoScrollY );
									}
								} );
							}
						}
					} else {
						if( headingView != null ) headingView.setVisibility( View.GONE );
						if( lineView != null ) lineView.setVisibility( View.GONE );
						if( textView != null ) textView.setVisibility( View.GONE );
					}
				}
		   		break;
			case TRACK_INFO_PROGRESS_DIALOG:
				// The lookup starts whenever the progress dialog is prepared with a pending item.
				if( trackInfoItem != null ) {
					final AudioItem item = trackInfoItem;

					if( item.type.isLiveStream() ) {
						// A live stream is resolved only when its URI differs from lastBadStreamUri.
						// Otherwise the dialog opens without metadata.
						if( isDifferentFromLast( item.uri ) ) {
							trackInfoItem = item;
							final AudioResolver.ResolveCallback resolverCallback = new Audioplayer_1587710655_f6e5dea200_TrackInfoResolveCallback( this, item );
							final AudioResolver resolver = new AudioResolver( resolverCallback );
							trackInfoTask = resolver;
							resolver.execute( item.uri );
						} else {
							showTrackInfo( item, TrackMetadata.empty() );
						}
						return;
					}

					trackInfoItem = item;
					final MetadataCallback callback = new Audioplayer_1587710655_f6e5dea200_TrackInfoMetadataCallback( this, item );

					if( item.isAsset() ) {
						final AssetTagTask assetInfoTask = new AssetTagTask( callback );
						trackInfoTask = assetInfoTask;
						try {
							final String baseName = item.uri;
							// The asset path is the playlist folder plus "/" plus the item URI.
							// For example, folder "tracks" and URI "a.mp3" give "tracks/a.mp3",
							// and an empty or null folder gives "a.mp3". Without a playlist,
							// Playlist.ASSET_FOLDER is used.
							final String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
							final String uri = folder != null && !"".equals( folder ) ? folder + "/" + baseName : baseName;
							final AssetFileDescriptor fileDescriptor = getAssets().openFd( uri );
							assetInfoTask.execute( fileDescriptor );
						} catch( IOException e ) {
							e.printStackTrace();
							// When opening the asset fails, the pending lookup is cleared. The
							// item runnable is posted and a toast tells the user the metadata
							// could not be read.
							trackInfoTask = null;
							trackInfoItem = null;
							if( handler != null ) {
								handler.post( new Audioplayer_1587710655_f6e5dea200_TrackInfoItemRunnable( this, item ) );
								Toast.makeText( Audioplayer_1587710655_f6e5dea200.this, R.string.error_could_not_read_audio_file_metadata, Toast.LENGTH_LONG ).show();
							}
						}
					} else {
						// Items that are not assets are read through FileTagTask using their URI.
						final FileTagTask fileTask = new FileTagTask( callback );
						trackInfoTask = fileTask;
						fileTask.execute( item.uri );
					}
				} else {
					if( handler != null ) {
						// Without a pending item, the failure runnable is posted instead of
						// starting a lookup.
						handler.post( new Audioplayer_1587710655_f6e5dea200_TrackInfoFailedRunnable( this ) );
					}
				}
				break;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override public void onReceive( Context context, Intent intent ) {
			final String action = intent.getAction();
			if( !"com.lantavel.drake.bestsong.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
				"com.lantavel.drake.bestsong.SetRingtoneService.ERROR".equals( action );
			}
		}
	}

	private boolean isPhoneAvailable() {
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
		// A missing telephony manager counts as a phone being available. Only PHONE_TYPE_NONE
		// reports that there is none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Before Android M (API 23) this is always true. From M on, the app must hold the
		// write-settings grant reported by Settings.System.canWrite.
		int sdk = Build.VERSION.SDK_INT;
		if( sdk >= Build.VERSION_CODES.M ) {
			result = Settings.System.canWrite( this );
		}
		return result;
	}

	private void setAsSoundWithPermission( int type, int position ) {
		// The request is remembered first, so both the rationale dialog and the permission
		// callback know which sound and row to set.
		pendingRequestCode = type;
		pendingTrackIndex = position;
		if( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
			// When a rationale is due, the user confirms in a dialog before the system request.
			// Otherwise the request is made at once. In both cases the request code is the group
			// id (1, 2 or 3).
			if( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
				showConfirmDialog(
						getString( R.string.file_save_permission_request ),
						new DialogInterface.OnClickListener() {
							@Override public void onClick( DialogInterface dialog, int id ) {
								switch( id ) {
									case Dialog.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									case Dialog.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions( Audioplayer_1587710655_f6e5dea200.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode );
										break;
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override public void onCancel( DialogInterface dialogInterface ) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type );
			}
			return;
		}
		// With storage permission held, the sound is set immediately and the pending request is
		// cleared.
		switch( type ) {
			case RINGTONE_GROUP_ID:
				setTrackAs( position, RingtoneManager.TYPE_RINGTONE );
				break;
			case NOTIFICATION_SOUND_GROUP_ID:
				setTrackAs( position, RingtoneManager.TYPE_NOTIFICATION );
				break;
			case ALARM_SOUND_GROUP_ID:
				setTrackAs( position, RingtoneManager.TYPE_ALARM );
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
		// The request codes are the group ids passed by setAsSoundWithPermission. A denied or
		// empty result sets nothing, and the pending values are cleared in every case.
		switch( requestCode ) {
			case RINGTONE_GROUP_ID:
				if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					setTrackAs( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
				}
				break;
			case NOTIFICATION_SOUND_GROUP_ID:
				if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					setTrackAs( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;
			case ALARM_SOUND_GROUP_ID:
				if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					setTrackAs( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
				}
				break;
			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@SuppressWarnings( "deprecation" )
	@Override public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		switch( requestCode ) {
			case WRITE_SETTINGS_PERMISSION_GRANT: {
					// The decision rests on canWriteSettings, not on resultCode. When writing is
					// now allowed, the pending request resumes and may still ask for storage
					// permission.
					if( canWriteSettings() ) {
						if( pendingRequestCode != -1 && pendingTrackIndex != -1 ) {
							setAsSoundWithPermission( pendingRequestCode, pendingTrackIndex );
						}
					} else {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
					break;
				}
		}
		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override public boolean onContextItemSelected( MenuItem item ) {
		boolean handled = false;
		// The item id is the row position that onCreateItemContextMenu set. The group id selects
		// the action.
		final int position = item.getItemId();
		// -1 is not a row id set by onCreateItemContextMenu, so such items go to the superclass.
		if( position == -1 ) {
			return super.onContextItemSelected( item );
		}
		switch( item.getGroupId() ) {
			case ITEM_INFO_GROUP_ID: {
					if( playlist != null ) {
						final AudioItem audioItem = playlist.getItem( position );
						if( audioItem != null ) {
							trackInfoItem = audioItem;
							showDialog( TRACK_INFO_PROGRESS_DIALOG );
						}
					}
					handled = true;
				}
				break;
			case RINGTONE_GROUP_ID: {
					if( ringtoneEnabled ) {
						// Without the write-settings grant, the user is first sent to the system
						// settings screen. The request resumes in onActivityResult.
						if( canWriteSettings() ) {
							setAsSoundWithPermission( RINGTONE_GROUP_ID, position );
						} else {
							requestWriteSettingsAccess( RINGTONE_GROUP_ID, position );
						}
					}
					handled = true;
				}
				break;
			case NOTIFICATION_SOUND_GROUP_ID: {
					if( notificationEnabled ) {
						if( canWriteSettings() ) {
							setAsSoundWithPermission( NOTIFICATION_SOUND_GROUP_ID, position );
						} else {
							requestWriteSettingsAccess( NOTIFICATION_SOUND_GROUP_ID, position );
						}
					}
					handled = true;
				}
				break;
			case ALARM_SOUND_GROUP_ID: {
					if( alarmEnabled ) {
						if( canWriteSettings() ) {
							setAsSoundWithPermission( ALARM_SOUND_GROUP_ID, position );
						} else {
							requestWriteSettingsAccess( ALARM_SOUND_GROUP_ID, position );
						}
					}
					handled = true;
				}
				break;
			case SHARE_TRACK_GROUP_ID: {
					if( shareEnabled ) {
						Intent intent = null;
						if( playlist != null ) {
							final AudioItem audioItem = playlist.getItem( position );
							if( audioItem != null ) {
								String shareText = getTrackDescription( audioItem );
								if( shareText.length() == 0 ) {
									shareText = getString( R.string.listening_to, ResourceUtils.getAppName( this, themeIndex ) );
								}
								intent = new Intent( android.content.Intent.ACTION_SEND );
								intent.setType( "text/plain" );
								intent.putExtra( android.content.Intent.EXTRA_TEXT, shareText );
							} else {
								Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
							}
						} else {
							Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
						}
						if( intent != null ) {
							startActivity( intent );
						}
					}
					handled = true;
				}
				break;
			case PLAY_TRACK_GROUP_ID:
			case PLAY_TRACK_FROM_CONTEXT_GROUP_ID: {
					playTrackAt( position );
					getActivityEventName();
					getActivityTitleForAnalytics();
					handled = true;
				}
				break;
			case TRACK_PAUSE_GROUP_ID: {
					if( audioService != null && playlist != null ) {
						// Pause and stop act only when the row is the service's current track in a
						// matching list. Other rows are consumed without effect.
						final boolean matchesPlaylist = playlist.matches( audioService.getPlaylist() );
						final boolean isCurrentTrack = matchesPlaylist && playlist.isCurrentIndex( position );
						if( isCurrentTrack ) {
							audioService.retryCount = 0;
							audioService.setAutoResume( false );
							final Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
							startService( intent );
						}
					}
					handled = true;
				}
				break;
			case TRACK_STOP_GROUP_ID: {
					if( audioService != null && playlist != null ) {
						final boolean matchesPlaylist = playlist.matches( audioService.getPlaylist() );
						final boolean isCurrentTrack = matchesPlaylist && playlist.isCurrentIndex( position );
						if( isCurrentTrack ) {
							audioService.retryCount = 0;
							audioService.setAutoResume( false );
							final Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
							startService( intent );
						}
					}
					handled = true;
				}
				break;
			case TRACK_BOOKMARK_GROUP_ID: {
					if( audioService != null && playlist != null ) {
						boolean changed = false;
						final boolean matchesPlaylist = playlist.matches( audioService.getPlaylist() );
						final boolean isCurrentTrack = matchesPlaylist && playlist.isCurrentIndex( position );
						// For the current track, playback seeks to 0 and any stored progress is
						// reset. For another row, only the stored progress keyed by getTrackKey is
						// reset, and that needs the cache service.
						if( isCurrentTrack ) {
							audioService.retryCount = 0;
							audioService.setAutoResume( false );
							audioService.seekTo( 0 );
							if( audioCacheService != null ) {
								audioCacheService.setProgress( playlist.getTrackKey( position ), 0 );
							}
							changed = true;
						} else if( audioCacheService != null ) {
							audioCacheService.setProgress( playlist.getTrackKey( position ), 0 );
							changed = true;
						}
						if( changed ) {
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if( adapter != null ) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
				}
				break;
			case TRACK_DOWNLOAD_GROUP_ID: {
					if( playlist != null ) {
						final AudioItem audioItem = playlist.getItem( position );
						if( audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream() ) {
							Intent downloadIntent;
							// Without a bound cache service, the download is sent as an intent
							// with AUTOPLAY false. Otherwise the service is called directly.
							if( audioCacheService == null ) {
								downloadIntent = new Intent( "com.lantavel.drake.bestsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
								downloadIntent.putExtra( "com.lantavel.drake.bestsong.extra.FROM_URI", audioItem.uri );
								downloadIntent.putExtra( "com.lantavel.drake.bestsong.extra.AUTOPLAY", false );
								startService( downloadIntent );
							} else {
								audioCacheService.download( audioItem.uri );
							}
						}
					}
					handled = true;
				}
				break;
			case TRACK_CANCEL_DOWNLOAD_GROUP_ID: {
					if( playlist != null && audioCacheService != null ) {
						final AudioItem audioItem = playlist.getItem( position );
						if( audioItem != null ) {
							audioCacheService.cancelDownload( audioItem.uri );
						}
					}
					handled = true;
				}
				break;
			case TRACK_DELETE_GROUP_ID: {
					if( playlist != null ) {
						final AudioItem audioItem = playlist.getItem( position );
						if( audioItem != null ) {
							Intent deleteIntent;
							// Deletion follows the same split: an intent without a bound cache
							// service, a direct call with one.
							if( audioCacheService == null ) {
								deleteIntent = new Intent( "com.lantavel.drake.bestsong.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
								deleteIntent.putExtra( "com.lantavel.drake.bestsong.extra.FROM_URI", audioItem.uri );
								startService( deleteIntent );
							} else {
								audioCacheService.deleteCache( audioItem.uri );
							}
						}
					}
					handled = true;
				}
				break;
			case TRACK_CACHE_GROUP_ID: {
					if( playlist != null ) {
						final AudioItem audioItem = playlist.getItem( position );
						if( audioItem != null && audioItem.isRemote() ) {
							if( !audioItem.type.isLiveStream() ) {
								// The id is used as the PendingIntent request code. Distinct
								// request codes keep this PendingIntent from being matched with an
								// earlier one for another track.
								final int notificationId = NotificationIds.nextId();

								// Set up play intent
								final Playlist playlist = this.playlist;
								final String title = audioItem.title;
								final Intent playIntent = new Intent( "com.lantavel.drake.bestsong.audio.action.PLAY", null, this, AudioService.class );
								playIntent.putExtra( "com.lantavel.drake.bestsong.extra.TRACK_INDEX", position );
								playIntent.putExtra( "com.lantavel.drake.bestsong.extra.PLAYER_TYPE", 0 );
								if( playlist != null ) {
									playIntent.putExtra( "com.lantavel.drake.bestsong.extra.PLAYLIST_ID", playlist.id );
								}
								// The play intent carries the playlist id, the manager prefix and
								// a nested PendingIntent that loads the saved playlist file, so
								// the service can start the right track once the download
								// completes.
								playIntent.putExtra( "com.lantavel.drake.bestsong.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1587710655_f6e5dea200_PlaylistManager.getActionPrefix() );
								if( title != null && !title.isEmpty() ) {
									playIntent.putExtra( "com.lantavel.drake.bestsong.extra.TITLE", title );
								}
								final Intent loadIntent = Audioplayer_1587710655_f6e5dea200_PlaylistManager.createLoadIntent( this, "Audioplayer_1587710655_f6e5dea200_playlist.json" );
								playIntent.putExtra( "com.lantavel.drake.bestsong.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, NotificationIds.nextId(), loadIntent, 0 ) );
								final PendingIntent pendingIntent = PendingIntent.getService( this, notificationId, playIntent, 0 );

								// Without a PendingIntent, no download starts and a toast reports
								// that the audio service could not be started.
								if( pendingIntent != null ) {
									Intent downloadIntent;
									if( audioCacheService == null ) {
										downloadIntent = new Intent( "com.lantavel.drake.bestsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
										downloadIntent.putExtra( "com.lantavel.drake.bestsong.extra.FROM_URI", audioItem.uri );
										downloadIntent.putExtra( "com.lantavel.drake.bestsong.extra.AUTOPLAY", true );
										downloadIntent.putExtra( "com.lantavel.drake.bestsong.extra.AUTOPLAY_INTENT", pendingIntent );
										startService( downloadIntent );
									} else {
										audioCacheService.downloadFile( audioItem.uri, false, true, pendingIntent );
									}
									getActivityEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
								}
							}
						}
					}
					handled = true;
				}
				break;
		}
		if( !handled ) {
			handled = super.onContextItemSelected( item );
		}
		return handled;
	}

	private String getSoundTypeName( int type ) {
		int stringId;
		// Only the three RingtoneManager types are accepted. Any other value throws
		// IllegalArgumentException.
		switch( type ) {
			case RingtoneManager.TYPE_RINGTONE: stringId = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: stringId = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: stringId = R.string.alarm_sound; break;
			default: throw new IllegalArgumentException( "Invalid type: " + type );
		}
		return getString( stringId );
	}

	private void requestWriteSettingsAccess( final int requestCode, final int position ) {
		// The request is remembered before the dialog, because the answer arrives later in
		// onActivityResult.
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;

		final String message = getString( R.string.write_settings_permission_request );
		final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override public void onClick( DialogInterface dialog, int id ) {
				switch( id ) {
					case Dialog.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					case Dialog.BUTTON_POSITIVE: {
							Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
							intent.setData( Uri.parse( "package:com.lantavel.drake.bestsong" ) );
							// The system write-settings screen opens for this package. Its result
							// returns with WRITE_SETTINGS_PERMISSION_GRANT as the request code.
							startActivityForResult( intent, WRITE_SETTINGS_PERMISSION_GRANT );
						}
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override public void onCancel( DialogInterface dialogInterface ) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog( message, clickListener, cancelListener );
	}

	private void showConfirmDialog( String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener ) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder( this );
		// One listener serves both buttons and tells them apart by the button id it receives. Back
		// or an outside tap goes to the cancel listener.
		builder.setMessage( message )
				.setPositiveButton( android.R.string.ok, clickListener )
				.setNegativeButton( android.R.string.cancel, clickListener )
				.setOnCancelListener( cancelListener )
				.create()
				.show();
	}

	private void setTrackAs( int position, int type ) {
		// The checks run in order: external storage, a playlist, a valid row, not a live stream,
		// and a phone for ringtones only. The first failure shows its toast and returns.
		final boolean isExternalStorageMounted = isExternalStorageMounted();
		if( !isExternalStorageMounted ) {
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( type ) ), Toast.LENGTH_LONG ).show();
			return;
		}
		if( playlist == null ) {
			Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			return;
		}
		AudioItem item = playlist.isValidIndex( position ) ? playlist.getItem( position ) : null;
		if( item == null ) {
			Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
			return;
		}
		if( item.type.isLiveStream() ) {
			Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeName( type ) ), Toast.LENGTH_LONG ).show();
			return;
		}
		final boolean isPhoneAvailable = isPhoneAvailable();
		if( !isPhoneAvailable && type == RingtoneManager.TYPE_RINGTONE ) {
			Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
			return;
		}
		// The item, the playlist folder and the sound type go to SetRingtoneService, which carries
		// out the change.
		final Intent ringtoneIntent = new Intent( this, SetRingtoneService.class );
		ringtoneIntent.putExtra( "com.lantavel.drake.bestsong.SetRingtoneService.AUDIO_ITEM", item );
		ringtoneIntent.putExtra( "com.lantavel.drake.bestsong.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
		ringtoneIntent.putExtra( "com.lantavel.drake.bestsong.SetRingtoneService.RINGTONE_TYPE", type );
		startService( ringtoneIntent );
	}

	/**
	 * Each group id is distinct, so getGroupId identifies the action. 1, 2 and 3 also serve as
	 * permission request codes, which onRequestPermissionsResult maps back to the sound type.
	 */
	private static final int ITEM_INFO_GROUP_ID = 6;
	private static final int RINGTONE_GROUP_ID = 1;
	private static final int NOTIFICATION_SOUND_GROUP_ID = 2;
	private static final int ALARM_SOUND_GROUP_ID = 3;
	private static final int SHARE_TRACK_GROUP_ID = 4;
	private static final int PLAY_TRACK_GROUP_ID = 15;
	private static final int PLAY_TRACK_FROM_CONTEXT_GROUP_ID = 14;
	private static final int TRACK_PAUSE_GROUP_ID = 16;
	private static final int TRACK_STOP_GROUP_ID = 17;
	private static final int TRACK_BOOKMARK_GROUP_ID = 18;
	private static final int TRACK_DOWNLOAD_GROUP_ID = 12;
	private static final int TRACK_CANCEL_DOWNLOAD_GROUP_ID = 13;
	private static final int TRACK_DELETE_GROUP_ID = 19;
	private static final int TRACK_CACHE_GROUP_ID = 11;

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_GRANT = 50;

	/**
	 * Each flag is checked twice, when the context menu is built and again when its entry is
	 * handled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Dialog ids for showDialog, removeDialog and the two dialog callbacks.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
}
