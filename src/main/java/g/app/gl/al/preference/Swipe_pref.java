/*
 * Lets the user set what one swipe key triggers, through a dialog of choices from
 * R.array.swipe_choices. Items 0 and 2 open a ComponentPicker, with a flag telling whether item 0
 * was chosen. Item 1 opens a ShortcutPicker whose result GLsettings' theme listener stores. Any
 * other item clears the swipe. save replaces the key's SwipeDB row and stores the label and class
 * in the prefs, after the change listener agrees.
 */
package g.app.gl.al.preference;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;

import androidx.preference.Preference;

import app.gl.launcher.ComponentPicker;
import app.gl.launcher.GLsettings;
import app.gl.launcher.LauncherState;
import app.gl.launcher.ThemeUtils;
import app.gl.launcher.R;
import app.gl.launcher.ShortcutPicker;

/**
 * What one swipe (its key, e.g. "swipeup") does on home: an app or folder, a shortcut, a launcher
 * action, or nothing ("None"). Like GLsettings' shortcut pick, a choice is a SwipeDB row (key,
 * package, target) plus the label under the key and the class under key+"cna".
 */
public class Swipe_pref extends Preference {

    public Swipe_pref(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onAttached() {
        super.onAttached();
        // The summary is read from the prefs on attach, so it matches the saved label whenever the
        // screen is built.
        setSummary(LauncherState.prefs.getString(getKey(), "None"));
    }

    /**
     * This path sets the summary without writing anything.
     */
    public void setShortcutName(String name) {
        setSummary(name);
    }

    @Override
    protected void onClick() {
        final Context context = getContext();
        new AlertDialog.Builder(context, ThemeUtils.currentThemeDialogStyle())
                .setTitle(getTitle())
                .setItems(R.array.swipe_choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                            case 2:
                                new ComponentPicker(context, new ComponentPicker.OnActionListener() {
                                    @Override
                                    public void onItemSelected(ComponentPicker caller, String title, String packageName, String className, String tag) {
                                        // The class name goes in twice: once as the SwipeDB target
                                        // and once as the value under key+"cna".
                                        save(title, packageName, className, className);
                                    }
                                }, getKey(), which == 0).show();
                                break;
                            case 1:
                                new ShortcutPicker(context, new ShortcutPicker.OnShortcutSelected() {
                                    @Override
                                    public void onSelected(ComponentName componentName, String widgetId) {
                                        // Storing the shortcut is left to GLsettings' theme
                                        // listener, which gets this key and this preference.
                                        GLsettings.getThemeListener().onShortcutPicked(componentName, getKey(), Swipe_pref.this);
                                    }
                                }, getKey());
                                break;
                            default:
                                // With a null package, no row is inserted, and "None" is stored as
                                // both label and class.
                                save("None", null, null, "None");
                                break;
                        }
                    }
                })
                .show();
    }

    /** A null package clears the swipe. */
    private void save(String label, String packageName, String target, String className) {
        // A change listener that returns false leaves the database, prefs and summary as they
        // were.
        if (!callChangeListener(label)) return;
        SQLiteDatabase db = getContext().openOrCreateDatabase("SwipeDB", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS swipe(type VARCHAR, pname VARCHAR, intent VARCHAR)");
        // Deleting before inserting keeps at most one row per swipe key.
        db.execSQL("DELETE FROM swipe WHERE type=?", new Object[]{getKey()});
        if (packageName != null)
            db.execSQL("INSERT INTO swipe VALUES(?,?,?)", new Object[]{getKey(), packageName, target});
        db.close();
        LauncherState.prefs.edit().putString(getKey() + "cna", className).putString(getKey(), label).apply();
        setSummary(label);
    }
}
