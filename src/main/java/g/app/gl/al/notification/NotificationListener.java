/*
 * Listens to the system notification stream and keeps a list of tracked notifications, matched by
 * key. When another app posts a notification whose number is at least 1 and whose key is not yet
 * tracked, it is added and a NOTIFICATION_COUNT broadcast carries the package name. When a tracked
 * one is removed, NOTIFICATION_COUNT_REMOVED goes out instead. This app's own notifications and
 * the three listed packages are skipped on both paths. On connection the list is reset to all
 * active notifications, so those give no count broadcast until removed and posted again.
 */
package g.app.gl.al.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class NotificationListener extends NotificationListenerService {
    /**
     * Entries are matched by notification key (package, user, id and tag).
     */
    private List<StatusBarNotification> notifications = new ArrayList<>();

    /**
     * Notifications from these three packages produce neither broadcast.
     */
    private String gmailPackage = "com.google.android.gm";
    private String facebookPackage = "com.facebook.katana";
    private String playStorePackage = "com.android.vending";

    /**
     * The checks run before the list is touched, so a notification that fails any of them is not
     * tracked at post time.
     */
    private void postNotificationCount(String packageName, StatusBarNotification sbn) {
        if (isIgnoredPackage(packageName)) return;
        Notification notification = sbn.getNotification();
        if (notification == null) return;
        // The app-set number field defaults to 0, so notifications without a count are dropped
        // here.
        if (notification.number < 1) return;
        if (!addIfAbsent(sbn)) return; // do not postNotificationCount again if already posted
        Intent intent = new Intent("g.app.gl.al.NOTIFICATION_COUNT");
        intent.putExtra("package", packageName);
        sendBroadcast(intent);
    }

    /**
     * True only when the key was not already tracked and has now been added.
     */
    private boolean addIfAbsent(StatusBarNotification sbn) {
        // Linear scan, so the cost grows with the number of tracked notifications.
        for (StatusBarNotification tracked : notifications) {
            if (tracked.getKey().equals(sbn.getKey())) {
                // A notification with same key exists, so this is not new
                return false;
            }
        }
        // Notification is new, hence add it to list
        notifications.add(sbn);
        return true;
    }

    /**
     * packageName must be non-null.
     */
    private boolean isIgnoredPackage(String packageName) {
        return packageName.equals(gmailPackage) || packageName.equals(facebookPackage) ||
                packageName.equals(playStorePackage);
    }

    /**
     * Own-package removals are ignored, matching handlePosted.
     */
    private void handleRemoved(StatusBarNotification sbn) {
        String packageName = sbn.getPackageName();
        if (packageName.equals(getPackageName()))
            return;
        postCountRemoved(packageName, sbn);
    }

    private void postCountRemoved(String packageName, StatusBarNotification sbn) {
        if (isIgnoredPackage(packageName)) return;
        Notification notification = sbn.getNotification();
        if (notification == null) return;
        // The removal broadcast goes out only when the key was tracked.
        if (notification.number < 1) return;
        // The entry is removed before broadcasting, so a key is reported removed once and a repeat
        // removal finds nothing.
        if (!removeNotification(sbn)) return;
        Intent intent = new Intent("g.app.gl.al.NOTIFICATION_COUNT_REMOVED");
        intent.putExtra("package", packageName);
        sendBroadcast(intent);
    }

    private void handlePosted(StatusBarNotification sbn) {
        if (sbn == null)
            return;
        // Ignore notifications posted by this app
        String packageName = sbn.getPackageName();
        if (packageName.equals(getPackageName()))
            return;
        postNotificationCount(packageName, sbn);
    }

    /**
     * Finds the first entry with the same key and removes that tracked instance itself. The result
     * is true only when an entry was actually dropped.
     */
    private boolean removeNotification(StatusBarNotification sbn) {
        Iterator<StatusBarNotification> iterator = notifications.iterator();
        StatusBarNotification match = null;
        while (iterator.hasNext()) {
            StatusBarNotification tracked = iterator.next();
            if (tracked.getKey().equals(sbn.getKey())) {
                match = tracked;
                break;
            }
        }
        return match != null && notifications.remove(match);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        // Populate notification list
        notifications.clear();
        StatusBarNotification[] active = getActiveNotifications();
        // Every active notification is added unfiltered, bypassing the package and number checks
        // used at post time.
        notifications.addAll(Arrays.asList(active));

    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        handlePosted(sbn);
    }

    /**
     * Both posted overloads route to handlePosted, so tracking is the same whichever one the
     * system invokes.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    @Override
    public void onNotificationPosted(StatusBarNotification sbn, RankingMap rm) {
        handlePosted(sbn);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        handleRemoved(sbn);
    }

    /**
     * The removal reason is ignored, so every kind of removal is handled alike.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn, RankingMap rm, int reason) {
        handleRemoved(sbn);
    }
}
