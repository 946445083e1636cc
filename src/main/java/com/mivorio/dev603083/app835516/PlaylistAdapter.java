/*
 * Draws one row per track, reading tracks straight from a Playlist by position. Each row holder
 * remembers the position it was last bound to and reports it for taps and long presses.
 * setPlaylist replaces the whole data set and redraws every row. The current-track highlight is
 * drawn only during binding, so after the current index changes a caller has to notify the
 * adapter.
 */
package com.mivorio.dev603083.app835516;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: one per track, with its title and description; the current track is
 * marked. A tap selects the track, a long press opens the activity's context menu for it.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	/**
	 * Told when a row is tapped.
	 */
	public interface OnItemClickListener {
		/**
		 * The default does nothing, so a listener may leave it out.
		 */
		default void onTrackSelected(int position) {
		}
	}

	/**
	 * Fills the context menu of a long-pressed row. The menu's items carry the command as their
	 * group id and the row's position as their item id.
	 */
	public interface OnItemContextListener {
		void populateContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final OnItemContextListener contextListener;
	private final int rowLayoutRes;
	/**
	 * May be null, which shows no rows.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnItemClickListener clickListener,
			OnItemContextListener contextListener, Playlist playlist, int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * The track at the position, or null when there is none.
	 */
	public AudioItem getItem(int position) {
		// Positions outside the playlist give null, which the binding code turns into empty text.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return null;
		}
		return playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return (playlist == null) ? 0 : playlist.size();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// Stored so that taps and menus report the position this holder was last bound to; it
		// stays -1 until the first bind.
		holder.position = position;
		AudioItem item = getItem(position);
		boolean current = (playlist != null) && playlist.isCurrentIndex(position);
		if (holder.title != null) {
			holder.title.setText((item != null) ? item.title : null);
			holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		}
		if (holder.description != null) {
			String description = (item != null) ? item.description : null;
			holder.description.setText(description);
			// An empty description is set to GONE so that the row collapses to the title alone.
			holder.description.setVisibility(
					(description != null && description.length() > 0) ? View.VISIBLE : View.GONE);
		}
		if (holder.indicator != null) {
			// INVISIBLE rather than GONE keeps the indicator's space, so titles line up across
			// rows.
			holder.indicator.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
		}
		holder.itemView.setSelected(current);
		// Holders are reused, so the background is always reset, to 0 (transparent) for
		// non-current rows; otherwise a recycled row would keep an old highlight.
		holder.itemView.setBackgroundColor(current
				? holder.itemView.getResources().getColor(R.color.audio_row_current) : 0);
	}

	class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final View indicator;
		int position = -1;

		RowHolder(View view) {
			super(view);
			// findViewById gives null when the row layout lacks an id, which is why binding checks
			// each view.
			title = (TextView) view.findViewById(R.id.row_title);
			description = (TextView) view.findViewById(R.id.row_description);
			indicator = view.findViewById(R.id.now_playing_indicator);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			if (clickListener != null) {
				clickListener.onTrackSelected(position);
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			if (contextListener != null) {
				contextListener.populateContextMenu(menu, position);
			}
		}
	}
}
