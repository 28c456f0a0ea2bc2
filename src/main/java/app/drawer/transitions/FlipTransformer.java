/*
 * Flips pages like a card: each page turns about its centre line, is held in place by a
 * counter-translation, and fades as it leaves the centre.
 */
package app.drawer.transitions;

import android.view.View;

import app.gl.drag.CustomViewPager;

public class FlipTransformer implements CustomViewPager.PageTransformer {
	private float rotationAngle = 180f;

	@Override
	public void transformPage(View view, float position) {
		int pageWidth = view.getWidth();

		if (position <= -1.0F) {
			view.setAlpha(0F);
			view.setVisibility(View.INVISIBLE);
		} else if (position <= 0) { //(-1,0]
			view.setVisibility(View.VISIBLE);
			// At -0.5 the page is turned -90 degrees, edge-on, with alpha 0.5, so it is at its
			// thinnest and half faded at the midpoint of the swipe.
			view.setRotationY(rotationAngle * position);
			view.setAlpha(1 + position);
			view.setTranslationX(-position * pageWidth); //counteract the default slide transition
			view.setScaleY(1);
		} else if (position < 1) { // (0,1)
			view.setAlpha(1 - position);
			view.setVisibility(View.VISIBLE);
			view.setRotationY(rotationAngle * position);
			view.setTranslationX(-position * pageWidth); //counteract the default swipe
			view.setScaleY(1);
		} else {
			view.setAlpha(0F);
			view.setVisibility(View.INVISIBLE);
		}
	}

}
