/*
 * Builds the preferences screen from R.xml.preferences by working directly on the preference
 * manager's fields, then keeps each list preference's summary showing its selected entry. The
 * change listener is registered in onResume and removed in onPause, so summaries update only while
 * the fragment is resumed.
 */
package com.mivorio.dev603083.app835516;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// This path needs a preference manager, which exists only after the fragment's own
		// onCreate has run.
		if(this.mPreferenceManager == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		} else {
			// Inflate the preferences, attach them as the current screen and bind them once ready
			PreferenceScreen screen = this.mPreferenceManager.inflateFromResource(mStyledContext, R.xml.preferences, this.mPreferenceManager.getPreferenceScreen());
			PreferenceManager preferenceManager = this.mPreferenceManager;
			boolean screenChanged;
			// When the inflated screen replaces a different one, the old screen is detached first.
			// The same screen is left as it is and counts as no change.
			if(screen != preferenceManager.mPreferenceScreen) {
				if(preferenceManager.mPreferenceScreen != null) {
					preferenceManager.mPreferenceScreen.onDetached();
				}
				preferenceManager.mPreferenceScreen = screen;
				screenChanged = true;
			} else {
				screenChanged = false;
			}

			if(screenChanged && screen != null) {
				mHavePrefs = true;
				// Message 1 is queued only after init is done and only when none is already
				// pending, so repeated calls add no duplicates.
				if(mInitDone && !mHandler.hasMessages(1)) {
					mHandler.obtainMessage(1).sendToTarget();
				}
			}
		}
		// Relies on the XML defining "DEFAULT_PLAY_MODE" as a ListPreference, or the cast fails.
		// This is the same key PodcastPreferences.getDefaultPlayerType reads.
		playModePreference = (ListPreference) this.mPreferenceManager.getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Preference preference = this.findPreference(key);
		// Keys without a matching ListPreference, including a null result from findPreference, are
		// ignored.
		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) preference;
			preference.setSummary(listPreference.getEntry());
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The listener fires only on later changes, so the current entry is copied into the
		// summary here first.
		playModePreference.setSummary(playModePreference.getEntry().toString());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if(prefs != null) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if(prefs != null) {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}
}
