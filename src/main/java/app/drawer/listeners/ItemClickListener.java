/*
 * Turns a tap on an adapter-backed list or grid into a callback with the tapped DrawerItem and its
 * view, using either a given callback or the one held in LauncherState when the listener is built.
 */
package app.drawer.listeners;

import android.view.View;
import android.widget.AdapterView;

import app.gl.launcher.DrawerItem;
import app.gl.launcher.LauncherState;

public class ItemClickListener implements android.widget.AdapterView.OnItemClickListener {

    public interface ItemClickCallback {
        void onItemClicked(DrawerItem item, View view);
    }

    private ItemClickCallback listener;

    /**
     * With no callback given, taps go to LauncherState.itemClickCallback.
     */
    public ItemClickListener() {
        listener = LauncherState.itemClickCallback;
    }

    public ItemClickListener(ItemClickCallback callback) {
        this.listener = callback;
    }

    /**
     * The item at the tapped position is cast to DrawerItem, so the adapter must hold DrawerItem
     * objects or the cast throws.
     */
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        listener.onItemClicked((DrawerItem) adapterView.getAdapter().getItem(position), view);
    }

}
