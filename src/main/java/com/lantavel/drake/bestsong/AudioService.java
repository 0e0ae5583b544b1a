/*
 * Keeps one MediaPlayer per track. startTrack builds it, prepareAsync later leads to onPrepared or
 * onError, and onCompletion asks the playlist for the track that follows. setState is the one
 * place that records a state change, so every transition also broadcasts it and refreshes the
 * notification and the foreground status. A play request for a playlist the service does not hold
 * waits in pendingPlaylistId until the loaded list arrives through onPlaylistLoaded or
 * setPlaylist. The static hooks for playlist managers post to the main thread before they change
 * the running instance.
 */
package com.lantavel.drake.bestsong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current Playlist with a MediaPlayer, one track at a time, and moves on to the next
 * track when one ends. Screens bind to it (ServiceBinder) to hand it their playlist and read its
 * state, and drive it with start intents whose actions are getPlayAction() and its siblings. Every
 * change is told through local broadcasts: STATE_CHANGED (extras STATE, a PlaybackState name, and
 * PLAYER_TYPE), POSITION_CHANGED (SEEK_POSITION, in ms), NOW_PLAYING_TEXT_CHANGED
 * (NOW_PLAYING_TEXT), TRACK_CHANGED (TRACK_INDEX, PLAYLIST_ID) and ERROR (ERROR_MESSAGE). While a
 * track is preparing or playing the service runs in the foreground with a notification that leads
 * back to the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, AudioManager.OnAudioFocusChangeListener {

    public enum PlaybackState {
        /**
         * Nothing is open. Stop, a track that ends the playlist and a failed track all lead here.
         */
        Stopped,
        /** A track was asked for and is not playing yet (its source is being opened). */
        Preparing,
        Playing,
        /**
         * Either a track was started and paused, or a track still preparing was paused and will be
         * held at its start.
         */
        Paused
    }

    /**
     * The actions stay private. Callers get them through getPlayAction() and its siblings.
     */
    private static final String ACTION_PLAY = "com.lantavel.drake.bestsong.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.lantavel.drake.bestsong.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.lantavel.drake.bestsong.audio.action.STOP";
    private static final String ACTION_NEXT = "com.lantavel.drake.bestsong.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.lantavel.drake.bestsong.audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "com.lantavel.drake.bestsong.extra.TRACK_INDEX";
    /**
     * Carries a PlayerType ordinal, both in PLAY intents and in STATE_CHANGED broadcasts.
     */
    private static final String EXTRA_PLAYER_TYPE = "com.lantavel.drake.bestsong.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.lantavel.drake.bestsong.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.lantavel.drake.bestsong.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.lantavel.drake.bestsong.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.lantavel.drake.bestsong.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.lantavel.drake.bestsong.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.lantavel.drake.bestsong.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.lantavel.drake.bestsong.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.lantavel.drake.bestsong.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.lantavel.drake.bestsong.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.lantavel.drake.bestsong.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.lantavel.drake.bestsong.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.lantavel.drake.bestsong.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.lantavel.drake.bestsong.broadcast.ERROR";

    /** The screens' extras, read by the screen the notification opens. */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * The channel is created only on Android O and later. The builder names it on every version.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_service";

    /**
     * How many times in a row a failing remote track is opened again before the service gives up
     * on it and reports an error.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * The running service, for the playlist managers' static calls. Set in onCreate and cleared
     * in onDestroy, both on the main thread.
     */
    private static AudioService instance;

    /**
     * Failed attempts at opening the current track since the last one that played. Callers set it
     * to 0 when they ask for a track, so a new request gets all its retries.
     */
    public int retryCount;

    /**
     * The caller's own instance, shared with the screens. It may be null, and onPlaylistExpanded
     * can clear it while the service is stopped.
     */
    private Playlist playlist;
    /**
     * The track last opened in the player. It stays after a stop, so the screens still see which
     * track the service is on.
     */
    private AudioItem currentItem;
    /**
     * Holds the track's title, or the TITLE extra while a playlist is loading.
     */
    private String nowPlayingText = "";
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Set from each PLAY intent and echoed in every STATE_CHANGED broadcast. It does not change
     * how a track is played.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A new player for every track. It is null once released, and while a playlist is loading.
     */
    private MediaPlayer player;
    /** True once the player has finished preparing its source, so it can start, seek and tell times. */
    private boolean prepared;
    /**
     * Set when the service paused itself because another app took audio focus for a while; the
     * track then resumes when focus comes back. Any user action clears it.
     */
    private boolean autoResume;
    /**
     * Cached, so the system is asked for focus only when the service does not hold it. A permanent
     * loss or an abandon clears it.
     */
    private boolean hasAudioFocus;

    /**
     * A play request for a playlist the service does not hold: the playlist id and track index
     * wait here until the playlist manager has loaded that playlist (onPlaylistLoaded) or a screen
     * hands it over (setPlaylist).
     */
    private String pendingPlaylistId;
    /**
     * -1 stands for no request, or for a request that leaves the track to the playlist.
     */
    private int pendingTrackIndex = -1;
    /** Listens for the loading manager's failure broadcasts while a play request waits. */
    private BroadcastReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private AudioManager audioManager;
    /**
     * Used for the notification, for the foreground status and as the request code of its
     * PendingIntent.
     */
    private int notificationId;
    /**
     * Tracks whether startForeground is in effect, so stopForeground runs only when it is needed.
     */
    private boolean foreground;
    /** The id of the latest start intent; stopping with it keeps a start that came later. */
    private int lastStartId;

    /**
     * Told by a playlist manager (on its worker thread) that it loaded a playlist. A play request
     * waiting for that playlist is served with it.
     */
    public static void onPlaylistLoaded(final Playlist loadedPlaylist) {
        // Service state is only changed on the main thread. The playlist manager calls from its
        // worker thread, so the work is posted there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // isAwaiting compares ids, so loading any other playlist leaves a waiting request
                // alone.
                if (instance != null && loadedPlaylist != null && instance.isAwaiting(loadedPlaylist)) {
                    instance.setPlaylist(loadedPlaylist);
                }
            }
        });
    }

    /**
     * Told by a playlist manager (on its worker thread) that sourcePlaylist has been replaced by
     * its expansion. A stopped service lets go of its copy of sourcePlaylist (a list handed to it
     * since stays): the next screen that shows the playlist hands it the expanded one, and a play
     * request by playlist id loads the saved expansion instead of picking a track of the old list.
     * A track that is playing goes on, and the screen showing it hands over the expansion with
     * that track kept.
     */
    public static void onPlaylistExpanded(final Playlist sourcePlaylist) {
        // The held playlist is read here, when the manager calls, before the post. A playlist
        // handed over in between then fails the identity check below and is kept.
        final Playlist held = instance != null ? instance.playlist : null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // All four conditions must hold: the service still runs, it is stopped, it holds
                // the same instance, and matches() accepts it.
                if (instance != null && sourcePlaylist != null && instance.state == PlaybackState.Stopped
                        && instance.playlist == held && sourcePlaylist.matches(held)) {
                    instance.playlist = null;
                }
            }
        });
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    /** Pauses a playing track, or resumes a paused one. */
    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes newPlaylist as the list to play from (the same instance, so the caller's changes to
     * it are seen). What is playing goes on until the next track is asked for. A play request
     * waiting for this playlist is served now.
     */
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        if (playlist != null && isAwaiting(playlist)) {
            int index = pendingTrackIndex;
            clearPendingRequest();
            play(index);
        }
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while a remote track (a file on a server or a live stream) is read over the network. */
    public boolean isStreaming() {
        // A paused remote track still counts as streaming. Only Stopped does not.
        return state != PlaybackState.Stopped && currentItem != null && currentItem.isRemote();
    }

    public boolean hasCurrentItem() {
        return currentItem != null;
    }

    /** The track last opened, or null before the first. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title (its URI when it has none), or "" before the first track. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The position in the current track in ms, or -1 when no track is open. */
    public int getCurrentPosition() {
        // The player is only asked once it is prepared. Before that, and after a release, -1
        // stands for "no position".
        return (player != null && prepared) ? player.getCurrentPosition() : -1;
    }

    /** The current track's length in ms, or -1 when it is unknown (no track open, a live stream). */
    public int getDuration() {
        return (player != null && prepared) ? player.getDuration() : -1;
    }

    /**
     * Moves in the open track; POSITION_CHANGED follows once the player is there. Does nothing
     * while no track is open.
     */
    public void seekTo(int millis) {
        if (player != null && prepared) {
            player.seekTo(millis);
        }
    }

    /** The mode lives in the playlist; without a playlist there is nothing to set. */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Written into the shared playlist, so the screens holding it see the new mode.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared in onDestroy only while it still points at this service.
        instance = this;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationId = NotificationIds.nextId();
        // Channels exist only from Android O on. Earlier versions ignore the channel id given to
        // the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // IMPORTANCE_LOW shows the notification without sound, and the channel also turns off
            // lights, vibration and the badge.
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets its own ServiceBinder around this same service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded for every command, even one with no action, so stop() stops only up to the
        // latest start.
        lastStartId = startId;
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            autoResume = false;
            // The player type comes over as an ordinal. A PLAY intent without it counts as STREAM.
            playerType = PlayerType.values()[intent.getIntExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal())];
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY intent naming another playlist than the one held loads that playlist first:
            // holding "a" and asked for "b" goes to requestPlaylist. An intent with no id, or with
            // id "a", plays from the held list.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                requestPlaylist(intent, playlistId, index);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            autoResume = false;
            togglePause();
        } else if (ACTION_STOP.equals(action)) {
            autoResume = false;
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            autoResume = false;
            if (playlist != null) {
                // The playlist moves on first, and startTrack then opens whatever track it now
                // points at. When the playlist does not move, the same track starts again from the
                // beginning.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                startTrack();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            autoResume = false;
            if (playlist != null) {
                playlist.previous();
                startTrack();
            }
        }
        // The service is not recreated with a null intent after the system kills it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player and audio focus go first. Then the pending request's receiver is
        // unregistered, before the notification is removed.
        releasePlayer();
        abandonAudioFocus();
        clearPendingRequest();
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        // Also removes the notification that a paused track leaves behind outside the foreground.
        notificationManager.cancel(notificationId);
        // A newer service may already have replaced instance, and that one must be kept.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Plays the track at index (the playlist's current track when index is -1, the first when
     * that is not valid either). The track the service is on is not opened again: a paused one
     * resumes, a playing or preparing one goes on.
     */
    private void play(int index) {
        // An empty playlist is reported, and the playback that is running is left as it is.
        if (playlist == null || playlist.getCount() == 0) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        if (index == -1) {
            index = playlist.getCurrentIndex();
        }
        // The index is resolved in two steps: -1 means the current track, and anything invalid
        // falls back to 0. For example, index 7 in a five-track list plays track 0.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // Both the index and the item must match, because a list handed over since the track
        // started can hold another item at the same index.
        if (state != PlaybackState.Stopped && index == playlist.getCurrentIndex()
                && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        playlist.setCurrentIndex(index);
        startTrack();
    }

    /**
     * Opens the playlist's current track from its start: an asset from assets/<folder>/<uri>, any
     * other track (a file on a server, a live stream, a local file) from its URI.
     */
    private void startTrack() {
        AudioItem item = playlist.getCurrentItem();
        // A playlist with no current track ends playback, just as stop would.
        if (item == null) {
            stop();
            return;
        }
        // The old player is released before currentItem changes, so its callbacks cannot reach the
        // new track.
        releasePlayer();
        currentItem = item;
        nowPlayingText = (item.title != null && item.title.length() > 0) ? item.title : item.uri;

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The player holds a partial wake lock while it plays, so playback goes on with the screen
        // off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);

        // TRACK_CHANGED and the new text go out before the Preparing state, so screens learn the
        // track first.
        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        trackChanged.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcast(trackChanged);
        broadcastNowPlayingText();
        setState(PlaybackState.Preparing);

        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // A folder of "songs" and a uri of "a.mp3" give "songs/a.mp3". A null or empty
                // folder uses the uri alone.
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The player no longer needs the descriptor once setDataSource returns, so it is
                // closed here.
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Returns at once. onPrepared or onError follows later on this thread.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            // A synchronous failure goes through onError too, so a remote track gets the same
            // retries. That calls startTrack again, up to MAX_RETRIES deep.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /** PAUSE: a playing track pauses, a paused one resumes, a preparing one will not start. */
    private void togglePause() {
        switch (state) {
        case Playing:
            player.pause();
            setState(PlaybackState.Paused);
            break;
        // The player keeps preparing. onPrepared sees Paused and does not start it.
        case Preparing:
            setState(PlaybackState.Paused);
            break;
        case Paused:
            resume();
            break;
        default:
            break;
        }
    }

    /** A track still preparing goes back to Preparing and starts once it is ready. */
    private void resume() {
        if (player == null) {
            // No player means the pause came while a playlist was loading. The playlist's current
            // track is then opened from the start.
            startTrack();
        } else if (!prepared) {
            // onPrepared will start the track once the player is ready, because the state is no
            // longer Paused.
            setState(PlaybackState.Preparing);
        } else if (requestAudioFocus()) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * Closes the track and stops the service; it lives on while a screen is bound to it. The
     * current item and its text are kept.
     */
    private void stop() {
        releasePlayer();
        abandonAudioFocus();
        clearPendingRequest();
        setState(PlaybackState.Stopped);
        // A start command that arrived after lastStartId keeps the service alive.
        stopSelf(lastStartId);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set before the pause check, so a later resume can start the player straight away.
        prepared = true;
        // A pause asked for while preparing holds the track at its start.
        if (state == PlaybackState.Paused) {
            return;
        }
        if (requestAudioFocus()) {
            // Retries reset only when a track actually starts, so several failures in a row across
            // retries still add up.
            retryCount = 0;
            mp.start();
            setState(PlaybackState.Playing);
        } else {
            // Without focus, the prepared track waits in Paused until the user resumes it.
            setState(PlaybackState.Paused);
        }
    }

    /** The playlist chooses what follows, by its repeat and shuffle modes; at its end playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // next returns false at the playlist's end, for example when repeat is off.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            startTrack();
        } else {
            stop();
        }
    }

    /**
     * A remote track is opened again, up to MAX_RETRIES times in a row; after that, or for any
     * other track, playback stops and ERROR tells why.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Releasing first also makes a retry open a fresh player.
        releasePlayer();
        // A remote track with retryCount 3 already stops. A local or asset track stops on its
        // first error.
        if (currentItem != null && currentItem.isRemote() && retryCount < MAX_RETRIES) {
            retryCount++;
            startTrack();
        } else {
            stop();
            // The error is sent after the stop, so screens see Stopped before ERROR.
            sendError(getString(R.string.error_unable_to_play_track, nowPlayingText));
        }
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        // The position the player reports after the seek, which may differ from the one asked for.
        intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
        broadcast(intent);
    }

    /**
     * Another app taking focus for a while pauses the track and resumes it when focus returns,
     * unless the user acted meanwhile; losing focus for good only pauses.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            // autoResume is set only when the service paused a track itself. A track that was
            // already paused stays paused when focus returns.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
                autoResume = true;
            }
            break;
        case AudioManager.AUDIOFOCUS_LOSS:
            // With the cache cleared, the next resume asks the system for focus again.
            hasAudioFocus = false;
            autoResume = false;
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
            break;
        case AudioManager.AUDIOFOCUS_GAIN:
            // autoResume is cleared before resume, so a second focus gain does not resume the
            // track twice.
            if (autoResume && state == PlaybackState.Paused) {
                autoResume = false;
                resume();
            }
            break;
        default:
            break;
        }
    }

    private boolean requestAudioFocus() {
        if (!hasAudioFocus) {
            // Any result other than granted leaves hasAudioFocus false, and callers then keep or
            // put the track in Paused.
            hasAudioFocus = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        return hasAudioFocus;
    }

    private void abandonAudioFocus() {
        if (hasAudioFocus) {
            audioManager.abandonAudioFocus(this);
            hasAudioFocus = false;
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even without a player, so getCurrentPosition and seekTo treat the service as
        // having no track.
        prepared = false;
    }

    private boolean isAwaiting(Playlist candidate) {
        return pendingPlaylistId != null && pendingPlaylistId.equals(candidate.id);
    }

    /**
     * A play request for a playlist the service does not hold (one sent from a notification or
     * after a download, when the screen may be gone): the request waits while the intent's
     * PLAYLIST_LOAD_INTENT makes the playlist manager load the list, and is dropped when the
     * manager (known by PLAYLIST_MANAGER_PREFIX) reports that it could not. TITLE is shown
     * meanwhile.
     */
    private void requestPlaylist(Intent intent, String playlistId, int index) {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Without a way to load the list, nothing changes but the error.
        if (loadIntent == null) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        // The old track stops at once. Audio focus is kept for the track that follows.
        releasePlayer();
        // Drops an earlier request and its receiver, so only one request waits at a time.
        clearPendingRequest();
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;

        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (prefix != null) {
            // A prefix of "x." listens for "x.broadcast.PLAYLIST_NOT_LOADED" and
            // "x.broadcast.ERROR".
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            // An intent's categories must all be in the filter. Broadcasts that carry
            // CATEGORY_DEFAULT, as this service's own do, therefore still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Once the request has been served or dropped, later failures from that
                    // manager are ignored.
                    if (pendingPlaylistId != null) {
                        stop();
                        sendError(getString(R.string.error_no_playlist));
                    }
                }
            };
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        String title = intent.getStringExtra(EXTRA_TITLE);
        // A missing TITLE gives "", so no earlier track's text stays shown.
        nowPlayingText = title != null ? title : "";
        broadcastNowPlayingText();
        // Preparing puts the service in the foreground while the playlist loads.
        setState(PlaybackState.Preparing);
        try {
            // The load runs elsewhere. Its answer comes back through onPlaylistLoaded or the
            // receiver above.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            stop();
            sendError(getString(R.string.error_no_playlist));
        }
    }

    private void clearPendingRequest() {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    /** Records the state in the service and its playlist, tells the screens and updates the notification. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The state is mirrored in the playlist, so a screen holding it can read the state
            // without binding.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType.ordinal());
        broadcast(intent);
        updateNotification();
    }

    /**
     * Preparing and Playing keep the service in the foreground; a paused track leaves its
     * notification, which the user may then dismiss; a stop removes it.
     */
    private void updateNotification() {
        // stopForeground(true) removes the foreground notification. cancel also removes the one a
        // paused track left outside the foreground.
        if (state == PlaybackState.Stopped) {
            if (foreground) {
                stopForeground(true);
                foreground = false;
            }
            notificationManager.cancel(notificationId);
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(R.string.app_name))
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(state != PlaybackState.Paused);
        if (playlist != null && playlist.activityClassName != null) {
            // Back to the playlist's screen, which plays on with the current track.
            Intent intent = new Intent();
            intent.setClassName(this, playlist.activityClassName);
            // The screen gets the current index, and the service's play() sees that track and goes
            // on rather than restarting it.
            intent.putExtra(EXTRA_AUTO_PLAY_TRACK, playlist.getCurrentIndex());
            intent.putExtra(EXTRA_FROM_NOTIFICATION, true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // With the same request code each time, FLAG_UPDATE_CURRENT replaces the extras, so
            // the index stays current.
            builder.setContentIntent(PendingIntent.getActivity(this, notificationId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }
        Notification notification = builder.build();
        if (state == PlaybackState.Paused) {
            if (foreground) {
                // stopForeground(false) leaves the notification up, and notify then swaps in the
                // pause icon.
                stopForeground(false);
                foreground = false;
            }
            notificationManager.notify(notificationId, notification);
        } else {
            // Called on every Preparing or Playing change. This both keeps the service in the
            // foreground and updates the notification text.
            startForeground(notificationId, notification);
            foreground = true;
        }
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, which the filters of its receivers have to
        // accept.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.sendBroadcast(intent);
    }
}
