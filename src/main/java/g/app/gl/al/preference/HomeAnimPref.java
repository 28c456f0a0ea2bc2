/*
 * A list setting that stores the chosen index as an int rather than a string entry. The user picks
 * it from a MultiListDialog that shows names from R.array.home_anim beside two icons. The summary
 * shows the name at the stored index.
 */
package g.app.gl.al.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import app.gl.launcher.MultiListDialog;
import app.gl.launcher.R;

public class HomeAnimPref extends ListPreference {
    private int selectedIndex = 0;
    private final String[] animNames;
    public HomeAnimPref(Context context, AttributeSet attrs){
        super(context, attrs);
        animNames = context.getResources().getStringArray(R.array.home_anim);
    }

    @Override
    protected void onClick() {
        int[] animDrw = {R.drawable.zoom_home_anim, R.drawable.slide_home_anim};
        MultiListDialog dialog = new MultiListDialog(getContext(), new MultiListDialog.Listener() {
            @Override
            public void onCancel(MultiListDialog dialog) {

            }

            @Override
            public void onItemChosen(MultiListDialog dialog, int index, String mode) {
                // Unlike PageAnim_pref and PositionPreferance, picking the item that is already
                // selected still runs the listener and saves again.
                if (!callChangeListener(Integer.valueOf(index))) {
                    return;
                }
                persistInt(index);
                notifyChanged();
                setSummary(animNames[index]);
                selectedIndex = index;
            }
        }, getContext().getString(R.string.app_drawer_anim), true, selectedIndex, animNames, animDrw, "homeanim");
        dialog.show();
    }
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {

        return a.getInteger(index, 0);
    }
    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // defaultValue is ignored: with nothing stored the index is 0, and a stored index must lie
        // inside animNames.
        selectedIndex = getPersistedInt(selectedIndex);
        setSummary(animNames[selectedIndex]);
    }
}
