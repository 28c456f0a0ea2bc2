/*
 * Robolectric tests for home swipes and drawn gestures. Swipe actions are stored as a SwipeDB row
 * plus two preferences. Gestures are saved to a GestureLibrary file under the app's files dir,
 * with the entry name holding the action as marker-separated text. Tests seed these stores
 * directly or through CreateNewGesture, GestureHomeList, GestureRegion and SizeSettings. They then
 * start HomeActivity with HomeActivityTest helpers and trigger a swipe, a drawn path or
 * runGesture. Each checks the activity the shadow saw started, the library's entry names, or the
 * dialogs left showing. Since getNextStartedActivity pops the newest intent, multiple starts are
 * read in reverse order.
 */
package app.gl.launcher;

import static app.gl.launcher.HomeActivityTest.addPages;
import static app.gl.launcher.HomeActivityTest.find;
import static app.gl.launcher.HomeActivityTest.installApp;
import static app.gl.launcher.HomeActivityTest.startHome;
import static app.gl.launcher.HomeActivityTest.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import app.gl.al.paths.AppPaths;
import app.gl.drag.CustomViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GesturesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A "Z" drawn in the middle of a view. */
    private static final float[][] Z = {{60, 120}, {100, 120}, {140, 120}, {180, 120}, {150, 160}, {120, 200},
            {90, 240}, {60, 280}, {100, 280}, {140, 280}, {180, 280}};

    /**
     * The whole Z is one stroke, and every point has timestamp 0.
     */
    private static Gesture zGesture() {
        ArrayList<GesturePoint> points = new ArrayList<>();
        for (float[] p : Z) points.add(new GesturePoint(p[0], p[1], 0));
        Gesture z = new Gesture();
        z.addStroke(new GestureStroke(points));
        return z;
    }

    private void storeSwipe(String type, String label, String packageName, String target) {
        // The table is created if absent, and then one row (type, package, target) is added. The
        // label goes under type and the target under type + "cna". commit() writes synchronously,
        // so a home that is already running reads the values at once.
        SQLiteDatabase db = context.openOrCreateDatabase("SwipeDB", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS swipe(type VARCHAR,pname VARCHAR,intent VARCHAR);");
        db.execSQL("INSERT INTO swipe VALUES(?,?,?)", new Object[]{type, packageName, target});
        db.close();
        LauncherState.prefs.edit().putString(type, label).putString(type + "cna", target).commit();
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The first row whose toString contains the text is clicked, or the first DrawerItem whose
     * displayName equals it. If none matches, the test fails.
     */
    private static void clickRow(AbsListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().contains(text)
                    || (list.getAdapter().getItem(i) instanceof DrawerItem && text.equals(((DrawerItem) list.getAdapter().getItem(i)).displayName))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private GestureLibrary library() {
        // The file is loaded again on each call, so reads see what the app has saved since.
        GestureLibrary library = GestureLibraries.fromFile(context.getFilesDir() + AppPaths.homeDir);
        library.load();
        return library;
    }

    @Test
    public void swipeUpSetToAnAppOpensIt() {
        ComponentName mail = installApp("com.example.mail", "Mail");
        HomeActivity home = startHome();
        storeSwipe("swipeup", "Mail", mail.getPackageName(), mail.getClassName());
        View holder = home.findViewById(R.id.home_holder);
        // first two fingers are put down, moved in place and lifted: no fling, no gesture
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        ids[1].id = 1;
        at[0].x = at[0].y = at[1].y = 200;
        at[1].x = 260;
        // The second pointer's index is shifted into the action bits. Events 0 and 4 carry one
        // pointer and events 1 to 3 carry two, 20 ms apart.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | second, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_POINTER_UP | second, MotionEvent.ACTION_UP};
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < actions.length; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + 20 * i, actions[i], i % 4 == 0 ? 1 : 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
            holder.dispatchTouchEvent(e);
            e.recycle();
        }

        // A straight stroke upward at x 100, from y 220 to y 20.
        swipe(holder, new float[][]{{100, 220}, {100, 150}, {100, 80}, {100, 20}});

        assertEquals(mail, shadowOf(home).getNextStartedActivity().getComponent());
    }

    @Test
    public void swipeSetToAnActionOrAShortcutRunsItAndNoneDoesNothing() {
        HomeActivity home = startHome();
        storeSwipe("swipeleft", "Settings", "g.app.gl.al", "g.app.gl.al.SettingsActivity");
        // A leftward stroke from x 300 to 40 runs swipeleft, whose target is the launcher's
        // SettingsActivity.
        swipe(home.findViewById(R.id.home_holder), new float[][]{{300, 200}, {220, 200}, {140, 200}, {40, 200}});
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // A target with the "!sh!" prefix is followed by an intent URI. onParamAction runs the
        // stored swipe directly, without touches, and that intent is what starts.
        storeSwipe("swipedown2", "Call", "com.example.dialer", "!sh!" + new Intent(Intent.ACTION_DIAL).toUri(0));
        home.onParamAction("swipe_on_home", "swipedown2");
        assertEquals(Intent.ACTION_DIAL, shadowOf(home).getNextStartedActivity().getAction());

        // With the label "None", nothing starts, even though a target is stored.
        storeSwipe("swipeup2", "None", "g.app.gl.al", "g.app.gl.al.SettingsActivity");
        home.onParamAction("swipe_on_home", "swipeup2");
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void gestureSavedWithCreateNewGestureOpensItsApp() {
        ComponentName mail = installApp("com.example.mail", "Mail");
        HomeActivity home = startHome();
        CreateNewGesture create = Robolectric.buildActivity(CreateNewGesture.class).setup().get();

        swipe(create.findViewById(R.id.addgestureGestureOverlayView), Z);
        // The choice dialog offers "open app or folder", and the app grid that follows picks Mail.
        // Together they form the entry name checked below.
        clickRow((ListView) latestDialog().findViewById(R.id.multi_list_view), context.getString(R.string.open_app_or_folder));
        clickRow((GridView) latestDialog().findViewById(R.id.applisthomegeslistview), "Mail");

        assertTrue(create.isFinishing());
        assertEquals(new ArrayList<>(library().getGestureEntries()).get(0),
                " /OnApp?!/ com.example.mail[!na]Mail[!cln]com.example.mail.Main");
        // Drawing the same Z on home's overlay is matched against the saved entry, and it opens
        // Mail.
        swipe(home.findViewById(R.id.home_gesture_overlay), Z);
        assertEquals(mail, shadowOf(home).getNextStartedActivity().getComponent());
    }

    @Test
    public void gestureDrawnOutsideTheRegionSetInGestureRegionIsNotRun() {
        ComponentName mail = installApp("com.example.mail", "Mail");
        Gesture z = zGesture();
        GestureLibrary library = library();
        library.addGesture(" /OnApp?!/ com.example.mail[!na]Mail[!cln]com.example.mail.Main", z);
        library.save();
        HomeActivity home = startHome();
        // GestureRegion: the region at the top; leaving the screen tells home.
        ActivityController<GestureRegion> region = Robolectric.buildActivity(GestureRegion.class).setup();
        ((ViewGroup) region.get().findViewById(R.id.host)).findViewWithTag("top").performClick();
        // Stopping the region screen is what tells home about the new region.
        region.pause().stop();
        View overlay = home.findViewById(R.id.home_gesture_overlay);
        // Both copies of the Z are squeezed to half height. The high one starts 10 px from the
        // top: y 120 becomes 10 and y 280 becomes 90. The low one ends 10 px above the bottom: y
        // 280 becomes height-10 and y 120 becomes height-90.
        float[][] low = new float[Z.length][];
        float[][] high = new float[Z.length][];
        for (int i = 0; i < Z.length; i++) {
            low[i] = new float[]{Z[i][0], overlay.getHeight() - 10 - (280 - Z[i][1]) / 2};
            high[i] = new float[]{Z[i][0], 10 + (Z[i][1] - 120) / 2};
        }

        swipe(overlay, low);
        assertEquals(null, shadowOf(home).getNextStartedActivity());
        swipe(overlay, high);
        assertEquals(mail, shadowOf(home).getNextStartedActivity().getComponent());
    }

    @Test
    public void removedFolderTakesItsGesturesAlong() {
        Gesture z = zGesture();
        GestureLibrary library = library();
        library.addGesture(" /OnApp?!/ 7[!na]Games[!cln]g.glauncher.folder", z);
        library.addGesture("ga / 7[!na]Games[!cln]g.glauncher.folder", z);
        library.addGesture(" /OnApp?!/ 17[!na]Tools[!cln]g.glauncher.folder", z);
        library.save();

        // Both of folder 7's entries go, under either name form, while folder 17's entry stays. So
        // a plain substring match on "7" is not what decides removal.
        HomeActivity.removeGesturesContaining(context, "7");

        assertEquals("[ /OnApp?!/ 17[!na]Tools[!cln]g.glauncher.folder]", library().getGestureEntries().toString());
    }

    @Test
    public void generateGesturesInTheListMakesDrawnGesturesOfTheSwipes() {
        startHome();
        storeSwipe("swipeleft", "Mail", "com.example.mail", "com.example.mail.Main");
        // Two swipes are stored, but only the swipe to an app is expected to become a gesture. The
        // list then shows one item.
        storeSwipe("swipeup2", "Settings", "g.app.gl.al", "g.app.gl.al.SettingsActivity");
        GestureHomeList list = Robolectric.buildActivity(GestureHomeList.class).setup().get();

        list.showMenu(list.findViewById(R.id.gesListView));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The generate item's click listener is invoked directly, and then the yes/no dialog is
        // confirmed.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_generate_gesture));
        latestDialog().findViewById(R.id.yes_no_alert_ok).performClick();

        assertEquals("[ /OnApp?!/ com.example.mail[!na]Mail[!cln]com.example.mail.Main]", library().getGestureEntries().toString());
        assertEquals(1, ((GridView) list.findViewById(R.id.gesListView)).getCount());
    }

    @Test
    public void gestureListMenuRowsChangeTheStoredGesture() {
        installApp("com.example.mail", "Mail");
        startHome();
        CreateNewGesture create = Robolectric.buildActivity(CreateNewGesture.class).setup().get();
        swipe(create.findViewById(R.id.addgestureGestureOverlayView), Z);
        // Choosing "search and or open" and typing "ab" stores the drawn Z under the name "ab".
        clickRow((ListView) latestDialog().findViewById(R.id.multi_list_view), context.getString(R.string.search_and_or_open));
        ((EditText) latestDialog().findViewById(R.id.name_alert_hint)).setText("ab");
        latestDialog().findViewById(R.id.name_alert_ok).performClick();
        assertTrue(library().getGestureEntries().contains("ab"));

        GestureHomeList list = Robolectric.buildActivity(GestureHomeList.class).setup().get();
        GridView grid = list.findViewById(R.id.gesListView);
        // change the search key
        grid.performItemClick(null, 0, 0);
        clickRow((ListView) latestDialog().findViewById(R.id.multi_list_view), context.getString(R.string.chnge_search_key));
        ((EditText) latestDialog().findViewById(R.id.name_alert_hint)).setText("cd");
        latestDialog().findViewById(R.id.name_alert_ok).performClick();
        assertEquals("[cd]", library().getGestureEntries().toString());
        // make it an event: wifi on
        grid.performItemClick(null, 0, 0);
        // Four levels of choice dialogs turn the entry into a wifi-on event.
        clickRow((ListView) latestDialog().findViewById(R.id.multi_list_view), context.getString(R.string.chnge_ges_total));
        clickRow((ListView) latestDialog().findViewById(R.id.multi_list_view), context.getString(R.string.evnt_and_or_open));
        clickRow((ListView) latestDialog().findViewById(R.id.multi_list_view), context.getString(R.string.wifi));
        clickRow((ListView) latestDialog().findViewById(R.id.multi_list_view), context.getString(R.string.on));
        assertEquals("[/EvnT?!/wifi/EvnTAct?!/on/Evntend!/]", library().getGestureEntries().toString());
        // then open an app after the event, and back to the event only
        grid.performItemClick(null, 0, 0);
        clickRow((ListView) latestDialog().findViewById(R.id.multi_list_view), context.getString(R.string.open_app_or_folder));
        clickRow((GridView) latestDialog().findViewById(R.id.applisthomegeslistview), "Mail");
        // Adding an app keeps the event part and appends the app part, with one space between
        // them.
        assertEquals("[/EvnT?!/wifi/EvnTAct?!/on/Evntend!/ /OnApp?!/ com.example.mail[!na]Mail[!cln]com.example.mail.Main]",
                library().getGestureEntries().toString());
        grid.performItemClick(null, 0, 0);
        clickRow((ListView) latestDialog().findViewById(R.id.multi_list_view), context.getString(R.string.make_evnt_only));
        assertEquals("[/EvnT?!/wifi/EvnTAct?!/on/Evntend!/]", library().getGestureEntries().toString());
        // redraw it: an "L"
        grid.performItemClick(null, 0, 0);
        clickRow((ListView) latestDialog().findViewById(R.id.multi_list_view), context.getString(R.string.chnge_ges));
        swipe(latestDialog().findViewById(R.id.addgestureGestureOverlayView),
                new float[][]{{60, 60}, {60, 120}, {60, 180}, {60, 240}, {120, 240}, {180, 240}, {240, 240}});
        latestDialog().findViewById(R.id.save_gesture_ok).performClick();
        // The redrawn L starts at y 60, while the Z started at 120. A bounding-box top near 60
        // shows the stored shape was replaced.
        assertEquals(60f, library().getGestures("/EvnT?!/wifi/EvnTAct?!/on/Evntend!/").get(0).getBoundingBox().top, 1f);
        // delete it
        grid.performItemClick(null, 0, 0);
        clickRow((ListView) latestDialog().findViewById(R.id.multi_list_view), context.getString(R.string.delete));
        latestDialog().findViewById(R.id.yes_no_alert_ok).performClick();
        assertTrue(library().getGestureEntries().isEmpty());
    }

    @Test
    public void launcherActionsReachTheirResults() {
        // Two pages are needed so that the page swipes below have somewhere to go.
        addPages(2);
        HomeActivity home = startHome();
        String[][] started = {{"SettingsActivity", SettingsActivity.class.getName()}, {"Hidden", Hidden.class.getName()},
                {"GestureHomeList", GestureHomeList.class.getName()}};
        for (String[] action : started) {
            // The last dotted segment of the name selects the screen to start.
            home.runGesture("/OnAUG?!/g.app.gl.al[!na]X[!cln]g.app.gl.al." + action[0]);
            assertEquals(action[1], shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }

        home.runGesture("/OnAUG?!/g.app.gl.al[!na]X[!cln]g.app.gl.al.HomeActivity.AllApps");
        // One second of looper time lets the drawer finish opening.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(home.isDrawerOpen());

        CustomViewPager pager = home.findViewById(R.id.home_pager);
        home.runGesture("/OnAUG?!/g.app.gl.al[!na]X[!cln]g.app.gl.al.SWIPEPAGETORIGHT");
        assertEquals(1, pager.getCurrentItem());
        home.runGesture("/OnAUG?!/g.app.gl.al[!na]X[!cln]g.app.gl.al.SWIPEPAGETOLEFT");
        assertEquals(0, pager.getCurrentItem());

        home.runGesture("/OnAUG?!/g.app.gl.al[!na]X[!cln]g.app.gl.al.TOGGLEDOCK");
        assertEquals(View.GONE, home.findViewById(R.id.dock_host).getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        // the pages take the room the dock leaves
        assertEquals(home.findViewById(R.id.home_holder).getHeight(), pager.getHeight()
                + ((View) home.findViewById(R.id.page_indicator)).getHeight() + 4 * (int) context.getResources().getDisplayMetrics().density);
        home.runGesture("/OnAUG?!/g.app.gl.al[!na]X[!cln]g.app.gl.al.TOGGLESTATUSBAR");
        assertTrue((home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        boolean owner = home.isOwner();
        home.runGesture("/OnAUG?!/g.app.gl.al[!na]X[!cln]g.app.gl.al.CHNGEUSER");
        assertEquals(!owner, home.isOwner());

        // lock screen: asks for the device admin first, then locks
        home.runGesture("/OnAUG?!/g.app.gl.al[!na]X[!cln]g.app.gl.al.LOCK");
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(home).getNextStartedActivity().getAction());
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(context, AdminReceiver.class));
        home.runGesture("/OnAUG?!/g.app.gl.al[!na]X[!cln]g.app.gl.al.LOCK");
        assertTrue(((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());

        // recent apps: asks for the accessibility service first, then it opens them
        home.runGesture("/OnAUG?!/g.app.gl.al[!na]X[!cln]g.app.gl.al.RECENTAPPS");
        assertEquals(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
        RecentAppsService service = Robolectric.setupService(RecentAppsService.class);
        service.onServiceConnected();
        home.runGesture("/OnAUG?!/g.app.gl.al[!na]X[!cln]g.app.gl.al.RECENTAPPS");
        assertEquals("[" + AccessibilityService.GLOBAL_ACTION_RECENTS + "]", shadowOf(service).getGlobalActionsPerformed().toString());
    }

    @Test
    public void eventGestureWithAnAppRunsBothAndSearchKeyListsMatchingAppsOrSaysThereAreNone() {
        ComponentName mail = installApp("com.example.mail", "Mail");
        installApp("com.example.maps", "Maps");
        installApp("com.example.clock", "Clock");
        GestureLibrary library = library();
        library.addGesture("zz", zGesture());
        library.save();
        HomeActivity home = startHome();
        // Folder rows are added after home has started, so refreshFolders must reload them.
        LauncherState.database.execSQL("INSERT INTO folder VALUES(1,'Tools')");
        LauncherState.database.execSQL("INSERT INTO folderapps VALUES(1,'com.example.mail','com.example.mail.Main')");
        home.refreshFolders();

        home.runGesture("/EvnT?!/hotspot/EvnTAct?!/toggle/Evntend!/ /OnApp?!/ com.example.mail[!na]Mail[!cln]com.example.mail.Main");
        // the latest first: the app, then the hotspot settings
        assertEquals(mail, shadowOf(home).getNextStartedActivity().getComponent());
        assertEquals(android.provider.Settings.ACTION_WIRELESS_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());

        LauncherState.prefs.edit().putInt("GESCOLUMNNO", 3).commit();
        // "ma" is not a stored entry, so it runs as a search key. It matches two items, and the
        // dialog's grid uses the GESCOLUMNNO value of 3.
        home.runGesture("ma");
        shadowOf(Looper.getMainLooper()).idle();
        GridView found = find(latestDialog().getWindow().getDecorView(), v -> v instanceof GridView);
        assertEquals(2, found.getCount());
        assertEquals(3, found.getNumColumns());
        assertFalse(found.getAdapter().getItem(0).toString().equals("Clock"));
        // a new label size from SizeSettings' gesture items screen reaches the open grid
        ActivityController<SizeSettings> sizes = Robolectric.buildActivity(SizeSettings.class,
                new Intent().putExtra("TYPE", "viewges")).setup();
        SeekBar text = sizes.get().findViewById(R.id.txtseekbar);
        // The seek bar is set to its maximum, and the stop-tracking callback is called by hand to
        // apply it. Destroying the screen and idling lets the open grid pick up GESTXTSIZE.
        text.setProgress(text.getMax());
        shadowOf(text).getOnSeekBarChangeListener().onStopTrackingTouch(text);
        sizes.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        found = find(latestDialog().getWindow().getDecorView(), v -> v instanceof GridView);
        assertEquals(LauncherState.prefs.getInt("GESTXTSIZE", 0),
                ((TextView) found.getChildAt(0).findViewById(R.id.item_app_label)).getTextSize(), 0f);
        found.performItemClick(null, 0, 0);
        assertNotNull(shadowOf(home).getNextStartedActivity().getComponent());

        // a drawn key that matches nothing: a toast, and no dialog left open
        swipe(home.findViewById(R.id.home_gesture_overlay), Z);
        assertEquals(context.getString(R.string.search_no_match, "zz"), ShadowToast.getTextOfLatestToast());
        assertFalse(latestDialog().isShowing());
    }
}
