/*
 * Horizontal NumberPicker whose listener interface receives this subclass's type instead of the
 * base type.
 */
package g.app.gl.al.numberpicker;

import android.content.Context;
import android.util.AttributeSet;

/**
 * NumberPicker laid out across: the values run from left to right.
 */
public class HorizontalNumberPicker extends NumberPicker {

    public interface OnValueChangedListener {
        void onValueChanged(HorizontalNumberPicker picker, int oldVal, int newVal);
    }

    public HorizontalNumberPicker(Context context, AttributeSet attrs) {
        // true makes the base class use the x axis for drawing, measuring and touch.
        super(context, attrs, true);
    }

    public void setOnValueChangedListener(final OnValueChangedListener listener) {
        // The given listener is wrapped, so callbacks pass this picker as a
        // HorizontalNumberPicker.
        super.setOnValueChangedListener(new NumberPicker.OnValueChangedListener() {
            @Override
            public void onValueChanged(NumberPicker picker, int oldVal, int newVal) {
                listener.onValueChanged(HorizontalNumberPicker.this, oldVal, newVal);
            }
        });
    }
}
