/*
 * Each bound row reads its entry from the cache registered as audio_cache.dat at bind time, so a
 * row shows the cache state only as of its last bind; setPlaylist redraws every row. Context menu
 * items carry the row position as their item id and the action as their group id, so the screen
 * that handles the chosen item can tell both apart.
 */
package com.calvotro.marshmello.songs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title and description, the current track in bold, and the state of its
 * cached copy. A tap and a long press go to the screen; the long press menu gets the screen's items
 * and the cache and playback items (groups 11 to 19) that fit the row.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /** The cache file that the screens make current, whose entries the rows show. */
    private static final String CACHE_FILE = "audio_cache.dat";

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * Null until a playlist is set; until then the adapter has no rows and getItem answers null.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener,
            ItemContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        // Only the row at the playlist's current index is bold, whatever the player state.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        CacheItem cacheItem = cacheItem(item);
        // A downloaded track stays downloaded while the sync marks it playing, paused or stopped.
        CacheItem.Status status = cacheItem.downloaded ? CacheItem.Status.DOWNLOADED : cacheItem.status;
        // Any other status shows the bare description; a queued track with description Live
        // instead shows the audio_row_status text built from the queued text and Live.
        boolean showStatus = status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING
                || status == CacheItem.Status.DOWNLOADED;
        holder.description.setText(showStatus ? context.getString(R.string.audio_row_status,
                statusText(status), item.description) : item.description);
    }

    private static CacheItem cacheItem(AudioItem item) {
        // When no cache is registered under that name yet, the row falls back to
        // CacheItem.empty(), so callers never get null.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        return cache == null ? CacheItem.empty() : cache.getItem(item.uri);
    }

    private String statusText(CacheItem.Status status) {
        switch (status) {
            case QUEUED:
                return context.getString(R.string.audio_status_queued);
            case DOWNLOADING:
                return context.getString(R.string.audio_status_downloading);
            // DOWNLOADED falls here; onBindViewHolder calls this only for the three statuses it
            // shows.
            default:
                return context.getString(R.string.audio_status_downloaded);
        }
    }

    /** Adds the cache and playback items that fit the row at position. */
    private void addRowItems(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        CacheItem cacheItem = cacheItem(item);
        // Cache items are offered for REMOTE tracks only; the three branches exclude each other,
        // so a row gets cancel and cache-and-play, or delete, or play-and-download and download.
        if (item.isDownloadable() && !item.type.isLiveStream()) {
            if (cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(14, position, 0, R.string.audio_context_menu_cache_and_play);
            } else if (cacheItem.downloaded) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_play_and_download);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
        boolean current = playlist.isCurrentIndex(position);
        // Exactly one of pause, resume or play is added: pause and resume only for the current row
        // while the player is Playing or Paused; any other row, or a Preparing or Stopped player,
        // gets play.
        if (current && playlist.playerState == AudioService.State.Playing) {
            menu.add(17, position, 0, R.string.audio_context_menu_pause);
        } else if (current && playlist.playerState == AudioService.State.Paused) {
            menu.add(16, position, 0, R.string.audio_context_menu_resume);
        } else {
            menu.add(15, position, 0, R.string.audio_context_menu_play);
        }
        // Stop appears for the current row unless the player is Stopped, and for any row whose
        // cache entry keeps a saved position; a row that is not current with position 5 still gets
        // stop.
        if ((current && playlist.playerState != AudioService.State.Stopped) || cacheItem.position > 0) {
            menu.add(18, position, 0, R.string.audio_context_menu_stop);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read from the holder at click time, so it follows rows that moved
            // since binding.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The screen's items go in first; the row items follow in the order added, all with
            // order 0.
            menuListener.onCreateItemContextMenu(menu, position);
            // Row items are added only when there is an item; without a playlist getItem answers
            // null.
            if (getItem(position) != null) {
                addRowItems(menu, position);
            }
        }
    }
}
