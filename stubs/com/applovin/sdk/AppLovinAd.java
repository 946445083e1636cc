// Stand-in for the AppLovin ad SDK's AppLovinAd: a loaded ad, here with no content.
package com.applovin.sdk;

public final class AppLovinAd {
	AppLovinAd() {
	}
}
