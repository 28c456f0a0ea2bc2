/*
 * Draws the image, then its content description centred on a dark rounded chip through the shared
 * Word helper, which WordImageButton also uses. Text longer than the view is shrunk to fit its
 * width.
 */
package g.app.gl.al.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

/**
 * An image button that also writes its content description on itself, on a dark chip, so a
 * button whose image is a plain placeholder still tells in words what it does.
 */
public class WordImageView extends ImageView {

    private final Word word = new Word();

    public WordImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        word.draw(this, canvas);
    }

    /** Draws a view's content description centred on it, shrunk to fit its width. */
    static class Word {
        /**
         * The paints are kept and reset on every draw, so nothing is allocated in onDraw.
         */
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint chip = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF bounds = new RectF();

        Word() {
            text.setColor(Color.WHITE);
            text.setTextAlign(Paint.Align.CENTER);
            chip.setColor(0xB3000000);
        }

        void draw(View view, Canvas canvas) {
            CharSequence description = view.getContentDescription();
            // A view with no description draws only its image.
            if (description == null || description.length() == 0) return;
            String label = description.toString();
            float dp = view.getResources().getDisplayMetrics().density;
            // The size is reset to 10sp every time, so a shrink from an earlier draw does not
            // carry over.
            text.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
                    view.getResources().getDisplayMetrics()));
            // A margin of 3dp is kept on each side of the text.
            float room = view.getWidth() - 6 * dp;
            float width = text.measureText(label);
            // Shrinking scales the size linearly: with room 94 and a width of 120 at size 20, the
            // size becomes about 15.7. The room > 0 check skips this before layout.
            if (width > room && room > 0) {
                text.setTextSize(text.getTextSize() * room / width);
                width = text.measureText(label);
            }
            Paint.FontMetrics metrics = text.getFontMetrics();
            float centreX = view.getWidth() / 2f, centreY = view.getHeight() / 2f;
            float half = (metrics.descent - metrics.ascent) / 2f;
            // The chip reaches 2dp past the text on each side and 1dp above and below it.
            bounds.set(centreX - width / 2f - 2 * dp, centreY - half - dp,
                    centreX + width / 2f + 2 * dp, centreY + half + dp);
            canvas.drawRoundRect(bounds, 2 * dp, 2 * dp, chip);
            // The baseline is shifted so the glyphs' middle, not the baseline, sits at the view's
            // centre.
            canvas.drawText(label, centreX, centreY - (metrics.ascent + metrics.descent) / 2f, text);
        }
    }
}
