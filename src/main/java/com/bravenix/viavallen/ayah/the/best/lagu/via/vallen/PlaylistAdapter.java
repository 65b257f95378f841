/*
 * Feeds a RecyclerView from a Playlist: each row is inflated from the given layout id, filled with
 * an AudioItem's title and description, and activated when the playlist reports its index as
 * current. Taps and long presses go back out through the two listener interfaces with the row's
 * adapter position, so the screen decides what selecting a track or building its menu means. A
 * null playlist shows an empty list.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The rows of a screen's playlist: title and description, the current track marked. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemSelected(int position);
    }

    public interface ContextMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Used for every row; the layout must contain views with the ids row_title and
     * row_description.
     */
    private final int rowLayoutId;
    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
            Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * notifyDataSetChanged rebinds every visible row, since the old and new playlists are not
     * compared.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** Null for an index that names no track. */
    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself.
        return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Only the current track's row is activated, so the row layout can style it through the
        // activated state.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    /** A tap selects the row's track; a long press opens its context menu. */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
            // removed, and it is passed on as is.
            itemClickListener.onItemSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.populateContextMenu(menu, getAdapterPosition());
        }
    }
}
