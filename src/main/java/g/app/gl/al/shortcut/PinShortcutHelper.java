/*
 * Wraps LauncherApps for pinned shortcuts. populateItem fills a caller-supplied DragItem from the
 * pin request in an intent and accepts the request. startShortcut launches a shortcut by package
 * and id for the current user.
 */
package g.app.gl.al.shortcut;

import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.os.Parcelable;
import android.os.Process;

import app.gl.launcher.ThemeUtils;
import app.gl.drag.DragItem;

public class PinShortcutHelper {

    private LauncherApps launcherApps;

    public PinShortcutHelper(Context ctx) {
        launcherApps = (LauncherApps) ctx.getSystemService(Context.LAUNCHER_APPS_SERVICE);
    }

    private LauncherApps.PinItemRequest getPinItemRequest(Intent intent) {
        Parcelable parcelableExtra = intent.getParcelableExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST);
        if (parcelableExtra instanceof LauncherApps.PinItemRequest)
            return (LauncherApps.PinItemRequest) parcelableExtra;
        else
            return null;
    }

    /**
     * Fills and returns the same item it is given. It returns null when the intent has no pin
     * request, the request has no ShortcutInfo, or the accept call returns false. The request is
     * accepted here, before any placement.
     */
    public DragItem populateItem(DragItem item, Intent intent) {

        //Find pin shortcut request from intent
        LauncherApps.PinItemRequest request = getPinItemRequest(intent);
        if (request == null) {
            return null;
        }

        ShortcutInfo shortcutInfo = request.getShortcutInfo();

        if (shortcutInfo == null)
            return null;


        // Shortcut icon
        item.icon = launcherApps.getShortcutIconDrawable(shortcutInfo, 0);
        item.fallbackIcon = ThemeUtils.drawableToPng(item.icon);


        //Shortcut extra fields
        item.intentUri = shortcutInfo.getId();

        //Set label
        item.label = shortcutInfo.getShortLabel().toString();
        // Labels longer than 30 characters are cut to their first 30. For example, a 42-character
        // label keeps characters 0 to 29.
        item.label = item.label.length() > 30 ? item.label.substring(0, 30) : item.label;

        //Set package name
        item.packageName = shortcutInfo.getPackage();

        //Accept pin request
        boolean accepted = request.accept();

        if (accepted) {
            return item;
        } else {
            return null;
        }

    }


    /**
     * Any launch failure is rethrown as an unchecked RuntimeException, so callers must catch it to
     * avoid a crash.
     */
    public void startShortcut(String packageName, String id) {
        try {
            launcherApps.startShortcut(packageName, id,null, null, Process.myUserHandle());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
