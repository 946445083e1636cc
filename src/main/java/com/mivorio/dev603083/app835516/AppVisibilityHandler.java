package com.mivorio.dev603083.app835516;

import android.content.Context;
import android.util.Log;

/**
 * Keeps track of whether the app has a started screen (foreground) or none (background).
 */
final class AppVisibilityHandler {
	private static final String TAG = "AppVisibilityHandler";

	private static boolean inForeground;

	private AppVisibilityHandler() {
	}

	static boolean isInForeground() {
		return inForeground;
	}

	static void onEnterForeground() {
		inForeground = true;
		Log.d(TAG, "app entered the foreground");
	}

	static void onEnterBackground(Context context) {
		inForeground = false;
		Log.d(TAG, "app entered the background");
	}
}
