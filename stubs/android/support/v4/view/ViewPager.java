// Stand-in for the Android support library's ViewPager, which has no framework twin: a small
// working pager. It keeps the pages within the offscreen limit of the current one instantiated
// through its PagerAdapter, lays them out side by side one pager width apart and scrolls to the
// current page; a horizontal fling moves one page (no drag animation). The listener's
// onPageScrollStateChanged is never called here: page changes are not animated, so the scroll
// state stays idle.
package android.support.v4.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ViewPager extends ViewGroup {
	public interface OnPageChangeListener {
		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		void onPageSelected(int position);

		void onPageScrollStateChanged(int state);
	}

	private static final class ItemInfo {
		final Object object;
		int position;

		ItemInfo(Object object, int position) {
			this.object = object;
			this.position = position;
		}
	}

	private final ArrayList<ItemInfo> items = new ArrayList<>();
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataSetChanged();
		}
	};
	private final GestureDetector gestureDetector;
	private PagerAdapter adapter;
	private OnPageChangeListener listener;
	private int currentItem;
	private int offscreenPageLimit = 1;

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (Math.abs(velocityX) > Math.abs(velocityY)) {
					setCurrentItem(velocityX < 0 ? currentItem + 1 : currentItem - 1, true);
					return true;
				}
				return false;
			}
		});
	}

	public void setAdapter(PagerAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
			this.adapter.startUpdate(this);
			for (ItemInfo info : items) {
				this.adapter.destroyItem(this, info.position, info.object);
			}
			this.adapter.finishUpdate(this);
			items.clear();
			currentItem = 0;
			scrollTo(0, 0);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
			populate();
		}
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		this.listener = listener;
	}

	public void setOffscreenPageLimit(int limit) {
		if (limit < 1) {
			limit = 1;
		}
		if (limit != offscreenPageLimit) {
			offscreenPageLimit = limit;
			populate();
		}
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * smoothScroll is ignored and the page jumps at once, where the real ViewPager animates the
	 * move.
	 */
	public void setCurrentItem(int item, boolean smoothScroll) {
		if (adapter == null || adapter.getCount() <= 0) {
			return;
		}
		if (item < 0) {
			item = 0;
		} else if (item >= adapter.getCount()) {
			item = adapter.getCount() - 1;
		}
		boolean changed = item != currentItem;
		currentItem = item;
		populate();
		if (changed && listener != null) {
			listener.onPageSelected(item);
			listener.onPageScrolled(item, 0f, 0);
		}
	}

	private ItemInfo infoForPosition(int position) {
		for (ItemInfo info : items) {
			if (info.position == position) {
				return info;
			}
		}
		return null;
	}

	private ItemInfo infoForChild(View child) {
		for (ItemInfo info : items) {
			if (adapter.isViewFromObject(child, info.object)) {
				return info;
			}
		}
		return null;
	}

	private void dataSetChanged() {
		adapter.startUpdate(this);
		for (int i = items.size() - 1; i >= 0; i--) {
			ItemInfo info = items.get(i);
			int newPosition = adapter.getItemPosition(info.object);
			if (newPosition == PagerAdapter.POSITION_NONE) {
				items.remove(i);
				adapter.destroyItem(this, info.position, info.object);
			} else if (newPosition != PagerAdapter.POSITION_UNCHANGED) {
				// Unlike the real ViewPager, currentItem does not follow the current page to its
				// new position here.
				info.position = newPosition;
			}
		}
		adapter.finishUpdate(this);
		int count = adapter.getCount();
		if (currentItem >= count) {
			currentItem = Math.max(0, count - 1);
		}
		populate();
	}

	private void populate() {
		if (adapter == null) {
			return;
		}
		int count = adapter.getCount();
		int start = Math.max(0, currentItem - offscreenPageLimit);
		int end = Math.min(count - 1, currentItem + offscreenPageLimit);
		adapter.startUpdate(this);
		for (int i = items.size() - 1; i >= 0; i--) {
			ItemInfo info = items.get(i);
			if (info.position < start || info.position > end) {
				items.remove(i);
				adapter.destroyItem(this, info.position, info.object);
			}
		}
		for (int position = start; position <= end; position++) {
			if (infoForPosition(position) == null) {
				items.add(new ItemInfo(adapter.instantiateItem(this, position), position));
			}
		}
		ItemInfo current = infoForPosition(currentItem);
		adapter.setPrimaryItem(this, currentItem, current != null ? current.object : null);
		adapter.finishUpdate(this);
		requestLayout();
		scrollToCurrent();
	}

	private void scrollToCurrent() {
		scrollTo(currentItem * getWidth(), 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		gestureDetector.onTouchEvent(ev);
		// Never intercepts, so a child keeps the touch even through a horizontal swipe, while the
		// real ViewPager takes over a horizontal drag.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		gestureDetector.onTouchEvent(ev);
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		int childWidth = MeasureSpec.makeMeasureSpec(
				Math.max(0, width - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY);
		int childHeight = MeasureSpec.makeMeasureSpec(
				Math.max(0, height - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				child.measure(childWidth, childHeight);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			ItemInfo info = adapter != null ? infoForChild(child) : null;
			int left = (info != null ? info.position : 0) * width + getPaddingLeft();
			child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(),
					getPaddingTop() + child.getMeasuredHeight());
		}
		scrollToCurrent();
	}
}
