// Stand-in for the Android support library's MenuItemCompat under its obfuscated name "g": the
// same static members (b = expandActionView, a = collapseActionView), inherited.
package android.support.v4.view;

public class g extends MenuItemCompat {
	protected g() {
	}
}
