// Stand-in for the Android support library's MenuItemCompat: expandActionView (shows the refresh
// item's progress view) and collapseActionView (hides it) hand on to the framework MenuItem.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {
	private MenuItemCompat() {
	}

	public static boolean expandActionView(MenuItem item) {
		return item.expandActionView();
	}

	public static boolean collapseActionView(MenuItem item) {
		return item.collapseActionView();
	}
}
