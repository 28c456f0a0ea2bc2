/*
 * Lets the page on the left slide out with the pager at full size and opacity, while the incoming
 * page on the right stays in place, fading in and growing from three quarters of its size.
 */
package app.drawer.transitions;

import android.view.View;

import app.gl.drag.CustomViewPager;

public class ZoomOutTransformer implements CustomViewPager.PageTransformer {

    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();

        // Here position -1 falls into the reset branch, so a page exactly one width to the left
        // stays visible at full alpha.
        if (position < -1.0F) {
            view.setAlpha(0F);
            view.setVisibility(View.INVISIBLE);

        } else if ( position <= 0.0F ) { // [-1,0]

            float alphaFactor = 1.0f;
            view.setVisibility(View.VISIBLE);
            view.setAlpha(alphaFactor);
            view.setTranslationX(0);
            view.setScaleX(alphaFactor);
            view.setScaleY(alphaFactor);

        } else if ( position < 1) { // (0,1)

            float alphaFactor = (1 - position);
            view.setVisibility(View.VISIBLE);
            view.setAlpha(alphaFactor);
            view.setTranslationX(-position * pageWidth); //counteract the default swipe

            // Scale runs from 0.75 at position 1 up to 1 at position 0; at 0.5 it is 0.875, with
            // alpha 0.5.
            float factor = 1 - Math.abs(position);
            float scaleFactor = 0.75f + 0.25f * factor;
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);

        } else{
            view.setAlpha(0F);
            view.setVisibility(View.INVISIBLE);
        }
    }
}
