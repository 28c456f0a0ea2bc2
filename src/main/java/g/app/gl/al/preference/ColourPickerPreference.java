/*
 * Keeps a colour as a persisted int and lets the user change it through ColorPickerDialog, which
 * opens on the current colour. A picked value goes through the change listener and is saved.
 * notifyChanged then rebinds the row so onBindViewHolder paints the widget box with it.
 */
package g.app.gl.al.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import app.gl.launcher.R;
import g.app.gl.al.clrpicker.ColorPickerDialog;

public class ColourPickerPreference extends Preference {
	int colour;
    public ColourPickerPreference(Context context, AttributeSet attrs){
        super(context, attrs);
        setWidgetLayoutResource(R.layout.gl_clr_picker_pref);
    }

    @Override
    protected void onClick() {

	    ColorPickerDialog picker = new ColorPickerDialog(getContext(), colour, new ColorPickerDialog.ColorPickedListener() {
		    @Override
		    public void onColorPicked(ColorPickerDialog dialog,int color) {
                    if (!callChangeListener(Integer.valueOf(color))) {
                        return;
                    }
                    int tempColor = color;
                    // For the key CARDBKGRNDCLR, alpha is raised to at least 80 with the RGB kept;
                    // a pick with alpha 30 is stored with alpha 80. The change listener saw the
                    // unadjusted colour.
                    if (getKey().equals("CARDBKGRNDCLR") && Color.alpha(color) <= 80) {
                        tempColor = Color.argb(80, Color.red(color), Color.green(color), Color.blue(color));
                    }
                    colour = tempColor;
                    persistInt(colour);
                    notifyChanged();
		    }
	    });
	    picker.show();
	    }


    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {

        // A default attribute that has no value yields 0, which onSetInitialValue then casts back
        // to int.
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
            // Restoring falls back to the current colour, 0 unless set earlier, when nothing is
            // stored.
            colour = getPersistedInt(colour);
        }else {
            colour = (int) defaultValue;
            persistInt(colour);
        }
    }
}
