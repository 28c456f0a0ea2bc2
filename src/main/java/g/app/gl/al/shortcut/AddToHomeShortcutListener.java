/*
 * Receives the legacy install-shortcut broadcast and turns its extras into a 1x1 DragItem. The
 * item carries the target intent as a URI, the label, and the icon as PNG bytes. The icon comes
 * from another package's named resource, or from a bitmap extra. The item is placed by
 * DragDropDatabase, and the home callbacks, when set, are told about it. A toast reports a failed
 * placement, and uninstall broadcasts are ignored.
 */
package g.app.gl.al.shortcut;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.Toast;

import app.gl.launcher.DrawerHost;
import app.gl.launcher.ErrorLogger;
import app.gl.launcher.LauncherState;
import app.gl.launcher.R;
import app.gl.drag.DragDropDatabase;
import app.gl.drag.DragItem;

import java.io.ByteArrayOutputStream;

public class AddToHomeShortcutListener extends BroadcastReceiver {

    /**
     * Draws the drawable onto a new ARGB bitmap at its intrinsic size. Sizes of zero or less are
     * raised to 1, because createBitmap needs positive sizes. For example, a drawable reporting -1
     * by -1 becomes a 1x1 bitmap.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        width = width > 0 ? width : 1;

        int height = drawable.getIntrinsicHeight();
        height = height > 0 ? height : 1;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);

        return bitmap;
    }


    /**
     * Any failure, such as a missing shortcut intent, a missing name, or an unknown icon package,
     * ends in the catch. It is logged with no toast.
     */
    private void installShortcut(Context context, Intent data) {


        try {


            Bundle extra = data.getExtras();
            if (extra == null)
                return;


            DragItem item = new DragItem();

            Intent intent = (Intent) extra.get(Intent.EXTRA_SHORTCUT_INTENT);
            item.intentUri = intent.toUri(0);

            // An item without a launchable URI is dropped before any icon work.
            if (item.intentUri == null || item.intentUri.isEmpty())
                return;

            // The icon resource names the package below; a bitmap icon leaves the intent's own, which
            // is null for an intent that names no app.
            item.packageName = intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getPackage();

            Object name = extra.get(Intent.EXTRA_SHORTCUT_NAME);
            item.label = name.toString();

            byte[] icon;

            // A resource icon wins over a bitmap icon. It is looked up by full resource name in
            // the owning package's resources.
            final Intent.ShortcutIconResource iconResource = (Intent.ShortcutIconResource) extra.get(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);

            if (iconResource != null) {


                item.packageName = iconResource.packageName;
                PackageManager packageManager = context.getPackageManager();
                Resources resources = packageManager.getResourcesForApplication(iconResource.packageName);
                final int id = resources.getIdentifier(iconResource.resourceName, null, null);
                Drawable originalIcon = packageManager.getDrawable(iconResource.packageName, id, null);

                icon = drawableToPngBytes(originalIcon);

            } else {
                // no icon resource, fall back to the bitmap extra
                Bitmap bitmap = (Bitmap) extra.get(Intent.EXTRA_SHORTCUT_ICON);
                icon = bitmapToPng(bitmap);
            }

            // Both icon sources may be absent, and then nothing is added.
            if (icon == null)
                return;


            item.fallbackIcon = icon;

            // The "+" class name marks the item as a shortcut from this broadcast. The pin-request
            // path uses "++" followed by the shortcut id instead.
            item.className = "+";


            boolean added = insertItem(item, context);

            if (!added)
                Toast.makeText(context, R.string.cant_add_shortcut, Toast.LENGTH_SHORT).show();


        } catch (Exception e) {
            ErrorLogger.logException(e);
        }

    }


    /**
     * Sets a 1x1 span, and loads preferences from the application context when they are not yet
     * set. It then asks the database to place the item. Returns false when placeItem returns null.
     */
    private boolean insertItem(DragItem item, Context context) {

        item.spanX = 1;
        item.spanY = 1;


        DragDropDatabase db = new DragDropDatabase(context);

        if (LauncherState.prefs == null) {
            LauncherState.initPreferences(context.getApplicationContext());
        }

        DragItem newItem = db.placeItem(item);

        if (newItem == null) return false;

        DrawerHost callback = LauncherState.homeCallbacks;
        if (callback != null) {
            callback.onDragItem(newItem);
        }
        return true;
    }


    /**
     * Returns null for a null bitmap, which makes installShortcut give up. PNG is lossless, so the
     * 100 quality value has no effect.
     */
    private byte[] bitmapToPng(Bitmap bitmap) {
        if (bitmap == null) return null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    private byte[] drawableToPngBytes(Drawable drawable) {
        return bitmapToPng(drawableToBitmap(drawable));
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if (action == null || action.isEmpty()) return;

        if (action.equals("com.android.launcher.action.INSTALL_SHORTCUT")) {

            installShortcut(context, intent);

        } else if (action.equals("com.android.launcher.action.UNINSTALL_SHORTCUT")) {
            // uninstall requests are ignored
        }
    }


}
