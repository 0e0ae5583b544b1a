/*
 * Runs a track list screen whose rows start playback through a bound AudioService and whose
 * long-press menu leads to a track-info dialog. The playlist is either built at once from resource
 * arrays or requested from PlaylistManager; the manager's local broadcasts reach the receiver, as
 * do the service's state changes. A track-info request stores pendingItem and shows dialog 3,
 * whose prepare step starts a lookup kept in infoTask. The _TrackInfo* helpers and onTrackResolved
 * then clear that state, write the shared trackInfo* fields and show dialog 2. That state, with
 * the scroll offset and lastBadStreamUri, is saved and restored across recreation.
 */
package com.lantavel.drake.bestsong;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * The dbe screen: its playlist (built from its four arrays, or, when it holds an expandable entry,
 * loaded or expanded by its PlaylistManager), a tapped row played by AudioService, and the track
 * info of a long-pressed row, looked up by its _TrackInfo* helpers behind dialog 3 and shown in
 * dialog 2.
 */
public class Audioplayer_1587714956_dbe9fa624f extends AndromoActivity implements PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Group id of the track-info context-menu entry. onContextItemSelected handles only this group
     * and reads the row position from the item id.
     */
    private static final int TRACK_INFO = 6;
    /**
     * Dialog ids. The _TrackInfo* helpers call showDialog(2) and removeDialog(3) with literal
     * numbers, so changing either value here means changing them too.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * File the PlaylistManager loads from in onCreate, writes after expanding, and saves to in
     * onStop.
     */
    private static final String PLAYLIST_FILE = "Audioplayer_1587714956_dbe9fa624f_playlist.json";
    private static final String PLAYLIST_ID = "Audioplayer_1587714956_dbe9fa624f/playlist";
    private static final String STATE_CHANGED = "com.lantavel.drake.bestsong.broadcast.STATE_CHANGED";

    private final Handler handler = new Handler();
    private RecyclerView recyclerView;
    private Playlist playlist;
    private boolean playlistExpandable;
    /**
     * Null until the binding connects, and again after a disconnect or onDestroy. Taps on rows are
     * ignored while it is null.
     */
    private AudioService audioService;

    /**
     * Package-visible so the _TrackInfo* helpers can write them. They are shown by onPrepareDialog
     * and saved as one array in this order.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set true by whichever step fills the fields and false when dialog 2 is dismissed. Dialog 2
     * is filled, and its scroll position saved, only while it is true.
     */
    boolean showingTrackInfo;
    /** A live stream whose status could not be read; it is not asked again. */
    volatile String lastBadStreamUri;
    /**
     * Scroll offset of dialog 2: zeroed for each new result, taken from the view when state is
     * saved, and applied after layout in onPrepareDialog.
     */
    private int trackInfoScrollY;
    /** The row whose track info is looked up, while the lookup (infoTask) runs. */
    private AudioItem pendingItem;
    /**
     * The lookup in flight. It is held so that dialog 3's cancel and onDestroy can cancel it, and
     * it is nulled once a result arrives.
     */
    private InfoTask infoTask;
    /**
     * Replaced each time dialog 2 is created; its child views are found again on every prepare and
     * save.
     */
    private View trackInfoView;

    /** The manager's playlists (a load that found none asks for the expansion), and the service's state changes, which the rows show. */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audioplayer_1587714956_dbe9fa624f_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else if (STATE_CHANGED.equals(intent.getAction())) {
                // The adapter is kept and only its rows are rebound, so each row can show the
                // service's new state.
                if (recyclerView.getAdapter() != null) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            } else {
                // The remaining actions are the loaded and expanded broadcasts. Both show the
                // manager's current playlist, and a null one changes nothing.
                showPlaylist(Audioplayer_1587714956_dbe9fa624f_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audioplayer_1587714956_dbe9fa624f_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Restoring pendingItem matters: when dialog 3 was open, the platform recreates it and
        // onPrepareDialog starts the lookup for this item again.
        if (savedInstanceState != null) {
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY");
            // onSaveInstanceState always writes six entries, so indexes 0 to 5 exist whenever a
            // bundle does.
            String[] trackInfo = savedInstanceState.getStringArray("TrackInfo");
            trackInfoTitle = trackInfo[0];
            trackInfoArtist = trackInfo[1];
            trackInfoAlbum = trackInfo[2];
            trackInfoYear = trackInfo[3];
            trackInfoShoutcast = trackInfo[4];
            trackInfoDescription = trackInfo[5];
        }
        // Registered before the load is requested, so the manager's loaded or not-loaded broadcast
        // cannot arrive before anything listens.
        IntentFilter filter = new IntentFilter(Audioplayer_1587714956_dbe9fa624f_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1587714956_dbe9fa624f_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1587714956_dbe9fa624f_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(STATE_CHANGED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        bindService(new Intent("com.lantavel.drake.bestsong.audio.action.START", null, this, AudioService.class),
                connection, Context.BIND_AUTO_CREATE);

        playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1587714956_dbe9fa624f_track_types,
                R.array.Audioplayer_1587714956_dbe9fa624f_track_files);
        if (playlistExpandable) {
            // A saved playlist up to a day old (the manager's default age) is shown, else it is expanded anew.
            startService(new Intent(Audioplayer_1587714956_dbe9fa624f_PlaylistManager.ACTION_LOAD, null, this,
                    Audioplayer_1587714956_dbe9fa624f_PlaylistManager.class)
                    .putExtra(Audioplayer_1587714956_dbe9fa624f_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE));
        } else {
            // Built at once from the four arrays. Such a playlist is never saved in onStop and is
            // rebuilt on every create.
            showPlaylist(newPlaylistBuilder().setTracks(this, R.array.Audioplayer_1587714956_dbe9fa624f_track_files,
                    R.array.Audioplayer_1587714956_dbe9fa624f_track_titles,
                    R.array.Audioplayer_1587714956_dbe9fa624f_track_descriptions,
                    R.array.Audioplayer_1587714956_dbe9fa624f_track_types).build());
        }
    }

    /**
     * Every playlist of this screen, whether built here or expanded by the manager, carries the
     * same id and this activity's class name.
     */
    private Playlist.PlaylistBuilder newPlaylistBuilder() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        builder.activityClassName = getClass().getName();
        return builder;
    }

    /**
     * The manager expands its current playlist from the four arrays, broadcasts the expansion and
     * saves it to PLAYLIST_FILE.
     */
    private void expandPlaylist() {
        // Set first because the expansion works on the manager's current playlist, which here is
        // an empty one with this screen's id.
        Audioplayer_1587714956_dbe9fa624f_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder().build());
        startService(new Intent(Audioplayer_1587714956_dbe9fa624f_PlaylistManager.ACTION_EXPAND, null, this,
                Audioplayer_1587714956_dbe9fa624f_PlaylistManager.class)
                .putExtra(Audioplayer_1587714956_dbe9fa624f_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audioplayer_1587714956_dbe9fa624f_track_files)
                .putExtra(Audioplayer_1587714956_dbe9fa624f_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audioplayer_1587714956_dbe9fa624f_track_titles)
                .putExtra(Audioplayer_1587714956_dbe9fa624f_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audioplayer_1587714956_dbe9fa624f_track_descriptions)
                .putExtra(Audioplayer_1587714956_dbe9fa624f_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audioplayer_1587714956_dbe9fa624f_track_types)
                .putExtra(Audioplayer_1587714956_dbe9fa624f_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
                .putExtra(Audioplayer_1587714956_dbe9fa624f_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    /**
     * A null playlist, such as a load that found none, leaves the shown list unchanged. Otherwise
     * a new adapter is made, with this activity as its context and as both listeners.
     */
    private void showPlaylist(Playlist newPlaylist) {
        if (newPlaylist != null) {
            playlist = newPlaylist;
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1587714956_dbe9fa624f));
        }
    }

    @Override
    public void onItemClick(int position) {
        // Taps before the service connects, before any playlist is shown, or on a position outside
        // the playlist are dropped.
        if (playlist == null || audioService == null || !playlist.isValidIndex(position)) {
            return;
        }
        // The index is set on the playlist before the service receives it, and the same position
        // also travels as an extra with the play action.
        playlist.setCurrentIndex(position);
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
                .putExtra("com.lantavel.drake.bestsong.extra.TRACK_INDEX", position));
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            menu.setHeaderTitle(playlist.getItem(position).title);
            menu.add(TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * The item id is the row's position. A row that is no longer in the playlist leaves nothing to
     * look up, and dialog 3 says so.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Items outside the track-info group, and any selection while no playlist is shown, go to
        // the default handling.
        if (menuItem.getGroupId() != TRACK_INFO || playlist == null) {
            return super.onContextItemSelected(menuItem);
        }
        // Must come before showDialog, because showing dialog 3 calls onPrepareDialog, which
        // starts the lookup for pendingItem.
        pendingItem = playlist.getItem(menuItem.getItemId());
        showDialog(DIALOG_GETTING_TRACK_INFO);
        return true;
    }

    /** A live stream's status (_TrackInfoResolveCallback), or its item alone when its status was not read before. */
    void onTrackResolved(final AudioItem item, final TrackMetadata metadata) {
        // Cleared now rather than in the posted runnable, so a state save in between stores no
        // pending lookup to restart.
        clearTrackInfoTask();
        clearPendingTrackItem();
        // Posted: dialog 3 may still be being shown when this is called.
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                String newline = System.getProperty("line.separator");
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                // A null result, or one identical to what TrackMetadata.empty() returns, keeps the
                // item's own title and an empty status text.
                if (metadata != null && metadata != TrackMetadata.empty()) {
                    // For example, item title Radio One and stream title Song give Radio One, a
                    // blank line, then Song.
                    if (metadata.getStreamTitle().length() > 0) {
                        trackInfoTitle = item.title + newline + newline + metadata.getStreamTitle();
                    }
                    // Five lines joined by the line separator, with none at the end: online when
                    // status is nonzero, else offline, then listeners, peak, maximum and bitrate.
                    trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                            + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline
                            + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
                            + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
                            + getString(R.string.metadata_bitrate, metadata.bitrate);
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                resetTrackInfoScroll();
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /**
     * First step of a finished lookup, after dialog 3 is removed: the lookup is done, so nothing is
     * left for the dialog's cancel or onDestroy to stop.
     */
    void clearTrackInfoTask() {
        infoTask = null;
    }

    /** Second step, after the track-info fields are filled: the new dialog starts at the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Third step: no lookup is pending any more, so none is saved or started again on recreation. */
    void clearPendingTrackItem() {
        pendingItem = null;
    }

    /**
     * showDialog calls this only the first time for an id, until removeDialog drops that dialog.
     * Every lookup ends with removeDialog(3), so each lookup gets a fresh progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null).create();
            // Dismissing clears the flag, so a later save skips reading the scroll position and a
            // recreated dialog 2 is not filled from old fields.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    showingTrackInfo = false;
                }
            });
            return dialog;
        }
        if (id == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Cancelling stops the lookup and forgets the row, so nothing is resumed after
                    // recreation. The dialog is then removed, not only dismissed, so it is not
                    // restored.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                    }
                    infoTask = null;
                    pendingItem = null;
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Dialog 2 shows the track-info fields, each section only when its value is not empty. Dialog 3
     * starts the lookup of pendingItem: a live stream's status, or the tags of an asset or a file.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO && showingTrackInfo) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                    ? trackInfoTitle : getString(R.string.track_has_no_title));
            // values[i] belongs with sections[i], whose ids are heading, line and text in that
            // order, so both arrays must keep the same order and length.
            String[] values = {trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
            int[][] sections = {{R.id.artist_heading, R.id.artist_line, R.id.artist_text},
                    {R.id.album_heading, R.id.album_line, R.id.album_text},
                    {R.id.year_heading, R.id.year_line, R.id.year_text},
                    {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
                    {R.id.description_heading, R.id.description_line, R.id.description_text}};
            for (int i = 0; i < values.length; i++) {
                // Null or empty hides all three views of a section; for example, a file with no
                // year tag shows no year heading, line or text.
                boolean shown = values[i] != null && values[i].length() > 0;
                for (int viewId : sections[i]) {
                    trackInfoView.findViewById(viewId).setVisibility(shown ? View.VISIBLE : View.GONE);
                }
                ((TextView) trackInfoView.findViewById(sections[i][2])).setText(values[i]);
            }
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            // Posted so the scroll runs after the new text is laid out. The offset is 0 for a
            // fresh result and the saved one after recreation.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The lookup is chosen by item. No item posts the failure toast, a live stream uses
            // AudioResolver, an asset uses AssetTagTask, and anything else passes its uri to
            // FileTagTask.
            AudioItem item = pendingItem;
            if (item == null) {
                handler.post(new Audioplayer_1587714956_dbe9fa624f_TrackInfoFailedRunnable(this));
            } else if (item.type.isLiveStream()) {
                // A null URI, or the one last rejected, skips the network; onTrackResolved then
                // shows the item with no status.
                if (item.uri != null && !item.uri.equals(lastBadStreamUri)) {
                    AudioResolver resolver = new AudioResolver(new Audioplayer_1587714956_dbe9fa624f_TrackInfoResolveCallback(this, item));
                    infoTask = resolver;
                    resolver.execute(item.uri);
                } else {
                    onTrackResolved(item, TrackMetadata.empty());
                }
            } else if (item.isAsset()) {
                AssetTagTask assetTask = new AssetTagTask(new Audioplayer_1587714956_dbe9fa624f_TrackInfoMetadataCallback(this, item));
                infoTask = assetTask;
                try {
                    // The playlist's own folder, or Playlist.ASSET_FOLDER when no playlist is
                    // shown. A null or empty folder means the uri alone is the asset path; folder
                    // music with uri a.mp3 opens music/a.mp3.
                    String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                    assetTask.execute(getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri));
                } catch (IOException e) {
                    // An asset that cannot be opened still shows its title and description.
                    e.printStackTrace();
                    infoTask = null;
                    pendingItem = null;
                    handler.post(new Audioplayer_1587714956_dbe9fa624f_TrackInfoItemRunnable(this, item));
                }
            } else {
                FileTagTask fileTask = new FileTagTask(new Audioplayer_1587714956_dbe9fa624f_TrackInfoMetadataCallback(this, item));
                infoTask = fileTask;
                fileTask.execute(item.uri);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putParcelable("GettingTrackInfo", pendingItem);
        bundle.putString("LastBad7Html", lastBadStreamUri);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the view only while dialog 2 shows. Otherwise the last stored
        // value is kept, which is 0 after any new result.
        if (showingTrackInfo && trackInfoView != null) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
        bundle.putStringArray("TrackInfo", new String[]{trackInfoTitle, trackInfoArtist, trackInfoAlbum,
                trackInfoYear, trackInfoShoutcast, trackInfoDescription});
    }

    /** The playlist as it stands (its current track and modes) is saved for the next load. */
    @Override
    public void onStop() {
        super.onStop();
        // Only a manager-backed playlist is saved, since one built from the arrays is rebuilt on
        // each create.
        if (playlistExpandable && playlist != null) {
            Audioplayer_1587714956_dbe9fa624f_PlaylistManager.setCurrentPlaylist(playlist);
            startService(new Intent(Audioplayer_1587714956_dbe9fa624f_PlaylistManager.ACTION_SAVE, null, this,
                    Audioplayer_1587714956_dbe9fa624f_PlaylistManager.class)
                    .putExtra(Audioplayer_1587714956_dbe9fa624f_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE));
        }
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(connection);
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return new AndromoActivity.NavigationHelper().isReachable(this, "material");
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1587714956_dbe9fa624f_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
}
