/*
 * An AdSlot that does nothing: it reports itself as disabled, never asks to display, declines
 * every view by returning false, and sorts with order zero.
 */
package com.mivorio.dev603083.app835516;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NullAdSlot extends AdSlot {

	@Override
	protected final boolean isEnabled() {
		return false;
	}

	@Override
	protected final boolean shouldDisplay(Activity activity, View view) {
		return false;
	}

	@Override
	public final boolean handleView(Activity activity, ViewGroup container, int typeOfView) {
		return false;
	}

	@Override
	protected final int getOrder() {
		return 0;
	}

}
