/*
 * Turns each row of a cursor into a fragment page. The pager's instantiateItem and destroyItem
 * calls only queue adds and removes on one shared transaction, which finishUpdate commits at once
 * and then clears, so a whole round of page changes lands together. setPrimaryItem tracks the
 * fragment being shown and moves menu visibility to it. swapCursor together with getItemPosition
 * makes every page be built again.
 */
package com.mivorio.dev603083.app835516;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pager adapter with one fragment per cursor row, made by createFragment with the cursor moved
 * to that row. Fragments are added to the pager as pages come into reach and removed as they
 * leave it; a new cursor rebuilds every page. Only the current page's fragment shows its menu.
 */
public abstract class CursorFragmentPagerAdapter extends PagerAdapter {
	private final FragmentManager fragmentManager;
	private FragmentTransaction transaction;
	private Fragment primaryItem;
	private Cursor cursor;

	public CursorFragmentPagerAdapter(Context context, FragmentManager fm) {
		this.fragmentManager = fm;
	}

	/**
	 * Returns the page for the row the cursor is at.
	 */
	public abstract Fragment createFragment(Cursor data);

	public Cursor getCursor() {
		return cursor;
	}

	/**
	 * Shows the rows of the given cursor (null shows none). The cursor's owner (a loader) closes
	 * the old one.
	 */
	public void swapCursor(Cursor newCursor) {
		if (newCursor == cursor) return;
		cursor = newCursor;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return cursor == null ? 0 : cursor.getCount();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// This moves the shared cursor, so createFragment must read what it needs during the call;
		// the cursor's position changes as other pages are made.
		cursor.moveToPosition(position);
		Fragment fragment = createFragment(cursor);
		// Pages start with their menu hidden; setPrimaryItem shows it for the current page only.
		fragment.setMenuVisibility(false);
		if (transaction == null) transaction = fragmentManager.beginTransaction();
		transaction.add(container.getId(), fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (object == primaryItem) primaryItem = null;
		if (transaction == null) transaction = fragmentManager.beginTransaction();
		transaction.remove((Fragment) object);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (fragment != primaryItem) {
			if (primaryItem != null) primaryItem.setMenuVisibility(false);
			if (fragment != null) fragment.setMenuVisibility(true);
			primaryItem = fragment;
		}
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (transaction != null) {
			// Committing now, rather than scheduling the commit, gives the fragments their views
			// before the pager calls isViewFromObject. State loss is allowed so that a commit
			// after the activity has saved its state does not throw.
			transaction.commitNowAllowingStateLoss();
			transaction = null;
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}

	/**
	 * Every page is made again after a swap, since rows may have moved.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
