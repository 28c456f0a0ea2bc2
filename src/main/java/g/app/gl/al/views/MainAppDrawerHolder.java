/*
 * Lets a downward drag on the app drawer pass to a SnapController, while scrolling, an overlay or
 * a preference can block it. On a down, onInterceptTouchEvent only saves a copy of the event and
 * resets the flags, and later moves are classified by calling onTouchEvent directly. When a move
 * goes down past the vertical slop, stays within the horizontal slop and nothing blocks it, the
 * saved down and that move are replayed to the controller, and further events are intercepted and
 * forwarded. setSwipeActionForDrawer must run before the first touch, since it supplies the
 * controller and the views that isDragBlocked reads.
 */
package g.app.gl.al.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;

import app.gl.launcher.LauncherState;
import app.gl.launcher.R;
import g.app.gl.al.drawer.SnapController;

public class MainAppDrawerHolder extends RelativeLayout implements DrawerHolder {

    private boolean interceptingTouch = true;
    private SnapController swipeActionForDrawer;
    private boolean tracking = true;
    private boolean verticalSwipe = true;
    private boolean horizontalSwipe = true;

    private MotionEvent downEvent;
    private GridView gridView;
    private View dragOverlay;
    private float horizontalSlop = dpToPx(5);
    private float verticalSlop = dpToPx(2);
    private boolean swipeDownToClose = true;
    private boolean listStyle = true;

    public MainAppDrawerHolder(Context context) {
        this(context, null);
    }

    public MainAppDrawerHolder(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MainAppDrawerHolder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Converts dp to px
    private float dpToPx(int dp) {
        Resources r = getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    private boolean isDragBlocked() {
        // Blocked when the preference is off, when the drag overlay is shown, or in grid style
        // while the grid can still scroll up; in list style the scroll position is not checked.
        return !isSwipeDownToClose() || dragOverlay.getVisibility() == VISIBLE || (!listStyle && (gridView.canScrollVertically(-1)));
    }

    /**
     * isDragBlocked dereferences both views, so this lookup must run before the first touch. It runs
     * from setSwipeActionForDrawer.
     */
    private void findViews() {
        gridView = findViewById(R.id.grid);
        dragOverlay = findViewById(R.id.dragop);
    }

    @Override
    public void reset() {
        resetToStart();
    }

    public void resetToStart() {
        // Tracking stays off until the next down, and the controller is reset as well.
        tracking = false;
        interceptingTouch = false;
        horizontalSwipe = false;
        verticalSwipe = false;
        swipeActionForDrawer.reset();
    }

    public boolean isSwipeDownToClose() {
        return swipeDownToClose;
    }

    // Reloads the swipe-down-to-close and view style preferences
    public void loadPreferences() {
        swipeDownToClose = LauncherState.prefs.getBoolean("SWIPEDOWNTOCLOSEDRWER", true);
        // Any VIEWSTYLE other than 0 counts as grid style.
        listStyle = LauncherState.prefs.getInt("VIEWSTYLE", 0) == 0;
    }

    public SnapController getSwipeActionForDrawer() {
        return swipeActionForDrawer;
    }

    // Intercepts touches and forwards downward drags to the drawer controller
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While blocked, the children handle the event. A down is still recorded, so the check on a
        // later move starts from this gesture's origin.
        if (isDragBlocked() && ev.getAction() != MotionEvent.ACTION_DOWN) {
            return super.onInterceptTouchEvent(ev);
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downEvent = MotionEvent.obtain(ev);
            interceptingTouch = false;
            tracking = true;
            horizontalSwipe = false;
            verticalSwipe = false;
            return false;
        }

        if (!tracking) return false;

        onTouchEvent(ev);
        // Once interceptingTouch is set this returns true, so the children get a cancel and later
        // events go to onTouchEvent.
        return interceptingTouch || super.onInterceptTouchEvent(ev);
    }

    // Intercept touch to forward to drawer(on touch move)
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!tracking) {
            return false;
        }

        if (interceptingTouch) {
            swipeActionForDrawer.onTouchEvent(event);
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // yDiff keeps its sign, so only downward movement counts: at density 2, moving 6 px
            // down and 3 px across hands the drag over, while 6 px up and 3 px across leaves both
            // flags false and keeps waiting.
            float yDiff = event.getRawY() - downEvent.getRawY();
            float xDiff = Math.abs(event.getRawX() - downEvent.getRawX());
            verticalSwipe = yDiff > verticalSlop;
            horizontalSwipe = xDiff > horizontalSlop;
            // The block is checked again here because this method also runs as the view's own
            // handler when no child took the down.
            if (verticalSwipe && !horizontalSwipe && !isDragBlocked()) {
                tracking = true;
                interceptingTouch = true;
                // Replaying the saved down first gives the controller the drag's true start point.
                swipeActionForDrawer.onTouchEvent(downEvent);
                swipeActionForDrawer.onTouchEvent(event);
                return true; // someone else takes care of it
            }
            if (!verticalSwipe && !horizontalSwipe) {
                // Can't decide yet, wait for more movement
                return true;
            }
            tracking = false;
            interceptingTouch = false;
        }
        return true;
    }

    public void setSwipeActionForDrawer(SnapController swipeActionForDrawer) {
        this.swipeActionForDrawer = swipeActionForDrawer;
        // findViewById needs the children, so this must run after they are added.
        findViews();
    }
}
