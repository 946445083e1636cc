/*
 * Checks the options menu on Audio619696 and Podcast39749 as built by Robolectric. setUp runs
 * Launch.device() so the screens' service binds are answered. The home screen has no preferences
 * item, and its about item opens a dialog whose message contains "1.0". On the podcast screen, the
 * preferences item starts PodcastPreferences, and Up starts Audio619696 and finishes the screen.
 */
package com.mivorio.dev603083.app835516;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The options menu's common items and Up, on the screens as the launcher opens them. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest
{
	@Before
	public void setUp() throws Exception
	{
		// The returned Device is not kept, because the binders it registers stay on the shadow
		// application for the rest of the test.
		Launch.device();
	}

	@Test
	public void homeShowsAboutButNoPreferences()
	{
		Activity home = Robolectric.buildActivity(Audio619696.class).setup().get();
		// Idling the main looper runs work the screen posted during setup before its menu is
		// inspected.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(home).getOptionsMenu().findItem(R.id.preferences));

		assertTrue(home.onOptionsItemSelected(new RoboMenuItem(R.id.about)));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(about);
		assertTrue(((TextView) about.findViewById(android.R.id.message)).getText().toString().contains("1.0"));
	}

	@Test
	public void podcastOpensPreferencesAndGoesUpToHome()
	{
		Activity podcast = Robolectric.buildActivity(Podcast39749.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(shadowOf(podcast).getOptionsMenu().findItem(R.id.preferences));

		podcast.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
		// nextStarted skips started intents that have no component, so the first explicit start is
		// the one compared.
		assertEquals(PodcastPreferences.class.getName(), nextStarted(podcast).getComponent().getClassName());

		podcast.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(Audio619696.class.getName(), nextStarted(podcast).getComponent().getClassName());
		assertTrue(podcast.isFinishing());
	}

	private static Intent nextStarted(Activity activity)
	{
		Intent intent;
		do
		{
			intent = shadowOf(activity).getNextStartedActivity();
		}
		while (intent != null && intent.getComponent() == null);
		return intent;
	}
}
