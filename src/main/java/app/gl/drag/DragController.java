/*
 * Tracks the drag items of each home page and of the dock, and runs a drag from a long press to
 * its drop. startDrag puts a bitmap copy of the view into the drag layer, together with remove,
 * uninstall and edit targets. Each move repositions the copy, updates the dock's shifting and
 * schedules edge page turns. On release, drop chooses among a target action, a dock drop, a page
 * drop, a new or extended folder, or a return to the start. Items are saved with setCell and save
 * into DragDropDatabase. Folder members live as rows whose pageid is the folder id.
 */
package app.gl.drag;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.gl.launcher.DrawerItem;
import app.gl.launcher.HomeActivity;
import app.gl.launcher.IconEdit;
import app.gl.launcher.LauncherState;
import app.gl.launcher.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Knows every item shown on the home pages (by page index) and the dock, and runs a drag: the
 * dragged view follows the finger (the activity hands every touch to onTouchEvent), the cell under
 * it is computed from the page's grid, and the drop commits through DragDropDatabase. Items in the
 * way move as the DragListener (swap, findSlot, isPageFull) and the dock's DockPlacer say.
 * The activity wires it: new DragController(context, dragListener), setDragLayer(a full-screen
 * view group), setPages(the HomeGridLayout list by index), setDock(the dock DragDropLayout, its tag
 * set), setPageTurner(turns the pager), setCurrentPage(on every page change), and its
 * dispatchTouchEvent returns true when onTouchEvent(event) does. Bind the layouts after setDock.
 */
public class DragController {
    /**
     * className marking a folder item; such an item's packageName holds the folder id.
     */
    public static final String FOLDER = "g.glauncher.folder";

    private final Context context;
    private final DragListener listener;
    /**
     * Posts the delayed edge page turn on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Items per home page index, filled by addItem; the dock's items live in DockView instead.
     */
    private final SparseArray<List<DragItem>> pageItems = new SparseArray<>();
    private List<HomeGridLayout> pages = new ArrayList<>();
    private DockView dock;
    private ViewGroup dragLayer;
    private PageTurner pageTurner;
    private int currentPage;

    private DragItem draggedItem;
    private boolean dragging;
    private View floatingView;
    private View folderView;
    private TextView removeTarget;
    private TextView uninstallTarget;
    private TextView editTarget;
    /**
     * Where the finger grabbed the view, inside it, so the copy keeps that same offset under the
     * finger.
     */
    private float offsetX, offsetY;
    /**
     * Updated on every touch, even with no drag running, so startDrag knows where the finger is.
     */
    private float lastRawX, lastRawY;
    /**
     * Whether the previous move was over the dock, so leaving it can cancel the dock's shifting.
     */
    private boolean overDock;
    /**
     * -1, 0 or 1: the page turn that turnPage will make when its delay runs out.
     */
    private int pendingTurn;
    /**
     * At most one page is added per drag; endNewPage later decides whether it stays.
     */
    private boolean pageAdded;
    private final Runnable turnPage = new Runnable() {
        @Override
        public void run() {
            // For example, on page 2 of 3 with pendingTurn 1, page is 3, which equals the size, so
            // a page is added. The list passed to setPages is held as is, so if addPage grows it,
            // the check below then shows the new page.
            int page = currentPage + pendingTurn;
            // Past the last page a new, empty page is added while there is room.
            if (page == pages.size() && !pageAdded && pageTurner != null) {
                pageAdded = pageTurner.addPage();
            }
            if (pendingTurn != 0 && page >= 0 && page < pages.size() && pageTurner != null) {
                pageTurner.showPage(page);
                currentPage = page;
            }
            // Cleared after each turn; if the finger stays at the edge, the next move sets the
            // turn again and schedules another one 600 ms later.
            pendingTurn = 0;
        }
    };

    /** Turns the home pager (the activity's CustomViewPager) and adds a page to it. */
    public interface PageTurner {
        void showPage(int pageIndex);

        /** Adds an empty last page, with the new-page marker among the dots; false when full. */
        boolean addPage();

        /** The drag that added the last page ended: it stays when kept, else it goes again. */
        void endNewPage(boolean kept);
    }

