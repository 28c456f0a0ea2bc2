package app.gl.launcher;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;

/**
 * New entries start visible, with spanX and spanY at 1.
 */
public class AppEntry {
    public String label;
    public Drawable icon;
    public ComponentName component;
    public boolean visible = true;
    public int spanX = 1;
    public int spanY = 1;
}
