/*
 * Binds a Playlist to RecyclerView rows. Each bind looks up the episode, asks the cache status
 * listener for its state label and saved position, and builds the status text and progress bar
 * from them. Each holder remembers the position it was last bound to, and its tap and long-press
 * handlers pass that position on to the two listener interfaces. Replacing the playlist or the
 * status listener rebinds every row.
 */
package com.mivorio.dev603083.app835516;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The rows of a podcast: one per episode, with its title, its cache state and its saved playback
 * position as the cache status listener reports them. A tap opens the episode, a long press opens
 * the activity's context menu for it.
 */
public class EpisodeListAdapter extends RecyclerView.Adapter<EpisodeListAdapter.RowHolder> {

	/**
	 * Told when a row is tapped.
	 */
	public interface OnPlaylistRowListener {
		/**
		 * A default with no body lets listeners that don't open episodes leave it out.
		 */
		default void openEpisode(int position) {
		}
	}

	/**
	 * Fills the context menu of a long-pressed row. The menu's items carry the command as their
	 * group id and the row's position as their item id.
	 */
	public interface OnRowMenuListener {
		void populateContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final LayoutInflater inflater;
	private final OnPlaylistRowListener rowListener;
	private final OnRowMenuListener menuListener;
	private final int rowLayoutRes;
	private Playlist playlist;
	private AudioCacheStatusListener cacheStatusListener;

	public EpisodeListAdapter(Context context, OnPlaylistRowListener rowListener, OnRowMenuListener menuListener,
			Playlist playlist, AudioCacheStatusListener cacheStatusListener, int rowLayoutRes) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.rowListener = rowListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.cacheStatusListener = cacheStatusListener;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * Null stops the rows from showing cache states and positions.
	 */
	public void setCacheStatusListener(AudioCacheStatusListener cacheStatusListener) {
		this.cacheStatusListener = cacheStatusListener;
		notifyDataSetChanged();
	}

	/**
	 * The episode at the position, or null when there is none.
	 */
	public AudioItem getItem(int position) {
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
		// Stored so the click and menu handlers report the row this holder now shows, since
		// holders are reused for other rows.
		holder.position = position;
		// A null item, from a missing playlist or an invalid index, leaves the title empty and
		// skips the status lookup.
		AudioItem item = getItem(position);
		if (holder.title != null) {
			holder.title.setText((item != null) ? item.title : null);
		}
		String status = "";
		int savedPosition = -1;
		if (item != null && cacheStatusListener != null) {
			status = cacheStatusListener.getState(item.uri).getLabel(context);
			savedPosition = cacheStatusListener.getProgress(item.uri);
		}
		// Only a positive saved position is shown. With a state label L and a saved position, the
		// text becomes L, a middle dot, then the formatted time; with no label it is just the
		// time.
		if (savedPosition > 0) {
			String time = FormatUtils.formatDurationSeconds(savedPosition);
			status = (status.length() > 0) ? status + " · " + time : time;
		}
		if (holder.status != null) {
			holder.status.setText(status);
			// A row with no label and no saved position hides the status view instead of leaving a
			// blank line.
			holder.status.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
		}
		if (holder.progress != null) {
			// savedPosition > 0 can only hold when item is non-null, so item.duration is read only
			// then. The bar's maximum is duration × 1000, so a duration of 300 gives a maximum of
			// 300000.
			if (savedPosition > 0 && item.duration > 0) {
				holder.progress.setMax(item.duration * 1000);
				holder.progress.setProgress(savedPosition);
				holder.progress.setVisibility(View.VISIBLE);
			} else {
				holder.progress.setVisibility(View.GONE);
			}
		}
	}

	class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView status;
		final ProgressBar progress;
		int position = -1;

		RowHolder(View view) {
			super(view);
			// Any of these views may be absent from the given row layout; findViewById then
			// returns null and binding skips that view.
			title = (TextView) view.findViewById(R.id.episode_title);
			status = (TextView) view.findViewById(R.id.episode_status);
			progress = (ProgressBar) view.findViewById(R.id.episode_progress);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			if (rowListener != null) {
				// With no listener, a tap does nothing.
				rowListener.openEpisode(position);
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			if (menuListener != null) {
				menuListener.populateContextMenu(menu, position);
			}
		}
	}
}
