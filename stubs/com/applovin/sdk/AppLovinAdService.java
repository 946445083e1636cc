// Stand-in for the AppLovin ad SDK's ad service: loadNextAd delivers a stand-in ad to the load
// listener, posted on the main looper as the SDK's callback would arrive. No network.
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

public final class AppLovinAdService {
	AppLovinAdService() {
	}

	/**
	 * Always succeeds: the size is ignored and failedToReceiveAd is never called.
	 */
	public void loadNextAd(final AppLovinAdSize size, final AppLovinAdLoadListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.adReceived(new AppLovinAd());
			}
		});
	}
}
