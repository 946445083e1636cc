// Stand-in for the Android support library's MultiDex: nothing is split into secondary dex
// files here, so install does nothing.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {
	private MultiDex() {
	}

	/**
	 * The library's install adds secondary dex files on runtimes before API 21.
	 */
	public static void install(Context context) {
	}
}
