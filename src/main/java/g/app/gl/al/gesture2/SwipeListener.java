/*
 * Receives tagged actions from views: plain, with a parameter or event, or as cancellations.
 */
package g.app.gl.al.gesture2;

import android.view.MotionEvent;

public interface SwipeListener {

    void onAction(String tag);

    void onEventAction(String action, MotionEvent event);

    void onParamAction(String tag, String param);

    void onCancel(String tag);
}
