/*
 * Holds a screen and an intent so that starting it can wait. Each run() starts the intent from the
 * held screen, so that screen is the one doing the launch when it finally runs.
 */
package com.mivorio.dev603083.app835516;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a screen when run; AdHelper.runAfterInterstitial runs it once the interstitial is over.
 */
final class ActivityStarter implements Runnable {
	private final Activity activity;
	private final Intent intent;

	ActivityStarter(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		activity.startActivity(intent);
	}
}
