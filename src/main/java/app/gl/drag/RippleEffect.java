/*
 * Draws a translucent circular cap, squashed vertically and clipped to its bounds, whose alpha and
 * height grow with pulls and fade after release. setSize must run before drawing, since it fixes
 * the circle radius and the bounds. A small state machine drives it: startPull enters state 1;
 * when that 167 ms hold ends, state 4 fades over 2000 ms and ignores new pulls meanwhile; release
 * or the end of state 4 leads to state 3, a 600 ms fade back to idle state 0. draw advances the
 * animation from the animation clock on each call.
 */
package app.gl.drag;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public class RippleEffect {
    /**
     * Half-angle of the arc, 0.2π or 36 degrees.
     */
    private final static float sinArc = (float) Math.sin(0.2 * Math.PI);
    private final static float cosArc = (float) Math.cos(0.2 * Math.PI);
    private final Rect bounds = new Rect();
    private final Paint paint = new Paint();
    private final Interpolator interpolator;
    private float scaleY;
    private float radius;
    private int state = 0;
    private float pull;
    private float scale;
    private float pivot = 0.5f;
    private float targetPivot = 0.5f;
    private long startTime;
    private float duration;
    private float startScale;
    private float endScale;
    private float alpha;
    private float startAlpha;
    private float endAlpha;

    RippleEffect(Context context) {
        paint.setAntiAlias(true);
        paint.setColor(0x00ffffff);
        paint.setStyle(Paint.Style.FILL);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        interpolator = new DecelerateInterpolator();
    }

    private void updateAnimation() {
        final long systemClock = AnimationUtils.currentAnimationTimeMillis();
        // Elapsed fraction of the current duration, capped at 1 and eased by the decelerate
        // interpolator.
        final float t = Math.min((systemClock - startTime) / duration, 1f);
        final float interpolatedRatio = interpolator.getInterpolation(t);

        alpha = startAlpha + (endAlpha - startAlpha) * interpolatedRatio;
        scale = startScale + (endScale - startScale) * interpolatedRatio;

        pivot = (pivot + targetPivot) / 2f;

        // Near the end of a phase, the next phase starts from the current values.
        if (t >= 0.999f) {
            switch (state) {
                case 1:
                    state = 4;
                    startTime = AnimationUtils.currentAnimationTimeMillis();
                    duration = 2000f;
                    startAlpha = alpha;
                    startScale = scale;
                    endAlpha = 0f;
                    endScale = 0f;
                    break;
                case 2:
                    state = 3;
                    startTime = AnimationUtils.currentAnimationTimeMillis();
                    duration = 600f;
                    startAlpha = alpha;
                    startScale = scale;
                    endAlpha = 0f;
                    endScale = 0f;
                    break;
                case 3:
                    state = 0;
                    break;
                case 4:
                    state = 3;
            }
        }
    }

    public void reset() {
        state = 0;
    }

    /**
     * Picks a circle radius whose chord at 36 degrees spans the width, and a bounds height equal
     * to that arc's depth; scaleY works out to height over width, capped at 1. For width 200, r is
     * about 170 and the depth about 32; a height of 100 gives scaleY of about 0.5.
     */
    public void setSize(int width, int height) {
        final float r = width * 0.5f / sinArc;
        final float y = r - cosArc * r;
        radius = r;
        final float h = 0.5f * height / sinArc;
        scaleY = y > 0 ? Math.min((h - cosArc * h) / y, 1f) : 1f;
        bounds.set(bounds.left, bounds.top, width, (int) Math.min(height, y));
    }

    public void pull(float deltaDistance) {
        startPull(deltaDistance, 0.5f);
    }

    public void startPull(float deltaDistance, float pivot) {
        final long systemClock = AnimationUtils.currentAnimationTimeMillis();
        targetPivot = pivot;
        // Pulls are ignored while the state 4 fade is running.
        if (state == 4 && systemClock - startTime < duration) {
            return;
        }
        if (state != 1) {
            scale = Math.max(0, scale);
        }

        state = 1;
        startTime = systemClock;
        duration = 167f;
        // Pull accumulates until release; alpha rises by 0.8 times the step, capped at 0.5.
        pull += deltaDistance;

        final float distance = Math.abs(deltaDistance);
        startAlpha = Math.min(0.5F, alpha + distance * 0.8F);
        alpha = startAlpha;

        if (pull == 0.0f) {
            startScale = 0.0f;
            scale = 0.0f;
        } else {
            final float s = Math.abs(pull);
            // For an accumulated pull of 0.1 and a bounds height of 32: sqrt(3.2) is about 1.79, 1
            // minus 0.56 minus 0.3 is 0.14, and dividing by 0.7 gives about 0.2.
            startScale = (float) (Math.max(0, 1 - 1 / Math.sqrt(s * bounds.height()) - 0.3) / 0.7);
            scale = startScale;
        }
        // Start and end values match, so state 1 just holds these values for 167 ms.
        endAlpha = alpha;
        endScale = scale;
    }

    public boolean draw(Canvas canvas) {
        updateAnimation();

        final int count = canvas.save();
        final float centerX = bounds.centerX();
        // The circle's centre sits one radius above the bounds bottom, so its lowest point touches
        // that bottom and the clip keeps only the cap.
        final float bottom = bounds.height() - radius;

        // The vertical scale is anchored at the top edge.
        canvas.scale(1, Math.min(scale, 1) * scaleY, centerX, 0);
        canvas.clipRect(bounds);
        paint.setAlpha((int) (0xFF * alpha));
        canvas.drawCircle(centerX, bottom, radius, paint);
        canvas.restoreToCount(count);

        boolean finished = false;
        if (state == 3 && scale == 0) {
            state = 0;
            finished = true;
        }

        // Returns true while animating, and once more on the frame it goes idle, so the caller
        // redraws.
        return state != 0 || finished;
    }

    public boolean isIdle() {
        return state == 0;
    }

    /**
     * Clears the pull so the next gesture starts from zero; a running pull or its hold becomes a
     * 600 ms fade to nothing.
     */
    public void release() {
        pull = 0;

        if (state == 1 || state == 4) {
            state = 3;
            startAlpha = alpha;
            startScale = scale;
            endAlpha = 0f;
            endScale = 0f;
            startTime = AnimationUtils.currentAnimationTimeMillis();
            duration = 600f;
        }
    }
}
