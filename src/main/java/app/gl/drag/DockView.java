/*
 * Runs the dock side of a drag for DragController. Each dock item has a DockEntry registered with
 * DockPlacer, which asks back through the DockListener methods whether a column is free, where to
 * move an item and which item is a folder target. A drag runs startDrag, then dragTo on each move,
 * then tryDrop; the controller then calls commitShifts or cancelDrag, and endDrag. During the drag
 * each item's homeX holds where it is shown, lastX a tentative slot and cellX the saved column.
 */
package app.gl.drag;

import app.gl.launcher.LauncherState;

import java.util.ArrayList;
import java.util.List;

/**
 * The dock's drag logic: keeps one DockEntry per dock item for DockPlacer and answers its
 * questions. Shifted items are shown at homeX while a drag is over the dock; dropping commits
 * them, leaving the dock puts them back.
 */
public class DockView implements DockPlacer.DockListener {
    /**
     * The placer gets this object as its listener, so its decisions come back through canDropAt,
     * moveItem, setFolderTarget and isEditing.
     */
    private final DockPlacer placer = new DockPlacer(this);
    private final List<DockEntry> entries = new ArrayList<>();
    private final DragDropLayout layout;
    private DragItem draggedItem;
    private DragItem folderTarget;
    /**
     * Tells the placer, through isEditing, whether the finger is over a cell's middle.
     */
    private boolean folderZone;
    /**
     * Dock size read from the preferences at each startDrag; canDropAt refuses any span reaching
     * past it.
     */
    private int maxItems;

    public DockView(DragDropLayout layout) {
        this.layout = layout;
        placer.loadSettings();
    }

    public DragDropLayout getLayout() {
        return layout;
    }

    void addEntry(DragItem item) {
        DockEntry entry = new DockEntry(item);
        entries.add(entry);
        placer.bringToFront(entry);
    }

    void removeEntry(DragItem item) {
        for (DockEntry entry : entries) {
            if (entry.item == item) {
                // The loop returns right after the removal, so the iterator is never advanced over
                // the changed list.
                entries.remove(entry);
                placer.removeEntry(entry);
                return;
            }
        }
    }

    void clearEntries() {
        entries.clear();
        placer.clearEntries();
    }

    void startDrag(DragItem item) {
        // Settings are reloaded per drag, so preference changes take effect on the next drag.
        placer.loadSettings();
        maxItems = LauncherState.prefs.getInt("DOCKITEMSNO", 5);
        draggedItem = item;
        folderTarget = null;
        placer.startDrag(item);
    }

    /**
     * The finger is over column col; in the middle of a cell (folderZone) an app dropped there
     * makes a folder, elsewhere the items in the way shift.
     */
    void dragTo(int col, boolean folderZone) {
        // Crossing between a cell's middle and its edge cancels the running shift, so shifted
        // items return before the placer works in the other mode.
        if (this.folderZone != folderZone) {
            this.folderZone = folderZone;
            placer.cancelDrag();
        }
        placer.dragTo(col);
    }

    boolean tryDrop(int col) {
        // Cleared before tryDrop so only a target the placer sets during this drop counts.
        folderTarget = null;
        return placer.tryDrop(draggedItem.spanX, col);
    }

    DragItem getFolderTarget() {
        return folderTarget;
    }

    /** Puts every shifted item back at its cell. */
    void cancelDrag() {
        placer.cancelDrag();
        folderTarget = null;
        for (DockEntry entry : entries) {
            DragItem item = entry.item;
            // Only items whose shown position differs from their saved cell are touched; the
            // dragged item is left to DragController.
            if (item != draggedItem && (item.homeX != item.cellX || item.homeY != item.cellY)) {
                item.homeX = item.cellX;
                item.homeY = item.cellY;
                item.lastX = item.cellX;
                layout.placeItem(item, true, false);
            }
        }
    }

    /** Saves every shifted item at the column it was shifted to. */
    void commitShifts() {
        for (DockEntry entry : entries) {
            DragItem item = entry.item;
            if (item != draggedItem && (item.homeX != item.cellX || item.homeY != item.cellY)) {
                // The shown column becomes the saved one, and lastX matches it too, so the next
                // drag starts with all three equal.
                item.cellX = item.lastX = item.homeX;
                item.cellY = item.lastY = item.homeY;
                DragDropDatabase.updateItem(item);
            }
        }
    }

    void endDrag() {
        draggedItem = null;
        folderTarget = null;
    }

    @Override
    public boolean canDropAt(int column) {
        // With maxItems 5, a 1-wide item fits at column 4 (4 + 1 = 5) but not at 5. Anything
        // taller than one row never fits the dock.
        if (draggedItem == null || column < 0 || column + draggedItem.spanX > maxItems || draggedItem.spanY > 1) {
            return false;
        }
        for (DockEntry entry : entries) {
            DragItem item = entry.item;
            if (item == draggedItem) continue;
            // A tentative slot of the running shift, else where the item is or was shifted to.
            int left = item.lastX != item.cellX ? item.lastX : item.homeX;
            // A closed-interval overlap test. An item at 2, 1 wide, covers 2..2; a 2-wide drag at
            // column 1 covers 1..2, and 1 <= 2 && 2 <= 2, so the column is taken.
            if (column <= left + item.spanX - 1 && left <= column + draggedItem.spanX - 1) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void moveItem(DragItem item) {
        // The placer has already set homeX; the row stays the saved one, as the dock is a single
        // row.
        item.homeY = item.cellY;
        layout.placeItem(item, true, true);
    }

    @Override
    public void setFolderTarget(DragItem item) {
        folderTarget = item;
    }

    @Override
    public boolean isEditing() {
        return folderZone;
    }

    public static class DockEntry {
        final DragItem item;

        DockEntry(DragItem item) {
            this.item = item;
        }
    }
}
