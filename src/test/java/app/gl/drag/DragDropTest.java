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

    private static final String[] APPS = {"com.example.mail", "com.example.notes", "com.example.clock"};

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

    /** Moves the finger so the dragged copy's corner lands 5 px into the cell, then lets go. */
    private static void dropAt(HomeActivity home, View layout, int cellX, int cellY) {
        int[] at = screen(layout);
        float x = at[0] + cellX * 70 + 15, y = at[1] + cellY * 70 + 15;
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
    public void appDraggedFromTheDrawerLandsOnHomeAndStaysAfterRecreate() {
        ActivityController<HomeActivity> controller = startHome();
        HomeActivity home = controller.get();
        CustomViewPager drawer = home.findViewById(R.id.drawer_pager);
        GridView grid = (GridView) ((CustomViewPager.PageAdapter) drawer.getAdapter()).getPages().get(0);
        View cell = grid.getChildAt(0);
        String pkg = ((app.gl.launcher.DrawerItem) grid.getItemAtPosition(0)).number;
        int[] at = screen(cell);
        touch(home, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10);
        AdapterView.OnItemLongClickListener longClick = grid.getOnItemLongClickListener();
        assertTrue(longClick.onItemLongClick(grid, cell, 0, 0));

        dropAt(home, page(home, 0), 2, 2);

        int pageId = (Integer) page(home, 0).getTag();
        assertEquals(pageId + ":2,2", row(pkg));
        controller.pause().stop().destroy();
        DragItem shown = shown(page(HomeActivityTest.startHome(), 0), pkg);
        assertNotNull(shown);
        assertEquals(2, shown.cellY);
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
        dropAt(home, page(home, 1), 3, 1);
        int newPage = (Integer) page(home, 1).getTag();
        assertEquals(newPage + ":3,1", row("com.example.notes"));
        assertEquals(2, DragDropDatabase.getPageCount());
        assertEquals(2, ((ViewGroup) home.findViewById(R.id.page_indicator)).getChildCount());

        pick(home, shown(page(home, 1), "com.example.notes"));
        View dock = (View) home.findViewById(R.id.dock_host);
        dropAt(home, ((ViewGroup) dock).getChildAt(0), 2, 0);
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
    public void itemDroppedOnRemoveLeavesDragDropTableAndOnUninstallOpensTheSystemUninstall() {
        int[] ids = addPages(1);
        placed("com.example.mail", ids[0], 2, 2);
        placed("com.example.clock", ids[0], 1, 3);
        HomeActivity home = startHome().get();

        pick(home, shown(page(home, 0), "com.example.mail"));
        touch(home, MotionEvent.ACTION_MOVE, 5, 5);
        touch(home, MotionEvent.ACTION_UP, 5, 5);

        assertNull(row("com.example.mail"));
        assertNull(shown(page(home, 0), "com.example.mail"));

        // The uninstall target is the right half of the top row; the item itself stays.
        pick(home, shown(page(home, 0), "com.example.clock"));
        float x = home.findViewById(R.id.home_root).getWidth() * 3 / 4f;
        touch(home, MotionEvent.ACTION_MOVE, x, 5);
        touch(home, MotionEvent.ACTION_UP, x, 5);

        Intent uninstall = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.clock", uninstall.getDataString());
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
    public void dockShiftsTheCoveredItemToTheNearestFreeColumn() {
        DragItem a = item(1, "a.A", 0, 0, 1, 1);
        DragItem b = item(2, "a.B", 1, 0, 1, 1);
        DragItem c = item(3, "a.C", 2, 0, 1, 1);
        DockView dock = dockWith(a, b, c);
        dock.startDrag(item(0, "a.New", 0, 0, 1, 1));

        dock.dragTo(1, false);
        assertTrue(dock.tryDrop(1));
        dock.commitShifts();

        assertEquals(0, a.cellX);
        assertEquals(3, b.cellX);
        assertEquals(2, c.cellX);
        assertNull(dock.getFolderTarget());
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
