/*
 * A preference fragment whose final onCreatePreferences adds nothing, so its screen lists no
 * preferences.
 */
package com.mivorio.dev603083.app835516;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat
{
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
	}
}
