package app.gl.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.admin.DeviceAdminReceiver;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.service.notification.NotificationListenerService;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The manifest and the resources as the system and a person meet them. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    private static List<String> names(List<ResolveInfo> found) {
        List<String> out = new ArrayList<>();
        for (ResolveInfo info : found) {
            out.add(info.activityInfo != null ? info.activityInfo.name : info.serviceInfo.name);
        }
        return out;
    }

    /** HOME resolves to the launcher, whose window shows the wallpaper behind the home pages. */
    @Test
    public void homeIntentStartsTheLauncherOverTheWallpaper() {
        Context context = RuntimeEnvironment.getApplication();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        assertEquals(HomeActivity.class.getName(),
                context.getPackageManager().resolveActivity(home, 0).activityInfo.name);
        HomeActivity activity = HomeActivityTest.startHome();
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER) != 0);
    }

    /** The system reaches each service, receiver and pin activity by what it sends. */
    @Test
    public void systemReachesTheComponentsByTheirActions() {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        String pkg = context.getPackageName();
        List<ResolveInfo> listener = pm.queryIntentServices(
                new Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(pkg), 0);
        assertEquals("[g.app.gl.al.notification.NotificationListener]", names(listener).toString());
        assertEquals("android.permission.BIND_NOTIFICATION_LISTENER_SERVICE",
                listener.get(0).serviceInfo.permission);
        assertTrue(names(pm.queryBroadcastReceivers(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setPackage(pkg), 0)).containsAll(java.util.Arrays.asList(
                "g.app.gl.widgets.SideClockWidget", "g.app.gl.widgets.CenterClockWidget")));
        assertEquals("[g.app.gl.al.shortcut.AddToHomeShortcutListener]", names(pm.queryBroadcastReceivers(
                new Intent("com.android.launcher.action.INSTALL_SHORTCUT").setPackage(pkg), 0)).toString());
        assertEquals("[app.gl.launcher.AdminReceiver]", names(pm.queryBroadcastReceivers(
                new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(pkg), 0)).toString());
        assertEquals("[g.app.gl.al.shortcut.PinShortcutRequestReceiver]", names(pm.queryIntentActivities(
                new Intent(LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT).setPackage(pkg), 0)).toString());
    }
}
