/*
 * An abstract contract only: a subclass says whether it is enabled, whether to show for a given
 * view, and its order, and handleView reports whether it filled the container.
 */
package com.mivorio.dev603083.app835516;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A place that can put an ad view into a screen's container.
 */
public abstract class AdSlot {
	protected abstract boolean isEnabled();

	protected abstract boolean shouldDisplay(Activity activity, View view);

	public abstract boolean handleView(Activity activity, ViewGroup container, int typeOfView);

	protected abstract int getOrder();
}
