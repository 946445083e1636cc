// Stand-in for the AppLovin ad SDK's AppLovinPrivacySettings: no ad service is rebuilt, so the
// consent has nothing to reach and setting it does nothing.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinPrivacySettings {
	private AppLovinPrivacySettings() {
	}

	public static void setHasUserConsent(boolean consent, Context context) {
	}
}
