/*
 * Shows one playlist in a RecyclerView with player controls and drives playback through a bound
 * AudioService, while a bound AudioCacheService keeps download and position records for the same
 * tracks. The playlist is built straight from resource arrays in onCreate, unless
 * Playlist.isExpandable says otherwise. In that case the playlist manager service loads or expands
 * it, answers with local broadcasts handled by PlaylistManagerReceiver, and hands the list over
 * through its static getLastPlaylist. onStart binds both services and registers three receivers;
 * onStop saves the list, cancels the cache pass, unbinds and unregisters, so code here has to cope
 * with a null audioService or audioCacheService at any time. Row context menus set ringtones
 * through a permission flow, share text, open a track info dialog fed by background lookups, and
 * start, cancel or delete cached downloads.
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
import android.graphics.PorterDuff;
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
 * Serves as the click listener for the control buttons and as the adapter's row click and context
 * menu listener, so buttons and rows all route back into the methods of this activity.
 */
public class Audioplayer_1587709868_8b49991ef8 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
	private static boolean autoStartEnabled = true;
	/**
	 * Shared by all instances; in this class only isParentReachable uses it.
	 */
	private static AndromoActivity.NavigationHelper themeChecker = new AndromoActivity.NavigationHelper();

	/**
	 * Stored only when onToolbarSwatchReady receives a value other than -1, and then used as the
	 * background of the controls layout.
	 */
	private int swatchColor;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. updatePlayerUi
	 * and the state broadcasts compare it with the no_track string to decide whether to overwrite
	 * it, and it is saved and restored with the instance state.
	 */
	private String statusText;
	/**
	 * Null until playerConnection delivers the service and set to null again in onDestroy; callers
	 * check it before each use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True once bindService for the cache service has returned true in onStart, so onStop knows it
	 * must unbind; a disconnect also clears it.
	 */
	private boolean cacheBound;
	/**
	 * Set when cacheConnection connects and cleared in onStop. When it is null, the download,
	 * delete and download-and-play actions fall back to starting AudioCacheService with an intent
	 * that carries the same data.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The most recent pass started by startCacheSync; onStop cancels it so a pass does not outlive
	 * the bound services it reads.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * The inflated content of dialog 2, kept so onPrepareDialog can fill its sections and
	 * onSaveInstanceState can read the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the description area, saved and restored with the instance state
	 * and applied each time dialog 2 is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * These texts feed the track info dialog: fillTrackInfo writes them, onPrepareDialog shows
	 * them, and they are saved in the instance state so a recreated dialog shows the same content.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being looked up. It is set before showDialog(3) because onPrepareDialog
	 * reads it to choose and start the lookup.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running lookup task, kept so the progress dialog's cancel and onDestroy can call cancel
	 * on it.
	 */
	InfoTask trackInfoTask;
	/**
	 * Read by isDifferentFromLast to skip the stream query for this url; saved and restored under
	 * the key LastBad7Html.
	 */
	volatile String lastBadStreamUri;
	/**
	 * True when the list comes through the playlist manager; it decides whether onStop saves the
	 * list and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next service connection or refreshList starts track 0 and then clears the
	 * flag.
	 */
	private boolean pendingAutoPlayRefresh;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action, or null before the menu exists or when the menu removed it;
	 * startRefreshAnimation falls back to progressWhenReady when it is null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation asked for before the menu existed, so onCreateOptionsMenu can
	 * start it once the item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; set for expandable playlists and saved with
	 * the instance state.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private ActivityTask cacheBinding;
	/**
	 * Views looked up on first use. onStop clears titleView and seekBar, and playTrackAt clears
	 * titleView, so the next use looks them up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet resolved; onCreate fills it from ResourceUtils, and the share actions use
	 * it to pick the app name.
	 */
	int themeIndex = -1;
	/**
	 * Code 1, 2 or 3 of the sound type and the row it applies to, or -1 for none. They survive the
	 * permission dialogs, the system request and the settings screen, so the result handlers can
	 * resume the same request.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast, so a new message replaces the text of the one already
	 * shown instead of queuing another.
	 */
	private Toast toast = null;
	/**
	 * Both colours are recomputed by applyThemeColor and used to tint the controls and the shuffle
	 * and repeat indicators.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBound follows the connection callbacks. bindPending is true from the bindService call
	 * until onStop, so onStart and playTrackAt do not bind twice and onStop unbinds even before
	 * the connection has arrived.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Flipped on each blink tick to alternate the current time between shown and hidden.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Created with the activity, so it posts to the thread that built it; used to run dialog
	 * changes after the current callback returns.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Row to play from the launch intent's AutoPlayTrack extra, or -1. Whichever of refreshList
	 * and onServiceConnected first finds both a playlist and a service uses it and resets it.
	 */
	private int autoPlayIndex = -1;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference to the service; get may yield null, and the checks
			// below and in updatePlayerUi allow for that.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlayerUi();

			// Restarts the blinking time after a rebind when the service is paused on this
			// screen's list.
			if (audioService != null
					&& isPlayingThisPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}

			// If the service already holds a non-empty list matching this one, that instance is
			// adopted so both sides share one current index and shuffle order. If the service has
			// no list, it gets this one. A non-matching service list is left alone.
			if (playlist != null
					&& audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null
						&& servicePlaylist.getCount() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}

				// A launch request wins over the refresh request. Both are cleared so the track
				// starts only once; with no playlist yet, the request stays pending for
				// refreshList.
				if (autoPlayIndex >= 0) {
					playTrackAt(autoPlayIndex);
					autoPlayIndex = -1;
					pendingAutoPlayRefresh = false;
				} else if (pendingAutoPlayRefresh) {
					playTrackAt(0);
					pendingAutoPlayRefresh = false;
				}
			}

			// Runs on every connection, even without a playlist, because the modes come from the
			// saved preferences first.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// Points the service at the shared cache file, then passes this screen's own cache
			// file name to mergeAndDelete.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audioplayer_1587709868_8b49991ef8_cache.dat");
			// A pass started before the connection found no cache service and did nothing, so
			// another one starts now that the service is there.
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheBinding = null;
		}
	};

	// Blinks the current time while playback is paused
	private BlinkController timeBlinker = new BlinkController(
		new Runnable() {
			@Override
			public final void run() {
				// The BlinkController runs this on each tick; each run shows or hides the time and
				// flips the flag, so ticks alternate. stopTimeBlink makes the time visible again
				// afterwards.
				if (currentTimeView != null) {
					if (timeBlinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}

					timeBlinkVisible = !timeBlinkVisible;
				}
			}
		});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Runs once and then reposts itself on the seek bar every 1000 ms while the service
			// reports playing; updatePlayerUi posts the first run.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();

					// A position of -1 means the service has none, and the time then reads 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// When playback is paused or stopped the loop simply ends, and a later
					// updatePlayerUi posts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};


	/**
	 * Builds the share text for one item. With a title, album, artist and genre follow in that
	 * order inside one pair of brackets: album "Live" and artist "Band" give "Song (Live, Band)".
	 * A remote item then gets a space and its url. Without a title only the url is used, with no
	 * suffix. The result is always wrapped in listening_to.
	 */
	private String buildListeningText(AudioItem item) {
		StringBuilder text = new StringBuilder();

		if (item != null) {
			String trackTitle = item.title;

			if (trackTitle == null
					|| trackTitle.length() == 0) {
				String fileName = item.uri;

				if (fileName != null
						&& fileName.length() > 0) {
					text.append(item.uri);
				}
			} else {
				String trackAlbum = item.album;
				String trackArtist = item.artist;
				String trackYear = item.genre;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;

				text.append(trackTitle);

				if (hasAlbum
						|| hasArtist
						|| hasYear) {
					text.append(" (");

					if (hasAlbum) {
						text.append(trackAlbum);

						if (hasArtist) {
							text.append(", ");
							text.append(trackArtist);
						}

						if (hasYear) {
							text.append(", ");
							text.append(trackYear);
						}
					} else if (hasArtist) {
						text.append(trackArtist);

						if (hasYear) {
							text.append(", ");
							text.append(trackYear);
						}
					} else if (hasYear) {
						text.append(trackYear);
					}

					text.append(")");
				}

				if (item.shouldShareUri()) {
					if (text.length() > 0) {
						text.append(" ");
					}

					text.append(item.uri);
				}
			}
		}

		return getString(R.string.listening_to, text.toString());
	}


	/**
	 * Runs one of the three set-as-sound actions once the storage write permission is held.
	 * Without it, the method shows a rationale dialog first when the platform asks for one, or
	 * else requests the permission at once. The answer then arrives in onRequestPermissionsResult
	 * with permissionRequest as its code.
	 */
	private void setMediaWithPermission(int permissionRequest, int trackIndex) {
		// Stored before any asynchronous step, because the dialog and the permission result only
		// know these fields.
		pendingPermissionRequest = permissionRequest;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int button) {
								switch (button) {
									case DialogInterface.BUTTON_POSITIVE:
										// The stored code becomes the request code, so
										// onRequestPermissionsResult can tell the three sound
										// types apart.
										ActivityCompat.requestPermissions(Audioplayer_1587709868_8b49991ef8.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										return;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionRequest = -1;
										pendingTrackIndex = -1;
										return;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}

			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
			return;
		}

		// Code 1 maps to a ringtone, 2 to a notification sound and 3 to an alarm sound; any other
		// code does nothing.
		switch (permissionRequest) {
			case 1:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		// On the path where the permission was already held, the request ends here and the pending
		// state is cleared.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}


	/**
	 * Asks the playlist manager to load the saved json list, passing maxAge in milliseconds as the
	 * age limit. The answer comes back as a PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED,
	 * which makes the receiver expand the list from resources instead.
	 */
	private void loadPlaylist(long maxAge) {
		Intent playlistManagerIntent = new Intent("com.lantavel.drake.bestsong.Audioplayer_1587709868_8b49991ef8.PlaylistManager.action.LOAD",
				null, this, Audioplayer_1587709868_8b49991ef8_PlaylistManager.class);
		playlistManagerIntent.putExtra("com.lantavel.drake.bestsong.PlaylistManager.extra.FILENAME",
				"Audioplayer_1587709868_8b49991ef8_playlist.json");
		playlistManagerIntent.putExtra("com.lantavel.drake.bestsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(playlistManagerIntent);
	}


	void showTrackInfo(final AudioItem item, final TrackMetadata info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			// The state is cleared at once, but the dialog swap is posted so it runs on the
			// handler's thread after the current callback: the progress dialog 3 is removed, the
			// fields are filled and scrolled to the top, and dialog 2 is shown.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLast(item.uri);
				}
			});
		}
	}


	/**
	 * TrackMetadata.empty() is compared by reference, so only that exact object counts as no
	 * stream data. Artist, album and year are cleared so values from an earlier track do not show.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata info) {
		String shoutcastText;

		if (info != null && info != TrackMetadata.empty()) {
			String newLine = System.getProperty("line.separator");
			// With a non-empty stream title, the item title is followed by two line breaks and
			// that title; "Radio" and "Song" give "Radio", a blank line, then "Song".
			trackInfoTitle = info.getStreamTitle().length() > 0
					? item.title + newLine + newLine + info.getStreamTitle() : item.title;
			// A status of 0 reads as offline; any other value reads as online.
			shoutcastText = getString(info.status != 0
					? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
					+ getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
					+ getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
					+ getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}


	/**
	 * First step of a finished lookup, after dialog 3 is removed: the task is done, so there is
	 * nothing left for the loading dialog's cancel or onDestroy to stop.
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
		pendingTrackInfoItem = null;
	}


	/**
	 * SEQUENTIAL gets the shuffle icon in the inactive colour and SHUFFLE keeps its drawable in
	 * the active colour; any other mode gets the plain icon in the inactive colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			int color;

			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}


	/**
	 * Applies the mode to the local and the service playlist, redraws the indicator, and stores
	 * the mode under PLAYLIST_MODE so getShuffleMode returns it from then on. A non-empty message
	 * is then shown as a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// A new order is drawn each time SHUFFLE is chosen, even if shuffle was already
				// on.
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			// The service list is shuffled only when hasSameOrder reports it differs from the local
			// one, so a shared list is not shuffled twice.
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences settings = getPrefs();

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes the preference before returning.
				editor.commit();
			}
		}

		if (message != null
				&& message.length() > 0) {
			showToast(message);
		}
	}


	/**
	 * OFF shows the repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in the
	 * active colour, ALL_TRACKS the repeat icon in the active colour, and any other value the
	 * repeat icon in the inactive colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null) {
			int color;

			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}


	/**
	 * Pushes the mode to the service and the local playlist, redraws the indicator, stores it
	 * under REPEAT_MODE for getRepeatMode, then shows a non-empty message as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences settings = getPrefs();

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null
				&& message.length() > 0) {
			showToast(message);
		}
	}


	/**
	 * Both buttons get the same listener, which tells them apart by the button argument;
	 * dismissing with back or outside the dialog reaches the cancel listener instead.
	 */
	private void showPermissionDialog(String informativeText, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(informativeText)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}


	/**
	 * Shows exactly one of the two buttons: pause only when isPlaying is true and the service is
	 * on this screen's list. Music from another playlist therefore shows the play button here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlayingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlayingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * False without a cache service or with a null or empty name; otherwise the service maps the
	 * key to a path and the file must exist on disk. CacheSyncTask calls it from its background
	 * thread.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null
				&& fileName != null
				&& fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}


	/**
	 * True for any non-null url other than the one remembered in lastBadStreamUri. A null url is
	 * never new.
	 */
	private boolean isDifferentFromLast(String uri) {
		return uri != null
				&& !uri.equals(lastBadStreamUri);
	}


	/**
	 * Used when the system write-settings permission is missing. On OK the system settings screen
	 * for this package opens with request code 50, and onActivityResult resumes through
	 * setMediaWithPermission, which may still ask for the storage permission.
	 */
	private void requestWriteSettingsThenSet(int permissionRequest, int trackIndex) {
		pendingPermissionRequest = permissionRequest;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent managePermission = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The data uri names this app's package so the settings screen
								// opens on its own entry.
								managePermission.setData(Uri.parse("package:com.lantavel.drake.bestsong"));
								startActivityForResult(managePermission, 50);
								return;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								return;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
	}


	// Hands the freshly loaded playlist to the service, keeping its current track if it is the same list
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.beginCompare();

				// When the service still holds this screen's current list, the new list is handed
				// over without moving its index. Otherwise the service list must match the new
				// one, or the method returns without touching the service.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();

					// The service's index is trusted only when it points at the item the service
					// is playing. Otherwise the playing item is looked up in the new list, first
					// by item and then by uri, so a track that moved from row 3 to row 5 after a
					// reload is found at 5.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);

							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index of -1 or one outside the new list leaves its own current index as
					// it is.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The playback state is copied only when the service had a list to compare
				// against.
				newPlaylist.playerState = audioService.getPlaybackState();
			}

			// Reached whenever both the service and the new list exist and no early return
			// happened.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}


	/**
	 * Null and empty texts are ignored.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}


	/**
	 * A titleColor of -1 means none was given, and the colour comes from the toolbar theme
	 * attribute; if that attribute resolves to 0, activeColor keeps its previous value. Play,
	 * pause, prev, next, the title and both times take the active colour; the shuffle and repeat
	 * indicators take the inactive one.
	 */
	private void applyThemeColor(int titleColor) {
		if (titleColor == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0) {
				titleColor = ThemeUtils.getTitleColor(this, toolbarTheme);
				activeColor = titleColor;
			}
		} else {
			activeColor = titleColor;
		}

		// Without a toolbar theme the inactive colour equals the active one; with one, it is the
		// secondary colour derived from the toolbar title colour and the active colour.
		inactiveColor = activeColor;

		int toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.toSecondaryColor(ThemeUtils.getTitleColor(this, toolbarTheme), activeColor);
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);

		if (playIcon != null) {
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);

		if (pauseIcon != null) {
			pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView playingTextView = (TextView) findViewById(R.id.track_title);

		if (playingTextView != null) {
			playingTextView.setTextColor(activeColor);
		}

		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);

		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(activeColor);
		}

		ImageView prevIcon = (ImageView) findViewById(R.id.prev);

		if (prevIcon != null) {
			prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextIcon = (ImageView) findViewById(R.id.next);

		if (nextIcon != null) {
			nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);

		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(activeColor);
		}
	}


	/**
	 * ringtoneType is 1, 2 or 4. Checks run in this order: storage mounted, playlist present,
	 * index valid, not a live stream, and telephony for a ringtone. Each failure shows a long toast.
	 * Success hands the work to SetRingtoneService, whose broadcasts go to SetRingtoneReceiver.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;

				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}

					// A device without telephony cannot use a phone ringtone.
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.lantavel.drake.bestsong.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.lantavel.drake.bestsong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.lantavel.drake.bestsong.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}


	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}


	/**
	 * Moves the local index first. The service is told to play only when the adapter has an item
	 * at that row and a service is bound; the list is then handed over and the play action is
	 * started with the row in TRACK_INDEX.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);

			Intent startAudioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startAudioServiceIntent.putExtra("com.lantavel.drake.bestsong.extra.TRACK_INDEX", trackIndex);
			startService(startAudioServiceIntent);
			// Clearing the cached title view makes updatePlayerUi take the title from the
			// service's now-playing text instead of keeping the old one.
			titleView = null;

			// Without a connection the method binds and stops here; onServiceConnected later calls
			// updatePlayerUi.
			if (!serviceBound) {
				bindPending = true;
				bindService(startAudioServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updatePlayerUi();
		}
	}


	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}


	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}


	/**
	 * Alarm maps to alarm_sound, ringtone to ringtone and notification to notification_sound. Any
	 * other value throws IllegalArgumentException, so callers pass only these three types.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		int labelId;

		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
				case RingtoneManager.TYPE_RINGTONE:
					labelId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					labelId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		} else {
			labelId = R.string.alarm_sound;
		}

		return getString(labelId);
	}


	/**
	 * statusText is updated even when no title view exists, so later comparisons and the saved
	 * state still see the text.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}


	/**
	 * Asks the playlist manager to rebuild the list from the four resource arrays and to save it
	 * to the json file afterwards. The answer is a PLAYLIST_EXPANDED or ERROR broadcast, and the
	 * refresh animation runs until one of them arrives.
	 */
	private void expandPlaylist() {
		Intent playlistManagerIntent = new Intent("com.lantavel.drake.bestsong.Audioplayer_1587709868_8b49991ef8.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audioplayer_1587709868_8b49991ef8_PlaylistManager.class);
		// The base list carries the id, load mode, saved shuffle and repeat modes and this class
		// name; it goes to the manager through the static setLastPlaylist rather than inside the
		// intent.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audioplayer_1587709868_8b49991ef8/playlist_0";
		builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Audioplayer_1587709868_8b49991ef8_PlaylistManager.setLastPlaylist(builder.build());
		playlistManagerIntent.putExtra("com.lantavel.drake.bestsong.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audioplayer_1587709868_8b49991ef8_track_files);
		playlistManagerIntent.putExtra("com.lantavel.drake.bestsong.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audioplayer_1587709868_8b49991ef8_track_titles);
		playlistManagerIntent.putExtra("com.lantavel.drake.bestsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audioplayer_1587709868_8b49991ef8_track_descriptions);
		playlistManagerIntent.putExtra("com.lantavel.drake.bestsong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audioplayer_1587709868_8b49991ef8_track_types);
		playlistManagerIntent.putExtra("com.lantavel.drake.bestsong.PlaylistManager.extra.FILENAME",
				"Audioplayer_1587709868_8b49991ef8_playlist.json");
		playlistManagerIntent.putExtra("com.lantavel.drake.bestsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistManagerIntent);

		startRefreshAnimation();
	}


	/**
	 * Creates the adapter on the first call and otherwise swaps in the current playlist. It then
	 * restores the scroll position, starts a cache pass and settles any pending auto-play.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		// Returns early while recyclerView is still unset, which only happens before onCreate
		// assigns it.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audioplayer_1587709868_8b49991ef8));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();
		startCacheSync();

		if (playlist != null
				&& audioService != null) {
			// A launch request plays only when the service is stopped, or paused on another list,
			// so a track of this list already loaded keeps its state. The request is dropped
			// either way.
			if (autoPlayIndex >= 0) {
				boolean samePlaylistPlaying = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped()
						|| (audioService.isPaused()
						&& !samePlaylistPlaying)) {
					playTrackAt(autoPlayIndex);
				}

				autoPlayIndex = -1;
			} else {
				// Without a pending refresh request nothing more happens.
				if (!pendingAutoPlayRefresh) {
					return;
				}

				boolean samePlaylistPlaying = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped()
						|| (audioService.isPaused()
						&& !samePlaylistPlaying)) {
					playTrackAt(0);
				}
			}

			pendingAutoPlayRefresh = false;
		}
	}


	/**
	 * One file shared by all audio screens, unlike getPreferences, which is per activity and holds
	 * the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.lantavel.drake.bestsong.AudioActivity", Context.MODE_PRIVATE);
	}


	/**
	 * getSavedRepeatMode returns OFF when nothing is stored, so the playlist and service fallbacks
	 * are reached only when getPrefs yields null. A stored name that is no enum constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}


	/**
	 * Same order as getRepeatMode: the saved value, defaulting to SEQUENTIAL, then the playlist,
	 * the service, and finally SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}


	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences preferences = getPrefs();

		return preferences != null
				? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}


	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences preferences = getPrefs();

		return preferences != null
				? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}


	/**
	 * Reads listIndex from this activity's own preferences, defaulting to 0, the top of the list.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}


	/**
	 * With no row fully visible, row 0 is stored instead. The player state and current
	 * track are written too, though restoreListPosition reads only listIndex.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null) {
					editor.putInt("listIndex", position);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}


	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}


	/**
	 * True only when bound and the service's list matches this one; the playback state itself is
	 * not checked, so a paused service also counts.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}


	/**
	 * Before API 23 there is no runtime gate for system settings, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}


	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}


	private void startTimeBlink() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}


	/**
	 * Only MEDIA_MOUNTED counts, so a read-only mount fails this check.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}


	/**
	 * Expands the refresh item's action view when the item exists; otherwise it records the
	 * request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}


	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressWhenReady = false;
	}


	/**
	 * The seek bar is looked up again on every call. When the service is on this list, the bar,
	 * title, times, play/pause buttons and seek listener are set from the service. Otherwise
	 * everything returns to the no_track state with 0:00 and the rows are redrawn.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null
					&& isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasCurrentItem()) {
					seekBar.setMax(audioService.getDuration());

					// The title is overwritten only when no view is cached yet, no text was set,
					// or it still shows no_track, so a title set by a broadcast is kept.
					if (titleView == null
							|| statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					String positionText;

					if (position != -1) {
						seekBar.setProgress(position);
						positionText = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
						positionText = "0:00";
					}

					setCurrentTimeText(positionText);

					int duration = audioService.getDuration();
					// A duration of -1 shows as 0:00.
					setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
								// Only user drags seek; setProgress calls from this code pass
								// fromUser false, so updating the bar never seeks the service.
								if (fromUser && audioService != null) {
									if (isPlayingThisPlaylist()) {
										audioService.seekTo(progress);
									}

									setCurrentTimeText(TimeFormat.format(progress));
								}
							}

							@Override
							public final void onStartTrackingTouch(SeekBar bar) {
							}

							@Override
							public final void onStopTrackingTouch(SeekBar bar) {
							}
						});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTimeBlink();

			// Relies on onCreate having set recyclerView; the method is reached from onStart and
			// the service callbacks, which follow onCreate.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}


	/**
	 * Hands the list to the manager through the static setLastPlaylist and asks it to save to the
	 * json file; it answers with PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent playlistManagerIntent = new Intent("com.lantavel.drake.bestsong.Audioplayer_1587709868_8b49991ef8.PlaylistManager.action.SAVE",
				null, this, Audioplayer_1587709868_8b49991ef8_PlaylistManager.class);
		playlistManagerIntent.putExtra("com.lantavel.drake.bestsong.PlaylistManager.extra.FILENAME",
				"Audioplayer_1587709868_8b49991ef8_playlist.json");
		Audioplayer_1587709868_8b49991ef8_PlaylistManager.setLastPlaylist(playlist);
		startService(playlistManagerIntent);
	}


	/**
	 * Reads the modes through getShuffleMode and getRepeatMode, so the saved preferences decide
	 * what the indicators show.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}


	/**
	 * Makes the time visible again after stopping, so a stop during the hidden phase does not
	 * leave it blank.
	 */
	private void stopTimeBlink() {
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}


	@Override
	public final void onItemClick(int trackIndex) {
		// Negative rows, such as -1 for no position, are ignored.
		if (trackIndex < 0) {
			return;
		}

		playTrackAt(trackIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}


	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		// Each entry uses its action number as the group id and the row as the item id, and
		// onContextItemSelected reads both back. Nothing is added for an invalid row.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The info entry is offered only when the row has an item.
				menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, as setRingtone refuses a ringtone
			// otherwise.
			if (ringtoneEnabled
					&& hasTelephony()) {
				menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
			}

			// The cache commands follow the track's record: a running download can be cancelled,
			// a cached track deleted, and any other remote file that is not a live stream
			// downloaded.
			CacheItem cacheItem = audioCacheService != null && item != null ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();

			if (cacheItem.state == CacheItem.CacheState.QUEUED
					|| cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
				menu.add(13, trackIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
			} else if (cacheItem.complete) {
				menu.add(19, trackIndex, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
			} else if (item != null
					&& item.isRemote()
					&& !item.type.isLiveStream()) {
				menu.add(11, trackIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
				menu.add(12, trackIndex, Menu.NONE, R.string.audio_context_menu_download);
			}

			menu.add(14, trackIndex, Menu.NONE, R.string.audio_context_menu_select);
			menu.add(15, trackIndex, Menu.NONE, R.string.audio_context_menu_select_and_play);

			// Pause and stop act on the track the service is on; resetting the position of
			// another track needs the cache service.
			boolean isCurrent = audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

			if (isCurrent) {
				menu.add(16, trackIndex, Menu.NONE, R.string.audio_context_menu_play_pause);
				menu.add(17, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
			}

			// && binds tighter than ||, so reset is offered for the current track, or for any row
			// when both services are bound.
			if (isCurrent || audioService != null && audioCacheService != null) {
				menu.add(18, trackIndex, Menu.NONE, R.string.audio_context_menu_reset_progress);
			}
		}
	}


	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1587709868_8b49991ef8_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the code requestWriteSettingsThenSet starts the settings screen with. If writing
		// is now allowed and a request is pending, it resumes with the stored code and row; if
		// not, the request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1
						&& pendingTrackIndex != -1) {
					setMediaWithPermission(pendingPermissionRequest, pendingTrackIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();

			// Play hands this list to the service and starts it at the list's current index, or at
			// row 0 when there is no list.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					startIntent.putExtra("com.lantavel.drake.bestsong.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra("com.lantavel.drake.bestsong.extra.PLAYER_TYPE", 0);
					startService(startIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// On this screen's list the service moves the track. Otherwise only the local
				// index moves and the rows are redrawn, without starting playback.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between the two modes and repeat cycles OFF, ONE_TRACK,
				// ALL_TRACKS and back to OFF, each with a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// onCreateItemContextMenu sets the track index as item id; -1 marks entries not built there.
		int trackIndex = item.getItemId();

		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		// The group id picks the action from onCreateItemContextMenu, and the item id is the row.
		switch (item.getGroupId()) {
			case 1:    // Set ringtone
				// With system settings writable, the flow goes straight to the storage permission
				// step; otherwise the write-settings dialog comes first. The code 1, 2 or 3
				// carries through both steps in the pending fields.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setMediaWithPermission(1, trackIndex);
					} else {
						requestWriteSettingsThenSet(1, trackIndex);
					}
				}
				break;
			case 2:    // Set notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setMediaWithPermission(2, trackIndex);
					} else {
						requestWriteSettingsThenSet(2, trackIndex);
					}
				}
				break;
			case 3:    // Set alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setMediaWithPermission(3, trackIndex);
					} else {
						requestWriteSettingsThenSet(3, trackIndex);
					}
				}
				break;
			case 4:    // Share
				if (shareEnabled) {
					Intent shareIntent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);

						if (audioItem != null) {
							String listeningText = buildListeningText(audioItem);

							// An empty text falls back to listening_to with the app name for the
							// current theme.
							if (listeningText.length() == 0) {
								listeningText = getString(R.string.listening_to,
										ResourceUtils.getAppName(this, themeIndex));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6:    // Show track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null) {
						// Set before showDialog(3), because onPrepareDialog of that dialog reads
						// it to start the lookup.
						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11:    // Download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null
							&& audioItem.isRemote()
							&& !audioItem.type.isLiveStream()) {
						// Two PendingIntents are built: one starts AudioService's play action on
						// this row with the playlist id and manager prefix, and it carries a
						// second that asks the manager to load the saved list. Each gets a fresh
						// id from NotificationIds, because PendingIntents with equal intents and
						// request codes would be shared.
						int autoPlayRequestCode = NotificationIds.nextId();
						Playlist currentPlaylist = playlist;
						String trackTitle = audioItem.title;
						Intent autoPlayIntent = new Intent("com.lantavel.drake.bestsong.audio.action.PLAY", null, this, AudioService.class);
						autoPlayIntent.putExtra("com.lantavel.drake.bestsong.extra.TRACK_INDEX", trackIndex);
						autoPlayIntent.putExtra("com.lantavel.drake.bestsong.extra.PLAYER_TYPE", 0);

						if (currentPlaylist != null) {
							autoPlayIntent.putExtra("com.lantavel.drake.bestsong.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						autoPlayIntent.putExtra("com.lantavel.drake.bestsong.extra.PLAYLIST_MANAGER_PREFIX",
								Audioplayer_1587709868_8b49991ef8_PlaylistManager.getPackagePrefix());

						if (trackTitle != null
								&& !trackTitle.isEmpty()) {
							autoPlayIntent.putExtra("com.lantavel.drake.bestsong.extra.TITLE", trackTitle);
						}

						Intent playlistLoadIntent = Audioplayer_1587709868_8b49991ef8_PlaylistManager.createLoadIntent(this,
								"Audioplayer_1587709868_8b49991ef8_playlist.json");
						autoPlayIntent.putExtra("com.lantavel.drake.bestsong.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, NotificationIds.nextId(), playlistLoadIntent, 0));

						PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, autoPlayRequestCode, autoPlayIntent, 0);

						if (autoPlayPendingIntent != null) {
							// With the cache service bound, it is called directly; otherwise the
							// same uri, auto-play flag and PendingIntent go to the service in a
							// DOWNLOAD intent, so the download still starts while unbound.
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri, false, true, autoPlayPendingIntent);
							} else {
								Intent cacheIntent = new Intent("com.lantavel.drake.bestsong.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.lantavel.drake.bestsong.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.lantavel.drake.bestsong.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.lantavel.drake.bestsong.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
								startService(cacheIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:    // Download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null
							&& audioItem.isRemote()
							&& !audioItem.type.isLiveStream()) {
						// Same pattern as download-and-play, without auto-play.
						if (audioCacheService == null) {
							Intent cacheIntent = new Intent("com.lantavel.drake.bestsong.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.lantavel.drake.bestsong.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.lantavel.drake.bestsong.extra.AUTOPLAY", false);
							startService(cacheIntent);
						} else {
							audioCacheService.download(audioItem.uri);
						}
					}
				}
				break;
			case 13:    // Cancel download
				// Cancelling needs a bound cache service; without one nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:    // Play selected track
			case 15:
				playTrackAt(trackIndex);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:    // Pause
				// The row is checked again against the service's current track, because the state
				// may have changed since the menu was built.
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:    // Stop
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:    // Reset position
				if (audioService != null && playlist != null) {
					boolean updated = false;

					// On the service's current track the player also seeks to 0. The stored
					// position, keyed by getTrackKey, is cleared whenever the cache service is
					// bound, and the rows are redrawn only if something changed.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getTrackKey(trackIndex), 0);
						}

						updated = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getTrackKey(trackIndex), 0);
						updated = true;
					}

					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:    // Delete
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent cacheIntent = new Intent("com.lantavel.drake.bestsong.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.lantavel.drake.bestsong.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						} else {
							audioCacheService.deleteCache(audioItem.uri);
						}
					}
				}
				break;
			// Groups not built here go to the superclass; every handled group returns true.
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtained first because the receivers registered in onStart go through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audioplayer_1587709868_8b49991ef8_activity_title);

		// The stub is given the controls layout and inflated; if inflate returns null, the stub is
		// hidden.
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);

		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated view with the id from its own layout.
			controls.setInflatedId(View.NO_ID);

			if (controls.inflate() == null) {
				controls.setVisibility(View.GONE);
			}
		}

		// All the control buttons route to onClick in this activity.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);

		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1) {
			themeIndex = ResourceUtils.getThemeIndex(this);
		}

		boolean trackInfoPending;

		// trackInfoPending becomes true when dialog 2 was showing or a lookup was running, which
		// later changes the age limit passed to loadPlaylist.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;

			lastBadStreamUri = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingTrackInfoItem != null) {
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// A restored title is shown at once, before any service connection.
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent launchIntent = getIntent();

		if (launchIntent != null) {
			// -1 means no launch request.
			autoPlayIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlayRefresh = false;

		// While the manager is not busy, an expandable list is loaded from its saved file, and a
		// plain list is built from the resource arrays and shown at once. While it is busy, its
		// broadcast delivers the list once onStart has registered the receiver.
		if (!Audioplayer_1587709868_8b49991ef8_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1587709868_8b49991ef8_track_types,
					R.array.Audioplayer_1587709868_8b49991ef8_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// The age limit is one day in milliseconds (86400000 = 24 × 60 × 60 × 1000), or 0
				// when the track info dialog was showing or pending.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audioplayer_1587709868_8b49991ef8/playlist_0";
				Playlist.PlaylistBuilder tracksBuilder = builder.setTracks(this,
						R.array.Audioplayer_1587709868_8b49991ef8_track_files,
						R.array.Audioplayer_1587709868_8b49991ef8_track_titles,
						R.array.Audioplayer_1587709868_8b49991ef8_track_descriptions,
						R.array.Audioplayer_1587709868_8b49991ef8_track_types);
				tracksBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.activityClassName = getClass().getName();
				playlist = tracksBuilder.build();
				refreshList();
			}
		} else {
			// On a recreation the restored state already holds these flags, so they are computed
			// only on a fresh launch.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audioplayer_1587709868_8b49991ef8_track_types,
						R.array.Audioplayer_1587709868_8b49991ef8_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audioplayer_1587709868_8b49991ef8_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColor take the colours from the toolbar theme; onToolbarSwatchReady
		// calls it again later.
		applyThemeColor(-1);
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2:    // Track info
				// The view is kept in a field so onPrepareDialog fills it on each show.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface di, int which) {
						// OK and cancel both clear the flag, so onSaveInstanceState no longer
						// records an open dialog.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:    // Getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops a running lookup and removes the dialog, so the next
				// showDialog(3) builds it again and onPrepareDialog starts a new lookup.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share action is shown as an always-visible action with the share icon; when
		// disabled, it is removed.
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefreshAction is set, and an animation requested
		// before the menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}


	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}


	@Override
	public void onDestroy() {
		// Stops a running lookup and drops the pending item along with the service reference.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
			// Always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The scroll position is saved before the list is rebuilt, so refreshList can restore
			// it afterwards.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				// Each repeat entry is handled only with a playlist; otherwise it goes on to the
				// superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			// Prefers the service's now-playing text when the service has a current item, adding
			// that item's uri when it asks to share it. Without that, it uses the local list's
			// current item through buildListeningText. Empty text becomes listening_to with the
			// app name.
			case R.id.share: {
				String listeningText = "";

				if (audioService != null
						&& audioService.hasCurrentItem()) {
					String currentTitle = audioService.getNowPlayingText();

					if (currentTitle != null
							&& currentTitle.length() > 0
							&& !currentTitle.equals(getString(R.string.no_track))) {
						listeningText = getString(R.string.listening_to, currentTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null
							&& currentItem.shouldShareUri()) {
						if (listeningText.length() > 0) {
							listeningText = listeningText + " ";
						}

						listeningText = listeningText + currentItem.uri;
					}
				} else if (playlist != null
						&& playlist.getCurrentIndex() != -1) {
					listeningText = buildListeningText(playlist.getCurrentItem());
				}

				String shareText = listeningText.length() == 0
						? getString(R.string.listening_to, ResourceUtils.getAppName(this, themeIndex)) : listeningText;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				handled = true;
				break;
			default:
				handled = false;
				break;
		}

		// The superclass sees the item only when no case above handled it.
		return handled || super.onOptionsItemSelected(item);
	}


	@Override
	public void onPause() {
		super.onPause();
		// Saving here keeps the scroll position for the next refreshList.
		saveListPosition();
		retainingConfig = false;
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each section of dialog 2 (artist, album, year, stream data, description) shows its
		// heading, divider and text only when its text is non-empty, and is hidden otherwise.
		// After fillTrackInfo the artist, album and year sections are therefore hidden.
		if (id == 2) {
			if (showingTrackInfo
					&& trackInfoView != null) {
				// An empty or null title shows track_has_no_title.
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleText != null) {
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
							? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// Posted so the scroll runs after layout, when the ScrollView knows
							// its content height; the offset is applied only when there is a
							// description.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Starts the lookup for the pending item: live streams get a stream query, asset items
			// an AssetTagTask on an asset file descriptor, and anything else a FileTagTask on the
			// uri.
			final AudioItem track = pendingTrackInfoItem;

			if (track != null) {
				if (track.type.isLiveStream()) {
					// Live streams are queried for Shoutcast data unless this url is the one
					// remembered in lastBadStreamUri.
					if (isDifferentFromLast(track.uri)) {
						pendingTrackInfoItem = track;
						AudioResolver shoutcastTask = new AudioResolver(new ResolveShoutcastCallback(this, track));
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(track.uri);
						return;
					}

					// This URL produced a bad page before, so show the item without stream data
					showTrackInfo(track, TrackMetadata.empty());
					return;
				}

				pendingTrackInfoItem = track;
				// The tag readers call back on the main thread, where the helper fills the dialog.
				MetadataCallback metadataListener = new TagsLoadedCallback(this, track);

				if (track.isAsset()) {
					AssetTagTask assetTask = new AssetTagTask(metadataListener);
					trackInfoTask = assetTask;

					try {
						String fileName = track.uri;
						// With no playlist the asset folder constant is used. Folder "audio" and
						// file "a.mp3" give "audio/a.mp3"; a null or empty folder leaves the bare
						// file name.
						String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
						String filePath = (folder != null && !"".equals(folder)) ? (folder + "/" + fileName) : fileName;
						assetTask.execute(getAssets().openFd(filePath));
						return;
					} catch (IOException exc) {
						exc.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;

						if (handler != null) {
							handler.post(new ShowItemInfoRunnable(this, track));
						}

						return;
					}
				}

				FileTagTask streamTask = new FileTagTask(metadataListener);
				trackInfoTask = streamTask;
				streamTask.execute(track.uri);
				return;
			}

			// With no item to fetch, the progress dialog is removed and a toast says the info is
			// unavailable. The removal is posted because the dialog is being prepared at this moment.
			if (handler != null) {
				handler.post(new TrackInfoErrorRunnable(this));
			}
		}
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the saved shuffle and repeat modes each time the
		// menu is prepared; any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off
		// entry.
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);

		if (shuffleMode != null) {
			SubMenu shuffleSubMenu = shuffleMode.getSubMenu();

			if (shuffleSubMenu != null) {
				MenuItem selectedShuffleMode = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);

				if (selectedShuffleMode != null) {
					selectedShuffleMode.setChecked(true);
				}
			}
		}

		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);

		if (repeatMode != null) {
			SubMenu repeatSubMenu = repeatMode.getSubMenu();

			if (repeatSubMenu != null) {
				Playlist.RepeatMode playlistMode = getRepeatMode();
				int selectedRepeatModeItem = R.id.repeat_mode_off;

				switch (playlistMode) {
					case ONE_TRACK:
						selectedRepeatModeItem = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						selectedRepeatModeItem = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem selectedRepeatMode = repeatSubMenu.findItem(selectedRepeatModeItem);

				if (selectedRepeatMode != null) {
					selectedRepeatMode.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}


	/**
	 * Codes 1, 2 and 3 come from setMediaWithPermission and map to ringtone types 1, 2 and 4. An
	 * empty grantResults counts as denied. The pending values are cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}


	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists are refreshed here. EXPANDED status triggers a new expansion,
		// SAVED a load with a one-day age limit, and any other status nothing.
		if (playlistExpandable) {
			AdManager.reset();

			PlaylistStatus status = Audioplayer_1587709868_8b49991ef8_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	public void onResume() {
		super.onResume();
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining state; onPause resets the flag.
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item is saved only while a lookup is pending, so a recreated screen starts it again.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadStreamUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the view only while the dialog shows; otherwise the key
		// is not written, and the restore defaults to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}


	@Override
	public void onStart() {
		super.onStart();

		// Re-read on every start, so a changed preference takes effect on return.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio player service
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent playerIntent = new Intent("com.lantavel.drake.bestsong.audio.action.START", null, this, AudioService.class);
			playerIntent.putExtra("com.lantavel.drake.bestsong.extra.PLAYER_TYPE", 0);
			bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Start and bind the cache service; started, it goes on downloading after the screen stops.
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.lantavel.drake.bestsong.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cacheIntent);
			// bindService's result becomes cacheBound, so a failed bind leaves it false and the
			// next onStart tries again.
			cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers go through LocalBroadcastManager, so only broadcasts sent in this process
		// through the same manager arrive. Each is registered only if onStop has cleared it.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lantavel.drake.bestsong.broadcast.STATE_CHANGED");
			filter.addAction("com.lantavel.drake.bestsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lantavel.drake.bestsong.broadcast.POSITION_CHANGED");
			filter.addAction("com.lantavel.drake.bestsong.broadcast.TRACK_CHANGED");
			filter.addAction("com.lantavel.drake.bestsong.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lantavel.drake.bestsong.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lantavel.drake.bestsong.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lantavel.drake.bestsong.Audioplayer_1587709868_8b49991ef8.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lantavel.drake.bestsong.Audioplayer_1587709868_8b49991ef8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lantavel.drake.bestsong.Audioplayer_1587709868_8b49991ef8.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lantavel.drake.bestsong.Audioplayer_1587709868_8b49991ef8.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lantavel.drake.bestsong.Audioplayer_1587709868_8b49991ef8.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Runs before the connection arrives, so the screen first shows the no_track state until
		// onServiceConnected updates it.
		updatePlayerUi();
	}


	@Override
	public void onStop() {
		super.onStop();

		// Saves only expandable lists, and only while the manager is not already saving or
		// expanding.
		if (playlistExpandable
				&& !Audioplayer_1587709868_8b49991ef8_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Also unbinds while a bind is still pending, since the bindService call has already
		// registered the connection.
		if (serviceBound || bindPending) {
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}

		// Clearing the reference makes later cache actions take the intent path until the next
		// bind.
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cleared so the next use looks the views up again.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
		stopTimeBlink();
	}


	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
		// -1 means no swatch, and the controls keep their background.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;

			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.swatchColor);
			}
		}

		// The title colour may be -1, in which case applyThemeColor falls back to the toolbar
		// theme.
		applyThemeColor(titleColor);
	}


	@Override
	protected void onUserLeaveHint() {
	}


	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}


	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService; neither
	 * branch changes anything here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.lantavel.drake.bestsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.lantavel.drake.bestsong.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}


	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.lantavel.drake.bestsong.Audioplayer_1587709868_8b49991ef8.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the local list is replaced: the list is pushed afterwards only
				// when the service is bound and holds no list or one matching the old local list.
				boolean applyToService = true;

				if (audioService == null
						|| (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().matches(playlist))) {
					applyToService = false;
				}

				// The modes are read before the swap, so the saved choices carry over to the
				// loaded list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audioplayer_1587709868_8b49991ef8_PlaylistManager.getLastPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service sync, the row refresh, the indicators and a save of the loaded
					// list run in this order.
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					savePlaylist();

					if (applyToService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updatePlayerUi();

					if (audioService != null
							&& isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
			} else if ("com.lantavel.drake.bestsong.Audioplayer_1587709868_8b49991ef8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.lantavel.drake.bestsong.Audioplayer_1587709868_8b49991ef8.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as for a loaded list, without saving, since the expand request
				// already asked the manager to save.
				boolean applyToService = true;

				if (audioService == null
						|| (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().matches(playlist))) {
					applyToService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audioplayer_1587709868_8b49991ef8_PlaylistManager.getLastPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();

					if (applyToService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// The animation stops after any expansion broadcast, even when no list was
				// returned.
				stopRefreshAnimation();
			} else if ("com.lantavel.drake.bestsong.Audioplayer_1587709868_8b49991ef8.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.lantavel.drake.bestsong.Audioplayer_1587709868_8b49991ef8.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.lantavel.drake.bestsong.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					// valueOf throws for a status name that is no PlaylistStatus constant; only
					// ERROR_EXPANDING has an effect, stopping the animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}


	/**
	 * Receives the service's state, position, now-playing text, track change and error broadcasts
	 * between onStart and onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the service is on this screen's list.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.lantavel.drake.bestsong.broadcast.STATE_CHANGED".equals(action)) {
				String stateExtra = intent.getStringExtra("com.lantavel.drake.bestsong.extra.STATE");
				intent.getIntExtra("com.lantavel.drake.bestsong.extra.PLAYER_TYPE", 0);

				// valueOf needs a state name that is a PlaybackState constant; a missing extra
				// makes it throw.
				switch (AudioService.PlaybackState.valueOf(stateExtra)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopTimeBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// Stopped resets progress, shows play, stops blinking and blanks the title
						// unless it already shows no_track.
						resetProgress();
						updatePlayPauseButtons(false);
						stopTimeBlink();

						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// Playing runs the full refresh, which also restarts the progress loop.
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					// Paused shows the play button and starts blinking the time.
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					default:
						break;
				}

				// Rows are redrawn after every state change so each row's state marker follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.lantavel.drake.bestsong.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0.
					int seekPosition = intent.getIntExtra("com.lantavel.drake.bestsong.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			} else if ("com.lantavel.drake.bestsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingTitle = intent.getStringExtra("com.lantavel.drake.bestsong.extra.NOW_PLAYING_TEXT");

				// An empty text becomes no_track.
				if (nowPlayingTitle == null || nowPlayingTitle.length() == 0) {
					nowPlayingTitle = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					// Hide a stale title after playback stopped
					nowPlayingTitle = "";
				}

				setTrackTitle(nowPlayingTitle);
			} else if ("com.lantavel.drake.bestsong.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.lantavel.drake.bestsong.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.lantavel.drake.bestsong.extra.ERROR_MESSAGE");

				// An error message replaces the title; a missing one leaves the title as it is.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}


	/** Starts a cache pass over the list; it does nothing until the list and the cache service are there. */
	private void startCacheSync() {
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.owner = this;
		cacheSyncTask.execute();
	}


	// Brings the cache records of the playlist's tracks in line with the files on disk and the player state
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Set by startCacheSync before execute; doInBackground reads the owner's list and services
		 * on the background thread.
		 */
		Audioplayer_1587709868_8b49991ef8 owner;

		@Override
		protected final Boolean doInBackground(Void... params) {
			Playlist currentPlaylist = owner.playlist;
			boolean changed = false;

			// Without a list or a cache service the pass changes nothing and returns false.
			if (currentPlaylist != null && owner.audioCacheService != null) {
				// keepFiles decides whether cached files still count, and downloadQueuedTracks
				// whether queued records are downloaded now.
				boolean keepFiles = AudioPrefs.isConfirmOnDisk();
				boolean downloadQueuedTracks = AudioPrefs.isDownloadIfQueued();

				if (owner.audioService != null) {
					// With the player bound, the active track is the service's current item when
					// the service is on this list; otherwise AudioItem.empty() is compared.
					boolean isPlaylistActive = owner.playlist.matches(owner.audioService.getPlaylist());
					AudioItem activeTrack = isPlaylistActive ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = owner.playlist.getCount();

					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
						AudioItem track = owner.playlist.getItem(trackIndex);

						if (track != null) {
							String fromUri = track.uri;
							boolean isActiveTrack = track.sameAs(activeTrack);

							if (owner.audioCacheService.isTracked(fromUri)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(fromUri);

								// A complete record counts only when files are kept and its file
								// exists; otherwise it is marked not cached.
								if (cacheItem.complete) {
									if (!(keepFiles && owner.isCachedFileAvailable(cacheItem.key))) {
										owner.audioCacheService.setCached(fromUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepFiles && owner.isCachedFileAvailable(cacheItem.key)) {
										owner.audioCacheService.setCached(fromUri, true);
									} else {
										owner.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								// The state comes from the record fetched before the updates
								// above, so a change made in this loop is not seen until the next
								// pass.
								CacheItem.CacheState cacheState = cacheItem.state;

								// Queued remote tracks that are not live streams are downloaded
								// now when the preference allows it.
								if (downloadQueuedTracks
										&& cacheState == CacheItem.CacheState.QUEUED) {
									if (track.isRemote()
											&& !track.type.isLiveStream()) {
										owner.audioCacheService.download(track.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!isPlaylistActive || !isActiveTrack)) {
									owner.audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The active track's state follows the service: playing and streaming
							// give STREAMING, playing alone gives PLAYING, paused gives PAUSED.
							// Any other state leaves the record untouched, and this runs whether
							// or not the uri was tracked before.
							if (isPlaylistActive
									&& isActiveTrack) {
								CacheItem.CacheState newState;

								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!owner.audioService.isPaused()) {
										continue;
									}

									newState = CacheItem.CacheState.PAUSED;
								}

								owner.audioCacheService.setState(fromUri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without the player only completeness is reconciled, and no play states are
					// written.
					int trackCount = owner.playlist.getCount();

					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
						AudioItem track = owner.playlist.getItem(trackIndex);

						if (track != null) {
							String fromUri = track.uri;

							if (owner.audioCacheService.isTracked(fromUri)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(fromUri);

								// A complete record with its file kept and present is skipped;
								// otherwise it is marked not cached.
								if (cacheItem.complete) {
									if (keepFiles && owner.isCachedFileAvailable(cacheItem.key)) {
										continue;
									}

									owner.audioCacheService.setCached(fromUri, false);
								} else {
									// Records that are neither complete nor DOWNLOADED are
									// skipped; a DOWNLOADED one becomes cached or NONE by the same
									// file rule as above.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (keepFiles && owner.isCachedFileAvailable(cacheItem.key)) {
										owner.audioCacheService.setCached(fromUri, true);
									} else {
										owner.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean cacheChanged) {
			// Rows are redrawn only when the pass finished uncancelled, changed a record and the
			// list view exists.
			if (!isCancelled()
					&& cacheChanged
					&& owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
