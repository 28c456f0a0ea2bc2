/*
 * Plain mutable record shared by the drawer, drawer folders, search and home. Loaders fill it,
 * adapters read it, and the selection and badge code write checked and count in place, so a change
 * shows wherever the same instance is listed.
 */
package app.gl.launcher;

import android.graphics.drawable.Drawable;

/**
 * One entry of the app drawer: an app (packageName, and className = activity class), a drawer
 * folder (packageName = folder id, className = "g.glauncher.folder") or a launcher action.
 */
public class DrawerItem {
    public int id;
    public String packageName;
    public String className;
    public String displayName;
    public String label;
    public Drawable icon;
    /** The app's own icon, kept while icon shows a custom or icon-pack one. */
    public Drawable activeIcon;
    public byte[] iconBytes;
    public boolean hidden;
    /** Package offers app widgets. */
    public boolean hasWidgets;
    /** Package offers shortcuts (ACTION_CREATE_SHORTCUT). */
    public boolean hasShortcuts;
    /**
     * Selection flag, set by HomeActivity.toggleSelected; checked entries are drawn highlighted.
     */
    public boolean checked;
    /** Unread notification count shown as a badge. */
    public int count;
    /** Array resource of the day icons of a dynamic calendar icon. */
    public int calendarIcons;
    public int calendarDay;
}
