/*
 * A single shared instance answers isEnabled by reading a boolean resource through
 * MivorioApplication's context on every call, so that context has to be available first. Any name
 * other than "applovin" or "appbrain" is reported as off.
 */
package com.mivorio.dev603083.app835516;

import android.content.res.Resources;

/**
 * Which ad networks are on. The setting is a resource (res/values/ads.xml).
 */
final class AdNetworkConfig {
	private static final AdNetworkConfig instance = new AdNetworkConfig();

	private AdNetworkConfig() {
	}

	static AdNetworkConfig getInstance() {
		return instance;
	}

	boolean isEnabled(String networkName) {
		Resources resources = MivorioApplication.getAppContext().getResources();
		if ("applovin".equals(networkName)) {
			return resources.getBoolean(R.bool.ad_network_applovin_enabled);
		} else if ("appbrain".equals(networkName)) {
			return resources.getBoolean(R.bool.ad_network_appbrain_enabled);
		}
		return false;
	}
}
