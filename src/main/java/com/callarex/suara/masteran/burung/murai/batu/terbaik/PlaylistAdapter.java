/*
 * Shows a playlist in a RecyclerView, one row per track with title, description, a highlight on
 * the current track and an optional download status read from the hosting Audio574638 activity's
 * cache service. A row's tap goes to the click listener and its long press to the long-click
 * listener; its context menu is filled first by that listener and then with cache and playback
 * entries chosen by the cache state and by whether the activity's audio service holds this track.
 * The context must be that activity, because the status and menu code cast it.
 */
package com.callarex.suara.masteran.burung.murai.batu.terbaik;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title and description, the current track marked. A tap selects the track;
 * a long press remembers it and opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemSelected(int trackIndex);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int trackIndex);

        void onCreateContextMenu(ContextMenu menu, int trackIndex);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView status;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            status = (TextView) view.findViewById(R.id.row_status);
        }
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemLongClickListener longClickListener;
    /**
     * May be null, which shows no rows; setPlaylist swaps it and redraws every row.
     */
    Playlist playlist;

    PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemLongClickListener longClickListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    AudioItem getItem(int trackIndex) {
        return (playlist != null) ? playlist.getItem(trackIndex) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are set once per holder and read the row's position when the event happens,
        // which is -1 (NO_POSITION) if the row is no longer bound.
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The adapter position is passed as the track index, so rows and playlist indices
                // must stay one to one.
                clickListener.onItemSelected(holder.getAdapterPosition());
            }

        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                longClickListener.onItemLongClick(view, holder.getAdapterPosition());
                // Not consumed, so the view goes on to show its context menu
                return false;
            }

        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // The listener's entries come first, then the cache and playback entries for the
                // same position.
                longClickListener.onCreateContextMenu(menu, holder.getAdapterPosition());
                addCacheItems(menu, holder.getAdapterPosition());
            }

        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Called only for positions below getItemCount, so playlist is non-null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The background is set on every bind, so a recycled row that is no longer current loses
        // its highlight.
        holder.itemView.setBackgroundColor(playlist.isCurrentIndex(position)
            ? ContextCompat.getColor(context, R.color.current_row) : Color.TRANSPARENT);
        int status = getStatusText(item);
        // 0 means no status, and GONE hides the view so it takes no space.
        if (status != 0) {
            holder.status.setText(status);
            holder.status.setVisibility(View.VISIBLE);
        } else {
            holder.status.setVisibility(View.GONE);
        }
    }

    // The download state the cache service holds for the track (0: none). The player's states are
    // not shown, as the current track is already marked.
    private int getStatusText(AudioItem item) {
        // With no cache service yet, or a uri the service does not track, no status is shown.
        AudioCacheService cacheService = ((Audio574638) context).audioCacheService;
        if ((cacheService == null) || !cacheService.isTracked(item.uri)) {
            return 0;
        }
        CacheItem cacheItem = cacheService.getItem(item.uri);
        switch (cacheItem.state) {
            case QUEUED:
                return R.string.status_queued;
            case DOWNLOADING:
                return R.string.status_downloading;
            case DOWNLOADED:
                return R.string.status_downloaded;
            case CANCELLED:
                return R.string.status_download_cancelled;
            case ERROR:
                return R.string.status_download_error;
            default:
                // READY and the player states land here and show "downloaded" only when the cached
                // file is available.
                return cacheItem.fileAvailable ? R.string.status_downloaded : 0;
        }
    }

    // The items of groups 11-19, which the activity handles, where their handlers act on the track.
    private void addCacheItems(ContextMenu menu, int trackIndex) {
        AudioItem item = getItem(trackIndex);
        // A -1 position has no item, so only the listener's entries appear.
        if (item == null) {
            return;
        }
        Audio574638 activity = (Audio574638) context;
        // With no cache service the default CacheItem is used: state READY and no file, so the
        // track counts as neither downloaded nor downloading.
        CacheItem cacheItem = (activity.audioCacheService != null) ? activity.audioCacheService.getItem(item.uri) : CacheItem.empty();
        // An available file counts as downloaded whatever the state says.
        boolean downloaded = cacheItem.fileAvailable || (cacheItem.state == CacheItem.CacheState.DOWNLOADED);
        boolean downloading = (cacheItem.state == CacheItem.CacheState.QUEUED) || (cacheItem.state == CacheItem.CacheState.DOWNLOADING);

        // Download entries appear only for remote, non-live tracks with no file and no download
        // under way; the item id carries the track index for the activity's handler.
        if (item.isRemote() && !item.type.isLiveStream() && !downloaded && !downloading) {
            menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(13, trackIndex, 0, R.string.audio_context_menu_stop_download);
        }

        AudioService player = activity.audioService;
        // The track counts as current only when the service holds the same playlist (by id) and
        // this adapter's playlist marks this index current; otherwise a play entry is offered.
        boolean current = (player != null) && playlist.isSamePlaylist(player.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
        boolean playing = current && player.isPlaying();
        boolean paused = current && player.isPaused();
        if (!playing) {
            // Example: a downloaded track that is not playing gets group 15 rather than 14; a
            // playing track gets Pause (16) whatever its download state.
            if (downloaded) {
                menu.add(15, trackIndex, 0, R.string.audio_context_menu_play_download);
            } else {
                menu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
            }
        } else {
            menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
        }
        // Stop and Restart need this track loaded in the player, playing or paused.
        if (playing || paused) {
            menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
            menu.add(18, trackIndex, 0, R.string.audio_context_menu_restart);
        }
        // Delete is offered whenever a download counts as present, even while the track plays.
        if (downloaded) {
            menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
        }
    }
}
