package app.gl.launcher;

import android.graphics.drawable.Drawable;

/**
 * One entry of the app drawer: an app (number = package, source = activity class), a drawer
 * folder (number = folder id, source = "g.glauncher.folder") or a launcher action.
 */
public class DrawerItem {
    public int id;
    public String number;
    public String source;
    public String displayName;
    public String label;
    public Drawable icon;
    /** The app's own icon, kept while icon shows a custom or icon-pack one. */
    public Drawable activeIcon;
    public byte[] iconBytes;
    public boolean hidden;
    /** Package offers app widgets. */
    public boolean pinned;
    /** Package offers shortcuts (ACTION_CREATE_SHORTCUT). */
    public boolean locked;
    public boolean checked;
    /** Unread notification count shown as a badge. */
    public int count;
    /** Array resource of the day icons of a dynamic calendar icon. */
    public int position;
    public int sortIndex;
}
