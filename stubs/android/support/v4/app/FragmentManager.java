// Stand-in for the Android support library's FragmentManager: wraps the activity's framework
// android.app.FragmentManager.
package android.support.v4.app;

public class FragmentManager {
	final android.app.FragmentManager fragmentManager;

	FragmentManager(android.app.FragmentManager fragmentManager) {
		this.fragmentManager = fragmentManager;
	}

	public FragmentTransaction beginTransaction() {
		return new FragmentTransaction(fragmentManager.beginTransaction());
	}
}
