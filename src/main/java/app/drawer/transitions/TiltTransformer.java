/*
 * Holds pages in place and fades them with distance from the centre, and tilts only the pages on
 * the left, about their left edge, by 55 degrees times position.
 */
package app.drawer.transitions;

import android.view.View;

import app.gl.drag.CustomViewPager;

public class TiltTransformer implements CustomViewPager.PageTransformer {

	private float rotationAngle = 55f;

	@Override
	public void transformPage(View view, float position) {
		int pageWidth = view.getWidth();

		if (position <= -1.0F) {
			view.setAlpha(0F);
			view.setVisibility(View.INVISIBLE);

		} else if ( position <= 0 ) { //(-1,0]
			// At -0.5 the page is tilted -27.5 degrees with alpha 0.5; the right-side branch
			// changes only alpha, pivot Y, visibility and translation.
			view.setPivotX(0);
			view.setPivotY(view.getHeight()/2);

			view.setVisibility(View.VISIBLE);
			view.setRotationY(rotationAngle * position);
			view.setAlpha(1 + position);
			view.setTranslationX(-position * pageWidth); //counteract the default slide transition
		} else if ( position < 1 ) { // (0,1)
			view.setAlpha(1 - position);
			view.setPivotY(view.getHeight()/2);
			view.setVisibility(View.VISIBLE);
			view.setTranslationX(-position * pageWidth); //counteract the default swipe
		} else {
			view.setAlpha(0F);
			view.setVisibility(View.INVISIBLE);
		}
	}

}
