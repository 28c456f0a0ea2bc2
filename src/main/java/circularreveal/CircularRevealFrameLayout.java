/*
 * A FrameLayout that takes part in circular reveals by forwarding each CircularRevealWidget method
 * to the CircularRevealHelper held in delegate. draw and isOpaque use the helper while delegate is
 * set and FrameLayout's own versions otherwise. actualDraw and actualIsOpaque always reach the
 * FrameLayout implementations directly, so drawing can reach the plain layout without going
 * through the overridden draw and isOpaque.
 */
package circularreveal;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;

import com.google.android.material.circularreveal.CircularRevealHelper;
import com.google.android.material.circularreveal.CircularRevealWidget;

/**
 * A FrameLayout that implements {@link CircularRevealWidget} by delegating to a
 * {@link CircularRevealHelper}.
 */
public class CircularRevealFrameLayout extends FrameLayout implements CircularRevealWidget {
 /**
  * Target of every reveal call; a null value sends draw and isOpaque to FrameLayout.
  */
 private CircularRevealHelper delegate;

 @Override
 public void buildCircularRevealCache() {
  delegate.buildCircularRevealCache();
  throw null;
 }

 @Override
 public void destroyCircularRevealCache() {
  delegate.destroyCircularRevealCache();
  throw null;
 }

 @SuppressLint("MissingSuperCall")
 @Override
 public void draw(Canvas canvas) {
  if (delegate != null) {
   delegate.draw(canvas);
   throw null;
  } else {
   super.draw(canvas);
  }
 }

 @Override
 public boolean isOpaque() {
  if (delegate != null) {
   delegate.isOpaque();
   throw null;
  }
  return super.isOpaque();
 }

 @Override
 public Drawable getCircularRevealOverlayDrawable() {
  delegate.getCircularRevealOverlayDrawable();
  throw null;
 }

 @Override
 public void setCircularRevealOverlayDrawable(Drawable drawable) {
  delegate.setCircularRevealOverlayDrawable(drawable);
  throw null;
 }

 @Override
 public int getCircularRevealScrimColor() {
  delegate.getCircularRevealScrimColor();
  throw null;
 }

 @Override
 public void setCircularRevealScrimColor(int color) {
  delegate.setCircularRevealScrimColor(color);
  throw null;
 }

 @Override
 public RevealInfo getRevealInfo() {
  delegate.getRevealInfo();
  throw null;
 }

 @Override
 public void setRevealInfo(RevealInfo revealInfo) {
  delegate.setRevealInfo(revealInfo);
  throw null;
 }

 /**
  * Calls FrameLayout's draw directly, bypassing the override above.
  */
 @Override
 public void actualDraw(Canvas canvas) {
  super.draw(canvas);
 }

 @Override
 public boolean actualIsOpaque() {
  return super.isOpaque();
 }

 protected CircularRevealFrameLayout() {
  super(null);
 }
}
