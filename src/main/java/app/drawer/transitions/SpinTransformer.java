/*
 * Spins pages about their outer vertical edge by 90 degrees times position, with no fading or
 * counter-translation, and hides pages one full width or more away.
 */
package app.drawer.transitions;

import android.view.View;

import app.gl.drag.CustomViewPager;

public class SpinTransformer implements CustomViewPager.PageTransformer {
    private float rotationAngle = 90f;

    @Override
    public void transformPage(View view, float position) {

        int pageWidth = view.getWidth();

        if (position <= -1.0F) {
            view.setVisibility(View.INVISIBLE);

        } else if ( position <= 0.0F ) { //(-1,0]
            view.setVisibility(View.VISIBLE);

            // Left-side pages pivot on their right edge and right-side pages on their left edge;
            // at -0.5 the page is turned -45 degrees.
            view.setPivotX(pageWidth);
            view.setPivotY(view.getHeight() / 2);
            view.setRotationY(this.rotationAngle * position);

        } else if (position < 1.0F) { //(0,1)
            view.setPivotX(0);
            view.setPivotY(view.getHeight() / 2);
            view.setVisibility(View.VISIBLE);
            view.setRotationY(rotationAngle * position);
        } else{
            view.setVisibility(View.INVISIBLE);
        }
    }

}
