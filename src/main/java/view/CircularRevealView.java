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
     * When this is null, draw and isOpaque use the superclass behaviour. The other overrides read
     * it directly.
     */
    private CircularRevealHelper delegate;

    public CircularRevealView(Context context) {
        super(context);
    }

    @Override
    public void buildCircularRevealCache() {
        delegate.buildCircularRevealCache();
        throw null;
    }

    @Override
    public void destroyCircularRevealCache() {
        delegate.destroyCircularRevealCache();
        throw null;
    }

    @Override
    public void draw(Canvas canvas) {
        if (delegate != null) {
            delegate.draw(canvas);
            throw null;
        } else {
            // With no delegate, drawing goes straight to the superclass.
            super.draw(canvas);
        }
    }


    @Override
    public boolean isOpaque() {
        if (delegate != null) {
            delegate.isOpaque();
            throw null;
        }
        // With no delegate, the superclass answers for opacity.
        return super.isOpaque();
    }

    @Override
    public Drawable getCircularRevealOverlayDrawable() {
        delegate.getCircularRevealOverlayDrawable();
        throw null;
    }

    @Override
    public void setCircularRevealOverlayDrawable(Drawable drawable) {
        delegate.setCircularRevealOverlayDrawable(drawable);
        throw null;
    }

    @Override
    public int getCircularRevealScrimColor() {
        delegate.getCircularRevealScrimColor();
        throw null;
    }

    @Override
    public void setCircularRevealScrimColor(int color) {
        delegate.setCircularRevealScrimColor(color);
        throw null;
    }

    @Override
    public RevealInfo getRevealInfo() {
        delegate.getRevealInfo();
        throw null;
    }

    @Override
    public void setRevealInfo(RevealInfo revealInfo) {
        delegate.setRevealInfo(revealInfo);
        throw null;
    }

    @Override
    public void actualDraw(Canvas canvas) {
        super.draw(canvas);
    }

    @Override
    public boolean actualIsOpaque() {
        return super.isOpaque();
    }

}
