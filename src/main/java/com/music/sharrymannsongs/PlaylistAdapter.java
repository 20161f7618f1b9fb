/*
 * Binds a Playlist to RecyclerView rows. getItemCount and getItem read the held playlist, and
 * onBindViewHolder fills each row from it. Clicks and context-menu requests go to the optional
 * listeners with the row's adapter position. A null playlist gives an empty list, and setPlaylist
 * swaps the playlist and rebinds every row. Cache status is looked up anew on each bind, so a row
 * shows a status change only once it is rebound.
 */
package com.music.sharrymannsongs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each, with the current track highlighted and the
 * track's cache status below its title.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /** The name of the shared cache map the status comes from. */
    private static final String CACHE_NAME = "audio_cache.dat";

    public interface ClickListener {
        void onTrackClicked(int position);
    }

    public interface MenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Holds the views of one row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView statusView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.item_title);
            statusView = (TextView) itemView.findViewById(R.id.item_status);
        }
    }

    private final Context context;
    private final ClickListener clickListener;
    private final MenuListener menuListener;
    /**
     * Not final: setPlaylist replaces it, and null stands for no playlist.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ClickListener clickListener, MenuListener menuListener,
                           Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    /**
     * The AudioItem at a position, or null.
     */
    public Object getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.audio_list_item, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // The position is read at click time, not captured when the holder is made,
                    // because a holder is reused for other rows. It can be
                    // RecyclerView.NO_POSITION (-1) while a row is being removed.
                    clickListener.onTrackClicked(holder.getAdapterPosition());
                }
            }
        });
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                if (menuListener != null) {
                    menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = (AudioItem) getItem(position);
        // A row is current when the playlist's current index equals its position; with no playlist
        // no row is current.
        boolean current = playlist != null && playlist.getCurrentIndex() == position;
        holder.itemView.setActivated(current);

        String title = null;
        if (item != null) {
            // An empty or null title falls back to the uri; for example, title "" and uri "a.mp3"
            // shows "a.mp3". A null item leaves the title null, which clears the row's text.
            title = (item.title != null && item.title.length() > 0) ? item.title : item.uri;
        }
        holder.titleView.setText(title);
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);

        int status = (item != null) ? statusText(item.uri) : 0;
        // Zero means no status. The view is hidden with GONE so it takes no room, and its text is
        // cleared so a recycled row keeps no old status.
        if (status != 0) {
            holder.statusView.setText(context.getString(status));
            holder.statusView.setVisibility(View.VISIBLE);
        } else {
            holder.statusView.setText("");
            holder.statusView.setVisibility(View.GONE);
        }
    }

    /**
     * The string id of a track's cache status, 0 when it has none.
     */
    private static int statusText(String uri) {
        // The map is fetched on every bind. A missing map or a null uri means no status.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_NAME);
        if (cacheMap == null || uri == null) {
            return 0;
        }
        CacheItem cacheItem = cacheMap.getItem(uri);
        // Cached is checked first, so a cached track shows as cached whatever its state. QUEUED
        // and DOWNLOADING show as downloading, and any other state shows nothing.
        if (cacheItem.isCached) {
            return R.string.status_cached;
        }
        if (cacheItem.state == CacheItem.CacheState.QUEUED
                || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
            return R.string.status_downloading;
        }
        return 0;
    }
}
