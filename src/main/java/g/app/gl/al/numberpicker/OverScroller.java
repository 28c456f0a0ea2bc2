/*
 * Animates a two-axis scroll position over time. It runs either as a fixed-duration scroll from
 * startScroll or as a decelerating fling from fling, whose distance and duration follow from the
 * start speed. Both calls record the start time, start point and end point. The caller then polls
 * computeScrollOffset on each frame and reads getCurrX and getCurrY. A static table of 101 spline
 * samples shapes the fling curve, and viscousFluid shapes a plain scroll when no interpolator is
 * given. The mode field picks the path, and finished stays false until the end point is reached or
 * setFinished is called.
 */
package g.app.gl.al.numberpicker;

import android.content.Context;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public class OverScroller{

    /**
     * About 2.73. fling uses it in the duration exponent divisor (rate − 1) and in the distance
     * exponent rate / (rate − 1).
     */
    private static float DECELERATION_RATE = (float) (Math.log(0.75) / Math.log(0.9));
    private static float referenceSpeed = 800;
    private static float inflexion = 0.4f;
    private static float tailWeight = 1.0f - inflexion;
    /**
     * Sample i holds the fling's distance fraction at time fraction i/100, so index 100 is forced
     * to exactly 1.
     */
    private static final float[] splinePositions = new float[101];
    private static float splineScale;
    private static float splineNormalizer;
    private float flingFriction;
    private boolean flywheel;
    private Interpolator interpolator;
    private boolean finished = true;
    private int mode;
    private final float physicalCoeff;

    private int startX, startY, finalX, finalY, currX, currY;
    private int duration;
    private float durationReciprocal;
    private float deltaX, deltaY;
    private long startTime;
    private float velocity;
    private int minX, minY, maxX, maxY;

    // Precomputes the fling spline positions by bisection; the lower bound carries over between steps.
    static {
        float low = 0.0f, high;
        for (int index = 0; index <= 100; index++) {
            float target = index / 100.0f;
            high = 1.0f;
            while (true) {
                float mid = ((high - low) / 2.0f) + low;
                float oneMinusMid = 1.0f - mid;
                float coef = (3.0f * mid) * oneMinusMid;
                float cube = (mid * mid) * mid;
                // The spline's time curve at parameter mid; bisection narrows mid until this
                // matches target within 1e-5.
                float value = ((oneMinusMid * inflexion) + (tailWeight * mid)) * coef + cube;
                if (Math.abs(value - target) >= 1.0E-5d) {
                    if (value > target) {
                        high = mid;
                    } else {
                        low = mid;
                    }
                } else {
                    // The stored distance uses the same mid but without the inflexion/tailWeight
                    // weighting, giving 3·mid·(1−mid) + mid³.
                    splinePositions[index] = coef + cube;
                    break;
                }
            }
        }
        splinePositions[100] = 1.0f;
        splineScale = 8.0f;
        // The normalizer is reset to 1 first so that viscousFluid(1) returns the raw value, about
        // 0.9994 with scale 8. Dividing by it makes later calls to viscousFluid(1) return 1.
        splineNormalizer = 1.0f;
        splineNormalizer = 1.0f / viscousFluid(1.0f);
    }

    public OverScroller(Context context, Interpolator interpolator) {
        this(context, interpolator, true);
    }

    public OverScroller(Context context, Interpolator interpolator, boolean isFlywheelEnabled) {
        this.interpolator = interpolator;
        float density = context.getResources().getDisplayMetrics().density;
        // Scales the deceleration by screen density; flingFriction is only read by
        // getCurrVelocity.
        physicalCoeff = 160 * density * 386.0878f;
        flingFriction = computeDeceleration(ViewConfiguration.getScrollFriction());
        flywheel = isFlywheelEnabled;
    }

    private float computeDeceleration(float coefficient) {
        return physicalCoeff * coefficient;
    }

    static float viscousFluid(float x) {
        float result;
        x *= splineScale;
        // The input is multiplied by 8, so inputs below 1/8 take the first branch. The two
        // branches meet at x = 1.
        if (x < 1.0f) {
            result = x - (1.0f - ((float) Math.exp(-x)));
        } else {
            result = 0.36787945f + (0.63212055f * (1.0f - ((float) Math.exp(1.0f - x))));
        }
        return result * splineNormalizer;
    }

    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        mode = 0;
        finished = false;
        this.duration = duration;
        startTime = AnimationUtils.currentAnimationTimeMillis();
        this.startX = startX;
        this.startY = startY;
        finalX = startX + dx;
        finalY = startY + dy;
        deltaX = dx;
        deltaY = dy;
        // Only mode 0 reads this. A zero duration never reaches that code, because
        // computeScrollOffset then snaps straight to the end point.
        durationReciprocal = 1.0f / this.duration;
    }

    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY) {
        int velX = velocityX;
        int velY = velocityY;
        // This applies with flywheel on and an animation still running. The remaining speed along
        // the previous direction is added only when both axes share the new velocity's sign;
        // otherwise the new velocity is used alone.
        if (!flywheel || finished){
        }else {
            float oldVel = getCurrVelocity();
            float dx = this.finalX - this.startX;
            float dy = this.finalY - this.startY;
            float hyp = (float) Math.sqrt((dx * dx) + (dy * dy));
            float ndx = dx / hyp;
            float ndy = dy / hyp;
            if (Math.signum(velX) == Math.signum(ndx * oldVel) && Math.signum(velY) == Math.signum(ndy * oldVel)) {
                velX = (int) (velX + (ndx * oldVel));
                velY = (int) (velY + (ndy * oldVel));
            }
        }
        mode = 1;
        finished = false;
        velocity = (float) Math.sqrt(((double) velX * velX) + ((double) velY * velY));
        double log = Math.log((inflexion * velocity) / referenceSpeed);
        double decelerationRate = DECELERATION_RATE;
        // Example: a speed of 2000 gives log(0.4·2000/800) = 0, so the duration is 1000 ms and
        // distanceFactor is 1, a travel of 800. A zero speed gives log = −∞, so the duration and
        // the distance both come out 0.
        duration = (int) (1000.0d * Math.exp(log / (decelerationRate - 1.0d)));
        startTime = AnimationUtils.currentAnimationTimeMillis();
        this.startX = startX;
        this.startY = startY;
        float coeffX;
        if (velocity == 0.0f) {
            coeffX = 1.0f;
        } else {
            coeffX = velX / velocity;
        }
        float coeffY = velocity != 0.0f ? velY / velocity : 1.0f;
        double distanceFactor = Math.exp((decelerationRate / (decelerationRate - 1.0d)) * log);
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
        // The int cast truncates the travel before coeffX and coeffY split it between the axes.
        float totalDistance = (int) (referenceSpeed * distanceFactor);
        this.finalX = startX + Math.round(coeffX * totalDistance);
        // Clamping applies max first, then min, so if minX exceeds maxX the end point lands on
        // minX.
        this.finalX = Math.min(this.finalX, this.maxX);
        this.finalX = Math.max(this.finalX, this.minX);
        this.finalY = Math.round(totalDistance * coeffY) + startY;
        this.finalY = Math.min(this.finalY, this.maxY);
        this.finalY = Math.max(this.finalY, this.minY);
    }

    public final void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean computeScrollOffset() {
        if (finished) {
            return false;
        }
        float progress;
        int timePassed = (int) (AnimationUtils.currentAnimationTimeMillis() - startTime);
        if (timePassed < duration) {
            float distanceCoef;
            switch (mode) {
                case 0 :
                    progress = timePassed * durationReciprocal;
                    if (interpolator == null) {
                        distanceCoef = viscousFluid(progress);
                    } else {
                        distanceCoef = interpolator.getInterpolation(progress);
                    }
                    currX = startX + Math.round(deltaX * distanceCoef);
                    currY = startY + Math.round(distanceCoef * deltaY);
                    return true;
                case 1:
                    progress = ((float) timePassed) / duration;
                    // timePassed < duration keeps progress below 1, so index stays in 0..99 and
                    // nextIndex stays inside the table. Example: progress 0.255 gives index 25 and
                    // a value halfway between samples 25 and 26.
                    int index = (int) (100.0f * progress);
                    float sampleProgress = index / 100.0f;
                    int nextIndex = index + 1;
                    float splinePosition = splinePositions[index];
                    distanceCoef = splinePosition + (((progress - sampleProgress) / ((nextIndex / 100.0f) - sampleProgress)) * (splinePositions[nextIndex] - splinePosition));
                    currX = startX + Math.round((finalX - startX) * distanceCoef);
                    currX = Math.min(currX, maxX);
                    currX = Math.max(currX, minX);
                    currY = startY + Math.round(distanceCoef * (finalY - startY));
                    currY = Math.min(currY, maxY);
                    currY = Math.max(currY, minY);
                    // Reaching the end point before the duration ends marks the fling finished,
                    // yet this last frame still returns true.
                    if (!(currX == finalX && currY == finalY)){
                        return true;
                    }
                    finished = true;
                    break;
                default:
                    // Any other mode leaves the current position unchanged.
                    return true;
            }
        } else {
            // Past the duration the position snaps to the end point. This call returns true and
            // the next one returns false.
            currX = finalX;
            currY = finalY;
        }
        finished = true;
        return true;
    }

    public float getCurrVelocity() {
        // Falls linearly from the fling's start speed as milliseconds pass since startTime.
        return velocity - ((flingFriction * timePassed()) / 2000.0f);
    }

    public final int getCurrX() {
        return currX;
    }

    public final int getCurrY() {
        return currY;
    }

    public final int getFinalX() {
        return finalX;
    }

    public final int getFinalY() {
        return finalY;
    }

    public final int getStartX() {
        return startX;
    }

    public final int getStartY() {
        return startY;
    }

    public final boolean isFinished() {
        return finished;
    }

    public int timePassed() {
        // Milliseconds on the animation clock since the last startScroll or fling.
        return (int) (AnimationUtils.currentAnimationTimeMillis() - startTime);
    }
}
