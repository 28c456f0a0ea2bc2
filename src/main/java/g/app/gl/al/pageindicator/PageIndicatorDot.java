/*
 * Shows one dot per page as ImageView children of this LinearLayout, each 12 dp square with 3 dp
 * side margins. A dot's tag marks its role: currentPageTag for the highlighted dot, newMarkerTag
 * for a pending page added by addNewPage, and an empty string otherwise. setupDots must run first,
 * since it assigns the drawables that rebuildDots and setCurrentPage use.
 */
package g.app.gl.al.pageindicator;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.gl.launcher.R;

public class PageIndicatorDot extends LinearLayout {
	private int pageCount = 1;
	private int currentPage = 1;
	private int defaultResId;
	private int currentResId;
	private String newMarkerTag;
	private String currentPageTag;

	public PageIndicatorDot(Context context) {
		super(context);
		newMarkerTag = "newMarker";
		currentPageTag = "currentPage";
	}

	public PageIndicatorDot(Context context, AttributeSet attrs) {
		super(context, attrs);
		newMarkerTag = "newMarker";
		currentPageTag = "currentPage";
	}

	private int dpToPx(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	private void rebuildDots() {
		removeAllViews();
		for (int i = 0; i < pageCount; i++) {
			ImageView dot = new ImageView(getContext());
			dot.setImageResource(defaultResId);
			dot.setScaleType(ImageView.ScaleType.FIT_XY);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPx(12), dpToPx(12));
			dot.setTag("");
			params.setMargins(dpToPx(3), 0, dpToPx(3), 0);
			addView(dot, params);
		}
		ImageView crtView = (ImageView) getChildAt(currentPage);
		// Pages are 0-based child indexes. An out-of-range currentPage returns null and is pulled
		// back to the last dot; for example, 3 pages with currentPage 5 highlights dot 2.
		if (crtView == null) {
			currentPage = pageCount - 1;
			crtView = (ImageView) getChildAt(currentPage);
		}
		crtView.setTag(currentPageTag);
		crtView.setImageResource(currentResId);
	}

	public void addNewPage() {
		pageCount++;
		ImageView dot = new ImageView(getContext());
		dot.setImageResource(R.drawable.new_page_indicator);
		dot.setScaleType(ImageView.ScaleType.FIT_XY);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPx(12), dpToPx(12));
		dot.setTag(newMarkerTag);
		params.setMargins(dpToPx(3), 0, dpToPx(3), 0);
		// The pending dot is appended after the existing dots and keeps its own drawable until
		// updateNewMarker resolves it.
		addView(dot, params);
	}

	public void setupDots(int pageCount, int currentPage) {
		this.pageCount = pageCount;
		this.currentPage = currentPage;
		defaultResId = R.drawable.default_page_indicator;
		currentResId = R.drawable.current_page_indicator;
		rebuildDots();
	}

	public void updateNewMarker(boolean isNew, boolean isCurrent) {
		// Resolves the pending dot: a kept page becomes a normal or highlighted dot, and a dropped
		// one is removed and the count lowered. Does nothing if no pending dot exists.
		ImageView iv = (ImageView) findViewWithTag(newMarkerTag);
		if (iv == null) return;

		if (isNew) {
			iv.setImageResource(isCurrent ? currentResId : defaultResId);
			iv.setTag(isCurrent ? currentPageTag : "");
		} else {
			pageCount--;
			removeView(iv);
		}
	}

	public void setCurrentPage(int pageNum) {
		ImageView current = (ImageView) findViewWithTag(currentPageTag);
		currentPage = pageNum;
		if (current != null) {
			current.setImageResource(defaultResId);
			current.setTag("");
		}
		ImageView crtView = (ImageView) getChildAt(pageNum);
		// A missing child, or one still tagged such as the pending page, stays unhighlighted,
		// although currentPage already holds pageNum.
		if (crtView == null || !crtView.getTag().toString().isEmpty()) {
			return;
		}
		crtView.setImageResource(currentResId);
		crtView.setTag(currentPageTag);
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
		rebuildDots();
	}
}
