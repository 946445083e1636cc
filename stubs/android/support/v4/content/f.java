// Stand-in for the Android support library's LocalBroadcastManager under its obfuscated name
// "f": a(Context) = getInstance, a(Intent) = sendBroadcast. Both names reach the one
// LocalBroadcastManager instance, which does the work.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public abstract class f {
	f() {
	}

	public static f a(Context context) {
		return LocalBroadcastManager.getInstance(context);
	}

	public abstract boolean a(Intent intent);
}
