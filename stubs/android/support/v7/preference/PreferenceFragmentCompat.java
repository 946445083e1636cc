// Stand-in for the Android support library's v7 PreferenceFragmentCompat: the framework's own
// android.preference.PreferenceFragment does the work (the list, the dialogs, storing the values
// in the default SharedPreferences). The code reaches the support class's fields by their names:
//   mPreferenceManager  the support PreferenceManager, which holds the current PreferenceScreen
//   mStyledContext      the context preferences are inflated with; here the activity
//   mHavePrefs          preferences are present
//   mInitDone           the view is ready to show them
//   mHandler            message 1 binds the current preference screen to the list
// The framework base class already owns getPreferenceScreen and getPreferenceManager (with the
// framework's types), so the support screen is read through mPreferenceManager, and
// findPreference(String) gives the support Preference beside the framework's
// findPreference(CharSequence).
// The placing transaction (support FragmentTransaction) takes any android.app.Fragment, so this
// framework fragment is placed like a support one.
package android.support.v7.preference;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class PreferenceFragmentCompat extends android.preference.PreferenceFragment {
	private static final int MSG_BIND_PREFERENCES = 1;

	public PreferenceManager mPreferenceManager;
	public Context mStyledContext;
	public boolean mHavePrefs;
	public boolean mInitDone;
	public final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_BIND_PREFERENCES) {
				bindPreferences();
			}
		}
	};

	public PreferenceFragmentCompat() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity itself, with no preferenceTheme applied; the real fragment wraps it in a
		// ContextThemeWrapper of that theme and throws when the theme lacks it.
		mStyledContext = getActivity();
		mPreferenceManager = new PreferenceManager(this);
		// No caller places a preference sub-screen, so there is no root key.
		onCreatePreferences(savedInstanceState, null);
	}

	/** Called from onCreate to supply the preferences. */
	public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (mHavePrefs) {
			bindPreferences();
		}
		mInitDone = true;
	}

	@Override
	public void onDestroyView() {
		mHandler.removeMessages(MSG_BIND_PREFERENCES);
		super.onDestroyView();
	}

	public Preference findPreference(String key) {
		PreferenceScreen screen = currentScreen();
		return screen == null ? null : screen.findPreference(key);
	}

	private PreferenceScreen currentScreen() {
		return mPreferenceManager == null ? null : mPreferenceManager.getPreferenceScreen();
	}

	private void bindPreferences() {
		PreferenceScreen screen = currentScreen();
		if (screen != null) {
			// The framework fragment shows the screen in its list (nothing changes when it
			// already shows this one).
			setPreferenceScreen(screen.screen());
		}
	}
}
