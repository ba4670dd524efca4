/*
 * Binds each row from the current Playlist and rebinds all rows when the cache broadcasts a status
 * change. The receiver is registered only while the adapter is attached to a RecyclerView. Clicks
 * and context menus report the row's adapter position to the screen's listeners.
 */
package com.mivorio.dev614087.app988445;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Lists a playlist's tracks, one row each with title and description. The current track's row
 * carries a play mark while it plays and a pause mark while it is paused, taken from the
 * playlist's playerState, which the service keeps up to date, and the track's download state from
 * the app's cache map.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /** Fills the context menu of the row at position. */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Looks up the four views once per inflated row, so the row layout must contain all four ids.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final ImageView state;
        final TextView title;
        final TextView description;
        final TextView cacheState;

        RowHolder(View row) {
            super(row);
            state = (ImageView) row.findViewById(R.id.row_state);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            cacheState = (TextView) row.findViewById(R.id.row_cache_state);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutResId;
    /**
     * Indexed by CacheState ordinal, so the array needs one name per state, in enum order.
     */
    private final String[] cacheStateNames;
    private final LocalBroadcastManager broadcastManager;
    private Playlist playlist;

    /** Redraws the rows when a track's download state changes. */
    private final BroadcastReceiver cacheStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent's extras are ignored; every visible row is rebound.
            notifyDataSetChanged();
        }
    };

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
        this.cacheStateNames = context.getResources().getStringArray(R.array.cache_state_names);
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * All rows are rebound at once; there is no diffing.
     */
    public final void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The AudioItem at position, or null for an invalid position. */
    public final Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app988445.AudioCache.broadcast.STATUS_CHANGE");
        // The cache sends it in the default category, which a filter without categories does not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Paired with the unregister in onDetachedFromRecyclerView, so nothing is received while
        // the adapter is detached.
        broadcastManager.registerReceiver(cacheStatusReceiver, filter);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        broadcastManager.unregisterReceiver(cacheStatusReceiver);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not when the row was bound, so moved rows
                // report their current index. It is RecyclerView.NO_POSITION (-1) while an update
                // is pending.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // playlist cannot be null here: getItemCount is 0 without one, so nothing is bound.
        final AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The same map AudioService checks before playing a track from a cached file.
        final AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // Untracked tracks show nothing. The downloaded flag wins over the stored state, so a
        // finished download reads DOWNLOADED; otherwise the state's own name is shown.
        if (cache == null || !cache.isTracked(item.uri))
            holder.cacheState.setText("");
        else if (cache.isCached(item.uri))
            holder.cacheState.setText(cacheStateNames[CacheItem.CacheState.DOWNLOADED.ordinal()]);
        else
            holder.cacheState.setText(cacheStateNames[cache.getStatus(item.uri).ordinal()]);
        // Only the current row shows the player's state. Every other row is treated as Stopped.
        final AudioService.PlayerState state = playlist.isCurrentIndex(position) ? playlist.playerState : AudioService.PlayerState.Stopped;
        if (state == AudioService.PlayerState.Paused) {
            holder.state.setImageResource(R.drawable.ic_pause);
        }
        else if (state != AudioService.PlayerState.Stopped) {
            holder.state.setImageResource(R.drawable.ic_play);
        }
        else {
            // Cleared explicitly because holders are reused and could still show an earlier row's
            // mark.
            holder.state.setImageDrawable(null);
        }
    }
}
