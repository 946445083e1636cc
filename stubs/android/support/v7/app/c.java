// Stand-in for the Android support library's v7 AlertDialog under its obfuscated name "c": its
// builder c.a is the same builder as AlertDialog.Builder (see there for the name mapping).
package android.support.v7.app;

import android.content.Context;

public class c {
	private c() {
	}

	public static class a extends AlertDialog.Builder {
		public a(Context context) {
			super(context);
		}
	}
}
