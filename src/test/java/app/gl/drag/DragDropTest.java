package app.gl.drag;

import static app.gl.launcher.HomeActivityTest.addPages;
import static app.gl.launcher.HomeActivityTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.gl.launcher.HomeActivity;
import app.gl.launcher.HomeActivityTest;
import app.gl.launcher.LauncherState;
import app.gl.launcher.R;
import g.app.gl.al.homescreen.ItemMoveListener;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DragDropTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        LauncherState.initPreferences(context);
        LauncherState.prefs.edit().clear().commit();
    }

    private static DragItem item(int id, String className, int x, int y, int spanX, int spanY) {
        DragItem item = new DragItem();
        item.id = id;
        item.className = className;
        item.packageName = "com.example." + id;
        item.cellX = item.homeX = item.lastX = x;
        item.cellY = item.homeY = item.lastY = y;
        item.spanX = spanX;
        item.spanY = spanY;
        return item;
    }

    // ---- the jobs, from HomeActivity with a few installed apps

    private static final String[] APPS = {"com.example.mail", "com.example.notes", "com.example.clock", "com.example.camera"};
    /** Where pick holds the item: 10 px in from its corner. */
    private static final float[] GRIP = {10, 10};

    private ActivityController<HomeActivity> startHome() {
        for (String pkg : APPS) HomeActivityTest.installApp(pkg, pkg.substring(12));
        return HomeActivityTest.buildHome();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static int[] screen(View view) {
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        return loc;
    }

    /** Long-presses the home or dock item 10 px in from its corner, as HomeGridLayout reports it. */
    private static void pick(HomeActivity home, DragItem item) {
        int[] at = screen(item.view);
        touch(home, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10);
        item.view.performLongClick();
        idle(50);
    }

    /**
     * Opens the drawer and long-presses the app low in its cell (the selection bar then shows and
     * pushes the cell down); the dragged copy keeps that grip.
     */
    private static float[] pickInDrawer(HomeActivity home, String pkg) {
        home.openDrawer();
        idle(500);
        CustomViewPager drawer = home.findViewById(R.id.drawer_pager);
        GridView grid = (GridView) ((CustomViewPager.PageAdapter) drawer.getAdapter()).getPages().get(0);
        View cell = grid.getChildAt(HomeActivityTest.names(grid).indexOf(pkg.substring(12)));
        int[] at = screen(cell);
        touch(home, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 60);
        idle(1000);
        return new float[]{10, 60};
    }

    /** Moves the finger so the dragged copy's corner lands 5 px into the cell, then lets go. */
    private static void dropAt(HomeActivity home, View layout, int cellX, int cellY, float[] grip) {
        int[] at = screen(layout);
        float x = at[0] + cellX * 70 + 5 + grip[0], y = at[1] + cellY * 70 + 5 + grip[1];
        touch(home, MotionEvent.ACTION_MOVE, x, y);
        touch(home, MotionEvent.ACTION_UP, x, y);
    }

    /** Lets go on a strip of the row just above the dock: 0 remove, 1 uninstall, 2 edit. */
    private static void dropOnStrip(HomeActivity home, int strip) {
        View dock = home.findViewById(R.id.dock_host);
        float x = dock.getWidth() * (2 * strip + 1) / 6f, y = screen(dock)[1] - 5;
        touch(home, MotionEvent.ACTION_MOVE, x, y);
        touch(home, MotionEvent.ACTION_UP, x, y);
    }

    private static HomeGridLayout page(HomeActivity home, int index) {
        CustomViewPager pager = home.findViewById(R.id.home_pager);
        return (HomeGridLayout) ((CustomViewPager.PageAdapter) pager.getAdapter()).getPages().get(index);
    }

    private static DragItem shown(ViewGroup layout, String pkg) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            Object tag = layout.getChildAt(i).getTag();
            if (tag instanceof DragItem && pkg.equals(((DragItem) tag).packageName)) return (DragItem) tag;
        }
        return null;
    }

    private static String row(String pkg) {
        Cursor c = DragDropDatabase.getDatabase().rawQuery("SELECT pageid,x,y FROM drag_drop_table WHERE pname=?", new String[]{pkg});
        String row = c.moveToNext() ? c.getInt(0) + ":" + c.getInt(1) + "," + c.getInt(2) : null;
        c.close();
        return row;
    }

    private static void placed(String pkg, int pageId, int x, int y) {
        HomeActivityTest.placeOnHome(new ComponentName(pkg, pkg + ".Main"), pageId, x, y);
    }

    @Test
    public void appsDraggedFromTheDrawerLandInTheCellOrDockColumnDroppedOnAndStayAfterRecreate() {
        int[] ids = addPages(1);
        placed("com.example.notes", HomeActivity.DOCK_PAGE_ID, 0, 0);
        placed("com.example.clock", HomeActivity.DOCK_PAGE_ID, 1, 0);
        ActivityController<HomeActivity> controller = startHome();
        HomeActivity home = controller.get();
        // Lock home: nothing is dragged onto home.
        LauncherState.prefs.edit().putBoolean("HOMELOCKED", true).commit();
        dropAt(home, page(home, 0), 1, 0, pickInDrawer(home, "com.example.mail"));
        assertNull(row("com.example.mail"));
        home.onBackPressed();
        LauncherState.prefs.edit().putBoolean("HOMELOCKED", false).commit();

        dropAt(home, page(home, 0), 1, 0, pickInDrawer(home, "com.example.mail"));
        assertEquals(ids[0] + ":1,0", row("com.example.mail"));
        assertFalse(home.isDrawerOpen());

        // On the dock the covered item shifts to the nearest free column.
        dropAt(home, ((ViewGroup) home.findViewById(R.id.dock_host)).getChildAt(0), 1, 0, pickInDrawer(home, "com.example.camera"));
        assertEquals(HomeActivity.DOCK_PAGE_ID + ":1,0", row("com.example.camera"));
        assertEquals(HomeActivity.DOCK_PAGE_ID + ":2,0", row("com.example.clock"));
        assertEquals(HomeActivity.DOCK_PAGE_ID + ":0,0", row("com.example.notes"));

        controller.pause().stop().destroy();
        assertEquals(1, shown(page(HomeActivityTest.startHome(), 0), "com.example.mail").cellX);
    }

    @Test
    public void itemDraggedPastTheLastPageMakesANewPageAndThenGoesOntoTheDock() {
        int[] ids = addPages(1);
        placed("com.example.notes", ids[0], 1, 1);
        HomeActivity home = startHome().get();
        DragItem notes = shown(page(home, 0), "com.example.notes");

        pick(home, notes);
        View root = home.findViewById(R.id.home_root);
        touch(home, MotionEvent.ACTION_MOVE, root.getWidth() - 2, 200);
        idle(1500);
        dropAt(home, page(home, 1), 3, 1, GRIP);
        int newPage = (Integer) page(home, 1).getTag();
        assertEquals(newPage + ":3,1", row("com.example.notes"));
        assertEquals(2, DragDropDatabase.getPageCount());
        assertEquals(2, ((ViewGroup) home.findViewById(R.id.page_indicator)).getChildCount());

        pick(home, shown(page(home, 1), "com.example.notes"));
        View dock = (View) home.findViewById(R.id.dock_host);
        dropAt(home, ((ViewGroup) dock).getChildAt(0), 2, 0, GRIP);
        assertEquals(HomeActivity.DOCK_PAGE_ID + ":2,0", row("com.example.notes"));
        assertNull(shown(page(home, 1), "com.example.notes"));
    }

    @Test
    public void appDroppedOnAnotherMakesAFolderThatOpensAndLaunches() {
        int[] ids = addPages(1);
        placed("com.example.mail", ids[0], 0, 3);
        placed("com.example.clock", ids[0], 1, 3);
        HomeActivity home = startHome().get();

        pick(home, shown(page(home, 0), "com.example.mail"));
        int[] at = screen(page(home, 0));
        touch(home, MotionEvent.ACTION_MOVE, at[0] + 105, at[1] + 3 * 70 + 35);
        touch(home, MotionEvent.ACTION_UP, at[0] + 105, at[1] + 3 * 70 + 35);

        Cursor c = DragDropDatabase.getDatabase().rawQuery("SELECT id FROM drag_drop_folder_table", null);
        assertTrue(c.moveToNext());
        String folderId = c.getString(0);
        c.close();
        assertEquals(folderId + ":0,0", row("com.example.clock"));
        assertEquals(folderId + ":1,0", row("com.example.mail"));
        DragItem folder = shown(page(home, 0), folderId);
        assertEquals(DragController.FOLDER, folder.className);

        LauncherState.prefs.edit().putInt("FOLDERCLNNO", 5).putInt("FOLDERIMGHEIGHT", 40).commit();
        folder.view.performClick();
        GridLayout items = home.findViewById(R.id.home_folder_items);
        assertEquals(2, items.getChildCount());
        assertEquals(5, items.getColumnCount());
        assertEquals(40, items.getChildAt(0).findViewById(R.id.item_app_icon_count_holder).getLayoutParams().width);
        items.getChildAt(0).performClick();
        assertEquals("com.example.clock", shadowOf(home).getNextStartedActivity().getComponent().getPackageName());
        assertNull(home.findViewById(R.id.home_folder_items));
    }

    @Test
    public void appDroppedOnTheEdgeOfAnotherOnItsPageSwapsWithIt() {
        int[] ids = addPages(1);
        placed("com.example.mail", ids[0], 0, 2);
        placed("com.example.clock", ids[0], 1, 2);
        HomeActivity home = startHome().get();

        pick(home, shown(page(home, 0), "com.example.mail"));
        int[] at = screen(page(home, 0));
        touch(home, MotionEvent.ACTION_MOVE, at[0] + 75, at[1] + 2 * 70 + 35);
        touch(home, MotionEvent.ACTION_UP, at[0] + 75, at[1] + 2 * 70 + 35);

        assertEquals(ids[0] + ":1,2", row("com.example.mail"));
        assertEquals(ids[0] + ":0,2", row("com.example.clock"));
    }

    @Test
    public void itemDroppedOnATopCellLandsThereOnRemoveLeavesDragDropTableAndOnUninstallOpensTheSystemUninstall() {
        int[] ids = addPages(1);
        placed("com.example.mail", ids[0], 2, 2);
        placed("com.example.clock", ids[0], 1, 3);
        HomeActivity home = startHome().get();

        pick(home, shown(page(home, 0), "com.example.mail"));
        dropAt(home, page(home, 0), 1, 0, GRIP);
        assertEquals(ids[0] + ":1,0", row("com.example.mail"));

        pick(home, shown(page(home, 0), "com.example.mail"));
        dropOnStrip(home, 0);
        assertNull(row("com.example.mail"));
        assertNull(shown(page(home, 0), "com.example.mail"));

        // On uninstall the item itself stays.
        pick(home, shown(page(home, 0), "com.example.clock"));
        dropOnStrip(home, 1);
        Intent uninstall = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.clock", uninstall.getDataString());
        assertEquals(ids[0] + ":1,3", row("com.example.clock"));

        // Lock home: a long press drags nothing, so nothing is removed.
        LauncherState.prefs.edit().putBoolean("HOMELOCKED", true).commit();
        pick(home, shown(page(home, 0), "com.example.clock"));
        dropOnStrip(home, 0);
        assertEquals(ids[0] + ":1,3", row("com.example.clock"));
    }

    @Test
    public void pagesEditorAddsReordersDeletesAndPicksTheMainPage() {
        int[] ids = addPages(2);
        placed("com.example.mail", ids[1], 0, 0);
        HomeActivity home = startHome().get();
        touch(home, MotionEvent.ACTION_DOWN, 300, 300);
        ((g.app.gl.al.views.MainHomeHolder) home.findViewById(R.id.home_holder)).onLongPress();
        touch(home, MotionEvent.ACTION_UP, 300, 300);
        home.findViewById(R.id.home_menu_pages).performClick();
        idle(500);
        RecyclerView list = home.findViewById(R.id.home_screens);
        assertEquals(3, list.getAdapter().getItemCount());

        thumb(list, 2).findViewById(R.id.home_screen_item_page).performClick();
        idle(100);
        ((ItemMoveListener) list.getAdapter()).onItemMove(1, 0);
        idle(100);
        thumb(list, 2).findViewById(R.id.home_screen_item_delete).performClick();
        idle(100);
        thumb(list, 0).findViewById(R.id.home_screen_item_page).performClick();
        home.onBackPressed();
        idle(500);

        assertEquals(2, DragDropDatabase.getPageCount());
        assertEquals(0, LauncherState.prefs.getInt("MAINHOMEPAGE", -1));
        assertEquals(ids[1], (int) (Integer) page(home, 0).getTag());
        assertNotNull(shown(page(home, 0), "com.example.mail"));
        assertEquals(ids[0], (int) (Integer) page(home, 1).getTag());
    }

    private static View thumb(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    // ---- placement and swap rules

    @Test
    public void canDropAtChecksGridBoundsAndOtherItemsButNotTheDraggedOne() {
        DragController controller = new DragController(context, null);
        DragItem widget = item(1, "!w", 0, 0, 2, 2);
        controller.addItem(widget, false, 0);

        assertFalse(controller.canDropAt(1, 1, 1, 1));
        assertTrue(controller.canDropAt(2, 0, 2, 2));
        assertFalse(controller.canDropAt(3, 0, 2, 1));
        assertFalse(controller.canDropAt(0, 4, 1, 2));

        controller.beginDrag(widget);
        assertTrue(controller.canDropAt(1, 1, 1, 1));
    }

    @Test
    public void findSlotGivesTheFirstFreeCellAndMinusOneOnAFullPage() {
        DragController controller = new DragController(context, null);
        int id = 1;
        for (int y = 0; y < 5; y++) {
            for (int x = 0; x < 4; x++) {
                controller.addItem(item(id++, "a.B", x, y, 1, 1), false, 0);
            }
        }
        assertEquals(-1, controller.findSlot(0));
        controller.removeItem(controller.getItems(0).get(6), false, 0);
        assertEquals(6, controller.findSlot(0));
        assertEquals(0, controller.findSlot(1));
    }

    @Test
    public void placeItemPutsAWideItemWhereItsWholeSpanIsFree() {
        int[] ids = addPages(1);
        placed("com.example.mail", ids[0], 1, 0);
        DragItem wide = item(0, "a.Wide", 0, 0, 2, 2);
        assertSame(wide, new DragDropDatabase(context).placeItem(wide));
        assertEquals(ids[0] + ":2,0", row("com.example.0"));
    }

    private DockView dockWith(DragItem... items) {
        DragDropLayout layout = new DragDropLayout(context);
        DockView dock = new DockView(layout);
        for (DragItem item : items) {
            item.view = new View(context);
            layout.addView(item.view, new RelativeLayout.LayoutParams(10, 10));
            dock.addEntry(item);
        }
        return dock;
    }

    @Test
    public void dockRefusesWhenNoColumnIsFreeAndOffersAFolderInTheCellMiddle() {
        LauncherState.prefs.edit().putInt("DOCKITEMSNO", 2).commit();
        DragItem a = item(1, "a.A", 0, 0, 1, 1);
        DragItem b = item(2, "a.B", 1, 0, 1, 1);
        DockView dock = dockWith(a, b);
        dock.startDrag(item(0, "a.New", 0, 0, 1, 1));

        dock.dragTo(1, false);
        assertFalse(dock.tryDrop(1));
        dock.cancelDrag();
        assertEquals(1, b.homeX);

        dock.dragTo(1, true);
        assertFalse(dock.tryDrop(1));
        assertSame(b, dock.getFolderTarget());
    }
}
