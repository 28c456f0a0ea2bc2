/*
 * Lets the home screen take gestures through one callback and, when a region is set, only inside a
 * rectangle. setOnGestureDoneListener swaps any earlier performed-listeners for a single one that
 * forwards to the given listener. dispatchTouchEvent decides for each stroke whether the overlay
 * draws, by setting its enabled state on ACTION_DOWN.
 */
package app.gl.launcher;

import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * GestureOverlayView that reports each finished gesture to one OnGestureDoneListener. On home it
 * can be limited to a region: strokes that start outside it pass to the children untouched.
 */
public class HomeGestureOverlay extends GestureOverlayView {

    private Rect region;

    public HomeGestureOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnGestureDoneListener(final OnGestureDoneListener listener) {
        // Earlier listeners are removed first, so calling this again replaces the callback instead
        // of adding a second one.
        removeAllOnGesturePerformedListeners();
        addOnGesturePerformedListener(new OnGesturePerformedListener() {
            @Override
            public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
                listener.onGestureDone(HomeGestureOverlay.this, gesture);
            }
        });
    }

    /**
     * The area (in this view's coordinates) where gestures are drawn; null means everywhere.
     */
    public void setRegion(Rect region) {
        this.region = region;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The decision is made once per stroke from the down point and lasts until the next
            // ACTION_DOWN, even if the finger leaves the region.
            setEnabled(region == null || region.contains((int) event.getX(), (int) event.getY()));
        }
        return super.dispatchTouchEvent(event);
    }

    public interface OnGestureDoneListener {
        void onGestureDone(HomeGestureOverlay overlay, Gesture gesture);
    }
}
