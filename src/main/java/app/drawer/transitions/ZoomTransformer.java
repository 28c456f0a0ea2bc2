/*
 * Holds pages in place and fades them with distance. The page leaving to the left is enlarged, and
 * the page coming in from the right grows from three quarters of its size.
 */
package app.drawer.transitions;

import android.view.View;

import app.gl.drag.CustomViewPager;

public class ZoomTransformer implements  CustomViewPager.PageTransformer{

    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();

        if (position <= -1.0F) { //(-Infinity,-1]
            view.setAlpha(0F);
            view.setVisibility(View.INVISIBLE);

        } else if ( position <= 0.0F ) { //(-1,0]

            float alphaFactor = position + 1;
            view.setVisibility(View.VISIBLE);
            view.setAlpha(alphaFactor);
            view.setTranslationX(-position * pageWidth); //counteract the default swipe
            // Scale is 1 - position, which is above 1 on this side; at -0.5 the page is 1.5 times
            // its size with alpha 0.5.
            view.setScaleX(1-position);
            view.setScaleY(1-position);

        } else if ( position < 1) { // (0,1)

            float alphaFactor = (1 - position);
            view.setVisibility(View.VISIBLE);
            view.setAlpha(alphaFactor);
            view.setTranslationX(-position * pageWidth); //counteract the default swipe

            // Scale runs from 0.75 at position 1 up to 1 at position 0, so at 0.25 it is 0.9375.
            float factor = 1- Math.abs(position);
            float scaleFactor = 0.75f + 0.25f*factor;
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);

        } else{ //[1,Infinity)
            view.setAlpha(0F);
            view.setVisibility(View.INVISIBLE);
        }
    }
}
