/*
 * Turns touch events into named gestures and reports them to a GestureTarget. Callers pass touch
 * events to handleTouch, which tracks whether two fingers are down and forwards the event to an
 * Android GestureDetector that calls back into the overrides here. Flings are named left, right,
 * up or down, with a "2" suffix for two-finger drags. Vertical flings are also filtered by where
 * they start: swipeUpStartY splits plain swipe-ups from swipe-up-for-apps, and statusBarHeight
 * drops swipe-downs that begin over the status bar. The multiTouch flag is shared by handleTouch
 * and onFling and is cleared after each fling.
 */
package g.app.gl.al.gesture2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import app.gl.launcher.LauncherState;
import app.gl.al.paths.SwipeDetector;

public class GestureHandler extends GestureDetector.SimpleOnGestureListener {

    private GestureDetector detector;
    private GestureTarget target;
    private boolean multiTouch = false;
    /**
     * Raw screen Y that splits swipe-ups: a fling starting below it only counts as
     * swipe-up-for-apps.
     */
    private int swipeUpStartY;
    /**
     * Stays 0, so no swipe-down is dropped, until setSwipeUpForApps reads the stored height.
     */
    private int statusBarHeight;
    private boolean swipeUpForApps = false;
    /**
     * Cleared by the tap-timeout runnable; a double tap is reported on the second up only while
     * this is still true.
     */
    private boolean tapPending = true;
    /**
     * Created with no looper argument, so the timeout runs on the thread that builds this object.
     */
    private Handler handler = new Handler();
    private Runnable tapTimeoutRunnable = () -> tapPending = false;

    public GestureHandler(Context context, GestureTarget argTarget, int swipeUpY) {
        swipeUpStartY = swipeUpY;
        // SimpleOnGestureListener also implements the double-tap listener, so the detector reports
        // double-tap events to this object too.
        detector = new GestureDetector(context, this);
        target = argTarget;
        statusBarHeight = 0;
    }

    private int readStatusHeight() {
        SharedPreferences prefs = LauncherState.prefs;
        if (prefs == null) return 0;
        // Gives 0 when no preferences are loaded yet, and 10 when the key is absent.
        return prefs.getInt("STATUSHEIGHT", 10);
    }

    public void setSwipeUpStartY(int argY) {
        swipeUpStartY = argY;
    }

    public void handleTouch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Each gesture starts as single-finger, also after one that ended without a fling.
            multiTouch = false;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Moves with three or more pointers never reach the detector and clear the flag. Two
            // pointers mark the gesture as two-finger.
            if (event.getPointerCount() > 2) {
                multiTouch = false;
                return;
            } else if (event.getPointerCount() == 2) {
                multiTouch = true;
            }
        }
        detector.onTouchEvent(event);
    }

    public void setSwipeUpForApps(boolean enabled) {
        swipeUpForApps = enabled;
        // The status bar height is read only here, so a changed height takes effect on the next
        // call.
        statusBarHeight = readStatusHeight();
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            // Arms a timer that clears tapPending once the tap timeout passes after the second
            // down.
            tapPending = true;
            handler.postDelayed(tapTimeoutRunnable, ViewConfiguration.getTapTimeout());
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            handler.removeCallbacks(tapTimeoutRunnable);
            // If the second finger stays down past the tap timeout, tapPending is already false
            // and the double tap is dropped, though the up still returns true.
            if (tapPending) {
                target.onDoubleTap();
                // Each double tap also reports "noges" after onDoubleTap.
                target.onGesture("noges");
            }
            return true;
        }
        return false;
    }

    // Receive the up from the final fling and perform the swipe action
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        String direction = SwipeDetector.detectSwipe(e1, e2, velocityX, velocityY);
        // Any result other than the four names is reported as "unspecified".
        switch (direction) {
            case "swiperight":
                if (!multiTouch) {
                    target.onGesture("swiperight");
                } else {
                    target.onGesture("swiperight2");
                }
                break;
            case "swipeleft":
                if (!multiTouch) {
                    target.onGesture("swipeleft");
                } else {
                    target.onGesture("swipeleft2");
                }
                break;
            case "swipeup":
                // Example: with swipeUpStartY 1500, a fling from raw Y 1700 gives only
                // "swipeupforapps", and only when enabled and single-finger; a fling from 1200
                // gives "swipeup" or "swipeup2".
                if (e1.getRawY() > swipeUpStartY) {
                    if (swipeUpForApps && !multiTouch) {
                        target.onGesture("swipeupforapps");
                    }
                } else {
                    if (!multiTouch) {
                        target.onGesture("swipeup");
                    } else {
                        target.onGesture("swipeup2");
                    }
                }
                break;
            case "swipedown":
                // Example: with statusBarHeight 24, a swipe-down starting at raw Y 10 reports
                // nothing, while one starting at 24 or lower on screen is reported.
                if (!(statusBarHeight > e1.getRawY())) {
                    if (!multiTouch) {
                        target.onGesture("swipedown");
                    } else {
                        target.onGesture("swipedown2");
                    }
                }
                break;
            default:
                target.onGesture("unspecified");
        }
        multiTouch = false;
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        super.onLongPress(e);
        target.onLongPress();
        // A long press also reports "noges".
        target.onGesture("noges");
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        target.onSingleTapConfirmed(e);
        // The superclass returns false here.
        return super.onSingleTapConfirmed(e);
    }
}
