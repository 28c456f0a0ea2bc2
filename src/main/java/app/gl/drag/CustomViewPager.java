/*
 * Extends ViewPager with swappable page animations, a switch that turns paging off, and its own
 * edge glows. setPageAnimation maps a preference index to a transformer through transformerFor,
 * after resetting each page's view properties. Every touch passes through pullGlow before
 * ViewPager handles it; pullGlow feeds the left or right RippleEffect while the first or last page
 * is pulled further. draw then paints any active glow over the pages and keeps invalidating until
 * both glows are idle. PageAdapter serves views that already exist, in a fixed order.
 */
package app.gl.drag;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.drawer.transitions.CubeTransformer;
import app.drawer.transitions.FlipTransformer;
import app.drawer.transitions.RotateTransformer;
import app.drawer.transitions.ScaleFadeTransformer;
import app.drawer.transitions.SlideFadeTransformer;
import app.drawer.transitions.SpinTransformer;
import app.drawer.transitions.TiltTransformer;
import app.drawer.transitions.ZoomInTransformer;
import app.drawer.transitions.ZoomOutTransformer;
import app.drawer.transitions.ZoomTransformer;

import java.util.ArrayList;
import java.util.List;

/**
 * The pager of the home pages and of the paged drawer. Its PageTransformer (inherited from
 * ViewPager) is what the transitions implement; the page animation is picked by the index that
 * PAGEANIM / HOMEPAGEANIM hold, in the order PageAnim_pref lists the names. Pulling past the first
 * or last page shows the RippleEffect glow at that edge. Paging can be switched off, e.g. while a
 * widget scrolls.
 */
public class CustomViewPager extends ViewPager {

