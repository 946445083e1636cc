/*
 * Ad view helper that offers nothing. isAvailable, attachAd and prepareAdView all return false and
 * getAdViewKind returns 0, so it never attaches a view.
 */
package com.mivorio.dev603083.app835516;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class StubVideoAdHelper extends AdViewHelperBase {
  protected final boolean isAvailable() {
    return false;
  }

  protected final int getAdViewKind() {
    return 0;
  }

  public final boolean attachAd(Activity paramActivity, ViewGroup paramViewGroup, int paramInt) {
    return false;
  }

  protected final boolean prepareAdView(Activity paramActivity, View paramView) {
    return false;
  }
}
