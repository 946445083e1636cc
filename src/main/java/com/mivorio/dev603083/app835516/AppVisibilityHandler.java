/*
 * Both hooks only write a debug log entry under the tag AppVisibilityHandler and keep no state, so
 * calling them in any order changes nothing else.
 */
package com.mivorio.dev603083.app835516;

import android.content.Context;
import android.util.Log;

/**
 * Told when the app gets a started screen (foreground) or has none left (background).
 */
final class AppVisibilityHandler {
	private static final String TAG = "AppVisibilityHandler";

	private AppVisibilityHandler() {
	}

	static void onEnterForeground() {
		Log.d(TAG, "app entered the foreground");
	}

	static void onEnterBackground(Context context) {
		Log.d(TAG, "app entered the background");
	}
}
