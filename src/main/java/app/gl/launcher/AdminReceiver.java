package app.gl.launcher;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin component for the lock-screen action. Its only policy is force-lock
 * (res/xml/device_admin_lock.xml), which DevicePolicyManager.lockNow needs.
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
