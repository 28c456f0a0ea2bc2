/*
 * Decides where an item dragged along a one-row dock may land and which dock entries must move
 * aside to make room. startDrag records the dragged item and its span, then dragTo (while
 * hovering) and tryDrop (when releasing) test the target column against the cells of the entries.
 * If the area is taken, tryPlaceWithShift either offers the hovered entry as a folder target while
 * editing, or uses findFreePosition, candidateSlots and canPlaceItem to find a new column for each
 * covered entry. During that pass each DragItem's lastX/lastY hold a pending target and are set
 * back to cellX afterwards; on success the chosen column goes to homeX and the listener moves the
 * item. loadSettings must run first, since it sets the column and row counts.
 */
package app.gl.drag;

import android.graphics.Rect;

import app.gl.launcher.LauncherState;
import app.gl.drag.DockView.DockEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DockPlacer {
    /**
     * Entries checked for collisions; each wraps a DragItem whose cellX/cellY and spanX/spanY give
     * its cells. The dragged item may be in this list, so the checks that must ignore it skip it
     * by id.
     */
    private List<DockEntry> entries = new ArrayList<>();
    /**
     * When false, dragTo ignores every move; loadSettings reads it from the "DOCK" preference.
     */
    private boolean dockEnabled = true;

    private DragItem draggedItem;
    /**
     * Column count and row count of the dock; both stay 0 until loadSettings sets them, and
     * candidateSlots uses them to bound start positions.
     */
    private int maxItems, maxRows;
    /**
     * currentRow is only ever set to 0 here; currentColumn is -1 while no column has been reached,
     * so the first dragTo to any column passes its same-column check.
     */
    private int currentRow, currentColumn;
    /**
     * Span of the dragged item in cells, copied from it in startDrag; tryDrop may override the
     * width.
     */
    private int itemWidth, itemHeight;

    private DockListener listener;

    DockPlacer(DockListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike isSlotFree, no entry is skipped, so the dragged item's own cells count as taken if it
     * is still in the list.
     */
    private boolean isAreaFree(int posX, int posY, int cellsWidth, int cellsHeight) {
        Rect itemRect  = new Rect();
        itemRect.left = posX;
        itemRect.top = posY;
        // Right and bottom are inclusive: an item at column 2 with span 1 occupies 2..2.
        itemRect.right = ((itemRect.left + cellsWidth) - 1);
        itemRect.bottom = ((itemRect.top + cellsHeight) - 1);

        final Iterator<DockEntry> iterator = this.entries.iterator();
        while (iterator.hasNext()) {
            final DockEntry targetItem = iterator.next();
            Rect targetRect = new Rect();
            targetRect.left = targetItem.item.cellX;
            targetRect.top = targetItem.item.cellY;
            targetRect.right = ((targetRect.left + targetItem.item.spanX) - 1);
            targetRect.bottom = ((targetRect.top + targetItem.item.spanY) - 1);
            if (rectsOverlap(targetRect, itemRect)) {
                return false;
            }
        }
        return true;
    }

    // The first rect always has the size of the dragged item.
    private boolean doesNotOverlap(int targetX, int targetY, int itemX, int itemY, int itemSpanX, int itemSpanY) {
        // Used to keep a displaced item out of the dragged item's footprint at
        // currentColumn/currentRow.
        Rect aRect = new Rect();
        Rect itemRect = new Rect();

        aRect.left = targetX;
        aRect.top = targetY;
        aRect.right = ((aRect.left + this.itemWidth) - 1);
        aRect.bottom = ((aRect.top + this.itemHeight) - 1);

        itemRect.left = itemX;
        itemRect.top = itemY;
        itemRect.right = ((itemRect.left + itemSpanX) - 1);
        itemRect.bottom = ((itemRect.top + itemSpanY) - 1);

        return rectsOverlap(aRect, itemRect) == false;
    }

    private boolean overlaps(int aTargetX, int aTargetY, int aTargetSpanX, int aTargetSpanY, int bTargetX, int bTargetY, int bTargetSpanX, int bTargetSpanY) {
        Rect aRect  = new Rect();
        Rect bRect  = new Rect();

        aRect.left = aTargetX;
        aRect.top = aTargetY;
        aRect.right = ((aRect.left + aTargetSpanX) - 1);
        aRect.bottom = ((aRect.top + aTargetSpanY) - 1);

        bRect.left = bTargetX;
        bRect.top = bTargetY;
        bRect.right = ((bRect.left + bTargetSpanX) - 1);
        bRect.bottom = ((bRect.top + bTargetSpanY) - 1);

        return rectsOverlap(aRect, bRect);
    }

    /**
     * Checks whether item could sit at placement/row without meeting any other entry where that
     * entry is now, where the running shift has aimed it, or where it will stand during the drag.
     * Entries are matched by id, so the item itself never counts.
     */
    private boolean canPlaceItem(int placement, int row, DragItem item) {
        Rect rect = new Rect();
        rect.left = placement;
        rect.top = row;
        rect.right = ((rect.left + item.spanX) - 1);
        rect.bottom = ((rect.top + item.spanY) - 1);

        final Iterator<DockEntry> iterator = this.entries.iterator();
        while (iterator.hasNext()) {
            final DockEntry entry = iterator.next();
            if (item.id == entry.item.id) {
                continue;
            }
            // lastX/lastY differ from cellX/cellY only for entries that an earlier step of the
            // same tryPlaceWithShift pass has aimed at a new column, so two covered items cannot
            // pick the same slot.
            if (entry.item.cellX != entry.item.lastX || entry.item.cellY != entry.item.lastY) {
                if (overlaps(placement, row, item.spanX, item.spanY, entry.item.lastX, entry.item.lastY, entry.item.spanX, entry.item.spanY)) {
                    return false;
                }
            }
            int itemX, itemY;
            Rect rec = new Rect();

            // For an entry whose cell differs from its home, it stands on its current cell if the
            // dragged item leaves that cell free, otherwise on its home. If the candidate covers
            // its home and the dragged item covers its cell, neither spot is usable and the check
            // fails.
            if(hasMoved(entry.item)) {
                if(overlaps(placement, row, item.spanX, item.spanY, entry.item.homeX, entry.item.homeY, entry.item.spanX, entry.item.spanY)) {
                    if(doesNotOverlap(this.currentColumn, this.currentRow, entry.item.cellX, entry.item.cellY, entry.item.spanX, entry.item.spanY)) {
                        itemX = entry.item.cellX;
                        itemY = entry.item.cellY;
                    } else {
                        return false;
                    }

                } else {
                    if(doesNotOverlap(this.currentColumn, this.currentRow, entry.item.cellX, entry.item.cellY,entry.item.spanX,entry.item.spanY)) {
                        itemX = entry.item.cellX;
                        itemY = entry.item.cellY;
                    } else {
                        itemX = entry.item.homeX;
                        itemY = entry.item.homeY;
                    }
                }


            } else {
                // An entry still at its home is taken where it is.
                itemX = entry.item.cellX;
                itemY = entry.item.cellY;
            }

            rec.left = itemX;
            rec.top = itemY;
            rec.right = ((rec.left + entry.item.spanX) - 1);
            rec.bottom = ((rec.top + entry.item.spanY) - 1);


            if (rectsOverlap(rec, rect)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Rects hold inclusive cell bounds. They overlap when, on both axes, an edge of one lies
     * within the other's range; testing in both directions also catches one rect fully containing
     * the other. Example: columns 1..2 and 2..3 share column 2 and overlap, while 1..1 and 2..2 do
     * not.
     */
    private boolean rectsOverlap(Rect cellRectA, Rect cellRectB) {
        if ((cellRectA.left >= cellRectB.left && cellRectA.left <= cellRectB.right)
                || (cellRectA.right >= cellRectB.left && cellRectA.right <= cellRectB.right)
                || (cellRectB.left >= cellRectA.left && cellRectB.left <= cellRectA.right)
                || (cellRectB.right >= cellRectA.left && cellRectB.right <= cellRectA.right)
                ) {
            if ((cellRectA.top >= cellRectB.top && cellRectA.top <= cellRectB.bottom)
                    || (cellRectA.bottom >= cellRectB.top && cellRectA.bottom <= cellRectB.bottom)
                    || (cellRectB.top >= cellRectA.top && cellRectB.top <= cellRectA.bottom)
                    || (cellRectB.bottom >= cellRectA.top && cellRectB.bottom <= cellRectA.bottom)
                    ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests the dragged item's footprint at pos/row against the current cells of every other
     * entry. startDrag must have set draggedItem; with a non-empty list a null draggedItem throws
     * NullPointerException.
     */
    private boolean isSlotFree(int pos, int row) {

        Rect itemRect = new Rect();
        itemRect.left = pos;
        itemRect.top = row;
        itemRect.right = ((itemRect.left + this.itemWidth) - 1);
        itemRect.bottom = ((itemRect.top + this.itemHeight) - 1);

        final Iterator<DockEntry> iterator = this.entries.iterator();
        while (iterator.hasNext()) {
            final DockEntry targetItem = iterator.next();
            if (this.draggedItem.id == targetItem.item.id) {
                continue;
            }
            Rect targetRect = new Rect();
            targetRect.left = targetItem.item.cellX;
            targetRect.top = targetItem.item.cellY;
            targetRect.right = ((targetRect.left + targetItem.item.spanX) - 1);
            targetRect.bottom = ((targetRect.top + targetItem.item.spanY) - 1);
            if (rectsOverlap(targetRect, itemRect)) {
                return false;
            }
        }
        return true;
    }

    // Tries to move every item covered by the dragged one to a free slot; while editing, hovering an item offers it as folder target instead.
    private boolean tryPlaceWithShift(int placement, int row, int w, int h) {
        // Entries under the dragged footprint, in list order; either each finds a new slot or none
        // moves.
        List<DragItem> covered = new ArrayList<>();

        Rect rect = new Rect();
        rect.left = placement;
        rect.top = row;
        rect.right = ((rect.left + w) - 1);
        rect.bottom = ((rect.top + h) - 1);

        final Iterator<DockEntry> entryIterator = this.entries.iterator();
        while (entryIterator.hasNext()){
            final DockEntry entry = entryIterator.next();
            if (this.draggedItem.id == entry.item.id) {
                continue;
            }

            Rect targetRect = new Rect();
            targetRect.left = entry.item.cellX;
            targetRect.top = entry.item.cellY;
            targetRect.right = ((targetRect.left + entry.item.spanX) - 1);
            targetRect.bottom = ((targetRect.top + entry.item.spanY) - 1);
            if (rectsOverlap(targetRect,rect)) {
                if(listener.isEditing()){
                    // Only a dragged item whose class name does not start with "!" can make a
                    // folder target: a folder entry or any entry whose class name lacks the "!"
                    // prefix. Before returning false, lastX/lastY of entries collected so far are
                    // reset to their cells and the shift is abandoned.
                    if(!draggedItem.className.startsWith("!")){
                        if (entry.item.className.equals("g.glauncher.folder")) {
                            Iterator<DragItem> coveredIterator = covered.iterator();
                            while (coveredIterator.hasNext()) {
                                final DragItem item = coveredIterator.next();
                                item.lastX = item.cellX;
                                item.lastY = item.cellY;
                            }
                            this.listener.setFolderTarget(entry.item);
                            return false;
                        }
                        if(!entry.item.className.startsWith("!")){
                            Iterator<DragItem> coveredIterator = covered.iterator();
                            while (coveredIterator.hasNext()) {
                                final DragItem item = coveredIterator.next();
                                item.lastX = item.cellX;
                                item.lastY = item.cellY;
                            }
                            this.listener.setFolderTarget(entry.item);
                            return false;
                        }
                    }
                } else {
                    // Outside editing no folder is offered, so a previous target is cleared at
                    // each covering entry.
                    this.listener.setFolderTarget(null);
                }
                // Reached when not editing, or when the folder conditions above did not hold, for
                // example a dragged item whose class name starts with "!".
                covered.add(entry.item);
            }
        }

        boolean placed = true;
        int i = covered.size();
        int cnt = 0;
        for (Iterator<DragItem> iterator = covered.iterator(); iterator.hasNext();) {
            final DragItem targetItem = iterator.next();
            // lastX holds each found column while the loop runs, so canPlaceItem in later
            // iterations sees earlier choices.
            final int[] slot = findFreePosition(targetItem);
            if (slot != null) {
                targetItem.lastX = slot[0];
                cnt++;
            }
        }

        // Every covered entry needs a slot, and canDropAt is asked only then because || stops at
        // the first true operand. Example: two covered entries but one slot found gives i=2,
        // cnt=1, so nothing moves.
        if (i != cnt || !listener.canDropAt(this.currentColumn)) {
            placed = false;
            for (Iterator<DragItem> iterator = covered.iterator(); iterator.hasNext(); ) {
                final DragItem targetItem = iterator.next();
                // Restores lastX == cellX, the resting state canPlaceItem relies on.
                targetItem.lastX = targetItem.cellX;
            }
        } else {
            for (Iterator<DragItem> iterator = covered.iterator(); iterator.hasNext(); ) {
                final DragItem targetItem = iterator.next();
                // The chosen column goes into homeX and lastX returns to cellX before the listener
                // moves the item; homeY and lastY are left as they are.
                targetItem.homeX = targetItem.lastX;
                targetItem.lastX = targetItem.cellX;
                listener.moveItem(targetItem);
            }
        }
        return placed;
    }

    /**
     * Returns a new {column, row} for a displaced item, or null when none fits. An item whose cell
     * differs from its home gets its home back if the dragged footprint leaves it free; otherwise
     * the first candidate whose column is clear of the dragged item and that passes canPlaceItem
     * wins.
     */
    private int[] findFreePosition(DragItem item){
        int spanX = item.spanX;
        int spanY = item.spanY;

        if (hasMoved(item)&& doesNotOverlap(this.currentColumn, this.currentRow, item.homeX, item.homeY, spanX, spanY)) {
            return new int[] {item.homeX,item.homeY};
        }

        for(Integer[] slot: candidateSlots(item)){
            // Only the candidate's column is used; the row passed and returned is always 0, the
            // single dock row.
            if (doesNotOverlap(this.currentColumn, this.currentRow, slot[0], 0, spanX, spanY) && canPlaceItem(slot[0], 0, item)) {
                return new int[] {slot[0], 0};
            }
        }

        return null;
    }

    // Collects slots in growing distance around the item's cell.
    private List<Integer[]> candidateSlots(DragItem item){
        List<Integer[]> slots = new ArrayList<>();

        final int originXSlot = item.cellX;
        final int originYSlot = item.cellY;
        // Last column or row where the item still fits; with 5 columns and spanX 1 that is column
        // 4, and with one row and spanY 1 the only row is 0.
        final int maxOriginXPos = maxItems - item.spanX;
        final int maxOriginYPos = maxRows - item.spanY;

        // maxDiff is the largest distance the rings must reach to cover every in-range start from
        // the origin.
        final int maxDiff = Math.max(Math.max(originXSlot, maxOriginXPos), Math.max(originYSlot, maxOriginYPos));
        // Ring i adds columns origin+x and origin-x and rows origin+y and origin-y for x, y up to
        // i. Example: origin column 2, five columns, one row: ring 1 yields 2, 3, 1 and ring 2
        // yields 2, 3, 1, 4, 0, so after the removals below the columns are first reached in the
        // order 3, 1, 4, 0.
        for(int i = 1; i <= maxDiff; i++){
            for(int x = 0; x <= i; x++){
                int candX0 = originXSlot + x;
                if(isInRange(candX0, maxOriginXPos)){
                    for(int y = 0; y <= i; y++){
                        int candY0 = originYSlot + y;
                        if(isInRange(candY0, maxOriginYPos)){
                            Integer[] cand = {candX0, candY0};
                            if(!slots.contains(cand)){
                                slots.add(cand);
                            }
                        }
                        if(y != 0){
                            int candY1 = originYSlot - y;
                            if(isInRange(candY1, maxOriginYPos)){
                                Integer[] cand = {candX0, candY1};
                                if(!slots.contains(cand)){
                                    slots.add(cand);
                                }
                            }
                        }
                    }
                }
                if(x != 0){
                    int candX1 = originXSlot - x;
                    if(isInRange(candX1, maxOriginXPos)){
                        for(int y = 0; y <= i; y++){
                            int candY0 = originYSlot + y;
                            if(isInRange(candY0, maxOriginYPos)){
                                Integer[] cand = {candX1, candY0};
                                if(!slots.contains(cand)){
                                    slots.add(cand);
                                }
                            }
                            if(y != 0){
                                int candY1 = originYSlot - y;
                                if(isInRange(candY1, maxOriginYPos)){
                                    Integer[] cand = {candX1, candY1};
                                    if(!slots.contains(cand)){
                                        slots.add(cand);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // removeIf compares values, so every occurrence of the item's own cell and of the dragged
        // item's current cell is dropped.
        slots.removeIf(s -> s[0] == originXSlot && s[1] == originYSlot);
        slots.removeIf(s -> s[0] == currentColumn && s[1] == currentRow);

        return slots;
    }

    /**
     * Inclusive at both ends: 0..range.
     */
    private boolean isInRange(int num, int range){
        if(num >= 0 && num <= range){
            return true;
        }
        return false;
    }

    /**
     * True when an item's cell differs from its home on either axis.
     */
    private boolean hasMoved(DragItem item){
        return (( item.cellX != item.homeX ) || ( item.cellY != item.homeY ));
    }

    /**
     * Resetting the column to -1 makes the next dragTo to any column be handled instead of skipped
     * as a repeat.
     */
    public void cancelDrag() {
        this.currentColumn = -1;
    }

    /**
     * Repeated calls with the same column do nothing, and an item taller than the dock's rows is
     * ignored. A free area only clears the folder target and reports the column to canDropAt; an
     * occupied one runs a shift whose result is not used here.
     */
    public void dragTo(int posX) {
        if (!this.dockEnabled || this.currentColumn == posX) {
            return;
        }
        if(itemHeight > this.maxRows){
            return;
        }

        this.currentColumn = posX;

        if (isAreaFree(this.currentColumn, this.currentRow, this.itemWidth, this.itemHeight)) {
            this.listener.setFolderTarget(null);
            this.listener.canDropAt(this.currentColumn);
        } else {
            this.tryPlaceWithShift(this.currentColumn, this.currentRow, this.itemWidth, this.itemHeight);
        }

    }

    /**
     * Moves the entry to the end of the list so it is checked last; remove drops only its first
     * occurrence, and the entry is added even if it was absent.
     */
    public void bringToFront(DockEntry entry) {
        entries.remove(entry);
        entries.add(entry);
    }

    /**
     * Must run before dragTo and tryDrop: it sets the dragged item they compare against and its
     * span, puts the row at 0 and clears the column to -1.
     */
    public void startDrag(DragItem item) {
        this.currentColumn = -1;
        this.currentRow = 0;
        this.itemWidth = item.spanX;
        this.itemHeight = item.spanY;

        this.draggedItem = item;
    }

    /**
     * Final check for column with width w, which replaces the width from startDrag. Unlike dragTo
     * it skips the dragged item when testing free space and returns the answer: canDropAt for a
     * free slot, otherwise whether the shift succeeded.
     */
    public boolean tryDrop(int w, int column) {
        this.itemWidth = w;
        this.currentColumn = column;

        boolean canDrop;
        if (isSlotFree(this.currentColumn, this.currentRow)) {
            canDrop = listener.canDropAt(this.currentColumn);
        } else {
            canDrop = tryPlaceWithShift(this.currentColumn, this.currentRow, this.itemWidth, this.itemHeight);
        }
        return canDrop;
    }

    public void clearEntries() {
        this.entries = null;
        this.entries = new ArrayList<>();
    }

    public void removeEntry(DockEntry e) {
        this.entries.remove(e);
    }

    /**
     * Column count comes from "DOCKITEMSNO" (default 5) and the enabled flag from "DOCK" (default
     * true); the dock always has one row. Until this runs maxRows is 0, so dragTo returns early
     * for any item of height 1 or more.
     */
    public void loadSettings() {
        this.maxItems = LauncherState.prefs.getInt("DOCKITEMSNO", 5);
        this.dockEnabled = LauncherState.prefs.getBoolean("DOCK", true);
        this.maxRows = 1;
    }

    /**
     * Callbacks into the dock view: canDropAt answers whether the dragged item may land at a
     * column, moveItem follows once an entry's homeX holds its new column, setFolderTarget
     * receives the hovered entry or null, and isEditing selects the folder behaviour in
     * tryPlaceWithShift.
     */
    public interface DockListener{
        boolean canDropAt(int column);
        void moveItem(DragItem item);
        void setFolderTarget(DragItem item);
        boolean isEditing();
    }
}
