/*
 * Robolectric tests of the launcher's home screen, together with static helpers that the other
 * test classes import. The helpers register fake activities with the shadow package manager and
 * save pages and items to DragDropDatabase. They also build HomeActivity from its HOME intent and
 * drive views with synthetic touches and direct adapter calls. Tests that need saved content call
 * addPages and placeOnHome first and start the launcher afterwards. Results are read from the view
 * tree, from LauncherState statics and from the intents that the shadow application recorded.
 */
package app.gl.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.NotificationListenerService;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;

import app.gl.drag.CustomViewPager;
import app.gl.drag.DragDropDatabase;
import app.gl.drag.DragDropLayout;
import app.gl.drag.DragItem;
import app.gl.drag.HomeGridLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /** A launchable app on the device's package manager. */
    public static ComponentName installApp(String pkg, String label) {
        // The activity class is the package plus ".Main", so installApp("com.example.mail",
        // "Mail") registers com.example.mail.Main, labelled "Mail", under CATEGORY_LAUNCHER.
        return installActivity(pkg, pkg + ".Main", label, Intent.CATEGORY_LAUNCHER);
    }

    /** An icon-pack app: its main activity has one of the launcher theme categories. */
    public static ComponentName installIconPack(String pkg) {
        // The activity class is the package plus ".Icons", the label is always "Icons", and the
        // category string is passed through unchanged.
        return installActivity(pkg, pkg + ".Icons", "Icons", "org.adw.launcher.THEMES");
    }

    /**
     * Shared by both installers: it adds the activity, labels it, then attaches an ACTION_MAIN
     * filter carrying the one given category, so queries by that action and category resolve to
     * it.
     */
    private static ComponentName installActivity(String pkg, String cls, String label, String category) {
        Context context = RuntimeEnvironment.getApplication();
        ComponentName cn = new ComponentName(pkg, cls);
        ActivityInfo info = shadowOf(context.getPackageManager()).addActivityIfNotPresent(cn);
        info.nonLocalizedLabel = label;
        // The label goes on both the activity and its application, so code reading either one gets
        // the same text.
        info.applicationInfo.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(cn, filter);
        return cn;
    }

    /** The launcher as the system starts it (HOME), past its first-run tutorial. */
    public static ActivityController<HomeActivity> buildHome() {
        // commit() writes synchronously, so the flag is stored before the activity below is
        // created.
        LauncherState.initPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("STARTHELPERCOMPLETED", true).commit();
        // setup() drives the activity through create, start, resume and visible, so its views
        // exist when the controller is returned.
        return Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
    }

    public static HomeActivity startHome() {
        return buildHome().get();
    }

    /** Home pages made before the launcher starts, as the pages editor makes them; their ids. */
    public static int[] addPages(int count) {
        // The instance is discarded; it is only constructed before the static insertPage and
        // saveItem calls that follow.
        new DragDropDatabase(RuntimeEnvironment.getApplication());
        int[] ids = new int[count];
        // Ids are returned in insertion order, so addPages(1)[0] is the single page.
        for (int i = 0; i < count; i++) ids[i] = DragDropDatabase.insertPage();
        return ids;
    }

    /** Saves an app on a home page (of addPages) before the launcher starts, as an earlier drop did. */
    public static void placeOnHome(ComponentName app, int pageId, int x, int y) {
        DragItem item = new DragItem();
        item.packageName = app.getPackageName();
        item.className = app.getClassName();
        // A fixed label; the tests identify a placed item by its packageName, not by this text.
        item.label = "[!]";
        item.pageId = pageId;
        // All three position pairs get the same cell: placeOnHome(mail, id, 1, 2) stores
        // cellX=homeX=lastX=1 and cellY=homeY=lastY=2.
        item.cellX = item.homeX = item.lastX = x;
        item.cellY = item.homeY = item.lastY = y;
        item.spanX = item.spanY = 1;
        DragDropDatabase.saveItem(item);
    }

    /** The first view under root (root included, depth first) that matches, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View root, Predicate<View> match) {
        // Root is tested before its children, so the result is the first match in pre-order.
        if (match.test(root)) return (T) root;
        // The instanceof check sits in the loop condition, so a plain View runs zero iterations
        // and yields null.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    /** One finger event on the activity at (x, y) of the screen; then 50 ms pass on the clock. */
    public static void touch(Activity activity, int action, float x, float y) {
        // Down time equals event time, making this a single event rather than part of a longer
        // gesture.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
        // Advances the main looper's clock by 50 ms and runs whatever was posted to fall due in
        // that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** A finger moving through the points on view, 20 ms a step. */
    public static void swipe(View view, float[][] points) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            // The first point is DOWN, the last is UP and the rest are MOVE; with one point only a
            // DOWN is sent, because the i == 0 test wins, and with two points it is DOWN then UP.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Event times are stamped down, down+20, down+40…, but the clock itself is not
            // advanced between events.
            MotionEvent e = MotionEvent.obtain(down, down + i * 20L, action, points[i][0], points[i][1], 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
        // Two seconds of looper time let whatever the gesture posted settle before the caller
        // checks the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The names a list of DrawerItems (the drawer, a folder, the hidden apps) shows, in order. */
    public static List<String> names(AdapterView<?> list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Assumes every adapter item is a DrawerItem; any other item throws
            // ClassCastException.
            out.add(((DrawerItem) list.getAdapter().getItem(i)).displayName);
        }
        return out;
    }

    public static void longPress(AdapterView<?> list, int position) {
        // A fresh cell is built through the adapter instead of reading a laid-out child, so this
        // works on a list that was never measured; the position is also passed as the id.
        View cell = list.getAdapter().getView(position, null, list);
        list.getOnItemLongClickListener().onItemLongClick(list, cell, position, position);
    }

    @Test
    public void startShowsTheFirstHomePageAndTheDockOverTheWallpaper() {
        installApp("com.example.mail", "Mail");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // Confirms the manifest makes HomeActivity the handler of the HOME intent.
        assertEquals(HomeActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launch, 0).activityInfo.name);
        HomeActivity home = startHome();

        // On start the activity registers itself as LauncherState.homeCallbacks.
        assertSame(home, LauncherState.homeCallbacks);
        assertTrue((home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER) != 0);
        CustomViewPager pager = home.findViewById(R.id.home_pager);
        // With no pages saved, the start shows exactly one page, one indicator dot, and sets
        // pageCount to 1.
        assertEquals(1, pager.getAdapter().getCount());
        assertTrue(pager.getChildAt(0) instanceof HomeGridLayout);
        ViewGroup dock = home.findViewById(R.id.dock_host);
        assertTrue(dock.getChildAt(0) instanceof DragDropLayout);
        assertEquals(1, ((ViewGroup) home.findViewById(R.id.page_indicator)).getChildCount());
        assertEquals(1, LauncherState.pageCount);
        // The pages editor (home menu) sizes its thumbnails by the display the start wrote down.
        home.onCancel("swipe_on_home");
        home.findViewById(R.id.home_menu_pages).performClick();
        // Runs the layout that the click posted, so the thumbnails have real sizes before they are
        // measured.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup thumbs = home.findViewById(R.id.home_screens);
        // Each thumbnail is half the display width and the list sits below the system status bar
        // height.
        assertEquals(home.getResources().getDisplayMetrics().widthPixels / 2, thumbs.getChildAt(0).getWidth());
        assertEquals(home.getResources().getDimensionPixelSize(home.getResources()
                .getIdentifier("status_bar_height", "dimen", "android")), thumbs.getPaddingTop());
    }

    @Test
    public void tapOnAnAppOfTheHomePageStartsIt() {
        ComponentName mail = installApp("com.example.mail", "Mail");
        // The page and the item are saved before startHome, so the activity starts with them in
        // the database.
        placeOnHome(mail, addPages(1)[0], 1, 2);

        HomeActivity home = startHome();
        HomeGridLayout page = (HomeGridLayout) ((ViewGroup) home.findViewById(R.id.home_pager)).getChildAt(0);
        // The placed app is the page's first child, carrying its DragItem as the tag.
        View icon = page.getChildAt(0);
        assertEquals(mail.getPackageName(), ((DragItem) icon.getTag()).packageName);
        icon.performClick();

        // The app is started through the application context, so the next started activity is read
        // from the application's shadow.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(mail, started.getComponent());
    }

    /**
     * Service results carry a null activityInfo, so the name falls back to serviceInfo.
     */
    private static List<String> names(List<ResolveInfo> found) {
        List<String> out = new ArrayList<>();
        for (ResolveInfo info : found) {
            out.add(info.activityInfo != null ? info.activityInfo.name : info.serviceInfo.name);
        }
        return out;
    }

    /** The system reaches each service, receiver and pin activity by what it sends. */
    @Test
    public void systemReachesTheComponentsByTheirActions() {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        String pkg = context.getPackageName();
        // Every query is limited to this package with setPackage, so only the launcher's own
        // components are listed.
        List<ResolveInfo> listener = pm.queryIntentServices(
                new Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(pkg), 0);
        assertEquals("[g.app.gl.al.notification.NotificationListener]", names(listener).toString());
        // The listener declares the bind permission on its service entry.
        assertEquals("android.permission.BIND_NOTIFICATION_LISTENER_SERVICE",
                listener.get(0).serviceInfo.permission);
        // containsAll ignores order and any further receivers handling the widget update.
        assertTrue(names(pm.queryBroadcastReceivers(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setPackage(pkg), 0)).containsAll(Arrays.asList(
                "g.app.gl.widgets.SideClockWidget", "g.app.gl.widgets.CenterClockWidget")));
        assertEquals("[g.app.gl.al.shortcut.AddToHomeShortcutListener]", names(pm.queryBroadcastReceivers(
                new Intent("com.android.launcher.action.INSTALL_SHORTCUT").setPackage(pkg), 0)).toString());
        assertEquals("[app.gl.launcher.AdminReceiver]", names(pm.queryBroadcastReceivers(
                new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(pkg), 0)).toString());
        assertEquals("[g.app.gl.al.shortcut.PinShortcutRequestReceiver]", names(pm.queryIntentActivities(
                new Intent(LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT).setPackage(pkg), 0)).toString());
    }
}
