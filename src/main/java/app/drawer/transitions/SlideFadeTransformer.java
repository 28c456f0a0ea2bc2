/*
 * Makes pages crossfade in place: the translation cancels the pager's slide fully, so during a
 * swipe only alpha changes, falling linearly with distance from the centre.
 */
package app.drawer.transitions;

import android.view.View;

import app.gl.drag.CustomViewPager;

public class SlideFadeTransformer implements CustomViewPager.PageTransformer {

    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();

        if (position <= -1.0F) {
            view.setAlpha(0F);
            view.setVisibility(View.INVISIBLE);

        } else if ( position <= 0.0F ) { // (-1,0]

            // At -0.25 alpha is 0.75 and the translation is a quarter width to the right, equal to
            // the pager's slide to the left; the scales are reset to 1.
            float alphaFactor = position + 1;
            view.setVisibility(View.VISIBLE);
            view.setAlpha(alphaFactor);
            view.setTranslationX(-position * pageWidth); //counteract the default swipe
            view.setScaleX(1);
            view.setScaleY(1);

        } else if ( position < 1) { // (0,1)

            float alphaFactor = (1 - position);
            view.setVisibility(View.VISIBLE);
            view.setAlpha(alphaFactor);
            view.setTranslationX(-position * pageWidth); //counteract the default swipe
            view.setScaleX(1);
            view.setScaleY(1);

        } else{
            view.setAlpha(0F);
            view.setVisibility(View.INVISIBLE);
        }
    }
}
