/*
 * Persists a launcher's home-screen layout in a SQLite database: grid items with their cell, span,
 * package, label, icons, intent and widget id, plus page ids and negative folder ids. The
 * constructor opens the database and stores it in a static handle that every static method reads,
 * so an instance must be constructed before any static call. placeItem ties the helpers together.
 * loadPageOrder lists pages from the home page outward, findFreeSlot scans each page's grid for
 * the first cell where the item fits, and saveItem writes the result. When nothing fits, one fresh
 * page is tried.
 */
package app.gl.drag;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.gl.launcher.ErrorLogger;
import app.gl.launcher.LauncherState;

import java.util.ArrayList;
import java.util.List;

public class DragDropDatabase {
    /**
     * Shared by all static methods; it is null until the first construction and is replaced by
     * each later one.
     */
    private static SQLiteDatabase db;

    public DragDropDatabase(Context context) {
        // Private mode keeps the file to this app, and CREATE TABLE IF NOT EXISTS lets repeated
        // constructions reuse existing tables and rows.
        db = context.openOrCreateDatabase("ViewDB", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS drag_drop_table(id NUMBER,pageid NUMBER,x NUMBER,y NUMBER,spanx NUMBER,spany NUMBER,pname VARCHAR,cname VARCHAR,label VARCHAR,current_icon BLOB,icon BLOB,intent VARCHAR,wiid NUMBER);");
        db.execSQL("CREATE TABLE IF NOT EXISTS page_table(pageid NUMBER);");
        db.execSQL("CREATE TABLE IF NOT EXISTS drag_drop_folder_table(id NUMBER);");
        db.execSQL("CREATE TABLE IF NOT EXISTS drawer_edit_table(pname VARCHAR,cname VARCHAR,icon BLOB,label VARCHAR);");
    }

    /**
     * Yields the next signed offset from home in the sequence 1, -1, 2, -2, and so on, skipping
     * offsets that fall past either end of the page list. Example with pageCount 4 and home 3:
     * from 0, +1 would reach index 4, so it recurses with 1 and returns -1; later calls give -2
     * and -3, which visits pages 3, 2, 1, 0. DragException is raised when no further offset
     * exists.
     */
    private static int wrapIndex(int current, int pageCount, int home) {
        // Given current lap size (lap index), calculate size for next lap
        if (current <= 0) {
            // current is 0 or a negative offset, so the next step is the positive offset one
            // larger, e.g. -1 becomes 2.
            int offset = current * -1 + 1;
            if (pageCount > (home + offset)) {
                return offset;
            }
            if (offset >= pageCount) // A freak condition that should theoretically never happen
                throw new DragException();
            // The positive side is out of range, so recursing with this offset moves straight on
            // to its negative counterpart.
            return wrapIndex(offset, pageCount, home);
        } else {
            // A positive offset is mirrored to the negative side at the same distance, e.g. 2
            // becomes -2.
            int delta = current * -1;
            if (delta <= (pageCount * -1)) {
                throw new DragException();
            }
            // The offset would land left of index 0, so recurse to try the next positive offset
            // instead.
            if ((home + delta) < 0) return wrapIndex(delta, pageCount, home);
            return delta;
        }
    }

    // Given a list of pageIds, find a free slot for adding new item
    private static DragItem findFreeSlot(DragItem t, int[] ar) {
        // Grid size comes from preferences, defaulting to 4 columns by 5 rows.
        int width = LauncherState.prefs.getInt("HOMECOLUMNNO", 4);
        int height = LauncherState.prefs.getInt("HOMEROWNO", 5);
        // Pages are tried in the given order and the first fitting position wins, so earlier pages
        // fill up first.
        for (int pageId : ar) {
            List<String> occupied = new ArrayList<>();
            String sql = "SELECT x,y,spanx,spany FROM drag_drop_table WHERE pageid=?1";
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(pageId)});
            // Find occupied grids and store them
            while (cursor.moveToNext()) {
                int startX = cursor.getInt(0);
                int startY = cursor.getInt(1);
                int spanX = cursor.getInt(2);
                int spanY = cursor.getInt(3);
                for (int y = startY; y < startY + spanY; y++) {
                    for (int x = startX; x < startX + spanX; x++) {
                        // Each covered cell is keyed as "x*y". For example, an item at 1,0
                        // spanning 2 by 1 occupies "1*0" and "2*0".
                        occupied.add(x + "*" + y);
                    }
                }
            }
            cursor.close();
            // Try to find a free grid: every cell of the item's span inside the page and unoccupied
            for (int y = 0; y + t.spanY <= height; y++) {
                // With width 4 and spanX 2, x runs 0 to 2, so the span never crosses the right
                // edge. Upper rows are tried first, so the top-left-most fitting origin wins.
                for (int x = 0; x + t.spanX <= width; x++) {
                    boolean free = true;
                    for (int j = y; j < y + t.spanY; j++)
                        for (int i = x; i < x + t.spanX; i++)
                            free &= !occupied.contains(i + "*" + j);
                    if (free) {
                        // Yeah, free space found
                        t.pageId = pageId;
                        t.cellX = x;
                        t.cellY = y;
                        cursor.close();
                        return t;
                    }
                }
            }
        }
        // null means no page in the list has room for this span.
        return null;
    }

    /**
     * Folder ids count down from -100: the smallest stored id, or -99 when the table is empty, is
     * decremented. This keeps them negative, apart from the positive ids nextItemId hands out.
     */
    public static String insertFolder() {
        int id = -99;
        //Get latest icon folder id
        String sql = "SELECT id FROM drag_drop_folder_table ORDER BY id ASC";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToNext()) {
            id = cursor.getInt(0);
        }
        cursor.close();
        //Calculate next folder id
        id = id - 1;
        //Save folder
        sql = "INSERT INTO drag_drop_folder_table VALUES(" + id + ");";
        db.execSQL(sql);
        // Returned as text, e.g. "-100" for the first folder.
        return String.valueOf(id);
    }

    public static void deleteItemById(int id) {
        String sql = "DELETE FROM drag_drop_table WHERE id=" + id;
        db.execSQL(sql);
    }

    /**
     * Both ids should exist as rows, and no real page may use -10. Parking the first row at -10
     * stops the second update from also catching it, which would merge both rows into one id.
     */
    public static void swapPages(int pageid1, int pageid2) {
        db.execSQL("UPDATE page_table SET pageid=-10 WHERE pageid=" + pageid1);
        db.execSQL("UPDATE page_table SET pageid=" + pageid1 + " WHERE pageid=" + pageid2);
        db.execSQL("UPDATE page_table SET pageid=" + pageid2 + " WHERE pageid=-10");

    }

    /**
     * Skips null and unsaved (id 0) items. newPageId must be a decimal integer, or Integer.valueOf
     * throws NumberFormatException.
     */
    public static void setItemPage(DragItem d, String newPageId) {
        if (d == null)
            return;
        if (d.id == 0)
            return;
        d.pageId = Integer.valueOf(newPageId);
        updateItem(d);
    }

    /**
     * Stored per package under "DIY" plus the package name; isDiyEnabled reads the same key and
     * defaults to false.
     */
    public static void setDiyEnabled(String packageName, boolean value) {
        LauncherState.prefs.edit().putBoolean("DIY" + packageName, value).apply();
    }

    public static boolean isDiyEnabled(String packageName) {
        return LauncherState.prefs.getBoolean("DIY" + packageName, false);
    }

    /**
     * A new page id is one more than the largest stored id, so an empty table gives 0 and pages 0,
     * 1, 2 give 3. Deleted ids below the maximum are not reused.
     */
    public static int insertPage() {
        // Get latest page id
        String sql = "SELECT pageid FROM page_table ORDER BY pageid DESC";

        Cursor cursor = db.rawQuery(sql, null);
        int id = -1;
        if (cursor.moveToNext()) {
            id = cursor.getInt(0);
        }
        cursor.close();
        // Calculate new id and save
        id = id + 1;
        sql = "INSERT INTO page_table VALUES(" + id + ");";
        db.execSQL(sql);
        return id;
    }

    /**
     * Acts as an upsert. An id of 0 marks a new item, which gets the next free id; a nonzero id
     * has its old row deleted and rewritten with all current fields. Returns the id, or 0 for
     * null.
     */
    public static int saveItem(DragItem d) {
        if (d == null)
            return 0;
        if (d.id == 0) {
            // new item
            d.id = nextItemId();
        } else {
            //delete existing item
            db.execSQL("DELETE FROM drag_drop_table WHERE id=" + d.id);
        }
        ContentValues cv = new ContentValues();
        cv.put("id", d.id);
        cv.put("pageid", d.pageId);
        cv.put("x", d.cellX);
        cv.put("y", d.cellY);
        cv.put("spanx", d.spanX);
        cv.put("spany", d.spanY);
        cv.put("pname", d.packageName);
        cv.put("cname", d.className);
        cv.put("label", d.label);
        cv.put("current_icon", d.customIcon);
        cv.put("icon", d.fallbackIcon);
        cv.put("intent", d.intentUri);
        cv.put("wiid", d.widgetId);
        db.insert("drag_drop_table", null, cv);
        return d.id;
    }

    /**
     * Items go first so none remain pointing at the removed page id. Other page ids are not
     * renumbered.
     */
    public static void deletePage(int id) {
        //Delete items in the list
        String sql = "DELETE FROM drag_drop_table WHERE pageid=" + id;
        db.execSQL(sql);
        // Delete page entry
        sql = "DELETE FROM page_table WHERE pageid=" + id;
        db.execSQL(sql);
    }

    public static void deleteItemsByPackage(String packageName) {
        // The package name is passed as a bound argument, so no quoting is needed.
        db.delete("drag_drop_table", "pname=?", new String[]{packageName});
    }

    public static void deleteItem(DragItem t) {
        DragDropDatabase.deleteItemById(t.id);
    }

    /**
     * Returns page ids with the home page first, then alternating right and left of it by position
     * in the query result. MAINHOMEPAGE is an index into that result, not a page id, and must
     * point at an existing row. Example: ids [0,1,2,3] with home 1 give 1, 2, 0, 3.
     */
    private static int[] loadPageOrder() {
        Cursor c = queryPageTable();
        int[] ar = new int[c.getCount()];
        int i = 0;
        while (c.moveToNext()) {
            ar[i] = c.getInt(0);
            i++;
        }
        c.close();
        int home = LauncherState.prefs.getInt("MAINHOMEPAGE", 0);

        int[] finalOrder = new int[ar.length];
        int lap = 0;
        finalOrder[0] = ar[home];
        for (int j = 1; j < ar.length; j++) {
            // lap carries the previous offset, so each call advances one step outward.
            lap = wrapIndex(lap, ar.length, home);
            finalOrder[j] = ar[home + lap];
        }
        return finalOrder;
    }

    public static void closeDatabase() {
        if (db != null)
            db.close();
    }

    /**
     * Unlike saveItem, this only rewrites an existing row; an item whose row is gone leaves the
     * table unchanged.
     */
    public static void updateItem(DragItem d) {
        if (d == null)
            return;
        if (d.id == 0)
            return;
        ContentValues cv = new ContentValues();
        cv.put("id", d.id);
        cv.put("pageid", d.pageId);
        cv.put("x", d.cellX);
        cv.put("y", d.cellY);
        cv.put("spanx", d.spanX);
        cv.put("spany", d.spanY);
        cv.put("pname", d.packageName);
        cv.put("cname", d.className);
        cv.put("label", d.label);
        cv.put("current_icon", d.customIcon);
        cv.put("icon", d.fallbackIcon);
        cv.put("intent", d.intentUri);
        cv.put("wiid", d.widgetId);
        db.update("drag_drop_table", cv, "id=?", new String[]{String.valueOf(d.id)});
    }

    public static int getPageCount() {
        Cursor c = queryPageTable();
        int count = c.getCount();
        c.close();
        return count;
    }

    /**
     * Largest stored id plus one, so ids start at 1 on an empty table and 0 stays free to mean
     * unsaved.
     */
    private static int nextItemId() {
        int id = 0;
        String sql = "SELECT id FROM drag_drop_table ORDER BY id DESC";
        Cursor c = db.rawQuery(sql, null);
        if (c.moveToNext()) {
            id = c.getInt(0);
        }
        c.close();
        id++;
        return id;
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public static Cursor queryPageTable() {
        return db.rawQuery("SELECT * FROM page_table", null);
    }

    public static SQLiteDatabase getDatabase() {
        return db;
    }

    /**
     * Tries existing pages in home-first order, then one new page if fewer than 10 pages exist;
     * null means no room was found. The item is saved only when a slot is found. Any exception,
     * including DragException from the page ordering, is logged and also yields null.
     */
    public DragItem placeItem(DragItem t) {
        try {
            int[] ar = loadPageOrder();
            DragItem result = findFreeSlot(t, ar);
            if (result != null) {
                // free space found
                saveItem(result);
                return result;
            } else {
                // no free space
                // Create a new page
                if (ar.length < 10) {
                    // Add and verify that there's some free space now
                    // Had to use an int array
                    result = findFreeSlot(t, new int[]{insertPage()});
                    if (result != null) {
                        saveItem(result);
                        return result;
                    }
                }
            }
            return null; // no space found
        } catch (Exception e) {
            ErrorLogger.logException(e);
            return null;
        }
    }
}
