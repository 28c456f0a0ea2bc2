/*
 * Edits a colour as four sliders, for alpha, hue, saturation and brightness, and shows the result
 * on a swatch as the sliders move. The constructor seeds the sliders from the initial colour and
 * creates a dialog that is not yet shown, so callers must call show(). Only OK passes getColor()
 * to the listener, while Cancel closes the dialog without a callback.
 */
package g.app.gl.al.clrpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import app.gl.launcher.ThemeUtils;
import app.gl.launcher.R;

/**
 * Colour picker with alpha: hue, saturation, brightness and alpha sliders over a live swatch.
 * The colour goes to the listener when the user presses OK.
 */
public class ColorPickerDialog {

    public interface ColorPickedListener {
        void onColorPicked(ColorPickerDialog dialog, int color);
    }

    private final AlertDialog dialog;
    private final SeekBar alphaBar, hueBar, satBar, valBar;
    private final View preview;

    public ColorPickerDialog(Context context, int initialColor, final ColorPickedListener listener) {
        View layout = LayoutInflater.from(context).inflate(R.layout.clr_picker_dialog, null, false);
        preview = layout.findViewById(R.id.clr_picker_preview);
        alphaBar = layout.findViewById(R.id.clr_picker_alpha);
        hueBar = layout.findViewById(R.id.clr_picker_hue);
        satBar = layout.findViewById(R.id.clr_picker_sat);
        valBar = layout.findViewById(R.id.clr_picker_val);

        float[] hsv = new float[3];
        // Hue comes out in degrees and saturation and value in 0..1, so those two are scaled to
        // whole percentages, and the layout's slider maxima must cover 0..360, 0..100 and 0..255.
        Color.colorToHSV(initialColor, hsv);
        alphaBar.setProgress(Color.alpha(initialColor));
        // Truncating to whole numbers can shift the colour slightly on the way back: a hue of
        // 210.6 becomes 210.
        hueBar.setProgress((int) hsv[0]);
        satBar.setProgress((int) (hsv[1] * 100));
        valBar.setProgress((int) (hsv[2] * 100));
        // The swatch is set directly because the slider listeners are attached only after the
        // initial progress values, so seeding them fires no update.
        preview.setBackgroundColor(initialColor);

        SeekBar.OnSeekBarChangeListener update = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                preview.setBackgroundColor(getColor());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        alphaBar.setOnSeekBarChangeListener(update);
        hueBar.setOnSeekBarChangeListener(update);
        satBar.setOnSeekBarChangeListener(update);
        valBar.setOnSeekBarChangeListener(update);

        dialog = new AlertDialog.Builder(context, ThemeUtils.currentThemeDialogStyle())
                .setView(layout)
                .setPositiveButton(R.string.alert_dia_name_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.onColorPicked(ColorPickerDialog.this, getColor());
                    }
                })
                .setNegativeButton(R.string.alert_dia_name_cancel, null)
                .create();
    }

    private int getColor() {
        // For example, alpha 255, hue 0, saturation 100 and value 100 give 0xFFFF0000, opaque red.
        return Color.HSVToColor(alphaBar.getProgress(), new float[]{hueBar.getProgress(),
                satBar.getProgress() / 100f, valBar.getProgress() / 100f});
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
