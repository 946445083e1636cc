/*
 * Gives subclasses a RecyclerView list fed by whatever cursor they pass to swapCursor. The inner
 * CursorAdapter reads columns by name, so the cursor must carry title, pubdate and media_link,
 * plus whatever RSSContentActivity.getBodyText reads. Clicks on a row or on its share view both
 * reach rowClickListener, which moves the shared cursor to the row before calling the subclass's
 * openItem or shareItem.
 */
package com.mivorio.dev603083.app835516;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivorio.dev603083.app835516.databinding.ItemBinding;

import java.util.Date;

/**
 * A screen with a cursor-backed list (R.id.recycler in the subclass's layout). Each row is an
 * ItemBinding in a BindingViewHolder: title, date, share button, summary, and a mark for items
 * with media. A tap on a row calls openItem and a tap on its share button calls shareItem, both
 * with the cursor moved to the row.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity implements ItemListeners.OnItemClickListener, ItemListeners.OnItemShareListener {
	/**
	 * In this adapter the primary view gets the title, the secondary view the date, the tertiary
	 * view is the share button, the quaternary view gets the summary and the quinary view is the
	 * media mark.
	 */
	private final BindingViewProvider viewProvider = new BindingViewResolver();
	private final CursorAdapter adapter = new CursorAdapter();

	private final ItemClickListener rowClickListener = new ItemClickListener() {
		@Override
		public void onItemClick(View view, BindingViewHolder holder) {
			int position = holder.getAdapterPosition();
			Cursor cursor = adapter.cursor;
			// NO_POSITION covers a row that is being removed or is not yet laid out. A cursor
			// swapped to null, or one shorter than the position, also ends the click quietly.
			if (position == RecyclerView.NO_POSITION || cursor == null || !cursor.moveToPosition(position)) {
				return;
			}
			// The same listener serves both views, so the clicked view decides the action: the
			// share view shares, and anything else opens the item.
			if (view == viewProvider.getTertiaryView(holder.binding)) {
				shareItem(cursor, position);
			} else {
				openItem(cursor, position);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		RecyclerView list = (RecyclerView) findViewById(R.id.recycler);
		list.setHasFixedSize(true);
		list.setLayoutManager(new LinearLayoutManager(this));
		list.setAdapter(adapter);
	}

	/**
	 * Shows the rows of the given cursor (null shows none). The cursor's owner (a loader) closes
	 * the old one.
	 */
	public void swapCursor(Cursor cursor) {
		// The adapter keeps no copy of the rows and reads this cursor on every bind, so the cursor
		// must stay open while it is shown.
		adapter.cursor = cursor;
		adapter.notifyDataSetChanged();
	}

	/**
	 * Android 14 (target 34) refuses receivers registered without an export flag; the list's
	 * receivers only hear the app's own broadcasts, so they are registered as not exported.
	 */
	@Override
	public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= 33) {
			return super.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		return super.registerReceiver(receiver, filter);
	}

	private final class CursorAdapter extends RecyclerView.Adapter<BindingViewHolder> {
		Cursor cursor;

		@Override
		public BindingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			ItemBinding binding = ItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
			final BindingViewHolder holder = new BindingViewHolder(binding);
			View.OnClickListener click = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					rowClickListener.onItemClick(view, holder);
				}
			};
			binding.getRoot().setOnClickListener(click);
			// The share view gets the listener too, so a tap on it is handled as a share instead
			// of passing through as a row tap.
			viewProvider.getTertiaryView(binding).setOnClickListener(click);
			return holder;
		}

		@Override
		public void onBindViewHolder(BindingViewHolder holder, int position) {
			// The cursor is shared with click handling, so each bind moves it first rather than
			// relying on where the last caller left it.
			cursor.moveToPosition(position);
			String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
			String pubdate = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
			String summary = RSSContentActivity.getBodyText(cursor);
			String media = cursor.getString(cursor.getColumnIndexOrThrow("media_link"));

			// Same relative date as the article pager; empty when the date is missing or unparsable.
			String date = "";
			Date d = (pubdate == null || pubdate.equals("")) ? null : DateParser.parse(pubdate);
			if (d != null) date = DateParser.getRelativeTime(d, new Date());

			((TextView) viewProvider.getPrimaryView(holder.binding)).setText(title);
			((TextView) viewProvider.getSecondaryView(holder.binding)).setText(date);
			((TextView) viewProvider.getQuaternaryView(holder.binding)).setText(Html.fromHtml(summary).toString().trim());
			// The media mark shows only for a non-empty media_link; GONE frees its space
			// otherwise.
			viewProvider.getQuinaryView(holder.binding).setVisibility(media == null || media.equals("") ? View.GONE : View.VISIBLE);
		}

		@Override
		public int getItemCount() {
			return cursor == null ? 0 : cursor.getCount();
		}
	}
}
