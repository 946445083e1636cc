// Stand-in for the AppBrain ad SDK's entry class (obfuscated com.appbrain.d_2, AppBrain):
// a(Context) = init. Ad services are not rebuilt, so initialising does nothing.
package com.appbrain;

import android.content.Context;

public final class d_2 {
	private d_2() {
	}

	public static void a(Context context) {
	}
}
