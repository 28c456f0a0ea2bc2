/*
 * Shows a list of text rows, each with an optional tinted icon and an optional radio mark, under
 * an optional title or header picture, and reports the tapped row or a cancel to a Listener. All
 * three constructors feed build(), which inflates the layout, applies the colour preferences,
 * binds an adapter that reads the items and icons fields, and creates the AlertDialog. The chosen
 * flag links the click handler, dismiss() and the dismiss listener. It makes sure that closing
 * after a pick, or a close by the caller, never also reports onCancel.
 */
package app.gl.launcher;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

/**
 * A list dialog of rows (icon and text). Tapping a row closes the dialog and reports its position
 * with the mode string given at construction; cancelling reports onCancel. The dialog colours are
 * the DALERT* preferences.
 */
public class MultiListDialog {
    private AlertDialog dialog;
    private Listener listener;
    private String[] items;
    private int[] icons;
    private boolean showSelected;
    private int selectedIndex;
    /**
     * Set before any dismiss that is not a cancel and read by the dismiss listener, which only
     * reports onCancel while this is still false.
     */
    private boolean chosen = false;

    /** A titled list; with showSelected, the row at selectedIndex is marked. */
    public MultiListDialog(Context context, Listener listener, String title, boolean showSelected, int selectedIndex, String[] items, int[] icons, String mode) {
        this.showSelected = showSelected;
        this.selectedIndex = selectedIndex;
        // The title and mark are used only by this constructor; the other two leave showSelected
        // false, so their rows never show a radio mark.
        build(context, listener, items, icons, LauncherState.prefs, mode, title, null);
    }

    /** A list under a picture (the gesture being edited). */
    public MultiListDialog(Context context, Listener listener, String[] items, int[] icons, Bitmap header, String mode) {
        // selectedIndex stays 0 here, so the list opens scrolled to the top.
        build(context, listener, items, icons, LauncherState.prefs, mode, null, header);
    }

    /** A plain text list, coloured from prefs, scrolled to selectedIndex. */
    public MultiListDialog(Context context, Listener listener, String[] items, SharedPreferences prefs, int selectedIndex, String mode) {
        this.selectedIndex = selectedIndex;
        // With icons null, getView hides the icon of every row; selectedIndex only sets the scroll
        // position because showSelected stays false.
        build(context, listener, items, null, prefs, mode, null, null);
    }

    /**
     * Colours are read once here and captured by the adapter, so changing the preferences later
     * does not recolour an open dialog.
     */
    private void build(Context context, Listener listener, String[] items, int[] icons, SharedPreferences prefs, final String mode, String title, Bitmap header) {
        this.listener = listener;
        this.items = items;
        this.icons = icons;
        final int textColor = prefs.getInt("DALERTTXTCLR", Color.BLACK);
        final int iconColor = prefs.getInt("DALERTICCLR", Color.BLACK);
        View root = LayoutInflater.from(context).inflate(R.layout.multi_list_dialog, null, false);
        root.setBackgroundColor(prefs.getInt("DALERTBKCLR", Color.WHITE));
        TextView titleView = root.findViewById(R.id.multi_list_title);
        if (title != null) {
            titleView.setText(title);
            titleView.setTextColor(prefs.getInt("DALERTTITLECLR", -32768));
        } else {
            titleView.setVisibility(View.GONE);
        }
        ImageView headerView = root.findViewById(R.id.multi_list_header);
        if (header != null) {
            headerView.setImageBitmap(header);
        } else {
            headerView.setVisibility(View.GONE);
        }
        ListView list = root.findViewById(R.id.multi_list_view);
        list.setAdapter(new ArrayAdapter<String>(context, R.layout.multi_list_item, items) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // ListView recycles row views, so every branch below sets the text, the icon
                // visibility and the mark state explicitly rather than trusting the recycled view.
                if (view == null) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.multi_list_item, parent, false);
                }
                TextView text = view.findViewById(R.id.multi_list_item_text);
                text.setText(MultiListDialog.this.items[position]);
                text.setTextColor(textColor);
                ImageView icon = view.findViewById(R.id.multi_list_item_icon);
                // An icons array shorter than items is allowed: for example, with 5 items and 3
                // icons, rows 3 and 4 hide their icon instead of indexing past the array.
                if (MultiListDialog.this.icons != null && position < MultiListDialog.this.icons.length) {
                    icon.setImageResource(MultiListDialog.this.icons[position]);
                    icon.setColorFilter(iconColor);
                    icon.setVisibility(View.VISIBLE);
                } else {
                    icon.setVisibility(View.GONE);
                }
                RadioButton mark = view.findViewById(R.id.multi_list_item_mark);
                mark.setVisibility(showSelected ? View.VISIBLE : View.GONE);
                mark.setChecked(showSelected && position == selectedIndex);
                return view;
            }
        });
        list.setSelection(selectedIndex);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Set before dismiss so the dismiss listener sees a pick and skips onCancel; the
                // listener learns of the pick only after the dialog has started closing.
                chosen = true;
                dialog.dismiss();
                MultiListDialog.this.listener.onItemChosen(MultiListDialog.this, position, mode);
            }
        });
        dialog = new AlertDialog.Builder(context).setView(root).create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (!chosen)
                    MultiListDialog.this.listener.onCancel(MultiListDialog.this);
            }
        });
    }

    public void show() {
        // Resetting here lets a dialog shown again after an earlier pick report a cancel once
        // more.
        chosen = false;
        dialog.show();
    }

    public void dismiss() {
        // Closed by the caller: no cancel report.
        chosen = true;
        dialog.dismiss();
    }

    public interface Listener {
        void onCancel(MultiListDialog dialog);

        void onItemChosen(MultiListDialog dialog, int position, String mode);
    }
}
