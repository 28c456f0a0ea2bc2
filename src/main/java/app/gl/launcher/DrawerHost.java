/*
 * Callbacks the running home screen offers to settings screens, editors and broadcast receivers,
 * so they can make it reload apps or rebuild its pages, dock, drawer and folders, reload gestures,
 * or take in a dragged or edited item. The home activity implements it and registers itself in
 * LauncherState.homeCallbacks; callers check that field for null.
 */
package app.gl.launcher;

import android.graphics.drawable.Drawable;

import app.gl.drag.DragItem;

/**
 * What the other screens ask of the running home screen (LauncherState.homeCallbacks).
 */
public interface DrawerHost {
    void reloadApps();

    void refresh();

    void refreshHome(boolean gridChanged);

    void refreshGestures(boolean sizesChanged);

    void refreshDock(boolean changed);

    void refreshDrawer();

    void refreshFolders();

    void onGesturesEdited();

    void onGestureRegionChanged();

    void onSettingsChanged(boolean changed);

    void onHomePagesEdited(boolean changed);

    void onDragItem(DragItem item);

    void applyIconData(int id, byte[] icon, String label);

    void updateDrawerItem(String packageName, String className, Drawable icon, String label);

    void closeFolder();
}
