// Stand-in for the AppBrain ad SDK's InterstitialBuilder. Ad services are not rebuilt and nothing
// is fetched: preloading reports the ad loaded (onAdLoaded, posted on the main looper); showing a
// loaded ad shows nothing visible, returns true and then reports it presented (onPresented) and
// dismissed, not clicked (onDismissed(false)), each posted on the main looper as the SDK's
// callbacks would arrive.
package com.appbrain;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialBuilder {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private InterstitialListener listener;
	private boolean loaded;

	private InterstitialBuilder() {
	}

	public static InterstitialBuilder create() {
		return new InterstitialBuilder();
	}

	public InterstitialBuilder setListener(InterstitialListener listener) {
		this.listener = listener;
		return this;
	}

	public InterstitialBuilder preload(Context context) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				loaded = true;
				if (listener != null) {
					listener.onAdLoaded();
				}
			}
		});
		return this;
	}

	public boolean show(Context context) {
		if (!loaded) {
			return false;
		}
		loaded = false;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onPresented();
				}
			}
		});
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onDismissed(false);
				}
			}
		});
		return true;
	}
}
