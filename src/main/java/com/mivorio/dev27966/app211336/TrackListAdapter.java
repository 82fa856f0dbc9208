/*
 * Binds a Playlist to RecyclerView rows. Each row's status line and context menu come from the
 * playlist's current index, its player state and the CacheItem the bound cache reports for the
 * track's uri. The cache binding follows the adapter's attachment: attaching binds, detaching
 * unbinds and drops the reference, and once the cache connects all rows are redrawn. Until then,
 * or after a disconnect, every row reads CacheItem.empty(). setPlaylist swaps the data and redraws
 * every row, and a null playlist shows an empty list.
 */
package com.mivorio.dev27966.app211336;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row a track: title, description, and what the player and the cache are doing with it. A tap
 * selects the track. A long press builds the row's context menu: the play, pause, stop, rewind and
 * download items the row's state allows (groups 11 to 19, the item id being the row), then the
 * screen's own items. The cache is read from AudioCacheService, bound while the list is shown.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.RowHolder> {

    /**
     * Receives the row's position at tap time, which can be RecyclerView.NO_POSITION while the row
     * is being removed.
     */
    public interface TrackSelectionListener {
        void onTrackSelected(int position);
    }

    /**
     * Called after the row's own track items have been added, so the screen's items follow them in
     * the menu.
     */
    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Looks up the three TextViews once per inflated row, so binding does no view lookups.
     */
    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            status = (TextView) row.findViewById(R.id.row_status);
        }
    }

    private final Context context;
    private final TrackSelectionListener selectionListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;
    private AudioCache cache;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is the service's ServiceBinder, and its referenced service is cast to
            // AudioCache, so the bound service must be one.
            cache = (AudioCache) ((ServiceBinder) binder).serviceRef.get();
            // Rows bound before the connection showed no cache state, and redrawing them all picks
            // it up.
            notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // From here on cacheItem falls back to CacheItem.empty() for every row; no redraw
            // happens here.
            cache = null;
        }
    };

    public TrackListAdapter(Context context, TrackSelectionListener selectionListener, ContextMenuListener contextMenuListener,
                            Playlist playlist, int rowLayout) {
        this.context = context;
        this.selectionListener = selectionListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The row's track, null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // BIND_AUTO_CREATE creates the service if it is not running; the cache only becomes
        // available later, in onServiceConnected.
        context.bindService(new Intent("com.mivorio.dev27966.app211336.AudioCache.action.START", null, context, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Pairs with the bind made on attach. Clearing cache stops rows from reading a service the
        // adapter no longer holds.
        context.unbindService(cacheConnection);
        cache = null;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are set once per holder and read getAdapterPosition when the event fires, so a
        // recycled or moved row reports where it is now, not where it was first bound.
        final RowHolder holder = new RowHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectionListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                addTrackItems(menu, position);
                // The screen's items are added even when addTrackItems added none because the row
                // has no track.
                contextMenuListener.onCreateTrackContextMenu(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item != null) {
            holder.title.setText(item.title);
            holder.description.setText(item.description);
            holder.status.setText(statusText(position, cacheItem(item)));
        }
    }

    /**
     * While no cache is bound, every track reads as the shared empty item.
     */
    private CacheItem cacheItem(AudioItem item) {
        return cache != null ? cache.getItem(item.uri) : CacheItem.empty();
    }

    /**
     * Only reached for rows that have a track, so playlist is not null here. " · " goes only
     * between non-empty parts. For example, the current, playing row of a downloaded track with
     * progress 65000 ms reads the row_playing text, the row_downloaded text and 1:05, joined that
     * way. A row with none of these gets an empty string.
     */
    private String statusText(int position, CacheItem cached) {
        StringBuilder text = new StringBuilder();
        if (playlist.isCurrentIndex(position) && playlist.playerState == AudioService.PlayerState.Playing) {
            text.append(context.getString(R.string.row_playing));
        } else if (playlist.isCurrentIndex(position) && playlist.playerState == AudioService.PlayerState.Paused) {
            text.append(context.getString(R.string.row_paused));
        }
        // DOWNLOADING is checked first, so a row shows downloading rather than downloaded when
        // both hold.
        if (cached.state == CacheItem.CacheState.DOWNLOADING) {
            text.append(text.length() > 0 ? " · " : "").append(context.getString(R.string.row_downloading));
        } else if (cached.cached) {
            text.append(text.length() > 0 ? " · " : "").append(context.getString(R.string.row_downloaded));
        }
        // A progress of 0 shows no time, and any positive value shows as TimeFormatter formats it.
        if (cached.progress > 0) {
            text.append(text.length() > 0 ? " · " : "").append(TimeFormatter.format(cached.progress));
        }
        return text.toString();
    }

    /**
     * Returns without items when the row has no track; past that check, playlist is known not to
     * be null.
     */
    private void addTrackItems(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) return;
        boolean current = playlist.isCurrentIndex(position);
        AudioService.PlayerState state = playlist.playerState;
        if (current && state == AudioService.PlayerState.Playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        } else {
            // Play takes group 15 on the current paused row and group 14 elsewhere, so the two
            // cases can be told apart when the item is picked.
            menu.add(current && state == AudioService.PlayerState.Paused ? 15 : 14, position, 0, R.string.audio_context_menu_play);
        }
        CacheItem cached = cacheItem(item);
        // Stop applies only to the current row while it is playing or paused. Rewind also appears
        // on any row with saved progress, for example a track left at 1:05.
        boolean started = current && (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Paused);
        if (started) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        if (started || cached.progress > 0) {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
        // A queued or downloading track offers cancel, a cached one offers delete, and any other
        // offers both download and download-and-play.
        if (item.isCacheable() && !item.trackType.isLiveStream()) {
            if (cached.state == CacheItem.CacheState.DOWNLOADING || cached.state == CacheItem.CacheState.QUEUED) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (cached.cached) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
    }
}
