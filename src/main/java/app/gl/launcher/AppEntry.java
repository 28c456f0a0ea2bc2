package app.gl.launcher;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;

/**
 * New entries start visible, with badgeCount and spanCount at 1.
 */
public class AppEntry {
    public String label;
    public Drawable icon;
    public ComponentName component;
    public boolean visible = true;
    public int badgeCount = 1;
    public int spanCount = 1;
}
