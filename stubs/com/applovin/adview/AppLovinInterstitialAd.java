// Stand-in for the AppLovin ad SDK's AppLovinInterstitialAd: creates the interstitial dialog
// stand-in.
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinSdk;

/**
 * Both arguments are ignored here, while AppLovin's create ties the dialog to the given SDK
 * instance and context.
 */
public final class AppLovinInterstitialAd {
	private AppLovinInterstitialAd() {
	}

	public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context context) {
		return new AppLovinInterstitialAdDialog();
	}
}
