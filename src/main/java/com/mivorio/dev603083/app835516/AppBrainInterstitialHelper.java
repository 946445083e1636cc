package com.mivorio.dev603083.app835516;

import android.app.Activity;
import android.content.Context;

import com.appbrain.d_2;
import com.appbrain.g_2;
import com.appbrain.h_2;

public final class AppBrainInterstitialHelper extends InterstitialHelperBase
  implements h_2
{
  /**
   * Static, so d_2.a runs at most once per process, not once per helper.
   */
  private static boolean sdkInitialized;
  private g_2 adInstance;
  private boolean adReady;

  protected final boolean isNetworkEnabled()
  {
    return AdNetworkConfig.getInstance().isEnabled("appbrain");
  }

  protected final int getProviderKind()
  {
    return AdProviderKind.SDK_PROVIDER;
  }

  static void initSdk(Context paramContext)
  {
    if (!sdkInitialized)
    {
      d_2.a(paramContext);
      sdkInitialized = true;
    }
  }

  protected final boolean loadAd(Activity paramActivity)
  {
    boolean result = false;
    // Loading is refused until initSdk has run. The ready flag is reset so it cannot carry over to
    // the new instance.
    if ((sdkInitialized) && (paramActivity != null) && (isNetworkEnabled()))
    {
      adReady = false;
      adInstance = g_2.a().a(this).a(paramActivity);
      if (adInstance != null)
        result = true;
    }
    return result;
  }

  protected final boolean isAdReady(Context paramContext)
  {
    return (this.adInstance != null) && (this.adReady);
  }

  protected final boolean showAd(Activity paramActivity)
  {
    boolean result;
    // Requires both an instance and the ready flag, which only e() sets.
    if ((isNetworkEnabled()) && (this.adInstance != null) && (this.adReady))
    {
      result = this.adInstance.b(paramActivity);
      if (result)
        notifyAdShown((Context) paramActivity);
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

  /**
   * Clears the instance and the flag before reporting the failure, so showAd returns false
   * afterwards.
   */
  public final void a(int paramInt)
  {
    this.adReady = false;
    this.adInstance = null;
    notifyLoadFailed();
  }

  /**
   * Reports dismissal, then completion. The instance is kept, but isAdReady stays false until e()
   * runs again.
   */
  public final void a(boolean paramBoolean)
  {
    notifyDismissed();
    notifyCompleted();
    this.adReady = false;
  }

  public final void e()
  {
    this.adReady = true;
  }

  public final void f()
  {
  }

  public final void g()
  {
  }

  protected final void releaseAd(Activity paramActivity)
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
