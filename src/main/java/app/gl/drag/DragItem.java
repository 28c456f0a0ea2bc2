package app.gl.drag;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * cellX and cellY are the stored cell. placeItem moves the view to homeX and homeY. Loading sets both
 * home and last equal to cellX and cellY.
 */
public class DragItem {
    public int cellX;
    public int cellY;
    public int spanX;
    public int spanY;
    public int pageId;
    public int id = 0;
    public int widgetId = -1;
    public int homeX;
    public int homeY;
    public int lastX = 0;
    public int lastY = 0;
    public View view;
    public Drawable icon;
    public Intent intent;
    public String packageName;
    public String className;
    public String label;
    public String intentUri = "";
    public byte[] fallbackIcon = null;
    public byte[] customIcon = null;
    private DragItem parent = null;

    public DragItem getParent() {
        return parent;
    }

    public void setParent(DragItem parent) {
        this.parent = parent;
    }

    public boolean hasParent() {
        return parent != null;
    }

}
