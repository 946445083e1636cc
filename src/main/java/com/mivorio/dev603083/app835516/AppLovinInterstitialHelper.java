/*
 * Interstitial helper for the AppLovin SDK, built on InterstitialHelperBase. loadAd creates a
 * display dialog and asks the ad service for the next interstitial; this object receives both the
 * load and the display callbacks. adReceived stores the ad, and the helper is ready only when both
 * the dialog and that ad are present. showAd renders the stored ad through the dialog. Hiding the
 * ad, a load failure, clearAd and releaseAd each drop both references, so every show needs a new
 * load.
 */
package com.mivorio.dev603083.app835516;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;

public final class AppLovinInterstitialHelper extends InterstitialHelperBase
  implements AppLovinAdDisplayListener, AppLovinAdLoadListener
{
  private String appKey = null;
  private AppLovinInterstitialAdDialog interstitialDialog;
  private AppLovinAd loadedAd;

  public AppLovinInterstitialHelper(String appKey)
  {
    this.appKey = appKey;
  }

  protected final boolean isNetworkEnabled()
  {
    return AdNetworkConfig.getInstance().isEnabled("applovin");
  }

  protected final int getProviderKind()
  {
    return AdProviderKind.SDK_PROVIDER;
  }

  static void initSdk(Context context)
  {
    if (context != null)
      AppLovinSdk.initializeSdk(context);
  }

  /**
   * Consent is cached in default shared preferences so an unchanged value is not pushed again.
   * Example: with no stored key, the SDK receives the consent and it is stored. With true stored
   * and consent true, nothing happens. With true stored and consent false, false is pushed and
   * stored.
   */
  static void setPrivacyConsent(Context context, boolean consent)
  {
    if (context != null)
    {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      // Only push the consent to the SDK when it differs from the stored value.
      if (!(prefs.contains("applovin_consent")
          && prefs.getBoolean("applovin_consent", true) == consent))
      {
        AppLovinPrivacySettings.setHasUserConsent(consent, context);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("applovin_consent", consent).apply();
      }
    }
  }

  /**
   * Returns true as soon as the dialog exists. The ad itself arrives later through adReceived or
   * failedToReceiveAd, so readiness must be checked separately.
   */
  protected final boolean loadAd(Activity activity)
  {
    boolean result = false;
    if ((activity != null) && (isNetworkEnabled()))
    {
      AppLovinSdk sdk = AppLovinSdk.getInstance(activity);
      this.interstitialDialog = AppLovinInterstitialAd.create(sdk, activity);
      if (this.interstitialDialog != null)
      {
        this.interstitialDialog.setAdLoadListener(this);
        this.interstitialDialog.setAdDisplayListener(this);
        sdk.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, this);
      }
      if (this.interstitialDialog != null)
        result = true;
    }
    return result;
  }

  protected final boolean isAdReady(Context context)
  {
    return (this.interstitialDialog != null) && (this.loadedAd != null);
  }

  /**
   * Returns false whenever the network is disabled or the dialog or ad is missing; only the
   * missing-object cases are logged, naming which reference was null.
   */
  protected final boolean showAd(Activity activity)
  {
    if (isNetworkEnabled())
    {
      if (this.interstitialDialog != null)
      {
        if (this.loadedAd != null)
        {
          notifyAdShown(activity);
          this.interstitialDialog.showAndRender(this.loadedAd);
          return true;
        }
        Log.w("AppLovinInterstitialHelper ", "AppLovin interstitial not shown - loadedAd is null.");
      }
      else
      {
        Log.w("AppLovinInterstitialHelper ", "AppLovin interstitial not shown - mInterstitial is null.");
      }
    }
    return false;
  }

  protected final void clearAd()
  {
    this.interstitialDialog = null;
    this.loadedAd = null;
  }

  public final void adDisplayed(AppLovinAd ad)
  {
  }

  /**
   * Both references are cleared before listeners hear of dismissal and then completion, so
   * isAdReady already reports false during those callbacks.
   */
  public final void adHidden(AppLovinAd ad)
  {
    this.interstitialDialog = null;
    this.loadedAd = null;
    notifyDismissed();
    notifyCompleted();
  }

  public final void adReceived(AppLovinAd ad)
  {
    this.loadedAd = ad;
  }

  public final void failedToReceiveAd(int errorCode)
  {
    this.interstitialDialog = null;
    this.loadedAd = null;
    notifyLoadFailed();
  }

  protected final void releaseAd(Activity activity)
  {
    this.interstitialDialog = null;
    this.loadedAd = null;
  }

  public final String getNetworkName()
  {
    return "applovin";
  }
}
