// Stand-in for the Android support library's PagerAdapter: the base of the adapters the
// ViewPager stand-in shows pages from (same members and meaning as the real one).
package android.support.v4.view;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class PagerAdapter {
	public static final int POSITION_UNCHANGED = -1;
	public static final int POSITION_NONE = -2;

	private final ArrayList<DataSetObserver> observers = new ArrayList<>();

	public abstract int getCount();

	public abstract boolean isViewFromObject(View view, Object object);

	public void startUpdate(ViewGroup container) {
	}

	public Object instantiateItem(ViewGroup container, int position) {
		throw new UnsupportedOperationException("Required method instantiateItem was not overridden");
	}

	public void destroyItem(ViewGroup container, int position, Object object) {
		throw new UnsupportedOperationException("Required method destroyItem was not overridden");
	}

	public void setPrimaryItem(ViewGroup container, int position, Object object) {
	}

	public void finishUpdate(ViewGroup container) {
	}

	public int getItemPosition(Object object) {
		return POSITION_UNCHANGED;
	}

	public void notifyDataSetChanged() {
		for (int i = observers.size() - 1; i >= 0; i--) {
			observers.get(i).onChanged();
		}
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		// Null, duplicate and never-registered observers pass silently here, while the real
		// class's DataSetObservable throws.
		observers.add(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		observers.remove(observer);
	}
}
