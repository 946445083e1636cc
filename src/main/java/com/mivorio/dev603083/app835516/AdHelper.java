/*
 * Keeps static arrays of network helpers, filled by initialize, and passes every ad request
 * through them in array order. loadBannerAdForPlacement fills a layout with the first helper that
 * attaches an ad and preloads interstitials. runAfterInterstitial shows the first ready one, and
 * onActivityStop releases them. interstitialCount, raised by onInterstitialShown and cleared by
 * resetInterstitialCount, caps how many are shown. Before initialize runs, both arrays are empty,
 * so no ad is attached and every task runs at once.
 */
package com.mivorio.dev603083.app835516;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The screens' one entry to ads: content (banner) ads in a screen's contentAdLayout, and
 * interstitials shown before a screen opens another one.
 */
final class AdHelper {
	// Interstitials shown between two resetInterstitialCount() calls.
	private static final int MAX_INTERSTITIALS = 1;

	/**
	 * Empty until initialize runs, so calls made earlier find no helper and do nothing.
	 */
	private static InterstitialHelperBase[] interstitialHelpers = new InterstitialHelperBase[0];
	private static AdViewHelperBase[] adViewHelpers = new AdViewHelperBase[0];
	private static int interstitialCount;

	private AdHelper() {
	}

	/**
	 * Creates the network helpers (in the order they are tried) and starts the SDKs of the
	 * networks that are on.
	 */
	static void initialize(Context context) {
		// The order matters: loadInterstitial and runAfterInterstitial walk this array front to
		// back, and the first ready helper is shown.
		interstitialHelpers = new InterstitialHelperBase[] {
				new AppLovinInterstitialHelper(context.getString(R.string.applovin_app_key)),
				new AppBrainInterstitialHelper(),
				new NoOpInterstitialHelper(),
				new NoOpInterstitialHelperTwo(),
				new NoOpInterstitialHelperThree()
		};
		adViewHelpers = new AdViewHelperBase[] {
				new StubBannerAdHelper(),
				new StubNativeAdHelper(),
				new StubMediaAdHelper(),
				new StubVideoAdHelper()
		};
		// Calling initialize again also resets the cap.
		interstitialCount = 0;

		AdNetworkConfig config = AdNetworkConfig.getInstance();
		if (config.isEnabled("applovin")) {
			AppLovinInterstitialHelper.initSdk(context);
			AppLovinInterstitialHelper.setPrivacyConsent(context, context.getResources().getBoolean(R.bool.ad_user_consent));
		}
		if (config.isEnabled("appbrain")) {
			AppBrainInterstitialHelper.initSdk(context);
		}
	}

	/**
	 * A shortcut for the CONTENT placement with suppressAdMob false.
	 */
	static void loadBannerAdForPlacement(Activity activity, LinearLayout layout) {
		loadBannerAdForPlacement(activity, layout, AdSettings.AdPlacement.CONTENT, false);
	}

	/**
	 * Puts a content ad into the layout (which may be null) and has an interstitial loaded for
	 * the screen's next runAfterInterstitial. No AdMob provider is built, so suppressAdMob
	 * changes nothing.
	 */
	static void loadBannerAdForPlacement(Activity activity, LinearLayout layout, AdSettings.AdPlacement placement, boolean suppressAdMob) {
		if (layout != null) {
			boolean attached = false;
			for (AdViewHelperBase helper : adViewHelpers) {
				if (helper.isAvailable() && helper.attachAd(activity, layout, helper.getAdViewKind())) {
					attached = true;
					break;
				}
			}
			// The layout is hidden when no helper attached anything, so an empty slot takes no
			// space on screen.
			layout.setVisibility(attached ? View.VISIBLE : View.GONE);
		}
		// Runs even when the layout is null, so the preload happens for every screen that calls
		// this.
		loadInterstitial(activity);
	}

	private static void loadInterstitial(Activity activity) {
		for (InterstitialHelperBase helper : interstitialHelpers) {
			// Only enabled networks load, and an ad that is already ready is kept rather than
			// loaded again.
			if (helper.isNetworkEnabled() && !helper.isAdReady(activity)) {
				helper.loadAd(activity);
			}
		}
	}

	/**
	 * Shows an interstitial when one is ready (at most MAX_INTERSTITIALS until the count is reset)
	 * and runs the task once it is over; with no ad the task runs at once.
	 */
	static void runAfterInterstitial(Activity activity, Runnable task) {
		// Once the cap is reached no helper is asked and the task runs at once. With
		// MAX_INTERSTITIALS 1, once onInterstitialShown has counted the first ad, a second call
		// before a reset skips the ad.
		if (interstitialCount < MAX_INTERSTITIALS) {
			for (InterstitialHelperBase helper : interstitialHelpers) {
				// When showAdThen returns true this method returns without running the task,
				// leaving that to the helper. When it returns false, the next helper is tried.
				if (helper.isAdReady(activity) && helper.showAdThen(activity, task)) {
					return;
				}
			}
		}
		task.run();
	}

	static void onInterstitialShown() {
		// Counts toward MAX_INTERSTITIALS; runAfterInterstitial reads the count but never raises
		// it itself.
		interstitialCount++;
	}

	/**
	 * Lets interstitials be shown again (called when a list screen restarts).
	 */
	static void resetInterstitialCount() {
		interstitialCount = 0;
	}

	/**
	 * Releases the interstitials loaded for a screen that stops.
	 */
	static void onActivityStop(Activity activity) {
		for (InterstitialHelperBase helper : interstitialHelpers) {
			helper.releaseAd(activity);
		}
	}
}
