/*
 * A list setting that stores the chosen index as an int. The user picks it from a MultiListDialog
 * with names from R.array.folder_pos and three icons. The summary shows the name at the stored
 * index.
 */
package g.app.gl.al.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import app.gl.launcher.MultiListDialog;
import app.gl.launcher.R;

public class PositionPreferance extends ListPreference {
    private int selectedIndex = 0;
    private final String[] positionNames;
    public PositionPreferance(Context context, AttributeSet attrs){
        super(context, attrs);
        positionNames = context.getResources().getStringArray(R.array.folder_pos);
    }

    @Override
    protected void onClick() {
        int[] posDrw;
        // One icon per entry, in order; the second and third entries share the same drawable.
        posDrw = new int[]{R.drawable.ic_theme_white_18dp,
                R.drawable.ic_theme_black_18dp, R.drawable.ic_theme_black_18dp};

        MultiListDialog dialog = new MultiListDialog(getContext(), new MultiListDialog.Listener() {
            @Override
            public void onCancel(MultiListDialog dialog) {

            }

            @Override
            public void onItemChosen(MultiListDialog dialog, int index, String mode) {
                // Reselecting the current item does nothing, so the listener hears only real
                // changes.
                if (selectedIndex == index) {
                    return;
                }
                if (!callChangeListener(Integer.valueOf(index))) {
                    return;
                }
                persistInt(index);
                notifyChanged();
                setSummary(positionNames[index]);
                selectedIndex = index;
            }
        }, getContext().getString(R.string.folder_pos), true, selectedIndex, positionNames, posDrw, "position");
        dialog.show();
    }
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {

        return a.getInteger(index, 0);
    }
    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // defaultValue is ignored: with nothing stored the index is 0, and a stored index must lie
        // inside positionNames.
        selectedIndex = getPersistedInt(selectedIndex);
        setSummary(positionNames[selectedIndex]);
    }
}
