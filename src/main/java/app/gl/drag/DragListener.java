package app.gl.drag;

import android.view.View;

public interface DragListener {
    /**
     * Called only for widgets whose provider info was missing.
     */
    void onWidgetClick(DragItem v);

    void onHomeItemLongClick(View view, boolean hidden);

    void onHomeItemClick(DragItem v);

    boolean isPageFull(int i);

    void onItemSwap(DragItem v1, DragItem v2, int i);

    void onItemDrop(DragItem droppedItem, boolean prevRemoved, boolean uninstallApp, boolean uninstallHidden);

    void onItemMoved(boolean dropAfter, DragItem droppedItem, boolean resize, int pageIndex);

    int findSlot(int pageIndex, boolean notify);
}
