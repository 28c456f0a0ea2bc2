/*
 * A LinearLayoutCompat that draws a foreground drawable over its children after super.draw. The
 * constructor reads the gravity, the drawable and the inside-padding flag from styled attributes.
 * onLayout and onSizeChanged raise boundsChanged, and draw recomputes the drawable bounds with
 * Gravity.apply only while that flag is set, storing them in selfBounds and overlayBounds. The
 * drawable hooks pass state, hotspot and jump-to-state to the foreground, and verifyDrawable
 * accepts it so that its own invalidations redraw this view.
 */
package com.google.android.material.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.LinearLayoutCompat;

import app.gl.launcher.R;

public class ForegroundLinearLayout extends LinearLayoutCompat {

    private Drawable foreground;
    private final Rect selfBounds = new Rect();
    private final Rect overlayBounds = new Rect();
    private int foregroundGravity = Gravity.FILL;

    /**
     * When true, draw fits the foreground to the whole view (0, 0, w, h); when false, it fits it
     * inside the padding.
     */
    protected boolean foregroundInsidePadding = true;

    /**
     * Set by layout or size changes and cleared by draw once the bounds have been recomputed.
     */
    boolean boundsChanged = false;

    public ForegroundLinearLayout(Context context) {
        this(context, null);
    }

    public ForegroundLinearLayout(
            Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ForegroundLinearLayout(
            Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray array =
                ThemeEnforcement.obtainStyledAttributes(
                        context, attrs, R.styleable.ForegroundLinearLayout, defStyleAttr, 0);
        // If the attribute is missing, the FILL default stays.
        foregroundGravity = array.getInt(R.styleable.ForegroundLinearLayout_android_foregroundGravity, foregroundGravity);
        Drawable foreground = array.getDrawable(R.styleable.ForegroundLinearLayout_android_foreground);
        if (foreground != null) {
            setForeground(foreground);
        }
        foregroundInsidePadding =
                array.getBoolean(R.styleable.ForegroundLinearLayout_foregroundInsidePadding, true);
        array.recycle();
    }

    /**
     * Example: a 200x100 view with padding 10 and foregroundInsidePadding false gives selfBounds
     * (10, 10, 190, 90), and FILL stretches the drawable to that rect.
     */
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (foreground != null) {
            final Drawable foreground = this.foreground;
            if (boundsChanged) {
                boundsChanged = false;
                final Rect selfBounds = this.selfBounds;
                final Rect overlayBounds = this.overlayBounds;
                final int w = getRight() - getLeft();
                final int h = getBottom() - getTop();

                if (foregroundInsidePadding) {
                    selfBounds.set(0, 0, w, h);
                } else {
                    selfBounds.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
                }

                // FILL ignores the intrinsic size; other gravities place a box of intrinsic size,
                // e.g. CENTER for a 50x50 drawable in (0, 0, 200, 100) gives (75, 25, 125, 75).
                Gravity.apply(
                        foregroundGravity, foreground.getIntrinsicWidth(), foreground.getIntrinsicHeight(), selfBounds, overlayBounds);
                foreground.setBounds(overlayBounds);
            }
            foreground.draw(canvas);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);

        if (foreground != null) {
            foreground.setHotspot(x, y);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        if (foreground != null && foreground.isStateful()) {
            foreground.setState(getDrawableState());
        }
    }

    @Override
    public Drawable getForeground() {
        return foreground;
    }

    @Override
    public int getForegroundGravity() {
        return foregroundGravity;
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (foreground != null) {
            foreground.jumpToCurrentState();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The OR keeps a pending recompute, so a later layout with changed false does not clear it
        // before draw uses it.
        boundsChanged |= changed;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        boundsChanged = true;
    }

    /**
     * Detaches and unschedules the old drawable, then attaches the new one with this view as
     * callback. setWillNotDraw(false) makes sure draw runs to paint it, and setWillNotDraw(true)
     * is restored when the drawable is null.
     */
    @Override
    public void setForeground(Drawable drawable) {
        if (foreground != drawable) {
            if (foreground != null) {
                foreground.setCallback(null);
                unscheduleDrawable(foreground);
            }

            foreground = drawable;
            if (drawable != null) {
                setWillNotDraw(false);
                drawable.setCallback(this);
                if (drawable.isStateful()) {
                    drawable.setState(getDrawableState());
                }
                if (foregroundGravity == Gravity.FILL) {
                    Rect padding = new Rect();
                    drawable.getPadding(padding);
                }
            } else {
                setWillNotDraw(true);
            }
            requestLayout();
            invalidate();
        }
    }

    /**
     * Fills in missing axes before storing, e.g. CENTER_VERTICAL becomes CENTER_VERTICAL|START and
     * 0 becomes TOP|START; FILL already covers both axes and stays as it is.
     */
    @Override
    public void setForegroundGravity(int foregroundGravity) {
        if (this.foregroundGravity != foregroundGravity) {
            if ((foregroundGravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
                foregroundGravity |= Gravity.START;
            }

            if ((foregroundGravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
                foregroundGravity |= Gravity.TOP;
            }

            this.foregroundGravity = foregroundGravity;

            if (this.foregroundGravity == Gravity.FILL && foreground != null) {
                Rect padding = new Rect();
                foreground.getPadding(padding);
            }
            requestLayout();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Accepting the foreground lets its invalidateSelf and scheduleSelf calls reach this view.
        return super.verifyDrawable(who) || who == foreground;
    }
}
