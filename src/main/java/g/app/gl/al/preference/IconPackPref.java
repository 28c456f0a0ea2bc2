/*
 * Builds the list of icon packs each time it is clicked, with the launcher's own package standing
 * for the default. The list holds apps that answer ACTION_MAIN in any IconEdit theme category,
 * each shown once. A choice is saved to the shared prefs and shown as the summary. If the home
 * screen is running, its apps are reloaded and refreshed.
 */
package g.app.gl.al.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.AttributeSet;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import java.util.ArrayList;
import java.util.List;

import app.gl.launcher.IconEdit;
import app.gl.launcher.LauncherState;

/**
 * Picks the icon pack: "Default" or one of the installed packs (apps offering one of the theme
 * categories IconEdit lists). Sets ICONPACK, ICONPACKPACKAGE and ICONPACKPACKAGELABEL; the home
 * screen then loads its apps again, so IconPack draws the pack's icons.
 */
public class IconPackPref extends Preference {
    public IconPackPref(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The summary shows the stored label, so it reads "Default" until a pack has been chosen.
        setSummary(LauncherState.prefs.getString("ICONPACKPACKAGELABEL", "Default"));
    }

    @Override
    protected void onClick() {
        PackageManager manager = getContext().getPackageManager();
        final List<String> packages = new ArrayList<>();
        final List<String> labels = new ArrayList<>();
        // The launcher's own package stands for the default, so index 0 is always the default
        // entry.
        packages.add("g.app.gl.al");
        labels.add("Default");
        for (String category : IconEdit.themeCategories) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(category);
            for (ResolveInfo info : manager.queryIntentActivities(intent, PackageManager.GET_META_DATA)) {
                // A pack listed under several categories is added once; labels is filled in step
                // with packages, so both share an index.
                if (!packages.contains(info.activityInfo.packageName)) {
                    packages.add(info.activityInfo.packageName);
                    labels.add(info.loadLabel(manager).toString());
                }
            }
        }
        // If the stored pack is no longer installed, indexOf gives -1 and no item is checked.
        int checked = packages.indexOf(LauncherState.prefs.getString("ICONPACKPACKAGE", "g.app.gl.al"));
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setSingleChoiceItems(labels.toArray(new String[0]), checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        choose(packages.get(which), labels.get(which));
                    }
                })
                .show();
    }

    void choose(String packageName, String label) {
        LauncherState.prefs.edit()
                .putBoolean("ICONPACK", !packageName.equals("g.app.gl.al"))
                .putString("ICONPACKPACKAGE", packageName)
                .putString("ICONPACKPACKAGELABEL", label)
                .apply();
        setSummary(label);
        // With no home screen running, only the prefs change; the next load picks them up.
        if (LauncherState.homeCallbacks != null) {
            LauncherState.homeCallbacks.reloadApps();
            LauncherState.homeCallbacks.refresh();
        }
    }
}
