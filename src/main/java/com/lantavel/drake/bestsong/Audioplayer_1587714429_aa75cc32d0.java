/*
 * Shows a playlist of audio tracks and drives playback through a bound AudioService, while a bound
 * AudioCacheService tracks downloaded copies. The playlist is either built at once from resource
 * arrays or, when it is expandable, loaded, expanded and saved by the PlaylistManager service,
 * which reports back through local broadcasts. onStart binds both services and registers the
 * receivers, onServiceConnected merges the service's playlist with this one and starts any
 * requested autoplay, and the receivers turn service broadcasts into seek bar, time, title and
 * button updates. Context menu commands set a track as ringtone, notification or alarm after
 * permission prompts, share it, manage its cached copy or show a track info dialog. onStop saves
 * the expandable playlist, unbinds both services and unregisters the receivers.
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
import android.support.v4.view.MenuItemCompat;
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

public class Audioplayer_1587714429_aa75cc32d0
    extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.OnItemClickListener,
               PlaylistAdapter.OnItemContextMenuListener
{
   /**
    * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog: 2 is the finished track
    * info dialog, 3 the indeterminate progress dialog shown while a tag or stream lookup runs.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_TRACK_INFO_PENDING = 3;

   private static boolean initialized = true;
   /**
    * Shared by all instances; isParentReachable asks it with the "material" key.
    */
   private static AndromoActivity.NavigationHelper themeChecker = new AndromoActivity.NavigationHelper();
   /**
    * Set only when onToolbarSwatchReady receives a colour other than -1, and then painted as the
    * background of the music controls bar.
    */
   private int toolbarColor;
   /**
    * Last text given to setTrackTitle, kept even when the title view is missing; it is saved in
    * the instance state and compared with the no_track string to decide whether a new title may
    * replace it.
    */
   private String statusText;
   /**
    * Null until onServiceConnected and again after onDestroy, so every use checks it first;
    * onServiceDisconnected clears only serviceBound and leaves this reference in place.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Holds the result of bindService in onStart and is set again on connect; onStop unbinds only
    * when it is true.
    */
   private boolean audioCacheBound;
   /**
    * Null whenever the cache service is not bound; CacheSyncTask and cachedFileExists then do
    * nothing or return false, and the cache commands fall back to starting the service with an
    * intent.
    */
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager broadcastManager;
   /**
    * The latest cache pass started by startCacheSync; onStop cancels it.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * Inflated by onCreateDialog for dialog 2 and read by onPrepareDialog to fill the sections and
    * by onSaveInstanceState to read the scroll offset.
    */
   private View trackInfoView;
   /**
    * Vertical scroll offset of the info dialog's ScrollView, saved in onSaveInstanceState and
    * applied by a posted scrollTo in onPrepareDialog.
    */
   int trackInfoScrollY;
   /**
    * The six trackInfo strings below are what dialog 2 shows; fillTrackInfo sets them and they are
    * saved and restored with the instance state, so a recreated screen can redraw the dialog
    * without a new lookup.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Track whose info lookup is requested but not finished; group 6 of the context menu sets it,
    * onPrepareDialog for dialog 3 reads it, and it is saved under "GettingTrackInfo".
    */
   AudioItem pendingInfoItem;
   /**
    * The running lookup task, kept so that cancelling dialog 3 or onDestroy can call cancel(true)
    * on it.
    */
   InfoTask trackInfoTask;
   /**
    * A live stream whose URI equals this value is not queried again in onPrepareDialog; the value
    * is restored from the instance state.
    */
   volatile String lastBadStreamUri;
   /**
    * True when Playlist.isExpandable reports that the track resource arrays need expanding; it
    * routes the playlist through the PlaylistManager load, expand and save requests and keeps the
    * refresh action.
    */
   private boolean playlistExpandable;
   private boolean autoPlayPending;        // Play the first track once the playlist and service are ready.
   private boolean retainingInstance;      // Whether we're retaining instance state on a configuration change.
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Null until onCreateOptionsMenu runs with needRefreshAction set; the spinner methods use it to
    * expand or collapse the refresh action view.
    */
   private MenuItem refreshMenuItem;
   /**
    * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
    * can show the spinner once the item is there.
    */
   private boolean progressWhenReady;
   /**
    * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this is
    * false.
    */
   private boolean needRefreshAction;
   /**
    * True while dialog 2 is meant to be visible; the OK and cancel handlers clear it, and onCreate
    * uses a saved true to load the playlist with a maximum age of 0.
    */
   boolean showingTrackInfo;
   /**
    * The screen's own playlist; onServiceConnected may replace it with the service's matching
    * list, and the PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts replace it with the manager's
    * list.
    */
   private Playlist playlist;
   private ActivityTask cacheListener;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * -1 means not yet read; onCreate fills it from ResourceUtils.getThemeIndex, and the share
    * fallback passes it to getAppName.
    */
   int accentColor = -1;
   /**
    * Ringtone request waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, with
    * pendingTrackIndex naming the track; -1 in both means none, and each outcome of a prompt
    * resets them.
    */
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;
   private PlayerType playerType = PlayerType.STREAM;  // The kind of player currently in use.
   private Toast toast = null;
   /**
    * Default control colours until applyThemeColors picks colours from the toolbar theme or
    * swatch.
    */
   private int primaryColor = 0xDFFFFFFF;
   private int secondaryColor = 0xDFFFFFFF;
   /**
    * serviceBound is set on connect, bindPending as soon as bindService is called; onStart skips
    * binding while either is set, and onStop unbinds when either is set, so a bind still in flight
    * is also released.
    */
   private boolean serviceBound = false;
   private boolean bindPending = false;
   private boolean showRingtoneMenu = true;
   private boolean showNotificationMenu = true;
   private boolean showAlarmMenu = true;
   private boolean showShareMenu = true;
   private boolean showShareMenuFinal = true;
   private boolean blinkVisible = false;             /** The blinking status of the current time. */
   /**
    * Created on the thread that builds the activity, so posts run on the main thread;
    * showTrackInfo and onPrepareDialog use it to defer dialog work.
    */
   private final Handler handler = new Handler();
   /**
    * Recorded once in onCreate from the default display.
    */
   private int displayRotation = -1;
   private int autoPlayIndex = -1;              // If nonnegative, start this index when the service binds or the list loads.

   private final ServiceConnection audioServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(final ComponentName name, final IBinder serviceBinder)
      {
         // The binder is cast to ServiceBinder and its serviceRef is read; the result can be null,
         // which is why the steps below check audioService before use.
         audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
         serviceBound = true;

         // Runs before the playlist merge, so the controls reflect the service even when this
         // screen has no playlist yet.
         updatePlaybackUi();

         if (audioService != null && isCurrentPlaylistActive()
             && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
         }

         // Load existing playlist if possible.
         if (playlist != null && audioService != null) {
            // An empty or missing service playlist is replaced by this one; a non-empty one is
            // adopted only when it matches, and a non-matching one is left alone so the service
            // keeps playing its own list.
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null && serviceList.getCount() != 0) {
               if (playlist.matches(serviceList)) {  // Integrate changes from service playlist.
                  // Taking the service's object keeps its current index and shuffle order, and
                  // later changes through either reference reach both.
                  playlist = serviceList;
                  // Handing over or adopting a list resets the retry counter and turns off
                  // auto-resume, the same pair of steps playTrackAt and the context menu commands
                  // use before sending a command.
                  audioService.retryCount = 0;
                  audioService.setAutoResume(false);
                  final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(serviceList);
                  }
               }
            } else {
               audioService.setPlaylist(playlist);
               audioService.retryCount = 0;
               audioService.setAutoResume(false);
            }
            // A requested autoplay index wins over autoPlayPending. Both are cleared so a later
            // bind or list load cannot start the track a second time.
            if (autoPlayIndex >= 0) {
               playTrackAt(autoPlayIndex);
               autoPlayIndex = -1;
               autoPlayPending = false;
            } else if (autoPlayPending) {
               playTrackAt(0);
               autoPlayPending = false;
            }
         }

         // Redrawn last, after the playlist and service state are settled, since getShuffleMode
         // and getRepeatMode can fall back to either of them.
         updateModeIndicators();
      }

      @Override
      public final void onServiceDisconnected(final ComponentName name)
      {
         // Only the flag is cleared; the reference stays set, so later calls still reach the
         // object until onDestroy drops it.
         serviceBound = false;
      }
   };

   private final ServiceConnection audioCacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(final ComponentName name, final IBinder serviceBinder)
      {
         audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
         audioCacheBound = true;

         // Points the cache service at the shared cache file and passes it this screen's own cache
         // file name, then starts a sync pass, since any pass started before the bind found no
         // cache service and stopped at once.
         audioCacheService.setCurrentFile("audio_cache.dat");
         audioCacheService.mergeAndDelete("Audioplayer_1587714429_aa75cc32d0_cache.dat");
         startCacheSync();
      }

      @Override
      public final void onServiceDisconnected(final ComponentName name)
      {
         audioCacheBound = false;
         // Cleared together with the bind flag; it has no other use in this class.
         cacheListener = null;
      }
   };

   // Toggles the visibility of the current time on each tick.
   private BlinkController blinkHelper = new BlinkController(new Runnable() {
      @Override
      public final void run()
      {
         if (currentTimeView != null) {
            if (blinkVisible) {
               currentTimeView.setVisibility(View.VISIBLE);
            } else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Polls the service position once a second; it reschedules itself only while isPlaying() is
    * true, so a pause or stop ends the chain after one more update.
    */
   protected Runnable progressRunnable = new Runnable() {
      @Override
      public final void run()
      {
         if (audioService != null && seekBar != null) {
            final int position = audioService.getCurrentPosition();
            // -1 means the service has no position; the text then reads "0:00".
            if (position != -1) {
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormat.format(position));
            } else {
               seekBar.setProgress(position);
               setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
               seekBar.postDelayed(progressRunnable, 1000L);
            }
         }
      }
   };

   /**
    * Builds the share text for one item, e.g. title "Song", artist "A", album empty, genre "Rock"
    * gives "Song (A, Rock)", plus " " and the URI when shouldShareUri is true.
    */
   private String buildNowPlayingText(final AudioItem item)
   {
      String label = "";

      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            final String artist = item.artist;
            final String album = item.album;
            final String year = item.genre;
            final boolean hasArtist = (artist != null && artist.length() > 0);
            final boolean hasAlbum = (album != null && album.length() > 0);
            final boolean hasYear = (year != null && year.length() > 0);
            // Commas are added only between parts that are present: artist and genre alone give
            // "(A, Rock)", the album alone gives "(B)", and with none of the three the parentheses
            // are left out.
            if (hasArtist || hasAlbum || hasYear) {
               title += " (";
               boolean needComma = false;
               if (hasArtist) {
                  title += artist;
                  needComma = true;
               }
               if (hasAlbum) {
                  if (needComma) {
                     title += ", ";
                  }
                  title += album;
                  needComma = true;
               }
               if (hasYear) {
                  if (needComma) {
                     title += ", ";
                  }
                  title += year;
               }
               title += ")";
            }
            label = title;
            if (item.shouldShareUri()) {
               if (label.length() > 0) {
                  label += " ";
               }
               label += item.uri;
            }
         } else {
            final String uri = item.uri;
            if (uri != null && uri.length() > 0) {
               label = item.uri;
            }
         }
      }

      return(getString(R.string.listening_to, label));
   }

   /**
    * Second step of the ringtone flow, run once WRITE_SETTINGS is available: it needs
    * WRITE_EXTERNAL_STORAGE too, and with it granted it maps request code 1, 2 or 3 to the
    * RingtoneManager type at once.
    */
   private void setRingtoneWithPermission(final int requestCode, final int index)
   {
      pendingRequestCode = requestCode;
      pendingTrackIndex = index;
      // When the permission is missing, the request code and track index stay stored and the
      // method returns; onRequestPermissionsResult picks them up under the same request code and
      // starts the ringtone job.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         // When Android asks for a rationale, a confirm dialog goes first; OK then sends the
         // permission request with the stored code, while Cancel, the back key or a tap outside
         // drops the stored request.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                              new DialogInterface.OnClickListener() {
                                 @Override
                                 public final void onClick(final DialogInterface dialog, final int which)
                                 {
                                    switch (which) {
                                       case DialogInterface.BUTTON_POSITIVE:
                                          ActivityCompat.requestPermissions(Audioplayer_1587714429_aa75cc32d0.this,
                                                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                            pendingRequestCode);
                                          break;
                                       default:
                                          pendingRequestCode = -1;
                                          pendingTrackIndex = -1;
                                          break;
                                    }
                                 }
                              },
                              new DialogInterface.OnCancelListener() {
                                 @Override
                                 public final void onCancel(final DialogInterface dialog)
                                 {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                 }
                              });
            return;
         }
         ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
         return;
      }
      // Reached only with the permission already granted; codes other than 1 to 3 do nothing, and
      // the stored request is cleared either way.
      switch (requestCode) {
         case 1:
            startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            startSetRingtone(index, RingtoneManager.TYPE_ALARM);
            break;
         default:
            break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }

   /**
    * Asks the PlaylistManager service to load the saved JSON playlist, accepting it only if it is
    * no older than expirationMillis; onCreate and onRestart pass 86400000 ms (24 hours), and
    * onCreate passes 0 when the info dialog was showing or a lookup was pending.
    */
   private void loadPlaylist(final long expirationMillis)
   {
      final Intent loadIntent = new Intent("com.lantavel.drake.bestsong.Audioplayer_1587714429_aa75cc32d0.PlaylistManager.action.LOAD",
                                           null, this, Audioplayer_1587714429_aa75cc32d0_PlaylistManager.class);
      loadIntent.putExtra("com.lantavel.drake.bestsong.PlaylistManager.extra.FILENAME", "Audioplayer_1587714429_aa75cc32d0_playlist.json");
      loadIntent.putExtra("com.lantavel.drake.bestsong.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillis);
      // The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
      // PLAYLIST_NOT_LOADED makes the receiver expand the list from the resource arrays.
      startService(loadIntent);
   }

   /**
    * Finishes a lookup: the task and pending item are cleared at once, and the dialog switch is
    * posted to the handler so it runs on the main thread whatever thread calls this.
    */
   void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
   {
      trackInfoTask = null;
      pendingInfoItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public final void run()
            {
               // Order matters: the progress dialog goes first, the fields are filled and the
               // scroll reset before showDialog(2), because onPrepareDialog reads those fields
               // while showing it.
               removeDialog(DIALOG_TRACK_INFO_PENDING);
               fillTrackInfo(item, metadata);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               isDifferentFromLastBad(item.uri);
            }
         });
      }
   }

   /**
    * With metadata other than TrackMetadata.empty(), compared by identity, the title gets the
    * stream title after a blank line, and the info text lists five lines: online or offline
    * status, current and unique listeners, peak listeners, maximum listeners and bitrate.
    */
   private void fillTrackInfo(final AudioItem item, final TrackMetadata metadata)
   {
      String infoText;
      if (metadata != null && metadata != TrackMetadata.empty()) {
         final String separator = System.getProperty("line.separator");
         trackInfoTitle = metadata.getStreamTitle().length() > 0 ? item.title + separator + separator + metadata.getStreamTitle() : item.title;
         infoText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
      } else {
         trackInfoTitle = item.title;
         infoText = "";
      }
      trackInfoShoutcast = infoText;
      // Artist, album and year are cleared here, so onPrepareDialog hides those three sections;
      // only title, the stream section and the description can show.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   /**
    * First step of a finished tag lookup, after dialog 3 is removed: the task is done, so there is
    * nothing left for the progress dialog's cancel or onDestroy to stop.
    */
   void clearTrackInfoTask()
   {
      trackInfoTask = null;
   }

   /**
    * Second step, after the track info fields are filled: the new dialog starts scrolled to the
    * top.
    */
   void resetTrackInfoScroll()
   {
      trackInfoScrollY = 0;
   }

   /**
    * Third step: no lookup is pending any more, so onSaveInstanceState does not save one and a
    * recreated screen does not start it again.
    */
   void clearPendingTrackItem()
   {
      pendingInfoItem = null;
   }

   /**
    * Shuffle on is drawn in the primary colour; sequential and any other mode get the shuffle icon
    * in the secondary colour.
    */
   private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode)
   {
      ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (view != null) {
         switch (shuffleMode) {
            case SEQUENTIAL:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Applies the mode to both this screen's list and the service's list; when shuffling, the
    * service list is reshuffled only if its order differs from this list, so a service holding the
    * same object is not shuffled twice.
    */
   private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message)
   {
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      final Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
      if (serviceList != null) {
         serviceList.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            final boolean needShuffle = (playlist == null || !serviceList.hasSameOrder(playlist));
            if (needShuffle) {
               serviceList.shuffle();
            }
         }
      }
      updateShuffleIndicator(shuffleMode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         final SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            // The mode is stored by enum name under PLAYLIST_MODE, where loadSavedShuffleMode
            // reads it back; commit writes it synchronously.
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * Off and unknown modes use the plain repeat icon in the secondary colour; one-track uses the
    * repeat-one icon and all-tracks the plain icon, both in the primary colour.
    */
   private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode)
   {
      ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
      if (view != null) {
         switch (repeatMode) {
            case OFF:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Sets the mode on the service and the playlist, redraws the indicator and stores the enum name
    * under REPEAT_MODE for getRepeatMode; a null or empty message shows no toast.
    */
   private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message)
   {
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }
      updateRepeatIndicator(repeatMode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         final SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * Both buttons share one click listener, which tells them apart by the which argument
    * (BUTTON_POSITIVE for OK); the back key or an outside tap goes to the cancel listener.
    */
   private void showConfirmDialog(final String title, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener)
   {
      final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
      builder.setMessage(title);
      builder.setPositiveButton(android.R.string.ok, clickListener);  // Yes
      builder.setNegativeButton(android.R.string.cancel, clickListener);  // No
      builder.setOnCancelListener(cancelListener);
      builder.create().show();
   }

   /**
    * Pause shows only when playing is true and this screen's playlist is the service's; every
    * other case shows play, so a service playing another list leaves play visible here.
    */
   private void updatePlayPauseButtons(final boolean playing)
   {
      final boolean hasCurrentPlaylist = playing && isCurrentPlaylistActive();

      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (hasCurrentPlaylist) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (hasCurrentPlaylist) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Asks the bound cache service for the file's path and checks that it exists; false without the
    * service or with a null or empty name. CacheSyncTask calls it from its background thread.
    */
   private boolean cachedFileExists(final String filename)
   {
      return(audioCacheService != null && filename != null && filename.length() > 0
             && new File(audioCacheService.getFilePath(filename)).exists());
   }

   /**
    * False for a null URI; with lastBadStreamUri null, any non-null URI counts as different.
    */
   private boolean isDifferentFromLastBad(final String currentURI)
   {
      return(currentURI != null && !currentURI.equals(lastBadStreamUri));
   }

   /**
    * First step of the ringtone flow on devices that gate system settings: the stored request
    * survives the trip to the system screen, and onActivityResult (code 50) resumes it through
    * setRingtoneWithPermission.
    */
   private void requestWriteSettings(final int requestType, final int trackIndex)
   {
      pendingRequestCode = requestType;
      pendingTrackIndex = trackIndex;
      showConfirmDialog(getString(R.string.write_settings_permission_request),
                        new DialogInterface.OnClickListener() {
                           @Override
                           public final void onClick(final DialogInterface dialog, final int which)
                           {
                              switch (which) {
                                 case DialogInterface.BUTTON_POSITIVE:
                                    final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:com.lantavel.drake.bestsong"));
                                    startActivityForResult(intent, 50);
                                    break;
                                 default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                              }
                           }
                        },
                        new DialogInterface.OnCancelListener() {
                           @Override
                           public final void onCancel(final DialogInterface dialog)
                           {
                              pendingRequestCode = -1;
                              pendingTrackIndex = -1;
                           }
                        });
   }

   // Hands the loaded playlist to the service, keeping the service's current track where possible.
   private void syncServicePlaylist(final Playlist loaded)
   {
      if (audioService != null && loaded != null) {
         final Playlist serviceList = audioService.getPlaylist();
         if (serviceList != null) {
            Playlist.beginCompare();
            if (!serviceList.isEqualTo(playlist)) {
               // A service list that matches neither is left in place by returning early, so the
               // loaded list is not handed to the service and another screen's playback goes on.
               if (!serviceList.matches(loaded)) {
                  return;
               }
               // The service's current index is trusted only if its item is the service's current
               // item; otherwise the item is searched in the loaded list by identity, then by URI.
               // E.g. track X at index 4 in the service and at 2 in loaded gives 2.
               int index = serviceList.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                  final AudioItem current = audioService.getCurrentItem();
                  if (current != null) {
                     index = loaded.indexOf(current);
                     if (index == -1) {
                        index = loaded.indexOfUri(current.uri);
                     }
                  } else {
                     index = -1;
                  }
               }
               if (loaded.isValidIndex(index)) {
                  loaded.setCurrentIndex(index);
               }
            }
            // The loaded list takes over the service's playback state; it is then handed to the
            // service with retries reset, and with no service playlist at all it is handed over
            // directly.
            loaded.playerState = audioService.getPlaybackState();
         }
         audioService.setPlaylist(loaded);
         audioService.retryCount = 0;
      }
   }

   /**
    * One Toast object is reused, so a new message replaces the text of the one on screen rather
    * than queueing behind it.
    */
   private void showToast(final String message)
   {
      if (message != null && message.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * A primary of -1 reads the title colour of the toolbar theme and makes it solid; otherwise the
    * given colour is used, and the secondary colour is derived from the theme title colour and the
    * primary, or equals the primary with no toolbar theme.
    */
   private void applyThemeColors(final int primary)
   {
      if (primary == -1) {
         final int resID = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
         if (resID != 0) {
            primaryColor = ThemeUtils.toSolidColor(ThemeUtils.getTitleColor(this, resID));
         }
      } else {
         primaryColor = primary;
      }
      secondaryColor = primaryColor;

      // If the toolbar theme resolves to 0, primaryColor keeps its earlier value, at first
      // 0xDFFFFFFF, and secondaryColor equals it.
      final int resID = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
      if (resID != 0) {
         secondaryColor = ThemeUtils.toSecondaryColor(ThemeUtils.getTitleColor(this, resID), primaryColor);
      }

      ImageView view = (ImageView) findViewById(R.id.play);
      if (view != null) {
         view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      view = (ImageView) findViewById(R.id.pause);
      if (view != null) {
         view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      TextView textView = (TextView) findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(primaryColor);
      }
      textView = (TextView) findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(primaryColor);
      }
      view = (ImageView) findViewById(R.id.prev);
      if (view != null) {
         view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      view = (ImageView) findViewById(R.id.next);
      if (view != null) {
         view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      // Both mode indicators are reset to the secondary colour here; updateModeIndicators applies
      // the primary colour again to an active mode on its next call.
      view = (ImageView) findViewById(R.id.indicator_shuffle);
      if (view != null) {
         view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      view = (ImageView) findViewById(R.id.indicator_repeat);
      if (view != null) {
         view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      textView = (TextView) findViewById(R.id.time_total);
      if (textView != null) {
         textView.setTextColor(primaryColor);
      }
   }

   /**
    * Checks in order: external storage mounted, a playlist, a valid selected item, not a live
    * stream, and for the ringtone type a phone radio; each failure shows a long toast and returns.
    */
   private void startSetRingtone(final int selectedIndex, final int type)
   {
      if (isExternalStorageMounted()) {
         if (playlist != null) {
            final AudioItem item = (playlist.isValidIndex(selectedIndex)) ? playlist.getItem(selectedIndex) : null;
            if (item != null) {
               if (item.type.isLiveStream()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                  return;
               }
               if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }
               // The item, the playlist folder and the ringtone type go to SetRingtoneService,
               // which replies with RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
               final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
               serviceIntent.putExtra("com.lantavel.drake.bestsong.SetRingtoneService.AUDIO_ITEM", item);
               serviceIntent.putExtra("com.lantavel.drake.bestsong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               serviceIntent.putExtra("com.lantavel.drake.bestsong.SetRingtoneService.RINGTONE_TYPE", type);
               startService(serviceIntent);
               return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
   }

   private void setTotalTimeText(final String time)
   {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(time);
      }
   }

   /**
    * Needs both an item from the adapter at that index and a service; without either only the
    * list's current index changes. The list goes to the service before the play intent, which
    * carries the index.
    */
   private void playTrackAt(final int index)
   {
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }
      final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      final AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.retryCount = 0;
         audioService.setAutoResume(false);
         final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         playIntent.putExtra("com.lantavel.drake.bestsong.extra.TRACK_INDEX", index);
         startService(playIntent);
         // Clearing the cached title view makes the next setTrackTitle look the view up again.
         trackTitleView = null;
         // If the service is not bound yet, the same play intent is used to bind, and
         // onServiceConnected refreshes the controls; otherwise they are refreshed at once.
         if (!serviceBound) {
            bindPending = true;
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
         }
         updatePlaybackUi();
      }
   }

   private void setCurrentTimeText(final String time)
   {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(time);
      }
   }

   /**
    * Gives "audio_event": the lower-cased type name plus "_event".
    */
   private static String getAnalyticsEventName()
   {
      return("Audio".toLowerCase() + "_event");
   }

   /**
    * Maps the three RingtoneManager types to display names for toasts; any other value throws, and
    * the callers here pass only those three.
    */
   private String getRingtoneTypeName(final int type)
   {
      int resID;

      switch (type) {
         case RingtoneManager.TYPE_RINGTONE:
            resID = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            resID = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            resID = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }

      return(getString(resID));
   }

   /**
    * Caches the title view after the first lookup; playTrackAt and onStop clear the cache so the
    * view is found again.
    */
   private void setTrackTitle(final String title)
   {
      statusText = title;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }

   /**
    * Puts a fresh playlist with the fixed id, the current modes and this activity's class name
    * into the PlaylistManager's static slot, then asks for expansion from the four track resource
    * arrays, saving the result to the JSON file.
    */
   private void expandPlaylist()
   {
      final Intent expandIntent = new Intent("com.lantavel.drake.bestsong.Audioplayer_1587714429_aa75cc32d0.PlaylistManager.action.EXPAND",
                                             null, getApplicationContext(), Audioplayer_1587714429_aa75cc32d0_PlaylistManager.class);
      final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.id = "Audioplayer_1587714429_aa75cc32d0/playlist_3";
      builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.activityClassName = getClass().getName();
      Audioplayer_1587714429_aa75cc32d0_PlaylistManager.setCurrentPlaylist(builder.build());
      expandIntent.putExtra("com.lantavel.drake.bestsong.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1587714429_aa75cc32d0_track_files);
      expandIntent.putExtra("com.lantavel.drake.bestsong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1587714429_aa75cc32d0_track_titles);
      expandIntent.putExtra("com.lantavel.drake.bestsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1587714429_aa75cc32d0_track_descriptions);
      expandIntent.putExtra("com.lantavel.drake.bestsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1587714429_aa75cc32d0_track_types);
      expandIntent.putExtra("com.lantavel.drake.bestsong.PlaylistManager.extra.FILENAME", "Audioplayer_1587714429_aa75cc32d0_playlist.json");
      expandIntent.putExtra("com.lantavel.drake.bestsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(expandIntent);
      // The spinner stays until the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status hides
      // it, or onStop.
      showRefreshSpinner();
   }

   /**
    * Returns early before onCreate has set recyclerView. The first call creates the adapter and
    * later calls swap the playlist into it; then the saved scroll position comes back and a cache
    * pass starts.
    */
   private void refreshPlaylistView()
   {
      if (recyclerView == null) {
         return;
      }
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1587714429_aa75cc32d0));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }
      restoreScrollPosition();
      startCacheSync();
      if (playlist != null && audioService != null) {
         // Autoplay only starts when the service is stopped, or paused on a different
         // playlist. && binds tighter than ||, so the not-current test applies only to the paused
         // case. A track already playing or paused in this list is not interrupted.
         if (autoPlayIndex >= 0) {
            final boolean hasCurrentPlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !hasCurrentPlaylist) {
               playTrackAt(autoPlayIndex);
            }
            // The requested index is dropped even when the condition above kept it from starting,
            // so a later load cannot start it.
            autoPlayIndex = -1;
         } else {
            // Without a pending autoplay there is nothing to start, and autoPlayPending is left as
            // it is.
            if (!autoPlayPending) {
               return;
            }
            final boolean hasCurrentPlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !hasCurrentPlaylist) {
               playTrackAt(0);
            }
         }
         autoPlayPending = false;
      }
   }

   /**
    * Modes live in this named preferences file; getPreferences, used for the scroll position, is a
    * separate per-activity file.
    */
   private SharedPreferences getPrefs()
   {
      return(getSharedPreferences("com.lantavel.drake.bestsong.AudioActivity", Context.MODE_PRIVATE));
   }

   /**
    * loadSavedRepeatMode substitutes OFF when nothing is stored, so the playlist and service
    * fallbacks are reached only if getPrefs returns null; a stored name that is not a RepeatMode
    * constant makes valueOf throw.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode mode = loadSavedRepeatMode();
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.repeatMode;
         } else if (audioService != null) {
            mode = audioService.getRepeatMode();
         } else {
            mode = Playlist.RepeatMode.OFF;
         }
      }

      return(mode);
   }

   /**
    * As with repeat: the stored value or SEQUENTIAL wins, and the playlist and service are
    * consulted only when getPrefs returns null.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode mode = loadSavedShuffleMode();
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.shuffleMode;
         } else if (audioService != null) {
            mode = audioService.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return(mode);
   }

   private Playlist.RepeatMode loadSavedRepeatMode()
   {
      final SharedPreferences prefs = getPrefs();
      return(prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);
   }

   private Playlist.ShuffleMode loadSavedShuffleMode()
   {
      final SharedPreferences prefs = getPrefs();
      return(prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
   }

   /**
    * Scrolls to the index stored under listIndex by saveScrollPosition, 0 when none is stored.
    */
   private void restoreScrollPosition()
   {
      final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
         int position = prefs.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(position);
         }
      }
   }

   /**
    * Stores the first fully visible row, 0 when none is fully visible, along with the playlist's
    * player state name and current index; onPause and the refresh action call it.
    */
   private void saveScrollPosition()
   {
      if (layoutManager != null) {
         int position = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (position == RecyclerView.NO_POSITION) {
            position = 0;
         }
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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

   private void resetProgress()
   {
      if (seekBar == null) {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      if (seekBar != null) {
         seekBar.setProgress(0);
      }
      setCurrentTimeText("0:00");
   }

   /**
    * Used throughout to decide whether the service's state belongs to this screen: true only when
    * both exist and this playlist matches the one the service holds.
    */
   private boolean isCurrentPlaylistActive()
   {
      return(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
   }

   /**
    * Below API 23 (M) the special WRITE_SETTINGS grant does not apply, so this gives true.
    */
   private boolean canWriteSettings()
   {
      return(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
   }

   /**
    * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as no
    * phone.
    */
   private boolean hasPhoneService()
   {
      final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return(manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   private void stopBlinking()
   {
      if (blinkHelper != null) {
         blinkHelper.stop();
      }
      // The time is left visible, so it never stays hidden once the blinking stops.
      if (currentTimeView != null) {
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private static boolean isExternalStorageMounted()
   {
      return(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
   }

   /**
    * With the refresh item present its action view is expanded at once; otherwise
    * progressWhenReady is set so onCreateOptionsMenu shows it.
    */
   private void showRefreshSpinner()
   {
      boolean progress;
      if (refreshMenuItem != null) {
         MenuItemCompat.expandActionView(refreshMenuItem);
         progress = false;
      } else {
         progress = true;
      }
      progressWhenReady = progress;
   }

   private void hideRefreshSpinner()
   {
      if (refreshMenuItem != null) {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      progressWhenReady = false;
   }

   /**
    * Looks the seek bar up again on every call, since onStop clears it; without a seek bar nothing
    * else here is updated.
    */
   private void updatePlaybackUi()
   {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService != null && isCurrentPlaylistActive()) {
            seekBar.setEnabled(true);
            // With a current item, the bar's maximum is the duration and the title is replaced
            // only when none is shown yet or it reads no_track, so a title already set by a
            // broadcast stays.
            if (audioService.hasCurrentItem()) {
               seekBar.setMax(audioService.getDuration());
               if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               final int position = audioService.getCurrentPosition();
               String time;
               if (position != -1) {
                  seekBar.setProgress(position);
                  time = TimeFormat.format(position);
               } else {
                  seekBar.setProgress(0);
                  time = "0:00";
               }
               setCurrentTimeText(time);
               final int duration = audioService.getDuration();
               setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
               // Starts the once-a-second progressRunnable chain only while playing.
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressRunnable, 1000L);
               }
            } else {
               seekBar.setProgress(0);
            }
            // A new listener is set on each call; user drags seek the service only while this
            // playlist is still active, but the time text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser)
               {
                  if (fromUser && audioService != null) {
                     if (isCurrentPlaylistActive()) {
                        audioService.seekTo(progress);
                     }
                     setCurrentTimeText(TimeFormat.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(final SeekBar bar)
               {
               }

               @Override
               public final void onStopTrackingTouch(final SeekBar bar)
               {
               }
            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
         }
         // An inactive playlist resets the controls, shows no track, stops the time's blinking and
         // redraws the list.
         seekBar.setEnabled(false);
         seekBar.setProgress(0);
         updatePlayPauseButtons(false);
         setCurrentTimeText("0:00");
         setTotalTimeText("0:00");
         setTrackTitle(getString(R.string.no_track));
         stopBlinking();
         final RecyclerView.Adapter adapter = recyclerView.getAdapter();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Puts this playlist in the PlaylistManager's static slot, then sends SAVE with the JSON file
    * name; the manager reads the list from that slot.
    */
   private void savePlaylist()
   {
      final Intent saveIntent = new Intent("com.lantavel.drake.bestsong.Audioplayer_1587714429_aa75cc32d0.PlaylistManager.action.SAVE",
                                           null, this, Audioplayer_1587714429_aa75cc32d0_PlaylistManager.class);
      saveIntent.putExtra("com.lantavel.drake.bestsong.PlaylistManager.extra.FILENAME", "Audioplayer_1587714429_aa75cc32d0_playlist.json");
      Audioplayer_1587714429_aa75cc32d0_PlaylistManager.setCurrentPlaylist(playlist);
      startService(saveIntent);
   }

   private void updateModeIndicators()
   {
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
   }

   /**
    * Does nothing until currentTimeView has been looked up by one of the time setters.
    */
   private void startBlinking()
   {
      if (blinkHelper != null && currentTimeView != null) {
         blinkHelper.start();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   @Override
   public final void onItemClick(final int index)
   {
      // A negative index means no row and is ignored.
      if (index < 0) {
         return;
      }
      playTrackAt(index);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Each command is added with its action code as the group id and the track index as the item
    * id; onContextItemSelected reads both back. Codes: 6 info, 1 to 3 ringtone types, 4 share, 11
    * to 13 and 19 cache, 14 to 18 playback.
    */
   @Override
   public final void onCreateItemContextMenu(final ContextMenu menu, final int selectedIndex)
   {
      if (playlist != null && playlist.isValidIndex(selectedIndex)) {
         final AudioItem current = playlist.getItem(selectedIndex);
         if (current != null) {
            menu.setHeaderTitle(current.title);
            menu.add(6, selectedIndex, Menu.NONE, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // The ringtone entry also needs a phone radio; notification and alarm entries need only
         // their flags.
         if (showRingtoneMenu && hasPhoneService()) {
            menu.add(1, selectedIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
         }
         if (showNotificationMenu) {
            menu.add(2, selectedIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
         }
         if (showAlarmMenu) {
            menu.add(3, selectedIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
         }
         if (showShareMenu) {
            menu.add(4, selectedIndex, Menu.NONE, R.string.audio_context_menu_share);
         }
         // The cache commands follow the track's record: a running download can be cancelled, a
         // cached track deleted, and any other remote file that is not a live stream downloaded.
         final CacheItem cacheItem = (audioCacheService != null && current != null) ? audioCacheService.getCacheItem(current.uri) : CacheItem.empty();
         if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, selectedIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
         } else if (cacheItem.complete) {
            menu.add(19, selectedIndex, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
         } else if (current != null && current.isRemote() && !current.type.isLiveStream()) {
            menu.add(11, selectedIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(12, selectedIndex, Menu.NONE, R.string.audio_context_menu_download);
         }
         menu.add(14, selectedIndex, Menu.NONE, R.string.audio_context_menu_select);
         menu.add(15, selectedIndex, Menu.NONE, R.string.audio_context_menu_select_and_play);
         // Pause and stop apply to the active track; resetting another track's position needs the
         // cache service.
         final boolean active = audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex);
         if (active) {
            menu.add(16, selectedIndex, Menu.NONE, R.string.audio_context_menu_play_pause);
            menu.add(17, selectedIndex, Menu.NONE, R.string.audio_context_menu_stop);
         }
         // Reset progress is offered for the active track, or for any track when both services are
         // bound, since the stored position is cleared through the cache service.
         if (active || (audioService != null && audioCacheService != null)) {
            menu.add(18, selectedIndex, Menu.NONE, R.string.audio_context_menu_reset_progress);
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return(getString(R.string.Audioplayer_1587714429_aa75cc32d0_activity_title));
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return("Audio");
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return(false);
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return(getResources().getStringArray(R.array.activity_000_classes));
   }

   @Override
   protected boolean isDetailActivity()
   {
      return(false);
   }

   @Override
   protected boolean isParentReachable()
   {
      return(themeChecker.isReachable(this, "material"));
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return(true);
   }

   /**
    * Code 50 is the return from the WRITE_SETTINGS screen; if the grant now exists and a request
    * is stored, the storage permission step runs next, otherwise the stored request is dropped.
    * Other codes go to super.
    */
   @Override
   public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
   {
      if (requestCode == 50) {
         if (canWriteSettings()) {
            if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
               setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
            }
         } else {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   public void onClick(final View view)
   {
      if (view != null) {
         final int id = view.getId();
         if (id == R.id.play) {
            // Play hands this playlist to the service and starts at its current index, or index 0
            // when there is no playlist; nothing happens without a bound service.
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.retryCount = 0;
               final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               playIntent.putExtra("com.lantavel.drake.bestsong.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
               playIntent.putExtra("com.lantavel.drake.bestsong.extra.PLAYER_TYPE", 0);
               startService(playIntent);
               getAnalyticsEventName();
               getActivityTitleForAnalytics();
            }
         } else if (id == R.id.pause) {
            if (audioService != null) {
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
         } else if (id == R.id.stop) {
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
         } else if (id == R.id.prev) {
            // Previous and next go through the service only when this playlist is active;
            // otherwise they move this list's current index and redraw the rows without starting
            // playback.
            if (isCurrentPlaylistActive()) {
               startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
               return;
            }
            if (playlist != null) {
               playlist.previous();
               final RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.next) {
            if (isCurrentPlaylistActive()) {
               startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
               return;
            }
            if (playlist != null) {
               playlist.next(Playlist.AdvanceReason.MANUAL);
               final RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between sequential and shuffle, with a toast naming the
            // new mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch (getRepeatMode()) {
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
   public boolean onContextItemSelected(final MenuItem item)
   {
      // The item id carries the track index set in onCreateItemContextMenu; -1 marks items that do
      // not belong to this menu.
      final int selectedIndex = item.getItemId();
      if (selectedIndex == -1) {
         return(super.onContextItemSelected(item));
      }

      final int action = item.getGroupId();
      // The info command only records the item and opens dialog 3; onPrepareDialog starts the
      // lookup, so a recreated progress dialog can start it again from the saved pendingInfoItem.
      if (action == 6) {
         if (playlist != null) {
            final AudioItem selected = playlist.getItem(selectedIndex);
            if (selected != null) {
               pendingInfoItem = selected;
               showDialog(DIALOG_TRACK_INFO_PENDING);
            }
         }
         return(true);
      }

      switch (action) {
         case 1:
            if (showRingtoneMenu) {
               // Ringtone commands check the WRITE_SETTINGS grant first and otherwise send the
               // user to the system screen; the storage permission is checked afterwards in
               // setRingtoneWithPermission.
               if (canWriteSettings()) {
                  setRingtoneWithPermission(1, selectedIndex);
               } else {
                  requestWriteSettings(1, selectedIndex);
               }
            }
            break;
         case 2:
            if (showNotificationMenu) {
               if (canWriteSettings()) {
                  setRingtoneWithPermission(2, selectedIndex);
               } else {
                  requestWriteSettings(2, selectedIndex);
               }
            }
            break;
         case 3:
            if (showAlarmMenu) {
               if (canWriteSettings()) {
                  setRingtoneWithPermission(3, selectedIndex);
               } else {
                  requestWriteSettings(3, selectedIndex);
               }
            }
            break;
         case 4:
            if (showShareMenu) {
               Intent intent = null;
               if (playlist != null) {
                  final AudioItem current = playlist.getItem(selectedIndex);
                  if (current != null) {
                     // The share text comes from buildNowPlayingText; an empty result is replaced
                     // by the listening_to string with the app name.
                     String title = buildNowPlayingText(current);
                     if (title.length() == 0) {
                        title = getString(R.string.listening_to, ResourceUtils.getAppName(this, accentColor));
                     }
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, title);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (intent != null) {
                  startActivity(intent);
               }
            }
            break;
         case 11:  // Cache this track and play it when done
            if (playlist != null) {
               final AudioItem current = playlist.getItem(selectedIndex);
               if (current != null && current.isRemote() && !current.type.isLiveStream()) {
                  // A fresh id from NotificationIds becomes the PendingIntent request code, so
                  // each download-and-play gets its own PendingIntent instead of reusing an
                  // earlier one with the same code.
                  final int requestId = NotificationIds.nextId();
                  final Playlist currentPlaylist = playlist;
                  final String currentTrack = current.title;
                  // The play intent names the track index, the playlist id, the PlaylistManager
                  // action prefix and the title, so the playback service can start this track when
                  // the download ends.
                  final Intent playIntent = new Intent("com.lantavel.drake.bestsong.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.lantavel.drake.bestsong.extra.TRACK_INDEX", selectedIndex);
                  playIntent.putExtra("com.lantavel.drake.bestsong.extra.PLAYER_TYPE", 0);
                  if (currentPlaylist != null) {
                     playIntent.putExtra("com.lantavel.drake.bestsong.extra.PLAYLIST_ID", currentPlaylist.id);
                  }
                  playIntent.putExtra("com.lantavel.drake.bestsong.extra.PLAYLIST_MANAGER_PREFIX",
                                      Audioplayer_1587714429_aa75cc32d0_PlaylistManager.getActionPrefix());
                  if (currentTrack != null && !currentTrack.isEmpty()) {
                     playIntent.putExtra("com.lantavel.drake.bestsong.extra.TITLE", currentTrack);
                  }
                  // Lets the service recreate the playlist if needed.
                  final Intent loadIntent = Audioplayer_1587714429_aa75cc32d0_PlaylistManager.createLoadIntent(this, "Audioplayer_1587714429_aa75cc32d0_playlist.json");
                  playIntent.putExtra("com.lantavel.drake.bestsong.extra.PLAYLIST_LOAD_INTENT",
                                      PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
                  final PendingIntent pendingPlay = PendingIntent.getService(this, requestId, playIntent, 0);
                  if (pendingPlay != null) {
                     // A bound cache service is called directly; otherwise the cache service is
                     // started with a DOWNLOAD intent carrying the URI, the autoplay flag and the
                     // pending play intent.
                     if (audioCacheService != null) {
                        audioCacheService.downloadFile(current.uri, false, true, pendingPlay);
                     } else {
                        final Intent serviceIntent = new Intent("com.lantavel.drake.bestsong.AudioCache.action.DOWNLOAD", null,
                                                                getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.lantavel.drake.bestsong.extra.FROM_URI", current.uri);
                        serviceIntent.putExtra("com.lantavel.drake.bestsong.extra.AUTOPLAY", true);
                        serviceIntent.putExtra("com.lantavel.drake.bestsong.extra.AUTOPLAY_INTENT", pendingPlay);
                        startService(serviceIntent);
                     }
                     getAnalyticsEventName();
                     getActivityTitleForAnalytics();
                  } else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         case 12:  // Download this track
            if (playlist != null) {
               final AudioItem current = playlist.getItem(selectedIndex);
               if (current != null && current.isRemote() && !current.type.isLiveStream()) {
                  if (audioCacheService != null) {
                     audioCacheService.download(current.uri);
                  } else {
                     final Intent serviceIntent = new Intent("com.lantavel.drake.bestsong.AudioCache.action.DOWNLOAD", null,
                                                             getApplicationContext(), AudioCacheService.class);
                     serviceIntent.putExtra("com.lantavel.drake.bestsong.extra.FROM_URI", current.uri);
                     serviceIntent.putExtra("com.lantavel.drake.bestsong.extra.AUTOPLAY", false);
                     startService(serviceIntent);
                  }
               }
            }
            break;
         case 13:  // Cancel download
            if (playlist != null && audioCacheService != null) {
               final AudioItem current = playlist.getItem(selectedIndex);
               if (current != null) {
                  audioCacheService.cancelDownload(current.uri);
               }
            }
            break;
         case 14:  // Play/Resume
         // Select and select-and-play both start the track through playTrackAt.
         case 15:
            playTrackAt(selectedIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
         case 16:  // Pause
            // Pause and stop act only when the selected row is the service's current track in this
            // playlist, matching the condition under which the menu offers them.
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
               audioService.retryCount = 0;
               audioService.setAutoResume(false);
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
         case 17:  // Stop
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
               audioService.retryCount = 0;
               audioService.setAutoResume(false);
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
         case 18:  // Reset track position to beginning
            if (audioService != null && playlist != null) {
               boolean changed = false;
               // For the active track the player seeks to 0 and the stored position is cleared;
               // for any other track only the stored position, keyed by getTrackKey, is cleared,
               // which needs the cache service.
               if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                  audioService.retryCount = 0;
                  audioService.setAutoResume(false);
                  audioService.seekTo(0);
                  if (audioCacheService != null) {
                     audioCacheService.setProgress(playlist.getTrackKey(selectedIndex), 0);
                  }
                  changed = true;
               } else if (audioCacheService != null) {
                  audioCacheService.setProgress(playlist.getTrackKey(selectedIndex), 0);
                  changed = true;
               }
               if (changed) {
                  final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         case 19:  // Delete cached audio for this track
            if (playlist != null) {
               final AudioItem current = playlist.getItem(selectedIndex);
               if (current != null) {
                  if (audioCacheService != null) {
                     audioCacheService.deleteCache(current.uri);
                  } else {
                     final Intent serviceIntent = new Intent("com.lantavel.drake.bestsong.AudioCache.action.DELETE", null,
                                                             getApplicationContext(), AudioCacheService.class);
                     serviceIntent.putExtra("com.lantavel.drake.bestsong.extra.FROM_URI", current.uri);
                     startService(serviceIntent);
                  }
               }
            }
            break;
         default:
            return(super.onContextItemSelected(item));
      }

      return(true);
   }

   @Override
   public void onCreate(final Bundle savedState)
   {
      super.onCreate(savedState);

      broadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audioplayer_1587714429_aa75cc32d0_activity_title);

      // The controls are inflated into the stub with no inflated id, and the stub is hidden if
      // inflation returns nothing.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         if (stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }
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
      ImageButton button = (ImageButton) findViewById(R.id.prev);
      if (button != null) {
         button.setOnClickListener(this);
      }
      button = (ImageButton) findViewById(R.id.next);
      if (button != null) {
         button.setOnClickListener(this);
      }
      button = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (button != null) {
         button.setOnClickListener(this);
      }
      button = (ImageButton) findViewById(R.id.indicator_repeat);
      if (button != null) {
         button.setOnClickListener(this);
      }
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      if (accentColor == -1) {
         accentColor = ResourceUtils.getThemeIndex(this);
      }

      boolean trackPlaying;
      // trackPlaying is true when the saved state had the info dialog open or a lookup pending;
      // that makes loadPlaylist accept the saved file whatever its age (max age 0).
      if (savedState != null) {
         trackPlaying = savedState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = trackPlaying;
         lastBadStreamUri = savedState.getString("LastBad7Html");
         pendingInfoItem = savedState.getParcelable("GettingTrackInfo");
         if (pendingInfoItem != null) {
            trackPlaying = true;
         }
         trackInfoTitle = savedState.getString("TrackInfoTitle");
         trackInfoAlbum = savedState.getString("TrackInfoAlbum");
         trackInfoArtist = savedState.getString("TrackInfoArtist");
         trackInfoYear = savedState.getString("TrackInfoYear");
         trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedState.getString("TrackInfoDescription");
         trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
         statusText = savedState.getString("StatusText");
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         progressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
      } else {
         trackPlaying = false;
      }
      final Intent intent = getIntent();
      if (intent != null) {
         // A caller can request a track to autoplay with the AutoPlayTrack extra; -1 means none.
         autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      autoPlayPending = false;

      if (!Audioplayer_1587714429_aa75cc32d0_PlaylistManager.isLoadingOrExpanding(this)) {  // Don't start a new job if one is already running.
         // An expandable list is loaded from its saved file and needs the refresh action; any
         // other list is built from the four resource arrays and shown at once with the saved
         // modes.
         playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1587714429_aa75cc32d0_track_types, R.array.Audioplayer_1587714429_aa75cc32d0_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;
            loadPlaylist(!showingTrackInfo && !trackPlaying ? 86400000L : 0L);
         } else {
            final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.id = "Audioplayer_1587714429_aa75cc32d0/playlist_3";
            final Playlist.PlaylistBuilder withTracks = builder.setTracks(this,
                                                                           R.array.Audioplayer_1587714429_aa75cc32d0_track_files,
                                                                           R.array.Audioplayer_1587714429_aa75cc32d0_track_titles,
                                                                           R.array.Audioplayer_1587714429_aa75cc32d0_track_descriptions,
                                                                           R.array.Audioplayer_1587714429_aa75cc32d0_track_types);
            withTracks.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
            withTracks.shuffleMode = getShuffleMode();
            withTracks.repeatMode = getRepeatMode();
            withTracks.activityClassName = getClass().getName();
            playlist = withTracks.build();
            refreshPlaylistView();
         }
      } else {
         // While a manager job runs, a fresh start still works out whether the list is expandable,
         // setting both flags through the chained assignment, and shows the spinner if an
         // expansion is under way.
         if (savedState == null) {
            needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1587714429_aa75cc32d0_track_types, R.array.Audioplayer_1587714429_aa75cc32d0_track_files);
         }
         if (Audioplayer_1587714429_aa75cc32d0_PlaylistManager.isExpanding(this)) {
            showRefreshSpinner();
         }
      }

      // Volume keys on this screen adjust the music stream.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }
      applyThemeColors(-1);  // Use theme color until another is requested.
   }

   @Override
   protected Dialog onCreateDialog(final int id)
   {
      Dialog dialog;

      switch (id) {
         // The OK button and cancelling both clear showingTrackInfo, so the dialog is not reopened
         // after recreation.
         case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(final DialogInterface dialogInterface, final int which)
               {
                  showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(final DialogInterface dialogInterface)
               {
                  showingTrackInfo = false;
               }
            }).create();
            break;
         case DIALOG_TRACK_INFO_PENDING:
            final ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the lookup only when a task exists; the task is cancelled with
            // interruption and the pending item cleared, so the saved state does not restart it.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(final DialogInterface cancelled)
               {
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingInfoItem = null;
                     removeDialog(DIALOG_TRACK_INFO_PENDING);
                  }
               }
            });
            break;
         default:
            dialog = super.onCreateDialog(id);
            break;
      }

      return(dialog);
   }

   @Override
   public boolean onCreateOptionsMenu(final Menu menu)
   {
      final MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);

      if (showShareMenuFinal) {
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

      // The refresh item is kept only when needRefreshAction is set, and a spinner requested
      // earlier is shown now that the item exists.
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressWhenReady) {
            showRefreshSpinner();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return(super.onCreateOptionsMenu(menuInflater, menu, false));
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   public void onDestroy()
   {
      // Stops any lookup still running so it cannot finish against a destroyed screen, and drops
      // the service reference.
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingInfoItem = null;
      audioService = null;
      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(final MenuItem item)
   {
      boolean handled = false;
      final int id = item.getItemId();

      // The goto_current_track item only shows the no_current_track toast.
      if (id == R.id.goto_current_track) {
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
      } else if (id == R.id.refresh) {
         saveScrollPosition();
         expandPlaylist();
         getAnalyticsEventName();
         getActivityTitleForAnalytics();
         handled = true;
      } else if (id == R.id.repeat_mode_all) {
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
         }
      } else if (id == R.id.repeat_mode_off) {
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
         }
      } else if (id == R.id.repeat_mode_single) {
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
         }
      } else if (id == R.id.share) {
         // The share text comes from the service's now-playing text when it has a current item,
         // adding the URI when shouldShareUri is true; otherwise from this list's current item;
         // when both give nothing, the app name is used.
         String title = "";
         if (audioService != null && audioService.hasCurrentItem()) {
            final String serviceTitle = audioService.getNowPlayingText();
            if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track))) {
               title = getString(R.string.listening_to, serviceTitle);
            }
            final AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.shouldShareUri()) {
               if (title.length() > 0) {
                  title += " ";
               }
               title += currentItem.uri;
            }
         } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            title = buildNowPlayingText(playlist.getCurrentItem());
         }
         if (title.length() == 0) {
            title = getString(R.string.listening_to, ResourceUtils.getAppName(this, accentColor));
         }
         final Intent sendIntent = new Intent(Intent.ACTION_SEND);
         sendIntent.setType("text/plain");
         sendIntent.putExtra(Intent.EXTRA_TEXT, title);
         startActivity(sendIntent);
         handled = true;
      } else if (id == R.id.shuffle_mode_off) {
         setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      } else if (id == R.id.shuffle_mode_on) {
         setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      } else if (id == R.id.stop) {
         if (audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
         }
         handled = true;
      }

      return(handled || super.onOptionsItemSelected(item));
   }

   @Override
   public void onPause()
   {
      super.onPause();
      // The scroll position is stored on every pause, so restoreScrollPosition can bring the list
      // back after a reload.
      saveScrollPosition();
      retainingInstance = false;
   }

   @Override
   protected void onPrepareDialog(final int id, final Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      // Each of the five sections (artist, album, year, stream info, description) shows its
      // heading, line and text only when its field is non-empty; otherwise all three are hidden.
      if (id == DIALOG_TRACK_INFO) {
         if (showingTrackInfo && trackInfoView != null) {
            final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
               // An empty or missing title is shown as the track_has_no_title string.
               titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View headingView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            TextView metaText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (headingView != null) {
                  headingView.setVisibility(View.VISIBLE);
               }
               if (lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }
               if (metaText != null) {
                  metaText.setText(trackInfoArtist);
                  metaText.setVisibility(View.VISIBLE);
               }
            } else {
               if (headingView != null) {
                  headingView.setVisibility(View.GONE);
               }
               if (lineView != null) {
                  lineView.setVisibility(View.GONE);
               }
               if (metaText != null) {
                  metaText.setVisibility(View.GONE);
               }
            }
            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            metaText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (headingView != null) {
                  headingView.setVisibility(View.VISIBLE);
               }
               if (lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }
               if (metaText != null) {
                  metaText.setText(trackInfoAlbum);
                  metaText.setVisibility(View.VISIBLE);
               }
            } else {
               if (headingView != null) {
                  headingView.setVisibility(View.GONE);
               }
               if (lineView != null) {
                  lineView.setVisibility(View.GONE);
               }
               if (metaText != null) {
                  metaText.setVisibility(View.GONE);
               }
            }
            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            metaText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (headingView != null) {
                  headingView.setVisibility(View.VISIBLE);
               }
               if (lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }
               if (metaText != null) {
                  metaText.setText(trackInfoYear);
                  metaText.setVisibility(View.VISIBLE);
               }
            } else {
               if (headingView != null) {
                  headingView.setVisibility(View.GONE);
               }
               if (lineView != null) {
                  lineView.setVisibility(View.GONE);
               }
               if (metaText != null) {
                  metaText.setVisibility(View.GONE);
               }
            }
            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            metaText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (headingView != null) {
                  headingView.setVisibility(View.VISIBLE);
               }
               if (lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }
               if (metaText != null) {
                  metaText.setText(trackInfoShoutcast);
                  metaText.setVisibility(View.VISIBLE);
               }
            } else {
               if (headingView != null) {
                  headingView.setVisibility(View.GONE);
               }
               if (lineView != null) {
                  lineView.setVisibility(View.GONE);
               }
               if (metaText != null) {
                  metaText.setVisibility(View.GONE);
               }
            }
            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            metaText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (headingView != null) {
                  headingView.setVisibility(View.VISIBLE);
               }
               if (lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }
               if (metaText != null) {
                  metaText.setText(trackInfoDescription);
                  metaText.setVisibility(View.VISIBLE);
                  final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (scroll != null) {
                     // The saved scroll offset is applied in a post, after the dialog has laid out
                     // its text.
                     scroll.post(new Runnable() {
                        @Override
                        public final void run()
                        {
                           scroll.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (headingView != null) {
                  headingView.setVisibility(View.GONE);
               }
               if (lineView != null) {
                  lineView.setVisibility(View.GONE);
               }
               if (metaText != null) {
                  metaText.setVisibility(View.GONE);
               }
            }
         }
      } else if (id == DIALOG_TRACK_INFO_PENDING) {
         // Chooses the lookup by item type: live streams go to AudioResolver with the URI, assets
         // to AssetTagTask with a descriptor from the asset folder, and anything else to
         // FileTagTask with the URI.
         final AudioItem item = pendingInfoItem;
         if (item != null) {
            if (item.type.isLiveStream()) {
               // A live stream whose URI equals lastBadStreamUri is not queried again. It gets empty
               // metadata straight away.
               if (isDifferentFromLastBad(item.uri)) {
                  pendingInfoItem = item;
                  final AudioResolver task = new AudioResolver(new TrackInfoResolveCallback(this, item));
                  trackInfoTask = task;
                  task.execute(item.uri);
                  return;
               }
               showTrackInfo(item, TrackMetadata.empty());
               return;
            }
            pendingInfoItem = item;
            // The tag readers call the helper back on the main thread. Each branch below stores
            // its task in trackInfoTask, so cancelling the progress dialog can abort it.
            final MetadataCallback listener = new TrackInfoMetadataCallback(this, item);
            if (item.isAsset()) {
               final AssetTagTask task = new AssetTagTask(listener);
               trackInfoTask = task;
               try {
                  final String uri = item.uri;
                  // The asset path joins the playlist folder, or the default asset folder with no
                  // playlist, and the URI: folder "audio" and URI "a.mp3" give "audio/a.mp3"; an
                  // empty folder gives the bare URI.
                  final String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                  final String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
                  task.execute(getAssets().openFd(path));
               } catch (IOException e) {
                  // If the asset cannot be opened, the task and pending item are cleared and
                  // TrackInfoItemRunnable is posted for this item instead of running the lookup.
                  e.printStackTrace();
                  trackInfoTask = null;
                  pendingInfoItem = null;
                  if (handler != null) {
                     handler.post(new TrackInfoItemRunnable(this, item));
                  }
               }
               return;
            }
            final FileTagTask task = new FileTagTask(listener);
            trackInfoTask = task;
            task.execute(item.uri);
            return;
         }
         // With no pending item the progress dialog is removed and a toast says the info is
         // unavailable. The removal is posted, so it runs after this prepare callback returns.
         if (handler != null) {
            handler.post(new ShowTrackInfoFailedRunnable(this));
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(final Menu menu)
   {
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null) {
         final SubMenu child = item.getSubMenu();
         if (child != null) {
            // Checks the submenu entry that matches the current shuffle mode; repeat below starts
            // from off and switches to single or all.
            final MenuItem checked = child.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (checked != null) {
               checked.setChecked(true);
            }
         }
      }
      item = menu.findItem(R.id.repeat_mode);
      if (item != null) {
         final SubMenu child = item.getSubMenu();
         if (child != null) {
            int resID = R.id.repeat_mode_off;
            switch (getRepeatMode()) {
               case ONE_TRACK:
                  resID = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  resID = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }
            final MenuItem checked = child.findItem(resID);
            if (checked != null) {
               checked.setChecked(true);
            }
         }
      }
      return(super.onPrepareOptionsMenu(menu));
   }

   /**
    * Codes 1 to 3 are the ones setRingtoneWithPermission requests with; with the grant the stored
    * track is set, and a denial does nothing. The stored request is cleared for every code,
    * including those passed to super.
    */
   @Override
   public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
   {
      switch (requestCode) {
         case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();
      // For an expandable list, the manager's last status decides: after an expansion the list is
      // expanded again, after a save it is reloaded if no older than 24 hours.
      if (playlistExpandable) {
         AdManager.reset();
         final PlaylistStatus status = Audioplayer_1587714429_aa75cc32d0_PlaylistManager.loadStatus(this);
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
   protected void onRestoreInstanceState(final Bundle savedState)
   {
      super.onRestoreInstanceState(savedState);
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // onPause clears this flag again.
      retainingInstance = true;
      return(super.onRetainCustomNonConfigurationInstance());
   }

   @Override
   public void onSaveInstanceState(final Bundle savedState)
   {
      super.onSaveInstanceState(savedState);

      // Keys match the ones read back in onCreate; the pending item is written only when a lookup
      // is under way.
      if (pendingInfoItem != null) {
         savedState.putParcelable("GettingTrackInfo", pendingInfoItem);
      }
      savedState.putString("LastBad7Html", lastBadStreamUri);
      savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read from the live dialog only while it shows; otherwise the stored
      // offset is not written.
      if (showingTrackInfo && trackInfoView != null) {
         View scrollview = trackInfoView.findViewById(R.id.scrollview);
         if (scrollview != null) {
            trackInfoScrollY = scrollview.getScrollY();
            savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      savedState.putString("TrackInfoTitle", trackInfoTitle);
      savedState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedState.putString("TrackInfoArtist", trackInfoArtist);
      savedState.putString("TrackInfoYear", trackInfoYear);
      savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedState.putString("TrackInfoDescription", trackInfoDescription);
      savedState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
      savedState.putBoolean("NeedRefreshAction", needRefreshAction);
      savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      savedState.putString("StatusText", statusText);
   }

   @Override
   public void onStart()
   {
      super.onStart();

      // Check the currently selected player type, which can be changed in settings.
      playerType = PodcastPreferences.getPlayerType(this);

      // If service is not already bound, bind now.
      if (!serviceBound && !bindPending) {
         bindPending = true;
         // The bind uses the START action with player type 0; bindPending keeps onStart from
         // binding twice before onServiceConnected.
         final Intent serviceIntent = new Intent("com.lantavel.drake.bestsong.audio.action.START", null, this, AudioService.class);
         serviceIntent.putExtra("com.lantavel.drake.bestsong.extra.PLAYER_TYPE", 0);
         bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }

      // Start and bind the cache service; started, it goes on downloading after the screen stops.
      if (!audioCacheBound) {
         final Intent cacheIntent = new Intent("com.lantavel.drake.bestsong.AudioCache.action.START", null, this, AudioCacheService.class);
         startService(cacheIntent);
         audioCacheBound = bindService(cacheIntent, audioCacheConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is registered with LocalBroadcastManager only if its field is null; onStop
      // unregisters and nulls it, so each start registers it once.
      if (audioServiceReceiver == null) {
         final IntentFilter audioFilter = new IntentFilter("com.lantavel.drake.bestsong.broadcast.STATE_CHANGED");
         audioFilter.addAction("com.lantavel.drake.bestsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioFilter.addAction("com.lantavel.drake.bestsong.broadcast.POSITION_CHANGED");
         audioFilter.addAction("com.lantavel.drake.bestsong.broadcast.TRACK_CHANGED");
         audioFilter.addAction("com.lantavel.drake.bestsong.broadcast.ERROR");
         audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
         }
      }

      if (setRingtoneReceiver == null) {
         final IntentFilter ringtoneFilter = new IntentFilter("com.lantavel.drake.bestsong.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("com.lantavel.drake.bestsong.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
         }
      }

      if (playlistManagerReceiver == null) {
         final IntentFilter playlistFilter = new IntentFilter("com.lantavel.drake.bestsong.Audioplayer_1587714429_aa75cc32d0.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.addAction("com.lantavel.drake.bestsong.Audioplayer_1587714429_aa75cc32d0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.addAction("com.lantavel.drake.bestsong.Audioplayer_1587714429_aa75cc32d0.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistFilter.addAction("com.lantavel.drake.bestsong.Audioplayer_1587714429_aa75cc32d0.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.addAction("com.lantavel.drake.bestsong.Audioplayer_1587714429_aa75cc32d0.PlaylistManager.broadcast.ERROR");
         playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
         }
      }

      // Redraws the controls from whatever service state is already known before the binds
      // complete.
      updatePlaybackUi();
   }

   @Override
   public void onStop()
   {
      super.onStop();

      // The playlist is saved unless the manager is already saving or expanding.
      if (playlistExpandable && !Audioplayer_1587714429_aa75cc32d0_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }

      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Unbinding also covers a bind still pending, and both flags are cleared so the next onStart
      // binds again.
      if (serviceBound || bindPending) {
         unbindService(audioServiceConnection);
         serviceBound = false;
         bindPending = false;
      }

      if (audioCacheBound) {
         unbindService(audioCacheConnection);
         audioCacheBound = false;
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

      // Cached views are dropped so they are looked up again after the next start.
      trackTitleView = null;
      seekBar = null;

      hideRefreshSpinner();
      stopBlinking();
   }

   @Override
   protected void onToolbarSwatchReady(final int primaryColor, final int primaryTextColor)
   {
      // A swatch colour of -1 leaves the controls background as it is; the text colour chosen for
      // the toolbar then becomes the primary colour of the controls.
      if (primaryColor != -1) {
         toolbarColor = primaryColor;
         LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
         if (musicControls != null) {
            musicControls.setBackgroundColor(toolbarColor);
         }
      }
      applyThemeColors(primaryTextColor);  // Use text color determined from toolbar color as theme accent
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   public class SetRingtoneReceiver
       extends BroadcastReceiver
   {
      @Override
      public void onReceive(final Context context, final Intent intent)
      {
         final String action = intent.getAction();
         if ("com.lantavel.drake.bestsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
         } else if ("com.lantavel.drake.bestsong.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   public class PlaylistManagerReceiver
       extends BroadcastReceiver
   {
      @Override
      public void onReceive(final Context context, final Intent intent)
      {
         final String action = intent.getAction();

         // hasCurrentPlaylist is worked out before the playlist is replaced: the service either
         // has no list or follows the old one. The saved modes are then applied to the loaded
         // list, so they win over the file's own.
         if ("com.lantavel.drake.bestsong.Audioplayer_1587714429_aa75cc32d0.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            final boolean hasCurrentPlaylist = (audioService != null &&
                                                (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            final Playlist loaded = Audioplayer_1587714429_aa75cc32d0_PlaylistManager.getCurrentPlaylist();
            if (loaded != null) {
               // After the service sync the view, indicators and saved file are updated; a service
               // that followed the old list gets the new one, then the controls and blinking are
               // refreshed.
               playlist = loaded;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshPlaylistView();
               updateModeIndicators();
               savePlaylist();
               if (hasCurrentPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.retryCount = 0;
               }
               updatePlaybackUi();
               if (audioService != null && isCurrentPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                  startBlinking();
               }
            }
         } else if ("com.lantavel.drake.bestsong.Audioplayer_1587714429_aa75cc32d0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A failed load falls back to expanding the playlist from the resource arrays.
            expandPlaylist();
         } else if ("com.lantavel.drake.bestsong.Audioplayer_1587714429_aa75cc32d0.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same steps as after a load except that nothing is saved here and the controls are
            // not refreshed; the spinner is hidden whether or not a list arrived.
            final boolean hasCurrentPlaylist = (audioService != null &&
                                                (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            final Playlist loaded = Audioplayer_1587714429_aa75cc32d0_PlaylistManager.getCurrentPlaylist();
            if (loaded != null) {
               playlist = loaded;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshPlaylistView();
               updateModeIndicators();
               if (hasCurrentPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.retryCount = 0;
               }
            }
            hideRefreshSpinner();
         } else if ("com.lantavel.drake.bestsong.Audioplayer_1587714429_aa75cc32d0.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         } else if ("com.lantavel.drake.bestsong.Audioplayer_1587714429_aa75cc32d0.PlaylistManager.broadcast.ERROR".equals(action)) {
            final String statusValue = intent.getStringExtra("com.lantavel.drake.bestsong.PlaylistManager.extra.STATUS");
            if (statusValue != null) {
               // The status extra holds a PlaylistStatus name; only ERROR_EXPANDING changes the
               // screen, by hiding the spinner.
               switch (PlaylistStatus.valueOf(statusValue)) {
                  case ERROR_EXPANDING:
                     hideRefreshSpinner();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver
       extends BroadcastReceiver
   {
      @Override
      public void onReceive(final Context context, final Intent intent)
      {
      }
   }

   public class AudioServiceReceiver
       extends BroadcastReceiver
   {
      @Override
      public void onReceive(final Context context, final Intent intent)
      {
         final String action = intent.getAction();

         if (!isCurrentPlaylistActive()) {  // Ignore broadcasts for another playlist.
            return;
         }

         if ("com.lantavel.drake.bestsong.broadcast.STATE_CHANGED".equals(action)) {
            final String value = intent.getStringExtra("com.lantavel.drake.bestsong.extra.STATE");
            intent.getIntExtra("com.lantavel.drake.bestsong.extra.PLAYER_TYPE", 0);
            switch (AudioService.PlaybackState.valueOf(value)) {
               // Preparing shows the pause button and clears the time, Stopped shows play and
               // blanks the title unless it reads no_track, Playing redraws everything, and Paused
               // shows play and starts the blinking; the rows are redrawn afterwards.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;
               case Stopped:
                  resetProgress();
                  updatePlayPauseButtons(false);
                  stopBlinking();
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               case Playing:
                  updatePlaybackUi();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;
               case Paused:
                  updatePlayPauseButtons(false);
                  startBlinking();
                  break;
               default:
                  break;
            }
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.lantavel.drake.bestsong.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               // The position extra defaults to 0 when missing.
               final int position = intent.getIntExtra("com.lantavel.drake.bestsong.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormat.format(position));
            }
         } else if ("com.lantavel.drake.bestsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingText = intent.getStringExtra("com.lantavel.drake.bestsong.extra.NOW_PLAYING_TEXT");
            // An empty text shows no_track; while the service is stopped and the current title is
            // not no_track, the new text is replaced by a blank title.
            if (nowPlayingText == null || nowPlayingText.length() == 0) {
               nowPlayingText = getString(R.string.no_track);
            } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                       && statusText != null && !statusText.equals(getString(R.string.no_track))) {
               nowPlayingText = "";
            }
            setTrackTitle(nowPlayingText);
         } else if ("com.lantavel.drake.bestsong.broadcast.TRACK_CHANGED".equals(action)) {
            // Nothing to update for a track change.
         } else if ("com.lantavel.drake.bestsong.broadcast.ERROR".equals(action)) {
            // An error message is shown in the title; a broadcast without one leaves the title as
            // it is.
            final String message = intent.getStringExtra("com.lantavel.drake.bestsong.extra.ERROR_MESSAGE");
            if (message != null) {
               setTrackTitle(message);
            }
         }
      }
   }

   // Starts a cache pass over the list; it does nothing until the list and the cache service are there.
   private void startCacheSync()
   {
      // Each call makes a new task bound to this activity; onStop cancels the one stored last.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.host = this;
      cacheSyncTask.execute();
   }

   // Brings the cache states of the playlist's tracks in line with the files and the player.
   final class CacheSyncTask
       extends AsyncTask<Object, Object, Object>
   {
      /**
       * Set before execute; the task reads the activity's playlist and service fields from its
       * background thread.
       */
      Audioplayer_1587714429_aa75cc32d0 host;

      @Override
      protected final Object doInBackground(final Object... params)
      {
         boolean updateAdapter = false;
         // With no playlist or no bound cache service the pass does nothing and reports no change.
         if (host.playlist != null && host.audioCacheService != null) {
            final boolean cacheEnabled = AudioPrefs.isConfirmOnDisk();
            final boolean autoDownload = AudioPrefs.isDownloadIfQueued();
            if (host.audioService != null) {
               // Outside the active playlist the current item is the empty item, so no row counts
               // as current.
               final boolean activePlaylist = host.playlist.matches(host.audioService.getPlaylist());
               final AudioItem current = (activePlaylist) ? host.audioService.getCurrentItem() : AudioItem.empty();
               final int size = host.playlist.getCount();
               for (int count = 0; count < size && !isCancelled(); ++count) {
                  final AudioItem item = host.playlist.getItem(count);
                  if (item != null) {
                     final String uri = item.uri;
                     final boolean isCurrent = item.sameAs(current);
                     if (host.audioCacheService.isTracked(uri)) {
                        final CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);
                        if (cacheItem.complete) {
                           // A saved item stays complete only when caching is on and its file
                           // still exists. Otherwise it is marked incomplete.
                           if (!(cacheEnabled && host.cachedFileExists(cacheItem.key))) {
                              host.audioCacheService.setCached(uri, false);
                              updateAdapter = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           // A downloaded item becomes complete only if caching is on and the
                           // file exists. Otherwise its state goes back to NONE.
                           if (cacheEnabled && host.cachedFileExists(cacheItem.key)) {
                              host.audioCacheService.setCached(uri, true);
                           } else {
                              host.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                           }
                           updateAdapter = true;
                        }
                        // The state comes from the CacheItem read before any setCached or setState
                        // above, so changes made in this step are not seen until the next pass.
                        final CacheItem.CacheState state = cacheItem.state;
                        // With the download-if-queued preference on, queued remote tracks that are
                        // not live streams are downloaded.
                        if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                           if (item.isRemote() && !item.type.isLiveStream()) {
                              host.audioCacheService.download(item.uri);
                           }
                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                   && (!activePlaylist || !isCurrent)) {
                           host.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                           updateAdapter = true;
                        }
                     }
                     // The active current track is marked STREAMING or PLAYING by how the service
                     // plays it, or PAUSED, whether or not the cache service tracks its URI.
                     if (activePlaylist && isCurrent) {
                        if (host.audioService.isPlaying()) {
                           if (host.audioService.isStreaming()) {
                              host.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                           } else {
                              host.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                           }
                           updateAdapter = true;
                        } else if (host.audioService.isPaused()) {
                           host.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                           updateAdapter = true;
                        }
                     }
                  }
               }
            } else {
               // Without the playback service only the complete and downloaded states are
               // reconciled; playing marks are left alone.
               final int size = host.playlist.getCount();
               for (int count = 0; count < size && !isCancelled(); ++count) {
                  final AudioItem item = host.playlist.getItem(count);
                  if (item != null) {
                     final String uri = item.uri;
                     if (host.audioCacheService.isTracked(uri)) {
                        final CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);
                        if (cacheItem.complete) {
                           if (cacheEnabled && host.cachedFileExists(cacheItem.key)) {
                              continue;
                           }
                           host.audioCacheService.setCached(uri, false);
                        } else {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if (cacheEnabled && host.cachedFileExists(cacheItem.key)) {
                              host.audioCacheService.setCached(uri, true);
                           } else {
                              host.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                           }
                        }
                        updateAdapter = true;
                     }
                  }
               }
            }
         }

         // The flag tells onPostExecute whether any cache state changed and the rows need
         // redrawing.
         return(Boolean.valueOf(updateAdapter));
      }

      @Override
      protected final void onCancelled()
      {
      }

      @Override
      protected final void onPostExecute(final Object result)
      {
         final Boolean updated = (Boolean) result;
         // Runs on the main thread; a cancelled pass or one with no change leaves the list as it
         // is.
         if (!isCancelled() && updated && host.recyclerView != null) {
            final RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
