// Stand-in for the Android support library's v7 Preference: wraps a framework
// android.preference.Preference.
package android.support.v7.preference;

public class Preference {
	final android.preference.Preference preference;

	Preference(android.preference.Preference preference) {
		this.preference = preference;
	}

	public void setSummary(CharSequence summary) {
		preference.setSummary(summary);
	}

	/** The support wrapper of the kind matching the framework preference (null for null). */
	static Preference wrap(android.preference.Preference preference) {
		if (preference == null) {
			return null;
		}
		if (preference instanceof android.preference.ListPreference) {
			return new ListPreference((android.preference.ListPreference) preference);
		}
		if (preference instanceof android.preference.PreferenceScreen) {
			return new PreferenceScreen((android.preference.PreferenceScreen) preference);
		}
		return new Preference(preference);
	}
}
