// Stand-in for the AppLovin ad SDK's AppLovinSdk: ad services are not rebuilt. Initialising does
// nothing; the ad service hands out a stand-in ad (see AppLovinAdService). No network.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinSdk {
	private static AppLovinSdk instance;
	private final AppLovinAdService adService = new AppLovinAdService();

	private AppLovinSdk() {
	}

	public static void initializeSdk(Context context) {
	}

	/**
	 * The context is ignored; every caller gets the same instance.
	 */
	public static synchronized AppLovinSdk getInstance(Context context) {
		if (instance == null) {
			instance = new AppLovinSdk();
		}
		return instance;
	}

	public AppLovinAdService getAdService() {
		return adService;
	}
}
