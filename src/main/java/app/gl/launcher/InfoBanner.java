package app.gl.launcher;

import android.app.Activity;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows a message in a banner view added to the given parent and dismisses it after displayMillis
 * (2000 ms) through the handler. The current DismissListener decides what dismissal does.
 */
class InfoBanner {
    private int displayMillis = 2000;
    private Handler handler = new Handler();
    private ViewGroup banner;
    private ViewGroup parent;
    private TextView messageView;
    private DismissListener listener;
    private Activity activity;

    /**
     * Creates a new instance of this class
     * @param parent ViewGroup to attach banner view
     * @param banner banner view
     */
    InfoBanner(Activity activity, RelativeLayout parent, ViewGroup banner) {
        //We cannot guarantee that the given banner is no longer attached
        //to a parent. Therefore, to mitigate resultant issues, we
        //attempt to remove banner from it's parent (if it exists)
        try{
            // A banner with no parent makes this throw, and the catch swallows it, so a detached
            // banner passes through unchanged.
            ViewGroup viewParent = (ViewGroup) banner.getParent();
            viewParent.removeView(banner);
        } catch (Exception ignored) {}

        this.activity = activity;
        this.parent = parent;
        this.banner = banner;
        messageView = banner.findViewById(R.id.info_alert_msg);
    }

    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            // showMessage always sets listener before show() can post this runnable.
            listener.onDismiss(parent, banner);
        }
    };

    private void hide() {
        // Skip the animation and view changes while the activity is finishing.
        if(activity.isFinishing()) {
            return;
        }
        Animation fadeOut = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
        banner.startAnimation(fadeOut);
        parent.removeView(banner);
    }

    private void show(String msg) {
        messageView.setText(msg);
        // Only a detached banner is added and faded in. A repeated message just replaces the text
        // and restarts the timer.
        if(banner.getParent() == null) {
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            );
            parent.addView(banner, param);
            Animation fadeIn = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
            banner.startAnimation(fadeIn);
        }
        if(!handler.postDelayed(hideRunnable, displayMillis)) {
            //postDelayed() returns false when the handler's looper is
            //exiting. Therefore the Dismiss listener must be
            //called immediately
            this.listener.onDismiss(parent, banner);
        }
    }

    /**
     * Display a certain message using the banner. Banner's
     * existing content will be overriden
     * @param msg message to display
     */

    void showMessage(final String msg) {
        showMessage(msg, null);
    }

    /**
     * Display a certain message using the banner. Banner's
     * existing content will be overriden
     * @param msg message to display
     * @param listener DismissListener to perform certain acts on dismissal of message
     */
    void showMessage(final String msg, DismissListener listener) {
        // Drops the pending hide so the new message gets the full displayMillis. The replaced
        // listener is then never called.
        handler.removeCallbacks(hideRunnable); //cancel prev runnable
        // A null listener falls back to hiding the banner.
        this.listener = (listener != null) ? listener : new DismissListener() {
            @Override
            public void onDismiss(ViewGroup parent, ViewGroup banner) {
                try {
                    hide();
                }catch(Exception e) {
                    e.printStackTrace();
                }
            }
        };

        try {
            show(msg);
        } catch (Exception e) {
            //Fallback to Toast
            this.listener.onDismiss(parent, banner);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    interface DismissListener {
        void onDismiss(ViewGroup parent, ViewGroup banner);
    }
}
