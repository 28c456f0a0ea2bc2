/*
 * Robolectric tests that drive HomeActivity with touches, clicks and activity results, then check
 * both the view tree and the rows saved in drag_drop_table. setUp installs a weather app that
 * offers one widget provider and one CREATE_SHORTCUT activity. It then swaps in a widget host that
 * records every freed id and always hands out id 7, and builds the home activity. The helpers
 * build on one another: openHomeMenu leads to the picker, openWeatherItems and longPress pick an
 * entry, and widget, placed and row read the result back. recreate builds a fresh activity over
 * the same saved data, so persistence is checked by what the next activity shows.
 */
package app.gl.launcher;

import static app.gl.launcher.HomeActivityTest.buildHome;
import static app.gl.launcher.HomeActivityTest.find;
import static app.gl.launcher.HomeActivityTest.installApp;
import static app.gl.launcher.HomeActivityTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.UserHandle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TextClock;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.gl.drag.DragDropDatabase;
import app.gl.drag.DragItem;
import g.app.gl.al.shortcut.PinShortcutRequestReceiver;
import g.app.gl.widgets.SideClockWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.AppWidgetProviderInfoBuilder;
import org.robolectric.shadows.ShadowLauncherApps;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

/** Widgets and shortcuts on the home screen, as a user adds, changes and removes them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private static final String PKG = "com.example.weather";
    private static final ComponentName PROVIDER = new ComponentName(PKG, PKG + ".WeatherWidget");
    private static final ComponentName SHORTCUT_MAKER = new ComponentName(PKG, PKG + ".CityShortcut");

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled only by the overriding deleteAppWidgetId in setUp, so a test can see exactly which
     * ids the launcher released and how often.
     */
    private final List<Integer> freedIds = new ArrayList<>();
    /**
     * Both are replaced by recreate; tests must assign its result back to home, because every
     * helper reads this field.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    /** The device: an app offering a 2x2 widget and a shortcut activity; the launcher's widget host. */
    @Before
    public void setUp() {
        ActivityInfo receiver = new ActivityInfo();
        receiver.packageName = PKG;
        receiver.name = PROVIDER.getClassName();
        receiver.nonLocalizedLabel = "Weather now";
        // The widget receiver borrows the installed app's ApplicationInfo, so the provider belongs
        // to the "Weather" package that the picker lists.
        ActivityInfo app = shadowOf(context.getPackageManager()).addActivityIfNotPresent(installApp(PKG, "Weather"));
        receiver.applicationInfo = app.applicationInfo;
        AppWidgetProviderInfo info = AppWidgetProviderInfoBuilder.newBuilder().setProviderInfo(receiver).build();
        info.provider = PROVIDER;
        // 110 px each way: at the default density the tests expect a span of 2 cells per side, and
        // at hdpi only 1.
        info.minWidth = 110;
        info.minHeight = 110;
        shadowOf(AppWidgetManager.getInstance(context)).addInstalledProvider(info);
        ActivityInfo maker = shadowOf(context.getPackageManager()).addActivityIfNotPresent(SHORTCUT_MAKER);
        maker.nonLocalizedLabel = "City weather";
        // Without this filter the maker would not answer CREATE_SHORTCUT queries, and "City
        // weather" would be missing from the picker.
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(SHORTCUT_MAKER, new IntentFilter(Intent.ACTION_CREATE_SHORTCUT));

        // Host id 1024; the subclass records each deleted id first and then still deletes it, so
        // the real behaviour is kept.
        LauncherState.widgetHost = new WidgetHost(context, 1024) {
            @Override
            public void deleteAppWidgetId(int appWidgetId) {
                freedIds.add(appWidgetId);
                super.deleteAppWidgetId(appWidgetId);
            }
        };
        // Every allocation returns 7, which is why widget() and the bind assertions can look for
        // that fixed id.
        shadowOf(LauncherState.widgetHost).setAppWidgetIdToAllocate(7);
        controller = buildHome();
        home = controller.get();
    }

    /** The launcher closed and started again (a new activity over the same data). */
    private HomeActivity recreate() {
        // The old activity is torn down completely before the new one is built, so the new one can
        // only show what was saved.
        controller.pause().stop().destroy();
        controller = buildHome();
        return controller.get();
    }

    private static void idle() {
        // Runs tasks already posted to the main thread, such as work queued by a broadcast or a
        // drop, before the test asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The grid of the picker layer on top. */
    private GridView pickerGrid() {
        ViewGroup holder = home.findViewById(R.id.home_holder);
        // Each picker layer is added as the last child of home_holder, so after a package is
        // opened this returns the newest grid, not the package list.
        return holder.getChildAt(holder.getChildCount() - 1).findViewById(R.id.widget_prev_img_gridView);
    }

    /** A long press on empty home space opens the home menu. */
    private void openHomeMenu() {
        View pages = home.findViewById(R.id.home_pager);
        // Pressed at the middle of the pager, 10 px above its bottom edge, then held for one
        // second of looper time so the long-press timeout fires before the finger lifts.
        touch(home, MotionEvent.ACTION_DOWN, pages.getWidth() / 2f, pages.getHeight() - 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(home, MotionEvent.ACTION_UP, pages.getWidth() / 2f, pages.getHeight() - 10);
    }

    /** Home menu, widgets entry, then the weather app's entry: its widgets and shortcuts. */
    private GridView openWeatherItems() {
        openHomeMenu();
        home.findViewById(R.id.home_menu_widgets).performClick();
        GridView packages = pickerGrid();
        for (int i = 0; i < packages.getAdapter().getCount(); i++) {
            // Matches the app label "Weather"; the loop does not stop at the first match.
            if ("Weather".equals(((DrawerItem) packages.getAdapter().getItem(i)).displayName)) {
                packages.performItemClick(null, i, i);
            }
        }
        // Looked up again because the click pushes a new layer that holds the app's items.
        return pickerGrid();
    }

    private void longPress(GridView grid, String label) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (label.equals(((AppEntry) grid.getAdapter().getItem(i)).label)) {
                // Calls the grid's long-click listener directly with a freshly made item view,
                // instead of sending touches; the position is also passed as the id.
                grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(i, null, grid), i, i);
                return;
            }
        }
        // A missing label fails the test and names the label, rather than failing later on a null
        // view.
        throw new AssertionError(label + " not in the picker");
    }

    private void addWeatherWidget() {
        // With binding allowed, the widget is bound and placed at once; in the first test binding
        // is not allowed, so a bind request is started instead.
        shadowOf(AppWidgetManager.getInstance(context)).setAllowedToBindAppWidgets(true);
        longPress(openWeatherItems(), "Weather now");
        idle();
    }

    /** The placed weather widget (id 7) where the home screen shows it, or null. */
    private WidgetView widget() {
        return find(home.getWindow().getDecorView(),
                v -> v instanceof WidgetView && ((WidgetView) v).getAppWidgetId() == 7);
    }

    /** The home item with this label, or null. */
    private View placed(String label) {
        return find(home.getWindow().getDecorView(),
                v -> v.getTag() instanceof DragItem && label.equals(((DragItem) v.getTag()).label));
    }

    private static Cursor row(String cname) {
        // Widget rows are keyed by "!" plus the provider class; the columns come back as 0 =
        // spanx, 1 = spany, 2 = wiid. Null means no row, and the caller closes any cursor it gets.
        Cursor c = DragDropDatabase.getDatabase().rawQuery("SELECT spanx,spany,wiid FROM drag_drop_table WHERE cname=?", new String[]{cname});
        return c.moveToFirst() ? c : null;
    }

    /** Long press on the placed widget, then let go at (x, y) of the screen. */
    private void dragWidget(float x, float y) {
        // The widget view sits inside a host cell; pressing 5 px inside that cell's top-left
        // corner and holding one second starts a drag.
        View host = (View) widget().getParent();
        int[] loc = new int[2];
        host.getLocationOnScreen(loc);
        touch(home, MotionEvent.ACTION_DOWN, loc[0] + 5, loc[1] + 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(home, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    @Test
    public void pickerListsClocksFirstAndAPickedWidgetIsBoundPlacedShownAndStays() {
        openHomeMenu();
        home.findViewById(R.id.home_menu_widgets).performClick();
        GridView packages = pickerGrid();
        // The clock widgets entry is always first, ahead of every installed app.
        assertEquals(context.getString(R.string.aug_l_clock_widgets), ((DrawerItem) packages.getAdapter().getItem(0)).displayName);
        GridView items = openWeatherItems();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) labels.add(((AppEntry) items.getAdapter().getItem(i)).label);
        assertEquals(List.of("City weather", "Weather now"), labels);

        longPress(items, "Weather now");
        // Binding is not allowed here, so the long press starts the system bind request for id 7
        // and this provider.
        Intent bind = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.getAction());
        assertEquals(7, bind.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertEquals(PROVIDER, bind.getParcelableExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER));

        // Simulates the user granting the bind; only after this is the widget placed and its row
        // written.
        shadowOf(home).receiveResult(bind, Activity.RESULT_OK, new Intent());
        assertNotNull(widget());
        Cursor c = row("!" + PROVIDER.getClassName());
        // A 110 px provider at the default density takes 2 cells across.
        assertEquals(2, c.getInt(0));
        assertEquals(7, c.getInt(2));
        c.close();

        home = recreate();
        WidgetView shown = widget();
        assertEquals(PROVIDER, shown.getAppWidgetInfo().provider);
        // Fully qualified because the launcher package has its own WidgetHost class, which is the
        // app-widget host set up in setUp.
        assertTrue(shown.getParent() instanceof app.gl.drag.WidgetHost);

        // Its binding lost, it shows "Cannot load widget"; a tap asks to bind it to its provider again.
        shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(7, new ComponentName(PKG, "gone"));
        home = recreate();
        ((View) widget().getParent()).performClick();
        bind = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(7, bind.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertEquals(PROVIDER, bind.getParcelableExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER));
        shadowOf(home).receiveResult(bind, Activity.RESULT_OK, new Intent());
        assertEquals(PROVIDER, widget().getAppWidgetInfo().provider);
    }

    /** Drops the placed widget this far down from where it is, then picks Resize in its menu. */
    private void startResize(int dy) {
        View host = (View) widget().getParent();
        int[] loc = new int[2];
        host.getLocationOnScreen(loc);
        // Dropping at an offset of dy makes the gesture a move, after which the widget's action
        // menu opens.
        dragWidget(loc[0] + 5, loc[1] + 5 + dy);
        PopupMenu actions = ShadowPopupMenu.getLatestPopupMenu();
        // Item 1 of that menu is Resize.
        shadowOf(actions).getOnMenuItemClickListener().onMenuItemClick(actions.getMenu().findItem(1));
    }

    /** Drags a resize handle by (dx, dy) and gives the saved span. */
    private String dragHandle(String tag, float dx, float dy) {
        // Handles are told apart by their tags: "right", "top" and "left".
        View handle = home.findViewById(R.id.home_holder).findViewWithTag(tag);
        // DOWN at (0, 0), then MOVE and UP at (dx, dy), so the handle sees a displacement of
        // exactly (dx, dy).
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, dx, dy, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, dx, dy, 0));
        // Read after UP, once the span has been saved.
        Cursor c = row("!" + PROVIDER.getClassName());
        String span = c.getInt(0) + "x" + c.getInt(1);
        c.close();
        return span;
    }

    @Test
    public void resizeHandleWidensTheWidgetAndTheSpanIsSaved() {
        addWeatherWidget();
        startResize(95); // one row down
        // Cell width in px comes from the same pref the launcher uses, with 70 as the default.
        int cell = LauncherState.prefs.getInt("HOMETXTWIDTH", 70);
        // Dragging the right handle one cell width turns 2x2 into 3x2; the row count stays the
        // same.
        assertEquals("3x2", dragHandle("right", cell, 0));
        // Back leaves resize mode before the activity is rebuilt.
        home.onBackPressed();
        home = recreate();
        // The saved span sets the host width: for example, 3 × 70 = 210 px at the default cell
        // width.
        assertEquals(3 * cell, ((View) widget().getParent()).getLayoutParams().width);
    }

    @Test
    public void resizeHandlesPastTheTopLeftKeepTheFarEdges() {
        addWeatherWidget();
        startResize(0); // at the top left cell
        // At the top-left cell, dragging the top or left handle outward has no room to grow. The
        // span stays 2x2, so the bottom and right edges do not move.
        assertEquals("2x2", dragHandle("top", 0, -70));
        assertEquals("2x2", dragHandle("left", -70, 0));
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void widgetCellsComeFromItsSizeInDpOnAScreenOfDensityOneAndAHalf() {
        addWeatherWidget(); // 110 px is 73 dp here: one cell each way
        Cursor c = row("!" + PROVIDER.getClassName());
        assertEquals("1x1", c.getInt(0) + "x" + c.getInt(1));
        c.close();
    }

    @Test
    public void widgetDraggedOntoRemoveIsDeletedAndItsIdFreed() {
        addWeatherWidget();
        dragWidget(5, home.findViewById(R.id.dock_host).getTop() - 5); // the remove strip, just above the dock
        // Removing the widget frees id 7 exactly once.
        assertEquals(List.of(7), freedIds);
        assertNull(row("!" + PROVIDER.getClassName()));
        assertNull(widget());
    }

    @Test
    public void clockWidgetShowsTheTime() {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Robolectric inflates the clock layout for a SideClockWidget provider and returns the id
        // it created.
        int id = shadowOf(manager).createWidget(SideClockWidget.class, R.layout.clock_widget_side);
        View clock = shadowOf(manager).getViewFor(id);
        // Attaching the view to the activity gives it a window and a size, 280 × 140 px.
        home.addContentView(clock, new ViewGroup.LayoutParams(280, 140));
        TextClock time = clock.findViewById(R.id.clock_widget_time);
        time.onVisibilityAggregated(true); // Robolectric's window never says it became visible
        // Accepts H:MM or HH:MM; if it fails, the message shows the actual text.
        assertTrue("[" + time.getText() + "]", time.getText().toString().matches("\\d{1,2}:\\d{2}"));
    }

    /** Records what LauncherApps is asked to start; Robolectric's own refuses. */
    @Implements(LauncherApps.class)
    public static class StartedShortcuts extends ShadowLauncherApps {
        /**
         * Static because Robolectric creates the shadow instance, which the test cannot reach. The
         * field is never reset, so each test that reads it must set it first.
         */
        static String started;

        @Implementation
        protected void startShortcut(String packageName, String shortcutId, Rect bounds, Bundle options, UserHandle user) {
            started = packageName + "/" + shortcutId;
        }
    }

    @Test
    @Config(shadows = StartedShortcuts.class)
    public void pinnedShortcutPlacedAutomaticallyAppearsOnHomeAndLaunches() throws Exception {
        // Built with the test's own context, so the shortcut's package is this app's package; the
        // expected launch string follows from that.
        ShortcutInfo shortcut = new ShortcutInfo.Builder(context, "call_mum").setShortLabel("Call mum")
                .setIntent(new Intent(Intent.ACTION_DIAL))
                .setIcon(Icon.createWithBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))).build();
        // An array so the proxy lambda can change the flag.
        final boolean[] accepted = {false};
        // IPinItemRequest is not public API, so it is loaded by name. The proxy returns the
        // shortcut, sets the flag on accept, answers true to other boolean methods and null to
        // everything else.
        Class<?> inner = Class.forName("android.content.pm.IPinItemRequest");
        Object request = Proxy.newProxyInstance(inner.getClassLoader(), new Class<?>[]{inner}, (proxy, method, args) -> {
            if (method.getName().equals("getShortcutInfo")) return shortcut;
            if (method.getName().equals("accept")) return accepted[0] = true;
            return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
        });
        // The PinItemRequest constructor is not public, so it is called by reflection with the
        // proxy and request type 1.
        LauncherApps.PinItemRequest pin = ReflectionHelpers.callConstructor(LauncherApps.PinItemRequest.class,
                new ReflectionHelpers.ClassParameter(inner, request), ReflectionHelpers.ClassParameter.from(int.class, 1));
        Intent confirm = new Intent(LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT).putExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST, pin);

        // Starts the confirm activity the way the system would when an app asks to pin a shortcut;
        // setup runs create, start and resume.
        PinShortcutRequestReceiver dialog = Robolectric.buildActivity(PinShortcutRequestReceiver.class, confirm).setup().get();
        // Placing automatically must accept the request and close the dialog.
        dialog.findViewById(R.id.pin_place_automatically).performClick();
        assertTrue(accepted[0]);
        assertTrue(dialog.isFinishing());

        // The shortcut must appear on the home activity built in setUp, without recreating it.
        View icon = placed("Call mum");
        icon.performClick();
        assertEquals(context.getPackageName() + "/call_mum", StartedShortcuts.started);
    }

    @Test
    public void shortcutPickedInThePickerIsMadeByItsAppPlacedAndLaunches() {
        longPress(openWeatherItems(), "City weather");
        // Picking a shortcut entry starts the app's maker activity for a result, instead of
        // placing anything yet.
        Intent make = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(SHORTCUT_MAKER, make.getComponent());

        shadowOf(home).receiveResult(make, Activity.RESULT_OK, legacyShortcut(new Intent(), "Paris"));

        placed("Paris").performClick();
        // The placed icon launches the component named in EXTRA_SHORTCUT_INTENT, not the maker.
        assertEquals(new ComponentName(PKG, PKG + ".Forecast"), shadowOf(home).getNextStartedActivity().getComponent());
    }

    /** The extras an app's CREATE_SHORTCUT result and an INSTALL_SHORTCUT broadcast carry. */
    private static Intent legacyShortcut(Intent into, String name) {
        // The same helper serves both the activity result and the broadcast, so both paths read
        // the same three extras.
        return into.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_VIEW).setClassName(PKG, PKG + ".Forecast"))
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, name)
                .putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void legacyInstallShortcutBroadcastPlacesTheShortcutOnHome() {
        // The broadcast is delivered on the main looper, so idle must run before the icon can be
        // found.
        context.sendBroadcast(legacyShortcut(new Intent("com.android.launcher.action.INSTALL_SHORTCUT"), "Rome"));
        idle();
        assertNotNull(placed("Rome"));
        // a bitmap icon and an intent that names no app
        context.sendBroadcast(legacyShortcut(new Intent("com.android.launcher.action.INSTALL_SHORTCUT"), "Oslo")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/oslo"))));
        idle();
        assertNotNull(placed("Oslo"));
    }

    @Test
    public void hiddenAppsWidgetShowsThePlaceholderUnlessAllowed() {
        addWeatherWidget();
        // Hides the weather package through the launcher's hide table.
        LauncherState.hideDb.execSQL("INSERT INTO hide VALUES(?,?)", new Object[]{PKG, PKG + ".Main"});
        home = recreate();
        // While the package is hidden, the live widget view is not created, but a placeholder item
        // labelled with the provider name takes its place.
        assertNull(widget());
        assertNotNull(placed("Weather now"));

        // commit writes the pref at once, so the next activity reads the new value.
        LauncherState.prefs.edit().putBoolean("HIDEDSHOWWIDGET", true).commit();
        home = recreate();
        assertNotNull(widget());
    }
}
