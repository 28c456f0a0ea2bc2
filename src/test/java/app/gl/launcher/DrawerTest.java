package app.gl.launcher;

import static app.gl.launcher.HomeActivityTest.installApp;
import static app.gl.launcher.HomeActivityTest.startHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.gl.drag.CustomViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Before
    public void setUp() {
        // each test is a fresh process: the receivers register again
        ReceiverRegistrar.initialized = false;
        LauncherState.badgeCountReceiver = null;
        LauncherState.initPreferences(RuntimeEnvironment.getApplication());
        // the scrolling style: every app in R.id.grid
        LauncherState.prefs.edit().putInt("VIEWSTYLE", 1).commit();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> names(AdapterView<?> grid) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = (ListAdapter) grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            out.add(((DrawerItem) adapter.getItem(i)).displayName);
        }
        return out;
    }

    private static int indexOf(GridView grid, String name) {
        return names(grid).indexOf(name);
    }

    /** A finger put down at (x, fromY) and moved to toY in steps, then lifted. */
    private static void drag(View target, float x, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            target.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10, 0));
        }
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, toY, 0));
        idle();
    }

    private static GridView findGrid(View view) {
        if (view instanceof GridView) return (GridView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GridView grid = findGrid(((ViewGroup) view).getChildAt(i));
                if (grid != null) return grid;
            }
        }
        return null;
    }

    private static void longPress(GridView grid, int position) {
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, position);
    }

    @Test
    public void drawerListsTheLaunchableAppsByName() {
        installApp("com.example.notes", "Notes");
        installApp("com.example.camera", "camera");
        installApp("com.example.mail", "Mail");
        HomeActivity home = startHome();

        assertEquals(Arrays.asList("camera", "Mail", "Notes"), names(home.findViewById(R.id.grid)));
    }

    @Test
    public void tapInTheDrawerStartsTheApp() {
        installApp("com.example.notes", "Notes");
        ComponentName mail = installApp("com.example.mail", "Mail");
        HomeActivity home = startHome();
        home.openDrawer();
        idle();

        GridView grid = home.findViewById(R.id.grid);
        grid.performItemClick(null, indexOf(grid, "Mail"), 0);

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(mail, started.getComponent());
    }

    @Test
    public void dragUpOnTheDockOpensAndDragDownClosesTheDrawer() {
        HomeActivity home = startHome();
        View dock = home.findViewById(R.id.dock_host);
        View drawer = home.findViewById(R.id.drawer_holder);
        int height = drawer.getHeight();

        drag(dock, 100, height - 20, height / 4f);
        assertTrue(home.isDrawerOpen());
        assertEquals(View.VISIBLE, drawer.getVisibility());
        assertEquals(0f, drawer.getTranslationY(), 0f);
        assertEquals(1f, drawer.getAlpha(), 0f);

        drag(drawer, 100, 50, height * 3 / 4f);
        assertFalse(home.isDrawerOpen());
    }

    @Test
    public void swipeDownDoesNotCloseWhenTheSettingIsOff() {
        LauncherState.prefs.edit().putBoolean("SWIPEDOWNTOCLOSEDRWER", false).commit();
        HomeActivity home = startHome();
        home.openDrawer();
        idle();
        View drawer = home.findViewById(R.id.drawer_holder);

        drag(drawer, 100, 50, drawer.getHeight() * 3 / 4f);
        assertTrue(home.isDrawerOpen());
    }

    @Test
    public void swipeUpOnHomeOpensTheDrawer() {
        HomeActivity home = startHome();
        View holder = home.findViewById(R.id.home_holder);
        int height = holder.getHeight();

        drag(holder, 100, height - 40, 40);
        assertTrue(home.isDrawerOpen());
    }

    @Test
    public void longPressThenMoveDragsTheAppOntoTheHomePage() {
        installApp("com.example.mail", "Mail");
        HomeActivity home = startHome();
        home.openDrawer();
        idle();
        GridView grid = home.findViewById(R.id.grid);
        View cell = grid.getChildAt(0);
        int[] at = new int[2];
        cell.getLocationOnScreen(at);
        float x = at[0] + cell.getWidth() / 2f, y = at[1] + cell.getHeight() / 2f;

        long t = SystemClock.uptimeMillis();
        home.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell, 0, 0);
        for (int i = 1; i <= 10; i++) {
            home.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + 20 * i, 0));
        }
        home.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y + 200, 0));
        idle();

        assertFalse(home.isDrawerOpen());
        android.database.Cursor c = app.gl.drag.DragDropDatabase.getDatabase()
                .rawQuery("SELECT pname FROM drag_drop_table", null);
        assertTrue(c.moveToFirst());
        assertEquals("com.example.mail", c.getString(0));
        c.close();
    }

    @Test
    public void backClosesTheOpenDrawer() {
        HomeActivity home = startHome();
        home.openDrawer();
        idle();
        assertTrue(home.isDrawerOpen());

        home.onBackPressed();
        idle();
        assertFalse(home.isDrawerOpen());
    }

    @Test
    public void pagedStyleSplitsTheAppsIntoPagesTurnedWithTheChosenAnimation() {
        LauncherState.prefs.edit().putInt("VIEWSTYLE", 0).putInt("PAGEANIM", 2)
                .putInt("COLUMNNO", 2).putInt("ROWNO", 2).commit();
        for (String name : new String[]{"A", "B", "C", "D", "E"}) installApp("com.example." + name.toLowerCase(), name);
        HomeActivity home = startHome();
        home.openDrawer();
        idle();

        CustomViewPager pager = home.findViewById(R.id.drawer_pager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(2, pager.getAdapter().getCount());
        View first = pager.getChildAt(0);
        assertEquals(Arrays.asList("A", "B", "C", "D"), names((GridView) first));

        pager.setCurrentItem(1, false);
        idle();
        // the cube turn hides the page that went out to the left
        assertEquals(View.INVISIBLE, first.getVisibility());
    }

    @Test
    public void aFolderMadeFromTheSelectionShowsItsAppsAndLaunchesFromThem() {
        installApp("com.example.notes", "Notes");
        ComponentName mail = installApp("com.example.mail", "Mail");
        installApp("com.example.zoo", "Zoo");
        HomeActivity home = startHome();
        GridView grid = home.findViewById(R.id.grid);

        longPress(grid, indexOf(grid, "Mail"));
        grid.performItemClick(null, indexOf(grid, "Notes"), 0);
        assertEquals(View.VISIBLE, home.findViewById(R.id.dragop).getVisibility());
        home.findViewById(R.id.dragop_folder).performClick();

        assertEquals(Arrays.asList(RuntimeEnvironment.getApplication().getString(R.string.folder), "Zoo"), names(grid));
        assertEquals(View.GONE, home.findViewById(R.id.dragop).getVisibility());

        grid.performItemClick(null, 0, 0);
        assertNotNull(home.getFolderDialog());
        GridView folder = findGrid(home.getFolderDialog().getWindow().getDecorView());
        assertEquals(Arrays.asList("Mail", "Notes"), names(folder));
        folder.performItemClick(null, 0, 0);
        assertEquals(mail, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());
    }

    @Test
    public void hideHandsTheSelectedAppsToHidden() {
        installApp("com.example.mail", "Mail");
        HomeActivity home = startHome();
        GridView grid = home.findViewById(R.id.grid);

        longPress(grid, 0);
        home.findViewById(R.id.dragop_hide).performClick();

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Hidden.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("TOHIDE", false));
        assertEquals("com.example.mail", LauncherState.folderItems.get(0).number);
    }

    @Test
    public void aPostedNotificationCountShowsOnTheAppsIcon() {
        installApp("com.example.mail", "Mail");
        HomeActivity home = startHome();
        home.openDrawer();
        idle();

        Intent posted = new Intent("g.app.gl.al.NOTIFICATION_COUNT").putExtra("package", "com.example.mail");
        RuntimeEnvironment.getApplication().sendBroadcast(posted);
        RuntimeEnvironment.getApplication().sendBroadcast(posted);
        idle();

        GridView grid = home.findViewById(R.id.grid);
        TextView badge = grid.getChildAt(0).findViewById(R.id.item_app_count);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());
    }

    @Test
    public void badgeCountUpdateSetsTheCountUnlessCountingIsOff() {
        installApp("com.example.mail", "Mail");
        installApp("com.example.notes", "Notes");
        LauncherState.prefs.edit().putBoolean("UNREADCOUNT_com.example.notes", false).commit();
        HomeActivity home = startHome();
        home.openDrawer();
        idle();

        for (String pkg : new String[]{"com.example.mail", "com.example.notes"}) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.BADGE_COUNT_UPDATE")
                    .putExtra("badge_count", 7).putExtra("badge_count_package_name", pkg));
        }
        idle();

        GridView grid = home.findViewById(R.id.grid);
        assertEquals(7, UnreadCountPrefs.getUnreadCount("com.example.notes"));
        TextView mailBadge = grid.getChildAt(0).findViewById(R.id.item_app_count);
        TextView notesBadge = grid.getChildAt(1).findViewById(R.id.item_app_count);
        assertEquals("7", mailBadge.getText().toString());
        assertEquals(View.GONE, notesBadge.getVisibility());
    }

    @Test
    public void installingAndRemovingAPackageUpdatesTheDrawer() {
        installApp("com.example.mail", "Mail");
        HomeActivity home = startHome();
        GridView grid = home.findViewById(R.id.grid);

        ComponentName news = installApp("com.example.news", "News");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.news")));
        idle();
        assertEquals(Arrays.asList("Mail", "News"), names(grid));

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeActivity(news);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, Uri.parse("package:com.example.news")));
        idle();
        assertEquals(Arrays.asList("Mail"), names(grid));
    }
}
