/*
 * Gives ViewPager pages a cube turn. Each page rotates about the edge it shares with its
 * neighbour, fades with its distance from the centre, and squeezes vertically mid-swipe. Pages one
 * full width or more away are hidden.
 */
package app.drawer.transitions;

import android.view.View;

import app.gl.drag.CustomViewPager;

public class CubeTransformer implements CustomViewPager.PageTransformer {
	/**
	 * Rotation is this angle times position, so a page half a width to the left (-0.5) turns 45
	 * degrees and one half a width to the right turns -45.
	 */
	private float rotationAngle = -90f;

	@Override
	public void transformPage(View view, float position) {
		int pageWidth = view.getWidth();

		// Hidden pages also get alpha 0, and every in-range branch sets VISIBLE again, so a page
		// coming back into range shows.
		if (position <= -1.0F) {
			view.setAlpha(0F);
			view.setVisibility(View.INVISIBLE);
		} else if (position <= -0.5) { // (-1,-0.5]
			view.setVisibility(View.VISIBLE);
			view.setPivotX(pageWidth);
			view.setPivotY(view.getHeight() / 2);
			view.setRotationY(rotationAngle * position);
			view.setAlpha(1 + position);

			// Scale Y falls from 1 at -1 to 0.75 at -0.5, and the next branch takes it from 0.75
			// back to 1 at 0, so the height stays continuous across the split; e.g. -0.75 gives
			// 0.875.
			float scale = (float) (0.5 + 0.5 * (-position));
			view.setScaleY(scale);
		} else if (position < 0) { // (-0.5,0)
			view.setPivotX(pageWidth);
			view.setPivotY(view.getHeight() / 2);
			view.setVisibility(View.VISIBLE);
			view.setRotationY(rotationAngle * position);

			float scale = (float) (1 - 0.5 * (-position));
			view.setScaleY(scale);
			view.setAlpha(1 + position);
		} else if (position == 0) { // 0
			view.setVisibility(View.VISIBLE);
			view.setPivotX(pageWidth);
			view.setPivotY(view.getHeight() / 2);
			view.setRotationY(0);
			view.setScaleY(1);
			view.setAlpha(1);
		} else if (position <= 0.5) { // (0,0.5]
			// Pages to the right pivot on their left edge, which is the edge they share with the
			// page before them.
			view.setPivotX(0);
			view.setPivotY(view.getHeight() / 2);
			view.setVisibility(View.VISIBLE);
			view.setRotationY(rotationAngle * position);
			view.setAlpha(1 - position);

			float scale = (float) (1 - 0.5 * position);
			view.setScaleY(scale);
		} else if (position < 1) { // (0.5,1)
			view.setVisibility(View.VISIBLE);
			view.setAlpha(1 - position);
			view.setPivotX(0);
			view.setPivotY(view.getHeight() / 2);
			view.setRotationY(rotationAngle * position);

			float scale = (float) (0.5 + position * 0.5);
			view.setScaleY(scale);
		} else {
			view.setAlpha(0F);
			view.setVisibility(View.INVISIBLE);
		}
	}
}
