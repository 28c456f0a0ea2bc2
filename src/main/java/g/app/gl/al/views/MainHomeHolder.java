/*
 * Passes every touch event dispatched to the home screen to a GestureHandler before normal
 * dispatch, so gestures register even over children that consume the touch. It then maps each
 * callback to the SwipeListener under the tag "swipe_on_home". The listener must be set before any
 * gesture.
 */
package g.app.gl.al.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import g.app.gl.al.gesture2.GestureHandler;
import g.app.gl.al.gesture2.GestureTarget;
import g.app.gl.al.gesture2.SwipeListener;

public class MainHomeHolder extends RelativeLayout implements GestureTarget {

    private GestureHandler gestureHandler;
    private SwipeListener listener;

    public MainHomeHolder(Context context) {
        this(context, null);
    }

    public MainHomeHolder(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MainHomeHolder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initGestures();
    }

    private void initGestures() {
        // A start Y of 0 puts nearly every fling start below the line, so until configureSwipe a
        // swipe-up yields only "swipeupforapps", and only when enabled.
        gestureHandler = new GestureHandler(getContext(), this, 0);
    }

    @Override
    public void onDoubleTap() {
        // A double tap then also arrives at onGesture as "noges".
        listener.onAction("swipe_on_home");
    }

    public void configureSwipe(int swipeUpHeight, boolean swipeForApps) {
        gestureHandler.setSwipeUpStartY(swipeUpHeight);
        // This call also reloads the status bar height that filters swipe-downs.
        gestureHandler.setSwipeUpForApps(swipeForApps);
    }

    @Override
    public void onGesture(String gesture) {
        listener.onParamAction("swipe_on_home", gesture);
    }

    @Override
    public void onLongPress() {
        listener.onCancel("swipe_on_home");
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        gestureHandler.handleTouch(event);
        return super.dispatchTouchEvent(event);
    }

    public SwipeListener getListener() {
        return listener;
    }

    @Override
    public void onSingleTapConfirmed(MotionEvent event) {
        listener.onEventAction("swipe_on_home", event);
    }

    public void setListener(SwipeListener listener) {
        this.listener = listener;
    }

    public void setSwipeToOpenDrawer(boolean swipeForApps) {
        gestureHandler.setSwipeUpForApps(swipeForApps);
    }
}
