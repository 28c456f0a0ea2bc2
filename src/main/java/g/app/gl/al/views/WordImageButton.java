/*
 * ImageButton that draws its content description on a dark chip over its image, using the same
 * drawing helper as WordImageView.
 */
package g.app.gl.al.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageButton;

/** An image button that writes its content description on itself (see WordImageView). */
public class WordImageButton extends ImageButton {

    private final WordImageView.Word word = new WordImageView.Word();

    public WordImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The word is drawn after the image, so it sits on top.
        super.onDraw(canvas);
        word.draw(this, canvas);
    }
}
