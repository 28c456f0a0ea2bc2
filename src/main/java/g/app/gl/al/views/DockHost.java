/*
 * Watches touches over a LinearLayout and hands a mostly vertical drag, up or down, to a
 * SnapController. On each down, onInterceptTouchEvent saves a copy of the event, resets the flags
 * and passes the down to the controller. Later events are classified by calling onTouchEvent
 * directly. Once a drag passes the vertical slop while staying within the horizontal slop,
 * forwardingTouch turns on, the drag is intercepted and the following events go to the controller.
 * A drag that goes sideways first stops tracking until the next down. configure must supply the
 * controller before the first touch.
 */
package g.app.gl.al.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import g.app.gl.al.drawer.SnapController;

public class DockHost extends LinearLayout {

    private boolean forwardingTouch = true;
    private boolean tracking = true;
    private SnapController swipeActionForDrawer;
    private boolean verticalSwipe = true;
    private boolean horizontalSwipe = true;
    private MotionEvent downEvent;
    /**
     * Field initializers run after the superclass constructor, so resources are available; at
     * density 2 this gives 10 px here and 4 px below.
     */
    private float horizontalSlop = dpToPx(5);
    private float verticalSlop = dpToPx(2);
    private boolean dragToOpenDrawer = true;

    public DockHost(Context context) {
        super(context);
    }

    public DockHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DockHost(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private float dpToPx(int dp) {
        Resources r = getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * Tracking stays off until the next down, so the rest of the gesture reaches the children.
     */
    public void cancelDrag() {
        tracking = false;
        forwardingTouch = false;
        swipeActionForDrawer.resetToStart();
    }

    public void configure(SnapController swipeAction, boolean drawerDragEnabled) {
        swipeActionForDrawer = swipeAction;
        dragToOpenDrawer = drawerDragEnabled;
    }

    public SnapController getSwipeActionForDrawer() {
        return swipeActionForDrawer;
    }

    // Intercepts touches and forwards vertical drags to the drawer controller
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!dragToOpenDrawer) {
            return false;
        }

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downEvent = MotionEvent.obtain(ev);
            forwardingTouch = false;
            tracking = true;
            horizontalSwipe = false;
            verticalSwipe = false;
            // The controller sees the down now, so it has the start point if the drag is handed
            // over later.
            swipeActionForDrawer.onTouchEvent(ev);
            return false;
        }

        if (!tracking) return false;

        // Classification happens in this direct call. Once the drag is handed over, it is
        // intercepted: the children get a cancel and the rest goes to onTouchEvent.
        onTouchEvent(ev);
        return forwardingTouch;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!dragToOpenDrawer) {
            return false;
        }

        if (!tracking) return false;

        if (forwardingTouch) {
            swipeActionForDrawer.onTouchEvent(event);
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Example at density 2: a move of 6 px down and 3 px across forwards the drag, 3 and 3
            // keeps waiting, and 6 and 12 stops tracking.
            float yDiff = Math.abs(event.getRawY() - downEvent.getRawY());
            float xDiff = Math.abs(event.getRawX() - downEvent.getRawX());
            verticalSwipe = yDiff > verticalSlop;
            horizontalSwipe = xDiff > horizontalSlop;
            if (verticalSwipe && !horizontalSwipe) {
                tracking = true;
                forwardingTouch = true;
                // The deciding move itself is not passed on; the controller gets the events after
                // it.
                return true; // someone else takes care of it
            }
            if (!verticalSwipe && !horizontalSwipe) {
                // Can't decide, do nothing wait
                return true;
            }
            tracking = false;
            forwardingTouch = false;
        }
        // Returning true for a down that no child took makes this view the touch target, so later
        // moves come here directly.
        return true;
    }

    public void setDragToOpenDrawer(boolean drawerDragEnabled) {
        dragToOpenDrawer = drawerDragEnabled;
    }
}
