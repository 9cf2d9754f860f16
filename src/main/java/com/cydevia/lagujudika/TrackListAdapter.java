/*
 * Binds a playlist to RecyclerView rows. Each row shows a track title, a status line taken from
 * the shared download cache and a playing marker. Taps and long-press menus are passed on to the
 * two listener interfaces along with the row's position. The playlist can be swapped at any time,
 * and a null playlist shows an empty list.
 */
package com.cydevia.lagujudika;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The track list: a row a track with its title and its download state or description, the
 * current track marked. A tap plays the track; a long press opens the track menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {
    /**
     * Receives the index of a tapped row, which is the same as the track's position in the
     * playlist.
     */
    public interface TrackClickListener {
        void onTrackClick(int trackIndex);
    }

    /**
     * Fills the context menu that a long press on a row opens, given that row's position.
     */
    public interface TrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    /**
     * This can be null. In that case the list has no rows, so onBindViewHolder never runs on a
     * null playlist.
     */
    private Playlist playlist;

    TrackListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, because the new playlist may differ in size, order or current
        // track.
        notifyDataSetChanged();
    }

    @Override
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, final int position) {
        AudioItem item = getItem(position);
        // item is non-null here, since RecyclerView binds only positions below getItemCount.
        holder.name.setText(item.title);
        holder.status.setText(describeCacheState(item));
        // INVISIBLE rather than GONE keeps the marker's space, so titles stay aligned whether or
        // not a row is current.
        holder.playing.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listeners capture the position at bind time. A row that moves without being
                // rebound would report its old position.
                clickListener.onTrackClick(position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateTrackContextMenu(menu, position);
            }
        });
    }

    /**
     * The track's state in the download cache, or its description when it has none.
     */
    private String describeCacheState(AudioItem item) {
        // The map is looked up statically by the player's cache file name. When it is not loaded,
        // an empty item stands in and the row shows the description.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(AudioService.CACHE_FILE_NAME);
        CacheItem cached = cacheMap != null ? cacheMap.getItem(item.uri) : CacheItem.empty();
        // A pinned track reads as downloaded, whatever its status.
        if (cached.pinned) {
            return context.getString(R.string.cache_status_downloaded);
        }
        switch (cached.status) {
            case QUEUED:
                return context.getString(R.string.cache_status_queued);
            case DOWNLOADING:
                return context.getString(R.string.cache_status_downloading);
            case CANCELLED:
                return context.getString(R.string.cache_status_cancelled);
            case ERROR:
                return context.getString(R.string.cache_status_error);
            // Other statuses, such as DOWNLOADED or READY, fall back to the track's description.
            default:
                return item.description;
        }
    }

    /**
     * The three child views are found once per inflated row and reused on each bind.
     */
    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView status;
        final ImageView playing;

        TrackViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.track_name);
            status = itemView.findViewById(R.id.track_status);
            playing = itemView.findViewById(R.id.track_playing);
        }
    }
}
