/*
 * Keeps a static handle to the accessibility service while the system has it connected, so other
 * launcher code can reach the live instance or see null when the user has not enabled it. It
 * handles no accessibility events itself.
 */
package app.gl.launcher;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

/**
 * Opens recent apps for the launcher action: performGlobalAction is the public way to do it. The
 * user turns it on in the accessibility settings (res/xml/recent_apps_service.xml).
 */
public class RecentAppsService extends AccessibilityService {
    /** The connected service, or null while the user has not turned it on. */
    static RecentAppsService running;

    @Override
    protected void onServiceConnected() {
        // Becomes non-null only once the system binds the service.
        running = this;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Cleared on unbind so that callers fall back to the null check instead of using a
        // disconnected service.
        running = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