    public DragController(Context context, DragListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** The view the dragged copy floats in; it must cover the screen from its top left corner. */
    public void setDragLayer(ViewGroup dragLayer) {
        this.dragLayer = dragLayer;
    }

    /** The home pages, by page index; the list is read, not copied. */
    public void setPages(List<HomeGridLayout> pages) {
        this.pages = pages;
    }

    public void setDock(DragDropLayout dockLayout) {
        // A new DockView starts with no entries, so dock items added before this call are lost;
        // hence layouts bind after setDock.
        dock = dockLayout == null ? null : new DockView(dockLayout);
    }

    public void setPageTurner(PageTurner pageTurner) {
        this.pageTurner = pageTurner;
    }

    public void setCurrentPage(int pageIndex) {
        currentPage = pageIndex;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    // ---- items of the pages and the dock

    public void addItem(DragItem item, boolean isDock, int page) {
        if (isDock) {
            if (dock != null) dock.addEntry(item);
            return;
        }
        List<DragItem> items = pageItems.get(page);
        if (items == null) {
            items = new ArrayList<>();
            pageItems.put(page, items);
        }
        // An item is listed only once per page.
        if (!items.contains(item)) items.add(item);
    }

    public void removeItem(DragItem item, boolean isDock, int page) {
        if (isDock) {
            if (dock != null) dock.removeEntry(item);
            return;
        }
        List<DragItem> items = pageItems.get(page);
        if (items != null) items.remove(item);
    }

    public void clearItems(boolean isDock, int page) {
        if (isDock) {
            if (dock != null) dock.clearEntries();
            return;
        }
        pageItems.remove(page);
    }

    List<DragItem> getItems(int pageIndex) {
        List<DragItem> items = pageItems.get(pageIndex);
        // An unknown page yields a fresh empty list, so adding to it registers nothing.
        return items == null ? new ArrayList<DragItem>() : items;
    }

    /** Puts every view of the page at its cell again, e.g. after the cell size changed. */
    public void layoutPage(int pageIndex) {
        if (pageIndex < 0 || pageIndex >= pages.size()) return;
        for (DragItem item : getItems(pageIndex)) {
            pages.get(pageIndex).placeItem(item, false, false);
        }
    }

    // ---- grid rules

    private static int columns() {
        return LauncherState.prefs.getInt("HOMECOLUMNNO", 4);
    }

    private static int rows() {
        return LauncherState.prefs.getInt("HOMEROWNO", 5);
    }

    private static int cellWidth() {
        return LauncherState.prefs.getInt("HOMETXTWIDTH", 70);
    }

    private static int cellHeight() {
        // A cell's height is the icon height plus the label height: 50 + 20 = 70 px by default.
        return LauncherState.prefs.getInt("HOMEIMGHEIGHT", 50) + LauncherState.prefs.getInt("HOMETXTHEIGHT", 20);
    }

    private static boolean overlaps(DragItem item, int x, int y, int spanX, int spanY) {
        // An overlap test on half-open ranges. An item at (1,1) spanning 2x1 covers x 1..2;
        // testing the single cell (2,1) gives 2 < 3, 1 < 3, 1 < 2 and 1 < 2, so they overlap.
        return x < item.cellX + item.spanX && item.cellX < x + spanX && y < item.cellY + item.spanY && item.cellY < y + spanY;
    }

    /**
     * Whether a span fits at the cell of the current page: inside the grid and over no item but the
     * dragged one.
     */
    public boolean canDropAt(int cellX, int cellY, int spanX, int spanY) {
        return canDropAt(currentPage, cellX, cellY, spanX, spanY);
    }

    public boolean canDropAt(int pageIndex, int cellX, int cellY, int spanX, int spanY) {
        // With 4 columns, a 2-wide span at cellX 3 needs 3 + 2 = 5 > 4, so it does not fit.
        if (cellX < 0 || cellY < 0 || cellX + spanX > columns() || cellY + spanY > rows()) {
            return false;
        }
        for (DragItem item : getItems(pageIndex)) {
            // The dragged item is skipped, so it can land on or across its own cell.
            if (item != draggedItem && overlaps(item, cellX, cellY, spanX, spanY)) return false;
        }
        return true;
    }

    /** First free cell of the page, counted row by row (y * columns + x), or -1 when it is full. */
    public int findSlot(int pageIndex) {
        for (int y = 0; y < rows(); y++) {
            for (int x = 0; x < columns(); x++) {
                // With 4 columns and (1,2) the first free cell, the result is 2 * 4 + 1 = 9.
                if (canDropAt(pageIndex, x, y, 1, 1)) return y * columns() + x;
            }
        }
        return -1;
    }

    private DragItem itemAt(List<DragItem> items, int x, int y) {
        for (DragItem item : items) {
            if (item != draggedItem && overlaps(item, x, y, 1, 1)) return item;
        }
        return null;
    }

    // ---- committing

    private static boolean isFolder(DragItem item) {
        return FOLDER.equals(item.className);
    }

    private static boolean isWidget(DragItem item) {
        return item.className.startsWith("!");
    }

    private static void setCell(DragItem item, int x, int y) {
        // Saved (cell), shown (home) and tentative (last) positions are made equal, so no shift is
        // left pending for the item.
        item.cellX = item.homeX = item.lastX = x;
        item.cellY = item.homeY = item.lastY = y;
    }

    private static void save(DragItem item) {
        // Id 0 marks an item that was never stored, so it is inserted; any other id is updated.
        if (item.id == 0) DragDropDatabase.saveItem(item);
        else DragDropDatabase.updateItem(item);
    }

    /** Takes the item's view off the page or dock showing it; its row stays. */
    static void removeFromParent(DragItem item) {
        ViewParent parent = item.view == null ? null : item.view.getParent();
        if (parent instanceof HomeGridLayout) {
            ((HomeGridLayout) parent).removeItemView(item);
        } else if (parent instanceof DragDropLayout) {
            ((DragDropLayout) parent).removeItemView(item);
        }
    }

    /**
     * Moves the item to the cell of a home page (pageIndex) or the dock (pageIndex -1), saves it,
     * and shows it there.
     */
    private void moveItem(DragItem item, int pageIndex, int x, int y) {
        // Index -1 means the dock layout.
        ViewGroup target = pageIndex < 0 ? dock.getLayout() : pages.get(pageIndex);
        // An item already in the target layout is only repositioned; otherwise its view is taken
        // out of the old layout and added to the new one.
        boolean sameLayout = item.view != null && item.view.getParent() == target;
        if (!sameLayout) removeFromParent(item);
        setCell(item, x, y);
        // The layout's tag must hold the Integer page id; the item is saved under that id.
        item.pageId = (Integer) target.getTag();
        save(item);
        if (sameLayout) {
            // The drag left the original view invisible, so it is shown again at its new cell.
            item.view.setVisibility(View.VISIBLE);
            if (target instanceof HomeGridLayout) ((HomeGridLayout) target).placeItem(item, true, false);
            else ((DragDropLayout) target).placeItem(item, true, false);
        } else if (target instanceof HomeGridLayout) {
            ((HomeGridLayout) target).addItem(item);
        } else {
            ((DragDropLayout) target).addItem(item);
        }
    }

    /** first takes second's cell and second takes the cell first had, both on page pageIndex. */
    public void swapItems(DragItem first, DragItem second, int pageIndex) {
        // first's cell is read before the first move overwrites it.
        int x = first.cellX, y = first.cellY;
        moveItem(first, pageIndex, second.cellX, second.cellY);
        moveItem(second, pageIndex, x, y);
    }

    /**
     * Drops item on target: an app or folder target becomes a folder (made with
     * DragDropDatabase.insertFolder, its items on the folder's negative pseudo-page) holding both.
     */
    private void makeFolder(DragItem target, DragItem item) {
        // The parent is read before target is removed from it below, because the folder must go
        // into that same layout.
        ViewParent parent = target.view.getParent();
        String folderId;
        DragItem folder;
        if (isFolder(target)) {
            folder = target;
            folderId = target.packageName;
        } else {
            folderId = DragDropDatabase.insertFolder();
            folder = new DragItem();
            folder.className = FOLDER;
            folder.packageName = folderId;
            folder.label = context.getString(R.string.folder);
            folder.spanX = 1;
            folder.spanY = 1;
            folder.pageId = target.pageId;
            // The new folder takes the target's cell and page. The target becomes its item at
            // index 0, and the folder row is saved after that.
            setCell(folder, target.cellX, target.cellY);
            removeFromParent(target);
            putInFolder(target, folderId, 0);
            DragDropDatabase.saveItem(folder);
        }
        removeFromParent(item);
        // The item goes after the folder's existing members. In a folder just made, the target is
        // already stored at index 0, so the item gets index 1.
        putInFolder(item, folderId, getFolderItems(folderId).size());
        // The cached folder icon is dropped so it is drawn again with the new member.
        forgetFolderIcon(folderId);
        if (parent instanceof HomeGridLayout) {
            // An existing folder is only refreshed in place; a new one is added as a fresh item.
            if (folder == target) ((HomeGridLayout) parent).replaceItem(folder);
            else ((HomeGridLayout) parent).addItem(folder);
        } else if (parent instanceof DragDropLayout) {
            if (folder == target) ((DragDropLayout) parent).relocateItem(folder);
            else ((DragDropLayout) parent).addItem(folder);
        }
    }

    private static void putInFolder(DragItem item, String folderId, int index) {
        // Folder members use the folder id as their page id, with x as their index and y as 0; the
        // id must parse as an int.
        item.pageId = Integer.parseInt(folderId);
        setCell(item, index, 0);
        save(item);
        // A member has no view on a page; it shows only inside the open folder panel.
        item.view = null;
    }

    /** Takes the item off the home screen and out of drag_drop_table; a folder takes its items along. */
    public void deleteItem(DragItem item) {
        ViewParent parent = item.view == null ? null : item.view.getParent();
        if (parent instanceof HomeGridLayout) {
            if (isWidget(item)) ((HomeGridLayout) parent).deleteWidget(item);
            else ((HomeGridLayout) parent).removeItem(item);
        } else if (parent instanceof DragDropLayout) {
            if (isWidget(item)) ((DragDropLayout) parent).deleteWidget(item);
            else ((DragDropLayout) parent).deleteItem(item);
        } else if (item.id != 0) {
            DragDropDatabase.deleteItem(item);
        }
        if (isFolder(item)) {
            // The folder's members, whose pageid is the folder id, go first, then the folder's own
            // row.
            DragDropDatabase.getDatabase().delete("drag_drop_table", "pageid=?", new String[]{item.packageName});
            DragDropDatabase.getDatabase().delete("drag_drop_folder_table", "id=?", new String[]{item.packageName});
            forgetFolderIcon(item.packageName);
        }
    }

    /** Drops the cached icon of a folder, so HomeFolderIconLoader draws it again from its items. */
    private static void forgetFolderIcon(String folderId) {
        for (Iterator<LauncherState.AppEntry> it = LauncherState.homeFolderEntries.iterator(); it.hasNext(); ) {
            if (folderId.equals(it.next().label)) it.remove();
        }
    }

    /** The rows of a folder's pseudo-page, in stored order. */
    private static List<DragItem> getFolderItems(String folderId) {
        List<DragItem> items = new ArrayList<>();
        // Ordering by x returns members in their folder index order. Columns are read by position,
        // so this depends on drag_drop_table's column order.
        Cursor c = DragDropDatabase.getDatabase().rawQuery("SELECT * FROM drag_drop_table WHERE pageid=? ORDER BY x", new String[]{folderId});
        while (c.moveToNext()) {
            DragItem item = new DragItem();
            item.id = c.getInt(0);
            item.pageId = c.getInt(1);
            setCell(item, c.getInt(2), c.getInt(3));
            item.spanX = c.getInt(4);
            item.spanY = c.getInt(5);
            item.packageName = c.getString(6);
            item.className = c.getString(7);
            item.label = c.getString(8);
            item.customIcon = c.getBlob(9);
            item.fallbackIcon = c.getBlob(10);
            item.intentUri = c.getString(11);
            item.widgetId = c.getInt(12);
            items.add(item);
        }
        c.close();
        return items;
    }

    // ---- home folders

    private Drawable decodeIcon(byte[] data) {
        Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    /** Shows the folder's items over the home screen; a tap on one launches it. */
    public void openFolder(DragItem folder) {
        // Only one folder panel is open at a time.
        closeFolder();
        View panel = LayoutInflater.from(context).inflate(R.layout.home_folder, dragLayer, false);
        ((TextView) panel.findViewById(R.id.home_folder_label)).setText(folder.label);
        GridLayout grid = panel.findViewById(R.id.home_folder_items);
        int columns = LauncherState.prefs.getInt("FOLDERCLNNO", 3);
        grid.setColumnCount(columns);
        grid.setBackgroundColor(LauncherState.prefs.getInt("FOLDERBACKCLR", Color.WHITE));
        // the columns share the screen less 8 dp a side and the panel's 12 dp padding, as on SizeSettings' folder screen
        int cell = (dragLayer.getWidth() - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics())) / columns;
        for (final DragItem item : getFolderItems(folder.packageName)) {
            String label = item.label;
            item.icon = decodeIcon(item.customIcon);
            // A className starting with "+" is a shortcut: its icon falls back to the stored one
            // and it launches the parsed intent. A row whose intent fails to parse is left out.
            if (item.className.startsWith("+")) {
                if (item.icon == null) item.icon = decodeIcon(item.fallbackIcon);
                try {
                    item.intent = Intent.parseUri(item.intentUri, 0);
                } catch (Exception e) {
                    continue;
                }
            } else {
                DrawerItem app = HomeActivity.copyAppItem(item.packageName, item.className);
                // An app that copyAppItem no longer finds is left out of the panel.
                if (app == null) continue;
                if (item.icon == null) item.icon = app.icon;
                // "[!]" stands for "use the app's own label", as set when an app is dragged in
                // from the drawer.
                if (label == null || label.equals("[!]")) label = app.label;
            }
            View view = LayoutInflater.from(context).inflate(R.layout.list_item, grid, false);
            ((ImageView) view.findViewById(R.id.item_app_icon)).setImageDrawable(item.icon);
            HomeActivity.applyItemSizes(view, "FOLDER", Color.BLACK);
            ((TextView) view.findViewById(R.id.item_app_label)).setText(label);
            view.setTag(item);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The panel closes before the item is handed to the listener.
                    closeFolder();
                    listener.onHomeItemClick(item);
                }
            });
            grid.addView(view, new ViewGroup.LayoutParams(cell, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // A tap on the panel outside the items closes it.
        panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFolder();
            }
        });
        dragLayer.addView(panel);
        folderView = panel;
    }

    /** False when no folder was open. */
    public boolean closeFolder() {
        if (folderView == null) return false;
        dragLayer.removeView(folderView);
        folderView = null;
        return true;
    }

    // ---- the drag

    public boolean isDragging() {
        return dragging;
    }

    /** The item a long press picked; startDrag then drags it. */
    public void setDraggedItem(DragItem item) {
        // Ignored during a drag, so a long press then cannot replace the item being dragged.
        if (!dragging) draggedItem = item;
    }

    /** The resizer works on this item: canDropAt then ignores it. */
    public void beginDrag(DragItem item) {
        // Unlike setDraggedItem, this ignores the dragging flag and starts no floating copy; it
        // only makes canDropAt skip the item.
        draggedItem = item;
    }

    /** Makes the positions the resizer left the saved ones and lays the page out again. */
    public void settleCurrentItems() {
        for (DragItem item : getItems(currentPage)) {
            // Each current cell becomes the home and last position too, then every view is placed
            // again.
            setCell(item, item.cellX, item.cellY);
        }
        layoutPage(currentPage);
    }

    /** Starts dragging the item picked by the long press on its view. */
    public void startDrag(View view) {
        if (dragging || draggedItem == null || dragLayer == null) return;
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        // The grip is the last finger position minus the view's screen position, so the copy
        // starts exactly over the view.
        startFloating(view, lastRawX - loc[0], lastRawY - loc[1]);
        // The original stays in its layout, hidden, until the drop moves it or goBack shows it
        // again.
        view.setVisibility(View.INVISIBLE);
    }

    /** Starts dragging a new item for an app long-pressed in the drawer, held at (gripX, gripY) in view. */
    public void startDrag(DrawerItem app, View view, float gripX, float gripY) {
        if (dragging) return;
        DragItem item = new DragItem();
        item.packageName = app.packageName;
        item.className = app.className;
        // "[!]" marks the label as the app's own, which openFolder resolves.
        item.label = "[!]";
        item.spanX = 1;
        item.spanY = 1;
        item.icon = app.icon;
        draggedItem = item;
        // Without a drag layer the item is recorded but no drag starts.
        if (dragLayer != null) startFloating(view, gripX, gripY);
    }

    private void startFloating(View view, float gripX, float gripY) {
        // The view under the finger lets go of the touch; from here the drag has it.
        MotionEvent cancel = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, lastRawX, lastRawY, 0);
        dragLayer.getRootView().dispatchTouchEvent(cancel);
        cancel.recycle();

        // Bitmap.createBitmap rejects a size of 0, hence the minimum of 1 px.
        int w = Math.max(view.getWidth(), 1);
        int h = Math.max(view.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        ImageView copy = new ImageView(context);
        copy.setImageBitmap(bitmap);
        copy.setAlpha(0.8f);
        offsetX = gripX;
        offsetY = gripY;
        floatingView = copy;
        dragLayer.addView(copy, new ViewGroup.LayoutParams(w, h));
        addTargets();
        dragging = true;
        overDock = false;
        if (dock != null) dock.startDrag(draggedItem);
        // The copy is placed under the finger now, not only on the next move.
        moveFloating(lastRawX, lastRawY);
    }

    /** Remove, uninstall and edit in a row just above the dock (over the page dots), below the page's cells. */
    private void addTargets() {
        int[] layer = new int[2], page = new int[2], above = new int[2];
        dragLayer.getLocationOnScreen(layer);
        pages.get(currentPage).getLocationOnScreen(page);
        dock.getLayout().getLocationOnScreen(above);
        // Targets sit on the dock's top edge, or at the layer's bottom when the dock is hidden.
        // Positions are taken relative to the layer.
        int bottom = dock.getLayout().isShown() ? above[1] - layer[1] : dragLayer.getHeight();
        // Target height is the gap between the bottom of the grid's last row and that edge, capped
        // at 48 dp. For example, a gap of 60 px on a screen where 48 dp is 126 px gives 60.
        int height = Math.min(bottom - (page[1] + rows() * cellHeight() - layer[1]),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, context.getResources().getDisplayMetrics()));
        int y = bottom - height;
        // Three equal columns: remove, uninstall and edit; a layer narrower than 3 px still yields
        // a width of 1.
        int width = Math.max(dragLayer.getWidth(), 3) / 3;
        removeTarget = makeTarget(R.string.drag_remove, 0, y, width, height);
        // Folders and "+" shortcuts have no package to uninstall, so they get no uninstall target.
        if (!isFolder(draggedItem) && !draggedItem.className.startsWith("+")) {
            uninstallTarget = makeTarget(R.string.uninstall, width, y, width, height);
        }
        // A placed app, folder or shortcut: its icon and label can be edited (IconEdit).
        if (!isWidget(draggedItem) && draggedItem.id != 0) {
            editTarget = makeTarget(R.string.drag_edit, width * 2, y, width, height);
        }
    }

    private TextView makeTarget(int text, int x, int y, int width, int height) {
        TextView target = new TextView(context);
        target.setText(text);
        target.setTextColor(Color.WHITE);
        target.setBackgroundColor(0x60000000);
        target.setGravity(Gravity.CENTER);
        dragLayer.addView(target, new ViewGroup.LayoutParams(width, height));
        target.setX(x);
        target.setY(y);
        return target;
    }

    private static boolean isOver(View view, float rawX, float rawY) {
        // A target that is detached, hidden or null never matches.
        if (view == null || view.getParent() == null || !view.isShown()) return false;
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        return new Rect(loc[0], loc[1], loc[0] + view.getWidth(), loc[1] + view.getHeight()).contains((int) rawX, (int) rawY);
    }

    /** The activity passes every touch here first; true while a drag consumes it. */
    public boolean onTouchEvent(MotionEvent event) {
        lastRawX = event.getRawX();
        lastRawY = event.getRawY();
        // With no drag running the event is left to the activity, though its position was recorded
        // above.
        if (!dragging) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                moveFloating(lastRawX, lastRawY);
                break;
            case MotionEvent.ACTION_UP:
                drop(lastRawX, lastRawY);
                // After a drop, endNewPage decides whether a page added during this drag stays.
                endNewPage();
                break;
            case MotionEvent.ACTION_CANCEL:
                goBack();
                endNewPage();
                break;
        }
        return true;
    }

    private void moveFloating(float rawX, float rawY) {
        int[] layer = new int[2];
        dragLayer.getLocationOnScreen(layer);
        // The copy's corner is the finger less the grip, in the layer's coordinates.
        floatingView.setX(rawX - offsetX - layer[0]);
        floatingView.setY(rawY - offsetY - layer[1]);

        boolean nowOverDock = dock != null && isOver(dock.getLayout(), rawX, rawY);
        if (nowOverDock) {
            // Dock column and middle-of-cell test both use the dock cell width, DOCKTXTWIDTH.
            dock.dragTo(dockColumn(rawX), inFolderZone(rawX, dock.getLayout(), LauncherState.prefs.getInt("DOCKTXTWIDTH", 70)));
        } else if (overDock) {
            // Leaving the dock puts any shifted dock items back.
            dock.cancelDrag();
        }
        overDock = nowOverDock;

        // Held at the screen's left or right edge, the page turns after a moment.
        int edge = dragLayer.getWidth() / 10;
        int turn = nowOverDock ? 0 : rawX - layer[0] < edge ? -1 : rawX - layer[0] > dragLayer.getWidth() - edge ? 1 : 0;
        // The timer is rescheduled only when the zone changes, so moves within a zone do not keep
        // pushing the 600 ms turn back.
        if (turn != pendingTurn) {
            handler.removeCallbacks(turnPage);
            pendingTurn = turn;
            if (turn != 0) handler.postDelayed(turnPage, 600);
        }
    }

    private int dockColumn(float rawX) {
        int[] loc = new int[2];
        dock.getLayout().getLocationOnScreen(loc);
        // Adding half a cell before the integer division rounds the copy's left edge to the
        // nearest column: with 70 px cells, an edge at 100 gives (100 + 35) / 70 = 1.
        return (int) ((rawX - offsetX - loc[0]) + LauncherState.prefs.getInt("DOCKTXTWIDTH", 70) / 2) / LauncherState.prefs.getInt("DOCKTXTWIDTH", 70);
    }

    /** The middle half of a cell: an app dropped there goes into the item under it. */
    private static boolean inFolderZone(float rawX, View layout, int cellWidth) {
        int[] loc = new int[2];
        layout.getLocationOnScreen(loc);
        // The middle half of the cell counts. With 70 px cells, an offset between 17.5 and 52.5 px
        // is in the zone.
        float inCell = (rawX - loc[0]) % cellWidth;
        return inCell > cellWidth / 4f && inCell < cellWidth * 3 / 4f;
    }

    private void drop(float rawX, float rawY) {
        DragItem item = draggedItem;
        if (isOver(removeTarget, rawX, rawY)) {
            // A drop on remove ends the drag without showing the original again and leaves the
            // rest to the listener.
            endDrag();
            listener.onItemDrop(item, true, false, false);
            return;
        }
        if (isOver(uninstallTarget, rawX, rawY)) {
            goBack();
            // A hidden package flips the flags: the third argument is set for a visible package,
            // the fourth for a hidden one.
            boolean hidden = HomeActivity.isHiddenPackage(item.packageName);
            listener.onItemDrop(item, false, !hidden, hidden);
            return;
        }
        if (isOver(editTarget, rawX, rawY)) {
            goBack();
            context.startActivity(new Intent(context, IconEdit.class)
                    .putExtra("packageName", item.packageName)
                    .putExtra("className", item.className)
                    .putExtra("from", "HOME")
                    .putExtra("id", item.id));
            return;
        }
        if (overDock) {
            dropOnDock(item, rawX);
        } else if (currentPage < pages.size()) {
            dropOnPage(item, rawX, rawY);
        } else {
            goBack();
        }
    }

    private boolean canJoinFolder(DragItem item, DragItem target) {
        // Only apps and shortcuts join folders, and never into a widget; folders are not nested.
        return !isWidget(item) && !isFolder(item) && !isWidget(target);
    }

    private void dropOnDock(DragItem item, float rawX) {
        int col = dockColumn(rawX);
        // tryDrop runs first, because it clears the folder target and the placer may set a new one
        // during the call.
        boolean fits = dock.tryDrop(col);
        DragItem folderTarget = dock.getFolderTarget();
        if (folderTarget != null && canJoinFolder(item, folderTarget)) {
            dock.cancelDrag();
            endDrag();
            makeFolder(folderTarget, item);
        } else if (fits) {
            // Shifted dock items are saved at their new columns before the item moves into the
            // column they freed.
            dock.commitShifts();
            endDrag();
            moveItem(item, -1, col, 0);
            listener.onItemMoved(true, item, false, -1);
        } else {
            dock.cancelDrag();
            goBack();
        }
    }

    private void dropOnPage(DragItem item, float rawX, float rawY) {
        HomeGridLayout page = pages.get(currentPage);
        int[] loc = new int[2];
        page.getLocationOnScreen(loc);
        // Rounded to the nearest cell like dockColumn, then clamped so the whole span stays inside
        // the grid.
        int cx = (int) ((rawX - offsetX - loc[0]) + cellWidth() / 2) / cellWidth();
        int cy = (int) ((rawY - offsetY - loc[1]) + cellHeight() / 2) / cellHeight();
        cx = Math.max(0, Math.min(cx, columns() - item.spanX));
        cy = Math.max(0, Math.min(cy, rows() - item.spanY));
        int pageIndex = currentPage;
        if (canDropAt(pageIndex, cx, cy, item.spanX, item.spanY)) {
            endDrag();
            moveItem(item, pageIndex, cx, cy);
            listener.onItemMoved(true, item, false, pageIndex);
            return;
        }
        // The folder test uses the finger's cell, not the copy's corner, so an item is joined to
        // the one under the finger.
        int fx = (int) (rawX - loc[0]) / cellWidth();
        int fy = (int) (rawY - loc[1]) / cellHeight();
        DragItem under = itemAt(getItems(pageIndex), fx, fy);
        if (under != null && canJoinFolder(item, under) && inFolderZone(rawX, page, cellWidth())) {
            endDrag();
            makeFolder(under, item);
            return;
        }
        DragItem other = itemAt(getItems(pageIndex), cx, cy);
        // Only one 1x1 item displacing another 1x1 item is handled; any other clash sends the item
        // back.
        if (other == null || item.spanX != 1 || item.spanY != 1 || other.spanX != 1 || other.spanY != 1) {
            goBack();
            return;
        }
        // A 1x1 item in the way: on its own page the two swap; else it goes to a free cell.
        if (item.view != null && item.view.getParent() == page) {
            endDrag();
            listener.onItemSwap(item, other, pageIndex);
        } else if (listener.isPageFull(pageIndex)) {
            listener.findSlot(pageIndex, true);
            goBack();
        } else {
            int slot = listener.findSlot(pageIndex, false);
            endDrag();
            moveItem(other, pageIndex, slot % columns(), slot / columns());
            moveItem(item, pageIndex, cx, cy);
            listener.onItemMoved(true, item, false, pageIndex);
        }
    }

    private void endNewPage() {
        if (!pageAdded) return;
        pageAdded = false;
        // The added page stays only if the last page now holds an item.
        pageTurner.endNewPage(!getItems(pages.size() - 1).isEmpty());
    }

    /** The drop was refused: the item shows again where it was. */
    private void goBack() {
        DragItem item = draggedItem;
        // endDrag clears draggedItem, so it is read first.
        endDrag();
        if (item != null && item.view != null) {
            item.view.setVisibility(View.VISIBLE);
        }
    }

    private void endDrag() {
        // A pending edge turn must not fire after the drag ends.
        handler.removeCallbacks(turnPage);
        pendingTurn = 0;
        dragging = false;
        if (dock != null) dock.endDrag();
        if (dragLayer != null) {
            dragLayer.removeView(floatingView);
            dragLayer.removeView(removeTarget);
            dragLayer.removeView(uninstallTarget);
            dragLayer.removeView(editTarget);
        }
        floatingView = null;
        removeTarget = null;
        uninstallTarget = null;
        editTarget = null;
        draggedItem = null;
    }
}
