/*
 * Binds each track of the held Playlist to a row inflated from playlist_item, and passes taps and
 * long presses back, by adapter position, to the two listeners given at construction. The adapter
 * reads the playlist live, so after items or the current index change, the caller must notify the
 * adapter before rows redraw. setPlaylist does that for a whole new list.
 */
package com.torvevio.warda.al.jazairia.app.zrikaphone;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row a track: its title and description, selected while it is the playlist's current
 * track. A tap goes to onItemClick; a long press opens the activity's context menu for the row.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    interface ItemClickListener {
        void onItemClick(int position);
    }

    interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * May be null, which shows an empty list.
     */
    Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full rebind, so the selection highlight also moves to the new playlist's current
        // track.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist != null ? playlist.size() : 0);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Positions come from getItemCount, which matches playlist.size(), so the item is not null
        // here.
        AudioItem item = playlist.get(position);
        // An item without a title shows its address instead.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        holder.description.setText(item.description);
        // Hidden rather than left empty, so rows without a description take no space for it.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        // The highlight changes only when the row is bound again.
        holder.itemView.setSelected(playlist.isCurrent(position));
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.item_title);
            description = view.findViewById(R.id.item_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row is being removed,
            // and the listener receives that value as given.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            // The same position rule applies here, so the menu listener may also receive -1.
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
