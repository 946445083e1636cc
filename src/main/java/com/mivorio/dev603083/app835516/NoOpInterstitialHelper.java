/*
 * Interstitial helper with no ad network behind it. isNetworkEnabled, loadAd, showAd and isAdReady
 * each return false, clearAd does nothing, and getProviderKind reports STUB_PROVIDER, so no ad
 * ever loads or shows through it.
 */
package com.mivorio.dev603083.app835516;

import android.app.Activity;
import android.content.Context;

public final class NoOpInterstitialHelper extends InterstitialHelperBase {
  protected final boolean isNetworkEnabled() {
    return false;
  }

  protected final int getProviderKind() {
    return AdProviderKind.STUB_PROVIDER;
  }

  protected final boolean loadAd(Activity paramActivity) {
    return false;
  }

  protected final boolean showAd(Activity paramActivity) {
    return false;
  }

  protected final void clearAd() {
  }

  protected final boolean isAdReady(Context paramContext) {
    return false;
  }
}
