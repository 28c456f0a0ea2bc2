/*
 * Keeps the open flag and the drag state for one drawer view. onTouchEvent tracks a drag from
 * DOWN, or from the first MOVE if the drag was handed over part-way. It moves translationY within
 * [0, range()], and on UP calls open(true) or close(true). open and close are also used directly.
 * They cancel any running animation, restore scale and alpha, and notify the SnapListener only
 * when the open state really changes. reset and resetToStart end a drag that something else has
 * interrupted.
 */
package g.app.gl.al.drawer;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Moves the drawer view with the finger (its translationY: the view's height when shut, 0 when
 * open) and, when the finger lifts, snaps it open or shut: a fling decides by its direction,
 * otherwise the nearer end wins. The dock (DockHost) and the drawer (MainAppDrawerHolder) hand
 * their vertical drags to onTouchEvent.
 */
public class SnapController {

    public interface SnapListener {
        void onDrawerOpened();

        void onDrawerClosed();
    }

    /**
     * Length of the snap animations in milliseconds.
     */
    private static final int DURATION = 250;

    private final View drawer;
    private final SnapListener listener;
    private final float minFlingVelocity;
    private VelocityTracker velocityTracker;
    private float downY;
    private float startTranslation;
    private boolean tracking;
    private boolean moved;
    private boolean open;

    public SnapController(View drawer, SnapListener listener) {
        this.drawer = drawer;
        this.listener = listener;
        // Four times the system minimum, so only a clearly fast swipe counts as a fling; slower
        // releases fall back to the halfway rule.
        minFlingVelocity = ViewConfiguration.get(drawer.getContext()).getScaledMinimumFlingVelocity() * 4;
    }

    /**
     * Before layout the height is 0, so the screen height stands in for the shut position;
     * otherwise a shut drawer would sit at 0, fully open.
     */
    private float range() {
        int h = drawer.getHeight();
        if (h <= 0) {
            h = drawer.getResources().getDisplayMetrics().heightPixels;
        }
        return h;
    }

    public boolean isOpen() {
        return open;
    }

    /** True while a finger moves the drawer. */
    public boolean isDragging() {
        return tracking && moved;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTracking(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                // A drag handed over mid-gesture arrives without its DOWN, so tracking starts from
                // this MOVE and the first step moves nothing.
                if (!tracking) {
                    startTracking(event);
                }
                velocityTracker.addMovement(event);
                moved = true;
                // A running snap animation would fight the finger, so it is cancelled and scale
                // and alpha are put back to full.
                drawer.animate().cancel();
                drawer.setScaleX(1f);
                drawer.setScaleY(1f);
                drawer.setAlpha(1f);
                drawer.setVisibility(View.VISIBLE);
                // For example, with the drawer shut at 1000 and a DOWN at raw Y 800, a finger at
                // 600 gives t = 800. The clamp keeps the drawer between open (0) and shut
                // (range()).
                float t = startTranslation + event.getRawY() - downY;
                drawer.setTranslationY(Math.max(0, Math.min(range(), t)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!tracking) {
                    return false;
                }
                velocityTracker.addMovement(event);
                velocityTracker.computeCurrentVelocity(1000);
                float vy = velocityTracker.getYVelocity();
                stopTracking();
                boolean toOpen;
                // A cancelled gesture returns the drawer to the state it had, whatever the finger
                // did.
                if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    toOpen = open;
                } else if (Math.abs(vy) > minFlingVelocity) {
                    // Negative velocity is upward, so a fast upward fling opens the drawer and a
                    // fast downward fling shuts it.
                    toOpen = vy < 0;
                } else {
                    // The nearer end wins: with a range of 1000, a translation of 400 opens and
                    // one of 600 shuts.
                    toOpen = drawer.getTranslationY() < range() / 2;
                }
                if (toOpen) open(true);
                else close(true);
                return true;
        }
        return false;
    }

    private void startTracking(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        } else {
            velocityTracker.clear();
        }
        velocityTracker.addMovement(event);
        downY = event.getRawY();
        // An invisible drawer counts as fully shut, even if its translation was left elsewhere.
        startTranslation = drawer.getVisibility() == View.VISIBLE ? drawer.getTranslationY() : range();
        tracking = true;
        moved = false;
    }

    private void stopTracking() {
        tracking = false;
        moved = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /** Drops the drag; the drawer settles back where it was before it. */
    public void reset() {
        // With no drag in progress there is nothing to undo, and a running animation is left
        // alone.
        if (!tracking) return;
        stopTracking();
        if (open) open(true);
        else close(true);
    }

    /** Drops the drag and puts the drawer back shut at once. */
    public void resetToStart() {
        stopTracking();
        drawer.animate().cancel();
        drawer.setTranslationY(range());
        drawer.setVisibility(View.INVISIBLE);
        if (open) {
            open = false;
            listener.onDrawerClosed();
        }
    }

    public void open(boolean animate) {
        drawer.animate().cancel();
        drawer.setVisibility(View.VISIBLE);
        // changed makes opening an already open drawer re-snap it without a second onDrawerOpened.
        boolean changed = !open;
        open = true;
        if (animate) {
            drawer.animate().translationY(0).scaleX(1f).scaleY(1f).alpha(1f).setDuration(DURATION).start();
        } else {
            drawer.setTranslationY(0);
            drawer.setScaleX(1f);
            drawer.setScaleY(1f);
            drawer.setAlpha(1f);
        }
        if (changed) listener.onDrawerOpened();
    }

    public void close(boolean animate) {
        drawer.animate().cancel();
        boolean changed = open;
        open = false;
        if (animate) {
            // The end action hides the view only if nothing opened the drawer again before it
            // runs.
            drawer.animate().translationY(range()).scaleX(1f).scaleY(1f).alpha(1f).setDuration(DURATION).withEndAction(new Runnable() {
                @Override
                public void run() {
                    if (!open) drawer.setVisibility(View.INVISIBLE);
                }
            }).start();
        } else {
            drawer.setTranslationY(range());
            drawer.setScaleX(1f);
            drawer.setScaleY(1f);
            drawer.setAlpha(1f);
            drawer.setVisibility(View.INVISIBLE);
        }
        if (changed) listener.onDrawerClosed();
    }
}
