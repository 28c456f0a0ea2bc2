/*
 * Robolectric tests that drive the launcher's settings screens and check that each change lands in
 * LauncherState.prefs (and, for swipes, the SwipeDB table) and reaches the running HomeActivity.
 * setUp starts a fresh home for every test. fragment(which) builds a GLsettings screen for one
 * section and keeps its controller in settingsScreen, and tests pause and stop that controller
 * before they read home's views. Dialogs are reached through ShadowDialog.getLatestDialog, so each
 * dialog must be opened just before it is read. The main looper is idled after clicks whose
 * effects are posted rather than run at once.
 */
package app.gl.launcher;

import static app.gl.launcher.HomeActivityTest.installApp;
import static app.gl.launcher.HomeActivityTest.installIconPack;
import static app.gl.launcher.HomeActivityTest.longPress;
import static app.gl.launcher.HomeActivityTest.startHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import g.app.gl.al.numberpicker.NumberPicker;
import g.app.gl.al.preference.IconPackPref;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** The running home screen, which the settings screens tell of their changes. */
    private HomeActivity home;
    /**
     * Controller of the GLsettings screen that fragment(String) built last; tests pause, stop or
     * recreate it so that they act on that same screen instance.
     */
    private ActivityController<GLsettings> settingsScreen;

    @Before
    public void setUp() {
        // A new home per test, so every view asserted on belongs to this test's HomeActivity and
        // not to one left over from an earlier test.
        home = startHome();
    }

    @Test
    public void everySettingsScreenOpensFromSettingsActivity() throws Exception {
        // A long press on empty home opens the home menu; its settings entry opens the list.
        home.onCancel("swipe_on_home");
        home.findViewById(R.id.home_menu_settings).performClick();
        // The intent that the home menu's settings entry started is replayed into a real
        // SettingsActivity so that its list rows can be clicked.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ListView list = settings.findViewById(R.id.settings_list);
        List<String> opened = new ArrayList<>();
        // Each row is clicked in turn and the started intent is recorded as "class extra". An
        // intent without the extra records the text "null", which is how the plain screens are
        // matched at the end.
        for (int i = 0; i < list.getCount(); i++) {
            list.performItemClick(null, i, i);
            Intent intent = shadowOf(settings).getNextStartedActivity();
            String name = intent.getComponent().getClassName();
            opened.add(name + " " + intent.getStringExtra("which"));
            // Only GLsettings targets hold preference screens, so only they are walked for editor
            // intents.
            if (!name.equals(GLsettings.class.getName())) continue;
            // The editors open from the preference screens.
            GLsettings screen = Robolectric.buildActivity(GLsettings.class, intent).setup().get();
            for (Preference p : preferences(fragment(screen).getPreferenceScreen())) {
                // Preferences without an intent toggle in place or open a dialog and start no
                // activity, so they are skipped.
                if (p.getIntent() == null) continue;
                p.performClick();
                Intent editor = shadowOf(screen).getNextStartedActivity();
                // Editors are recorded with their TYPE extra, so SizeSettings appears once for
                // each size kind it is opened with.
                opened.add(editor.getComponent().getClassName() + " " + editor.getStringExtra("TYPE"));
                Class<?> type = Class.forName(editor.getComponent().getClassName());
                // Each editor except GestureHomeList is built and must still be running after
                // setup; GestureHomeList is only checked to have been started.
                if (!type.getSimpleName().equals("GestureHomeList"))
                    assertFalse(Robolectric.buildActivity(type.asSubclass(android.app.Activity.class), editor)
                            .setup().get().isFinishing());
            }
        }
        for (String which : new String[]{"home_gest", "home_drawer", "dock", "app_drawer", "look_feel", "swipe", "folder"})
            assertTrue(which, opened.contains("app.gl.launcher.GLsettings " + which));
        for (String type : new String[]{"home", "view", "viewges", "dock", "folder"})
            assertTrue(type, opened.contains("app.gl.launcher.SizeSettings " + type));
        for (String screen : new String[]{"DockBackground", "GestureRegion", "AppDrawerBackground", "Hidden",
                "GestureHomeList", "password", "LockActivity", "Help"})
            assertTrue(screen, opened.contains("app.gl.launcher." + screen + " null"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void eachPreferenceScreenStoresUnderTheKeyTheCodeReads() {
        PreferenceFragmentCompat homeGestures = fragment("home_gest");
        // SHOWSTATUS is read with a default of true, so a single click must leave false stored.
        homeGestures.findPreference("SHOWSTATUS").performClick();
        assertFalse(LauncherState.prefs.getBoolean("SHOWSTATUS", true));
        SeekBar gestureSize = homeGestures.getListView().findViewById(R.id.gesture_size_skbar);
        gestureSize.setProgress(12);
        // After setProgress, the stop-tracking callback that ends a real drag is invoked by hand.
        shadowOf(gestureSize).getOnSeekBarChangeListener().onStopTrackingTouch(gestureSize);
        // The screen is paused and stopped before the overlay's stroke width is read; with
        // progress 12 the width must be exactly 12.
        settingsScreen.pause().stop();
        assertEquals(12f, ((HomeGestureOverlay) home.findViewById(R.id.home_gesture_overlay)).getGestureStrokeWidth(), 0f);

        // A drawer folder of Mail, then the folder colour made red: its icon is drawn on red.
        installApp("com.example.mail", "Mail");
        // Home is started again so that its drawer lists the newly installed app.
        home = startHome();
        GridView drawer = home.findViewById(R.id.grid);
        // Long-pressing drawer cell 0 and taking the folder action makes the folder whose icon is
        // checked below.
        longPress(drawer, 0);
        home.findViewById(R.id.dragop_folder).performClick();
        fragment("folder").findPreference("FOLDERICCLR").performClick();
        AlertDialog folderColour = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) folderColour.findViewById(R.id.clr_picker_sat)).setProgress(100);
        // The positive button keeps the picked colour, and idling runs the posted work before the
        // screen is stopped.
        folderColour.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        settingsScreen.pause().stop();
        Bitmap folderIcon = ((BitmapDrawable) ((DrawerItem) drawer.getAdapter().getItem(0)).icon).getBitmap();
        // A green channel below 128 at pixel (0, 0) is how the test tells that the icon sits on
        // the picked red colour.
        assertTrue(Color.green(folderIcon.getPixel(0, 0)) < 128);

        fragment("app_drawer").findPreference("PAGEANIM").performClick();
        // Row 4 of the multi-choice list is stored as its index, so PAGEANIM must read 4.
        chooseInList(R.id.multi_list_view, 4);
        assertEquals(4, LauncherState.prefs.getInt("PAGEANIM", 0));

        // The first view with the preference library's seekbar id is taken as the drawer style
        // slider.
        SeekBar style = fragment("app_drawer").getListView().findViewById(androidx.preference.R.id.seekbar);
        style.setProgress(1);
        shadowOf(style).getOnSeekBarChangeListener().onStopTrackingTouch(style);
        settingsScreen.pause().stop();
        // After the style change the drawer grid must still be visible.
        assertEquals(View.VISIBLE, home.findViewById(R.id.grid).getVisibility());

        fragment("dock").findPreference("DOCK").performClick();
        // DOCK is read with a default of true; one click stores false, and once the screen stops
        // the dock host must be GONE.
        assertFalse(LauncherState.prefs.getBoolean("DOCK", true));
        settingsScreen.pause().stop();
        assertEquals(View.GONE, home.findViewById(R.id.dock_host).getVisibility());

        fragment("swipe").findPreference("doubletap").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        chooseInList(R.id.applisthomegeslistview, 1);
        assertEquals("g.app.gl.al.SettingsActivity", LauncherState.prefs.getString("doubletapcna", null));
        // The same choice must also be written to the swipe table of SwipeDB; column 1 of the
        // doubletap row (intent) holds the class name.
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("SwipeDB", 0, null);
        Cursor row = db.rawQuery("SELECT pname, intent FROM swipe WHERE type='doubletap'", null);
        assertTrue(row.moveToFirst());
        assertEquals("g.app.gl.al.SettingsActivity", row.getString(1));
        row.close();
        db.close();
        // a double tap on home runs it
        long t = SystemClock.uptimeMillis();
        // Down, up, down, up at one point, 60 ms apart, make the double tap that home must answer
        // by starting the stored activity.
        int[] taps = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < taps.length; i++) {
            home.findViewById(R.id.home_holder).dispatchTouchEvent(MotionEvent.obtain(t + i * 60, t + i * 60, taps[i], 100, 300, 0));
        }
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // A SettingsActivity is started before the theme change so that the test can see the
        // change replace it.
        ActivityController<SettingsActivity> list = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity listBefore = list.get();
        fragment("look_feel").findPreference("THEME").performClick();
        chooseInList(R.id.multi_list_view, 1);
        assertEquals(1, LauncherState.prefs.getInt("THEME", 0));
        // Choosing theme row 1 must store 1 and send the theme-changed broadcast.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "g.app.gl.al.THEME_CHANGED".equals(i.getAction())));
        // This passes only if the controller now holds a different activity instance than before
        // the theme change.
        assertNotSame(listBefore, list.get());
    }

    @Test
    public void colourPickerStoresThePickedColourAndCardColourKeepsAnAlphaOfAtLeast80() {
        PreferenceFragmentCompat drawer = fragment("app_drawer");
        // CARDBKGRND is clicked before the card colour preference opens its picker.
        drawer.findPreference("CARDBKGRND").performClick();
        drawer.findPreference("CARDBKGRNDCLR").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.clr_picker_hue)).setProgress(120);
        ((SeekBar) dialog.findViewById(R.id.clr_picker_sat)).setProgress(100);
        ((SeekBar) dialog.findViewById(R.id.clr_picker_val)).setProgress(100);
        ((SeekBar) dialog.findViewById(R.id.clr_picker_alpha)).setProgress(30);
        // Hue 120 at full saturation and value is pure green. The alpha slider at 30 is raised to
        // 80 when the colour is kept, so argb(80, 0, 255, 0) is what must be stored.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.argb(80, 0, 255, 0), LauncherState.prefs.getInt("CARDBKGRNDCLR", 0));
        settingsScreen.pause().stop();
        // The first drawer page's background must carry the same alpha of 80 once the screen
        // stops.
        assertEquals(80, ((ViewGroup) home.findViewById(R.id.drawer_pager)).getChildAt(0).getBackground().getAlpha());
    }

    @Test
    public void sizeSettingsSliderAndGridChangeTheStoredSizes() {
        // Rows 5 and columns 4 are stored first, so that one step up on each picker gives the
        // expected 6 and 5.
        LauncherState.prefs.edit().putInt("ROWNO", 5).putInt("COLUMNNO", 4).commit();
        ActivityController<SizeSettings> controller = Robolectric.buildActivity(SizeSettings.class,
                new Intent().putExtra("TYPE", "view")).setup();
        SizeSettings sizes = controller.get();
        int textSize = LauncherState.prefs.getInt("TXTSIZE", 0);
        SeekBar textBar = sizes.findViewById(R.id.txtseekbar);
        // The text slider is moved to its maximum so that the stored size must differ from the
        // size read before.
        textBar.setProgress(textBar.getMax());
        shadowOf(textBar).getOnSeekBarChangeListener().onStopTrackingTouch(textBar);
        assertNotEquals(textSize, LauncherState.prefs.getInt("TXTSIZE", 0));

        ((View) sizes.findViewById(R.id.grid_txt).getParent()).performClick();
        Dialog grid = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        // tapEnd steps each picker up by one value: rows 5 to 6 and columns 4 to 5.
        tapEnd(grid.findViewById(R.id.norows));
        tapEnd(grid.findViewById(R.id.nocolumns));
        grid.findViewById(R.id.grid_picker_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, LauncherState.prefs.getInt("ROWNO", 0));
        assertEquals(5, LauncherState.prefs.getInt("COLUMNNO", 0));

        // The SizeSettings screen is destroyed and the looper idled before home's first drawer
        // page is read; it must then show 5 columns.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup drawerPages = home.findViewById(R.id.drawer_pager);
        assertEquals(5, ((GridView) drawerPages.getChildAt(0)).getNumColumns());
    }

    @Test
    public void dockBackgroundStoresItsValuesAndTellsHome() {
        // The dock background is captured first; a different drawable object after the screen
        // stops shows that home rebuilt it.
        Drawable dockBefore = home.findViewById(R.id.dock_host).getBackground();
        ActivityController<DockBackground> controller = Robolectric.buildActivity(DockBackground.class).setup();
        DockBackground dock = controller.get();
        ((View) dock.findViewById(R.id.top_m_switch).getParent()).performClick();
        SeekBar stroke = dock.findViewById(R.id.stroke_size_seekbar);
        // Stroke progress 2 is stored as DOCKBKstrokesize 2 once tracking stops.
        stroke.setProgress(2);
        shadowOf(stroke).getOnSeekBarChangeListener().onStopTrackingTouch(stroke);
        controller.pause().stop();
        assertTrue(LauncherState.prefs.getBoolean("DOCKBKmtop", false));
        assertEquals(2, LauncherState.prefs.getInt("DOCKBKstrokesize", 0));
        assertNotSame(dockBefore, home.findViewById(R.id.dock_host).getBackground());
    }

    @Test
    public void appDrawerBackgroundStoresColoursAndTellsHome() {
        ActivityController<AppDrawerBackground> controller = Robolectric.buildActivity(AppDrawerBackground.class).setup();
        AppDrawerBackground drawer = controller.get();
        ((View) drawer.findViewById(R.id.chgoptionclrimgview).getParent()).performClick();
        AdapterView<?> swatches = (AdapterView<?>) ((AlertDialog) ShadowDialog.getLatestDialog()).getWindow()
                .getDecorView().findViewById(R.id.clr_swatch_grid);
        // Swatch 6 stores its colour under APPSCOLR at once, with no confirm button.
        swatches.performItemClick(null, 6, 6);
        assertEquals(0xFFF44336, LauncherState.prefs.getInt("APPSCOLR", 0));

        // A see-through drawer colour over the dim at its most: the drawer shows black.
        ((View) drawer.findViewById(R.id.chgtxtclrimgview).getParent()).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) picker.findViewById(R.id.clr_picker_alpha)).setProgress(0);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(Color.WHITE, LauncherState.prefs.getInt("DRAWERCLR", Color.WHITE));
        ((ViewGroup) drawer.findViewById(R.id.ctrl_host)).getChildAt(2).performClick();
        AlertDialog dim = (AlertDialog) ShadowDialog.getLatestDialog();
        SeekBar wall = dim.findViewById(R.id.wall_seekbar);
        // The slider at 255 is the strongest dim; its value is reported through the stop-tracking
        // callback, and then the dialog is closed with its negative button.
        wall.setProgress(255);
        shadowOf(wall).getOnSeekBarChangeListener().onStopTrackingTouch(wall);
        dim.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        controller.pause().stop().destroy();
        // A transparent drawer colour over full dim must leave home's drawer holder plain black,
        // and the drag count text must take the APPSCOLR swatch colour.
        assertEquals(Color.BLACK, ((ColorDrawable) home.findViewById(R.id.drawer_holder).getBackground()).getColor());
        assertEquals(0xFFF44336, ((TextView) home.findViewById(R.id.dragop_count)).getCurrentTextColor());
    }

    @Test
    public void swipeSetToAShortcutIsKeptWhenTheScreenIsRecreatedDuringThePick() {
        PreferenceFragmentCompat swipe = fragment("swipe");
        // No shortcut makers yet: the picker opens empty.
        swipe.findPreference("swipeup").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Row 1 of the swipe action dialog opens the shortcut picker grid, which has no entries
        // while no activity handles ACTION_CREATE_SHORTCUT.
        assertEquals(0, ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.widget_prev_img_gridView)).getCount());

        ComponentName maker = new ComponentName("com.example.dialer", "com.example.dialer.DirectCall");
        // Registering an activity with an ACTION_CREATE_SHORTCUT filter gives the picker one
        // entry, at position 0.
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(maker);
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(maker, new IntentFilter(Intent.ACTION_CREATE_SHORTCUT));
        swipe.findPreference("swipeup").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.widget_prev_img_gridView)).performItemClick(null, 0, 0);
        // Picking that entry must start the maker from the settings screen.
        assertEquals(maker, shadowOf(settingsScreen.get()).getNextStartedActivity().getComponent());
        // The screen is rotated while the maker is open; its result reaches the new screen.
        settingsScreen.recreate();
        settingsScreen.get().onActivityResult(112, Activity.RESULT_OK, new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_DIAL)).putExtra(Intent.EXTRA_SHORTCUT_NAME, "Call"));
        // The stored value and the shown summary are the shortcut name followed by the app's
        // shortcut string, for example "Call" plus R.string.shortcut.
        String label = "Call" + home.getString(R.string.shortcut);
        assertEquals(label, LauncherState.prefs.getString("swipeup", null));
        assertEquals(label, fragment(settingsScreen.get()).findPreference("swipeup").getSummary());
    }

    /** Job 9: an icon pack chosen in the look-and-feel settings draws its icons in the drawer. */
    @Test
    public void iconPackChosenInLookAndFeelDrawsThePacksIcons() throws Exception {
        installApp("com.example.mail", "Mail");
        installApp("com.example.notes", "Notes");
        installIconPack("com.example.pack");
        // The pack's resources: an appfilter giving Mail the pack's drawable "mail_icon".
        XmlPullParser xml = XmlPullParserFactory.newInstance().newPullParser();
        xml.setInput(new StringReader("<resources><item component=\"ComponentInfo{com.example.mail/"
                + "com.example.mail.Main}\" drawable=\"mail_icon\"/></resources>"));
        Resources own = home.getResources();
        // The pack's Resources reuse the app's assets but know only two names: appfilter resolves
        // to id 1, mail_icon to id 2, and every other name to 0.
        ShadowPackageManager.resources.put("com.example.pack", new Resources(own.getAssets(),
                own.getDisplayMetrics(), own.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String pkg) {
                return name.equals("appfilter") ? 1 : name.equals("mail_icon") ? 2 : 0;
            }

            @Override
            public XmlResourceParser getXml(int id) {
                // Whatever id is asked for, getXml returns a proxy that forwards each
                // XmlResourceParser call to the same-named XmlPullParser method of the string
                // parser and ignores close, so the launcher reads the appfilter above.
                return (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[]{XmlResourceParser.class}, (proxy, m, args) -> m.getName().equals("close")
                                ? null : XmlPullParser.class.getMethod(m.getName(), m.getParameterTypes()).invoke(xml, args));
            }
        });
        // Id 2 in the pack resolves to a red ColorDrawable, the icon the appfilter gives Mail.
        shadowOf(home.getPackageManager()).addDrawableResolution("com.example.pack", 2, new ColorDrawable(Color.RED));

        for (Preference p : preferences(fragment("look_feel").getPreferenceScreen())) {
            // Clicking each IconPackPref opens the pack chooser; its row 1 is taken to be the
            // installed pack.
            if (p instanceof IconPackPref) p.performClick();
        }
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);

        assertEquals("com.example.pack", LauncherState.prefs.getString("ICONPACKPACKAGE", null));
        assertTrue(LauncherState.prefs.getBoolean("ICONPACK", false));
        ListAdapter drawer = ((GridView) home.findViewById(R.id.grid)).getAdapter();
        for (int i = 0; i < drawer.getCount(); i++) {
            DrawerItem app = (DrawerItem) drawer.getItem(i);
            // Mail alone must have an icon that differs from its activeIcon, and every other app
            // must keep them the same object; the app's name is the failure message.
            assertEquals(app.displayName, app.displayName.equals("Mail"), app.icon != app.activeIcon);
        }
    }

    private PreferenceFragmentCompat fragment(String which) {
        // Builds a new GLsettings for the section and replaces settingsScreen, so later pause,
        // stop or recreate calls act on this screen; earlier controllers are not stopped.
        settingsScreen = Robolectric.buildActivity(GLsettings.class, new Intent().putExtra("which", which)).setup();
        return fragment(settingsScreen.get());
    }

    private static PreferenceFragmentCompat fragment(GLsettings screen) {
        // The preference fragment is found under the content container id, where the test expects
        // GLsettings to place it.
        return (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Flattens the group depth first, each group before its children, so preferences inside nested
     * categories are found too.
     */
    private static List<Preference> preferences(PreferenceGroup group) {
        List<Preference> all = new ArrayList<>();
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            all.add(p);
            if (p instanceof PreferenceGroup) all.addAll(preferences((PreferenceGroup) p));
        }
        return all;
    }

    /** Taps row `position` of the list in the dialog shown last. */
    private static void chooseInList(int listId, int position) {
        AdapterView<?> list = ShadowDialog.getLatestDialog().findViewById(listId);
        // The item view is built from the adapter and passed along for click handlers that read
        // it, and idling then runs the work they post.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the value after the current one on a number picker and lets the wheel settle. */
    private static void tapEnd(NumberPicker picker) {
        // The point 2 px in from the bottom-right corner lies on the picker's next value.
        float x = picker.getWidth() - 2, y = picker.getHeight() - 2;
        long now = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Twenty 50 ms sleeps move the clock one second in all; computeScroll runs after each step
        // so that the scroll can finish before the value is read.
        for (int i = 0; i < 20; i++) {
            SystemClock.sleep(50);
            picker.computeScroll();
        }
    }
}
