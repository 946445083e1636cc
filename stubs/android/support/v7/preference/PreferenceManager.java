// Stand-in for the Android support library's v7 PreferenceManager: the preference fragment's
// manager, handing on to the framework preference machinery. mPreferenceScreen is the current
// PreferenceScreen; inflateFromResource inflates the given preferences XML into the framework
// fragment's screen and returns that screen (rootPreferences itself when it is that screen). The
// XML uses the framework preference tags (PreferenceScreen, ListPreference), which the framework
// inflater builds.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {
	public PreferenceScreen mPreferenceScreen;
	private final android.preference.PreferenceFragment fragment;

	PreferenceManager(android.preference.PreferenceFragment fragment) {
		this.fragment = fragment;
	}

	public static SharedPreferences getDefaultSharedPreferences(Context context) {
		return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
	}

	public PreferenceScreen getPreferenceScreen() {
		return mPreferenceScreen;
	}

	/**
	 * Ignores context and adds to the fragment's current framework screen, so repeated calls
	 * merge; the real one builds a fresh screen when rootPreferences is null.
	 */
	public PreferenceScreen inflateFromResource(Context context, int resId, PreferenceScreen rootPreferences) {
		fragment.addPreferencesFromResource(resId);
		android.preference.PreferenceScreen inflated = fragment.getPreferenceScreen();
		if (rootPreferences != null && rootPreferences.screen() == inflated) {
			return rootPreferences;
		}
		return new PreferenceScreen(inflated);
	}
}
