/*
 * Shows a dark dialog listing, in a grid, every activity that answers ACTION_CREATE_SHORTCUT, and
 * hands the tapped entry's component to the listener together with the widget id given at
 * construction. The constructor does all the work: it first copies LauncherState.hiddenPackages,
 * then builds and shows the dialog, so callers make no further calls. The list is queried from the
 * PackageManager, stripped of hidden packages unless LauncherState.showHidden is set, sorted by
 * label and fed to an ArrayAdapter. A tap cancels the dialog and then calls the listener.
 */
package app.gl.launcher;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ShortcutPicker {
    private Context context;
    private AlertDialog dialog;
    /**
     * A copy taken once in the constructor, so later edits to LauncherState.hiddenPackages do not
     * change an open picker.
     */
    private List<String> hiddenPackages;
    private OnShortcutSelected listener;
    /**
     * Not read here; it is passed back unchanged so the caller knows which slot the chosen
     * shortcut is for.
     */
    private String widgetId;

    public interface OnShortcutSelected {
        void onSelected(ComponentName componentName, String widgetId);
    }

    public ShortcutPicker(Context context, OnShortcutSelected onShortcutSelected, String widgetId) {
        this.context = context;
        this.listener = onShortcutSelected;
        this.widgetId = widgetId;

        loadHiddenPackages();

        showDialog();

    }

    /**
     * Each icon is first loaded by resource id; on failure or a null result it falls back to
     * loadIcon.
     */
    private List<AppEntry> loadShortcutActivities(PackageManager pm) {
        // Returning an empty list rather than null on a null query lets showDialog filter and sort
        // without a check.
        List<AppEntry> retval = new ArrayList<>();
        Intent mainIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        List<ResolveInfo> activitiesList = pm.queryIntentActivities(mainIntent, 0);

        if (activitiesList == null)
            return retval;

        for (ResolveInfo ri : activitiesList) {
            ActivityInfo activity = ri.activityInfo;
            AppEntry app = new AppEntry();
            app.label = activity.loadLabel(pm).toString();
            app.component = new ComponentName(activity.packageName, activity.name);
            try {
                // Any exception is swallowed, leaving app.icon null so the loadIcon fallback below
                // takes over.
                app.icon = pm.getDrawable(activity.packageName, activity.getIconResource(), null);
            } catch (Exception exception) {
            }
            if (app.icon == null)
                app.icon = activity.loadIcon(pm);
            // Every entry this method builds is marked as not a widget.
            app.isWidget = false;
            retval.add(app);
        }
        return retval;
    }

    private void loadHiddenPackages() {
        hiddenPackages = new ArrayList<>();
        hiddenPackages.addAll(LauncherState.hiddenPackages);
    }

    private void showDialog() {
        // Cancels a dialog left from an earlier showDialog call on this instance; on the first
        // call dialog is still null.
        if (dialog != null)
            dialog.cancel();
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.widget_prev_original, null, false);
        dialogView.setClickable(false);
        TextView title = dialogView.findViewById(R.id.widget_prev_original_title);
        title.setText(R.string.tap_a_sh_to_select);
        builder.setView(dialogView);
        final GridView grid = dialogView.findViewById(R.id.widget_prev_img_gridView);
        final List<AppEntry> packages = loadShortcutActivities(context.getPackageManager());

        // Matching is by package, so every shortcut activity of a hidden package is dropped.
        // Entries are gathered first and removed in one step, because removing inside the for-each
        // loop would throw ConcurrentModificationException.
        if (!LauncherState.showHidden) {
            List<AppEntry> toRemove = new ArrayList<>();
            for (AppEntry entry : packages)
                if (hiddenPackages.contains(entry.component.getPackageName()))
                    toRemove.add(entry);
            packages.removeAll(toRemove);
        }
        // Case is ignored, so "Browser" sorts before "camera". Collections.sort is stable, so
        // equal labels keep their query order.
        Collections.sort(packages, new Comparator<AppEntry>() {
            @Override
            public int compare(AppEntry entry1, AppEntry entry2) {
                return entry1.label.compareToIgnoreCase(entry2.label);
            }
        });

        ArrayAdapter<AppEntry> adapter = new ArrayAdapter<AppEntry>(context,
                R.layout.widgetitem, packages) {
            @Override
            public int getItemViewType(int position) {
                // Each position is its own view type, so a recycled convertView can only be one
                // that already showed this same entry.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.widgetitem, null, false);
                }
                ImageView imgView = convertView.findViewById(R.id.wimview);
                TextView txtView = convertView.findViewById(R.id.wtxtview);
                // Reads the filtered, sorted list the adapter was built on, so the position
                // indexes the same entry the grid shows.
                imgView.setImageDrawable(packages.get(position).icon);
                txtView.setText(packages.get(position).label);
                return convertView;
            }

            @Override
            public int getViewTypeCount() {
                // At least one, since a list adapter may not have zero view types.
                return Math.max(getCount(), 1);
            }
        };
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.cancel();
                // The item is fetched through the adapter, so the position resolves against the
                // filtered, sorted list shown on screen.
                listener.onSelected(((AppEntry)parent.getAdapter().getItem(position)).component, widgetId);
            }
        });
        dialog = builder.create();
        dialog.show();
    }
}
