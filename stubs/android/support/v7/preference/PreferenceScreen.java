// Stand-in for the Android support library's v7 PreferenceScreen: wraps a framework
// android.preference.PreferenceScreen. onDetached has nothing to do here: the framework fragment
// unbinds a screen it replaces.
package android.support.v7.preference;

public class PreferenceScreen extends Preference {
	PreferenceScreen(android.preference.PreferenceScreen screen) {
		super(screen);
	}

	android.preference.PreferenceScreen screen() {
		return (android.preference.PreferenceScreen) preference;
	}

	public Preference findPreference(CharSequence key) {
		// Each call gives a new wrapper, unlike the real screen's one object.
		return key == null ? null : wrap(screen().findPreference(key));
	}

	public void onDetached() {
	}
}
