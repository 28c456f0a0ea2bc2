/*
 * Callbacks a home page uses to report clicks and long clicks on its items, plus queries and
 * notices about page fullness, swaps, drops, moves and free slots.
 */
package app.gl.drag;

import android.view.View;

public interface DragListener {
    void onWidgetClick(DragItem item);

    void onHomeItemLongClick(View view, boolean hidden);

    void onHomeItemClick(DragItem item);

    boolean isPageFull(int pageIndex);

    void onItemSwap(DragItem first, DragItem second, int pageIndex);

    void onItemDrop(DragItem droppedItem, boolean prevRemoved, boolean uninstallApp, boolean uninstallHidden);

    void onItemMoved(boolean dropAfter, DragItem droppedItem, boolean resize, int pageIndex);

    int findSlot(int pageIndex, boolean notify);
}
