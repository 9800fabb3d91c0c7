/*
 * The adapter keeps a Playlist and reads it at bind time; setPlaylist swaps it and redraws every
 * row. Each RowHolder listens for its own taps and context menu requests and reports its current
 * adapter position to the page's listeners.
 */
package com.mivorio.dev768336.app859003;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The radio page's station list: a row for each item of the playlist, marking the one the player
 * is on. A tap on a row plays it; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface TrackClickListener {
		void onTrackClicked(int position);
	}

	public interface TrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final TrackContextMenuListener contextMenuListener;
	Playlist playlist;

	public PlaylistAdapter(Context context, TrackClickListener clickListener,
			TrackContextMenuListener contextMenuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final View nowPlaying;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			nowPlaying = row.findViewById(R.id.row_now_playing);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition gives the row's position now, not when it was bound. It can be
			// RecyclerView.NO_POSITION (-1) while the data is changing.
			clickListener.onTrackClicked(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(R.layout.audio_playlist_row, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// The marker shows only on the current index while the player is not Stopped. For example,
		// with current index 2 and the player paused, only row 2 shows it.
		boolean onPlayer = playlist.isCurrentIndex(position) && playlist.playerState != AudioService.State.Stopped;
		// INVISIBLE keeps the marker's space, so rows with and without it lay out alike.
		holder.nowPlaying.setVisibility(onPlayer ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public int getItemCount() {
		// A null playlist gives zero rows, so onBindViewHolder is never called without one.
		return playlist != null ? playlist.size() : 0;
	}
}
