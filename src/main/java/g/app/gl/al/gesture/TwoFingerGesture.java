/*
 * Turns touch events into a running focus-point delta. The focus is reset whenever a finger goes
 * down or up, so the delta starts again from zero. Each MOVE sets the delta from the last consumed
 * focus and asks the listener, through onGestureCheck, whether it used it. Only a true answer
 * moves the reference point on, so moves the listener declines add up into the next delta. UP or
 * CANCEL stops tracking until the next DOWN.
 */
package g.app.gl.al.gesture;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Move detector that follows the focus point (the mean position of all fingers down), so a pan
 * with one finger and a pan or pinch with two fingers move the image alike, without a jump when a
 * finger is added or lifted.
 */
public class TwoFingerGesture {

    private final ListenerAdapter listener;
    private final PointF lastFocus = new PointF();
    private final PointF delta = new PointF();
    /**
     * Moves are ignored until a DOWN or pointer change has set lastFocus.
     */
    private boolean active;

    public TwoFingerGesture(Context context, ListenerAdapter listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // The finger count changed: restart from the new focus.
                setFocus(event, lastFocus);
                delta.set(0, 0);
                active = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!active)
                    return false;
                PointF focus = new PointF();
                setFocus(event, focus);
                // The delta is taken from the last consumed focus, so declined moves add up: moves
                // of 3 px and then 4 px, with the first declined, give a delta of 7 px.
                delta.set(focus.x - lastFocus.x, focus.y - lastFocus.y);
                // The delta is consumed only when the listener says so.
                if (listener.onGestureCheck(this))
                    lastFocus.set(focus);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                active = false;
                delta.set(0, 0);
                return true;
        }
        return false;
    }

    /**
     * Movement of the focus point since the last consumed move.
     */
    public PointF getDelta() {
        return delta;
    }

    /**
     * Mean of the pointers that stay down; a pointer going up is left out.
     */
    private static void setFocus(MotionEvent event, PointF out) {
        // On POINTER_UP the lifting finger is still in the event, so its index is skipped;
        // otherwise the new focus would include a finger that is leaving.
        int skip = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP
                ? event.getActionIndex() : -1;
        float x = 0, y = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == skip)
                continue;
            x += event.getX(i);
            y += event.getY(i);
            count++;
        }
        // With no pointer counted, the focus falls back to (0, 0) rather than dividing by zero.
        out.set(count == 0 ? 0 : x / count, count == 0 ? 0 : y / count);
    }

    /**
     * Its default declines every move, so a subclass must return true to consume the delta.
     */
    public static class ListenerAdapter {
        public boolean onGestureCheck(TwoFingerGesture detector) {
            return false;
        }
    }
}
