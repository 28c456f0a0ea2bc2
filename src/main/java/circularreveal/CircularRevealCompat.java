package circularreveal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;

import com.google.android.material.circularreveal.CircularRevealWidget;

/**
 * Utilities for animations that use the {@link CircularRevealWidget} API. On API 21 and above
 * the {@link CircularRevealWidget.RevealInfo} animation is played together with the framework
 * circular reveal.
 */
public final class CircularRevealCompat {

  /**
   * Create an {@link Animator.AnimatorListener} that builds the reveal cache of the
   * {@link CircularRevealWidget} when the animation starts and destroys it when it ends.
   *
   * @param reveal the {@link CircularRevealWidget} to control
   * @return A listener that builds and destroys the reveal cache around the animation.
   */
  public static Animator.AnimatorListener createRevealListener(
      final CircularRevealWidget reveal) {
    // A listener adapter, so only the start and end callbacks need overriding.
    return new AnimatorListenerAdapter() {
      @Override
      public void onAnimationStart(Animator animation) {
        // The cache is built before the first frame draws. The framework also calls onAnimationEnd
        // after a cancel, so the cache is destroyed on both paths.
        reveal.buildCircularRevealCache();
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        reveal.destroyCircularRevealCache();
      }
    };
  }

  /**
   * Creates a circular reveal animator. Below API 21 only the
   * {@link CircularRevealWidget.RevealInfo} is animated, because
   * {@link ViewAnimationUtils#createCircularReveal(View, int, int, float, float)} is not
   * available there.
   *
   * @param target The {@link CircularRevealWidget} target to reveal.
   * @param centerX The pixel location of the horizontal center of the reveal.
   * @param centerY The pixel location of the vertical center of the reveal.
   * @param endRadius Final radius in pixels.
   * @return An animation which reveals the target.
   */
  public static Animator createCircularReveal(CircularRevealWidget target,
      float centerX, float centerY, float endRadius) {

    // This animator runs on every API level. It moves the target's RevealInfo toward the given
    // center and end radius.
    Animator revealShadow = ObjectAnimator.ofObject(target,
        CircularRevealWidget.CircularRevealProperty.CIRCULAR_REVEAL,
        CircularRevealWidget.CircularRevealEvaluator.CIRCULAR_REVEAL,
        new CircularRevealWidget.RevealInfo(centerX, centerY, endRadius));
    // The native reveal is only used from API 21, where ViewAnimationUtils provides it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      CircularRevealWidget.RevealInfo revealInfo = target.getRevealInfo();
      // The native reveal needs a start radius, and it is taken from the current RevealInfo. That
      // means setRevealInfo must come before this call.
      if (revealInfo == null) {
        throw new IllegalStateException("Caller must set a non-null RevealInfo before calling this.");
      }
      float startRadius = revealInfo.radius;
      // The center is truncated for the native call. For example, 10.7 becomes 10, while the
      // RevealInfo animator keeps 10.7.
      Animator revealNative = ViewAnimationUtils.createCircularReveal((View) target,
          (int) centerX, (int) centerY, startRadius, endRadius);
      AnimatorSet revealAnimatorSet = new AnimatorSet();
      // Both animators are played together so they share one start, duration and end.
      revealAnimatorSet.playTogether(revealShadow, revealNative);
      return revealAnimatorSet;
    }
    return revealShadow;
  }
}
