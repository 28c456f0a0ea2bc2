/*
 * Keeps a current value in [minValue, maxValue] and a pixel offset of the wheel from that value.
 * Touch moves and scroller frames all go through scrollWheel. scrollWheel steps the value whenever
 * the offset passes half an item, and it holds the offset at the ends unless wrapping is on.
 * Lifting the finger either flings or animates the offset back to zero, and computeScroll feeds
 * each scroller frame into scrollWheel. A fling is settled on the nearest value once it stops.
 * onDraw paints the values two steps either side of the current one, fading with distance.
 */
package g.app.gl.al.numberpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Picks a number between a minimum and a maximum from a wheel of three values: drag or fling it
 * (scrolled by the package's OverScroller), or tap the value before or after the current one.
 * The listener hears every change the user makes; setValue does not call it.
 */
public class NumberPicker extends View {

    public interface OnValueChangedListener {
        void onValueChanged(NumberPicker picker, int oldVal, int newVal);
    }

    /**
     * Chooses the axis used for touch position, item size, measured size and drawing.
     */
    private final boolean horizontal;
    private final OverScroller scroller;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop, minFlingVelocity, maxFlingVelocity;
    private VelocityTracker velocityTracker;
    private OnValueChangedListener listener;
    /**
     * The setters keep minValue <= value <= maxValue; they change the value without notifying the
     * listener.
     */
    private int minValue, maxValue, value;
    private boolean wrapSelectorWheel = true;
    /** How far the wheel is moved from the current value, in pixels along its axis. */
    private float offset;
    private float downPos, lastPos;
    private boolean dragging;
    /**
     * The scroller always starts at 0, so each frame passes only its change since the previous
     * frame to scrollWheel.
     */
    private int lastScrollerPos;

    public NumberPicker(Context context, AttributeSet attrs) {
        this(context, attrs, false);
    }

    NumberPicker(Context context, AttributeSet attrs, boolean horizontal) {
        super(context, attrs);
        this.horizontal = horizontal;
        scroller = new OverScroller(context, null);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        paint.setColor(a.getColor(0, Color.BLACK));
        a.recycle();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics()));
        setClickable(true);
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Raising the minimum drags max and value up with it: with range 0..10 and value 3,
     * setMinValue(5) leaves 5..10 with value 5.
     */
    public void setMinValue(int minValue) {
        this.minValue = minValue;
        if (maxValue < minValue) maxValue = minValue;
        if (value < minValue) value = minValue;
        invalidate();
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        if (minValue > maxValue) minValue = maxValue;
        if (value > maxValue) value = maxValue;
        invalidate();
    }

    public void setValue(int value) {
        // Out-of-range values are clamped, not rejected.
        this.value = Math.max(minValue, Math.min(maxValue, value));
        invalidate();
    }

    public int getValue() {
        return value;
    }

    public void setWrapSelectorWheel(boolean wrapSelectorWheel) {
        this.wrapSelectorWheel = wrapSelectorWheel;
    }

    /** The value shown at the given distance from the current one, or null where the wheel ends. */
    private Integer valueAt(int step) {
        int v = value + step;
        int count = maxValue - minValue + 1;
        if (v >= minValue && v <= maxValue) return v;
        // With fewer than three values, wrapping would show the same number in more than one slot,
        // so the wheel just ends.
        if (!wrapSelectorWheel || count < 3) return null;
        // The double modulo keeps negative results in range: with 1..12, value 12 and step 1, v =
        // 13 wraps to 1. With value 1 and step -2, v = -1 gives ((-2 % 12) + 12) % 12 = 10, so the
        // result is 11.
        return minValue + ((v - minValue) % count + count) % count;
    }

    /** Moves the current value by one; false where the wheel ends. */
    private boolean step(int direction) {
        Integer next = valueAt(direction);
        if (next == null) return false;
        int old = value;
        value = next;
        // Only user-driven steps reach here, so only they notify the listener.
        if (listener != null) listener.onValueChanged(this, old, value);
        return true;
    }

    private int itemSize() {
        // Each of the three slots takes a third of the axis; the minimum of 1 avoids division by
        // zero before layout.
        return Math.max(1, (horizontal ? getWidth() : getHeight()) / 3);
    }

    /**
     * A positive offset moves the wheel toward larger coordinates and brings in the previous
     * value. With size 100, a delta of 130 passes 50, steps back once and leaves an offset of 30.
     * At a closed end the offset is held at half an item.
     */
    private void scrollWheel(float delta) {
        int size = itemSize();
        offset += delta;
        while (offset > size / 2f) {
            if (!step(-1)) {
                offset = Math.min(offset, size / 2f);
                break;
            }
            offset -= size;
        }
        while (offset < -size / 2f) {
            if (!step(1)) {
                offset = Math.max(offset, -size / 2f);
                break;
            }
            offset += size;
        }
        invalidate();
    }

    private void animateWheel(int distance, int duration) {
        lastScrollerPos = 0;
        // The scroller is driven only along y, whatever the axis, and computeScroll reads
        // getCurrY.
        scroller.startScroll(0, 0, 0, distance, duration);
        postInvalidateOnAnimation();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float pos = horizontal ? event.getX() : event.getY();
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Touching the wheel stops a running fling or settle where it is.
                scroller.setFinished(true);
                downPos = lastPos = pos;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Movement under the touch slop counts as part of a tap, so a tap does not nudge
                // the wheel.
                if (!dragging && Math.abs(pos - downPos) > touchSlop) dragging = true;
                if (dragging) scrollWheel(pos - lastPos);
                lastPos = pos;
                break;
            case MotionEvent.ACTION_UP:
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                int velocity = (int) (horizontal ? velocityTracker.getXVelocity() : velocityTracker.getYVelocity());
                if (dragging && Math.abs(velocity) > minFlingVelocity) {
                    lastScrollerPos = 0;
                    // The huge bounds leave the fling unclamped; the wheel's own ends are enforced
                    // in scrollWheel.
                    scroller.fling(0, 0, 0, velocity, 0, 0, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2);
                    postInvalidateOnAnimation();
                } else if (dragging) {
                    // A slow release animates the offset back to zero, e.g. from 30 px by -30 px.
                    animateWheel(Math.round(-offset), 200);
                } else {
                    // A tap on the value before or after the current one moves the wheel to it.
                    int size = itemSize();
                    // A tap in the first slot animates the wheel by +size, which passes half an
                    // item and steps to the previous value. A tap in the last slot does the
                    // opposite. With size 100, a tap at x 40 shows the previous value.
                    if (pos < size) animateWheel(size, 200);
                    else if (pos > 2 * size) animateWheel(-size, 200);
                    performClick();
                }
                velocityTracker.recycle();
                velocityTracker = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture keeps whatever value the drag reached and only settles the
                // offset.
                animateWheel(Math.round(-offset), 200);
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            int pos = scroller.getCurrY();
            scrollWheel(pos - lastScrollerPos);
            lastScrollerPos = pos;
            if (scroller.isFinished()) {
                // A fling ends anywhere: settle on the nearest value.
                if (Math.round(offset) != 0) animateWheel(Math.round(-offset), 150);
                else offset = 0;
            }
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // These defaults in dp are used only when the parent does not fix a size.
        int w = (int) ((horizontal ? 180 : 64) * density);
        int h = (int) ((horizontal ? 48 : 160) * density);
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int size = itemSize();
        float centerX = getWidth() / 2f;
        // Shifting by half of ascent plus descent centres the text's glyphs vertically rather than
        // its baseline.
        float centerY = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f;
        for (int i = -2; i <= 2; i++) {
            Integer v = valueAt(i);
            if (v == null) continue;
            float shift = i * size + offset;
            // The alpha fades with distance: at one item away it is 255 - 160 = 95, and at two
            // items it is clamped to 0.
            paint.setAlpha(Math.max(0, 255 - (int) (Math.abs(shift) * 160 / size)));
            if (horizontal) canvas.drawText(String.valueOf(v), centerX + shift, centerY, paint);
            else canvas.drawText(String.valueOf(v), centerX, centerY + shift, paint);
        }
        // The two lines mark the borders of the middle slot.
        paint.setAlpha(90);
        if (horizontal) {
            canvas.drawLine(size, 0, size, getHeight(), paint);
            canvas.drawLine(2 * size, 0, 2 * size, getHeight(), paint);
        } else {
            canvas.drawLine(0, size, getWidth(), size, paint);
            canvas.drawLine(0, 2 * size, getWidth(), 2 * size, paint);
        }
    }
}
