/*
 * Locks chosen apps behind a full-screen PIN or pattern overlay, run as a sticky foreground
 * service. onCreate checks the locked and owner tables and, only when locking is on, calls
 * initialize, which reads settings from two SQLite databases, builds the lock view and window
 * parameters, installs the static stateListener and starts a 250 ms poll of the foreground
 * package. Each poll compares the front package with the previous one; entering a locked package
 * (or the system Settings package) shows the overlay or starts FakeLock, and leaving it fades the
 * overlay out. Unlock results come back through the LockCallback methods and stateListener, and
 * all of them hide the overlay and set relockPending.
 */
package g.app.gl.locker;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.core.app.NotificationCompat;

import app.pinpad.LockCallback;
import app.pinpad.LockScreenView;
import app.pinpad.PinPadView;

import app.gl.launcher.ErrorLogger;
import app.gl.launcher.LockActivity;
import app.gl.launcher.R;
import app.gl.launcher.password;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Implements LockCallback so the PIN and pattern views can report a forgotten PIN or a successful
 * unlock back to this service.
 */
public class Passwordservice
        extends Service
        implements LockCallback {

    // Static state shared with other classes of this package
    static StateListener stateListener;
    /**
     * Package-visible static flag. It is set true when a lock is shown, when the overlay is hidden
     * after leaving or unlocking, and in onDestroy. It is cleared only in onPackageUnlocked, just
     * before a new lock is shown.
     */
    static boolean relockPending;

    /**
     * Implemented by the lambda that initialize assigns to stateListener. onDestroy sets the field
     * back to null, and it is null before initialize runs, so any caller must check it first.
     */
    interface StateListener {
        void onStateChanged(boolean unlocked, String packageName, boolean isLockScreenVisible);
    }

    // SDK level checks
    private final boolean supportsChannels = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    /**
     * From Pie on, showLock never starts the fingerprint activity, and showFakeLockIfNeeded always
     * takes its first branch and returns true.
     */
    private final boolean supportsPie = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;

    // Views
    private PinPadView pinView;
    /**
     * Window root that is added to and removed from the WindowManager. Every show inflates a new
     * one, so deferred removals compare against it by identity.
     */
    private LinearLayout lockView;
    /**
     * Only one of patternView and pinView is built in initialize, chosen by usePattern. The other
     * stays null, and every lookup casts according to the same flag.
     */
    private LockScreenView patternView;

    // WindowManager
    private WindowManager windowManager;
    /**
     * Built once in initialize at the full real screen size and reused for every addView.
     */
    private WindowManager.LayoutParams layoutParams;

    /**
     * Taken from getRealSize, so it includes the system bars; the overlay therefore covers the
     * whole display.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Column 1 of the last row of the password table, or the empty string when that table has no
     * rows.
     */
    private String savedPassword;
    private boolean stealthMode;
    private boolean usePattern;
    private boolean adaptiveMode;
    /**
     * Column 2 of the theme table. It is passed both to the lock views and to FakeLock as
     * "bottomM".
     */
    private int bottomMargin = 0;
    /**
     * Result of hasFingerprintHardware. It is read only by startFingerprintActivity.
     */
    private boolean fingerprintAvailable = false;

    // Package tracking
    private static String lastUnlockedPackage = "old";
    /**
     * Static and updated only with non-null detection results. It is compared with settingsPackage
     * and with this app's own package name.
     */
    private static String currentPackage = "";
    /**
     * Package of the first activity that resolves ACTION_SETTINGS, or the empty string when none
     * does. isLockedPackage treats it as locked whenever locking is enabled.
     */
    private static String settingsPackage = "";
    private String foregroundPackage;

    // Lock state
    private boolean overlayShown = false;
    /**
     * Column 0 of each lockedapps row. Only contains() reads it, so duplicate rows have no effect.
     */
    private List<String> lockedApps;
    /**
     * When false, isLockedPackage reports nothing as locked. onCreate sets it and stops the
     * service whenever it ends up false.
     */
    private boolean lockEnabled = true;

    // Preferences
    private boolean useFinger = false;
    private boolean vibrateOnError = false;
    private int theme = 0;

    // Polling
    private Handler pollHandler;
    private Runnable pollTask;
    /**
     * The poll runs about four times a second; the first check waits one interval after
     * startPolling.
     */
    private int pollInterval = 250;

    /**
     * Created and registered in initialize and unregistered in onDestroy.
     */
    private BroadcastReceiver screenOffReceiver;

    /**
     * Sets relockPending, adds the pattern or PIN overlay according to usePattern and marks it as
     * shown. Below Pie it also launches the fingerprint activity when hardware was detected.
     */
    private void showLock() {
        relockPending = true;
        if (usePattern)
            showPatternView();
        else
            showPasswordView();
        overlayShown = true;
        if (!supportsPie)
            startFingerprintActivity();
    }

    /**
     * Returns true when it has taken over locking for currentPackage, so onPackageUnlocked does
     * not call showLock again. On Pie and later both branches return true. Below Pie it returns
     * true only on Oreo when Settings is in front.
     */
    private boolean showFakeLockIfNeeded() {
        if (supportsPie) {
            // Outside Settings and without fingerprint, show the overlay directly.
            if (!currentPackage.equals(settingsPackage) && !useFinger) {
                showLock();
                return true;
            } else {
                // Check the foreground package once more after a short delay
                Handler alarm = new Handler();
                // postDelayed returns false when the message cannot be queued. In that case the
                // own-package check runs at once, so the overlay is not silently skipped.
                if (!alarm.postDelayed(() -> {
                    if (!currentPackage.equals(this.getPackageName()))
                        showLock();
                }, 300) && !currentPackage.equals(this.getPackageName()))
                    showLock();
                // In this branch FakeLock is started as well, on top of the overlay scheduled
                // above.
                startFakeLock();
                return true;
            }
        } else {
            // Below Pie, Settings on Android O and later is locked with FakeLock
            if (supportsChannels && currentPackage.equals(settingsPackage)) {
                startFakeLock();
                return true;
            }
        }
        // Below Oreo, or on Oreo outside Settings, it returns false and the caller shows the
        // overlay itself.
        return false;
    }

    /**
     * Runs when a locked package comes to the front. It removes any current overlay without
     * animation, so a new one is never stacked on an old one, then lets showFakeLockIfNeeded
     * choose the lock. showLock sets relockPending back to true.
     */
    private void onPackageUnlocked() {
        relockPending = false;
        hideLockView(false);
        if (showFakeLockIfNeeded()) return;
        showLock();
    }

    /**
     * Finds the lock child by its ID inside the password_view container and stops its fingerprint
     * listening. The cast relies on usePattern matching the view built in initialize.
     */
    private void resetPasswordView() {
        // Stop listening for fingerprint
        if (usePattern) {
            LockScreenView pv = lockView
                    .findViewById(R.id.password_view)
                    .findViewById(R.id.PASSWORD_VIEW_ID);
            pv.stopFingerprint();
        } else {
            PinPadView pv = lockView
                    .findViewById(R.id.password_view)
                    .findViewById(R.id.PASSWORD_VIEW_ID);
            pv.stopFingerprint();
        }
    }

    /**
     * Used when windowManager.addView throws. It posts a notification that opens LockActivity,
     * then turns locking off in the database and stops the service.
     */
    private void stopAfterNotify() {
        showRelockNotification();
        disableLock();
    }

    /**
     * Writes 0 to the no column of every row in locked; onCreate stops the service whenever a
     * locked row's first column is not 1. Any exception is swallowed, and then stopSelf is not
     * reached.
     */
    private void disableLock() {
        try {
            SQLiteDatabase database =
                    openOrCreateDatabase("LockDB", MODE_PRIVATE, null);
            database.execSQL("UPDATE locked SET no=0");
            database.close();
            stopSelf();
        } catch (Exception e) {
        }
    }

    /**
     * When the screen turns off with a locked package in front, the lock is shown again, so the
     * app is locked when the screen comes back. If currentPackage is null it returns without doing
     * anything.
     */
    private void onScreenOff() {
        if (currentPackage == null) return;
        if (isLockedPackage(currentPackage)) {
            lastUnlockedPackage = currentPackage;
            onPackageUnlocked();
        }
    }

    // ---- Lock hide/show --------------------------------------------------------

    private void hideLockView(boolean animate) {
        // Cleared before the early return, so the poll sees no overlay even if nothing was
        // attached.
        overlayShown = false;
        if (lockView == null || lockView.getParent() == null) return;
        // On the animated path the method returns without the immediate removal below, because
        // removal happens on the delayed handler instead.
        if (animate) {
            try {
                // The fade starts at 200 ms and lasts 300 ms, so it ends at 500 ms, exactly when
                // the removal below is scheduled. Both act on this view only; a lock shown in the
                // meantime has a view of its own and stays.
                final LinearLayout fading = lockView;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ObjectAnimator.ofPropertyValuesHolder(fading,
                                PropertyValuesHolder.ofFloat("Alpha", 0.f))
                                .setDuration(300).start();
                    }
                }, 200);
                // If the removal cannot be queued, the view is removed at once so the overlay
                // cannot stay on screen.
                if (!new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (lockView == fading) removeLockView();
                    }
                }, 500)) {
                    removeLockView();
                }
                return;
            } catch (Exception e) {
                // When scheduling fails with an exception, control falls through to the immediate
                // removal below.
                ErrorLogger.logException(e);
            }
        }
        removeLockView();
    }

    /**
     * Needs lockedApps, which initialize fills before polling starts. Settings counts as locked
     * even when it is missing from the list. For example, with lockEnabled true and a package in
     * lockedApps the result is true, and with lockEnabled false it is false for every package.
     */
    private boolean isLockedPackage(String pkg) {
        if (!lockEnabled) return false;
        if (pkg.equals(settingsPackage)) return true;
        return lockedApps.contains(pkg);
    }

    // ---- Polling ----------------------------------------------------------------

    private void startPolling() {
        // The handler is created on the thread that calls initialize, so every poll, lock and hide
        // runs on that thread.
        pollHandler = new Handler();
        pollTask = new Runnable() {
            @Override
            public void run() {
                // A null result means detection failed or the fingerprint activity is in front.
                // currentPackage and lastUnlockedPackage then stay unchanged, so nothing is
                // triggered.
                foregroundPackage = getForegroundPackage();
                if (foregroundPackage != null) {
                    currentPackage = foregroundPackage;
                    // A lock is triggered only when the foreground package changes. With a 250 ms
                    // poll, staying in a locked app for 10 s gives about 40 polls but only the
                    // first one locks, as the update below makes every later poll see no change.
                    if (!currentPackage.equals(lastUnlockedPackage)) {
                        if (isLockedPackage(currentPackage)) {
                            lastUnlockedPackage = currentPackage;
                            onPackageUnlocked();
                        } else if (overlayShown) {
                            relockPending = true;
                            hideLockView(true);
                        }
                    }
                    lastUnlockedPackage = currentPackage;
                }
                // Re-posts itself after each run; only onDestroy removing pollTask ends the loop.
                pollHandler.postDelayed(this, pollInterval);
            }
        };
        pollHandler.postDelayed(pollTask, pollInterval);
    }

    // ---- Foreground detection strategies ---------------------------------------

    private String getForegroundPackageByStats() {
        // Picks the package with the latest lastTimeUsed from the past 10 s; when two entries
        // share a timestamp, the later one overwrites the earlier in the TreeMap. It then keeps
        // only the newest event up to 30 s ahead. For example, if one package was last used at
        // t=100 and another at t=200, the second is the candidate. It is returned only if its
        // newest event is MOVE_TO_FOREGROUND; otherwise the result is null.
        UsageStatsManager usageStatsManager =
                (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        long endTime = System.currentTimeMillis();
        long beginTime = endTime - 10000;
        List<UsageStats> statsList = usageStatsManager
                .queryUsageStats(UsageStatsManager.INTERVAL_DAILY, beginTime, endTime + 1000);
        if (statsList != null && !statsList.isEmpty()) {
            SortedMap<Long, UsageStats> statsMap = new TreeMap<>();
            for (UsageStats usageStats : statsList)
                statsMap.put(usageStats.getLastTimeUsed(), usageStats);
            if (!statsMap.isEmpty()) {
                String topActivity = statsMap.get(statsMap.lastKey()).getPackageName();
                try {
                    UsageEvents usageEvents =
                            usageStatsManager.queryEvents(beginTime, endTime + 30000);
                    final UsageEvents.Event lastEvent =
                            new UsageEvents.Event();
                    if (usageEvents != null) {
                        // The same Event object is filled on every iteration, so after the loop it
                        // holds the newest event. Any exception in this block, including one from
                        // comparing an empty event, yields null.
                        while (usageEvents.hasNextEvent())
                            usageEvents.getNextEvent(lastEvent);
                        if (lastEvent.getPackageName().equals(topActivity) &&
                                lastEvent.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                            // Returns null when the app's own ForFinger activity is in front, so
                            // the poll treats it as no change instead of as leaving the locked
                            // app.
                            if (topActivity.equals(this.getPackageName()) &&
                                    lastEvent.getClassName().equals("g.app.gl.locker.ForFinger"))
                                return null;
                            return topActivity;
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    /**
     * Same method as getForegroundPackageByStats, except that the newest event must be
     * ACTIVITY_RESUMED.
     */
    private String getForegroundPackageByEvents() {
        UsageStatsManager usageStatsManager =
                (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        long endTime = System.currentTimeMillis();
        long beginTime = endTime - 10000;
        List<UsageStats> statsList = usageStatsManager
                .queryUsageStats(UsageStatsManager.INTERVAL_DAILY, beginTime, endTime + 1000);
        if (statsList != null && !statsList.isEmpty()) {
            SortedMap<Long, UsageStats> statsMap = new TreeMap<>();
            for (UsageStats usageStats : statsList)
                statsMap.put(usageStats.getLastTimeUsed(), usageStats);
            if (!statsMap.isEmpty()) {
                String topActivity = statsMap.get(statsMap.lastKey()).getPackageName();
                try {
                    UsageEvents usageEvents =
                            usageStatsManager.queryEvents(beginTime, endTime + 30000);
                    final UsageEvents.Event lastEvent =
                            new UsageEvents.Event();
                    if (usageEvents != null) {
                        while (usageEvents.hasNextEvent())
                            usageEvents.getNextEvent(lastEvent);
                        if (lastEvent.getPackageName().equals(topActivity) &&
                                lastEvent.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) {
                            if (topActivity.equals(this.getPackageName()) &&
                                    lastEvent.getClassName().equals("g.app.gl.locker.ForFinger"))
                                return null;
                            return topActivity;
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    /**
     * Reads the non-public processState field by reflection. If that lookup fails, state stays
     * null, no process matches, and the result is null.
     */
    private String getForegroundPackageByProcess() {
        // For Android 5.0 (API 21): use reflection for processState
        Field processStateField = null;
        try {
            processStateField = ActivityManager.RunningAppProcessInfo.class
                    .getDeclaredField("processState");
        }catch (Exception e){}
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processList = am.getRunningAppProcesses();
        String packageName = null;
        // The first process that is foreground, has reason code 0 and has process state 2 (marked
        // as PROCESS_STATE_TOP) supplies the first entry of its pkgList. A null process list
        // throws, and getForegroundPackage catches that.
        for (ActivityManager.RunningAppProcessInfo process : processList) {
            if (process.importance ==
                    ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && process.importanceReasonCode == 0) {
                Integer state = null;
                try {
                    state = (processStateField != null)
                            ? processStateField.getInt(process)
                            : null;
                } catch (Exception e) {
                    // do nothing
                }
                if (state != null && state ==
                        /* PROCESS_STATE_TOP */ 2) {
                    packageName = process.pkgList[0];
                    break;
                }
            }
        }
        return packageName;
    }

    /**
     * Requests a single task. An empty list makes get(0) throw, and getForegroundPackage turns
     * that into null.
     */
    private String getTopTaskPackage() {
        // Below Android 5.0 (API < 21)
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        return taskInfo.get(0).topActivity.getPackageName();
    }

    /**
     * Chooses the strategy by SDK level: below 21 uses the running tasks, 21 the process state, 22
     * to 25 the usage stats with MOVE_TO_FOREGROUND, and 26 and up the ACTIVITY_RESUMED events.
     * Any exception gives null.
     */
    private String getForegroundPackage() {
        try {
            if (Build.VERSION.SDK_INT <
                    Build.VERSION_CODES.LOLLIPOP) {
                return getTopTaskPackage();
            } else if (Build.VERSION.SDK_INT ==
                    Build.VERSION_CODES.LOLLIPOP) {
                return getForegroundPackageByProcess();
            } else if (Build.VERSION.SDK_INT <
                    Build.VERSION_CODES.O) {
                return getForegroundPackageByStats();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return getForegroundPackageByEvents();
            }
        }catch (Exception e){}
        return null;
    }

    // ---------------------------------------------------------------------------

    private void loadSettingsPackage() {
        // Only activities that match with MATCH_DEFAULT_ONLY are considered, and the first one's
        // package is used.
        Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
        List<ResolveInfo> activities = getPackageManager()
                .queryIntentActivities(settingsIntent, PackageManager.MATCH_DEFAULT_ONLY);
        settingsPackage = (activities != null && activities.size() != 0)
                ? activities.get(0).activityInfo.packageName
                : "";
    }

    /**
     * Runs from stateListener on success and restarts fingerprint listening on the current lock
     * child with a null argument. The cast depends on usePattern, just as in resetPasswordView.
     */
    private void clearPatternOrPasswordView() {
        if (usePattern) {
            LockScreenView pv = lockView
                    .findViewById(R.id.password_view)
                    .findViewById(R.id.PASSWORD_VIEW_ID);
            pv.startFingerprint(null);
        } else {
            PinPadView pv = lockView
                    .findViewById(R.id.password_view)
                    .findViewById(R.id.PASSWORD_VIEW_ID);
            pv.startFingerprint(null);
        }
    }

    private void showRelockNotification() {
        Intent intent = new Intent(this, LockActivity.class);
        intent.setFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code is the current time truncated to int, so each call builds its own
        // PendingIntent.
        PendingIntent clickIntent = PendingIntent.getActivity(this,
                (int) System.currentTimeMillis(), intent, 0);
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return;
        Notification.Builder builder;
        // On Oreo and later the notification needs a channel, so a high-importance channel is
        // registered before the builder uses its ID.
        if (supportsChannels) {
            final NotificationChannel channel = new NotificationChannel("aug l",
                    getString(R.string.locker_noti_title),
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
            builder = new Notification.Builder(this, "aug l")
                    .setContentTitle(getString(R.string.locker_noti_title));
        } else {
            builder = new Notification.Builder(this)
                    .setContentTitle(getString(R.string.locker_noti_title));
        }
        builder.setContentText(getString(R.string.no_draw_notification));
        builder.setSmallIcon(R.drawable.no_draw_alert_noti);
        builder.setContentIntent(clickIntent);
        builder.setAutoCancel(true);
        // ID 1338 differs from the foreground notification's 1337, so this notification never
        // replaces it. Auto-cancel removes it once it is tapped.
        notificationManager.notify(1338, builder.build());
    }

    /**
     * Sends the user to the home screen only while the overlay is shown. Otherwise the call does
     * nothing.
     */
    private void goToHomeScreen() {
        if (overlayShown) {
            final Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(homeIntent);
        }
    }

    /**
     * Hands every lock setting, including the stored password, to FakeLock as extras. CLEAR_TASK
     * together with NEW_TASK starts FakeLock in a fresh task, which a service context requires.
     */
    private void startFakeLock() {
        Intent lockIntent = new Intent(this, FakeLock.class);
        lockIntent.putExtra("Adaptive", adaptiveMode);
        lockIntent.putExtra("Hipdep", stealthMode);
        lockIntent.putExtra("theme", theme);
        lockIntent.putExtra("password", savedPassword);
        lockIntent.putExtra("pattern", usePattern);
        lockIntent.putExtra("useFinger", useFinger);
        lockIntent.putExtra("vibrate", vibrateOnError);
        lockIntent.putExtra("pname", currentPackage);
        lockIntent.putExtra("bottomM", bottomMargin);
        lockIntent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(lockIntent);
    }

    /**
     * Starts ForFinger only when hardware was found; the poll's foreground detection treats that
     * activity as no change.
     */
    private void startFingerprintActivity() {
        if (fingerprintAvailable) {
            Intent intent = new Intent(this, ForFinger.class);
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    private void openPasswordActivity() {
        Intent intent = new Intent(this, password.class);
        Bundle extras = new Bundle();
        // The "forgotted" extra is set to "fromService" for the password activity.
        extras.putString("forgotted", "fromService");
        intent.putExtras(extras);
        intent.setFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Home is launched first and the password screen second, so the password screen ends up on
     * top.
     */
    private void exitToPasswordScreen() {
        goToHomeScreen();
        openPasswordActivity();
    }

    /**
     * Removing the old container's children detaches patternView, which is reused across shows;
     * addView would otherwise throw because the view still has a parent. The icon comes from the
     * package's own resources, then from getApplicationIcon, then from the default activity icon.
     */
    private void showPatternView() {
        if (lockView != null) lockView.removeAllViews();
        lockView = (LinearLayout) LayoutInflater.from(getApplicationContext())
                .inflate(R.layout.password_view, null, false);
        final PackageManager pm = this.getPackageManager();
        Drawable icon = null;
        try {
            ApplicationInfo ai = pm.getPackageInfo(currentPackage, 0).applicationInfo;
            icon = pm.getDrawable(currentPackage, ai.icon, null);
        } catch (Exception e) {
            try {
                icon = pm.getApplicationIcon(currentPackage);
            } catch (Exception e2) {
                icon = pm.getDefaultActivityIcon();
            }
        }
        patternView.applyBackgroundImage(adaptiveMode, icon);
        lockView.addView(patternView,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
        patternView.blockParentClicks();
        try {
            windowManager.addView(lockView, layoutParams);
        } catch (Exception e) {
            // Adding the overlay fails when the window cannot be shown, for example without
            // overlay permission. Locking is then turned off and a notification is posted.
            stopAfterNotify();
        }
    }

    /**
     * Same steps as showPatternView, but using pinView and its disableParentClick.
     */
    private void showPasswordView() {
        if (lockView != null) lockView.removeAllViews();
        lockView = (LinearLayout) LayoutInflater.from(getApplicationContext())
                .inflate(R.layout.password_view, null, false);
        final PackageManager pm = this.getPackageManager();
        Drawable icon = null;
        try {
            ApplicationInfo ai = pm.getPackageInfo(currentPackage, 0).applicationInfo;
            icon = pm.getDrawable(currentPackage, ai.icon, null);
        } catch (Exception e) {
            try {
                icon = pm.getApplicationIcon(currentPackage);
            } catch (Exception e2) {
                icon = pm.getDefaultActivityIcon();
            }
        }
        pinView.applyBackgroundImage(adaptiveMode, icon);
        lockView.addView(pinView,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
        pinView.disableParentClick();
        try {
            windowManager.addView(lockView, layoutParams);
        } catch (Exception e) {
            stopAfterNotify();
        }
    }

    /**
     * Removes the window only while it is attached, then stops fingerprint listening. Exceptions
     * are logged and not rethrown.
     */
    private void removeLockView() {
        try {
            if (lockView != null && lockView.getParent() != null) {
                windowManager.removeView(lockView);
                resetPasswordView();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Reports false below Marshmallow and true from Pie on without querying anything. In between
     * it asks FingerprintManager whether hardware is present.
     */
    private boolean hasFingerprintHardware() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return true;
        } else {
            FingerprintManager fingerprintManager =
                    (FingerprintManager) getApplicationContext()
                            .getSystemService(FINGERPRINT_SERVICE);
            return fingerprintManager != null && fingerprintManager.isHardwareDetected();
        }
    }

    /**
     * Must finish before polling starts, because the poll reads lockedApps, windowManager,
     * layoutParams and the lock views that are set up here.
     */
    private void initialize() {
        // Register screen off receiver
        screenOffReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
                    onScreenOff();
            }
        };
        IntentFilter screenOff = new IntentFilter();
        screenOff.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenOffReceiver, screenOff);

        SQLiteDatabase database = openOrCreateDatabase("LockDB", MODE_PRIVATE, null);
        SQLiteDatabase passwordDatabase = openOrCreateDatabase("PasswordDB", MODE_PRIVATE, null);

        Cursor resultPass = passwordDatabase.rawQuery("SELECT * FROM password", null);
        // With no stored password, locking is turned off and stopSelf is requested, although the
        // rest of this method still runs.
        if (resultPass.getCount() == 0) {
            savedPassword = "";
            disableLock();
        } else {
            // If there are several rows, the last one wins; column 0 set to nonzero selects
            // pattern mode.
            while (resultPass.moveToNext()) {
                usePattern = resultPass.getInt(0) != 0;
                savedPassword = resultPass.getString(1);
            }
        }
        resultPass.close();

        Cursor resultCursor = passwordDatabase.rawQuery(
                "SELECT * FROM passwordpattern", null);
        while (resultCursor.moveToNext()) {
            // Column 0 of passwordpattern being 1 enables stealthMode and column 1 being 1 enables
            // vibrateOnError; the last row wins.
            stealthMode = resultCursor.getInt(0) == 1;
            vibrateOnError = resultCursor.getInt(1) == 1;
        }
        resultCursor.close();

        Cursor utilsCursor = passwordDatabase.rawQuery("SELECT * FROM augutils", null);
        // augutils holds key and value rows; only the "finger" key is read, and only the value
        // "true" turns it on.
        while (utilsCursor.moveToNext()) {
            if (utilsCursor.getString(0).equals("finger"))
                useFinger = utilsCursor.getString(1).equals("true");
        }
        utilsCursor.close();

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Point size = new Point();
        windowManager.getDefaultDisplay().getRealSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        Cursor themeCursor = passwordDatabase.rawQuery("SELECT * FROM theme", null);
        // The last row of theme sets adaptive mode, theme and bottom margin. With no rows the
        // field defaults are kept.
        while (themeCursor.moveToNext()) {
            adaptiveMode = themeCursor.getInt(0) == 1;
            theme = themeCursor.getInt(1);
            bottomMargin = themeCursor.getInt(2);
        }
        themeCursor.close();

        lockedApps = new ArrayList<String>();
        Cursor cursor = database.rawQuery("SELECT * FROM lockedapps", null);
        if (cursor.getCount() != 0) {
            while (cursor.moveToNext())
                lockedApps.add(cursor.getString(0));
        }
        cursor.close();
        database.close();
        passwordDatabase.close();

        loadSettingsPackage();
        fingerprintAvailable = hasFingerprintHardware();

        // WindowManager LayoutParams
        if (supportsChannels)
            layoutParams = new WindowManager.LayoutParams(screenWidth, screenHeight,
                    0, 0, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                            | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                            | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                    PixelFormat.TRANSLUCENT);
        else
            layoutParams = new WindowManager.LayoutParams(screenWidth, screenHeight,
                    0, 0, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                            | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                            | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                    PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        layoutParams.screenOrientation =
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        // Initial container inflated here. Each showPatternView or showPasswordView replaces it.
        lockView = (LinearLayout) LayoutInflater.from(getApplicationContext())
                .inflate(R.layout.password_view, null, false);
        if (usePattern) {
            patternView = new LockScreenView(this);
            patternView.setId(R.id.PASSWORD_VIEW_ID);
            patternView.configure(
                    this,
                    savedPassword,
                    theme,
                    vibrateOnError,
                    stealthMode,
                    useFinger
            );
            patternView.showPatternLockPlain(null, bottomMargin);
        } else {
            pinView = new PinPadView(this);
            pinView.setId(R.id.PASSWORD_VIEW_ID);
            pinView.configure(
                    this,
                    savedPassword,
                    theme,
                    vibrateOnError,
                    false,
                    useFinger
            );
            pinView.initLayoutWithoutFingerprint(null, bottomMargin);
        }

        // On success, fingerprint listening is restarted. Otherwise packageName is stored as the
        // last package, so the next poll sees no change if that package is in front.
        stateListener = (success, packageName, isLockScreenVisible) -> {
            if (success) {
                try {
                    clearPatternOrPasswordView();
                } catch (Exception e) {
                }
            } else {
                lastUnlockedPackage = packageName;
            }
            // When the reporting lock screen is visible, this service's overlay is removed at once
            // and relockPending is set.
            if (isLockScreenVisible) {
                try {
                    hideLockView(false);
                    relockPending = true;
                } catch (Exception e) {
                }
            }
        };

        // Started last, after every field the poll reads has been set.
        startPolling();
    }

    // ---- LockCallback -----------------------------------------------------------

    @Override
    public void onForgotPin() {
        // Returns to home while the overlay is up, then opens the password activity.
        exitToPasswordScreen();
    }

    @Override
    public void onUnlocked() {
        // Reached after a correct PIN or pattern: the overlay fades out, and the package stays
        // unlocked until the foreground package changes or the screen turns off.
        relockPending = true;
        hideLockView(true);
    }

    // ---- Service lifecycle -------------------------------------------------------

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        // Runs first, so the service is in the foreground before any database work that might stop
        // it.
        startForegroundNotification();
        // lockView is still null here, so this only clears overlayShown.
        hideLockView(false);

        try {
            SQLiteDatabase database =
                    openOrCreateDatabase("LockDB", MODE_PRIVATE, null);

            // isLocked?
            Cursor result = database.rawQuery("SELECT * FROM locked", null);
            // Any row whose first column is not 1 stops the service before initialize. With no
            // rows, locking stays enabled.
            while (result.moveToNext()) {
                if (result.getInt(0) == 1) {
                    lockEnabled = true;
                } else {
                    lockEnabled = false;
                    result.close();
                    database.close();
                    stopSelf();
                    return;
                }
            }
            result.close();

            // isOwner?
            Cursor cursor = database.rawQuery("SELECT * FROM owner", null);
            // Any owner row whose first column is 1 stops the service.
            while (cursor.moveToNext()) {
                if (cursor.getInt(0) == 1) {
                    lockEnabled = false;
                    cursor.close();
                    database.close();
                    stopSelf();
                    return;
                } else {
                    lockEnabled = true;
                }
            }
            cursor.close();

            database.close();
            // Reached only when neither table stopped the service.
            initialize();
        }
        catch (Exception e) {
            ErrorLogger.logException(e);
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and its checks again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        relockPending = true;
        hideLockView(false);
        stateListener = null;
        try {
            // If onCreate stopped before initialize, the receiver was never registered and
            // pollHandler is null; the catch absorbs that.
            unregisterReceiver(screenOffReceiver);
            pollHandler.removeCallbacks(pollTask);
        } catch (Exception e) {
        }
    }

    private void startForegroundNotification() {
        if (supportsChannels) {
            NotificationChannel channel = new NotificationChannel("noti.augl",
                    getString(R.string.locker_noti_title), NotificationManager.IMPORTANCE_MIN);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setSound(null, null);
            channel.setLockscreenVisibility(
                    /* VISIBILITY_SECRET */ Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            // The importance is lowered to LOW before the channel is registered, so LOW is what
            // gets created.
            channel.setImportance(NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "noti.augl");
        builder.setSmallIcon(R.drawable.gl_icon_small_transparent);
        builder.setContentTitle(getString(R.string.locker_noti_title));
        builder.setContentText(getString(R.string.locker_noti_content));
        builder.setPriority(NotificationCompat.PRIORITY_MIN);
        builder.setVisibility(
                /* VISIBILITY_SECRET */ Notification.VISIBILITY_SECRET);
        builder.setSound((Uri) null);
        // ID 1337 is kept separate from the relock notification's 1338.
        startForeground(1337, builder.build());
    }
}
