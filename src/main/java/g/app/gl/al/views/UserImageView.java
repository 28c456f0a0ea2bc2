/*
 * Shows a user picture and turns horizontal swipes on it into a change-user request. Every touch
 * the view receives goes to a GestureHandler. A left or right swipe, one- or two-finger, sends
 * onParamAction with "swipe_on_home_menu" and "change_user", a long press sends onCancel, and taps
 * and other gestures are ignored. showUser picks the owner or guest picture.
 */
package g.app.gl.al.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import app.gl.launcher.R;
import app.icons.CustomImageLoader;
import g.app.gl.al.gesture2.GestureHandler;
import g.app.gl.al.gesture2.GestureTarget;
import g.app.gl.al.gesture2.SwipeListener;

public class UserImageView extends ImageView implements GestureTarget {

    private GestureHandler gestureHandler;
    private SwipeListener listener;

    public UserImageView(Context context) {
        this(context, null);
    }

    public UserImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initGestures();
    }

    /**
     * This constructor does not chain to the others, so it sets up gestures itself.
     */
    public UserImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initGestures();
    }

    private void initGestures() {
        gestureHandler = new GestureHandler(getContext(), this, 0);
    }

    @Override
    public void onDoubleTap() {

    }

    @Override
    public void onGesture(String gesture) {
        // Other names, such as "noges" after a long press, fall through with no action.
        switch (gesture) {
            case "swipeleft":
            case "swipeleft2":
            case "swiperight":
            case "swiperight2":
                listener.onParamAction("swipe_on_home_menu", "change_user");
                break;
        }
    }

    @Override
    public void onLongPress() {
        listener.onCancel("swipe_on_home_menu");
    }

    public SwipeListener getListener() {
        return listener;
    }

    @Override
    public void onSingleTapConfirmed(MotionEvent event) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureHandler.handleTouch(event);
        // Returning true for the down as well keeps the rest of the gesture coming to this view,
        // which the detector needs in order to see a fling.
        return true;
    }

    public void setListener(SwipeListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the owner's or the guest's picture (the files ownerimg and guestimg), or the plain
     * change-user icon when that user has none.
     */
    public void showUser(boolean owner) {
        RoundedBitmapDrawable picture = new CustomImageLoader().loadCustomImage(getContext(), owner ? "ownerimg" : "guestimg");
        if (picture != null) {
            setImageDrawable(picture);
        } else {
            setImageResource(R.drawable.change_user_24dp);
        }
    }

    /**
     * Swipe-ups never lead to an action on this view, since onGesture ignores every vertical name
     * whatever this line is.
     */
    public void setSwipeUpStartY(int swipeUpStartY) {
        gestureHandler.setSwipeUpStartY(swipeUpStartY);
    }
}
