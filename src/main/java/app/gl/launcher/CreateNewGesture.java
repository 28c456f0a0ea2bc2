/*
 * Records one gesture drawn on the overlay, then leads the user through dialogs and pickers that
 * all end in saveGesture. saveGesture stores the stroke in the home gesture library under a name
 * that encodes the chosen action. The drawn Gesture is kept in a field from onGestureDone on, so
 * every later step saves that same stroke. MultiListDialog answers reach onItemChosen tagged with
 * a mode string ("save_ges", "events", "events_action") that says which menu was answered. App and
 * launcher-action picks come back through onItemSelected and shortcuts through onActivityResult. A
 * successful save tells the running home screen to reload its gestures and closes the activity.
 */
package app.gl.launcher;

import android.content.ComponentName;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.gl.al.paths.AppPaths;
import app.gl.drag.DragItem;
import g.app.gl.al.shortcut.PinShortcutHelper;

/**
 * Adds a home gesture: the user draws it, chooses what it does (open an app or folder, run a
 * launcher action, run a shortcut, a search key or an event) and it is saved into the gesture
 * library under a name in the format GestureHomeList documents.
 */
public class CreateNewGesture extends AppCompatActivity implements MultiListDialog.Listener, ComponentPicker.OnActionListener {

    /**
     * Set by the overlay's callback before any action menu opens; every save path stores this
     * stroke.
     */
    private Gesture gesture;
    /**
     * Holds the one open action dialog; showDialog dismisses the previous one before showing the
     * next.
     */
    private MultiListDialog actionDialog;
    /**
     * Kept in a field so the validator can show its errors on the dialog that called it.
     */
    private InputDialog searchDialog;
    /**
     * Package of the picked shortcut provider, remembered across startActivityForResult;
     * onActivityResult writes it after [!na] in the stored name.
     */
    private String shortcutPackage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the activity's views are built with it.
        setTheme(ThemeUtils.themeStyleFrom(LauncherState.prefs));
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        setContentView(R.layout.chnge_ges);
        findViewById(R.id.chnge_ges_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        HomeGestureOverlay overlay = (HomeGestureOverlay) findViewById(R.id.addgestureGestureOverlayView);
        // The same colour is used for the preview bitmap in showActions.
        overlay.setGestureColor(-256);
        // Each finished stroke replaces the stored gesture and reopens the action menu, so the
        // user can redraw before choosing.
        overlay.setOnGestureDoneListener(new HomeGestureOverlay.OnGestureDoneListener() {
            @Override
            public void onGestureDone(HomeGestureOverlay homeGestureOverlay, Gesture g) {
                gesture = g;
                showActions();
            }
        });
    }

    private void showActions() {
        // The order matters: onItemChosen maps positions 0 to 4 of the "save_ges" menu to these
        // entries in this order.
        String items[] = {getString(R.string.open_app_or_folder), getString(R.string.run_aug_service), getString(R.string.run_shortcut), getString(R.string.search_and_or_open), getString(R.string.evnt_and_or_open)};
        int[] itemIcons = {R.drawable.ic_adb_black_24dp, R.drawable.gl_icon_small_transparent, R.drawable.shortcut_24dp, R.drawable.ic_search_black_24dp, R.drawable.ic_widgets_black_24dp};
        // The preview is the gesture drawn into a 60 by 60 bitmap with a stroke width of 6.
        showDialog(new MultiListDialog(this, this, items, itemIcons, gesture.toBitmap(60, 60, 6, -256), "save_ges"));
    }

    private void showDialog(MultiListDialog dialog) {
        if (actionDialog != null)
            actionDialog.dismiss();
        actionDialog = dialog;
        actionDialog.show();
    }

    /**
     * Cancelling leaves the activity open, so the user can draw again or pick another action.
     */
    @Override
    public void onCancel(MultiListDialog dialog) {
    }

