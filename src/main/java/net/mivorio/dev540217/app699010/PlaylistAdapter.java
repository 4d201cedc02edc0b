/*
 * Binds each RecyclerView row to the track at the same playlist index, reading the playlist's
 * cursor and playbackState to show a marker on the current row. Taps and context-menu requests go
 * to the two listeners with the row's adapter position, which is that playlist index. setPlaylist
 * swaps the data and redraws every row.
 */
package net.mivorio.dev540217.app699010;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each (title, description and a marker on the current track
 * while it plays or is paused), in the screen's own row layout.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ItemContextMenuListener contextMenuListener;
	private final int rowLayout;
	/**
	 * May be null; the list then shows no rows.
	 */
	private Playlist playlist;

	public PlaylistAdapter(final Context context, final ItemClickListener clickListener, final ItemContextMenuListener contextMenuListener, final Playlist playlist, final int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * The AudioItem at a position, or null for an invalid one.
	 */
	public Object getItem(final int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(final RowHolder holder, final int position) {
		// playlist is not null here: with a null playlist getItemCount is 0 and no row is bound.
		final AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		final AudioService.PlaybackState state = playlist.playbackState;
		// Preparing shows the playing marker as well; only Paused gets its own text.
		if (playlist.isCurrentIndex(position) && (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Paused || state == AudioService.PlaybackState.Preparing)) {
			holder.marker.setText(state == AudioService.PlaybackState.Paused ? R.string.marker_paused : R.string.marker_playing);
			holder.marker.setVisibility(View.VISIBLE);
		} else {
			// Hidden explicitly because a recycled row may still show the marker of the track it
			// held before.
			holder.marker.setVisibility(View.GONE);
		}
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final TextView marker;

		RowHolder(final View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			marker = (TextView) row.findViewById(R.id.row_marker);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(final View view) {
			// getAdapterPosition is RecyclerView.NO_POSITION (-1) while a row is being removed or
			// the data is being redrawn, and the listener receives that value unchanged.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
			// Neither listener is checked for null, so both must be given to the constructor.
			contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
