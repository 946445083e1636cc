// Stand-in for the Android support library's FragmentActivity: a plain android.app.Activity that
// hands the support fragment and loader managers on to the framework's own FragmentManager and
// LoaderManager, and routes the retained non-configuration object through
// onRetainCustomNonConfigurationInstance as the support class does.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
	private FragmentManager supportFragmentManager;
	private LoaderManager supportLoaderManager;

	public FragmentManager getSupportFragmentManager() {
		if (supportFragmentManager == null) {
			supportFragmentManager = new FragmentManager(getFragmentManager());
		}
		return supportFragmentManager;
	}

	public LoaderManager getSupportLoaderManager() {
		if (supportLoaderManager == null) {
			supportLoaderManager = new LoaderManager(getLoaderManager());
		}
		return supportLoaderManager;
	}

	/**
	 * Called when the activity is destroyed for a configuration change; the returned object is
	 * kept for the new instance.
	 */
	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	/**
	 * Returns the custom object unwrapped and can be overridden. The library's override is final:
	 * it wraps the object with fragment state and returns it through
	 * getLastCustomNonConfigurationInstance.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return onRetainCustomNonConfigurationInstance();
	}
}