    @Override
    public void onItemChosen(MultiListDialog dialog, int position, String mode) {
        // mode names the menu that answered; position indexes that menu's items.
        switch (mode) {
            case "save_ges":
                switch (position) {
                    case 0:
                        // Mode "gesture" comes back in onItemSelected and selects the app prefix;
                        // any other mode gives the launcher-action prefix.
                        new ComponentPicker(this, this, "gesture", true).show();
                        break;
                    case 1:
                        new ComponentPicker(this, this, "run_augl_service_seges", false).show();
                        break;
                    case 2:
                        new ShortcutPicker(this, new ShortcutPicker.OnShortcutSelected() {
                            @Override
                            public void onSelected(ComponentName componentName, String className) {
                                shortcutPackage = componentName.getPackageName();
                                // The provider's create-shortcut activity answers in
                                // onActivityResult under request code 112.
                                startActivityForResult(new Intent(Intent.ACTION_CREATE_SHORTCUT).setComponent(componentName), 112);
                            }
                        }, "shortcut_geshome");
                        break;
                    case 3:
                        showSearchKeyDialog();
                        break;
                    case 4:
                        showEvents();
                        break;
                }
                break;
            case "events":
                // Positions follow showEvents' item order. Without a flash the torch row is not
                // offered, so index 4 is not reached.
                String[] events = {"wifi", "hotspot", "data", "bluetooth", "torch"};
                showEventActions(events[position]);
                break;
            case "events_action":
                String[] acts = {"on", "off", "toggle"};
                // eventName was set by showEventActions before this menu appeared.
                saveEvent(eventName, acts[position]);
                break;
        }
    }

    /**
     * Carries the event chosen in the "events" menu over to the answer of the "events_action"
     * menu.
     */
    private String eventName;

    private void showEvents() {
        String items[];
        // Torch only where there is a flash, as in GestureHomeList.
        if (getPackageManager().hasSystemFeature("android.hardware.camera.flash")) {
            items = new String[]{getString(R.string.wifi), getString(R.string.hotspot), getString(R.string.data), getString(R.string.bluetooth), getString(R.string.torch)};
        } else {
            items = new String[]{getString(R.string.wifi), getString(R.string.hotspot), getString(R.string.data), getString(R.string.bluetooth)};
        }
        showDialog(new MultiListDialog(this, this, items, LauncherState.prefs, 0, "events"));
    }

    private void showEventActions(String event) {
        eventName = event;
        // The same fixed choices as GestureHomeList.showEventOptions.
        if (event.equals("data") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, data is saved with "on" straight after a toast; runEvent opens a
            // settings screen for data whatever the action.
            showToast(getString(R.string.data_event_from_l));
            saveEvent(event, "on");
            return;
        }
        // The torch is saved only as a toggle.
        if (event.equals("torch")) {
            saveEvent(event, "toggle");
            return;
        }
        // From Oreo on, hotspot is saved as a toggle after a toast; runEvent opens the wireless
        // settings for it.
        if (event.equals("hotspot") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            showToast(getString(R.string.hotspot_event_from_o));
            saveEvent(event, "toggle");
            return;
        }
        String items[] = {getString(R.string.on), getString(R.string.off), getString(R.string.toggle)};
        showDialog(new MultiListDialog(this, this, items, LauncherState.prefs, 0, "events_action"));
    }

    private void saveEvent(String event, String act) {
        // Example: event "wifi" with action "off" is stored as
        // "/EvnT?!/wifi/EvnTAct?!/off/Evntend!/", which HomeActivity.runGesture splits back into
        // its event and its action.
        saveGesture("/EvnT?!/" + event + "/EvnTAct?!/" + act + "/Evntend!/");
    }

