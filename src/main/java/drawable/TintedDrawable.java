package drawable;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.TintAwareDrawable;

/**
 * This drawable draws nothing and ignores alpha and color filter changes. It adds getTintList for
 * the interface TintAwareDrawable.
 */
public class TintedDrawable extends Drawable implements TintAwareDrawable {

 @Override
 public void draw(Canvas canvas) {

 }

 @Override
 public void setAlpha(int alpha) {

 }

 @Override
 public void setColorFilter(ColorFilter colorFilter) {
  
 }

 @Override
 public int getOpacity() {
  return 0;
 }


 public ColorStateList getTintList() {
  throw null;
 }

}
