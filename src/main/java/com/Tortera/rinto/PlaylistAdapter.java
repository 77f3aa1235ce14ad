/*
 * Binds a Playlist to RecyclerView rows. getItemCount and getItem read the playlist, which may be
 * null or replaced through setPlaylist. Each bind reads the player state from the playlist and the
 * cache state from AudioCacheService.running() at that moment. The cache can change while the
 * playlist stays the same, so a local broadcast receiver is registered while the RecyclerView is
 * attached to a window, and it rebinds every row on any cache event. Each RowHolder passes taps
 * and context menus to the two listeners by adapter position, then adds row actions using the same
 * isCurrent and cache checks that decide the row text.
 */
package com.Tortera.rinto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: each shows its track's title and description, the current
 * track also the player's state, and a remote file its state in the audio cache. A tap on a row
 * and its context menu go to the screen. The menu also offers the screen's row actions by their
 * group ids, as the row's state allows: 14 play another track; for the current one 15 resume,
 * 16 pause, 17 stop, 18 play from the start; for a remote file 11 download and play, 12 download,
 * 13 cancel the download, 19 delete the cached copy.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * The index is getAdapterPosition(), which RecyclerView gives as NO_POSITION (-1) for a row
     * that is being removed; getItem turns such an index into null.
     */
    public interface ItemClickListener {
        void onItemClick(int index);
    }

    /**
     * Called for every row menu before any row action is added, even when the index has no track
     * or rowActions is false, so the screen's entries come first in the menu.
     */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Layout resource for each row; RowHolder looks up row_title, row_description and row_state in
     * it.
     */
    private final int rowLayout;
    private final boolean rowActions;
    /**
     * May be null, in which case the list shows no rows and getItem returns null.
     */
    private Playlist playlist;

    /** Redraws the rows when the audio cache changes, while the list is on screen. */
    private final View.OnAttachStateChangeListener cacheListener = new View.OnAttachStateChangeListener() {
        // One receiver for all three cache events; it ignores the intent's contents and redraws
        // every row, since any file's cache state may have changed.
        private final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notifyDataSetChanged();
            }
        };

        @Override
        public void onViewAttachedToWindow(View view) {
            IntentFilter filter = new IntentFilter();
            for (String event : new String[]{"STATUS_CHANGE", "DOWNLOADED", "DELETED"}) {
                filter.addAction("com.Tortera.rinto.AudioCache.broadcast." + event);
            }
            // A broadcast that carries CATEGORY_DEFAULT matches only a filter that lists that
            // category too.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Registered on each attach and unregistered on each detach, so a list that leaves the
            // window and comes back keeps one registration at a time.
            LocalBroadcastManager.getInstance(view.getContext()).registerReceiver(receiver, filter);
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            LocalBroadcastManager.getInstance(view.getContext()).unregisterReceiver(receiver);
        }
    };

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this(context, itemClickListener, contextMenuListener, playlist, rowLayout, true);
    }

    /** Without rowActions, a row's menu holds only the screen's own entries. */
    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout,
                           boolean rowActions) {
        this.rowActions = rowActions;
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track of a row, null for an index outside the playlist. */
    public AudioItem getItem(int index) {
        return playlist != null && playlist.isValidIndex(index) ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        setText(holder.title, item.title);
        setText(holder.description, item.description);
        // A current row shows the player state's enum name, such as Paused; any other row shows
        // cacheState, and a null there hides the state view.
        setText(holder.state, isCurrent(position) ? playlist.playerState.name() : cacheState(item));
    }

    /** The current track, which the player holds; a stopped player has none. */
    private boolean isCurrent(int index) {
        // While the player is Stopped, the row at the current index is treated like any other: it
        // shows its cache state and its menu offers play (14).
        return playlist.isCurrentIndex(index)
                && playlist.playerState != null && playlist.playerState != AudioService.PlayerState.Stopped;
    }

    /** "Downloading" or "Downloaded" for a remote file in the cache, else null. */
    private String cacheState(AudioItem item) {
        // running() gives the cache only while AudioCacheService is up; otherwise, and for items
        // that aren't downloadable, the row shows no cache state.
        AudioCacheManager cache = AudioCacheService.running();
        if (cache == null || !item.isDownloadable()) {
            return null;
        }
        CacheItem.CacheState state = cache.getItem(item.uri).state;
        // A queued file already counts as downloading; a cached copy counts only when neither of
        // these states holds.
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            return inflater.getContext().getString(R.string.cache_state_downloading);
        }
        return cache.isCached(item.uri) ? inflater.getContext().getString(R.string.cache_state_downloaded) : null;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        recyclerView.addOnAttachStateChangeListener(cacheListener);
        // addOnAttachStateChangeListener reports only later attaches, so a list already on screen
        // when the adapter is set is registered here directly.
        if (ViewCompat.isAttachedToWindow(recyclerView)) {
            cacheListener.onViewAttachedToWindow(recyclerView);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        recyclerView.removeOnAttachStateChangeListener(cacheListener);
        // Stops the updates when the adapter leaves this RecyclerView, even though the view itself
        // may still be on screen.
        cacheListener.onViewDetachedFromWindow(recyclerView);
    }

    private static void setText(TextView view, String text) {
        view.setText(text);
        // GONE rather than INVISIBLE, so an empty field takes no space in the row.
        view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            state = row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Every row action uses this index as its item id and the action as its group id, so
            // the screen can tell both the row and the action from the picked item.
            int index = getAdapterPosition();
            contextMenuListener.onCreateContextMenu(menu, index);
            AudioItem item = getItem(index);
            if (item == null || !rowActions) {
                return;
            }
            AudioService.PlayerState playerState = playlist.playerState;
            // Example: the current track while Playing gets pause (16), stop (17) and play from
            // start (18); while Paused it gets resume (15), 17 and 18; while Preparing it gets
            // only 18.
            if (!isCurrent(index)) {
                menu.add(14, index, 0, R.string.row_play);
            } else {
                if (playerState == AudioService.PlayerState.Paused) {
                    menu.add(15, index, 0, R.string.row_resume);
                } else if (playerState == AudioService.PlayerState.Playing) {
                    menu.add(16, index, 0, R.string.row_pause);
                }
                if (playerState != AudioService.PlayerState.Preparing) {
                    menu.add(17, index, 0, R.string.row_stop);
                }
                menu.add(18, index, 0, R.string.row_play_from_start);
            }
            // A remote file with no running cache service has a null state and falls through to
            // the two download entries, 11 and 12.
            if (item.isDownloadable()) {
                AudioCacheManager cache = AudioCacheService.running();
                CacheItem.CacheState state = cache != null ? cache.getItem(item.uri).state : null;
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, index, 0, R.string.cache_cancel_download);
                } else if (cache != null && cache.isCached(item.uri)) {
                    menu.add(19, index, 0, R.string.cache_delete);
                } else {
                    menu.add(11, index, 0, R.string.cache_download_and_play);
                    menu.add(12, index, 0, R.string.cache_download);
                }
            }
        }
    }
}
