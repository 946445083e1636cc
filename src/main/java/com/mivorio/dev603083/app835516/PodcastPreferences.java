/*
 * Shows the preferences fragment inside this activity's own layout with a toolbar, and offers a
 * static lookup of the default player type stored by that screen. Pressing the home button closes
 * the activity, and stopping it notifies AdHelper.
 */
package com.mivorio.dev603083.app835516;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
	protected Toolbar toolbar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.podcast_preferences_layout);


		// Display the fragment as the main content
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
				.commit();


        // The toolbar is optional in the layout, so it becomes the support action bar only when it
        // is found.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if(toolbar != null) {
            setSupportActionBar(toolbar);
		}

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
        	actionBar.a();
			actionBar.c(false);
			actionBar.b();
			actionBar.a(true);
			actionBar.b(true);
			actionBar.a(R.string.options_menu_preferences);
		}

	}

	/**
	 * Reads the "DEFAULT_PLAY_MODE" key that the preferences screen writes, falling back to STREAM
	 * when the key is unset. A stored string that names no PlayerType constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	public static PlayerType getDefaultPlayerType(Context context) {
		PlayerType defaultPlayerType = PlayerType.STREAM;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if(prefs != null) {
			defaultPlayerType = PlayerType.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
		}

		return defaultPlayerType;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The method finishes the activity and then still returns whatever the superclass
				// reports for the item.
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();

		AdHelper.onActivityStop(this);
	}

	@Override
	public void onResume() {
		super.onResume();
	}


}
