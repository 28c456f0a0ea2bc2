/*
 * Shows a plain dialog list whose rows are the given labels, each with the icon of the same index
 * drawn on its left.
 */
package app.gl.launcher;

import android.app.AlertDialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * A list of labels, each with its icon on the left. The caller gives no listener, so a tap on an
 * item only closes the list.
 */
class IconListDialog {
    private final AlertDialog dialog;

    IconListDialog(Context context, String[] labels, final int[] iconResIds) {
        // 16 dp converted to pixels for this display, used as the gap between each icon and its
        // text.
        final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                android.R.layout.select_dialog_item, android.R.id.text1, labels) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The default row view is reused and only its left drawable changes. Positions
                // past the end of iconResIds get 0, which shows no icon, so the arrays may differ
                // in length.
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setCompoundDrawablesWithIntrinsicBounds(
                        position < iconResIds.length ? iconResIds[position] : 0, 0, 0, 0);
                view.setCompoundDrawablePadding(padding);
                return view;
            }
        };
        dialog = new AlertDialog.Builder(context).setAdapter(adapter, null).create();
    }

    void show() {
        dialog.show();
    }

    void dismiss() {
        dialog.dismiss();
    }
}
