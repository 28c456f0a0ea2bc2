package app.drawer.transitions;

import android.view.View;

import app.gl.drag.CustomViewPager;

public class RotateTransformer implements CustomViewPager.PageTransformer {
    private float rotationAngle = -90f;

    /**
     * Positions at 1 or beyond match no branch, so those pages keep the rotation and scale they
     * last received.
     */
    @Override
    public void transformPage(View view, float position) {
        int width = view.getWidth();

        if (position <= -1f) {
            // pages off-screen to the left are left untouched
        } else if ( position <= 0f ) { //(-1,0]
            // At -0.5 this gives 45 degrees about Y and half width. At -1 the page would reach 90
            // degrees, edge-on.
            view.setRotationY(rotationAngle * position);
            view.setTranslationX(-position * (width / 2)); //counteract the default slide transition
            view.setScaleX(position + 1);
            view.setScaleY(1);
        } else if (position < 1) { //(0,1)
            view.setRotationY(rotationAngle * position);
            view.setTranslationX(-position * (width / 2)); //counteract the default slide transition
            view.setScaleX(1 - position);
            view.setScaleY(1);
        }
    }

}
