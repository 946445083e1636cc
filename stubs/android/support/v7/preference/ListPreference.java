// Stand-in for the Android support library's v7 ListPreference: wraps a framework
// android.preference.ListPreference (its dialog, its stored value); getEntry is the shown text of
// the stored value.
package android.support.v7.preference;

public class ListPreference extends Preference {
	ListPreference(android.preference.ListPreference preference) {
		super(preference);
	}

	public CharSequence getEntry() {
		return ((android.preference.ListPreference) preference).getEntry();
	}
}
