/*
 * Draws the outline of a square in a fixed colour at the view's top-left corner, sized from screen
 * density.
 */
package g.app.gl.al.preference;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ColourPickerPreferenceView extends View{
	Paint paint;
	float strokeWidth;
	float squareSize;
	public ColourPickerPreferenceView(Context context, AttributeSet attrs){
		super(context,attrs);
		float density = context.getResources().getDisplayMetrics().density;
		// floor(x + 0.5) rounds to whole pixels; at density 2.625 the square is 63 and the stroke
		// 8.
		squareSize = (float) Math.floor(density*24+.5f);
		strokeWidth = (float) Math.floor(density*3+.5f);
		paint = new Paint();
		paint.setColor(0x90FF8000);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawRect(0,0,squareSize,squareSize,paint);
	}
}
