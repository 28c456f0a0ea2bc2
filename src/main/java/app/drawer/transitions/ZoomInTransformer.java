/*
 * Crossfades pages in place while the page leaving to the left shrinks toward nothing and the page
 * on the right is enlarged past full size, shrinking back to normal as it reaches the centre.
 */
package app.drawer.transitions;

import android.view.View;

import app.gl.drag.CustomViewPager;

public class ZoomInTransformer implements CustomViewPager.PageTransformer {

    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();

        if (position <= -1.0F) {
            view.setAlpha(0F);
            view.setVisibility(View.INVISIBLE);

        } else if ( position <= 0.0F ) { // (-1,0]

            // Alpha and both scales share one factor, so at -0.5 the page is half faded and half
            // size.
            float alphaFactor = position + 1;
            view.setVisibility(View.VISIBLE);
            view.setAlpha(alphaFactor);
            view.setTranslationX(-position * pageWidth); //counteract the default swipe
            view.setScaleX(alphaFactor);
            view.setScaleY(alphaFactor);

        } else if ( position < 1) { // (0,1)

            float alphaFactor = (1 - position);
            view.setVisibility(View.VISIBLE);
            view.setAlpha(alphaFactor);
            view.setTranslationX(-position * pageWidth); //counteract the default swipe
            // Scale is 1 + position, so at 0.5 the page is 1.5 times its size with alpha 0.5, and
            // it returns to 1 as it reaches the centre.
            view.setScaleX(1+position);
            view.setScaleY(1+position);

        } else{
            view.setAlpha(0F);
            view.setVisibility(View.INVISIBLE);
        }
    }
}
