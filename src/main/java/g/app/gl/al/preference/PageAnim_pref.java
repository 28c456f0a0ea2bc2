/*
 * A list setting that stores the chosen index as an int. The user picks it from a MultiListDialog
 * of transition names and icons, and the summary shows the name at that index. The constructor
 * reads LauncherState.prefs, so that must be set before this preference is created.
 */
package g.app.gl.al.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import app.gl.launcher.LauncherState;
import app.gl.launcher.MultiListDialog;
import app.gl.launcher.R;

public class PageAnim_pref extends ListPreference {
    private int selectedIndex = 0;
    private boolean proOnly;
    private final String[] animNames;
    public PageAnim_pref(Context context, AttributeSet attrs){
        super(context, attrs);
        if (LauncherState.prefs.getBoolean("ISPRO", false)) {
            proOnly = true;
        } else {
            proOnly = true;
        }
	    // The names array chosen here must match the icon list built in onClick().
	    animNames = context.getResources().getStringArray(proOnly ?R.array.page_anim_pro :R.array.page_anim);
    }

    @Override
    protected void onClick() {
        int[] pageAnimIcons;
        if (proOnly) {
            // Twelve icons, in the same order as the entries of the pro names array.
            pageAnimIcons = new int[]{R.drawable.simple,
                    R.drawable.card_stack, R.drawable.cube_in, R.drawable.cube_out,
                    R.drawable.zoom_in_and_out, R.drawable.zoom_in, R.drawable.zoom_out,
                    R.drawable.fade_all, R.drawable.accordion, R.drawable.adipoly,
                    R.drawable.book,R.drawable.one_rotate};
        } else {
            pageAnimIcons = new int[]{R.drawable.simple, R.drawable.card_stack, R.drawable.cube_in};
        }
        MultiListDialog dialog = new MultiListDialog(getContext(), new MultiListDialog.Listener() {
            @Override
            public void onCancel(MultiListDialog dialog) {

            }

            @Override
            public void onItemChosen(MultiListDialog dialog, int index, String mode) {
                // Choosing the current item again returns without calling the listener or saving.
                if (selectedIndex == index) {
                    return;
                }
                if (!callChangeListener(Integer.valueOf(index))) {
                    return;
                }
                persistInt(index);
                notifyChanged();
                setSummary(animNames[index]);
                selectedIndex = index;
            }
        }, getContext().getString(R.string.page_anim), true, selectedIndex, animNames, pageAnimIcons, "pagetran");
        dialog.show();
    }
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {

        return a.getInteger(index, 0);
    }
    @Override
    protected void onSetInitialValue(Object defaultValue) {
        selectedIndex = getPersistedInt(selectedIndex);
        // A stored index outside animNames throws here. The catch writes 0 directly into
        // LauncherState.prefs, under PAGEANIM when that is the key and HOMEPAGEANIM otherwise, and
        // then shows the first name.
        try {
            setSummary(animNames[selectedIndex]);
        } catch (Exception e) {
            String preferenceKey = getKey().equals("PAGEANIM") ? "PAGEANIM" : "HOMEPAGEANIM";
            LauncherState.prefs.edit().putInt(preferenceKey, 0).apply();
            setSummary(animNames[0]);
        }
    }
}
