package com.mivorio.dev603083.app835516;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void foregroundHookFollowsTheStartedScreens() {
		ActivityController<PodcastPreferences> screen = Robolectric.buildActivity(PodcastPreferences.class).setup();
		assertTrue(AppVisibilityHandler.isInForeground());

		screen.pause().stop();
		assertFalse(AppVisibilityHandler.isInForeground());

		screen.restart().start();
		assertTrue(AppVisibilityHandler.isInForeground());
	}
}
