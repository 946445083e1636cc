// Stand-in for the Android support library's MenuItemCompat (obfuscated twin: g). The code calls
// two members by obfuscated names: b(MenuItem) = expandActionView (shows the refresh item's
// progress view), a(MenuItem) = collapseActionView (hides it). Both hand on to the framework
// MenuItem.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {
	protected MenuItemCompat() {
	}

	public static boolean b(MenuItem item) {
		return item.expandActionView();
	}

	public static boolean a(MenuItem item) {
		return item.collapseActionView();
	}
}
