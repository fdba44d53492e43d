/*
 * Feeds a RecyclerView from a Playlist, one row per episode showing its title and a status label.
 * Rows are inflated from audio_list_item. Each bind looks up the AudioItem, merges the cache
 * provider's status for its file with the playlist's playback state, and sends taps and long-press
 * menus to the two listeners with the row's position. Replacing the playlist or the cache provider
 * redraws every row. A null playlist gives an empty list, and a null cache provider makes every
 * row start from NONE.
 */
package cloud.torviria.HajarBoussak;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** One row per episode: its title and its cache or playback status. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Told the adapter position of the tapped row.
     */
    public interface EpisodeClickListener {
        void openEpisode(int position);
    }

    /**
     * Fills the long-press menu of the row at position.
     */
    public interface ContextMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private Playlist playlist;
    private CacheProvider cacheProvider;

    public PlaylistAdapter(Context context, EpisodeClickListener clickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist,
                           CacheProvider cacheProvider) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheProvider = cacheProvider;
    }

    /**
     * Redraws every row, since a new playlist can change each title and which row is current.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Every label depends on the provider, so all rows are redrawn.
     */
    public void setCacheProvider(CacheProvider cacheProvider) {
        this.cacheProvider = cacheProvider;
        notifyDataSetChanged();
    }

    /** The episode at position, null outside the playlist. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Zero rows while there is no playlist, so binding never asks a null playlist for an item.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        AudioItem item = getItem(position);
        holder.titleText.setText(item.title);
        holder.statusText.setText(statusLabel(item, position));
        // Both listeners capture the position this row was bound with; a later bind of the holder
        // replaces them.
        holder.itemView.setOnClickListener(v -> clickListener.openEpisode(position));
        holder.itemView.setOnCreateContextMenuListener(
                (menu, v, menuInfo) -> contextMenuListener.populateContextMenu(menu, position));
    }

    /**
     * The cache's status, except that the playlist's own state names the current row's playback
     * and no other row shows one. None, ready and stopped show nothing.
     */
    private CharSequence statusLabel(AudioItem item, int position) {
        // Stays NONE when there is no cache provider, so only the playlist state can give a label.
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (cacheProvider != null) {
            status = cacheProvider.getStatus(item.file);
        }
        boolean current = playlist.isCurrentIndex(position);
        // For example, a current row whose cache says DOWNLOADED shows PLAYING while playing, but
        // a current row that is STREAMING keeps STREAMING.
        if (current && playlist.state == AudioService.PlaybackState.Playing) {
            if (status != CacheItem.CacheStatus.STREAMING) {
                status = CacheItem.CacheStatus.PLAYING;
            }
        } else if (current && playlist.state == AudioService.PlaybackState.Paused) {
            // A paused current row shows PAUSED whatever the cache says.
            status = CacheItem.CacheStatus.PAUSED;
        } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING
                || status == CacheItem.CacheStatus.PAUSED) {
            // For example, an earlier episode still marked PAUSED in the cache shows no label once
            // another row is current.
            status = CacheItem.CacheStatus.NONE;
        }
        // Statuses such as DOWNLOADED, QUEUED or ERROR reach the default branch and show their
        // label.
        switch (status) {
            case NONE:
            case READY:
            case STOPPED:
                return "";
            default:
                return status.getLabel(context);
        }
    }

    /**
     * Looks up the two text views once, when the row is created, so that binding does not search
     * the view tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleText;
        final TextView statusText;

        public ViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.title_text);
            statusText = (TextView) itemView.findViewById(R.id.status_text);
        }
    }
}
