// Stand-in for the AppLovin ad SDK's interstitial dialog: showing an ad shows nothing visible;
// the display listener is told the ad was displayed and then hidden, each posted on the main
// looper as the SDK's callbacks would arrive. Ads arrive through the ad service's loadNextAd, so
// the dialog's own load listener is never called.
package com.applovin.adview;

import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;

public final class AppLovinInterstitialAdDialog {
	private AppLovinAdDisplayListener displayListener;

	AppLovinInterstitialAdDialog() {
	}

	public void setAdLoadListener(AppLovinAdLoadListener listener) {
	}

	public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
		displayListener = listener;
	}

	/**
	 * No ad appears and adHidden follows adDisplayed at once, with no user action; with no display
	 * listener set nothing happens at all, while AppLovin would still show the ad.
	 */
	public void showAndRender(final AppLovinAd ad) {
		final AppLovinAdDisplayListener listener = displayListener;
		if (listener == null) {
			return;
		}
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.adDisplayed(ad);
			}
		});
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.adHidden(ad);
			}
		});
	}
}