    /**
     * One glow per edge, each drawn in its own rotated frame in draw.
     */
    private final RippleEffect leftGlow;
    private final RippleEffect rightGlow;
    /**
     * Gates both touch handlers; when false the pager neither intercepts nor scrolls, so the touch
     * stays with the child under it.
     */
    private boolean pagingEnabled = true;
    /**
     * X of the previous event, so each ACTION_MOVE yields only the distance moved since the last
     * one.
     */
    private float lastX;
    /**
     * Index last applied by setPageAnimation; starts at 0, the plain slide.
     */
    private int animation;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        leftGlow = new RippleEffect(context);
        rightGlow = new RippleEffect(context);
        // The platform's own edge effect is turned off, so only the two RippleEffect glows show at
        // the ends.
        setOverScrollMode(OVER_SCROLL_NEVER);
        // Lets the draw override run for this view group, which is where the glows are painted.
        setWillNotDraw(false);
    }

    /**
     * The transformer for an index of PageAnim_pref's list: simple, card stack, cube in, cube
     * out, zoom in and out, zoom in, zoom out, fade all, accordion, adipoly, book, one rotate. Null
     * is the plain slide.
     */
    public static PageTransformer transformerFor(int index) {
        // Any index without a case (0, 9, 12 or an out-of-range value) falls to default and gets
        // null. For example, 2 gives a CubeTransformer.
        switch (index) {
            case 1:
                return new ZoomOutTransformer();
            case 2:
                return new CubeTransformer();
            case 3:
                return new SpinTransformer();
            case 4:
                return new ZoomTransformer();
            case 5:
                return new ZoomInTransformer();
            case 6:
                return new ScaleFadeTransformer();
            case 7:
                return new SlideFadeTransformer();
            case 8:
                return new RotateTransformer();
            case 10:
                return new TiltTransformer();
            case 11:
                return new FlipTransformer();
            default:
                return null;
        }
    }

    /** Sets the page animation by its preference index; pages drop the old one's transforms. */
    public void setPageAnimation(int index) {
        // Re-applying the current index is skipped, except for 0, which always runs the reset
        // again.
        if (index == animation && index != 0) return;
        animation = index;
        // Resets alpha, shift, rotation, scale and visibility on every attached page, so values
        // the previous transformer set do not linger under the new one.
        for (int i = 0; i < getChildCount(); i++) {
            View page = getChildAt(i);
            page.setAlpha(1);
            page.setTranslationX(0);
            page.setRotationY(0);
            page.setScaleX(1);
            page.setScaleY(1);
            page.setVisibility(VISIBLE);
        }
        // false keeps the normal child drawing order.
        setPageTransformer(false, transformerFor(index));
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false lets a child such as a scrolling widget keep the whole gesture.
        if (!pagingEnabled) return false;
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // pointer index out of range on a lifted second finger
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!pagingEnabled) return false;
        // Runs before super so the glow sees every event, even one that super then rejects by
        // throwing.
        pullGlow(ev);
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private void pullGlow(MotionEvent ev) {
        PagerAdapter adapter = getAdapter();
        int width = getWidth();
        // Without an adapter there are no pages to check, and a width of 0 would make the
        // divisions below meaningless.
        if (adapter == null || width == 0) return;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive dx means the finger moved right, which pulls toward the page before.
                float dx = ev.getX() - lastX;
                lastX = ev.getX();
                int last = adapter.getCount() - 1;
                // The first page is pulled right while the scroll is already at 0. The second
                // argument is the touch height flipped, because the left glow is drawn at 270
                // degrees: y 300 on a height of 1200 gives 0.75.
                if (dx > 0 && getCurrentItem() == 0 && getScrollX() <= 0) {
                    leftGlow.startPull(dx / width, 1f - ev.getY() / Math.max(getHeight(), 1));
                    postInvalidateOnAnimation();
                } else if (dx < 0 && getCurrentItem() == last && getScrollX() >= last * width) {
                    // dx is negated so the pull fraction is positive; the right glow is drawn at
                    // 90 degrees, so y is not flipped.
                    rightGlow.startPull(-dx / width, ev.getY() / Math.max(getHeight(), 1));
                    postInvalidateOnAnimation();
                }
                break;
            case MotionEvent.ACTION_UP:
            // Lifting or cancelling releases both glows so they fade out; invalidation animates
            // the fade.
            case MotionEvent.ACTION_CANCEL:
                leftGlow.release();
                rightGlow.release();
                postInvalidateOnAnimation();
                break;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Pages are drawn first so the glows lie on top of them.
        super.draw(canvas);
        boolean more = false;
        int width = getWidth();
        // The glows span only the padded content height.
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (!leftGlow.isIdle()) {
            int count = canvas.save();
            // Rotating 270 degrees puts the glow's top edge along the view's left side. getScrollX
            // is part of the shift because the canvas is in scrolled coordinates, so the glow
            // follows the visible left edge and not page 0's edge.
            canvas.rotate(270);
            canvas.translate(-height + getPaddingTop(), getScrollX());
            // In the rotated frame the glow's width runs along the view's height, so the two sizes
            // are swapped.
            leftGlow.setSize(height, width);
            more = leftGlow.draw(canvas);
            canvas.restoreToCount(count);
        }
        if (!rightGlow.isIdle()) {
            int count = canvas.save();
            canvas.rotate(90);
            // The right edge of what is visible sits at getScrollX() + width in scrolled
            // coordinates.
            canvas.translate(-getPaddingTop(), -(getScrollX() + width));
            rightGlow.setSize(height, width);
            more |= rightGlow.draw(canvas);
            canvas.restoreToCount(count);
        }
        // Another frame is requested while either glow reported it is still animating.
        if (more) postInvalidateOnAnimation();
    }

    /** Shows a list of ready views as the pages. */
    public static class PageAdapter extends PagerAdapter {
        /**
         * A copy of the caller's list; getPages returns this copy, so changes to it take effect
         * only after the adapter is told its data changed.
         */
        private final List<View> pages;

        public PageAdapter(List<? extends View> pages) {
            this.pages = new ArrayList<View>(pages);
        }

        public List<View> getPages() {
            return pages;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page view is also its own key object, as instantiateItem returns the view
            // itself.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = pages.get(position);
            // A view can have only one parent, so a page still held elsewhere is detached first. A
            // page already in the container is not added a second time.
            if (page.getParent() != container) {
                if (page.getParent() != null) ((ViewGroup) page.getParent()).removeView(page);
                container.addView(page);
            }
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only the view is detached; it stays in pages and is re-added when instantiateItem is
            // called for it again.
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // A page gone from the list yields POSITION_NONE, so the pager drops it. Any other
            // page reports its current index, so reordering the list moves it.
            int i = pages.indexOf(object);
            return i < 0 ? POSITION_NONE : i;
        }
    }
}
