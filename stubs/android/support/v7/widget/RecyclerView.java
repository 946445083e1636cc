// Stand-in for the Android support library's RecyclerView, which has no framework twin: a small
// working vertical list. It is a ScrollView holding a vertical LinearLayout with one ViewHolder
// per adapter item (no recycling): setAdapter and every change the adapter reports create the
// missing holders and bind each item again. LinearLayoutManager reads and sets the scroll
// position from the laid-out item views.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

public class RecyclerView extends ScrollView {
	public static final int NO_POSITION = -1;

	private final LinearLayout container;
	private final ArrayList<ViewHolder> holders = new ArrayList<>();
	private final Runnable observer = new Runnable() {
		@Override
		public void run() {
			bindAll();
		}
	};
	private Adapter adapter;
	private LinearLayoutManager layoutManager;
	private int pendingScrollPosition = NO_POSITION;

	public RecyclerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setFillViewport(true);
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		addView(container, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Ignored here; the real list only uses it to skip relayouts on adapter changes.
	 */
	public void setHasFixedSize(boolean hasFixedSize) {
	}

	public void setLayoutManager(LinearLayoutManager layoutManager) {
		this.layoutManager = layoutManager;
		if (layoutManager != null) {
			layoutManager.recyclerView = this;
		}
	}

	public void setAdapter(Adapter adapter) {
		if (this.adapter != null) {
			this.adapter.observers.remove(observer);
		}
		for (ViewHolder holder : holders) {
			holder.position = NO_POSITION;
		}
		holders.clear();
		container.removeAllViews();
		this.adapter = adapter;
		if (adapter != null) {
			adapter.observers.add(observer);
			// Binds even with no layout manager set; the real list lays out nothing until it has
			// one.
			bindAll();
		}
	}

	public Adapter getAdapter() {
		return adapter;
	}

	public void scrollToPosition(int position) {
		pendingScrollPosition = position;
		if (isLaidOut()) {
			applyPendingScroll();
		}
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		applyPendingScroll();
	}

	private void applyPendingScroll() {
		if (pendingScrollPosition != NO_POSITION && pendingScrollPosition < container.getChildCount()) {
			// Puts the item's top at the top even when it is already visible; the real manager
			// scrolls only as far as needed to show it.
			scrollTo(0, container.getChildAt(pendingScrollPosition).getTop());
			pendingScrollPosition = NO_POSITION;
		}
	}

	int findFirstCompletelyVisibleItemPosition() {
		int top = getScrollY();
		int bottom = top + getHeight() - getPaddingTop() - getPaddingBottom();
		for (int i = 0; i < container.getChildCount(); i++) {
			View child = container.getChildAt(i);
			if (child.getHeight() > 0 && child.getTop() >= top && child.getBottom() <= bottom) {
				return i;
			}
		}
		return NO_POSITION;
	}

	@SuppressWarnings("unchecked")
	private void bindAll() {
		int count = adapter.getItemCount();
		for (int i = 0; i < count; i++) {
			int viewType = adapter.getItemViewType(i);
			ViewHolder holder = i < holders.size() ? holders.get(i) : null;
			if (holder == null || holder.itemViewType != viewType) {
				ViewHolder created = adapter.onCreateViewHolder(this, viewType);
				created.itemViewType = viewType;
				if (holder == null) {
					holders.add(created);
					container.addView(created.itemView);
				} else {
					holder.position = NO_POSITION;
					holders.set(i, created);
					container.removeViewAt(i);
					container.addView(created.itemView, i);
				}
				holder = created;
			}
			holder.position = i;
			adapter.onBindViewHolder(holder, i);
		}
		while (holders.size() > count) {
			int last = holders.size() - 1;
			holders.remove(last).position = NO_POSITION;
			container.removeViewAt(last);
		}
	}

	public abstract static class Adapter<VH extends ViewHolder> {
		// The lists showing this adapter, each rebinding itself on a change.
		final ArrayList<Runnable> observers = new ArrayList<>();

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public int getItemViewType(int position) {
			return 0;
		}

		public final void notifyDataSetChanged() {
			for (int i = observers.size() - 1; i >= 0; i--) {
				observers.get(i).run();
			}
		}
	}

	public abstract static class ViewHolder {
		public final View itemView;
		int position = NO_POSITION;
		int itemViewType;

		public ViewHolder(View itemView) {
			if (itemView == null) {
				throw new IllegalArgumentException("itemView may not be null");
			}
			this.itemView = itemView;
		}

		public final int getAdapterPosition() {
			return position;
		}
	}
}
