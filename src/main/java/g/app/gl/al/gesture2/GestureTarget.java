/*
 * Callbacks through which GestureHandler reports taps, long presses and named gestures.
 */
package g.app.gl.al.gesture2;

import android.view.MotionEvent;

public interface GestureTarget {
    void onDoubleTap();

    void onGesture(String gesture);

    void onLongPress();

    void onSingleTapConfirmed(MotionEvent event);
}
