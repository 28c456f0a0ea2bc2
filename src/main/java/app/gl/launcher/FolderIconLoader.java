/*
 * Produces the drawer's folder entries with composed preview icons. getFolderEntry first returns a
 * cached AppEntry from LauncherState.drawerFolderEntries whose label equals the folder id, then
 * tries a custom icon blob from the drawer edit table, and otherwise calls loadFolder. loadFolder
 * reads the folder's rows from folderapps, resolves labels, deletes rows whose activity cannot be
 * found, puts nested folders ahead of apps, and gathers up to four icons, recursing through
 * getFolderEntry for nested folders. composeFolderIcon then paints those icons in a two-column
 * grid onto an enlarged copy of LauncherState.defaultIconBitmap.
 */
package app.gl.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import app.icons.IconLoader;

import app.gl.launcher.LauncherState.AppEntry;
import app.gl.drag.DragDropDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Builds folder entries and caches them in LauncherState.drawerFolderEntries, keyed by the folder id
 * held in label.
 */
class FolderIconLoader {

    /**
     * Composites the child app icons into a 2x2 grid onto a scaled copy of the shared
     * default icon bitmap. Falls back to the unmodified default bitmap if the composite
     * cannot be allocated.
     */
    private Bitmap composeFolderIcon(List<Drawable> iconDrawables) {
        // w and h are half the default icon's size, and each child icon is drawn at w by h. For a
        // 100x100 default icon, w = h = 50 and the canvas becomes 50*2 + 25 + 5 = 130 pixels on
        // each side.
        int w = LauncherState.defaultIconBitmap.getWidth() / 2;
        int h = LauncherState.defaultIconBitmap.getHeight() / 2;
        Bitmap coverBitmap;
        try {
            coverBitmap = Bitmap.createScaledBitmap(LauncherState.defaultIconBitmap, (w * 2) + (w / 2) + 5, (h * 2) + (h / 2) + 5, false);
        } catch (OutOfMemoryError e) {
            return LauncherState.defaultIconBitmap;
        }
        Canvas canvas = new Canvas(coverBitmap);

        int size = iconDrawables.size();
        // Row count is size divided by 2, rounded up: 3 icons give 1 + 1 = 2 rows, 4 icons give 2.
        // loadFolder passes at most four icons, so this is at most 2.
        int rows = (size) / 2 + (size % 2 != 0 ? 1 : 0);
        Drawable drawable;
        float left, top;
        int width, height;
        int ref = 0;
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < 2; j++, ref++) {
                // ref counts icons across all rows, so with an odd count the last row stops after
                // its first column.
                if (size - 1 < ref) break;
                // The save/restore pair keeps each translate local to one icon, so the next icon
                // starts again from the canvas origin.
                canvas.save();
                drawable = iconDrawables.get(ref);
                height = drawable.getIntrinsicHeight();
                width = drawable.getIntrinsicWidth();
                // Each cell is inset by a quarter cell plus 5 pixels per earlier column or row.
                // With w = h = 50, column 0 sits at left 12, column 1 at 50 + 12 + 5 = 67, and row
                // 1 at top 67.
                if (j == 0) {
                    left = (w / 4);
                    top = (i == 0) ? h / 4 : (h * i) + (h / 4) + (5 * i);
                } else {
                    left = (w * j) + (w / 4) + (5 * j);
                    top = (i == 0) ? h / 4 : (h * i) + (h / 4) + (5 * i);
                }
                canvas.translate(left, top);
                drawable.setBounds(0, 0, w, h);
                drawable.draw(canvas);
                // Puts the drawable's intrinsic bounds back so it is not left sized to the w by h
                // cell.
                drawable.setBounds(0, 0, width, height);
                canvas.restore();
            }
        }
        return coverBitmap;
    }

    /**
     * Turns a stored image blob into a drawable. Returns null when BitmapFactory cannot decode the
     * bytes or decoding throws, so getFolderEntry falls through to building the folder.
     */
    private Drawable decodeDrawable(Context context, byte[] byteArray) {
        try {
            Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            if (bitmap == null) return null;
            return new BitmapDrawable(context.getResources(), bitmap);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the label for an app item, preferring a custom label stored in the
     * drawer edit table and falling back to the PackageManager label of the resolved
     * ActivityInfo. Returns null when the activity can no longer be found.
     */
    private String resolveAppLabel(DrawerItem item, PackageManager packageManager) {
        String customLabel = null;
        // The custom label query only runs when isDiyEnabled is true for the package. A null label
        // or the "[!]" value both count as no custom label.
        if (DragDropDatabase.isDiyEnabled(item.packageName)) {
            Cursor diyCursor = DragDropDatabase.getDatabase().rawQuery("SELECT label FROM drawer_edit_table WHERE pname=? AND cname=?", new String[]{item.packageName, item.className});
            if (diyCursor.moveToNext() && diyCursor.getString(0) != null && !diyCursor.getString(0).equals("[!]")) {
                customLabel = diyCursor.getString(0);
            }
            diyCursor.close();
        }

        try {
            return customLabel == null
                    ? packageManager.getActivityInfo(new ComponentName(item.packageName, item.className), 0).loadLabel(packageManager).toString()
                    : customLabel;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Builds the entry for folderId from the folderapps rows with that id, and in every branch
     * sets the entry's label to the folder id. A folder with no rows is deleted and gets an
     * uncached entry with a null icon.
     */
    private AppEntry loadFolder(String folderId, Context context) {
        List<Drawable> iconDrawables = new ArrayList<>();
        List<DrawerItem> children = new ArrayList<>();
        List<DrawerItem> nestedFolders = new ArrayList<>();
        PackageManager packageManager = context.getPackageManager();
        // Columns 1 and 2 of each folderapps row are read below as package name and class name.
        Cursor folderAppsCursor = LauncherState.database.rawQuery("SELECT * FROM folderapps WHERE id=" + folderId, null);

        if (folderAppsCursor.getCount() <= 0) {
            folderAppsCursor.close();
            // Folder has no apps; remove it and any references to it.
            LauncherState.database.execSQL("DELETE FROM folderapps WHERE pname=?", new Object[]{folderId});
            LauncherState.database.execSQL("DELETE FROM folder WHERE id=" + folderId);
            AppEntry r = new AppEntry();
            r.icon = null;
            r.label = folderId;
            r.hidden = false;
            return r;
        }

        Cursor folderCursor;
        while (folderAppsCursor.moveToNext()) {
            DrawerItem info = new DrawerItem();
            info.packageName = folderAppsCursor.getString(1);
            info.className = folderAppsCursor.getString(2);
            // A class name of "g.glauncher.folder" marks a nested folder whose id sits in the
            // package-name column. A row pointing at the folder being built is skipped, which
            // keeps getFolderEntry from recursing back into it. The name comes from column 1 of
            // the folder table, or "Folder" when that row is missing.
            if (info.className.equals("g.glauncher.folder")) {
                if (info.packageName.equals(folderId))
                    continue;
                folderCursor = LauncherState.database.rawQuery("SELECT * FROM folder WHERE id=" + info.packageName, null);
                info.displayName = folderCursor.moveToNext() ? folderCursor.getString(1) : "Folder";
                folderCursor.close();
                nestedFolders.add(info);
                continue;
            }

            info.displayName = resolveAppLabel(info, packageManager);
            if (info.displayName == null) {
                // Activity no longer installed; drop its row from this folder and move on.
                LauncherState.database.execSQL("DELETE FROM folderapps WHERE id=? AND pname=? AND cname=?", new Object[]{folderId, info.packageName, info.className});
                continue;
            }
            children.add(info);

        }
        folderAppsCursor.close();

        // Apps sort by label ignoring case. Nested folders are sorted by id and then by name;
        // Collections.sort is stable, so folders with equal names stay in id order.
        Collections.sort(children, new Comparator<DrawerItem>() {
            @Override
            public int compare(DrawerItem lhs, DrawerItem rhs) {
                return lhs.displayName.compareToIgnoreCase(rhs.displayName);
            }
        });
        Collections.sort(nestedFolders, new Comparator<DrawerItem>() {
            @Override
            public int compare(DrawerItem lhs, DrawerItem rhs) {
                return lhs.packageName.compareToIgnoreCase(rhs.packageName);
            }
        });
        Collections.sort(nestedFolders, new Comparator<DrawerItem>() {
            @Override
            public int compare(DrawerItem lhs, DrawerItem rhs) {
                return lhs.displayName.compareToIgnoreCase(rhs.displayName);
            }
        });

        // Nested folders are inserted at the front in their sorted order, so they supply the first
        // preview icons.
        int ref = 0;
        for (DrawerItem folder : nestedFolders) {
            children.add(ref, folder);
            ref++;
        }

        AppEntry nestedEntry;
        DrawerItem resolved;
        boolean hasHidden = false;
        for (DrawerItem info : children) {
            // Stops once four icons are gathered, matching the 2x2 grid. Children past that point
            // are not looked up, so their hidden flag does not affect the folder.
            if (iconDrawables.size() == 4) break;

            if (info.className.equals("g.glauncher.folder")) {
                // Goes through getFolderEntry, which returns a cached entry or builds and caches
                // one. A hidden nested folder marks this folder hidden too.
                nestedEntry = getFolderEntry(info.packageName, context);
                if(nestedEntry != null) {
                    if (nestedEntry.icon != null)
                        iconDrawables.add(nestedEntry.icon);
                    if(nestedEntry.hidden)
                        hasHidden = true;
                }
                continue;
            }

            try {
                resolved = HomeActivity.findAppItem(info.packageName, info.className);
                if (resolved != null) {
                    if(resolved.hidden)
                        hasHidden = true;
                    iconDrawables.add(resolved.icon);
                }
            } catch (Exception e) {
                // Lookup failed; drop the stale row.
                LauncherState.database.execSQL("DELETE FROM folderapps WHERE id=? AND pname=? AND cname=?", new Object[]{folderId, info.packageName, info.className});
            }

        }
        children.clear();

        AppEntry entry;
        // With no icons gathered, the entry is cached with a null icon.
        if (iconDrawables.size() < 1) {
            AppEntry folderEntry = new AppEntry();
            folderEntry.icon = null;
            folderEntry.label = folderId;
            folderEntry.hidden = hasHidden;
            LauncherState.drawerFolderEntries.add(folderEntry);
            return folderEntry;
        }

        // If composing throws an Exception, the stock folder drawable is used instead, and that
        // entry is not added to drawerFolderEntries.
        try {
            Bitmap finalBitmap = composeFolderIcon(iconDrawables);
            AppEntry folderEntry = new AppEntry();
            folderEntry.icon = new BitmapDrawable(context.getResources(), finalBitmap);
            folderEntry.label = folderId;
            folderEntry.hidden = hasHidden;
            LauncherState.drawerFolderEntries.add(folderEntry);
            entry = folderEntry;
        } catch (Exception e) {
            AppEntry folderEntry = new AppEntry();
            folderEntry.icon = IconLoader.loadDrawable(context, R.drawable.augl_folder);
            folderEntry.label = folderId;
            folderEntry.hidden = hasHidden;
            entry = folderEntry;
        }
        return entry;
    }

    /**
     * When LauncherState.defaultIconBitmap is null, an AppInitializer is constructed with the
     * context before any lookup. composeFolderIcon later reads that bitmap. The cache scan returns
     * the first entry whose label equals folderId.
     */
    AppEntry getFolderEntry(String folderId, Context context) {
        if (LauncherState.defaultIconBitmap == null)
            new AppInitializer(context);

        // Reuse a previously built entry for this folder id from the shared cache.
        for (AppEntry entry : LauncherState.drawerFolderEntries) {
            if (entry.label.equals(folderId))
                return entry;
        }

        // A non-empty icon blob in column 2 of this folder's drawer edit row takes precedence over
        // a composed icon. It is cached only if it decodes; otherwise loadFolder runs.
        if (DragDropDatabase.isDiyEnabled(folderId)) {
            Cursor diyCursor = DragDropDatabase.getDatabase().rawQuery("SELECT * FROM drawer_edit_table WHERE pname=? AND cname=?", new String[]{folderId, "g.glauncher.folder"});
            if (diyCursor.moveToNext()) {
                byte[] byteIcon = diyCursor.getBlob(2);
                if (byteIcon != null && byteIcon.length > 0) {
                    AppEntry entry = new AppEntry();
                    entry.label = folderId;
                    entry.hidden = false;
                    entry.icon = decodeDrawable(context, byteIcon);
                    if (entry.icon != null) {
                        LauncherState.drawerFolderEntries.add(entry);
                        diyCursor.close();
                        return entry;
                    }
                }
            }
            diyCursor.close();
        }

        return loadFolder(folderId, context);
    }
}
