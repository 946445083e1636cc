// Stand-in for the AppBrain ad SDK's entry class: init(Context). Ad services are not rebuilt, so
// initialising does nothing.
package com.appbrain;

import android.content.Context;

public final class AppBrain {
	private AppBrain() {
	}

	public static void init(Context context) {
	}
}
