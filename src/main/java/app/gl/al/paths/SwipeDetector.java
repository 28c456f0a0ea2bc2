package app.gl.al.paths;

import android.view.MotionEvent;

import app.gl.launcher.ErrorLogger;

public class SwipeDetector {
    /**
     * Classifies a fling by its dominant axis. Returns "swipeleft", "swiperight", "swipeup",
     * "swipedown", or "unspecified" when the speed or distance thresholds are not met.
     */
    public static String detectSwipe(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        try {
            float diffX = Math.abs(e1.getX() - e2.getX()); // |x1 - x0|
            float diffY = Math.abs(e1.getY() - e2.getY()); // |y1 - y0|
            float velX = Math.abs(velocityX); // velX = |xVel|
            float velY = Math.abs(velocityY); // velY = |yVel|

            // When the horizontal and vertical distances are equal, the gesture falls into the
            // vertical branch.
            if(Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY())) {
                // Horizontal Swipe
                if(velX > 500 && diffX > 5) { // Velocity is greater than 500 and displacement (x) is greater than 5
                    if(e1.getX() > e2.getX()) { // (x0 > x1) => Left
                        return "swipeleft";
                    } else {
                        return "swiperight";
                    }
                }
            } else {
                if(velY > 500 && diffY > 5) {
                    // Screen Y grows downward, so an increasing Y means a downward swipe.
                    if(e1.getY() < e2.getY()) { // (y1 - y0 > 0) => (y0 < y1) => Down
                        return "swipedown";
                    } else {
                        return "swipeup";
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a null event, is logged and reported as "unspecified" instead
            // of being thrown.
            ErrorLogger.logException(e);
        }
        return "unspecified";
    }

}
