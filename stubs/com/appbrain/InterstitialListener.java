// Stand-in for the AppBrain ad SDK's InterstitialListener, the callbacks of an InterstitialBuilder.
package com.appbrain;

public interface InterstitialListener {
	enum InterstitialError {
		NO_FILL,
		ERROR
	}

	void onAdLoaded();

	void onAdFailedToLoad(InterstitialError error);

	void onPresented();

	void onDismissed(boolean wasClicked);

	void onClick();
}
