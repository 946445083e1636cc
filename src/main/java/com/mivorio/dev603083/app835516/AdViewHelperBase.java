/*
 * The abstract contract that AdHelper walks in order. It skips helpers whose isAvailable is false
 * and passes each helper's own getAdViewKind back into attachAd.
 */
package com.mivorio.dev603083.app835516;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * A provider of in-screen ad views (banner, native, media, video).
 */
public abstract class AdViewHelperBase {
	protected abstract boolean isAvailable();

	protected abstract int getAdViewKind();

	/**
	 * Puts an ad into the container; returns false when nothing was attached.
	 */
	public abstract boolean attachAd(Activity activity, ViewGroup container, int kind);
}
