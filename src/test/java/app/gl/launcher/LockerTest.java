/*
 * Robolectric tests of the password screen, the hidden-apps screen and the app locker, driven
 * through their views as a user would. Each secret-based test first stores a PIN or pattern
 * through the password activity; Hidden or the locker then checks input against it. Locker tests
 * grant the overlay and usage-stats permissions, lock rows in LockActivity and start
 * Passwordservice by hand. They then feed fake usage stats and events to name the app in front.
 * The overlay is found among the window manager's views. The static lastInFront is shared by all
 * inFront calls so that reported times keep rising.
 */
package app.gl.launcher;

import static app.gl.launcher.HomeActivityTest.installApp;
import static app.gl.launcher.HomeActivityTest.longPress;
import static app.gl.launcher.HomeActivityTest.names;
import static app.gl.launcher.HomeActivityTest.startHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import g.app.gl.locker.FakeLock;
import g.app.gl.locker.Passwordservice;
import g.app.gl.pattern.MaterialLockView;

/** Hidden apps, the password screen and the app locker, as a user meets them. */
@RunWith(RobolectricTestRunner.class)
public class LockerTest {
    /**
     * The application context, shared by every helper and test in this class.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before each test so LauncherState.prefs is set;
        // aLockedAppOpenedJustAfterAnUnlockStaysCovered edits it directly.
        LauncherState.initPreferences(context);
    }

    private static void idle(long ms) {
        // Runs every main-looper task that falls due within ms of clock time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void tapDigits(View root, String digits) {
        // Indexed by digit value: '7' - '0' = 7 selects R.id.button7; a non-digit character throws
        // ArrayIndexOutOfBoundsException.
        int[] keys = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
                R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};
        for (char d : digits.toCharArray()) root.findViewById(keys[d - '0']).performClick();
    }

    /** Draws the cells (digits 1-9) on a pattern view with one finger. */
    private static void draw(MaterialLockView view, String cells) {
        // A view never laid out has width 0, which would put every point at (0, 0), so it gets an
        // exact 300×300 layout.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 300, 300);
        }
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length(); i++) {
            // Cells are numbered row-major on a 3×3 grid: '6' becomes index 5, column 2, row 1, so
            // on 300 px x = 100 × 2.5 = 250 and y = 100 × 1.5 = 150.
            int cell = cells.charAt(i) - '1';
            float x = view.getWidth() / 3f * (cell % 3 + 0.5f);
            float y = view.getHeight() / 3f * (cell / 3 + 0.5f);
            // The first cell gets DOWN and later cells MOVE, with times one millisecond apart; an
            // UP at the last cell ends the stroke.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, x, y, 0));
            if (i == cells.length() - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + i + 1, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }

    /** Sets a PIN (or a pattern) on the password screen, with "blue" answering the first question. */
    private void setSecret(String secret, boolean pattern) {
        // Pattern or PIN is chosen, "blue" is filled in, and OK opens a dialog in which the secret
        // is entered twice; the activity finishing is the sign that it was stored.
        ActivityController<password> controller = Robolectric.buildActivity(password.class).setup();
        password screen = controller.get();
        ((RadioButton) screen.findViewById(pattern ? R.id.pass_pattern : R.id.pass_pin)).setChecked(true);
        ((TextView) screen.findViewById(R.id.forgot_ans)).setText("blue");
        screen.findViewById(R.id.forgot_ok).performClick();
        // The most recent dialog's decor view holds the keypad or pattern view for the secret.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        for (int i = 0; i < 2; i++) {
            if (pattern) draw((MaterialLockView) dialog.findViewById(R.id.pattern), secret);
            else tapDigits(dialog, secret);
        }
        assertTrue(screen.isFinishing());
    }

    private static boolean locked(Hidden hidden) {
        // Hidden counts as locked while its PASSWORD_VIEW_ID view is in the layout.
        return hidden.findViewById(R.id.PASSWORD_VIEW_ID) != null;
    }

    @Test
    public void pinSetOnPasswordScreenUnlocksHiddenAppsAndAWrongOneShakes() {
        setSecret("1234", false);
        Hidden hidden = Robolectric.buildActivity(Hidden.class).setup().get();
        TextView typed = hidden.findViewById(R.id.textPassword);

        // A wrong PIN sets an animation on the typed field; after 300 ms the field is empty and
        // the view remains.
        tapDigits(hidden.findViewById(R.id.PASSWORD_VIEW_ID), "4321");
        assertNotNull(typed.getAnimation());
        idle(300);
        assertEquals("", typed.getText().toString());
        assertTrue(locked(hidden));

        // The field was cleared, so the right PIN is typed from scratch and the view is gone 300
        // ms later.
        tapDigits(hidden.findViewById(R.id.PASSWORD_VIEW_ID), "1234");
        idle(300);
        assertFalse(locked(hidden));
    }

    @Test
    public void patternSetOnPasswordScreenUnlocksHiddenApps() {
        // The pattern runs down the left column (cells 1, 4, 7) and then along the bottom row (8,
        // 9).
        setSecret("14789", true);
        Hidden hidden = Robolectric.buildActivity(Hidden.class).setup().get();
        assertTrue(locked(hidden));

        draw((MaterialLockView) hidden.findViewById(R.id.pattern), "14789");

        // No idle is needed: the view is gone as soon as the drawn pattern matches.
        assertFalse(locked(hidden));
    }

    @Test
    public void securityAnswerOpensPasswordRecovery() {
        setSecret("1234", false);
        Hidden hidden = Robolectric.buildActivity(Hidden.class).setup().get();

        // The right security answer starts the password activity with "forgotted" set to "opened"
        // and finishes Hidden.
        hidden.findViewById(R.id.forgotpin).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((TextView) dialog.findViewById(R.id.forgot_ans)).setText("blue");
        dialog.findViewById(R.id.forgot_ok).performClick();

        Intent next = shadowOf(hidden).getNextStartedActivity();
        assertEquals(password.class.getName(), next.getComponent().getClassName());
        assertEquals("opened", next.getStringExtra("forgotted"));
        assertTrue(hidden.isFinishing());
    }

    @Test
    public void appsHiddenFromTheDrawerShowInHiddenAndUnhideBringsThemBack() {
        installApp("com.example.bank", "Bank");
        installApp("com.example.mail", "Mail");
        HomeActivity home = startHome();
        GridView drawer = home.findViewById(R.id.grid);
        // The position comes from the drawer's order, so the test does not depend on how the
        // drawer sorts.
        longPress(drawer, names(drawer).indexOf("Bank"));
        home.findViewById(R.id.dragop_hide).performClick();
        Intent hide = shadowOf(home).getNextStartedActivity();
        assertEquals(Hidden.class.getName(), hide.getComponent().getClassName());
        assertTrue(hide.getBooleanExtra("TOHIDE", false));
        // Hiding happens through a Hidden started with TOHIDE; running it through setup and
        // destroy completes it, and no secret is set in this test.
        Robolectric.buildActivity(Hidden.class, hide).setup().destroy();

        // The drawer captured before hiding updates in place and no longer lists Bank.
        assertEquals("[Mail]", names(drawer).toString());

        // Started without extras, Hidden lists the hidden apps.
        ActivityController<Hidden> controller = Robolectric.buildActivity(Hidden.class).setup();
        GridView list = controller.get().findViewById(R.id.hiapps_list);
        assertEquals("[Bank]", names(list).toString());
        longPress(list, 0);
        controller.get().findViewById(R.id.hided_img).performClick();
        // After Hidden is paused, stopped and destroyed, the same drawer lists both apps again.
        controller.pause().stop().destroy();

        assertEquals("[Bank, Mail]", names(drawer).toString());
    }

    /** Locks the apps at these rows of the locker's list, turns it on and starts its service. */
    private void startLocker(int... rows) {
        // Grants the overlay permission and the usage-stats app op, so the locker can cover apps
        // and read usage.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(),
                AppOpsManager.MODE_ALLOWED);

        LockActivity settings = Robolectric.buildActivity(LockActivity.class).setup().get();
        ListView apps = settings.findViewById(R.id.lock_apps_list);
        // Each row is clicked with a freshly built row view; the row index follows the list's own
        // order.
        for (int row : rows) apps.performItemClick(apps.getAdapter().getView(row, null, apps), row, 0);
        settings.findViewById(R.id.lock_switch).performClick();
        Intent started = shadowOf(settings).getNextStartedService();
        // The switch only records a service start, so the test checks it and then runs the service
        // itself.
        assertEquals(Passwordservice.class.getName(), started.getComponent().getClassName());

        // Creates the service and delivers one start command, with flags 0 and start id 1.
        Robolectric.buildService(Passwordservice.class, started).create().startCommand(0, 1);
        // Gives the locker a first front-app report, and 700 ms of looper time, before the test
        // reports its own.
        inFront("android");
    }

    /**
     * Static, so times stay strictly rising across every inFront call in the class.
     */
    private static long lastInFront;

    /** Reports the package as the app in front and lets the locker poll. */
    private void inFront(String pkg) {
        // The locker takes the latest use, so each report gets a later time than the one before.
        long now = lastInFront = Math.max(System.currentTimeMillis(), lastInFront + 1);
        // Two calls in the same millisecond at 5000 get 5000 and then 5001; each report adds a
        // daily stat ending at that time and a resume event for pkg + ".Main".
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE));
        usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(pkg).setFirstTimeStamp(now - 1000).setLastTimeStamp(now)
                .setLastTimeUsed(now).build());
        usage.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg)
                .setClass(pkg + ".Main").setTimeStamp(now)
                .setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build());
        // 700 ms of looper time lets the service's posted work run and act on the new report.
        idle(700);
    }

    @Test
    public void lockedAppInFrontIsCoveredUntilTheRightPinOrFingerprint() {
        installApp("com.example.bank", "Bank");
        setSecret("2580", false);
        startLocker(0);
        // Row 0 is locked, so Bank in front gets the lock window.
        inFront("com.example.bank");

        View lock = lockWindow();
        assertNotNull(lock);
        tapDigits(lock, "2580");
        // After the right PIN and 1 s of looper time, the lock window has been removed.
        idle(1000);
        assertNull(lockWindow());

        // With the fingerprint box checked the locker also opens FakeLock, where a finger unlocks.
        Intent fakeLock = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Other started activities are skipped until FakeLock; if none was started the loop ends
        // in a NullPointerException.
        while (!FakeLock.class.getName().equals(fakeLock.getComponent().getClassName())) {
            fakeLock = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        ActivityController<FakeLock> finger = Robolectric.buildActivity(FakeLock.class, fakeLock).setup();
        // A successful biometric result makes FakeLock finish.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle(300);
        assertTrue(finger.get().isFinishing());
    }

    @Test
    public void aLockedAppOpenedJustAfterAnUnlockStaysCovered() {
        installApp("com.example.bank", "Bank");
        installApp("com.example.mail", "Mail");
        // With the fingerprint option off, no FakeLock is started and the PIN alone unlocks.
        LauncherState.prefs.edit().putBoolean("FINGER_LOCK", false).commit();
        setSecret("2580", false);
        startLocker(0, 1);
        inFront("com.example.mail");
        tapDigits(lockWindow(), "2580");

        // Rows 0 and 1 are both locked, so unlocking one app still leaves the next one covered.
        inFront("com.example.bank");
        assertNotNull(lockWindow());
    }

    /** The locker's window over the app in front, or null. */
    private View lockWindow() {
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf(
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        // The first window whose view has the password_view id is the lock window.
        for (View view : windows.getViews()) {
            if (view.getId() == R.id.password_view) return view;
        }
        return null;
    }
}
