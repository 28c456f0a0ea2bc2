/*
 * Shows a dialog holding a five-column grid of round colour swatches built by an inline adapter.
 * The swatch equal to the given colour, with its alpha forced opaque, gets a highlight ring.
 * Tapping a swatch dismisses the dialog and passes that swatch's colour to the listener. show()
 * can be called again on the same picker, because the dialog is built once in the constructor.
 */
package g.app.gl.al.clrpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import app.gl.launcher.ThemeUtils;
import app.gl.launcher.R;

/**
 * Colour picker without alpha: a grid of opaque swatches. A tap reports the colour and closes
 * the picker; the current colour is outlined.
 */
public class ColorSwatchPicker {

    public interface OnColorChangedListener {
        void onColorChanged(ColorSwatchPicker picker, int color);
    }

    /**
     * Twenty entries in a five-column grid give four rows; the tapped entry's value is exactly
     * what the listener receives.
     */
    private static final int[] COLORS = {Color.WHITE, 0xFFE0E0E0, 0xFF9E9E9E, 0xFF616161, 0xFF212121,
            Color.BLACK, 0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF3F51B5, 0xFF2196F3, 0xFF03A9F4,
            0xFF009688, 0xFF4CAF50, 0xFF8BC34A, 0xFFFFEB3B, 0xFFFFC107, 0xFFFF8000, 0xFFFF5722,
            0xFF795548};

    private final AlertDialog dialog;

    public ColorSwatchPicker(final Context context, final int initialColor, final OnColorChangedListener listener) {
        // The side of each swatch is 48dp in pixels, so at density 2 it is 96 px.
        final int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, context.getResources().getDisplayMetrics());
        GridView grid = new GridView(context);
        grid.setId(R.id.clr_swatch_grid);
        grid.setNumColumns(5);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return COLORS.length;
            }

            @Override
            public Object getItem(int position) {
                return COLORS[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled view is reused, but its layout params and background are always set
                // again, so no old colour stays on it.
                View swatch = convertView != null ? convertView : new View(context);
                swatch.setLayoutParams(new AbsListView.LayoutParams(size, size));
                GradientDrawable shape = new GradientDrawable();
                shape.setShape(GradientDrawable.OVAL);
                shape.setColor(COLORS[position]);
                // The ring is size/12 wide (96/12 = 8 px). OR-ing 0xFF000000 into initialColor
                // lets a colour with any alpha still match its opaque swatch. The match gets the
                // highlight stroke and every other swatch gets a faint one.
                shape.setStroke(size / 12, COLORS[position] == (initialColor | 0xFF000000) ? 0xFFFF8000 : 0x40000000);
                swatch.setBackground(shape);
                return swatch;
            }
        });
        dialog = new AlertDialog.Builder(context, ThemeUtils.currentThemeDialogStyle())
                .setView(grid)
                .create();
        // Dismissing comes before the callback, so a listener that opens another dialog does not
        // open it under this one.
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                listener.onColorChanged(ColorSwatchPicker.this, COLORS[position]);
            }
        });
    }

    public void show() {
        dialog.show();
    }
}
