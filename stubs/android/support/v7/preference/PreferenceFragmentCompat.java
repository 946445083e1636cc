// Stand-in for the Android support library's v7 PreferenceFragmentCompat: the framework's own
// android.preference.PreferenceFragment does the work (the list, the dialogs, storing the values
// in the default SharedPreferences). The code reaches the support class's internals by their
// obfuscated names:
//   a()         onCreatePreferences, the subclass's hook, called from onCreate
//   a_4         the PreferenceManager (mPreferenceManager)
//   d_3         the context preferences are inflated with (mStyledContext); here the activity
//   b           preferences are present (mHavePrefs)
//   c           the view is ready to show them (mInitDone)
//   e           the handler; message 1 binds the current preference screen to the list
//   b()         getPreferenceScreen
//   a(String)   findPreference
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

	public PreferenceManager a_4;
	public Context d_3;
	public boolean b;
	public boolean c;
	public final Handler e = new Handler(Looper.getMainLooper()) {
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
		d_3 = getActivity();
		a_4 = new PreferenceManager(this);
		a();
	}

	/** Called from onCreate to supply the preferences (onCreatePreferences). */
	public abstract void a();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (b) {
			bindPreferences();
		}
		c = true;
	}

	@Override
	public void onDestroyView() {
		e.removeMessages(MSG_BIND_PREFERENCES);
		super.onDestroyView();
	}

	public PreferenceScreen b() {
		return a_4 == null ? null : a_4.c_3;
	}

	public Preference a(String key) {
		PreferenceScreen screen = b();
		return screen == null ? null : screen.c(key);
	}

	private void bindPreferences() {
		PreferenceScreen screen = b();
		if (screen != null) {
			// The framework fragment shows the screen in its list (nothing changes when it
			// already shows this one).
			setPreferenceScreen(screen.screen());
		}
	}
}
