/*
 * Rebuilds the drawer lists held in LauncherState in two passes, all inside the constructor. The
 * first pass queries launcher activities that also carry the calendar category. It keeps only
 * those whose meta-data names a calendar icon array, and IconLoader puts today's icon on them.
 * Those entries are then copied into allItems, which the second pass, over every launcher
 * activity, checks so that no component is added twice. Both passes apply any custom icon and
 * label from the drag-drop database, read the unread count, and sort each item into hiddenItems or
 * appItems using the hide lists loaded first.
 */
package app.icons;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.Toast;

import app.gl.drag.DragDropDatabase;
import app.gl.launcher.DrawerItem;
import app.gl.launcher.LauncherState;
import app.gl.launcher.R;
import app.gl.launcher.ShortcutPackageLister;
import app.gl.launcher.UnreadCountPrefs;
import app.gl.launcher.WidgetPackageLister;

import java.util.ArrayList;
import java.util.List;

public class AppListLoader {
    /**
     * Filled by loadHiddenLists from the hide table; isHidden checks a package against
     * hiddenPackages and a class against hiddenActivities separately.
     */
    private List<String> hiddenActivities;
    private List<String> hiddenPackages;

    /**
     * LauncherState.hideDb and DragDropDatabase must be usable before construction. The old lists
     * are replaced by new empty ones, so any holder of the previous list objects keeps the old
     * contents.
     */
    public AppListLoader(Context c){
        loadHiddenLists();
        LauncherState.appItems =null;
        LauncherState.hiddenItems=null;
        LauncherState.allItems=null;
        LauncherState.appItems =new ArrayList<DrawerItem>();
        LauncherState.hiddenItems=new ArrayList<DrawerItem>();
        LauncherState.allItems=new ArrayList<DrawerItem>();
        PackageManager manager = c.getPackageManager();
        List<String> packagesWithWidget= WidgetPackageLister.getWidgetPackageNames(c);
        List<String> shortcutPackages= ShortcutPackageLister.listShortcutPackages(manager);
        SQLiteDatabase db= DragDropDatabase.getDatabase();

        // Both categories must match, so this finds only launcher activities that also declare the
        // calendar category.
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_APP_CALENDAR);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> availableActivities = manager.queryIntentActivities(i,0);
        if(availableActivities!=null && availableActivities.size()>0){
            for(ResolveInfo ri:availableActivities){
                try {
                    DrawerItem item = new DrawerItem();
                    item.packageName = ri.activityInfo.packageName;
                    item.hasWidgets = packagesWithWidget.contains(item.packageName);
                    item.hasShortcuts = shortcutPackages.contains(item.packageName);
                    item.className = ri.activityInfo.name;
                    ActivityInfo activityInfo = manager.getActivityInfo(new ComponentName(item.packageName, item.className), PackageManager.GET_META_DATA);
                    Bundle meta = activityInfo.metaData;
                    item.displayName = activityInfo.loadLabel(manager).toString();
                    item.label = item.displayName;

                    // Without meta-data there is no icon array to read, so the activity is dropped
                    // from this pass; the second pass can still add it as a plain app, since it
                    // never reached allItems.
                    if (meta == null) {
                        continue;
                    }

                    // Bundle.getInt yields 0 for a missing key, so the second key is tried only
                    // when the first is absent or not positive; if both give 0, updateAppIcon
                    // returns false and the item is dropped below.
                    int resourceNumber = meta.getInt("com.teslacoilsw.launcher.calendarIconArray");
                    if (resourceNumber < 1) {
                        resourceNumber = meta.getInt("com.google.android.calendar.dynamic_icons");
                    }
                    item.hidden = true;
                    item.calendarIcons = resourceNumber;
                    IconLoader loader = new IconLoader(c);
                    // With isForce false the update is skipped when the item's calendarDay already
                    // equals today's date; on success activeIcon holds today's entry, and icon
                    // does too unless a custom icon is stored.
                    boolean updated = loader.updateAppIcon(item, false);
                    if (!updated || item.activeIcon == null) {
                        continue;
                    }
                    // Column 2 of a drawer_edit_table row is the custom icon blob and column 3 the
                    // custom label; a label of "[!]" keeps the system label, and a blob that
                    // cannot be decoded falls back to activeIcon.
                    if (DragDropDatabase.isDiyEnabled(item.packageName)) {
                        Cursor cursor = db.rawQuery("SELECT * FROM drawer_edit_table WHERE pname=? AND cname=?", new String[]{item.packageName, item.className});
                        if (cursor.moveToNext()) {
                            item.iconBytes = cursor.getBlob(2);
                            if (item.iconBytes != null && item.iconBytes.length > 0) {
                                item.icon = decodeIcon(c, item.iconBytes);
                                if (item.icon == null)
                                    item.icon = item.activeIcon;
                            }
                            String label = cursor.getString(3);
                            if (label != null && !label.equals("[!]"))
                                item.displayName = label;
                        }
                        cursor.close();
                    }

                    item.count = UnreadCountPrefs.getUnreadCount(item.packageName);

                    if (isHidden(item.packageName, item.className)) {
                        LauncherState.hiddenItems.add(item);
                    } else {
                        LauncherState.appItems.add(item);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }

            }
        }

        // allItems is filled here, before the second pass, so containsApp sees only the calendar
        // entries and the second pass skips exactly those components.
        LauncherState.allItems.addAll(LauncherState.appItems);
        LauncherState.allItems.addAll(LauncherState.hiddenItems);

        Intent main = new Intent(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> launcherApps=manager.queryIntentActivities(main,0);
        if(launcherApps!=null) {
            for (ResolveInfo ri : launcherApps) {
                DrawerItem item = new DrawerItem();
                item.packageName = ri.activityInfo.packageName;

                // Activities of package g.app.gl.al are never listed in the drawer.
                if(item.packageName.equals("g.app.gl.al"))
                    continue;

                item.hasWidgets = packagesWithWidget.contains(item.packageName);
                item.hasShortcuts = shortcutPackages.contains(item.packageName);
                item.className = ri.activityInfo.name;
                if(containsApp(item.packageName,item.className))
                    continue;
                item.displayName = ri.activityInfo.loadLabel(manager).toString();
                item.label = item.displayName;
                //first try loading the icon by its resource id
                try{
                    // getIconResource falls back to the application icon when the activity has
                    // none; if getDrawable throws or returns null, loadIcon below supplies the
                    // icon.
                    item.icon = manager.getDrawable(item.packageName, ri.activityInfo.getIconResource(), null);
                }catch (Exception ignored){}

                //now try with activity info
                if(item.icon == null)
                    item.icon = ri.activityInfo.loadIcon(manager);

                // activeIcon keeps the system icon so a custom icon that fails to decode can fall
                // back to it.
                item.activeIcon = item.icon;

                if (DragDropDatabase.isDiyEnabled(item.packageName)) {
                    Cursor cursor = db.rawQuery("SELECT * FROM drawer_edit_table WHERE pname=? AND cname=?", new String[]{item.packageName,item.className});
                    if (cursor.moveToNext()) {
                        item.iconBytes = cursor.getBlob(2);
                        if (item.iconBytes != null && item.iconBytes.length > 0) {
                            item.icon = decodeIcon(c,item.iconBytes);
                            if (item.icon == null)
                                item.icon = item.activeIcon;
                        }
                        String label=cursor.getString(3);
                        if(label!=null && !label.equals("[!]")) {
                            item.displayName = label;
                        }
                    }
                    cursor.close();
                }
                item.count = UnreadCountPrefs.getUnreadCount(item.packageName);

                if(isHidden(item.packageName,item.className)){
                    LauncherState.hiddenItems.add(item);
                }else {
                    LauncherState.appItems.add(item);
                }
            }
        }else{
            // A null result from the package manager leaves appItems holding only the first pass's
            // entries, and the user is told the apps could not be loaded.
            Toast.makeText(c, R.string.cant_load_apps_make_sure_device_working, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns null rather than throwing when the bytes are not a decodable image, so callers fall
     * back to the system icon.
     */
    private Drawable decodeIcon(Context c, byte[] bytes){
        try {
            Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bmp == null) {
                return null;
            }
            return new BitmapDrawable(c.getResources(), bmp);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Column 0 of each hide row is a package and column 1 an activity. Package g.app.gl.al and its
     * HomeActivity are added before the rows, so they are in the lists even when the table is
     * empty.
     */
    private void loadHiddenLists(){
        hiddenPackages=new ArrayList<String>();
        hiddenActivities=new ArrayList<String>();
        Cursor c= LauncherState.hideDb.rawQuery("SELECT * FROM hide",null);
        hiddenActivities.add("g.app.gl.al.HomeActivity");
        hiddenPackages.add("g.app.gl.al");
        if(c.getCount()==0){
            c.close();
            return;
        }else{
            while(c.moveToNext()){
                hiddenPackages.add(c.getString(0));
                hiddenActivities.add(c.getString(1));
            }
            c.close();
        }
    }

    /**
     * Both lists are searched independently, so this is true whenever the package appears in any
     * hide row and the class name appears in any hide row.
     */
    private boolean isHidden(String packagename,String activityname){
        return hiddenPackages.contains(packagename) && hiddenActivities.contains(activityname);
    }

    /**
     * Linear scan of allItems that needs an exact match on both package and class name.
     */
    private boolean containsApp(String packageName,String actName){
        for(DrawerItem item: LauncherState.allItems){
            if(item.packageName.equals(packageName) && item.className.equals(actName))
                return true;
        }
        return false;
    }
}
