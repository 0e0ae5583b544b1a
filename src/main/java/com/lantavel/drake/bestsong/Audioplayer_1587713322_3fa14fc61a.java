/*
 * Shows a list of audio tracks and lets the user play them, cache them and set them as ringtone,
 * notification or alarm sound. Playback goes through a bound AudioService and caching through a
 * bound AudioCacheService. The playlist is either built directly from resource arrays in onCreate
 * or, when it is expandable, loaded or expanded by the playlist manager service, which answers
 * with local broadcasts that PlaylistManagerReceiver turns into a new playlist field, a service
 * update and a list redraw. onStart binds both services and registers three local receivers, and
 * onStop saves the playlist, unbinds and unregisters them. Shuffle and repeat modes are kept in
 * shared preferences and copied into the local playlist and the service. Track info uses two
 * managed dialogs: preparing the progress dialog starts a lookup task, and showTrackInfo fills the
 * fields that the info dialog's preparation then displays.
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
 * The activity is its own click listener for the player buttons and its own row click and row
 * context menu listener for the PlaylistAdapter, which is built with this activity passed as both
 * listeners in refreshPlaylistView.
 */
public class Audioplayer_1587713322_3fa14fc61a extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {


    /**
     * Codes 1 to 3 are stored in pendingRequestCode and passed to requestPermissions, so
     * onRequestPermissionsResult and the already-granted branch of applySetAsWithPermission can
     * map each back to one RingtoneManager type; -1 in pendingRequestCode means no action is
     * waiting.
     */
    private final static int SET_RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private final static int SET_NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
    private final static int SET_ALARM_PERMISSION_REQUEST_CODE = 3;
    /**
     * Passed to startActivityForResult when the system write-settings screen is opened;
     * onActivityResult matches it to resume the waiting sound action. Its value differs from 1 to
     * 3, so it cannot be confused with a storage permission request.
     */
    private final static int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
    /**
     * Ids for showDialog; onCreateDialog builds and onPrepareDialog fills the dialog for each, and
     * removeDialog(PROGRESS_DIALOG) forces the progress dialog to be built again next time.
     */
    private final static int TRACK_INFO_DIALOG = 2;
    private final static int PROGRESS_DIALOG = 3;

    /**
     * Context menu group ids; onContextItemSelected picks the action from the group and reads the
     * playlist position from the item id, so every item is added with the position as its id.
     */
    private final static int MENU_GROUP_RINGTONE = 1;
    private final static int MENU_GROUP_NOTIFICATION = 2;
    private final static int MENU_GROUP_ALARM = 3;
    private final static int MENU_GROUP_SHARE = 4;
    private final static int MENU_GROUP_TRACK_INFO = 6;
    private final static int MENU_GROUP_CACHE_AND_PLAY = 11;
    private final static int MENU_GROUP_CACHE = 12;
    private final static int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private final static int MENU_GROUP_PLAY = 14;
    private final static int MENU_GROUP_PLAY_FROM_CACHE = 15;
    private final static int MENU_GROUP_PAUSE = 16;
    private final static int MENU_GROUP_STOP = 17;
    private final static int MENU_GROUP_RESTART = 18;
    private final static int MENU_GROUP_DELETE_FROM_CACHE = 19;

    /**
     * Playlist file name handed to the playlist manager for load, expand and save requests, and to
     * createLoadIntent for the download-and-play path.
     */
    private final static String FILENAME_PLAYLIST = "Audioplayer_1587713322_3fa14fc61a_playlist.json";
    /**
     * Id given to every playlist built here, whether directly in onCreate or as the expand
     * template.
     */
    private final static String PREF_KEY_PLAYLIST = "Audioplayer_1587713322_3fa14fc61a/playlist_2";
    /**
     * Maximum file age passed to normal loads: 86400000 ms is 24 × 60 × 60 × 1000, one day.
     * onCreate passes 0 instead while track info is shown or pending.
     */
    private final static long FILE_MAX_AGE_EXPANDABLE = 86400000L;
    /**
     * Keys in the getAppPreferences file; values are enum constant names read back with valueOf.
     */
    private final static String KEY_REPEAT_MODE = "REPEAT_MODE";
    private final static String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Keys in the per-activity getPreferences file written by saveListPosition; only the list
     * index is read back, by restoreListPosition.
     */
    private final static String KEY_LIST_INDEX = "listIndex";
    private final static String KEY_PLAYBACK_STATE = "playerState";
    private final static String KEY_TRACK_INDEX = "currentTrack";

