/*
 * Starts, stops and restarts a single preferences screen, then reads the messages logged under
 * AppVisibilityHandler. They must read foreground, background, foreground in that order, so each
 * start and stop of the only screen counts as exactly one change.
 */
package com.mivorio.dev603083.app835516;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void foregroundHookFollowsTheStartedScreens() {
		ActivityController<PodcastPreferences> screen = Robolectric.buildActivity(PodcastPreferences.class).setup();
		screen.pause().stop();
		screen.restart().start();

		List<String> changes = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppVisibilityHandler")) {
			changes.add(item.msg);
		}
		assertEquals("[app entered the foreground, app entered the background, app entered the foreground]", changes.toString());
	}
}
