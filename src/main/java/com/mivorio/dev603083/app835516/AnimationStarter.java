/*
 * Starts a stored Animation on a view when run, but does nothing if the view has been collected,
 * the animation is null, or the view is GONE.
 */
package com.mivorio.dev603083.app835516;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable
{
  private final Animation mAnimation;
  /**
   * Held weakly, so a pending runnable does not keep the view alive.
   */
  private final WeakReference<View> mViewRef;

  public AnimationStarter(View view, Animation animation)
  {
    this.mViewRef = new WeakReference<>(view);
    this.mAnimation = animation;
  }

  public final void run()
  {
    View view = this.mViewRef.get();
    if ((view != null) && (this.mAnimation != null))
    {
      // A gone view skips the animation.
      if (view.getVisibility() == View.GONE)
        return;
      view.startAnimation(this.mAnimation);
    }
  }
}