    private static boolean defaultEnabled = true;
    /**
     * One helper shared by every instance; isParentReachable asks it about this activity.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    private LocalBroadcastManager broadcastManager;
    /**
     * Track info dialog contents: filled by showTrackInfo or restored in onCreate, written out in
     * onSaveInstanceState and displayed by onPrepareDialog, which hides any row whose text is null
     * or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle,trackInfoAlbum,trackInfoArtist,
            trackInfoYear,trackInfoShoutcast,trackInfoDescription;
    /**
     * Item whose info is being looked up. It is set from the context menu before
     * showDialog(PROGRESS_DIALOG), saved across recreation, and cleared when the lookup ends,
     * fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info lookup; the progress dialog's cancel listener and onDestroy cancel it through
     * this reference.
     */
    InfoTask trackInfoTask;
    /**
     * Live-stream location for which no lookup is started; it is restored from saved state, saved
     * again in onSaveInstanceState and compared in isDifferentFromLast. Volatile so a write on
     * another thread is visible to the main thread.
     */
    volatile String lastBadStreamUri;
    /**
     * True while the info dialog should be shown; the dialog's OK and cancel listeners clear it,
     * and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private int swatchColor;
    private String statusText;
    private View trackInfoView;
    private Playlist playlist;
    private boolean playlistExpandable;
    /**
     * -1 means not yet resolved; onCreate replaces it with the theme index, which the share paths
     * pass to ResourceUtils.getAppName.
     */
    int themeColor=-1;
    /**
     * Request to play track 0 once the list and the service are both ready; onCreate always resets
     * it to false, and refreshPlaylistView and onServiceConnected consume it.
     */
    private boolean autoPlayPending;
    private boolean retainedConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshMenuItem exists only after onCreateOptionsMenu kept the refresh item. refreshPending
     * records that the spinner must start as soon as that item exists, and is saved across
     * recreation.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshPending;
    /**
     * Whether the playlist can be expanded from the network, in which case onCreateOptionsMenu
     * keeps the refresh item; it is saved across recreation.
     */
    private boolean needRefresh;
    /**
     * The sound action waiting for a permission and the playlist position it applies to. Despite
     * its name, pendingRingtoneType holds a track position; both are reset to -1 together whenever
     * the action completes or is abandoned.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting colours for the player controls; applyThemeColors replaces both from the toolbar
     * theme or the toolbar swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it may still point to the last
     * service after onStop; every use checks it for null.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * cacheBound follows the cache service binding so onStart binds only once and onStop unbinds
     * only a live binding.
     */
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * bindPending is set before bindService so onStart and playTrackAt do not bind a second time
     * while the connection is still on its way; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private ActivityTask loadTask;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled=true;
    private SeekBar seekBar;
    private TextView currentTimeView,totalTimeView, titleView;
    private boolean timeLabelVisible = false;
    private ImageButton playButton, pauseButton;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread whichever thread posts them.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track to play once ready, from the launching intent's "AutoPlayTrack" extra; -1 means none.
     */
    private int autoPlayIndex =-1;
    /**
     * Creates a user-readable description of the track identified
     * by <tt>audioItem</tt>.
     *
     * @param audioItem the audio item to describe
     * @return a text description of the track
     */
    private String buildListeningText(AudioItem audioItem) {
        // Stays empty for a null item, or for an item with neither title nor location; the empty
        // text is still passed to the listening_to format below.
        String result = "";
        if(audioItem!=null) {
            String title = audioItem.title;
            if(title!=null&&title.length()>0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                // The value shown in the year slot is read from the item's genre field.
                String year = audioItem.genre;
                boolean showAlbum = album!=null&&album.length()>0;
                boolean showArtist = artist!=null&&artist.length()>0;
                boolean showYear = year!=null&&year.length()>0;
                // The parenthesised part lists the non-empty values in album, artist, year order,
                // separated by commas. For example title "T", empty album, artist "A" and year "Y"
                // give "T (A, Y)"; album "B" and year "Y" only give "T (B, Y)"; all three empty
                // leave "T" unchanged.
                if(showAlbum||showArtist||showYear) {
                    title += " (";
                    if(showAlbum) {
                        title += album;
                        if(showArtist) {
                            title += ", "+artist;
                        }
                        if(showYear) {
                            title += ", "+year;
                        }
                    }
                    else if(showArtist) {
                        title += artist;
                        if(showYear) {
                            title += ", "+year;
                        }
                    }
                    else if(showYear) {
                        title += year;
                    }
                    title += ")";
                }
                // When the item allows sharing its location, the location is appended after a
                // space, so a shared text can carry a playable link.
                if(audioItem.shouldShareUri()) {
                    if(title.length()>0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                result = title;
            }
            else {
                // Without a title the location alone is used, and no album, artist or year details
                // are added.
                String url = audioItem.uri;
                if(url!=null&&url.length()>0) {
                    result=audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to,result);
    }

    /**
     * Calls setItemAsSound if writing to external storage is allowed,
     * or requests that permission if necessary.
     * @param requestCode the pending action to take if the system allows it
     * @param position the index of the audio track to use
     */
    private void applySetAsWithPermission(int requestCode, int position) {
        // Stored before any asking so the rationale dialog, onRequestPermissionsResult and a later
        // onActivityResult can resume the same action for the same track.
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        // Writing the ringtone file needs external storage access; if it is missing, either a
        // rationale dialog or the system request runs first and the action resumes in
        // onRequestPermissionsResult.
        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // When the system says a rationale is due, the explanation dialog is shown first; OK
            // then issues the request, and Cancel or dismissing it drops the waiting action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1587713322_3fa14fc61a.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                // The negative button uses this same listener, so any button other
                                // than OK abandons the action.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            }
            else {
                // Request the permission.  The result will be received in onRequestPermissionResult
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
            }
        }
        else {
            // The permission was already granted
            switch(pendingRequestCode) {
                // Permission already held: the action runs at once with the given position,
                // mapping each request code to its RingtoneManager type; an unknown code does
                // nothing.
                case SET_RINGTONE_PERMISSION_REQUEST_CODE:
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_PERMISSION_REQUEST_CODE:
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_PERMISSION_REQUEST_CODE:
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared so a later permission result or settings return does not repeat this action.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    private void startPlaylistLoad(long loadMaxAgeMillis) {
        // Asks the playlist manager service to load the saved playlist file no older than
        // loadMaxAgeMillis. The answer arrives as a PLAYLIST_LOADED broadcast, or as
        // PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver start an expand instead.
        Intent intent = new Intent("com.lantavel.drake.bestsong.Audioplayer_1587713322_3fa14fc61a.PlaylistManager.action.LOAD",
                null,this, Audioplayer_1587713322_3fa14fc61a_PlaylistManager.class);
        intent.putExtra(
                "com.lantavel.drake.bestsong.PlaylistManager.extra.FILENAME",
                FILENAME_PLAYLIST);
        intent.putExtra(
                "com.lantavel.drake.bestsong.PlaylistManager.extra.MAX_AGE_MILLISECS",
                loadMaxAgeMillis);
        startService(intent);
    }

    /**
     * Displays information about the selected track
     */
    void showTrackInfo(final AudioItem audioItem,
                               final TrackMetadata trackInfo) {
        // The lookup is over, so nothing remains for the progress dialog's cancel listener or
        // onDestroy to stop, and onSaveInstanceState will not save a pending item.
        trackInfoTask =null;
        pendingTrackItem =null;
        if (handler!=null) {
            // The dialog work is posted to the main-thread handler, so this method may be called
            // from any thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(PROGRESS_DIALOG) builds it again.
                    removeDialog(PROGRESS_DIALOG);
                    String info="";
                    // Details are built only for a non-null result that is not the shared
                    // TrackMetadata.empty() instance; that instance marks a lookup that was
                    // skipped or found nothing, and leaves the title alone.
                    if (trackInfo!=null&&trackInfo!=TrackMetadata.empty()){
                        String lineSeparator = System.getProperty(
                                "line.separator");
                        trackInfoTitle = audioItem.title;
                        if (trackInfo.getStreamTitle().length()>0) {
                            // A stream title is placed under the track title after a blank line,
                            // using the platform line separator.
                            trackInfoTitle += lineSeparator +
                                    lineSeparator + trackInfo.getStreamTitle();
                        }
                        // Gather metadata
                        StringBuilder infoBuilder = new StringBuilder();
                        // A non-zero status reads as online, zero as offline; each of the
                        // following listener and bitrate lines goes on its own line.
                        infoBuilder.append(trackInfo.status!=0?
                            getString(R.string.metadata_status_online):
                            getString(R.string.metadata_status_offline));
                        infoBuilder.append(lineSeparator);
                        infoBuilder.append(getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners,trackInfo.uniqueListeners));
                        infoBuilder.append(lineSeparator);
                        infoBuilder.append(getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners));
                        infoBuilder.append(lineSeparator);
                        infoBuilder.append(getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners));
                        infoBuilder.append(lineSeparator);
                        infoBuilder.append(getString(R.string.metadata_bitrate,
                                trackInfo.bitrate));
                        info = infoBuilder.toString();
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast=info;
                    // This path never has artist, album or year, so those rows are hidden when the
                    // dialog is prepared.
                    trackInfoArtist="";
                    trackInfoAlbum="";
                    trackInfoYear="";
                    trackInfoDescription = audioItem.description;
                    // A fresh dialog starts at the top; only a restored dialog keeps a saved
                    // scroll offset.
                    trackInfoScrollY=0;
                    showingTrackInfo=true;
                    // showDialog calls onPrepareDialog, which copies the fields set above into the
                    // dialog views.
                    showDialog(TRACK_INFO_DIALOG);
                    isDifferentFromLast(audioItem.uri);
                }
            });
        }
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
        pendingTrackItem = null;
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL and unknown modes reset the plain shuffle icon in the inactive colour;
        // SHUFFLE keeps the current drawable and uses the active colour. Nothing happens when the
        // button is absent from the layout.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleButton!=null) {
            int color;
            switch(shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if(playlist!=null) {
            // The local playlist is reshuffled on every switch to SHUFFLE, even when it was
            // already shuffled.
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode==Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if(audioService!=null) {
            // The service may hold its own playlist object, so its mode is set separately.
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if(servicePlaylist!=null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // avoid shuffling the same playlist instance twice
            if(shuffleMode==Playlist.ShuffleMode.SHUFFLE&&
                    (playlist==null||!servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // Saved so getShuffleMode returns the same mode after a restart and so new playlists pick
        // it up; commit writes synchronously.
        SharedPreferences preferences = getAppPreferences();
        if(preferences!=null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor!=null) {
                editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        // Menu selections pass null, so only the toolbar button shows a confirmation toast.
        if(message!=null&&message.length()>0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // OFF and unknown modes show the plain icon inactive, ONE_TRACK the repeat-one icon
        // active, ALL_TRACKS the plain icon active.
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatView!=null) {
            int color;
            switch(repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode is applied to the service, the local playlist, the indicator and the
        // preferences, in that order.
        if(audioService!=null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist!=null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getAppPreferences();
        if(preferences!=null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor!=null) {
                // Stored as the enum name; getSavedRepeatMode parses it back with valueOf.
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if(message!=null&&message.length()>0) {
            showToast(message);
        }
    }

    private boolean isDifferentFromLast(String uri) {
        // True for any non-null text that differs from lastBadStreamUri. While lastBadStreamUri is
        // null, every non-null location counts as new.
        return uri!=null&&!uri.equals(lastBadStreamUri);
    }

    private boolean cachedFileExists(String path) {
        // False when the cache service is not bound or the key is null or empty; otherwise the key
        // is turned into a path by the cache service and checked on disk.
        return cacheService!=null&&
            path!=null&&
            path.length()>0&&
            new File(cacheService.getFilePath(path)).exists();
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one click listener, which tells them apart by the button value; the
        // cancel listener covers back and outside taps.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playing counts only when the service is playing this activity's list; playing another
        // list shows the play button here.
        playing = playing&&isPlayingCurrentList();
        if(playButton==null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton!=null) {
            // Exactly one of play and pause is visible at a time; views are looked up only while
            // the cached references are null.
            if(playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton==null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton!=null) {
            if(playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the user to open the device settings screen where
     * permission to modify system settings can be granted
     * @param requestCode the pending action that requested permission
     * @param position the selected track index
     */
    private void requestWriteSettingsPermission(int requestCode,
                                                int position) {
        // Stored before the dialog so onActivityResult can resume the same action for the same
        // track after the settings screen returns.
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The "package:" URI opens the write-settings page of this app; the
                            // outcome is checked in onActivityResult with canWriteSettings, not
                            // with the result code.
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.lantavel.drake.bestsong"));
                            startActivityForResult(intent,
                                WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                            break;
                        default:
                            // Cancel or back drops the waiting action, so a later settings return
                            // does nothing.
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            });
    }

    /**
     * Hands the service's playlist state over to <tt>newPlaylist</tt>
     * and makes it the service's playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist; otherwise the new playlist
        // always ends up as the service's playlist unless the early return below is taken.
        if(audioService!=null&&newPlaylist!=null) {
            final Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist!=null){
                Playlist.beginCompare();
                // Callers assign the playlist field to newPlaylist before calling, so this
                // compares the service's list with the new one; when they are equal the index
                // copying is skipped.
                if(!audioPlaylist.isEqualTo(playlist)) {
                    // A service playing a list that does not match the new one keeps its own list:
                    // the method returns before setPlaylist.
                    if(!audioPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int trackIndex = audioPlaylist.getCurrentIndex();
                    // The service's index is trusted only when the item at that index is the
                    // service's current item. Otherwise the current item is searched in the new
                    // list, first as an item and then by location; for example, if the playing
                    // track moved from position 3 to 5 after an expand, indexOf returns 5.
                    if(trackIndex==-1||
                            !AudioItem.areSame(
                                    audioPlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())){
                        // service may have a different playlist instance,
                        // so query it to find the current track
                        final AudioItem item = audioService.getCurrentItem();
                        if(item!=null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if(trackIndex==-1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            trackIndex=-1;
                        }
                    }
                    // An index of -1 or one outside the new list is not applied, so the new
                    // playlist keeps its own current index.
                    if(newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The playback state is copied only when the service already had a playlist.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            // Every setPlaylist call in this class is followed by resetting retryCount to 0.
            audioService.retryCount = 0;
        }
    }

    private void showToast(String message) {
        if(message!=null&&message.length()>0) {
            // One Toast is created lazily and reused, so a new message replaces the text of the
            // one already on screen instead of queueing another toast.
            if(toast==null) {
                //noinspection ResourceType
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast!=null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int primaryColor) {
        // -1 means no colour was supplied: the toolbar theme's title colour becomes the active
        // colour. Without a toolbar theme, activeColor keeps its previous value.
        if(primaryColor==-1) {
            final int toolbarThemeId = ThemeUtils.resolveThemeResource(this,
                    R.attr.toolbar_theme);
            if(toolbarThemeId!=0) {
                primaryColor = ThemeUtils.toSolidColor(ThemeUtils.getTitleColor(
                        this,toolbarThemeId));
                activeColor = primaryColor;
            }
        }
        else {
            activeColor = primaryColor;
        }
        // The inactive colour equals the active one unless a toolbar theme exists, in which case
        // it is derived from the theme's title colour and the active colour.
        inactiveColor = activeColor;

        final int toolbarThemeId = ThemeUtils.resolveThemeResource(this,
                R.attr.toolbar_theme);
        if(toolbarThemeId!=0) {
            inactiveColor = ThemeUtils.toSecondaryColor(ThemeUtils.getTitleColor(this,toolbarThemeId),activeColor);
        }
        // Play, pause, previous, next, title and time labels take the active colour; shuffle and
        // repeat start inactive until updateShuffleIcon and updateRepeatIcon recolour them for the
        // current mode.
        final ImageView play = (ImageView) findViewById(R.id.play);
        if(play!=null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if(pause!=null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView title = (TextView) findViewById(R.id.track_title);
        if(title!=null) {
            title.setTextColor(activeColor);
        }
        final TextView time = (TextView) findViewById(R.id.time_current);
        if(time!=null) {
            time.setTextColor(activeColor);
        }

        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if(prev!=null) {
            prev.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView) findViewById(R.id.next);
        if(next!=null) {
            next.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if(shuffle!=null){
            shuffle.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeat!=null){
            repeat.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);
        }
        final TextView duration = (TextView) findViewById(R.id.time_total);
        if(duration!=null) {
            duration.setTextColor(activeColor);
        }
    }

    /**
     * Sets the currently selected track to be the system default
     * ringtone, notification sound, or alarm sound
     * @param position the index of the audio track to use
     * @param type one of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION,
     * TYPE_ALARM
     */
    private void setItemAsSound(int position, int type) {
        // Every failure ends in a long toast: no mounted storage, no playlist, no item at the
        // position, a live stream, or a ringtone on a device without telephony.
        if(isStorageMounted()) {
            AudioItem item = null;
            if(playlist!=null) {
                // An invalid position leaves item null, which leads to the could-not-get-item
                // toast below.
                if(playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
            }
            else {
                Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                return;
            }
            if(item!=null) {
                if(item.type.isLiveStream()) {
                    Toast.makeText(this, getString(
                            R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                else if(!hasPhoneService()&&type==RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // The file work is done by SetRingtoneService, which is given the item, the
                // playlist folder and the sound type; it reports through the broadcasts
                // SetRingtoneReceiver listens for.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.lantavel.drake.bestsong.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.lantavel.drake.bestsong.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);

                intent.putExtra("com.lantavel.drake.bestsong.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else {
                Toast.makeText(this,R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if(totalTimeView==null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView!=null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts playing the track with the specified index.
     * @param index the index of the track to be played
     */
    private void playTrackAt(int index) {
        // The index is set on the playlist before the service is involved, so it changes even when
        // the service is not available.
        if(playlist!=null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        // Requires the adapter to have been set by refreshPlaylistView; a null adapter or a
        // missing row leaves playback untouched.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if(adapter!=null) {
            item = adapter.getItem(index);
        }
        if(item!=null) {
            if(audioService!=null) {
                // The service gets this list, a reset retry counter and auto-resume off before the
                // play command, so the command acts on this list from the given index.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.lantavel.drake.bestsong.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                titleView=null;
                // When not bound the UI refreshes later in onServiceConnected; when bound it
                // refreshes at once.
                if (!serviceBound) {
                    bindPending=true;
                    bindService(intent,audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlayerUi();
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if(currentTimeView==null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView!=null) {
            currentTimeView.setText(text);
        }
    }

    private static String getAnalyticsEventName() {
        return ("Audio".toLowerCase()+
                "_event");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Gets a user-readable description of a sound type.
     * @param type one of the following: RingtoneManager.TYPE_RINGTONE,
     * TYPE_NOTIFICATION, TYPE_ALARM
     * @return user-readable description of the sound type
     */
    private String getSoundTypeName(int type) {
        // Any type other than the three RingtoneManager constants throws IllegalArgumentException,
        // so callers pass only those three.
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: "+type);
        }
    }

    /**
     * Updates the GUI to show the current track title
     *
     * @param title text to show in the title field
     */
    private void setTrackTitle(String title) {
        // Stored even when the view is missing, because onSaveInstanceState saves it and several
        // checks compare it with the no_track text.
        statusText = title;
        if(titleView==null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if(titleView!=null) {
            titleView.setText(title);
        }
    }

    private void startPlaylistExpand() {
        Intent intent = new Intent("com.lantavel.drake.bestsong.Audioplayer_1587713322_3fa14fc61a.PlaylistManager.action.EXPAND",null,
                getApplicationContext(), Audioplayer_1587713322_3fa14fc61a_PlaylistManager.class);
        // The template is handed over through setCurrentPlaylist before startService, so it is in
        // place when the manager handles the intent. Its modes come from the saved preferences.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PREF_KEY_PLAYLIST;
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audioplayer_1587713322_3fa14fc61a_PlaylistManager.setCurrentPlaylist(builder.build());
        // The manager receives the resource array ids for files, titles, descriptions and types to
        // build the tracks, and is told to save the file once expanding ends.
        intent.putExtra("com.lantavel.drake.bestsong.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1587713322_3fa14fc61a_track_files);
        intent.putExtra("com.lantavel.drake.bestsong.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1587713322_3fa14fc61a_track_titles);
        intent.putExtra("com.lantavel.drake.bestsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1587713322_3fa14fc61a_track_descriptions);
        intent.putExtra("com.lantavel.drake.bestsong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1587713322_3fa14fc61a_track_types);
        intent.putExtra("com.lantavel.drake.bestsong.PlaylistManager.extra.FILENAME",
                FILENAME_PLAYLIST);
        intent.putExtra(
                "com.lantavel.drake.bestsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        // The spinner stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or in
        // onStop.
        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        if(recyclerView==null) {
            return;
        }
        // The adapter is created once; later refreshes only give it the new playlist, so row
        // listeners and layout stay the same.
        if(recyclerView.getAdapter()==null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,this,this,
                    playlist, R.layout.audio_list_row_audioplayer_1587713322_3fa14fc61a));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter!=null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The list scrolls back to the saved row, and a cache pass brings the row cache states up
        // to date.
        restoreListPosition();
        startCacheSync();

        // Auto-play runs only while the service is stopped or is paused on a different list,
        // so it does not cut into playback that is already running. autoPlayIndex is consumed even
        // when it does not play.
        if(playlist!=null&&audioService!=null) {
            // For example, with "AutoPlayTrack" 2 and the service paused on another list, track 2
            // starts; if the service is playing, nothing starts and the index is still reset to
            // -1.
            if(autoPlayIndex >=0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.matches(servicePlaylist);
                if(audioService.isStopped()||(audioService.isPaused()&&!samePlaylist)) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex =-1;
            }
            else if(autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.matches(servicePlaylist);
                if(audioService.isStopped()||(audioService.isPaused()&&!samePlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAppPreferences() {
        // Shuffle and repeat modes live in this named preferences file, separate from the
        // getPreferences file used for the list position.
        return getSharedPreferences("com.lantavel.drake.bestsong.AudioActivity",Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // getSavedRepeatMode returns OFF when the key is absent, so the playlist, service and OFF
        // fallbacks apply only when getAppPreferences returns null.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if(repeatMode==null) {
            if(playlist!=null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService!=null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same rule as getRepeatMode: the saved value, SEQUENTIAL by default, wins over the
        // playlist and service modes whenever preferences are available.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if(shuffleMode==null) {
            if(playlist!=null) {
                shuffleMode=playlist.shuffleMode;
            }
            else if (audioService!=null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getAppPreferences();
        if(preferences!=null) {
            String repeatModeString = preferences.getString(
                KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
            // constant name.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getAppPreferences();
        if(preferences!=null) {
            String shuffleModeString = preferences.getString(
                KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // constant name.
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }

        return shuffleMode;
    }

    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if(preferences!=null) {
            // With no saved value the list scrolls to row 0, the top.
            int index = preferences.getInt(KEY_LIST_INDEX,0);
            if(layoutManager!=null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if(layoutManager!=null) {
            // The first fully visible row is saved; when no row is fully visible, NO_POSITION
            // becomes 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex==RecyclerView.NO_POSITION) {
                listIndex=0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if(preferences!=null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor!=null) {
                    editor.putInt(KEY_LIST_INDEX, listIndex);
                    // Player state and current index are written alongside when a playlist exists.
                    if (playlist != null) {
                        editor.putString(KEY_PLAYBACK_STATE, playlist.playerState.name());
                        editor.putInt(KEY_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentList() {
        // True only when the service is bound and its playlist matches this activity's; most
        // player controls and broadcasts act only in that case.
        return
            audioService!=null&&
                playlist!=null&&
                playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean permissionGranted=true;
        // From API 23 writing system settings needs the user's grant; older versions always allow
        // it.
        if(Build.VERSION.SDK_INT>=23) {
            permissionGranted = Settings.System.canWrite(this);
        }
        return permissionGranted;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(
                Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, a device
        // without telephony, returns false.
        return (telephonyManager==null)||
                telephonyManager.getPhoneType()!=
                    TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        boolean hasStorage = false;
        if(Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
            hasStorage = true;
        }
        return hasStorage;
    }

    private void startRefreshAnimation() {
        // Remember to start the refresh animation once the menu item
        // is ready
        boolean pendingStart=false;
        // Expanding the refresh item's action view shows the spinner; without the menu item yet,
        // refreshPending asks onCreateOptionsMenu to start it later.
        if(refreshMenuItem!=null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else {
            pendingStart=true;
        }
        refreshPending = pendingStart;
    }

    private void stopRefreshAnimation() {
        if(refreshMenuItem!=null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending=false;
    }

    private void updatePlayerUi() {
        // The seek bar is looked up on every call because onStop clears the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar!=null) {
            if(audioService!=null&&isPlayingCurrentList()) {
                seekBar.setEnabled(true);
                int progress;
                if(audioService.hasCurrentItem()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title is
                    // shown yet or the title is the no_track text, so an error text set by a
                    // broadcast stays visible.
                    if(titleView==null||statusText==null||
                        statusText.equals(
                                getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String time = "0:00";
                    progress = audioService.getCurrentPosition();
                    // A position of -1 means unknown and is shown as 0 and "0:00"; a duration of
                    // -1 likewise shows "0:00".
                    if(progress!=-1) {
                        seekBar.setProgress(progress);
                        time = TimeFormat.format(progress);
                    }
                    else {
                        progress = 0;
                        seekBar.setProgress(progress);
                    }
                    setCurrentTimeText(time);
                    int duration = audioService.getDuration();
                    time = "0:00";
                    if(duration!=-1) {
                        time = TimeFormat.format(duration);
                    }
                    setTotalTimeText(time);
                    // Progress updates run once a second only while playing; progressRunnable
                    // reschedules itself until playback stops.
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only drags by the user seek; progress set by the code is ignored
                            // here. The time label follows the drag even if the service plays
                            // another list.
                            if(fromUser) {
                                if(audioService!=null) {
                                    if(isPlayingCurrentList()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormat.format(progress));
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // When the service is missing or plays another list, the bar is disabled, times
                // and title are reset, any blink is stopped and the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter!=null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylistFile() {
        Intent intent = new Intent(
                "com.lantavel.drake.bestsong.Audioplayer_1587713322_3fa14fc61a.PlaylistManager.action.SAVE",
                null,this, Audioplayer_1587713322_3fa14fc61a_PlaylistManager.class);
        intent.putExtra(
                "com.lantavel.drake.bestsong.PlaylistManager.extra.FILENAME",
                FILENAME_PLAYLIST);
        // The manager takes the playlist through setCurrentPlaylist, so it is set before the
        // service is started.
        Audioplayer_1587713322_3fa14fc61a_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void resetTimeBlink() {
        // The blink may have left the label invisible, so it is made visible after stopping.
        if(timeBlinker!=null&&currentTimeView!=null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Nothing is added for a missing playlist or a position outside it, so the menu stays
        // empty.
        if(
            playlist!=null&&playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item!=null) {
                menu.setHeaderTitle(item.title);
                // Every item uses the playlist position as its id; onContextItemSelected reads it
                // back with getItemId.
                menu.add(MENU_GROUP_TRACK_INFO,position,Menu.NONE,
                    R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone choice appears only on devices with a phone, matching the check in
            // setItemAsSound.
            if(ringtoneEnabled&&hasPhoneService()) {
                menu.add(MENU_GROUP_RINGTONE,position,Menu.NONE,
                    R.string.audio_context_menu_ringtone);
            }
            if(notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION,position,Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled) {
                menu.add(MENU_GROUP_ALARM,position,Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled) {
                menu.add(MENU_GROUP_SHARE,position,Menu.NONE,
                    R.string.audio_context_menu_share);
            }
            // The cache commands follow the track's record: a running download can be cancelled,
            // a cached track deleted, and any other remote file that is not a live stream cached.
            CacheItem cacheItem = cacheService!=null&&item!=null ?
                cacheService.getCacheItem(item.uri) : CacheItem.empty();
            if(cacheItem.state==CacheItem.CacheState.QUEUED||cacheItem.state==CacheItem.CacheState.DOWNLOADING) {
                menu.add(MENU_GROUP_CANCEL_DOWNLOAD,position,Menu.NONE,
                    R.string.audio_context_menu_cancel_download);
            }
            else if(cacheItem.complete) {
                menu.add(MENU_GROUP_DELETE_FROM_CACHE,position,Menu.NONE,
                    R.string.audio_context_menu_delete_from_cache);
            }
            else if(item!=null&&item.isRemote()&&!item.type.isLiveStream()) {
                menu.add(MENU_GROUP_CACHE_AND_PLAY,position,Menu.NONE,
                    R.string.audio_context_menu_download_and_play);
                menu.add(MENU_GROUP_CACHE,position,Menu.NONE,
                    R.string.audio_context_menu_download);
            }
            // Both entries are always present and both lead to playTrackAt for this position.
            menu.add(MENU_GROUP_PLAY,position,Menu.NONE,
                R.string.audio_context_menu_select);
            menu.add(MENU_GROUP_PLAY_FROM_CACHE,position,Menu.NONE,
                R.string.audio_context_menu_select_and_play);
            // Pause and stop act on the service's active track; restarting another track needs
            // the cache service.
            boolean current = audioService!=null&&
                playlist.matches(audioService.getPlaylist())&&playlist.isCurrentIndex(position);
            if(current) {
                menu.add(MENU_GROUP_PAUSE,position,Menu.NONE,
                    R.string.audio_context_menu_play_pause);
                menu.add(MENU_GROUP_STOP,position,Menu.NONE,
                    R.string.audio_context_menu_stop);
            }
            // Restart appears for the active track, or for any track when both services are bound,
            // since that case resets only the cache's saved progress.
            if(current||audioService!=null&&cacheService!=null) {
                menu.add(MENU_GROUP_RESTART,position,Menu.NONE,
                    R.string.audio_context_menu_reset_progress);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(
            com.lantavel.drake.bestsong.R.string.
                Audioplayer_1587713322_3fa14fc61a_activity_title));
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
            R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return
            parentChecker.isReachable(
                this,"material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: if writing is now allowed and an action is
        // waiting, it continues through applySetAsWithPermission, which may still ask for storage
        // access; otherwise the action is dropped.
        if(requestCode==WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if(canWriteSettings()) {
                if(pendingRequestCode!=-1&&pendingRingtoneType!=-1) {
                    applySetAsWithPermission(pendingRequestCode,pendingRingtoneType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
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
        if(v!=null) {
            switch(v.getId()) {
                case R.id.play:
                    if(audioService!=null) {
                        // The service gets this list before the play command, and play starts at
                        // the list's current index, or 0 without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        Intent intent =
                            new Intent(audioService.getPlayAction(),
                                null,this,audioService.getClass());
                        int trackIndex = 0;
                        if(playlist!=null) {
                            trackIndex = playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.lantavel.drake.bestsong.extra.TRACK_INDEX",trackIndex);
                        intent.putExtra("com.lantavel.drake.bestsong.extra.PLAYER_TYPE",
                            0);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if(audioService!=null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                            null,this,audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if(audioService!=null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                            null,this,audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // While the service plays this list, previous and next are sent to the
                    // service; otherwise only the local index moves and the rows are redrawn
                    // without starting playback.
                    if(isPlayingCurrentList()) {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                            null,this,audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist!=null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter!=null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if(isPlayingCurrentList()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                            null,this,audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist!=null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter!=null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if(shuffleMode== Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast for each
                    // step.
                    switch(repeatMode) {
                        case OFF:
                            String message = getString(R.string.repeating_current_song);
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                            break;
                        case ONE_TRACK:
                            message = getString(R.string.repeating_all_songs);
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                            break;
                        case ALL_TRACKS:
                            message = getString(R.string.repeat_is_off);
                            setRepeatMode(Playlist.RepeatMode.OFF, message);
                            break;
                    }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items of this menu carry the playlist position as their id; -1 goes to the superclass.
        int position = item.getItemId();
        if(position==-1) {
            return super.onContextItemSelected(item);
        }
        switch(item.getGroupId()) {
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // Each sound choice first needs permission to write system settings, then
                    // storage access; either step may pause the action until its callback resumes
                    // it.
                    if (canWriteSettings()) {
                        applySetAsWithPermission(
                        SET_RINGTONE_PERMISSION_REQUEST_CODE, position);
                    }
                    else {
                        requestWriteSettingsPermission(
                            SET_RINGTONE_PERMISSION_REQUEST_CODE, position);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if(notificationEnabled) {
                    if(canWriteSettings()) {
                        applySetAsWithPermission(
                            SET_NOTIFICATION_PERMISSION_REQUEST_CODE,position);
                    }
                    else {
                        requestWriteSettingsPermission(
                            SET_NOTIFICATION_PERMISSION_REQUEST_CODE,position);
                    }
                }
                break;
            case MENU_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applySetAsWithPermission(
                            SET_ALARM_PERMISSION_REQUEST_CODE,position);
                    }
                    else {
                        requestWriteSettingsPermission(
                            SET_ALARM_PERMISSION_REQUEST_CODE,position);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    AudioItem audioItem;
                    if (playlist!=null) {
                        audioItem = playlist.getItem(position);
                        if(audioItem!=null) {
                            // Share text is built from the row's item; an empty result falls back
                            // to the app name.
                            String trackName =
                                buildListeningText(audioItem);
                            if(trackName.length()==0) {
                                trackName = getString(R.string.listening_to,
                                    ResourceUtils.getAppName(this,themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT,trackName);
                        }
                        else {
                            Toast.makeText(this,R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }

                    }
                    else {
                        Toast.makeText(
                            this,R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent!=null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case MENU_GROUP_TRACK_INFO:
                if(playlist!=null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem!=null) {
                        // The item is stored before showDialog, because onPrepareDialog for the
                        // progress dialog reads it to start the lookup.
                        pendingTrackItem = audioItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;
            case MENU_GROUP_RESTART:
                if(audioService!=null&&playlist!=null) {
                    boolean changed = false;
                    // For the active track the service seeks to 0 and the cache's stored progress
                    // is reset; for other tracks only the cache progress is reset, which needs the
                    // cache service.
                    if(playlist.matches(audioService.getPlaylist())&&playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if(cacheService!=null) {
                            cacheService.setProgress(playlist.getTrackKey(position),0);
                        }
                        changed = true;
                    }
                    else if(cacheService!=null) {
                        cacheService.setProgress(playlist.getTrackKey(position),0);
                        changed = true;
                    }
                    if(changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter!=null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_FROM_CACHE:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_GROUP_PAUSE:
                if(audioService!=null&&playlist!=null&&
                        playlist.matches(audioService.getPlaylist())&&playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null,this,audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_GROUP_STOP:
                if(audioService!=null&&playlist!=null&&
                        playlist.matches(audioService.getPlaylist())&&playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                        null,this,audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_GROUP_DELETE_FROM_CACHE:
                if(playlist!=null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem!=null) {
                        if(cacheService!=null) {
                            cacheService.deleteCache(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.lantavel.drake.bestsong.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lantavel.drake.bestsong.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_GROUP_CACHE:
                if(playlist!=null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem!=null&&audioItem.isRemote()&&!audioItem.type.isLiveStream()) {
                        if(cacheService!=null) {
                            cacheService.download(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.lantavel.drake.bestsong.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lantavel.drake.bestsong.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.lantavel.drake.bestsong.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_GROUP_CACHE_AND_PLAY:
                if(playlist!=null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem!=null&&audioItem.isRemote()&&!audioItem.type.isLiveStream()) {
                        // The play request is built now and handed to the cache service, which
                        // receives it as the action to run after the download. Each PendingIntent
                        // gets its own id from NotificationIds, so requests for different tracks
                        // do not replace one another.
                        final int pendingPlayIntentId = NotificationIds.nextId();
                        final Playlist playlistCopy = playlist;
                        final String title=audioItem.title;
                        Intent playIntent = new Intent("com.lantavel.drake.bestsong.audio.action.PLAY",null,
                            this,AudioService.class);
                        playIntent.putExtra("com.lantavel.drake.bestsong.extra.TRACK_INDEX",position);
                        playIntent.putExtra("com.lantavel.drake.bestsong.extra.PLAYER_TYPE",0);
                        if(playlistCopy!=null) {
                            playIntent.putExtra("com.lantavel.drake.bestsong.extra.PLAYLIST_ID",
                                playlistCopy.id);
                        }
                        playIntent.putExtra(
                            "com.lantavel.drake.bestsong.extra.PLAYLIST_MANAGER_PREFIX",
                            Audioplayer_1587713322_3fa14fc61a_PlaylistManager.getActionPrefix());
                        if(title!=null&&!title.isEmpty()) {
                            playIntent.putExtra("com.lantavel.drake.bestsong.extra.TITLE",title);
                        }
                        // The play intent carries a PendingIntent that asks the playlist manager
                        // to load the saved playlist file, along with the playlist id, the
                        // manager's action prefix and the title when present.
                        Intent loadedIntent = Audioplayer_1587713322_3fa14fc61a_PlaylistManager.
                            createLoadIntent(
                                this,FILENAME_PLAYLIST);
                        PendingIntent loadIntent =
                            PendingIntent.getService(this,NotificationIds.nextId(),loadedIntent,0);
                        playIntent.putExtra("com.lantavel.drake.bestsong.extra.PLAYLIST_LOAD_INTENT",loadIntent);
                        PendingIntent pendingPlayIntent = PendingIntent.getService(
                            this,pendingPlayIntentId, playIntent,0);

                        if(pendingPlayIntent!=null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent with autoplay set carries the same play
                            // request.
                            if(cacheService!=null) {
                                cacheService.downloadFile(audioItem.uri,
                                    false, true, pendingPlayIntent);
                            }
                            else {
                                Intent intent = new Intent("com.lantavel.drake.bestsong.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lantavel.drake.bestsong.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.lantavel.drake.bestsong.extra.AUTOPLAY", true);
                                intent.putExtra("com.lantavel.drake.bestsong.extra.AUTOPLAY_INTENT",
                                    pendingPlayIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this,R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if(playlist!=null&&cacheService!=null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem!=null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the selection as consumed, even when its checks skipped the
        // action.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager=LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.lantavel.drake.bestsong.R.string.
            Audioplayer_1587713322_3fa14fc61a_activity_title);

        // The control bar is inflated from a stub; if inflation returns no view, the stub is
        // hidden.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if(controls!=null) {
            controls.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id set in their own layout.
            controls.setInflatedId(View.NO_ID);
            View view = controls.inflate();
            if(view==null) {
                controls.setVisibility(View.GONE);
            }
        }
        if(playButton==null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton!=null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton==null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton!=null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if(imageButton!=null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if(imageButton!=null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(imageButton!=null){
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if(imageButton!=null) {
            imageButton.setOnClickListener(this);
        }

        // The layout must contain the recycler view; it is used without a null check here and
        // later.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(themeColor==-1) {
            themeColor = ResourceUtils.getThemeIndex(this);
        }

        // Restores what onSaveInstanceState wrote, under the same keys; a restored title is shown
        // at once.
        if(savedInstanceState!=null) {
            showingTrackInfo = savedInstanceState.
                getBoolean("ShowingTrackInfo");
            lastBadStreamUri = savedInstanceState.
                getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.
                    getParcelable("GettingTrackInfo");

            trackInfoTitle = savedInstanceState.
                getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.
                getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.
                getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.
                getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.
                getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.
                getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.
                getInt("TrackInfoScrollY",0);
            statusText = savedInstanceState.
                getString("StatusText");
            if(statusText!=null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.
                    getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.
                    getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.
                getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if(intent!=null) {
            // -1 when the extra is absent, meaning no auto-play.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification",false);
        }
        autoPlayPending=false;
        // When the manager is idle, an expandable list is loaded from the saved file and a fixed
        // list is built from resources and shown at once. A pending lookup or an open info dialog
        // loads with max age 0, otherwise the one-day limit applies.
        if (!Audioplayer_1587713322_3fa14fc61a_PlaylistManager.isLoadingOrExpanding(this)){
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audioplayer_1587713322_3fa14fc61a_track_types,
                R.array.Audioplayer_1587713322_3fa14fc61a_track_files);
            if(playlistExpandable) {
                needRefresh = true;
                long loadMaxAgeMillis = showingTrackInfo||pendingTrackItem!=null?
                    0: FILE_MAX_AGE_EXPANDABLE;
                startPlaylistLoad(loadMaxAgeMillis);
            }
            else {
                // Create a non-expandable playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PREF_KEY_PLAYLIST;
                builder = builder.setTracks(this,
                    R.array.Audioplayer_1587713322_3fa14fc61a_track_files,
                    R.array.Audioplayer_1587713322_3fa14fc61a_track_titles,
                    R.array.Audioplayer_1587713322_3fa14fc61a_track_descriptions,
                    R.array.Audioplayer_1587713322_3fa14fc61a_track_types);
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else {
            // The manager is already busy, so its result will arrive by broadcast once onStart
            // registers the receivers; on a fresh start the expandable and refresh flags are
            // worked out here, since no saved state holds them.
            if (savedInstanceState==null) {
                playlistExpandable = needRefresh = Playlist.isExpandable(this,
                    R.array.Audioplayer_1587713322_3fa14fc61a_track_types,
                    R.array.Audioplayer_1587713322_3fa14fc61a_track_files);
            }
            if (Audioplayer_1587713322_3fa14fc61a_PlaylistManager.isExpanding(this)){
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(
                R.id.contentAdLayout);

        AdManager.loadContentAd(this, contentAdLayout);
        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display!=null)
            displayRotation = display.getRotation();

        // -1 makes applyThemeColors derive colours from the toolbar theme; onToolbarSwatchReady
        // may apply a swatch colour later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case TRACK_INFO_DIALOG:
                final LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(
                    R.layout.audio_track_info,null);

                android.support.v7.app.AlertDialog.Builder builder =
                    new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a recreated screen does
                                // not show the dialog again.
                                showingTrackInfo=false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo=false;
                            }
                        });
                dialog = builder.create();
                break;
            case PROGRESS_DIALOG:
                dialog = new ProgressDialog(this);
                ProgressDialog pdialog = (ProgressDialog) dialog;
                pdialog.setMessage(
                    getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling stops the running lookup and removes the dialog so it is
                            // built fresh next time; without a task, cancelling only dismisses it.
                            if(trackInfoTask!=null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(PROGRESS_DIALOG);
                            }
                        }
                    }
                );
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
        // The share item is shown in the toolbar with its icon when enabled, and removed
        // otherwise.
        if (shareActionEnabled) {
            MenuItem menuShare = menu.findItem(com.lantavel.drake.bestsong.R.id.share);
            if (menuShare!=null) {
                menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(menuShare!=null) {
                    menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(com.lantavel.drake.bestsong.R.id.share);
        }

        // The refresh item is kept only for expandable lists; a spinner requested before the menu
        // existed starts now.
        if(needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if(refreshPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem=null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater,menu,false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(
                R.id.contentAdLayout);

        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled so its callback does not act on a destroyed activity; the
        // service reference is dropped.
        if(trackInfoTask!=null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService =null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean gotCallback=false;
        switch(id) {
            case R.id.refresh:
                // The list position is saved before the expand, so refreshPlaylistView can scroll
                // back to it afterwards.
                saveListPosition();
                startPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                gotCallback=true;
                break;
            case R.id.repeat_mode_off:
                // Repeat items change the mode only when a playlist exists; otherwise they fall
                // through to the superclass.
                if(playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,null);
                    gotCallback=true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
                    gotCallback=true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
                    gotCallback=true;
                }
                break;
            case R.id.shuffle_mode_on:
                // The shuffle items leave gotCallback false, so super.onOptionsItemSelected also
                // receives them.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,null);
                break;
            case R.id.stop:
                if(audioService!=null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,this,audioService.getClass());
                    startService(intent);

                }
                gotCallback=true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this,R.string.no_current_track,Toast.LENGTH_LONG).show();
                gotCallback=true;
                break;
            case R.id.share: {
                Intent shareIntent = null;
                String trackName="";
                // The service's now-playing text is preferred, followed by its item's location
                // when shareable; otherwise the playlist's current item is described, and an empty
                // result falls back to the app name.
                if (audioService!=null&&audioService.hasCurrentItem()) {
                        String track = audioService.getNowPlayingText();
                        if(track!=null&&track.length()>0&&
                            !track.equals(getString(R.string.no_track))) {
                            trackName += getString(R.string.listening_to,track);
                        }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem!=null&&audioItem.shouldShareUri()) {
                        if(trackName.length()>0) {
                            trackName += " ";
                        }
                        trackName += audioItem.uri;
                    }
                }
                else if(playlist!=null&&playlist.getCurrentIndex()!=-1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    trackName = buildListeningText(audioItem);
                }
                if(trackName.length()==0) {
                    trackName = getString(R.string.listening_to,
                        ResourceUtils.getAppName(this,themeColor));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT,trackName);
                if (shareIntent!=null) {
                    startActivity(shareIntent);
                }
                gotCallback=true;
                break;
            }
        }
        return gotCallback ||
                super.onOptionsItemSelected(item);
    }

    /**
     * Each run flips the current-time label between visible and invisible, making it blink while
     * paused. resetTimeBlink stops the blink and leaves the label visible.
     */
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView!=null) {
                // timeLabelVisible flips on each run, so successive runs alternate visible and
                // invisible.
                if(timeLabelVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeLabelVisible = !timeLabelVisible;
            }
        }
    });

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling when the service or the seek bar is gone, or when playback is no
            // longer playing.
            if(audioService!=null&&seekBar!=null) {
                int seekPosition = audioService.getCurrentPosition();
                // A position of -1 is passed to the bar unchanged and shown as "0:00".
                if(seekPosition!=-1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(
                            TimeFormat.format(seekPosition));
                }
                else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                if(audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved each time the screen leaves the foreground.
        saveListPosition();
        retainedConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case TRACK_INFO_DIALOG:
                // Filled only while the dialog should be showing and its view exists; a null or
                // empty title falls back to the track_has_no_title text.
                if(showingTrackInfo&&trackInfoView!=null) {
                    TextView textView = (TextView) trackInfoView.findViewById(
                            com.lantavel.drake.bestsong.R.id.title_text);
                    if(textView!=null) {
                        String text = trackInfoTitle;
                        if(text==null||text.length()==0) {
                            text = getString(R.string.track_has_no_title);
                        }
                        textView.setText(text);
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(
                            com.lantavel.drake.bestsong.R.id.artist_text);
                    // Artist, album, year, stream details and description each show their heading,
                    // divider and text only when the field has text; otherwise all three views are
                    // hidden.
                    if(trackInfoArtist!=null&&trackInfoArtist.length()>0) {
                        if(headingView!=null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if(lineView!=null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if(textView!=null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(headingView!=null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if(lineView!=null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if(textView!=null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum!=null&&trackInfoAlbum.length()>0) {
                        if(headingView!=null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if(lineView!=null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if(textView!=null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(headingView!=null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if(lineView!=null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if(textView!=null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear!=null&&trackInfoYear.length()>0) {
                        if(headingView!=null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if(lineView!=null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if(textView!=null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(headingView!=null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if(lineView!=null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if(textView!=null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast!=null&&trackInfoShoutcast.length()>0) {
                        if(headingView!=null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if(lineView!=null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if(textView!=null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(headingView!=null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if(lineView!=null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if(textView!=null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(com.lantavel.drake.bestsong.R.id.description_text);
                    if(trackInfoDescription!=null&&trackInfoDescription.length()>0) {
                        if(headingView!=null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if(lineView!=null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if(textView!=null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView!=null){
                                // The scroll is posted so it runs after the new text has been laid
                                // out; earlier the view may be too short to scroll.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if(headingView!=null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if(lineView!=null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if(textView!=null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case PROGRESS_DIALOG:
                if (pendingTrackItem!=null){
                    AudioItem audioItem = pendingTrackItem;
                    // Live streams are resolved from their location; other items have their tags
                    // read from an asset or a file.
                    if (audioItem.type.isLiveStream()) {
                        // A live location equal to lastBadStreamUri is not resolved again, and the
                        // dialog shows only the title and description.
                        if(isDifferentFromLast(audioItem.uri)) {
                            pendingTrackItem=audioItem;
                            Audioplayer_1587713322_3fa14fc61a_TrackInfoResolveCallback callback =
                                    new Audioplayer_1587713322_3fa14fc61a_TrackInfoResolveCallback(this, audioItem);
                            trackInfoTask =new AudioResolver(callback);
                            ((AudioResolver) trackInfoTask).execute(audioItem.uri);
                        }
                        else {
                            showTrackInfo(audioItem,TrackMetadata.empty());
                        }
                    }
                    else {
                        pendingTrackItem=audioItem;
                        Audioplayer_1587713322_3fa14fc61a_TrackInfoMetadataCallback callback =
                                new Audioplayer_1587713322_3fa14fc61a_TrackInfoMetadataCallback(
                                        this, audioItem);
                        if (audioItem.isAsset()) {
                            trackInfoTask = new AssetTagTask(callback);
                            String file;
                            file = audioItem.uri;
                            // Asset locations are relative to the playlist folder, or to
                            // Playlist.ASSET_FOLDER without a playlist; an empty folder leaves the
                            // location unchanged.
                            String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                            if(folder!=null&&!"".equals(folder)) {
                                file = folder+"/"+file;
                            }
                            try {
                                ((AssetTagTask) trackInfoTask).execute(getAssets().openFd(file));
                            }
                            catch(IOException e) {
                                // If the asset cannot be opened, the lookup is abandoned and the
                                // item runnable is posted in its place.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if(handler!=null) {
                                    handler.post(new Audioplayer_1587713322_3fa14fc61a_TrackInfoItemRunnable(this, audioItem));
                                }
                            }
                        }
                        else {
                            // Non-asset items have their tags read from their location.
                            trackInfoTask = new FileTagTask(callback);
                            ((FileTagTask) trackInfoTask).execute(audioItem.uri);
                        }
                    }
                }
                else if(handler!=null) {
                    // With no pending item there is nothing to look up, so the failure runnable is
                    // posted instead.
                    handler.post(new Audioplayer_1587713322_3fa14fc61a_TrackInfoFailedRunnable(this));
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The checked submenu entries follow the current modes each time the menu is shown.
        MenuItem menuItemShuffle = menu.findItem(R.id.shuffle_mode);
        if(menuItemShuffle!=null) {
            SubMenu subMenu = menuItemShuffle.getSubMenu();
            if(subMenu!=null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleModeId = shuffleMode==Playlist.ShuffleMode.SEQUENTIAL?
                        R.id.shuffle_mode_off:
                        R.id.shuffle_mode_on;
                menuItemShuffle = subMenu.findItem(shuffleModeId);
                if(menuItemShuffle!=null)
                    menuItemShuffle.setChecked(true);
            }
        }
        MenuItem menuItemRepeat = menu.findItem(R.id.repeat_mode);
        if(menuItemRepeat!=null) {
            SubMenu subMenu = menuItemRepeat.getSubMenu();
            if(subMenu!=null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any repeat mode other than ALL_TRACKS and ONE_TRACK checks the off entry.
                int repeatModeId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                }
                menuItemRepeat = subMenu.findItem(repeatModeId);
                if(menuItemRepeat!=null)
                    menuItemRepeat.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case SET_RINGTONE_PERMISSION_REQUEST_CODE:
                // If request is cancelled, the result arrays are empty.
                if(grantResults.length>0 && grantResults[0]==
                        PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_PERMISSION_REQUEST_CODE:
                // If request is cancelled, the result arrays are empty.
                if(grantResults.length>0 && grantResults[0]==
                        PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_PERMISSION_REQUEST_CODE:
                // If request is cancelled, the result arrays are empty.
                if(grantResults.length>0 && grantResults[0]==
                        PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        }
        // The waiting action is cleared for every result, granted or not, and also for codes
        // handled by the superclass.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react. An EXPANDED status means an expand finished while the
        // screen was hidden, so it runs again; SAVED means a saved file exists, so it is loaded;
        // any other status does nothing.
        if(playlistExpandable) {
            AdManager.reset();
            // Check if a playlist expand operation has happened since
            // we were last visible
            PlaylistStatus playlistStatus = Audioplayer_1587713322_3fa14fc61a_PlaylistManager.
                    getStatus(this);
            if (playlistStatus==PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            }
            else if(playlistStatus==PlaylistStatus.SAVED) {
                startPlaylistLoad(FILE_MAX_AGE_EXPANDABLE);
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
        // Marks a configuration change in progress; onPause resets it to false.
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only when a lookup is under way, so onCreate can restart it.
        if (pendingTrackItem!=null){
            outState.putParcelable("GettingTrackInfo",pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUri);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // last stored value is saved.
        if(showingTrackInfo&&trackInfoView!=null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView!=null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY",trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle",trackInfoTitle);
        outState.putString("TrackInfoAlbum",trackInfoAlbum);
        outState.putString("TrackInfoArtist",trackInfoArtist);
        outState.putString("TrackInfoYear",trackInfoYear);
        outState.putString("TrackInfoShoutcast",trackInfoShoutcast);
        outState.putString("TrackInfoDescription",trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Update the player type from user preferences
        playerType =
            PodcastPreferences.getPlayerType(this);
        IntentFilter filter;
        // The audio service is bound without being started; bindPending stops a second bind while
        // the first is still connecting.
        if(!serviceBound&&!bindPending) {
            bindPending=true;
            Intent intent =
                new Intent("com.lantavel.drake.bestsong.audio.action.START",null,this,AudioService.class);
            intent.putExtra("com.lantavel.drake.bestsong.extra.PLAYER_TYPE", 0);
            bindService(intent,audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Start and bind the cache service; started, it goes on downloading after the screen stops.
        if(!cacheBound) {
            Intent cacheIntent =
                new Intent("com.lantavel.drake.bestsong.AudioCache.action.START",null,this,AudioCacheService.class);
            startService(cacheIntent);
            cacheBound = bindService(cacheIntent,cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered with the local broadcast manager only while its field is
        // null; onStop unregisters it and clears the field.
        if(audioServiceReceiver==null) {
            filter = new IntentFilter(
                    "com.lantavel.drake.bestsong.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.lantavel.drake.bestsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "com.lantavel.drake.bestsong.broadcast.POSITION_CHANGED");
            filter.addAction(
                    "com.lantavel.drake.bestsong.broadcast.TRACK_CHANGED");
            filter.addAction(
                    "com.lantavel.drake.bestsong.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver!=null) {
                broadcastManager.registerReceiver(audioServiceReceiver,filter);
            }
        }
        if (ringtoneReceiver==null) {
            filter = new IntentFilter("com.lantavel.drake.bestsong.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lantavel.drake.bestsong.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver!=null) {
                broadcastManager.registerReceiver(ringtoneReceiver,filter);
            }
        }
        if(playlistReceiver==null) {
            filter = new IntentFilter(
                "com.lantavel.drake.bestsong.Audioplayer_1587713322_3fa14fc61a.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                "com.lantavel.drake.bestsong.Audioplayer_1587713322_3fa14fc61a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lantavel.drake.bestsong.Audioplayer_1587713322_3fa14fc61a.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                "com.lantavel.drake.bestsong.Audioplayer_1587713322_3fa14fc61a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lantavel.drake.bestsong.Audioplayer_1587713322_3fa14fc61a.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver!=null) {
                broadcastManager.registerReceiver(playlistReceiver,filter);
            }
        }

        // Runs before the service connects; until then a previous service reference or an idle
        // display is used, and onServiceConnected refreshes again.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved to its file unless the manager is already saving or
        // expanding.
        if(playlistExpandable&&!Audioplayer_1587713322_3fa14fc61a_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if(cacheTask!=null) {
            cacheTask.cancel(true);
            cacheTask=null;
        }
        // A pending bind is also unbound, so a connection still on its way does not arrive after
        // the screen stopped.
        if(serviceBound||bindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending=false;
        }
        if(cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            // The cache service reference is dropped here, which stops cache passes and cache menu
            // actions until it rebinds.
            cacheService=null;
        }
        if(audioServiceReceiver!=null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver=null;
        }
        if (ringtoneReceiver!=null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver=null;
        }
        if (playlistReceiver!=null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver=null;
        }
        // The view references are cleared so later updates look the views up again; this also
        // stops progressRunnable from rescheduling.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
        resetTimeBlink();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** Starts a cache pass over the list; it does nothing until the list and the cache service are there. */
    private void startCacheSync() {
        // A new task runs on each call; it finds nothing to do until both the playlist and the
        // cache service exist.
        cacheTask = new CacheSyncTask();
        // The host is set before execute because doInBackground reads the activity's fields
        // through it.
        cacheTask.host = this;
        cacheTask.execute();
    }

    final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {
        Audioplayer_1587713322_3fa14fc61a host;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void[] params) {
            // Reconciles the cache records of the playlist's tracks with the files on disk and
            // with playback, returning whether any record changed.
            boolean hasChanged=false;

            if(host.playlist!=null&&host.cacheService!=null) {
                final boolean cacheEnabled = AudioPrefs.isConfirmOnDisk();
                final boolean autoDownload = AudioPrefs.isDownloadIfQueued();
                int i,count;
                if(host.audioService!=null) {
                    boolean samePlaylist = host.playlist.matches(host.audioService.getPlaylist());
                    AudioItem current;
                    // The current track is known only when the service plays this list; otherwise
                    // an empty item matches no track.
                    if(samePlaylist) {
                        current = host.audioService.getCurrentItem();
                    }
                    else {
                        current = AudioItem.empty();
                    }
                    count = host.playlist.getCount();
                    // Stops early once the task is cancelled, for example by onStop.
                    for(i = 0; i<count&&!isCancelled(); i++) {
                        AudioItem audioItem = host.playlist.getItem(i);
                        if(audioItem!=null) {
                            String location = audioItem.uri;
                            boolean isCurrent = audioItem.sameAs(current);
                            if(host.cacheService.isTracked(location)) {
                                CacheItem cacheItem = host.cacheService.getCacheItem(location);
                                // Check if cached file was deleted
                                if(cacheItem.complete) {
                                    // A complete record whose file is gone, or when caching is
                                    // disabled, is marked uncached.
                                    if(!cacheEnabled||!host.cachedFileExists(cacheItem.key)) {
                                        host.cacheService.setCached(location, false);
                                        hasChanged = true;
                                    }
                                }
                                else if(cacheItem.state==CacheItem.CacheState.DOWNLOADED) {
                                    if(cacheEnabled&&host.cachedFileExists(cacheItem.key)) {
                                        host.cacheService.setCached(location, true);
                                    }
                                    else {
                                        host.cacheService.setState(location, CacheItem.CacheState.NONE);
                                    }
                                    hasChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // The state is read from the record fetched before the updates
                                // above. Queued remote, non-live tracks are downloaded when
                                // auto-download is on, and tracks marked playing or streaming that
                                // are not the current one are set to STOPPED.
                                if(autoDownload&&state==CacheItem.CacheState.QUEUED) {
                                    if(audioItem.isRemote()&&!audioItem.type.isLiveStream()) {
                                        host.cacheService.download(audioItem.uri);
                                    }
                                }
                                else if((state==CacheItem.CacheState.PLAYING||
                                    state==CacheItem.CacheState.STREAMING)&&!(samePlaylist&&isCurrent)) {
                                    host.cacheService.setState(location, CacheItem.CacheState.STOPPED);
                                    hasChanged = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it
                            // unchanged.
                            if(samePlaylist&&isCurrent) {
                                if(host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.cacheService.setState(location,
                                            CacheItem.CacheState.STREAMING);
                                    } else {
                                        host.cacheService.setState(location,
                                            CacheItem.CacheState.PLAYING);
                                    }
                                    hasChanged = true;
                                }
                                else if(host.audioService.isPaused()) {
                                    host.cacheService.setState(location,
                                        CacheItem.CacheState.PAUSED);
                                    hasChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the disk checks run; playback states are not
                    // touched.
                    count = host.playlist.getCount();
                    for(i = 0; i<count&&!isCancelled(); i++) {
                        AudioItem audioItem = host.playlist.getItem(i);
                        if(audioItem!=null) {
                            String location = audioItem.uri;
                            if(host.cacheService.isTracked(location)) {
                                CacheItem cacheItem = host.cacheService.getCacheItem(location);
                                // Check if cached file was deleted
                                if(cacheItem.complete) {
                                    if(!cacheEnabled||!host.cachedFileExists(cacheItem.key)) {
                                        host.cacheService.setCached(location, false);
                                        hasChanged = true;
                                    }
                                }
                                else if(cacheItem.state==CacheItem.CacheState.DOWNLOADED) {
                                    if(cacheEnabled&&host.cachedFileExists(cacheItem.key)) {
                                        host.cacheService.setCached(location, true);
                                    }
                                    else {
                                        host.cacheService.setState(location, CacheItem.CacheState.NONE);
                                    }
                                    hasChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return hasChanged;
        }

        @Override
        protected void onPostExecute(Boolean hasChanged) {
            // Rows are redrawn only for a pass that finished and changed something.
            if(!isCancelled()&&hasChanged) {
                if(host.recyclerView!=null) {
                    RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                    if(adapter!=null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor,int accentColor) {
        // A swatch colour of -1 leaves the control bar background unchanged; the accent colour, or
        // -1, still goes to applyThemeColors.
        if(primaryColor!=-1) {
            swatchColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if(musicControls!=null)
                musicControls.setBackgroundColor(swatchColor);
        }
        applyThemeColors(accentColor);
    }

    @Override
    @SuppressWarnings("LocalCanBeFinal")
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.lantavel.drake.bestsong.Audioplayer_1587713322_3fa14fc61a.PlaylistManager.broadcast.PLAYLIST_LOADED".
                    equals(action)) {
                // Worked out before the playlist field changes: the service should take the new
                // list when it has none or is playing the old one.
                boolean changeTrack = audioService!=null&&
                    (audioService.getPlaylist()==null||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the loaded list over through a static getter; the saved modes
                // replace whatever the file held.
                Playlist newPlaylist = Audioplayer_1587713322_3fa14fc61a_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist!=null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is saved back to the file, then the service gets it when it
                    // was playing the old one.
                    savePlaylistFile();
                    if(changeTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlayerUi();
                    // A paused service on this list makes the time label blink.
                    if(audioService!=null&&isPlayingCurrentList()) {
                        if(audioService.getPlaybackState()==AudioService.PlaybackState.Paused) {
                            if(timeBlinker!=null) {
                                // blink the label to indicate that playback has paused
                                timeBlinker.start();
                            }
                        }
                    }
                }
            }
            else if("com.lantavel.drake.bestsong.Audioplayer_1587713322_3fa14fc61a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                    equals(action)) {
                startPlaylistExpand();
            }
            else if("com.lantavel.drake.bestsong.Audioplayer_1587713322_3fa14fc61a.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                    equals(action)) {
            	// Same handover as for a loaded list, without saving or a player UI refresh; the
            	// spinner stops even when no list arrived.
            	boolean changeTrack = audioService!=null&&
                    (audioService.getPlaylist()==null||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audioplayer_1587713322_3fa14fc61a_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist!=null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if(changeTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if("com.lantavel.drake.bestsong.Audioplayer_1587713322_3fa14fc61a.PlaylistManager.broadcast.PLAYLIST_SAVED".
                    equals(action)) {
            }
            else if("com.lantavel.drake.bestsong.Audioplayer_1587713322_3fa14fc61a.PlaylistManager.broadcast.ERROR".
                    equals(action)) {
                final String statusString = intent.getStringExtra(
                        "com.lantavel.drake.bestsong.PlaylistManager.extra.STATUS");
                if (statusString!=null){
                    // valueOf throws IllegalArgumentException for text that is not a
                    // PlaylistStatus name; only ERROR_EXPANDING is acted on, by stopping the
                    // spinner.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    //noinspection EnumSwitchStatementWhichMissesCases
                    switch (status){
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.lantavel.drake.bestsong.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if("com.lantavel.drake.bestsong.SetRingtoneService.ERROR".equals(action)) {

            }
         }
    }

    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object; the null checks below cover a
            // cleared reference.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            // A paused service on this list makes the time label blink.
            if (audioService!=null&&isPlayingCurrentList() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if(timeBlinker != null) {
                    timeBlinker.start();
                }
            }
            if(playlist!=null&&audioService!=null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without a list, or with an empty one, takes this activity's list.
                if(servicePlaylist==null||servicePlaylist.getCount()==0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.retryCount=0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if(adapter!=null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play requests waiting for the service run now; an explicit index beats the
                // play-from-start request.
                if(autoPlayIndex>=0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // update the shuffle and repeat indicators
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // The current cache file is set before mergeAndDelete is called with the per-activity
            // cache file name; a cache pass then starts on the result.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audioplayer_1587713322_3fa14fc61a_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The cache service reference is kept until onStop clears it.
            cacheBound = false;
            loadTask = null;
        }
    };

    /**
     * Receives broadcast messages for updating the activity
     * with changes from the AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's list.
            if(!isPlayingCurrentList()) {
                return;
            }
            if("com.lantavel.drake.bestsong.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.lantavel.drake.bestsong.extra.STATE");
                intent.getIntExtra("com.lantavel.drake.bestsong.extra.PLAYER_TYPE",
                        0);
                //noinspection EnumSwitchStatementWhichMissesCases
                switch(AudioService.PlaybackState.valueOf(stateString)) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(timeBlinker!=null) {
                            timeBlinker.start();
                        }
                        break;
                    case Playing:
                        // Playing refreshes the whole player UI, which also restarts the
                        // once-a-second progress updates, and stops any blink.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    // Preparing shows the service's now-playing text and the pause button and
                    // resets the position to 0.
                    case Preparing:
                        if(audioService!=null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if(seekBar!=null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped resets the bar and times, shows play, and blanks the title
                        // unless it shows no_track.
                        if(seekBar==null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if(seekBar!=null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        String status = statusText;
                        if(status!=null&&!status.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter!=null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.lantavel.drake.bestsong.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while the seek bar reference is set.
                if(seekBar!=null) {
                    int seekPosition = intent.getIntExtra("com.lantavel.drake.bestsong.extra.SEEK_POSITION",0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if("com.lantavel.drake.bestsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle =
                    intent.getStringExtra("com.lantavel.drake.bestsong.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. When the service is stopped and a title other than
                // no_track is shown, the new text is replaced by an empty title.
                if(trackTitle==null||trackTitle.length()==0) {
                    trackTitle = getString(R.string.no_track);
                }
                else {
                    if(audioService!=null) {
                        if(audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Stopped) {
                            if (statusText!=null&&
                                    !statusText.equals(
                                    getString(R.string.no_track))) {
                                trackTitle = "";
                            }
                        }
                    }
                }
                setTrackTitle(trackTitle);
            }
            else if("com.lantavel.drake.bestsong.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if("com.lantavel.drake.bestsong.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.lantavel.drake.bestsong.extra.ERROR_MESSAGE");
                // An error message replaces the title text; a missing message leaves the title as
                // it was.
                if(status!=null) {
                    setTrackTitle(status);
                }
            }
        }
    }
}
