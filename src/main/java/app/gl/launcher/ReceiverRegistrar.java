/*
 * Registers the launcher's broadcast receivers, which are static fields of LauncherState, against
 * the Application context so they last as long as the process rather than any one activity.
 * registerReceivers is the single entry point and runs the four registrations in order; a static
 * flag turns later calls into no-ops.
 */
package app.gl.launcher;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

public class ReceiverRegistrar {

    /**
     * Set only after all four registrations return; being static, it stays true for the life of
     * the process.
     */
    static boolean initialized;

    static void registerReceivers(Application app) {
        if (!initialized) {
            registerScreenReceiver(app);
            registerNotificationReceiver(app);
            registerPackageReceiver(app);
            registerExternalAppReceiver(app);
            initialized = true;
        }
    }

    private static void registerPackageReceiver(Application app) {
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry the package as a package: data URI, so without this scheme the
        // filter would match none of the three actions.
        packageFilter.addDataScheme("package");
        app.registerReceiver(LauncherState.packageReceiver, packageFilter);
    }

    private static void registerExternalAppReceiver(Application app) {
        IntentFilter appFilter = new IntentFilter();
        appFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
        appFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
        // No data scheme is added here, because these broadcasts carry their package list in
        // extras rather than in a data URI.
        app.registerReceiver(LauncherState.externalAppsReceiver, appFilter);
    }

    private static void registerScreenReceiver(Application app) {
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        app.registerReceiver(LauncherState.screenOnReceiver, screenFilter);
    }




    private static void registerNotificationReceiver(Application app) {
        IntentFilter badgeIntentFilter = new IntentFilter();
        badgeIntentFilter.addAction("g.app.gl.al.NOTIFICATION_COUNT");
        badgeIntentFilter.addAction("g.app.gl.al.NOTIFICATION_COUNT_REMOVED");
        badgeIntentFilter.addAction("android.intent.action.BADGE_COUNT_UPDATE");
        // One receiver gets all three badge actions, so it must tell them apart by the intent's
        // action.
        app.registerReceiver(LauncherState.badgeCountReceiver, badgeIntentFilter);
    }

}
