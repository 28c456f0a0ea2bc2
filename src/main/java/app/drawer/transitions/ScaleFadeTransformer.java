/*
 * Fades pages and narrows them horizontally as they leave the centre, while they slide only half
 * their usual distance.
 */
package app.drawer.transitions;

import android.view.View;

import app.gl.drag.CustomViewPager;

public class ScaleFadeTransformer implements CustomViewPager.PageTransformer {

    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();

        if (position <= -1.0F) {
            view.setAlpha(0F);
            view.setVisibility(View.INVISIBLE);

        } else if ( position <= 0.0F ) { // (-1,0]

            // One factor drives both alpha and scale X; at -0.5 the page has alpha 0.5 and scale X
            // 0.5, and the quarter-width counter-translation leaves it a quarter width left of
            // centre instead of half.
            float alphaFactor = position + 1;
            view.setVisibility(View.VISIBLE);
            view.setAlpha(alphaFactor);
            view.setTranslationX(-position * (pageWidth / 2)); //counteract the default swipe
            view.setScaleX(alphaFactor);
            view.setScaleY(1);

        } else if ( position < 1) { // (0,1)

            float alphaFactor = (1 - position);
            view.setVisibility(View.VISIBLE);
            view.setAlpha(alphaFactor);
            view.setTranslationX(-position * (pageWidth / 2)); //counteract the default swipe
            view.setScaleX(alphaFactor);
            view.setScaleY(1);

        } else{
            view.setAlpha(0F);
            view.setVisibility(View.INVISIBLE);
        }
    }
}
