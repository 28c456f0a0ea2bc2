/*
 * Reads, writes and removes per-name unread-count entries in the launcher's shared preferences.
 * LauncherState.prefs must already be initialised, and writes go through apply(), which saves
 * asynchronously.
 */
package app.gl.launcher;

/**
 * Unread notification counts by package (or by folder or home folder id), kept in the prefs as
 * "UNREAD_" + name. "UNREADCOUNT_" + name holds whether counting is on for it.
 */
public class UnreadCountPrefs {

    public static int getUnreadCount(String name) {
        // A name with no stored count reads as 0.
        return LauncherState.prefs.getInt("UNREAD_" + name, 0);
    }

    public static void setUnreadCount(String name, int count) {
        LauncherState.prefs.edit().putInt("UNREAD_" + name, count).apply();
    }

    public static void clearPackagePrefs(String name) {
        // Both keys go in one editor, so they are removed together.
        LauncherState.prefs.edit().remove("UNREAD_" + name).remove("UNREADCOUNT_" + name).apply();
    }
}
