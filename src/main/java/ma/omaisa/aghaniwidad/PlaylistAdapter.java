/*
 * Binds a nullable Playlist to RecyclerView rows and sends taps and long-press menus back to the
 * screen by row position. The row count, each row's texts and its activated state are all read
 * from the playlist at bind time, so after any change the screen must call setPlaylist or a notify
 * method to refresh what is shown. Click and context-menu listeners are attached once per holder
 * in onCreateViewHolder and ask the holder for its position only when the event fires. Either
 * listener may be null, in which case that gesture does nothing.
 */
package ma.omaisa.aghaniwidad;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a player screen's playlist, one row per track on the screen's row layout (row_title,
 * row_description), with the current track's row activated. A tap plays through the
 * ItemActionListener; a long press opens the activity's context menu, which the
 * ContextMenuListener fills, so the choice comes back through onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /**
     * Gets the position current when the row is tapped, which can be RecyclerView.NO_POSITION (-1)
     * if the row is being removed at that moment.
     */
    public interface ItemActionListener {
        void onItemClick(int position);
    }

    /**
     * Adds items to the menu being built for the long-pressed row; the position has the same
     * NO_POSITION caveat as a tap.
     */
    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemActionListener itemActionListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * The layout must contain views with the ids row_title and row_description, because
     * TrackViewHolder looks both up.
     */
    private final int rowLayoutRes;
    /**
     * Not final so setPlaylist can swap it; null is allowed and shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemActionListener itemActionListener, ContextMenuListener contextMenuListener,
            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.itemActionListener = itemActionListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound because no difference is computed, which also refreshes the count
        // and the activated row.
        notifyDataSetChanged();
    }

    /** The track of a row, or null when there is no such row. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is only
        // passed so the row's layout params are resolved.
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemActionListener != null) {
                    // The position is read at click time rather than captured at bind time, so a
                    // recycled holder reports the row it now shows.
                    itemActionListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        // Setting this listener makes the row long-clickable, so a long press builds the
        // activity's context menu for this position.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (contextMenuListener != null) {
                    contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A missing item is blanked so a recycled holder never keeps the previous track's text.
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // Set on every bind, both true and false, because a recycled row may still carry the
        // highlight of the track that was current before.
        holder.itemView.setActivated(playlist != null && playlist.isCurrentIndex(position));
    }

    /**
     * Looks up the two text views once per holder, so binding only sets their text.
     */
    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
        }
    }
}
