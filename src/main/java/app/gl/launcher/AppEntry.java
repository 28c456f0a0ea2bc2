package app.gl.launcher;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;

/**
 * New entries start as widgets, with spanX and spanY at 1.
 */
public class AppEntry {
    public String label;
    public Drawable icon;
    public ComponentName component;
    public boolean isWidget = true;
    public int spanX = 1;
    public int spanY = 1;
}
