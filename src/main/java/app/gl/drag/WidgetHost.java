/*
 * Frames a hosted app widget so that the launcher, not the widget, decides about taps, long
 * presses and flings. Every touch event is fed to a GestureDetector, both from the intercept hook
 * and from onTouchEvent. A fling or long press sets longPressed, after which interception takes
 * the rest of the gesture away from the widget. The long-click listener is held here rather than
 * by the base view, so it fires from the detector, while a confirmed single tap calls the regular
 * click listener.
 */
package app.gl.drag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.gl.launcher.HomeActivity;

public class WidgetHost extends RelativeLayout {
    private GestureDetector gestureDetector;
    /**
     * Set by a fling or a long press and cleared on each touch down; it serves as the intercept
     * decision.
     */
    private boolean longPressed = false;
    private OnLongClickListener longClickListener;

    public WidgetHost(Context context) {
        super(context);
        initGestures(context);
    }

    public WidgetHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestures(context);
    }

    private void initGestures(Context context) {
        // Child views never take focus.
        this.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
                longPressed = true;
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (longClickListener != null) {
                    longPressed = true;
                    longClickListener.onLongClick(WidgetHost.this);
                }
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Runs whatever listener was set with setOnClickListener.
                callOnClick();
                return false;
            }
        });
    }

    // Locks the home screen as soon as any nested child can scroll vertically.
    private void lockIfScrollable(ViewGroup viewGroup) {
        int children = viewGroup.getChildCount();
        for (int i = 0; i < children; i++) {
            View child = viewGroup.getChildAt(i);
            if (child.canScrollVertically(1) || child.canScrollVertically(-1)) {
                HomeActivity.lockHomeScreen();
                return;
            }
            if (child instanceof ViewGroup) {
                lockIfScrollable((ViewGroup) child);
            }
        }
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
    }

    // Takes the touch stream away from the widget once a fling or long press was detected.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        onTouchEvent(event);
        return longPressed;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // Touch down resets the gesture flag, marks the grid as touched, and locks the home screen
        // when the widget contains a child that can scroll vertically.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            longPressed = false;
            HomeActivity.setGridTouched(true);
            HomeActivity.setTouchDown(true);
            lockIfScrollable(this);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            HomeActivity.setGridTouched(false);
        }
        // Always consumes the event, so once the frame intercepts it keeps receiving the gesture.
        return true;
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener listener) {
        // Replaces the base behaviour: the listener is only stored, so long presses reach it only
        // through the detector, and only while it is set.
        longClickListener = listener;
    }
}
