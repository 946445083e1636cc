// Stand-in for the Android support library's v7 PreferenceManager: the preference fragment's
// manager, handing on to the framework preference machinery. Obfuscated members used by the code:
//   c_3                     the current PreferenceScreen (mPreferenceScreen)
//   a(Context, PreferenceScreen root)  inflateFromResource with two arguments: the caller gives no
//       resource id, so this inflates the app's preferences XML by the name "preferences"
//       (res/xml/preferences.xml, looked up with getIdentifier) into the framework fragment's
//       screen, and returns that screen (root itself when root is that screen). The XML uses the
//       framework preference tags (PreferenceScreen, ListPreference), which the framework
//       inflater builds.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {
	public PreferenceScreen c_3;
	private final android.preference.PreferenceFragment fragment;

	PreferenceManager(android.preference.PreferenceFragment fragment) {
		this.fragment = fragment;
	}

	public static SharedPreferences getDefaultSharedPreferences(Context context) {
		return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
	}

	public PreferenceScreen a(Context context, PreferenceScreen root) {
		int id = context.getResources().getIdentifier("preferences", "xml", context.getPackageName());
		fragment.addPreferencesFromResource(id);
		android.preference.PreferenceScreen inflated = fragment.getPreferenceScreen();
		if (root != null && root.screen() == inflated) {
			return root;
		}
		return new PreferenceScreen(inflated);
	}
}
