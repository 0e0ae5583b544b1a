/*
 * Feeds a RecyclerView from the Playlist in the playlist field: getItemCount and onBindViewHolder
 * read it, and setPlaylist swaps it and then redraws every row. onCreateViewHolder builds each row
 * holder once and attaches its tap and context-menu handlers. Those handlers look up the row's
 * position with getAdapterPosition when the event happens, so a recycled row reports its current
 * place. Binding compares each position with the playlist's current index, and only the matching
 * row shows the word getStateText derives from the playlist's player state.
 */
package com.lantavel.drake.bestsong;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a RecyclerView, one row per track from the screen's row layout
 * (ids row_title, row_description, row_state). The playlist's current track is marked: its row is
 * activated, and row_state tells whether it is loading, playing or paused. A tap calls
 * OnItemClickListener.onItemClick, a long press opens the context menu that
 * OnItemContextMenuListener.onCreateItemContextMenu fills; both get the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        /** position is RecyclerView.NO_POSITION (-1) when the row is no longer in the list. */
        void onItemClick(int position);
    }

    /**
     * Called while a row's context menu is being built. Like a click, position comes from
     * getAdapterPosition and can be NO_POSITION.
     */
    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Finds the three row views once per inflated row, so binding does not search the view tree
     * again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView descriptionView;
        final TextView stateView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.row_title);
            descriptionView = itemView.findViewById(R.id.row_description);
            stateView = itemView.findViewById(R.id.row_state);
        }
    }

    /**
     * Kept only to resolve the state strings in getStateText.
     */
    private final Context context;
    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    /**
     * Not final, because setPlaylist replaces it. When it is null, getItemCount is 0, so no row is
     * bound.
     */
    private Playlist playlist;

    /**
     * @param playlist    the tracks to show, may be null until one is loaded (no rows)
     * @param rowLayoutId the screen's row layout, holding the three row views
     */
    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /** Shows another playlist (or its new instance) and redraws every row. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, which also refreshes which row is current and its state word.
        notifyDataSetChanged();
    }

    /** The track at position, or null when there is no playlist or no such track. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.getCount() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself, while parent still
        // supplies the layout params.
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than captured here, because the holder
                // is reused for other positions.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        // Makes the row long-clickable; the long press builds the menu through this listener.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // There is no null check on playlist here, since with no playlist getItemCount is 0 and
        // nothing is bound.
        AudioItem item = playlist.getItem(position);

        // A track without a title shows where it is played from.
        holder.titleView.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        // Rows are recycled, so an empty description hides the view explicitly; otherwise the row
        // could still show a previous track's text.
        if (item.description != null && item.description.length() > 0) {
            holder.descriptionView.setText(item.description);
            holder.descriptionView.setVisibility(View.VISIBLE);
        } else {
            holder.descriptionView.setVisibility(View.GONE);
        }

        // Only the row at getCurrentIndex is marked; a current index outside the list, e.g. -1,
        // marks none.
        boolean current = position == playlist.getCurrentIndex();
        // This is also set to false on the other rows, so a recycled row loses an old highlight.
        holder.itemView.setActivated(current);
        // A current row in a state getStateText does not map gets null and hides its state view
        // like any other row.
        String state = current ? getStateText(playlist.playerState) : null;
        if (state != null) {
            holder.stateView.setText(state);
            holder.stateView.setVisibility(View.VISIBLE);
        } else {
            holder.stateView.setVisibility(View.GONE);
        }
    }

    /** The word shown on the current track's row, null when stopped. */
    private String getStateText(AudioService.PlaybackState state) {
        // Any other state, null included, falls through to null.
        if (state == AudioService.PlaybackState.Preparing) {
            return context.getString(R.string.row_state_preparing);
        }
        if (state == AudioService.PlaybackState.Playing) {
            return context.getString(R.string.row_state_playing);
        }
        if (state == AudioService.PlaybackState.Paused) {
            return context.getString(R.string.row_state_paused);
        }
        return null;
    }
}
