// Stand-in for the Android support library's ContextCompat: each member hands on to the framework
// Context's own method.
package android.support.v4.content;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class ContextCompat {
	protected ContextCompat() {
	}

	public static int checkSelfPermission(Context context, String permission) {
		return context.checkSelfPermission(permission);
	}

	/**
	 * Needs API 26 here; below that the library falls back to startService.
	 */
	public static ComponentName startForegroundService(Context context, Intent intent) {
		return context.startForegroundService(intent);
	}
}
