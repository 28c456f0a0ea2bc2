/*
 * Same persisted-int colour setting as the alpha version, but edited through ColorSwatchPicker and
 * stored exactly as picked. After the change listener accepts a colour, it is saved. notifyChanged
 * then rebinds the row so the widget box shows it.
 */
package g.app.gl.al.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import app.gl.launcher.R;
import g.app.gl.al.clrpicker.ColorSwatchPicker;

public class ColourPickerPreferenceNoAlpha extends Preference {
	int colour;
    public ColourPickerPreferenceNoAlpha(Context context, AttributeSet attrs){
        super(context, attrs);
        setWidgetLayoutResource(R.layout.gl_clr_picker_pref);
    }

    @Override
    protected void onClick() {

	    final ColorSwatchPicker picker = new ColorSwatchPicker(getContext(), colour, new ColorSwatchPicker.OnColorChangedListener() {
		    @Override
		    public void onColorChanged(ColorSwatchPicker picker,
		                               int color) {
                    // A rejected colour leaves both the field and the stored value unchanged.
                    if (!callChangeListener(Integer.valueOf(color))) {
                        return;
                    }
                    colour = color;
                    persistInt(colour);
                    notifyChanged();
		    }
	    });
	    picker.show();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {

        // Used as defaultValue in onSetInitialValue, which casts it back to int; a default
        // attribute that has no value gives 0.
        return a.getInteger(index, 0);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        View widget = holder.findViewById(R.id.gl_clr_pref_widget_box);
        if (widget!=null){
            widget.setBackgroundColor(colour);
            widget.invalidate();
        }
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue){
            colour = getPersistedInt(colour);
        }else {
            colour = (int) defaultValue;
            persistInt(colour);
        }
    }
}
