/*
 * Turns a long press on an adapter item into a callback that gets the DrawerItem, its view and a
 * click-source string fixed when the listener is built.
 */
package app.drawer.listeners;

import android.view.View;
import android.widget.AdapterView;

import app.gl.launcher.DrawerItem;
import app.gl.launcher.LauncherState;

public class ItemLongClickListener implements android.widget.AdapterView.OnItemLongClickListener {

    public interface ItemLongClickCallback {
        boolean onItemLongClicked(DrawerItem item, View view, String clickSource);
    }

    private ItemLongClickCallback listener;
    private String clickSource = "";

    /**
     * A listener built with an explicit callback always passes the source "hide".
     */
    public ItemLongClickListener(ItemLongClickCallback callback){
        clickSource = "hide";
        listener = callback;
    }

    /**
     * Here the caller picks the click source, and the callback is always LauncherState.itemLongClickCallback.
     */
    public ItemLongClickListener(String clickSource){
        listener = LauncherState.itemLongClickCallback;
        this.clickSource = clickSource;
    }

    /**
     * The callback's boolean is returned unchanged, so the callback decides whether the long press
     * is consumed; the adapter item must be a DrawerItem for the cast to succeed.
     */
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        return listener.onItemLongClicked((DrawerItem) adapterView.getAdapter().getItem(position), view, clickSource);
    }

}
