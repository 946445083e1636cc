/*
 * Interstitial helper for the AppBrain SDK, built on InterstitialHelperBase. initSdk must run
 * first, because loadAd refuses to work until the static flag is set; it then preloads an ad with
 * this object as its listener. The helper is ready only when it holds an instance and adReady is
 * true, and only onAdLoaded sets that flag. Load failure, clearAd and releaseAd drop both the
 * instance and the flag, while dismissal clears only the flag. Loads and shows are both blocked
 * while AdNetworkConfig reports the network disabled.
 */
package com.mivorio.dev603083.app835516;

import android.app.Activity;
import android.content.Context;

import com.appbrain.AppBrain;
import com.appbrain.InterstitialBuilder;
import com.appbrain.InterstitialListener;

public final class AppBrainInterstitialHelper extends InterstitialHelperBase
  implements InterstitialListener
{
  /**
   * Static, so AppBrain.init runs at most once per process, not once per helper.
   */
  private static boolean sdkInitialized;
  private InterstitialBuilder adInstance;
  private boolean adReady;

  protected final boolean isNetworkEnabled()
  {
    return AdNetworkConfig.getInstance().isEnabled("appbrain");
  }

  protected final int getProviderKind()
  {
    return AdProviderKind.SDK_PROVIDER;
  }

  static void initSdk(Context context)
  {
    if (!sdkInitialized)
    {
      AppBrain.init(context);
      sdkInitialized = true;
    }
  }

  /**
   * Returns true once preload yields a builder, even before the ad has loaded. adReady is reset
   * first so a ready flag left over from an earlier ad cannot carry over to this one.
   */
  protected final boolean loadAd(Activity activity)
  {
    boolean result = false;
    if ((sdkInitialized) && (activity != null) && (isNetworkEnabled()))
    {
      adReady = false;
      adInstance = InterstitialBuilder.create().setListener(this).preload(activity);
      if (adInstance != null)
        result = true;
    }
    return result;
  }

  protected final boolean isAdReady(Context context)
  {
    return (this.adInstance != null) && (this.adReady);
  }

  protected final boolean showAd(Activity activity)
  {
    boolean result;
    // Requires both an instance and the ready flag, which only onAdLoaded() sets.
    if ((isNetworkEnabled()) && (this.adInstance != null) && (this.adReady))
    {
      result = this.adInstance.show(activity);
      // Shown is reported only when the SDK's show call returns true; a false result is passed
      // back to the caller with no notification.
      if (result)
        notifyAdShown(activity);
    }
    else
    {
      result = false;
    }
    return result;
  }

  protected final void clearAd()
  {
    this.adInstance = null;
    this.adReady = false;
  }

  public final void onAdFailedToLoad(InterstitialError error)
  {
    this.adReady = false;
    this.adInstance = null;
    notifyLoadFailed();
  }

  /**
   * Reports dismissal, then completion. The instance is kept, but isAdReady stays false until
   * onAdLoaded() runs again.
   */
  public final void onDismissed(boolean wasClicked)
  {
    notifyDismissed();
    notifyCompleted();
    this.adReady = false;
  }

  public final void onAdLoaded()
  {
    this.adReady = true;
  }

  public final void onPresented()
  {
  }

  public final void onClick()
  {
  }

  protected final void releaseAd(Activity activity)
  {
    if (this.adInstance != null)
    {
      this.adInstance = null;
      this.adReady = false;
    }
  }

  public final String getNetworkName()
  {
    return "appbrain";
  }
}
