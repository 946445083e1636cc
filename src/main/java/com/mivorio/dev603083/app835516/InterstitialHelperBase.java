/*
 * Subclasses wrap one interstitial network and do the loading and showing. showAdThen parks a
 * task, and the first later notice of a load failure, dismissal or completion runs it once.
 */
package com.mivorio.dev603083.app835516;

import android.app.Activity;
import android.content.Context;

/**
 * One interstitial ad network. AdHelper loads and shows the ad; the subclass reports back through
 * the notify methods. A task handed over with the show runs once the ad is over: dismissed,
 * completed or failed.
 */
public abstract class InterstitialHelperBase {
	private Runnable pendingTask;

	protected abstract boolean isNetworkEnabled();

	/**
	 * Requests an ad; true means the request was issued.
	 */
	protected abstract boolean loadAd(Activity activity);

	/**
	 * Shows the loaded ad; true means it is shown.
	 */
	protected abstract boolean showAd(Activity activity);

	protected abstract boolean isAdReady(Context context);

	protected void releaseAd(Activity activity) {
	}

	/**
	 * Shows the ad and keeps the task to run when the ad is over. Returns false (and keeps no
	 * task) when the ad could not be shown.
	 */
	final boolean showAdThen(Activity activity, Runnable task) {
		// The task is stored before showAd, so a notify that the subclass fires while still inside
		// showAd already finds it.
		pendingTask = task;
		if (showAd(activity)) {
			return true;
		}
		pendingTask = null;
		return false;
	}

	protected void notifyAdShown(Context context) {
		AdHelper.onInterstitialShown();
	}

	protected void notifyLoadFailed() {
		runPendingTask();
	}

	protected void notifyDismissed() {
		runPendingTask();
	}

	protected void notifyCompleted() {
		runPendingTask();
	}

	private void runPendingTask() {
		Runnable task = pendingTask;
		// The task is cleared before it runs, so a second notify for the same ad, such as
		// completed followed by dismissed, runs nothing.
		pendingTask = null;
		if (task != null) {
			task.run();
		}
	}
}
