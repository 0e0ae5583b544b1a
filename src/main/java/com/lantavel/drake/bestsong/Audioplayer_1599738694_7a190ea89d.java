/*
 * Runs an audio player screen: a list of tracks backed by a Playlist, transport controls with a
 * seek bar, and per-track context menu actions for track info, caching, ringtones and sharing.
 * onStart binds a playback service and a cache service and registers local broadcast receivers,
 * and onStop releases all of them, so service-driven updates reach the views only between those
 * two calls. The playlist is either built at once from resource arrays or, when it is expandable,
 * loaded or expanded by a playlist manager service. That service returns its result through a
 * static current-playlist slot plus a broadcast, which PlaylistManagerReceiver turns into the
 * activity's playlist and then hands to the playback service. Shuffle and repeat modes live in
 * shared preferences, and a background CacheSyncTask reconciles cache records with the files on
 * disk and with what is playing.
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
import android.graphics.Color;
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
 * The activity is itself the click listener for every control in the music bar and is passed to
 * PlaylistAdapter in three argument slots, so row taps arrive at onItemClick and row long-presses
 * arrive at onCreateItemContextMenu.
 */
public class Audioplayer_1599738694_7a190ea89d extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    // context menu groups; the ringtone groups double as permission request codes
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION = 2;
    private static final int SET_ALARM = 3;
    private static final int SHARE = 4;
    /**
     * Each context menu item uses one of these values as its group and the track position as its
     * item id. onContextItemSelected switches on the group and reads the position back from the
     * item id.
     */
    private static final int TRACK_INFO = 6;
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int DOWNLOAD = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int SELECT = 14;
    private static final int SELECT_AND_PLAY = 15;
    private static final int PLAY_PAUSE = 16;
    private static final int STOP = 17;
    private static final int RESET_PROGRESS = 18;
    private static final int DELETE_FROM_CACHE = 19;

    /**
     * Request code for the system write-settings screen. onActivityResult matches on it, and its
     * value of 50 keeps it apart from the values 1 to 3 that are reused as storage permission
     * request codes.
     */
    private static final int SET_SETTINGS = 50;

    /**
     * Ids of the managed dialogs. Id 2 is the filled track info dialog. Id 3 is the indeterminate
     * loading dialog, and preparing it is what starts the metadata lookup.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_TRACK_INFO_LOADING = 3;

    /**
     * File name given to the playlist manager for load, save and expand requests, and for the load
     * intent packed into download-and-play requests.
     */
    private static final String PLAYLIST_FILE = "Audioplayer_1599738694_7a190ea89d_playlist.json";
    /**
     * Id set on every playlist this screen builds, both the directly built one and the empty
     * target handed over before an expansion.
     */
    private static final String PLAYLIST_ID = "Audioplayer_1599738694_7a190ea89d/playlist_5";

    /**
     * Broadcast actions sent by the playlist manager service. onStart registers them for
     * PlaylistManagerReceiver, and onStop unregisters them.
     */
    private static final String LOAD_SUCCESS = "com.lantavel.drake.bestsong.Audioplayer_1599738694_7a190ea89d.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String LOAD_FAILED = "com.lantavel.drake.bestsong.Audioplayer_1599738694_7a190ea89d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String SAVE_SUCCESS = "com.lantavel.drake.bestsong.Audioplayer_1599738694_7a190ea89d.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXPAND_SUCCESS = "com.lantavel.drake.bestsong.Audioplayer_1599738694_7a190ea89d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR = "com.lantavel.drake.bestsong.Audioplayer_1599738694_7a190ea89d.PlaylistManager.broadcast.ERROR";

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_STREAM_URI = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Intent extras read in onCreate. AutoPlayTrack holds a track index, and -1 means no autoplay
     * was asked for.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    private static boolean initialLoad = true;
    private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();

    private int toolbarColor;

    /**
     * -1 means not yet resolved. onCreate fills it once, and the share actions use it to pick the
     * app name for the fallback text.
     */
    int themeIndex = -1;

    /**
     * Remember which ringtone action and which track are waiting on a permission step. -1 in both
     * means nothing is pending, and every outcome of the permission flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackPosition = -1;

    /**
     * Read from preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set by playerConnection once the bound service connects. It is null before that and after
     * onDestroy, so nearly every use checks it first.
     */
    private AudioService audioService;
    /**
     * Holds the result of the bindService call for the cache service, so it is true from the bind
     * request onward, before the connection arrives.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * serviceBinding marks a bind that was requested but has not connected yet. onStart checks
     * both flags so it never binds twice, and onStop unbinds in either state.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean timeVisible = false;
    /**
     * Created when the activity is built on the main thread, so runnables posted to it run on the
     * main thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * One-shot autoplay index taken from the launch intent. Whichever of onServiceConnected and
     * refreshPlaylistView first has both a playlist and a service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private boolean pendingAutoPlay;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and set back to false on the next
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * Applies playlist manager results. A load or an expansion installs the manager's current
     * playlist with the screen's repeat and shuffle modes and syncs it with the service. A failed
     * load starts an expansion, and an expand error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (LOAD_SUCCESS.equals(action)) {
                // The decision is made before the playlist field is replaced, so it compares
                // against the old playlist. The service is updated only when it has no playlist or
                // was playing the playlist being replaced, and never when it plays something else.
                boolean updateService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    updateService = servicePlaylist == null || servicePlaylist.matches(playlist);
                }
                // The modes are read before the swap, so the new playlist carries the screen's
                // current modes and not whatever the loaded data holds.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audioplayer_1599738694_7a190ea89d_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Moves the new playlist's current index onto the service's track and hands
                    // the playlist to the service.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The load branch writes the playlist back through the manager. The expand
                    // branch does not, because expandPlaylist already asks the manager to save
                    // after expanding.
                    savePlaylistState();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshSeekBar();
                    // If the service is paused on this playlist, the time text starts blinking at
                    // once, the same as a Paused state broadcast would do.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if (LOAD_FAILED.equals(action)) {
                // load failed -- expand the playlist
                expandPlaylist();
            } else if (EXPAND_SUCCESS.equals(action)) {
                boolean updateService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    updateService = (servicePlaylist == null || servicePlaylist.matches(playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audioplayer_1599738694_7a190ea89d_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when the manager has no playlist to hand back.
                stopRefreshAnimation();
            } else if (SAVE_SUCCESS.equals(action)) {
            } else if (ERROR.equals(action)) {
                // The status arrives as an enum name and is converted with valueOf. Only
                // ERROR_EXPANDING triggers any action.
                String statusStr = intent.getStringExtra("com.lantavel.drake.bestsong.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lantavel.drake.bestsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lantavel.drake.bestsong.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Mirrors playback service broadcasts onto the controls. Every broadcast is dropped unless the
     * service is playing this screen's playlist, so playback started elsewhere does not move these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.lantavel.drake.bestsong.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.lantavel.drake.bestsong.extra.STATE");
                intent.getIntExtra("com.lantavel.drake.bestsong.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                // A track is getting ready: the title comes from the service, the pause button
                // shows, and position and time are reset to zero.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    setPlayPauseVisible(true);
                    resetTimeBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Playing:
                    refreshSeekBar();
                    setPlayPauseVisible(true);
                    resetTimeBlink();
                    break;
                // Paused shows the play button and starts blinking the time text. The other states
                // stop the blinking through resetTimeBlink.
                case Paused:
                    setPlayPauseVisible(false);
                    if (blinkController != null) {
                        blinkController.start();
                    }
                    break;
                case Stopped:
                    // onStop clears the seekBar field, so the view is looked up again here before
                    // it is reset.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    setPlayPauseVisible(false);
                    resetTimeBlink();
                    // The title is blanked only when it is not already the no-track text, so that
                    // placeholder survives a stop.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
                // Every state change redraws the rows so their playing and paused markers follow
                // the service. recyclerView is set in onCreate and is not checked for null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lantavel.drake.bestsong.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the seek bar's maximum, which
                    // refreshSeekBar takes from the service's duration, and TimeFormat turns it
                    // into the time text.
                    int seekTo = intent.getIntExtra("com.lantavel.drake.bestsong.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekTo);
                    setCurrentTimeText(TimeFormat.format(seekTo));
                }
            } else if ("com.lantavel.drake.bestsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.lantavel.drake.bestsong.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    // if no title, no title
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    // no matter what the service reports, if it's stopped, don't show the track title
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.lantavel.drake.bestsong.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lantavel.drake.bestsong.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title. A null message leaves the
                // title as it is.
                String errorMessage = intent.getStringExtra("com.lantavel.drake.bestsong.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Reconciles the cache service's records with the playlist, with the files on disk and with
     * the current playback. It returns true when any record changed, and only then does
     * onPostExecute redraw the list. The work reads activity fields from the background thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audioplayer_1599738694_7a190ea89d activity;

        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean changed = false;

            // With no playlist or no cache service there is nothing to check, so startCacheSync is
            // harmless before both exist.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return changed;
            }

            // When confirmOnDisk is false, the disk test below is true for every record, so each
            // complete record is unmarked and each DOWNLOADED record is reset to NONE. When it is
            // true, only records whose file is missing are changed.
            boolean confirmOnDisk = AudioPrefs.isConfirmOnDisk();
            boolean downloadIfQueued = AudioPrefs.isDownloadIfQueued();

            if (activity.audioService != null) {
                // When the service plays another playlist, currentItem is an empty placeholder.
                // The playingCurrent checks further down also keep every item from being treated
                // as current in that case.
                boolean playingCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                AudioItem currentItem = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int numItems = activity.playlist.getCount();
                for (int i = 0; i < numItems; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);

                    if (item == null) {
                        continue;
                    }

                    String audioUri = item.uri;
                    boolean itemIsCurrent = item.sameAs(currentItem);

                    if (activity.audioCacheService.isTracked(audioUri)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
                        // A complete record whose file is gone, or any complete record when
                        // confirmOnDisk is off, is marked not cached. For example, a complete
                        // track deleted from storage is unmarked and changed becomes true.
                        if (cacheItem.complete) {
                            if (!confirmOnDisk || !activity.isCachedFileOnDisk(cacheItem.key)) {
                                activity.audioCacheService.setCached(audioUri, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (!confirmOnDisk || !activity.isCachedFileOnDisk(cacheItem.key)) {
                                activity.audioCacheService.setState(audioUri, CacheItem.CacheState.NONE);
                            } else {
                                activity.audioCacheService.setCached(audioUri, true);
                            }
                            changed = true;
                        }

                        // The state is taken from the record fetched at the top of this item, so
                        // the setState and setCached calls above do not affect which branch runs
                        // below.
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // When the downloadIfQueued preference is on, queued downloads restart,
                        // but only for remote files that are not live streams.
                        if (downloadIfQueued && cacheState == CacheItem.CacheState.QUEUED) {
                            if (item.isRemote() && !item.type.isLiveStream()) {
                                // Download if this is an internet-based file (not on SD card, phone, etc.)
                                activity.audioCacheService.download(item.uri);
                            }
                        } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                            // A record still marked as playing or streaming is set to STOPPED
                            // unless it belongs to the item the service is playing right now, so
                            // at most one row shows as playing.
                            if (!playingCurrent || !itemIsCurrent) {
                                activity.audioCacheService.setState(audioUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // The current item's record follows the service: STREAMING or PLAYING while it
                    // plays, PAUSED while it is paused, and unchanged in any other state.
                    if (playingCurrent && itemIsCurrent) {
                        // Make sure current item is set correctly
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setState(audioUri, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setState(audioUri, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setState(audioUri, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                int numItems = activity.playlist.getCount();
                for (int i = 0; i < numItems; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);

                    if (item == null) {
                        continue;
                    }

                    String audioUri = item.uri;

                    if (!activity.audioCacheService.isTracked(audioUri)) {
                        continue;
                    }

                    CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
                    if (cacheItem.complete) {
                        if (!confirmOnDisk || !activity.isCachedFileOnDisk(cacheItem.key)) {
                            activity.audioCacheService.setCached(audioUri, false);
                            changed = true;
                        }
                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        if (!confirmOnDisk || !activity.isCachedFileOnDisk(cacheItem.key)) {
                            activity.audioCacheService.setState(audioUri, CacheItem.CacheState.NONE);
                        } else {
                            activity.audioCacheService.setCached(audioUri, true);
                        }
                        changed = true;
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled pass or one that changed nothing leaves the list alone. doInBackground
            // always returns a non-null Boolean, so the unboxing here is safe.
            if (isCancelled() || !result) {
                return;
            }

            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * On connect, the service instance is taken from the binder. If the service already plays a
     * matching playlist, the activity adopts the service's copy. If the service has no playlist or
     * an empty one, it receives the activity's playlist. If it holds a different non-empty
     * playlist, that playlist is left alone. Pending autoplay runs afterwards.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // serviceRef is dereferenced with get(). A null result leaves audioService null, and
            // the blocks below that check it are skipped.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshSeekBar();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.getCount() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // the service already plays this playlist -- use its copy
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
                // An explicit autoplay index wins over pendingAutoPlay, and both are cleared so a
                // later reconnect does not start the track again. Both sit inside the playlist
                // check, so without a playlist they wait for refreshPlaylistView.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is pointed at the shared cache file, the screen-specific file
     * named here is passed to mergeAndDelete, and a sync pass starts now that the cache service
     * exists.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audioplayer_1599738694_7a190ea89d_cache.dat");
            startCacheSync();
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // playbackHelper is cleared when the cache service disconnects.
            playbackHelper = null;
        }
    };

    /**
     * Text shown in the track info dialog. showTrackInfo fills these fields, or the bundle
     * restores them, and onPrepareDialog hides every section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private ActivityTask playbackHelper;
    /**
     * True while the info dialog is open. Both OK and cancel clear it, and it is saved so that
     * onPrepareDialog fills the dialog again after a recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. It is non-null only during a lookup, and
     * onSaveInstanceState saves it so a recreated screen starts the lookup again.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task. Cancelling the loading dialog or onDestroy cancels it.
     */
    InfoTask infoTask;
    /**
     * volatile, so a write from another thread is seen by isDifferentFromLast on the main thread.
     * It is saved across recreation.
     */
    volatile String lastBadStreamUri;
    private View trackInfoView;

    /**
     * Records that a refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu starts the spinner once it finds the refresh item.
     */
    private boolean startProgressWhenReady;
    /**
     * The refresh menu item is kept only while this is true, and it is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * The last text set as the track title. Other code compares it with the no-track string to
     * tell the placeholder apart from a real title or an error message.
     */
    private String statusText;

    /**
     * Each run flips timeVisible, so the time text alternates between visible and invisible while
     * paused.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * The refresh item's expanded action view serves as the spinner. If the menu is not built yet,
     * the request is remembered, and onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The flag is cleared even when there is no menu item, so a later menu creation does not
        // start a spinner that is no longer wanted.
        startProgressWhenReady = false;
    }

    /**
     * Applies the mode to both the activity's playlist and the service's playlist, which can be
     * different objects. The activity's list is reshuffled on every switch to SHUFFLE. The
     * service's list is reshuffled only when its order differs from the activity's, so a shared
     * instance is not shuffled twice. With no activity playlist, the service's list is always
     * reshuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist audioPlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name. getSavedShuffleMode reads it back with valueOf, which
                // throws for a name that is no longer a constant.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Toasts appear only for the shuffle and repeat buttons. The menu items pass null and stay
        // silent.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Mirrors setShuffleMode. The service gets the mode through its own setter, the playlist gets
     * the field, and the preference REPEAT_MODE stores the name.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL tints the shuffle icon with the dimmer indicatorColor and SHUFFLE tints it with
     * primaryColor. The SHUFFLE case keeps the drawable it already shows.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }
        int color;
        switch (shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = indicatorColor;
                break;
            case SHUFFLE:
                color = primaryColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * OFF shows the repeat icon in indicatorColor, ONE_TRACK shows the repeat-one icon in
     * primaryColor, and ALL_TRACKS shows the repeat icon in primaryColor. The SRC_IN filter
     * applied after the switch replaces any filter set inside it.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view == null) {
            return;
        }
        int color;
        switch (repeatMode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = indicatorColor;
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = primaryColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * True only for a non-null URI that differs from lastBadStreamUri. A null URI never starts a
     * stream fetch.
     */
    private boolean isDifferentFromLast(String uri) {
        return (uri != null && !uri.equals(lastBadStreamUri));
    }

    private void setTrackTitle(String title) {
        // The text is recorded even when the view cannot be found, so onSaveInstanceState and the
        // no-track comparisons still see it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The view is looked up lazily and kept in a field. Callers never need to know whether the
     * controls layout was found.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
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
     * Dispatches the music bar buttons by view id. Play, pause and stop go to the service as
     * startService intents built from the service's own action strings, and each is ignored while
     * no service is bound.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // update audio service in case playlist changed
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                // TRACK_INDEX is the playlist's current index, or 0 when there is no playlist.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lantavel.drake.bestsong.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.lantavel.drake.bestsong.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventKey();
                getActivityTitleForAnalytics();
            }
            return;
        }

        if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }

        if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }

        if (id == R.id.prev) {
            // When the service plays this playlist, the service moves to the previous track.
            // Otherwise only the local selection moves and the list redraws, and no playback
            // starts.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audioplayer_1599738694_7a190ea89d.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (id == R.id.next) {
            // Same split as previous: the service advances when it plays this playlist, otherwise
            // the local selection moves with the MANUAL reason.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audioplayer_1599738694_7a190ea89d.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (id == R.id.indicator_shuffle) {
            // Toggles between the two modes with a toast, using the saved mode as the starting
            // point.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }

        if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each step.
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
            return;
        }
    }

    /**
     * Called when a lookup ends. It clears the task and the pending item at once, then posts the
     * dialog work to the main-thread handler. Non-empty metadata adds the stream title and the
     * listener and bitrate statistics, and otherwise only the item's title and description are
     * shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(DIALOG_TRACK_INFO_LOADING);

                final String NEWLINE = System.getProperty("line.separator");
                String text = "";
                // Metadata counts only when it is non-null and is not the same object that
                // TrackMetadata.empty() returns.
                if (metadata != null && metadata != TrackMetadata.empty()) {
                    // With item title "Song" and stream title "Live", the dialog title becomes
                    // "Song", a blank line, then "Live". An empty stream title leaves just "Song".
                    trackInfoTitle = (metadata.getStreamTitle().length() > 0) ?
                        item.title + NEWLINE + NEWLINE + metadata.getStreamTitle() : item.title;
                    // A nonzero status selects the online text. The four lines that follow fill
                    // the listener counts and the bitrate into the format strings.
                    text = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NEWLINE
                        + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + NEWLINE
                        + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + NEWLINE
                        + getString(R.string.metadata_max_listeners, metadata.maxListeners) + NEWLINE
                        + getString(R.string.metadata_bitrate, metadata.bitrate);
                } else {
                    trackInfoTitle = item.title;
                }
                trackInfoShoutcast = text;
                // Artist, album and year are set to empty strings, so onPrepareDialog hides those
                // three sections on this path.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;

                trackInfoScrollY = 0;
                // The flag must be set before showDialog, because onPrepareDialog returns without
                // filling anything while it is false.
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO_ID);
                isDifferentFromLast(item.uri);
            }
        });
    }

    /**
     * First step of a finished lookup, after dialog 3 is removed: the task is done, so there is
     * nothing left for the loading dialog's cancel or onDestroy to stop.
     */
    void clearTrackInfoTask() {
        infoTask = null;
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
        pendingItem = null;
    }

    /**
     * A white swatch is not used as the background of the control bar. The title color always goes
     * to applyThemeColors, where white means the theme color should be used.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int palatteTitleTextColor) {
        if (toolbarColor != Color.WHITE) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(palatteTitleTextColor);
    }

    /**
     * Works out primaryColor from the given title color, or from the toolbar theme's title color
     * when white is passed. It then derives indicatorColor from the theme and tints every control.
     * onCreate passes white, so theme colors apply until the palette swatch arrives.
     */
    private void applyThemeColors(int titleColor) {
        if (titleColor == Color.WHITE) {
            int theme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
            if (theme != 0) {
                titleColor = ThemeUtils.toSolidColor(ThemeUtils.getTitleColor(this, theme));
                primaryColor = titleColor;
            }
        } else {
            primaryColor = titleColor;
        }
        // indicatorColor starts equal to primaryColor and changes only when a toolbar theme
        // resolves, in which case it becomes a secondary shade derived from primaryColor.
        indicatorColor = primaryColor;
        int theme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (theme != 0) {
            indicatorColor = ThemeUtils.toSecondaryColor(ThemeUtils.getTitleColor(this, theme), primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(primaryColor);
        }
        ImageView prevImageButton = (ImageView) findViewById(R.id.prev);
        if (prevImageButton != null) {
            prevImageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageButton = (ImageView) findViewById(R.id.next);
        if (nextImageButton != null) {
            nextImageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(primaryColor);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when visible is true and the
     * service plays this playlist, and play shows otherwise.
     */
    private void setPlayPauseVisible(boolean visible) {
        boolean match = visible && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (match) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (match) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Defaults used until applyThemeColors runs in onCreate.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int indicatorColor = 0xDFFFFFFF;

    /**
     * Second step of setting a ringtone, after write-settings access is granted. The pending pair
     * is stored first because the dialog and the permission callback read it later. The method
     * then shows a rationale dialog, requests WRITE_EXTERNAL_STORAGE directly, or, if the
     * permission is already granted, sets the sound at once and clears the pair.
     */
    private void setRingtoneOrRequest(final int requestCode, final int trackPosition) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = trackPosition;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // OK requests the permission with pendingRequestCode, so
                            // onRequestPermissionsResult can map the result back to the sound
                            // type. The Cancel button uses this same listener and falls into the
                            // default case, which clears the pair.
                            case DialogInterface.BUTTON_POSITIVE:
                                // callback for result is onRequestPermissionsResult
                                ActivityCompat.requestPermissions(Audioplayer_1599738694_7a190ea89d.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                });
                return;
            }
            // The request code equals SET_RINGTONE, SET_NOTIFICATION or SET_ALARM, which is how
            // the result is matched to a sound type.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        switch (requestCode) {
            case SET_RINGTONE:          setRingtoneFromItem(trackPosition, RingtoneManager.TYPE_RINGTONE); break;
            case SET_NOTIFICATION:      setRingtoneFromItem(trackPosition, RingtoneManager.TYPE_NOTIFICATION); break;
            case SET_ALARM:             setRingtoneFromItem(trackPosition, RingtoneManager.TYPE_ALARM); break;
            default:                    break;
        }
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * The request code selects the sound type and pendingTrackPosition selects the track. The
     * sound is set only when the first grant result is PERMISSION_GRANTED, and the pair is cleared
     * after every result, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case SET_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case SET_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case SET_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1599738694_7a190ea89d_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds share text from the title, any album, artist and genre in parentheses, and the URI
     * when the item allows sharing it. For example, title "Song" with album "A" and genre "G" but
     * no artist gives "Song (A, G)". An untitled item uses its URI alone, and a null item formats
     * the string with an empty description.
     */
    private String buildListeningToText(AudioItem item) {
        String itemDesc = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                boolean validAlbum = (item.album != null && item.album.length() > 0);
                boolean validArtist = (item.artist != null && item.artist.length() > 0);
                boolean validGenre = (item.genre != null && item.genre.length() > 0);
                if (validAlbum || validArtist || validGenre) {
                    itemTitle += " (";
                    if (validAlbum) {
                        itemTitle += item.album;
                        if (validArtist) {
                            itemTitle += ", " + item.artist;
                        }
                        if (validGenre) {
                            itemTitle += ", " + item.genre;
                        }
                    } else if (validArtist) {
                        itemTitle += item.artist;
                        if (validGenre) {
                            itemTitle += ", " + item.genre;
                        }
                    } else if (validGenre) {
                        itemTitle += item.genre;
                    }
                    itemTitle += ")";
                }
                if (item.shouldShareUri()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.uri;
                }
                itemDesc = itemTitle;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    itemDesc = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemDesc);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track position placed there by onCreateItemContextMenu. An id of -1
        // marks an item this screen did not add, and super handles it.
        final int itemPosition = menuItem.getItemId();
        if (itemPosition == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int menuGroup = menuItem.getGroupId();
        Intent intent = null;

        switch (menuGroup) {
        case TRACK_INFO: {
            // This only stores the item and opens the loading dialog. onPrepareDialog for that
            // dialog starts the actual lookup.
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemPosition);
                if (selectedItem != null) {
                    pendingItem = selectedItem;
                    showDialog(DIALOG_TRACK_INFO_LOADING);
                }
            }
            break;
        }

        case DOWNLOAD_AND_PLAY: {
            // Builds a PendingIntent that starts playback of this track in the service once the
            // download finishes. It carries the playlist id, the manager prefix and a reload
            // intent, so playback can begin after this screen is gone. The platform treats
            // PendingIntents with equal intents and the same request code as one, and it ignores
            // extras in that comparison, so each one gets a fresh code from
            // NotificationIds.nextId.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemPosition);
                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                    int requestCode = NotificationIds.nextId();
                    final Playlist audioPlaylist = playlist;
                    final String trackTitle = audioItem.title;

                    Intent playIntent = new Intent("com.lantavel.drake.bestsong.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.lantavel.drake.bestsong.extra.TRACK_INDEX", itemPosition);
                    playIntent.putExtra("com.lantavel.drake.bestsong.extra.PLAYER_TYPE", 0);
                    if (audioPlaylist != null) {
                        playIntent.putExtra("com.lantavel.drake.bestsong.extra.PLAYLIST_ID", audioPlaylist.id);
                    }
                    playIntent.putExtra("com.lantavel.drake.bestsong.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1599738694_7a190ea89d_PlaylistManager.getActionPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        playIntent.putExtra("com.lantavel.drake.bestsong.extra.TITLE", trackTitle);
                    }

                    // The playlist manager's load intent for the saved file is wrapped as a
                    // service PendingIntent and travels inside the play intent.
                    Intent loadPlaylistIntent = Audioplayer_1599738694_7a190ea89d_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                    playIntent.putExtra("com.lantavel.drake.bestsong.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, NotificationIds.nextId(), loadPlaylistIntent, 0));

                    PendingIntent selectItemAndPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (selectItemAndPlay != null) {
                        // The bound cache service is called directly when it exists. Otherwise the
                        // cache service is started with a DOWNLOAD intent that carries the same
                        // autoplay PendingIntent.
                        if (audioCacheService != null) {
                            // download the file and then play it
                            audioCacheService.downloadFile(audioItem.uri, false, true, selectItemAndPlay);
                        } else {
                            intent = new Intent("com.lantavel.drake.bestsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lantavel.drake.bestsong.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.lantavel.drake.bestsong.extra.AUTOPLAY", true);
                            intent.putExtra("com.lantavel.drake.bestsong.extra.AUTOPLAY_INTENT", selectItemAndPlay);
                            startService(intent);
                        }
                        getEventKey();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(Audioplayer_1599738694_7a190ea89d.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        }

        case DOWNLOAD: {
            // Queues a download with no autoplay, allowed only for remote files that are not live
            // streams, with the same bound-or-started fallback as download-and-play.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemPosition);
                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                    // Download, play it later
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri);
                    } else {
                        intent = new Intent("com.lantavel.drake.bestsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.lantavel.drake.bestsong.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.lantavel.drake.bestsong.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
        }

        case SET_RINGTONE:
            // Setting a sound takes two permission steps: write-settings access first on newer
            // platforms, then storage access in setRingtoneOrRequest. onActivityResult resumes the
            // chain after the settings screen.
            if (ringtoneEnabled) {
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(SET_RINGTONE, itemPosition);
                } else {
                    setRingtoneOrRequest(SET_RINGTONE, itemPosition);
                }
            }
            break;

        case SET_NOTIFICATION:
            if (notificationEnabled) {
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(SET_NOTIFICATION, itemPosition);
                } else {
                    setRingtoneOrRequest(SET_NOTIFICATION, itemPosition);
                }
            }
            break;

        case SET_ALARM:
            if (alarmEnabled) {
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(SET_ALARM, itemPosition);
                } else {
                    setRingtoneOrRequest(SET_ALARM, itemPosition);
                }
            }
            break;

        case SHARE: {
            // The share text comes from buildListeningToText, with the app name as a fallback when
            // the text is empty. A missing item or playlist shows a toast and sends no intent.
            if (shareEnabled) {
                boolean valid = false;
                String subject = "";
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemPosition);
                    if (selectedItem != null) {
                        subject = buildListeningToText(selectedItem);
                        valid = true;
                    } else {
                        Toast.makeText(Audioplayer_1599738694_7a190ea89d.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audioplayer_1599738694_7a190ea89d.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (valid) {
                    if (subject.length() == 0) {
                        subject = getString(R.string.listening_to, ResourceUtils.getAppName(this, themeIndex));
                    }
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, subject);
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        }

        case PLAY_PAUSE: {
            // Sends the service's pause action, but only for the track that is current in the
            // playlist the service holds, which is also the only case in which the menu offers
            // this entry.
            if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        }

        case STOP: {
            if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        }

        case RESET_PROGRESS: {
            // For the current track the service seeks to the start and the cached progress is
            // cleared. For any other track only the cached progress is cleared, which needs the
            // cache service. Either change redraws the list.
            if (audioService != null && playlist != null) {
                boolean changed = false;
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackKey(itemPosition), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getTrackKey(itemPosition), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        }

        // Both entries select the track and start it through playTrackAt.
        case SELECT:
        case SELECT_AND_PLAY: {
            // select and play
            playTrackAt(itemPosition);
            getEventKey();
            getActivityTitleForAnalytics();
            break;
        }

        case DELETE_FROM_CACHE: {
            // Uses the bound cache service when it exists, otherwise starts the service with a
            // DELETE intent for the track's URI.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemPosition);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCache(audioItem.uri);
                    } else {
                        intent = new Intent("com.lantavel.drake.bestsong.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.lantavel.drake.bestsong.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
            break;
        }

        case CANCEL_DOWNLOAD: {
            // Cancelling has no started-service fallback, so it needs the bound cache service.
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(itemPosition);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        }

        default:
            return super.onContextItemSelected(menuItem);
        }

        // Every group this screen handles consumes the click, even when a guard inside its case
        // skipped the work.
        return true;
    }

    /**
     * Builds the action bar. The share action is shown as an always-visible icon when enabled and
     * is removed otherwise. The refresh item is kept only when needRefreshAction is set, and a
     * spinner requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // share action
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refresh mode
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflated menu to the base activity's three-argument overload.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Runs each time the menu opens and checks the submenu entries that match the current shuffle
     * and repeat modes, so the menu follows changes made with the buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install, so only newer
        // platforms need the runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the pending pair and asks for confirmation. OK opens the system write-settings screen
     * for this package with SET_SETTINGS, and onActivityResult continues from there. Cancel or
     * dismissal clears the pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lantavel.drake.bestsong"));
                        startActivityForResult(intent, SET_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        });
    }

    /**
     * A missing telephony manager counts as a phone, so the ringtone option is hidden only when
     * the device reports PHONE_TYPE_NONE.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the track is not a live stream and, for the ringtone type only, that a phone is
     * present. Each failure shows a toast and stops. On success it hands the item, the playlist
     * folder and the sound type to SetRingtoneService.
     */
    private void setRingtoneFromItem(int itemPosition, int itemType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(itemType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(itemPosition) ? playlist.getItem(itemPosition) : null;
            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            if (audioItem.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(itemType)),
                        Toast.LENGTH_LONG).show();
                return;
            }

            if (!hasCellularPhone() && itemType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            // call the set ringtone service with this item
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.lantavel.drake.bestsong.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.lantavel.drake.bestsong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.lantavel.drake.bestsong.SetRingtoneService.RINGTONE_TYPE", itemType);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Throws for any type except these three. Every caller passes one of the three RingtoneManager
     * constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            return getString(R.string.ringtone);
        }
        if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
            return getString(R.string.notification_sound);
        }
        if (ringtoneType == RingtoneManager.TYPE_ALARM) {
            return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Both buttons share okCallback, so that listener must switch on which. Back or touching
     * outside goes to cancelCallback.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okCallback, DialogInterface.OnCancelListener cancelCallback) {
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, okCallback)
        .setNegativeButton(android.R.string.cancel, okCallback)
        .setOnCancelListener(cancelCallback)
        .create().show();
    }

    /**
     * One Toast is reused, so pressing the toggles quickly replaces the text instead of queueing a
     * toast per press.
     */
    private Toast toast = null;
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Handle item selection
        switch (item.getItemId()) {
            // Prefers the service's now-playing text unless it is empty or the no-track
            // placeholder, and appends the URI when the current item allows sharing it. Without a
            // current service item it uses the playlist's current item, and as a last resort the
            // app name.
            case R.id.share: {
                String nowPlayingText = "";
                if (audioService != null && audioService.hasCurrentItem()) {
                    // get now playing text
                    String serviceText = audioService.getNowPlayingText();
                    if (serviceText != null && serviceText.length() > 0 && !serviceText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, serviceText);
                    }
                    // see if there's a uri to add
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // not playing. Use current playlist position
                    nowPlayingText = buildListeningToText(playlist.getCurrentItem());
                }
                // if title not available, indicate you're listening to this app
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ResourceUtils.getAppName(this, themeIndex));
                }
                Intent nowPlayingIntent = new Intent(Intent.ACTION_SEND);
                nowPlayingIntent.setType("text/plain");
                nowPlayingIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(nowPlayingIntent);
                handled = true;
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle items report handled as false, so super.onOptionsItemSelected also runs
            // for them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat changes need a playlist. Without one the item is reported as unhandled and
            // goes to super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // super runs only for items this switch did not handle.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks for the file at the path the cache service gives for the key. It returns false
     * without a cache service or for a null or empty key, and it is called from the background
     * sync.
     */
    private boolean isCachedFileOnDisk(String uri) {
        return (audioCacheService != null && uri != null && uri.length() > 0) && new File(audioCacheService.getFilePath(uri)).exists();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Inflates the control stub, wires the buttons, restores the saved dialog and refresh state,
     * and reads the autoplay extra. It then takes one of three playlist paths: load a saved
     * expandable playlist, build a fixed one from resources, or wait for an expansion already
     * running in the manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1599738694_7a190ea89d_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of NO_ID makes the inflated root keep its own id, so later
            // lookups of R.id.music_controls find the LinearLayout.
            viewStub.setInflatedId(View.NO_ID);
            View viewStubView = viewStub.inflate();
            if (viewStubView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Audioplayer_1599738694_7a190ea89d.this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Audioplayer_1599738694_7a190ea89d.this);
        }

        ImageButton image = (ImageButton) findViewById(R.id.prev);
        if (image != null) {
            image.setOnClickListener(Audioplayer_1599738694_7a190ea89d.this);
        }

        image = (ImageButton) findViewById(R.id.next);
        if (image != null) {
            image.setOnClickListener(Audioplayer_1599738694_7a190ea89d.this);
        }

        image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setOnClickListener(Audioplayer_1599738694_7a190ea89d.this);
        }

        image = (ImageButton) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setOnClickListener(Audioplayer_1599738694_7a190ea89d.this);
        }

        // Later code calls recyclerView.getAdapter() without a null check, so the layout must
        // contain this view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = ResourceUtils.getThemeIndex(this);
        }

        // were we resumed?
        boolean pendingGetTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadStreamUri = savedInstanceState.getString(KEY_LAST_BAD_STREAM_URI);
            // A lookup that was running when the old instance saved its state is restored here.
            // pendingGetTrackInfo then makes the playlist load below use a max age of 0.
            pendingItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                pendingGetTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            // set the current status, if known
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                // Restores the title text right away, before any service or playlist is back.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // get the starting track
        int trackNum = -1;
        Intent intent = getIntent();
        if (intent != null) {
            // Autoplay track was requested from widget or another activity
            trackNum = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // autoPlayTrack is consumed later by onServiceConnected or refreshPlaylistView.
        autoPlayTrack = trackNum;

        pendingAutoPlay = false;
        // no playlist yet -- attempt to load one
        boolean isExpanding = Audioplayer_1599738694_7a190ea89d_PlaylistManager.isLoadingOrExpanding(this);

        if (!isExpanding) {
            // Not expanding playlist. Load it if available, else just build it
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1599738694_7a190ea89d_track_types, R.array.Audioplayer_1599738694_7a190ea89d_track_files);
            // An expandable playlist shows the refresh action and is loaded from the saved file,
            // and its result arrives through PlaylistManagerReceiver.
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is 24 × 60 × 60 × 1000, one day. 0 is passed instead while the
                // info dialog is showing or its lookup is pending.
                long maxAgeMillisecs = (showingTrackInfo || pendingGetTrackInfo) ? 0 : 86400000L;
                loadPlaylist(maxAgeMillisecs);
            } else {
                // A fixed playlist is built at once from four parallel resource arrays with the
                // saved modes and shown without any manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_ID;
                builder = builder.setTracks(this,
                        R.array.Audioplayer_1599738694_7a190ea89d_track_files,
                        R.array.Audioplayer_1599738694_7a190ea89d_track_titles,
                        R.array.Audioplayer_1599738694_7a190ea89d_track_descriptions,
                        R.array.Audioplayer_1599738694_7a190ea89d_track_types);
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // Expanding playlist. Load it if available.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1599738694_7a190ea89d_track_types, R.array.Audioplayer_1599738694_7a190ea89d_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audioplayer_1599738694_7a190ea89d_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // add housead
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // set the rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // White means fall back to the theme's title color until onToolbarSwatchReady supplies a
        // palette color.
        applyThemeColors(Color.WHITE);
    }

    /**
     * Managed dialogs are created once per id and reused, and onPrepareDialog fills them on each
     * show. The info dialog keeps its inflated view in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_TRACK_INFO_LOADING: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the loading dialog stops the lookup, drops the pending item
                        // and removes the managed dialog so it is not restored with the activity.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_LOADING);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog it fills the title and five optional sections, showing each heading,
     * divider and text only when its field has text. For the loading dialog it starts the metadata
     * lookup that matches the item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO_ID) {
            // The dialog stays as it is unless a fill is expected and the view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty or null title shows the no-title text.
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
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
                    // restore the saved scroll position
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text has been laid out.
                        // Otherwise the saved offset could be clamped to a shorter height.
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
        } else if (id == DIALOG_TRACK_INFO_LOADING) {
            // With no pending item the loading dialog removes itself and a toast says the info is
            // unavailable. The removal is posted instead of done inside prepare.
            final AudioItem item = pendingItem;
            if (item == null) {
                if (handler != null) {
                    handler.post(new UnableToGetTrackInfoRunnable(this));
                }
                return;
            }
            // A live stream's info is fetched only when its URI differs from lastBadStreamUri.
            // Otherwise the dialog opens with the item's own data and no statistics.
            if (item.type.isLiveStream()) {
                if (isDifferentFromLast(item.uri)) {
                    // The item is stored again for this path, which keeps it saved while the
                    // stream lookup runs.
                    pendingItem = item;
                    AudioResolver streamTask = new AudioResolver(new ShowTrackInfoResolveCallback(this, item));
                    infoTask = streamTask;
                    streamTask.execute(item.uri);
                    return;
                }
                // A stream that matches lastBadStreamUri skips the network lookup, and the dialog
                // shows with empty metadata.
                showTrackInfo(item, TrackMetadata.empty());
                return;
            }
            pendingItem = item;
            // The tag readers call back on the main thread, where the helper fills the dialog.
            MetadataCallback tagListener = new ShowTrackInfoMetadataCallback(this, item);
            if (item.isAsset()) {
                AssetTagTask assetTask = new AssetTagTask(tagListener);
                infoTask = assetTask;
                try {
                    String uri = item.uri;
                    String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                    // Assets are read from the playlist folder when one is set. For example,
                    // folder "music" and URI "a.mp3" give "music/a.mp3". A dialog restored before
                    // the playlist is back reads the app's asset folder.
                    String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                    // The asset is opened as a file descriptor on the main thread, and the tag
                    // task reads from that descriptor.
                    assetTask.execute(getAssets().openFd(path));
                } catch (IOException e) {
                    e.printStackTrace();
                    infoTask = null;
                    pendingItem = null;
                    if (handler != null) {
                        handler.post(new ShowTrackInfoItemRunnable(this, item));
                    }
                }
                return;
            }
            // Any item that is not an asset is read by URI with FileTagTask.
            FileTagTask fileTask = new FileTagTask(tagListener);
            infoTask = fileTask;
            fileTask.execute(item.uri);
        }
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the service reference. The binding itself is released
     * in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves the list scroll position and the playlist's player state and current index to the
     * activity preferences each time the screen goes to the background.
     */
    @Override
    public void onPause() {
        super.onPause();

        // save scroll position and playlist state
        saveScrollPosition();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Paired with onStop. It binds the playback service, starts and binds the cache service, and
     * registers three local receivers for playback, ringtone and playlist manager broadcasts.
     * refreshSeekBar then shows either the placeholder or, once the service is already connected,
     * the live state.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the playback service if needed. The START action and
            // PLAYER_TYPE 0 go with the bind intent.
            final Intent intent = new Intent("com.lantavel.drake.bestsong.audio.action.START", null, Audioplayer_1599738694_7a190ea89d.this, AudioService.class);
            intent.putExtra("com.lantavel.drake.bestsong.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Start and bind AudioCacheService; started, it goes on downloading after the screen stops.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.lantavel.drake.bestsong.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            // Starting the cache service as well as binding it keeps it running after this screen
            // unbinds.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null, and onStop sets the field back to
        // null, so each start registers each receiver exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.drake.bestsong.broadcast.STATE_CHANGED");
            filter.addAction("com.lantavel.drake.bestsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lantavel.drake.bestsong.broadcast.POSITION_CHANGED");
            filter.addAction("com.lantavel.drake.bestsong.broadcast.TRACK_CHANGED");
            filter.addAction("com.lantavel.drake.bestsong.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.drake.bestsong.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lantavel.drake.bestsong.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(LOAD_SUCCESS);
            filter.addAction(LOAD_FAILED);
            filter.addAction(SAVE_SUCCESS);
            filter.addAction(EXPAND_SUCCESS);
            filter.addAction(ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the sync pass, unbinds both services, unregisters the receivers, drops the cached
     * title and seek bar views, and stops the spinner and the blinking.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Only expandable playlists are saved. Fixed ones are rebuilt from resources in onCreate.
        if (playlistExpandable) {
            if (!Audioplayer_1599738694_7a190ea89d_PlaylistManager.isSavingOrExpanding(Audioplayer_1599738694_7a190ea89d.this)) {
                savePlaylistState();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from AudioService, also while its connection is still to come
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            // audioCacheService is cleared here, so context menu actions fall back to
            // started-service intents while stopped.
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // These views are looked up again on the next use after the screen restarts.
        trackTitleView = null;
        seekBar = null;
        // clear refresh state
        stopRefreshAnimation();
        resetTimeBlink();
    }

    /**
     * Saves the lookup in progress, the last bad stream URI, the info dialog's texts and scroll
     * offset, and the refresh and status flags. onCreate reads every one of them back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // The pending item is written only during a lookup, so its presence in the bundle is what
        // tells onCreate to treat the lookup as pending.
        if (pendingItem != null) {
            bundle.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        bundle.putString(KEY_LAST_BAD_STREAM_URI, lastBadStreamUri);

        bundle.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The live scroll offset is taken from the open dialog, so the restored dialog opens at
        // the same place.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        bundle.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        bundle.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        bundle.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        bundle.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        bundle.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Brings an expandable playlist back in line with the manager's saved status. EXPANDED
     * triggers a new expansion, SAVED loads the file with a one-day max age, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        // we were stopped, but still running
        super.onRestart();
        // ensure the playlist is expanded, if applicable
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus playlistStatus = Audioplayer_1599738694_7a190ea89d_PlaylistManager.readStatus(Audioplayer_1599738694_7a190ea89d.this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved file. The answer arrives as LOAD_SUCCESS
     * or LOAD_FAILED, and a failure leads to an expansion.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.lantavel.drake.bestsong.Audioplayer_1599738694_7a190ea89d.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1599738694_7a190ea89d_PlaylistManager.class);
        intent.putExtra("com.lantavel.drake.bestsong.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.lantavel.drake.bestsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Seeds the manager's current playlist with an empty target that carries this screen's id and
     * modes, then asks the manager to fill it from the four resource arrays and save it to
     * PLAYLIST_FILE. The answer arrives as EXPAND_SUCCESS, or as ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent refreshIntent = new Intent("com.lantavel.drake.bestsong.Audioplayer_1599738694_7a190ea89d.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1599738694_7a190ea89d_PlaylistManager.class);
        // configure the target playlist
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audioplayer_1599738694_7a190ea89d_PlaylistManager.setCurrentPlaylist(builder.build());
        // specify what to expand
        refreshIntent.putExtra("com.lantavel.drake.bestsong.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1599738694_7a190ea89d_track_files);
        refreshIntent.putExtra("com.lantavel.drake.bestsong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1599738694_7a190ea89d_track_titles);
        refreshIntent.putExtra("com.lantavel.drake.bestsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1599738694_7a190ea89d_track_descriptions);
        refreshIntent.putExtra("com.lantavel.drake.bestsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1599738694_7a190ea89d_track_types);
        // set where to save the playlist
        refreshIntent.putExtra("com.lantavel.drake.bestsong.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // indicate to save it after expanding
        refreshIntent.putExtra("com.lantavel.drake.bestsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // start the playlist manager service
        startService(refreshIntent);

        startRefreshAnimation();
    }

    /**
     * The manager saves whatever is in its current playlist slot, so the activity's playlist is
     * placed there before the save request is sent.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.lantavel.drake.bestsong.Audioplayer_1599738694_7a190ea89d.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1599738694_7a190ea89d_PlaylistManager.class);
        intent.putExtra("com.lantavel.drake.bestsong.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audioplayer_1599738694_7a190ea89d_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Carries playback continuity into a newly loaded playlist. When the service's playlist is not
     * equal to the activity's, which callers have already set to newPlaylist, but does match it,
     * the service's current track is found in the new list. The player state is then copied across
     * and the service gets the new list. If the service holds an unrelated playlist, the method
     * returns without touching the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            // beginCompare is called right before isEqualTo, so keep the two together when this
            // code moves.
            Playlist.beginCompare();
            if (!servicePlaylist.isEqualTo(playlist)) {
                if (!servicePlaylist.matches(newPlaylist)) {
                    return;
                }
                // keep the service's current track selected in the new playlist
                int newPosition = servicePlaylist.getCurrentIndex();
                if (newPosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(newPosition), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        newPosition = newPlaylist.indexOf(currentItem);
                        if (newPosition == -1) {
                            newPosition = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        newPosition = -1;
                    }
                }
                if (newPlaylist.isValidIndex(newPosition)) {
                    newPlaylist.setCurrentIndex(newPosition);
                }
            }
            newPlaylist.playerState = audioService.getPlaybackState();
        }
        // update audio service playlist
        audioService.setPlaylist(newPlaylist);
        audioService.retryCount = 0;
    }

    /**
     * Creates the adapter on the first call and swaps its playlist on later calls. It then
     * restores the saved scroll position, starts a cache sync pass and handles autoplay once both
     * a playlist and a service exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1599738694_7a190ea89d));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        startCacheSync();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: the service is stopped, or it is paused
                // on another playlist. If it is paused on this same playlist, nothing plays, but
                // the request is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no pending request, the method returns here and leaves the flags as they
                // are.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Starts a cache pass over the playlist; it does nothing until the playlist and the cache
     * service are both there.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Sets the index even without a service, so the selection is kept. Playback starts only when
     * the adapter has an item at that index and a service is bound. If the service is not yet
     * marked bound, the play intent is also used to bind it, and the seek bar refreshes when the
     * connection arrives.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lantavel.drake.bestsong.extra.TRACK_INDEX", index);
            startService(intent);
            // The title view is looked up again on the next title update.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshSeekBar();
        }
    }

    /**
     * Shuffle and repeat modes are stored here under PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lantavel.drake.bestsong.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference comes first. getSavedRepeatMode returns a value, defaulting to OFF,
     * whenever getPrefs returns an object, so the playlist, service and OFF fallbacks apply only
     * when it returns null.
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
     * Same order as getRepeatMode, with SEQUENTIAL as the default for both the preference and the
     * last fallback.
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
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException when the stored name is not a RepeatMode
        // constant.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Uses getPreferences, the activity's own preference file, which is separate from the file
     * used by getPrefs.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row as listIndex, together with the playlist's player state
     * and current index. In this screen only listIndex is read back, by restoreScrollPosition.
     */
    private void saveScrollPosition() {
        if (layoutManager == null) {
            return;
        }
        // NO_POSITION means no row is fully visible, which is stored as 0.
        int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisiblePosition == RecyclerView.NO_POSITION) {
            firstVisiblePosition = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisiblePosition);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The common gate for the receivers, the buttons and the seek bar: true only when a service is
     * bound and its playlist matches the activity's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Stops the blinking and leaves the time text visible. Without the time view nothing happens,
     * not even the stop.
     */
    private void resetTimeBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up on every call. When the service is not playing this playlist, it shows
     * the no-track placeholder and disables seeking. Otherwise it sets the maximum to the
     * duration, shows the position and total time, starts the once-a-second updater while playing,
     * installs the seek listener and picks the play or pause button.
     */
    private void refreshSeekBar() {
        // get the seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // is service connected?
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            // clear alternating blink/title
            resetTimeBlink();
            // turn off any current selection
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        // does the service have an audio item?
        if (audioService.hasCurrentItem()) {
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when there is no view yet, no title, or the placeholder,
            // so an error message or a status text already shown stays.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int seekPosition = audioService.getCurrentPosition();
            // -1 means the service has no position, so the bar and the time text show zero.
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormat.format(seekPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int totalTime = audioService.getDuration();
            if (totalTime != -1) {
                setTotalTimeText(TimeFormat.format(totalTime));
            } else {
                setTotalTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                // The first progress update is posted one second after the refresh, and
                // progressUpdater keeps posting itself while the service plays.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A user drag seeks only when the service plays this playlist, but the time text
                // follows the thumb either way. Moves made in code are ignored, so updates from
                // the service do not cause a seek.
                if (fromUser && audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        seekBar.setOnSeekBarChangeListener(listener);

        setPlayPauseVisible(audioService.isPlaying());
    }

    /**
     * Polls the service once a second. It reposts itself only while the service reports playing,
     * so a pause or stop ends the loop until refreshSeekBar posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                } else {
                    // Here the position is -1 and is passed to the bar as it is, while the text
                    // shows 0:00.
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Coming back from the write-settings screen, the access is checked again. If it was granted
     * and a request is pending, the storage step runs next. Otherwise the pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
        case SET_SETTINGS:
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
                    setRingtoneOrRequest(pendingRequestCode, pendingTrackPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored. Any other tap selects the track and starts it.
        if (position < 0) {
            return;
        }
        // Open selected item
        playTrackAt(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row, giving every entry the row position as its item id.
     * Entries appear only when they can act: ringtone only on a phone, cache entries by the record
     * state, and play, pause and stop only for the service's current track.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) return;
        if (!playlist.isValidIndex(position)) return;

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Track info is offered only when the item exists. A missing item gets a generic
            // header instead.
            menu.add(TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasCellularPhone()) {
            menu.add(SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone); // group, item, order, titleResource
        }
        if (notificationEnabled) {
            menu.add(SET_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(SET_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }

        // The cache commands follow the track's record: a running download can be cancelled, a
        // cached track deleted, and any other remote file that is not a live stream downloaded.
        CacheItem cacheItem = audioCacheService != null && audioItem != null ? audioCacheService.getCacheItem(audioItem.uri) : CacheItem.empty();
        if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
        } else if (cacheItem.complete) {
            menu.add(DELETE_FROM_CACHE, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
        } else if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
            menu.add(DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
        }
        // Select and select-and-play are always offered.
        menu.add(SELECT, position, Menu.NONE, R.string.audio_context_menu_select);
        menu.add(SELECT_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_select_and_play);
        // Play/pause and stop act on the track the service is on; resetting the progress of
        // another track needs the cache service.
        boolean isCurrent = audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
        if (isCurrent) {
            menu.add(PLAY_PAUSE, position, Menu.NONE, R.string.audio_context_menu_play_pause);
            menu.add(STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
        }
        if (isCurrent || audioService != null && audioCacheService != null) {
            menu.add(RESET_PROGRESS, position, Menu.NONE, R.string.audio_context_menu_reset_progress);
        }
    }
}
