// Stand-in for the Android support library's FragmentStatePagerAdapter: shows each page as the
// Fragment that getItem(position) returns, added to the pager (as container) through the support
// FragmentManager's framework manager and removed again when the pager drops the page. Saved
// fragment state of dropped pages is not kept.
package android.support.v4.app;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {
	private final android.app.FragmentManager fragmentManager;
	private final ArrayList<Fragment> fragments = new ArrayList<>();
	private android.app.FragmentTransaction currentTransaction;
	private Fragment currentPrimaryItem;

	public FragmentStatePagerAdapter(FragmentManager fm) {
		fragmentManager = fm.fragmentManager;
	}

	public abstract Fragment getItem(int position);

	@Override
	public void startUpdate(ViewGroup container) {
		if (container.getId() == View.NO_ID) {
			throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (fragments.size() > position) {
			Fragment existing = fragments.get(position);
			if (existing != null) {
				return existing;
			}
		}
		if (currentTransaction == null) {
			currentTransaction = fragmentManager.beginTransaction();
		}
		Fragment fragment = getItem(position);
		while (fragments.size() <= position) {
			fragments.add(null);
		}
		fragment.setMenuVisibility(false);
		fragment.setUserVisibleHint(false);
		fragments.set(position, fragment);
		currentTransaction.add(container.getId(), fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (currentTransaction == null) {
			currentTransaction = fragmentManager.beginTransaction();
		}
		if (position < fragments.size() && fragments.get(position) == fragment) {
			fragments.set(position, null);
		}
		currentTransaction.remove(fragment);
		if (fragment == currentPrimaryItem) {
			currentPrimaryItem = null;
		}
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (fragment != currentPrimaryItem) {
			if (currentPrimaryItem != null) {
				currentPrimaryItem.setMenuVisibility(false);
				currentPrimaryItem.setUserVisibleHint(false);
			}
			if (fragment != null) {
				fragment.setMenuVisibility(true);
				fragment.setUserVisibleHint(true);
			}
			currentPrimaryItem = fragment;
		}
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (currentTransaction != null) {
			currentTransaction.commitNowAllowingStateLoss();
			currentTransaction = null;
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}
}
