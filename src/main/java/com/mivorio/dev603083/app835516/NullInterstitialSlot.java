/*
 * An interstitial AdSlot that does nothing: it stays disabled, never asks to display, returns
 * false for every phase, and reports order zero.
 */
package com.mivorio.dev603083.app835516;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NullInterstitialSlot extends AdSlot {

	@Override
	protected final boolean isEnabled() {
		return false;
	}

	@Override
	protected final boolean shouldDisplay(Activity activity, View view) {
		return false;
	}

	@Override
	public final boolean handleView(Activity activity, ViewGroup container, int phase) {
		return false;
	}

	@Override
	protected final int getOrder() {
		return 0;
	}

}
