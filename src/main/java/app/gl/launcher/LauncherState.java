/*
 * Every field is static and mutable, so each reader sees whatever was stored last, and nothing
 * here resets a field once set. The only logic is initPreferences, which fills prefs, and
 * freeSpaceStatus.
 */
package app.gl.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.drawer.listeners.ItemClickListener;
import app.drawer.listeners.ItemLongClickListener;

/**
 * The launcher's process-wide state. The launcher activity fills it when it starts; the other
 * screens, receivers and loaders read it from here.
 */
public class LauncherState {

    /** A cached folder icon: label is the folder id, icon the composed picture. */
    public static class AppEntry {
        /**
         * May be null for a folder with no usable icon, and the folder loader checks for that.
         */
        public Drawable icon;
        /**
         * Compared with equals when a folder is looked up, so this is the cache key.
         */
        public String label;
        /**
         * Set when any app or nested folder inside the folder is hidden.
         */
        public boolean hidden;
    }

    /** The default shared preferences (the same file the Preference screens persist to). */
    public static SharedPreferences prefs;

    /** The drawer database: folderapps(id, pname, cname), folder(id, name). */
    public static SQLiteDatabase database;
    /** HideDB: hide(name, cla). */
    public static SQLiteDatabase hideDb;

    public static List<DrawerItem> appItems = new ArrayList<>();
    public static List<DrawerItem> hiddenItems = new ArrayList<>();
    public static List<DrawerItem> allItems = new ArrayList<>();
    /** The batch of apps Hidden hides when started with TOHIDE. */
    public static List<DrawerItem> itemsToHide;
    /** Packages of hidden apps. */
    public static List<String> hiddenPackages = new ArrayList<>();
    public static boolean showHidden;

    /** Drawer folder icons. */
    public static List<AppEntry> drawerFolderEntries = new ArrayList<>();
    /** Home folder icons. */
    public static List<AppEntry> homeFolderEntries = new ArrayList<>();

    public static BroadcastReceiver packageReceiver;
    public static BroadcastReceiver externalAppsReceiver;
    public static BroadcastReceiver screenOnReceiver;
    public static BroadcastReceiver badgeCountReceiver;

    public static DrawerHost homeCallbacks;
    /** The app widget host. */
    public static WidgetHost widgetHost;
    /** The icon pack in use, or null. */
    public static IconPack iconPack;
    public static ItemClickListener.ItemClickCallback itemClickCallback;
    public static ItemLongClickListener.ItemLongClickCallback itemLongClickCallback;

    /**
     * maxPages defaults to 10, while the other numbers stay 0 until something sets them.
     */
    public static int maxPages = 10;
    public static int pageCount;
    /** Icon size in pixels. */
    public static int iconSize;
    /** The base picture of folder icons. */
    public static Bitmap defaultIconBitmap;
    /** The page dots' height in dp, which the home pages leave out. */
    public static int pageIndicatorHeight;
    public static int folderCount;

    public static SharedPreferences initPreferences(Context context) {
        // Stores the preferences as well as returning them, so later code can read prefs directly.
        // Screens that may open first call this while prefs is still null.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs;
    }

    /**
     * "true" when the internal storage has at least the given bytes free, "false" when it has
     * less, "unmounted" when it cannot be reached.
     */
    public static String freeSpaceStatus(Context context, int bytes) {
        // The app's own files directory stands in for internal storage, and a missing directory
        // gives the third result.
        File dir = context.getFilesDir();
        if (dir == null || !dir.exists()) return "unmounted";
        // getUsableSpace returns a long, which is compared with the int request. For example, 1024
        // bytes free against a request of 2048 gives "false".
        return dir.getUsableSpace() >= bytes ? "true" : "false";
    }
}
