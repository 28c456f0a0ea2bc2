package app.gl.launcher;

import static app.gl.launcher.HomeActivityTest.addPages;
import static app.gl.launcher.HomeActivityTest.find;
import static app.gl.launcher.HomeActivityTest.installApp;
import static app.gl.launcher.HomeActivityTest.longPress;
import static app.gl.launcher.HomeActivityTest.names;
import static app.gl.launcher.HomeActivityTest.placeOnHome;
import static app.gl.launcher.HomeActivityTest.startHome;
import static app.gl.launcher.HomeActivityTest.swipe;
import static app.gl.launcher.HomeActivityTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.util.Arrays;

import app.gl.drag.CustomViewPager;
import app.gl.drag.DragItem;
import g.app.gl.al.notification.NotificationListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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

    /** A finger put down at (x, fromY) and moved to toY in ten steps, then lifted. */
    private static void drag(View target, float x, float fromY, float toY) {
        float[][] path = new float[12][];
        for (int i = 0; i < 12; i++) path[i] = new float[]{x, fromY + (toY - fromY) * Math.min(i, 10) / 10};
        swipe(target, path);
    }

    @Test
    public void drawerListsTheLaunchableAppsByNameAndATapStartsOne() {
        installApp("com.example.notes", "Notes");
        installApp("com.example.camera", "camera");
        ComponentName mail = installApp("com.example.mail", "Mail");
        HomeActivity home = startHome();
        home.openDrawer();
        idle();

        GridView grid = home.findViewById(R.id.grid);
        assertEquals(Arrays.asList("camera", "Mail", "Notes"), names(grid));
        grid.performItemClick(null, names(grid).indexOf("Mail"), 0);

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(mail, started.getComponent());
    }

    @Test
    public void dragUpOnTheDockOpensAndDragDownClosesTheDrawer() {
        addPages(0);
        placeOnHome(installApp("com.example.mail", "Mail"), HomeActivity.DOCK_PAGE_ID, 0, 0);
        HomeActivity home = startHome();
        View dock = home.findViewById(R.id.dock_host);
        View drawer = home.findViewById(R.id.drawer_holder);
        int height = drawer.getHeight();

        // a short drag up that starts on a dock app is the drawer's, not a tap on the app
        View mail = find(dock, v -> v.getTag() instanceof DragItem);
        int[] at = new int[2], dockAt = new int[2];
        mail.getLocationOnScreen(at);
        dock.getLocationOnScreen(dockAt);
        float y = at[1] - dockAt[1] + mail.getHeight() / 2f;
        drag(dock, at[0] - dockAt[0] + mail.getWidth() / 2f, y, y - 10);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        drag(dock, 100, height - 20, height / 4f);
        assertTrue(home.isDrawerOpen());
        assertEquals(View.VISIBLE, drawer.getVisibility());
        assertEquals(0f, drawer.getTranslationY(), 0f);
        assertEquals(1f, drawer.getAlpha(), 0f);

        drag(drawer, 100, 50, height * 3 / 4f);
        assertFalse(home.isDrawerOpen());
    }

    @Test
    public void dragDownOnceTheGridIsBackAtItsTopClosesTheDrawer() {
        for (int i = 10; i < 50; i++) installApp("com.example.app" + i, "App " + i);
        HomeActivity home = startHome();
        home.openDrawer();
        idle();
        GridView grid = home.findViewById(R.id.grid);
        // the finger scrolls the grid up
        for (int y = 400; y > 100; y -= 100) touch(home, y == 400 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, y);
        touch(home, MotionEvent.ACTION_UP, 100, 100);
        assertTrue(grid.canScrollVertically(-1));

        touch(home, MotionEvent.ACTION_DOWN, 100, 50);
        // the grid reaches its top while the finger is down, as a fling running at the touch does
        grid.setSelection(0);
        idle();
        assertFalse(grid.canScrollVertically(-1));
        for (int y = 55; y < 400; y += 50) touch(home, MotionEvent.ACTION_MOVE, 100, y);
        touch(home, MotionEvent.ACTION_UP, 100, 400);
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
    public void swipeUpOnHomeOpensAndBackClosesTheDrawer() {
        HomeActivity home = startHome();
        View holder = home.findViewById(R.id.home_holder);

        drag(holder, 100, holder.getHeight() - 40, 40);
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

        longPress(grid, names(grid).indexOf("Mail"));
        grid.performItemClick(null, names(grid).indexOf("Notes"), 0);
        assertEquals(View.VISIBLE, home.findViewById(R.id.dragop).getVisibility());
        home.findViewById(R.id.dragop_folder).performClick();

        assertEquals(Arrays.asList(RuntimeEnvironment.getApplication().getString(R.string.folder), "Zoo"), names(grid));
        assertEquals(View.GONE, home.findViewById(R.id.dragop).getVisibility());

        LauncherState.prefs.edit().putInt("FOLDERCLNNO", 5).putInt("FOLDERTXTSIZE", 14).commit();
        grid.performItemClick(null, 0, 0);
        idle();
        assertNotNull(home.getFolderDialog());
        GridView folder = find(home.getFolderDialog().getWindow().getDecorView(), v -> v instanceof GridView);
        assertEquals(Arrays.asList("Mail", "Notes"), names(folder));
        assertEquals(5, folder.getNumColumns());
        assertEquals(14f, ((TextView) folder.getChildAt(0).findViewById(R.id.item_app_label)).getTextSize(), 0f);
        folder.performItemClick(null, 0, 0);
        assertEquals(mail, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());

        // A row for an activity of Mail's package that an update took away goes, and only that row.
        LauncherState.database.execSQL("INSERT INTO folderapps VALUES(1, 'com.example.mail', 'com.example.mail.Old')");
        home = startHome();
        ((GridView) home.findViewById(R.id.grid)).performItemClick(null, 0, 0);
        idle();
        folder = find(home.getFolderDialog().getWindow().getDecorView(), v -> v instanceof GridView);
        assertEquals(Arrays.asList("Mail", "Notes"), names(folder));
    }

    @Test
    public void notificationAndBadgeCountsShowOnTheIconsUnlessCountingIsOff() {
        installApp("com.example.mail", "Mail");
        installApp("com.example.notes", "Notes");
        LauncherState.prefs.edit().putBoolean("UNREADCOUNT_com.example.notes", false).commit();
        HomeActivity home = startHome();
        home.openDrawer();
        idle();
        GridView grid = home.findViewById(R.id.grid);
        TextView mailBadge = grid.getChildAt(0).findViewById(R.id.item_app_count);

        Intent posted = new Intent("g.app.gl.al.NOTIFICATION_COUNT").putExtra("package", "com.example.mail");
        RuntimeEnvironment.getApplication().sendBroadcast(posted);
        RuntimeEnvironment.getApplication().sendBroadcast(posted);
        idle();
        assertEquals(View.VISIBLE, mailBadge.getVisibility());
        assertEquals("2", mailBadge.getText().toString());

        for (String pkg : new String[]{"com.example.mail", "com.example.notes"}) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.BADGE_COUNT_UPDATE")
                    .putExtra("badge_count", 7).putExtra("badge_count_package_name", pkg));
        }
        idle();

        assertEquals(7, UnreadCountPrefs.getUnreadCount("com.example.notes"));
        TextView notesBadge = grid.getChildAt(1).findViewById(R.id.item_app_count);
        assertEquals("7", mailBadge.getText().toString());
        assertEquals(View.GONE, notesBadge.getVisibility());
    }

    @Test
    public void notificationsOfTwoAppsWithTheSameIdCountEachOnItsOwnApp() {
        startHome();
        NotificationListener listener = Robolectric.setupService(NotificationListener.class);
        Notification counted = new Notification();
        counted.number = 1;
        StatusBarNotification mail = new StatusBarNotification("com.example.mail", "com.example.mail", 1, null, 0, 0,
                counted, Process.myUserHandle(), null, 0);
        StatusBarNotification notes = new StatusBarNotification("com.example.notes", "com.example.notes", 1, null, 0, 0,
                counted, Process.myUserHandle(), null, 0);
        listener.onNotificationPosted(mail);
        listener.onNotificationPosted(notes);
        idle();
        assertEquals(1, UnreadCountPrefs.getUnreadCount("com.example.mail"));
        assertEquals(1, UnreadCountPrefs.getUnreadCount("com.example.notes"));

        listener.onNotificationRemoved(notes);
        idle();
        assertEquals(1, UnreadCountPrefs.getUnreadCount("com.example.mail"));
        assertEquals(0, UnreadCountPrefs.getUnreadCount("com.example.notes"));
    }

    @Test
    public void installingAndRemovingAPackageUpdatesTheDrawerAndDropsItsCount() {
        installApp("com.example.mail", "Mail");
        HomeActivity home = startHome();
        GridView grid = home.findViewById(R.id.grid);

        ComponentName news = installApp("com.example.news", "News");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.news")));
        idle();
        assertEquals(Arrays.asList("Mail", "News"), names(grid));
        UnreadCountPrefs.setUnreadCount("com.example.news", 3);
        LauncherState.prefs.edit().putBoolean("UNREADCOUNT_com.example.news", false).commit();

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeActivity(news);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, Uri.parse("package:com.example.news")));
        idle();
        assertEquals(Arrays.asList("Mail"), names(grid));
        assertEquals(0, UnreadCountPrefs.getUnreadCount("com.example.news"));
        assertFalse(LauncherState.prefs.contains("UNREADCOUNT_com.example.news"));
    }
}
