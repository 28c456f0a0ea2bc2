/*
 * A CardView that takes part in circular reveals through a CircularRevealHelper created in the
 * constructor, which holds the reveal info, overlay drawable and scrim color. draw and isOpaque go
 * to the helper, and actualDraw and actualIsOpaque give it access to CardView's own versions.
 * build and destroy of the reveal cache are meant to bracket an animation, as the listener from
 * CircularRevealCompat.createRevealListener does at start and end.
 */
package view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.google.android.material.circularreveal.CircularRevealHelper;
import com.google.android.material.circularreveal.CircularRevealWidget;

/**
 * The superclass CardView is used as it stands. Every reveal call goes through the delegate.
 */
public class CircularRevealView extends androidx.cardview.widget.CardView implements CircularRevealWidget {

    /**
     * Assigned right after super, so it is null only while the CardView constructor is running.
     */
    private CircularRevealHelper delegate;

    public CircularRevealView(Context context) {
        super(context);
        delegate = new CircularRevealHelper(this);
    }

    @Override
    public void buildCircularRevealCache() {
        delegate.buildCircularRevealCache();
    }

    @Override
    public void destroyCircularRevealCache() {
        delegate.destroyCircularRevealCache();
    }

    @Override
    public void draw(Canvas canvas) {
        // Falls back to CardView while delegate is still null.
        if (delegate != null) {
            delegate.draw(canvas);
        } else {
            super.draw(canvas);
        }
    }


    @Override
    public boolean isOpaque() {
        if (delegate != null) {
            return delegate.isOpaque();
        }
        return super.isOpaque();
    }

    @Override
    public Drawable getCircularRevealOverlayDrawable() {
        return delegate.getCircularRevealOverlayDrawable();
    }

    @Override
    public void setCircularRevealOverlayDrawable(Drawable drawable) {
        delegate.setCircularRevealOverlayDrawable(drawable);
    }

    @Override
    public int getCircularRevealScrimColor() {
        return delegate.getCircularRevealScrimColor();
    }

    @Override
    public void setCircularRevealScrimColor(int color) {
        delegate.setCircularRevealScrimColor(color);
    }

    @Override
    public RevealInfo getRevealInfo() {
        return delegate.getRevealInfo();
    }

    @Override
    public void setRevealInfo(RevealInfo revealInfo) {
        delegate.setRevealInfo(revealInfo);
    }

    /**
     * Draws the card itself, skipping the reveal clipping in draw above.
     */
    @Override
    public void actualDraw(Canvas canvas) {
        super.draw(canvas);
    }

    @Override
    public boolean actualIsOpaque() {
        return super.isOpaque();
    }

}
