// Stand-in for the AppBrain ad SDK's interstitial builder (obfuscated com.appbrain.g_2,
// InterstitialBuilder): a() = create, a(h_2) = setListener, a(Context) = preload, b(Context) =
// show. Ad services are not rebuilt and nothing is fetched: preloading reports the ad loaded
// (e(), posted on the main looper); showing a loaded ad shows nothing visible, returns true and
// then reports it presented (f()) and dismissed, not clicked (a(false)), each posted on the main
// looper as the SDK's callbacks would arrive.
package com.appbrain;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class g_2 {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private h_2 listener;
	private boolean loaded;

	private g_2() {
	}

	public static g_2 a() {
		return new g_2();
	}

	public g_2 a(h_2 listener) {
		this.listener = listener;
		return this;
	}

	public g_2 a(Context context) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				loaded = true;
				if (listener != null) {
					listener.e();
				}
			}
		});
		return this;
	}

	public boolean b(Context context) {
		if (!loaded) {
			return false;
		}
		loaded = false;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.f();
				}
			}
		});
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.a(false);
				}
			}
		});
		return true;
	}
}
