package app.gl.drag;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * x and y are the stored cell. placeItem moves the view to targetX and targetY. Loading sets both
 * target and origin equal to x and y.
 */
public class DragItem {
    public int x;
    public int y;
    public int spanX;
    public int spanY;
    public int pageId;
    public int id = 0;
    public int widgetId = -1;
    public int targetX;
    public int targetY;
    public int originX = 0;
    public int originY = 0;
    public View v;
    public Drawable drawable;
    public Intent intent;
    public String packageName;
    public String className;
    public String label;
    public String shortcutIntent = "";
    public byte[] shortcutIcon = null;
    public byte[] diyIcon = null;
    private DragItem prevItem = null;

    public DragItem getParent() {
        return prevItem;
    }

    public void setParent(DragItem iconPack) {
        prevItem = iconPack;
    }

    public boolean hasParent() {
        return prevItem != null;
    }

}
