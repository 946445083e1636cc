package com.mivorio.dev603083.app835516;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AdHelperTest {
	@Test
	public void nextScreenOpensAfterEachInterstitialPath() {
		Activity screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		ShadowActivity shadow = shadowOf(screen);
		// A screen's ad load has both networks' interstitials loaded.
		AdHelper.loadBannerAdForPlacement(screen, null);
		shadowOf(Looper.getMainLooper()).idle();

		// AppLovin's ad is shown; the next screen opens once it is hidden.
		AdHelper.runAfterInterstitial(screen, new ActivityStarter(screen, new Intent("first")));
		assertNull(shadow.getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("first", shadow.getNextStartedActivity().getAction());

		// One interstitial until the count is reset: the next screen opens at once.
		AdHelper.runAfterInterstitial(screen, new ActivityStarter(screen, new Intent("second")));
		assertEquals("second", shadow.getNextStartedActivity().getAction());

		// After a reset AppBrain's ad (still loaded) is shown and dismissed.
		AdHelper.resetInterstitialCount();
		AdHelper.runAfterInterstitial(screen, new ActivityStarter(screen, new Intent("third")));
		assertNull(shadow.getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("third", shadow.getNextStartedActivity().getAction());

		// No ad loaded any more: the next screen opens at once.
		AdHelper.resetInterstitialCount();
		AdHelper.runAfterInterstitial(screen, new ActivityStarter(screen, new Intent("fourth")));
		assertEquals("fourth", shadow.getNextStartedActivity().getAction());
	}
}
