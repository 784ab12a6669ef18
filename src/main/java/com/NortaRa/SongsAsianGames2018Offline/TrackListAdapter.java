/*
 * Binds a Playlist to the rows of a RecyclerView and builds each row's context menu. On every
 * bind, a row reads the playlist's items, current index and player state, and the cache map that
 * AudioCacheService holds under the screens' file name. Nothing is copied, so the receiver's full
 * redraw is what brings cache changes onto the screen. Taps and menu requests go from
 * TrackViewHolder to the screen's listeners with the adapter position; the screen tells entries
 * apart by group id and finds the track by item id.
 */
package com.NortaRa.SongsAsianGames2018Offline;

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
 * The rows of a playlist screen's track list. Adapter positions are playlist indexes. A row shows
 * the track's title, a mark when it is the current track (playing, paused or stopped), and its
 * state in the audio cache. Its context menu holds the screen's entries, then the cache and
 * playback entries that fit the track, in groups 11 to 19, each with the position as item id.
 * While attached to a list, it redraws its rows on each change that the audio cache broadcasts.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    /**
     * Told of a tap on a row.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Adds the screen's entries to a row's context menu.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * The cache map that the screens open.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Each action has its own group, so a chosen entry's group id names the action and its item id
     * names the row.
     */
    static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    static final int GROUP_DOWNLOAD = 12;
    static final int GROUP_CANCEL_DOWNLOAD = 13;
    static final int GROUP_PLAY = 14;
    static final int GROUP_STREAM = 15;
    static final int GROUP_PAUSE = 16;
    static final int GROUP_STOP = 17;
    static final int GROUP_RESET_PROGRESS = 18;
    static final int GROUP_DELETE = 19;

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * Not final because setPlaylist swaps it; null shows an empty list.
     */
    private Playlist playlist;

    /**
     * Ignores the broadcast's contents and redraws every row, since any cache change may alter any
     * row's label.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyDataSetChanged();
        }
    };

    public TrackListAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Shows playlist, the very object given, so that index changes made on it show at the next
     * redraw.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full redraw, since the new list may differ in length and order.
        notifyDataSetChanged();
    }

    /**
     * The track at position, or null outside the list.
     */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Matches the five cache actions; this registration pairs with the unregister in
        // onDetachedFromRecyclerView.
        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
        filter.addAction(AudioCacheService.BROADCAST_DELETED);
        filter.addAction(AudioCacheService.BROADCAST_CANCELLED);
        filter.addAction(AudioCacheService.BROADCAST_ERROR);
        // Intents with no category or with the default category both match; an intent carrying any
        // other category does not.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(cacheReceiver, filter);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; parent still
        // supplies the layout parameters.
        return new TrackViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A missing item gets an empty title rather than a stale one left over from a recycled
        // row.
        holder.title.setText((item != null) ? item.title : "");
        int stateIcon = getStateIcon(position);
        if (stateIcon != 0) {
            holder.state.setImageResource(stateIcon);
            holder.state.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE keeps the mark's space so titles stay aligned, while the cache label uses
            // GONE to free its space.
            holder.state.setVisibility(View.INVISIBLE);
        }
        // Every branch sets visibility, since a recycled holder may still show the previous row's
        // state.
        int cacheText = getCacheText(getCacheItem(item));
        if (cacheText != 0) {
            holder.cache.setText(cacheText);
            holder.cache.setVisibility(View.VISIBLE);
        }
        else {
            holder.cache.setVisibility(View.GONE);
        }
    }

    /**
     * The current track is marked as playing (also while it is being prepared), paused or
     * stopped; other tracks have no mark (0).
     */
    private int getStateIcon(int position) {
        if ((playlist == null) || !playlist.isCurrentIndex(position)) {
            return 0;
        }
        // Any state other than Playing, Preparing and Paused, Stopped for example, gives the plain
        // current mark.
        switch (playlist.playerState) {
        case Playing:
        case Preparing:
            return R.drawable.ic_row_playing;
        case Paused:
            return R.drawable.ic_row_paused;
        default:
            return R.drawable.ic_row_current;
        }
    }

    /**
     * Downloaded, queued or downloading; 0 for a track with no file in the cache.
     */
    private static int getCacheText(CacheItem cacheItem) {
        if (cacheItem == null) {
            return 0;
        }
        // cached is checked before state, so a downloaded file reads Downloaded whatever its
        // state.
        if (cacheItem.cached) {
            return R.string.cache_state_downloaded;
        }
        if (cacheItem.state == CacheItem.CacheState.QUEUED) {
            return R.string.cache_state_queued;
        }
        if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
            return R.string.cache_state_downloading;
        }
        // Any other state shows no label.
        return 0;
    }

    /**
     * The item's record in the screens' cache map; null when the map is not open or holds no
     * record of the item.
     */
    private static CacheItem getCacheItem(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        // Items without a uri never have a cache record here.
        if ((cache == null) || (item == null) || (item.uri == null)) {
            return null;
        }
        return cache.getItem(item.uri);
    }

    /**
     * Adds the entries of groups 11 to 19 that fit the track. A remote file that is not in the
     * cache can be downloaded (with or without playing it after) or streamed; one that is queued
     * or downloading can be cancelled; a downloaded one is played from the cache and can be
     * deleted. Bundled tracks are played and live streams streamed. The current track can be
     * paused while it plays, stopped while it plays, is prepared or is paused, and have its
     * progress reset while it plays or is paused, unless it is a live stream.
     */
    private void addTrackEntries(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        boolean liveStream = item.trackType.isLiveStream();
        CacheItem cacheItem = getCacheItem(item);
        boolean cached = (cacheItem != null) && cacheItem.cached;
        boolean downloading = (cacheItem != null)
                && ((cacheItem.state == CacheItem.CacheState.QUEUED)
                        || (cacheItem.state == CacheItem.CacheState.DOWNLOADING));
        // A track that is not current counts as Stopped, so its menu offers play or stream but
        // never pause or stop.
        AudioService.PlayerState playerState = playlist.isCurrentIndex(position)
                ? playlist.playerState : AudioService.PlayerState.Stopped;
        // Example: a cacheable remote file with no cache record that is not current gets Download
        // and play, Download and Stream.
        if (item.isCacheable() && !liveStream && !cached && !downloading) {
            add(menu, GROUP_DOWNLOAD_AND_PLAY, position, R.string.audio_context_menu_download_and_play);
            add(menu, GROUP_DOWNLOAD, position, R.string.audio_context_menu_download);
        }
        if (downloading) {
            add(menu, GROUP_CANCEL_DOWNLOAD, position, R.string.audio_context_menu_cancel_download);
        }
        // Preparing falls into none of these branches, so a track being prepared offers only Stop
        // beside its cache entries.
        if ((playerState == AudioService.PlayerState.Stopped)
                || (playerState == AudioService.PlayerState.Paused)) {
            // Only a remote file that is not downloaded is streamed; a bundled or downloaded track
            // is played.
            if (item.isRemote() && !cached) {
                add(menu, GROUP_STREAM, position, R.string.audio_context_menu_stream);
            }
            else {
                add(menu, GROUP_PLAY, position, R.string.audio_context_menu_play);
            }
        }
        if (playerState == AudioService.PlayerState.Playing) {
            add(menu, GROUP_PAUSE, position, R.string.audio_context_menu_pause);
        }
        if (playerState != AudioService.PlayerState.Stopped) {
            add(menu, GROUP_STOP, position, R.string.audio_context_menu_stop);
        }
        // A live stream has no position to reset, so it never gets this entry.
        if (!liveStream && ((playerState == AudioService.PlayerState.Playing)
                || (playerState == AudioService.PlayerState.Paused))) {
            add(menu, GROUP_RESET_PROGRESS, position, R.string.audio_context_menu_reset_progress);
        }
        if (cached) {
            add(menu, GROUP_DELETE, position, R.string.audio_context_menu_delete);
        }
    }

    private static void add(ContextMenu menu, int group, int position, int title) {
        // Every entry has order 0, so entries appear in the order they are added.
        menu.add(group, position, 0, title);
    }

    /**
     * A row; it forwards taps and context menus with its adapter position.
     */
    public class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        /**
         * Looked up once per holder and reused across binds.
         */
        final TextView title;
        final ImageView state;
        final TextView cache;

        TrackViewHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            state = row.findViewById(R.id.row_state);
            cache = row.findViewById(R.id.row_cache);
            // The holder handles its own row's events, so the listeners are set once when the row
            // is created rather than on every bind.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is -1 (NO_POSITION) while the row is being removed or before
            // layout; the listener receives that value as it is.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The screen's entries are added first, so they sit above the track entries in the
            // menu.
            contextMenuListener.onCreateItemContextMenu(menu, position);
            addTrackEntries(menu, position);
        }
    }
}
