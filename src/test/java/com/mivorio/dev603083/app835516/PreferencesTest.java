/*
 * Checks that choosing a play mode on the PodcastPreferences screen is stored where
 * getDefaultPlayerType reads it. A fresh screen gives STREAM with the summary "Stream". Tapping
 * the fragment's first list row and then the second entry of the list dialog gives DOWNLOAD and
 * changes the summary to "Download".
 */
package com.mivorio.dev603083.app835516;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	@Test
	public void choosingAPlayModeIsReadBackAsTheDefaultPlayerType() {
		PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		// Runs the work that setup posted to the main looper before the first read.
		shadowOf(Looper.getMainLooper()).idle();
		// Nothing chosen yet: streaming.
		assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayerType(screen));

		PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.podcast_pref_content);
		ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
		assertEquals("Stream", playMode.getSummary().toString());

		// Tap the play-mode row, then "Download" in its list.
		fragment.getListView().performItemClick(null, 0, 0);
		// Idles so that the dialog opened by the click is showing before getLatestDialog fetches
		// it.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Position 1 is the second entry, "Download". The idle after it lets the choice be stored
		// and the summary updated before the asserts run.
		dialog.getListView().performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayerType(screen));
		assertEquals("Download", playMode.getSummary().toString());
	}
}