    private void showSearchKeyDialog() {
        if (searchDialog != null)
            searchDialog.dismiss();
        searchDialog = new InputDialog(this, new InputDialog.NameValidator() {
            @Override
            public boolean validate(String key) {
                // An empty key is refused, and the dialog stays open because validate returns
                // false.
                if (key.equals("")) {
                    searchDialog.showError(getString(R.string.search_key_cant_be_empty));
                    return false;
                }
                // "?!" and " / " separate the parts of a stored name.
                if (key.contains("?!") || key.contains(" / ")) {
                    searchDialog.showError(getString(R.string.search_key_cant_be_used));
                    return false;
                }
                // A plain key is stored as the whole name; runGesture treats a name with no known
                // marker as a search key.
                saveGesture(key);
                return true;
            }
        }, "", getString(R.string.search_key), getString(R.string.enter_search_key), getString(R.string.cant_be_empty));
        searchDialog.show();
    }

    /**
     * appname is the display name, packageName the package (or folder id), action the activity
     * class (or the action id); mode is the one given to the picker.
     */
    @Override
    public void onItemSelected(ComponentPicker caller, String appname, String packageName, String action, String mode) {
        // Example: app package p, name N and class c picked in "gesture" mode give " /OnApp?!/
        // p[!na]N[!cln]c". The spaces are part of the marker and must match runGesture's prefix
        // test.
        String prefix = mode.equals("gesture") ? " /OnApp?!/ " : "/OnAUG?!/";
        saveGesture(prefix + packageName + "[!na]" + appname + "[!cln]" + action);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the shortcut request is handled. A cancelled or empty result saves nothing and
        // leaves the gesture unsaved.
        if (resultCode != RESULT_OK || requestCode != 112 || intent == null)
            return;
        try {
            // From Oreo on, the result may describe a pinned shortcut; when populateItem returns
            // null, the legacy extras below are read instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                DragItem item = new PinShortcutHelper(this).populateItem(new DragItem(), intent);
                // The pinned form puts "+" before the shortcut id, which runGesture turns into a
                // "!sh!!" target.
                if (item != null) {
                    // Pinned shortcuts keep "+" and the shortcut id after "[!cln]".
                    saveGesture("/OnShortcut?!" + item.label + "[!na]" + shortcutPackage + "[!cln]+" + item.intentUri);
                    return;
                }
            }
            // Legacy result. A missing EXTRA_SHORTCUT_INTENT gets a toast; a missing bundle or
            // name throws and is caught below with the same toast.
            Bundle extra = intent.getExtras();
            Intent i = (Intent) extra.get(Intent.EXTRA_SHORTCUT_INTENT);
            if (i == null) {
                showToast(getString(R.string.cant_select_sh));
                return;
            }
            // The intent is stored as its URI from toUri(0), so runAction can rebuild it with
            // Intent.parseUri.
            saveGesture("/OnShortcut?!" + extra.get(Intent.EXTRA_SHORTCUT_NAME).toString() + "[!na]" + shortcutPackage + "[!cln]" + i.toUri(0));
        } catch (Exception e) {
            showToast(getString(R.string.cant_select_sh));
        }
    }

    /**
     * Adds the drawn gesture to the home gesture library under name, then closes.
     */
    private void saveGesture(String name) {
        // Requires 50 KiB of free space. The status string is "true" or "false"; anything else is
        // read as storage that is not mounted.
        switch (LauncherState.freeSpaceStatus(this, 50 * 1024)) {
            case "true":
                break;
            case "false":
                showToast(getString(R.string.free_memory_and_try_again));
                return;
            default:
                showToast(getString(R.string.mount_internal_if_not_mounted));
                return;
        }
        // The file is loaded before adding, so the existing gestures are kept; addGesture files
        // the stroke under name, so a name already present gains another stroke.
        GestureLibrary library = GestureLibraries.fromFile(getFilesDir() + AppPaths.homeDir);
        library.load();
        library.addGesture(name, gesture);
        // The activity closes only after a successful save; on failure the user stays and can try
        // again.
        if (library.save()) {
            if (LauncherState.homeCallbacks != null)
                LauncherState.homeCallbacks.onGesturesEdited();
            finish();
        } else {
            showToast(getString(R.string.try_again_please));
        }
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
