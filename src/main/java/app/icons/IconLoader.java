/*
 * Loads drawables and swaps the dated icon of calendar apps. updateAppIcon reads an array resource
 * from the target package's own resources and picks the entry for today's day of the month. It
 * stores that entry in activeIcon, and copies it to icon only when the drag-drop database holds no
 * custom icon for that component. calendarDay on the item records the last day applied, so
 * repeated calls on one day do nothing unless forced.
 */
package app.icons;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Build;

import app.gl.drag.DragDropDatabase;
import app.gl.launcher.DrawerItem;

import java.util.Calendar;

public class IconLoader
{
    private Context context;
    /**
     * Below Lollipop the Context.getDrawable shortcut does not exist, so Resources.getDrawable is
     * used there.
     */
    private static boolean legacyIcons= Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP;

    public IconLoader(Context c)
    {
        context = c;
    }

    public static Drawable loadDrawable(Context context, int dId){
        // mutate gives the caller a drawable whose state can be changed without affecting other
        // drawables loaded from the same resource.
        return (legacyIcons? context.getResources().getDrawable(dId):context.getDrawable(dId)).mutate();
    }

    /**
     * True only when custom editing is on for the package and its row holds a non-empty icon blob.
     */
    private boolean hasCustomIcon(DrawerItem app){
        boolean has=false;
        if(DragDropDatabase.isDiyEnabled(app.packageName)) {
            SQLiteDatabase db = DragDropDatabase.getDatabase();
            Cursor c = db.rawQuery("SELECT icon FROM drawer_edit_table WHERE pname=? AND cname=?", new String[]{app.packageName, app.className});

            if (c.moveToNext()) {
                byte[] bytes = c.getBlob(0);
                if (bytes != null && bytes.length > 0) {
                    has = true;
                }
            }
            c.close();
        }
        return has;
    }

	public Drawable loadDrawableRes(int dId){
        return (legacyIcons? context.getResources().getDrawable(dId):context.getDrawable(dId)).mutate();
    }

    /**
     * Swaps in today's icon from the array resource app.calendarIcons in package app.packageName. Returns
     * false when nothing changed.
     */
    public boolean updateAppIcon(DrawerItem app,boolean isForce)
    {
        if(app.calendarIcons<1) return false;
        TypedArray icons=null;
        try
        {
            // The id in calendarIcons belongs to the other package, so it must be resolved through
            // that package's Resources; a missing package throws and yields false.
            Resources res = context.getPackageManager().getResourcesForApplication(app.packageName);
            icons=res.obtainTypedArray(app.calendarIcons);
        }
        catch (Exception e)
        {
            return false;
        }
        if(icons==null)
            return false;

        // Calendar.DATE is the day of the month, 1 to 31.
        int day= Calendar.getInstance().get(Calendar.DATE);

        // calendarDay holds the day last applied, so a repeat call on the same day is skipped unless
        // isForce is set.
        if(isForce || app.calendarDay != day)
            app.calendarDay = day;
        else {
            icons.recycle();
            return false;
        }

        // Day 1 maps to index 0, so on the 15th entry 14 is used.
        int position = day-1;

        try
        {
            // calendarDay is already set to today at this point, so if this load fails, later
            // unforced calls on the same day return false without retrying.
            app.activeIcon= icons.getDrawable(position);
            if(!hasCustomIcon(app)) {
                app.icon = app.activeIcon;
            }
        }
        catch (Exception e)
        {
            icons.recycle();
            return false;
        }

        // The TypedArray is recycled on every path that obtained one.
        icons.recycle();
        return true;
    }
}
