/*
 * Lists the gestures stored in the app's "geshome" gesture library in a grid and lets the user
 * re-draw, re-target or delete each one. Each gesture's library name encodes what it does: an app
 * to open, a service, a shortcut, a search key or a device event. Fixed separator strings mark
 * each kind, and the name can be followed by an app to open. A tap stores the row in
 * selectedPosition and opens a menu chosen by that encoding; onItemChosen routes the choice by the
 * menu's mode string to pickers and dialogs. Each edit removes the old library entry, saves, adds
 * the rebuilt name with its gesture, saves again and refreshes the grid. onResume reloads the
 * library and list from file, and onDestroy tells the home screen that gestures were edited.
 */
package app.gl.launcher;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputFilter;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.gl.drag.DragItem;
import g.app.gl.al.shortcut.PinShortcutHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class GestureHomeList extends AppCompatActivity implements ConfirmDialog.ConfirmListener, MultiListDialog.Listener, ComponentPicker.OnActionListener {

    /**
     * In-memory rows, one per stored gesture, sorted by action name, with hidden app-only and
     * shortcut rows filtered out; the grid adapter reads this same list, so its indexes are grid
     * positions.
     */
    private ArrayList<GestureEntry> gestures;
    private GridView gridView;
    private InfoBanner messenger;
    /**
     * Grid index of the last tapped row, or -1 before any tap. Every edit reads gestures at this
     * index, and because additions re-sort the list it only matches the tapped row until the next
     * edit; the next tap sets it again.
     */
    private int selectedPosition = -1;
    /**
     * Drawing dialog from showChangeGestureDialog; the save dialog's OK button cancels it once a
     * new drawing is accepted.
     */
    private android.app.AlertDialog gestureDialog;
    /**
     * Backed by the "geshome" file in the app's files directory and reloaded from that file on
     * each resume.
     */
    private GestureLibrary gestureLibrary;
    /**
     * Static, so all instances share it; set in onCreate and read by the menu handlers to decide
     * between running a pro action and showing the upgrade dialog.
     */
    private static boolean proEnabled;
    private android.app.AlertDialog saveDialog;
    /**
     * Single slot for the current list dialog; each method that builds a new one dismisses the
     * previous one first, so menus do not stack.
     */
    private MultiListDialog actionDialog;
    private InputDialog searchDialog;

    /**
     * Package of the shortcut creator picked in pickShortcut, kept across startActivityForResult
     * so handleShortcutResult can put it in the gesture name.
     */
    private String shortcutPackage = null;

    /**
     * Filled from the "hide" table: column 0 goes into hiddenKeys and column 1 into hiddenValues.
     */
    private List<String> hiddenValues, hiddenKeys;

    /**
     * Reads every row of LauncherState.hideDb's hide table; it must run before loadGestures, whose
     * visibility checks read both lists, which onCreate ensures by running before onResume.
     */
    private void loadHiddenEntries() {
        hiddenValues = new ArrayList<>();
        hiddenKeys = new ArrayList<>();
        Cursor cursor = LauncherState.hideDb.rawQuery("SELECT * FROM hide", null);
        while (cursor.moveToNext()) {
            hiddenKeys.add(cursor.getString(0));
            hiddenValues.add(cursor.getString(1));
        }
        cursor.close();
    }

    /**
     * Installs the tap handler that picks a menu from the tapped row's action prefix. The checks
     * run in a fixed order: an event that also opens an app contains " /OnApp?!/ " without
     * starting with it, and every event name contains "/". The event test must therefore come
     * before the generic "/" test used for a search key with an app.
     */
    private void bindItemClick() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedPosition = position;
                MultiListDialog selectedDialog;

                // App-only names start with " /OnApp?!/ "; their menu lists another app, re-draw,
                // re-choose the whole action and delete in that order, which onItemChosen's
                // "open_only" branch relies on by position.
                if (gestures.get(selectedPosition).action.startsWith(" /OnApp?!/ ")) {
                    String items[] = {getString(R.string.open_another_app_or_folder), getString(R.string.chnge_ges), getString(R.string.chnge_ges_total), getString(R.string.delete)};
                    int itemIcons[] = {R.drawable.ic_adb_black_24dp, R.drawable.ic_gesture_black_24dp, R.drawable.save_as_new_24dp, R.drawable.ic_delete_black_24dp};
                    selectedDialog = new MultiListDialog(GestureHomeList.this, GestureHomeList.this, getString(R.string.modify), false, 0, items, itemIcons, "open_only");
                }
                else if (gestures.get(selectedPosition).action.startsWith("/OnAUG?!/")) {
                    String items[] = {getString(R.string.run_another_aug_service), getString(R.string.chnge_ges), getString(R.string.chnge_ges_total), getString(R.string.delete)};
                    int[] itemIcons = {R.drawable.gl_icon_small_transparent, R.drawable.ic_gesture_black_24dp, R.drawable.save_as_new_24dp, R.drawable.ic_delete_black_24dp};
                    selectedDialog = new MultiListDialog(GestureHomeList.this, GestureHomeList.this, getString(R.string.modify), false, 0, items, itemIcons, "aug_service_only");
                }
                else if (gestures.get(selectedPosition).action.startsWith("/OnShortcut?!")) {
                    String items[] = {getString(R.string.run_another_shortcut), getString(R.string.chnge_ges), getString(R.string.chnge_ges_total), getString(R.string.delete)};
                    int[] itemIcons = {R.drawable.shortcut_24dp, R.drawable.ic_gesture_black_24dp, R.drawable.save_as_new_24dp, R.drawable.ic_delete_black_24dp};
                    selectedDialog = new MultiListDialog(GestureHomeList.this, GestureHomeList.this, getString(R.string.modify), false, 0, items, itemIcons, "shortcut_only");
                }
                else if (gestures.get(selectedPosition).action.contains("/EvnT?!/")) {
                    if (gestures.get(selectedPosition).action.contains(" /OnApp?!/ ")) {
                        String items[] = {getString(R.string.chnge_evnt), getString(R.string.chnge_ges),getString(R.string.open_another_app_or_folder), getString(R.string.make_evnt_only), getString(R.string.chnge_ges_total), getString(R.string.delete)};
                        int itemIcons[] = {R.drawable.ic_widgets_black_24dp, R.drawable.ic_gesture_black_24dp,R.drawable.ic_adb_black_24dp, R.drawable.ic_widgets_black_24dp,R.drawable.save_as_new_24dp, R.drawable.ic_delete_black_24dp};
                        selectedDialog = new MultiListDialog(GestureHomeList.this, GestureHomeList.this, getString(R.string.modify), false, 0, items, itemIcons, "event_open");
                    }
                    else {
                        String items[] = {getString(R.string.chnge_evnt), getString(R.string.chnge_ges),getString(R.string.open_app_or_folder), getString(R.string.chnge_ges_total), getString(R.string.delete)};
                        int itemIcons[] = {R.drawable.ic_widgets_black_24dp, R.drawable.ic_gesture_black_24dp,R.drawable.ic_adb_black_24dp, R.drawable.save_as_new_24dp, R.drawable.ic_delete_black_24dp};
                        selectedDialog = new MultiListDialog(GestureHomeList.this, GestureHomeList.this, getString(R.string.modify), false, 0, items, itemIcons, "event_only");
                        // The early show and return here and in the last branch do the same as the
                        // shared show at the end of the handler.
                        selectedDialog.show();
                        return;
                    }
                }
                else if (gestures.get(selectedPosition).action.contains("/")) {
                    // a search key combined with an app to open
                    String items[] = {getString(R.string.chnge_search_key), getString(R.string.chnge_ges), getString(R.string.open_another_app_or_folder), getString(R.string.make_search_only), getString(R.string.chnge_ges_total), getString(R.string.delete)};
                    int itemIcons[] = {R.drawable.ic_search_black_24dp, R.drawable.ic_gesture_black_24dp, R.drawable.ic_adb_black_24dp, R.drawable.ic_search_black_24dp, R.drawable.save_as_new_24dp, R.drawable.ic_delete_black_24dp};
                    selectedDialog = new MultiListDialog(GestureHomeList.this, GestureHomeList.this, getString(R.string.modify), false, 0, items, itemIcons, "search_open");
                }
                else {
                    String items[] = {getString(R.string.chnge_search_key), getString(R.string.chnge_ges), getString(R.string.open_app_or_folder), getString(R.string.chnge_ges_total), getString(R.string.delete)};
                    int itemIcons[] = {R.drawable.ic_search_black_24dp, R.drawable.ic_gesture_black_24dp, R.drawable.ic_adb_black_24dp, R.drawable.save_as_new_24dp, R.drawable.ic_delete_black_24dp};
                    selectedDialog = new MultiListDialog(GestureHomeList.this, GestureHomeList.this, getString(R.string.modify), false, 0, items, itemIcons, "search_only");
                    selectedDialog.show();
                    return;
                }
                selectedDialog.show();
            }
        });
    }

    private void hideActionBar() {
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.hide();
        }
    }

    /**
     * Rebuilds gestures from the library. A name can hold several gestures, and each gesture
     * becomes its own row with that name as action, so a name with two drawings gives two rows.
     */
    private void loadGestures() {
        try {
            gestures = null;
            gestures = new ArrayList<>();
            Set<String> names = gestureLibrary.getGestureEntries();
            for (String name : names) {
                List<Gesture> named = gestureLibrary.getGestures(name);
                for (Gesture gesture : named) {
                    GestureEntry entry = new GestureEntry();
                    entry.gesture = gesture;
                    entry.action = name;
                    gestures.add(entry);
                }
            }
        } catch (Exception e) {
            // On any failure while reading, a message is shown and whatever was already collected
            // is still sorted and filtered below.
            showMessage(getString(R.string.cant_load_saved_gesture));
        }
        sortGestures();
        // leave out gestures that open hidden apps or shortcuts
        List<GestureEntry> removeItems = new ArrayList<>();
        // App-only rows are dropped when the text after "[!cln]" is in hiddenValues. Shortcut rows
        // are dropped when the package between "[!na]" and "[!cln]" is in hiddenKeys. Both checks
        // keep everything while LauncherState.showHidden is set. Other kinds stay, and the adapter
        // only blanks their "open" line.
        for (GestureEntry entry : gestures) {
            String action = entry.action;
            if (action.startsWith(" /OnApp?!/ ")) {
                if (!isVisibleName(action.substring(action.indexOf("[!cln]") + 6)))
                    removeItems.add(entry);
            } else if (action.startsWith("/OnShortcut?!")) {
                if (!isVisibleKey(action.substring(action.indexOf("[!na]") + 5, action.indexOf("[!cln]"))))
                    removeItems.add(entry);
            }
        }
        // Removals are collected first and applied after the loop, because removing from an
        // ArrayList inside its for-each loop throws ConcurrentModificationException.
        gestures.removeAll(removeItems);
    }

    private boolean checkStorageMounted() {
        // freeSpaceStatus is called with 50*1024 = 51200 and returns a string. "true" lets the
        // edit go ahead; "false" shows a free-memory message, and any other value shows a mount
        // message, both returning false.
        switch (LauncherState.freeSpaceStatus(this, 50*1024)) {
            case "true": return true;
            case "false":
                showMessage(getString(R.string.free_memory_and_try_again));
                return false;
            default:
                showMessage(getString(R.string.mount_internal_if_not_mounted));
                return false;
        }
    }

    /**
     * Removes the tapped row's gesture from the library and saves; the row leaves the list only
     * when the save reports success, and the boolean tells callers whether to go on adding the
     * replacement.
     */
    private boolean removeSelectedGesture() {
        GestureEntry gest = gestures.get(selectedPosition);
        gestureLibrary.removeGesture(gest.action, gest.gesture);
        if (gestureLibrary.save()) {
            gestures.remove(gest);
            return true;
        }
        return false;
    }
    /**
     * Every edit path calls this before adding the rebuilt entry, so a storage problem stops the
     * edit before the old gesture is removed from the library.
     */
    private boolean checkStorageAndRemove() {
        if (!checkStorageMounted())
            return false;
        return removeSelectedGesture();
    }

    /**
     * Lets the user choose a service and stores it as "/OnAUG?!/" + package + "[!na]" + label +
     * "[!cln]" + action, reusing the tapped row's drawing.
     */
    private void pickAugService() {
        new ComponentPicker(GestureHomeList.this, new ComponentPicker.OnActionListener() {
            @Override
            public void onItemSelected(ComponentPicker caller, String appname, String packageName, String action, String mode) {
                try {
                    String name = "/OnAUG?!/" + packageName + "[!na]" + appname + "[!cln]" + action;
                    // The entry is fetched before the removal, so its Gesture object is still at
                    // hand after the row leaves the list.
                    GestureEntry gest = gestures.get(selectedPosition);
                    if (!checkStorageAndRemove())
                        return;
                    addGestureEntry(name, gest);
                    refreshGrid();
                } catch (Exception e) {
                    showMessage(getString(R.string.cant_select_sh));
                }
            }
        }, "run_augl_service_seges", false).show();
    }

    /**
     * Full action chooser that replaces whatever the row did. Positions 0 to 4 are app, service,
     * shortcut, search and event, in the order of items. Only the search option runs without
     * proEnabled; the other cases break out of the switch to showInfo when it is false.
     */
    private void showGestureOptions() {
        GestureEntry ge = gestures.get(selectedPosition);
        String items[] = {getString(R.string.open_app_or_folder), getString(R.string.run_aug_service), getString(R.string.run_shortcut), getString(R.string.search_and_or_open), getString(R.string.evnt_and_or_open)};
        int[] itemIcons = {R.drawable.ic_adb_black_24dp, R.drawable.gl_icon_small_transparent, R.drawable.shortcut_24dp, R.drawable.ic_search_black_24dp, R.drawable.ic_widgets_black_24dp};
        if (this.actionDialog != null) {
            this.actionDialog.dismiss();
        }
        this.actionDialog = new MultiListDialog(this, new MultiListDialog.Listener() {
            public void onCancel(MultiListDialog c) {
            }

            public void onItemChosen(MultiListDialog c, int position, String mode) {
                switch (position) {
                    case 0:
                        if (proEnabled) {
                            pickAppForGesture();
                            return;
                        }
                        break;
                    case 1:
                        if (proEnabled) {
                            pickAugService();
                            return;
                        }
                        break;
                    case 2:
                        if (proEnabled) {
                            pickShortcut();
                            return;
                        }
                        break;
                    case 3:
                        // Passing true makes the key dialog start empty, and the saved key
                        // replaces the whole action, dropping any app the old name had.
                        showSearchKeyDialog(getString(R.string.enter_search_key), true);
                        return;
                    case 4:
                        if (proEnabled) {
                            // Passing true tells addEventAction to discard any app attached to the
                            // old event.
                            openEventsMenu(true);
                            return;
                        }
                        break;
                    default:
                        return;
                }
                showInfo();
            }
        }, items, itemIcons, ge.gesture.toBitmap(60, 60, 6, -256), "save_ges");
        this.actionDialog.show();
    }
    private void refreshGrid() {
        // Saves the grid's scroll state, installs a new adapter over the current list and restores
        // the state, so the view keeps its place after an edit.
        gridView = (GridView)findViewById(R.id.gesListView);
        Parcelable state = gridView.onSaveInstanceState();
        updateGridAdapter();
        gridView.onRestoreInstanceState(state);
    }
    private void pickShortcut() {
        // Starts the chosen app's CREATE_SHORTCUT activity with request code 112, which
        // onActivityResult checks. The package is saved in shortcutPackage first because
        // handleShortcutResult puts it in the name.
        new ShortcutPicker(this, new ShortcutPicker.OnShortcutSelected() {
            @Override
            public void onSelected(ComponentName componentName, String className) {
                Intent i = new Intent("android.intent.action.CREATE_SHORTCUT");
                shortcutPackage = componentName.getPackageName();
                i.setComponent(componentName);
                startActivityForResult(i, 112);
            }
        }, "shortcut_geshome");
    }

    private void applyTitleColor() {
        findViewById(R.id.gestadd_title_holder).setBackgroundColor(ThemeUtils.alertColorFrom(LauncherState.prefs));
    }


    /**
     * Passes this activity as listener, so the choice lands in onItemSelected, which keeps the
     * row's search key or event and only swaps or adds the app part.
     */
    private void pickAppForOpen() {
        new ComponentPicker(GestureHomeList.this, this, "gesture", true).show();
    }

    /**
     * Shown wherever a pro-only item is chosen while proEnabled is false.
     */
    private void showInfo() {
        new UpgradeDialog(GestureHomeList.this);
    }

    private void sortGestures() {
        // Orders rows by their full action names, ignoring case; addGestureEntry calls this after
        // each addition, which is why grid positions can shift after an edit.
        Collections.sort(gestures, new Comparator<GestureEntry>() {
            @Override
            public int compare(GestureEntry lhs, GestureEntry rhs) {
                return lhs.action.compareToIgnoreCase(rhs.action);
            }
        });
    }

    /**
     * Swaps the drawing of the tapped row while keeping its action: the old gesture is removed and
     * the new one added under the same name. A null gesture means no usable drawing, and only a
     * retry message is shown.
     */
    private void onGestureCaptured(Gesture gesture) {
        if (gesture == null) {
            showMessage(getString(R.string.try_again_please));
            return;
        }
        GestureEntry gest = gestures.get(selectedPosition);
        if (!checkStorageAndRemove())
            return;
        gest.gesture = gesture;
        addGestureEntry(gest.action, gest);
        refreshGrid();
    }

    /**
     * Adds gesture under name to the library, saves, appends a new row and re-sorts. The passed
     * entry only supplies its Gesture, so callers can hand in the row they just removed.
     */
    private void addGestureEntry(String name, GestureEntry gest) {
        Gesture gesture = gest.gesture;
        GestureEntry entry = new GestureEntry();
        entry.action = name;
        entry.gesture = gesture;
        gestureLibrary.addGesture(name, gesture);
        gestureLibrary.save();
        gestures.add(entry);
        sortGestures();
    }

    /**
     * Stores act as the row's new name. With willChange false, as from the row menus, an app
     * attached to the old event is carried over; with true, as from showGestureOptions, the event
     * stands alone.
     */
    private void addEventAction(String act, boolean willChange) {
        String name;
        GestureEntry gest = gestures.get(selectedPosition);
        String oldName = gest.action;
        if (!checkStorageAndRemove())
            return;
        if (!willChange) {
            // keep the app that the event already opens
            if (oldName.contains(" /OnApp?!/ ")) {
                // "/Evntend!/" is 10 characters, so this keeps everything after the event marker.
                // For "/EvnT?!/wifi/EvnTAct?!/on/Evntend!/ /OnApp?!/ p[!na]A[!cln]x" and act
                // ending in "off/Evntend!/", the new name ends in " /OnApp?!/ p[!na]A[!cln]x".
                name = act + oldName.substring(oldName.indexOf("/Evntend!/") + 10);
            }
            else
                name = act;
        }
        else
            name = act;
        addGestureEntry(name, gest);
        refreshGrid();
    }

    /**
     * Shows a preview of the drawn gesture for confirmation. OK closes both dialogs before
     * onGestureCaptured, so no dialog stays open during the edit. Cancel closes only this one,
     * leaving the drawing dialog open for another try.
     */
    private void showSaveGestureDialog(final Gesture gesture) {
        if (gesture == null) {
            showMessage(getString(R.string.try_again_please));
            return;
        }
        if (this.saveDialog != null) {
            this.saveDialog.cancel();
        }
        // THEME 1 selects the dark one.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, LauncherState.prefs.getInt("THEME", 0) == 1 ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        View customlayout = getLayoutInflater().inflate(R.layout.save_chnge_ges, null, false);
        customlayout.findViewById(R.id.save_gesture_ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if (saveDialog != null) {
                        saveDialog.cancel();
                    }
                    gestureDialog.cancel();
                    onGestureCaptured(gesture);
                } catch (Exception e) {
                }
            }
        });
        customlayout.findViewById(R.id.save_gesture_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveDialog.cancel();
            }
        });
        ((ImageView) customlayout.findViewById(R.id.save_gesture_img)).setImageBitmap(gesture.toBitmap(100, 100, 10, -256));
        builder.setView(customlayout);
        saveDialog = builder.create();
        saveDialog.show();
    }

    /**
     * Builds names of the form "/EvnT?!/" + event + "/EvnTAct?!/" + on, off or toggle +
     * "/Evntend!/". Torch always gets toggle without a menu. Data from Lollipop gets a fixed "on",
     * and hotspot from Oreo a fixed "toggle", each with a notice. On older releases those two fall
     * through to the on/off/toggle menu, like wifi and bluetooth.
     */
    private void showEventOptions(final String event, final boolean willChange) {
        String data = "data";
        if (event.equals(data)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                showMessage(getString(R.string.data_event_from_l));
                addEventAction("/EvnT?!/" + event + "/EvnTAct?!/on/Evntend!/", willChange);
                return;
            }
        }
        else {
            String torch = "torch";
            if (event.equals(torch)) {
                addEventAction("/EvnT?!/" + event + "/EvnTAct?!/toggle/Evntend!/", willChange);
                return;
            }
            else {
                String hotspot = "hotspot";
                if (event.equals(hotspot)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        showMessage(getString(R.string.hotspot_event_from_o));
                        addEventAction("/EvnT?!/" + event + "/EvnTAct?!/toggle/Evntend!/", willChange);
                        return;
                    }
                }
            }
        }
        String items[] = {getString(R.string.on), getString(R.string.off), getString(R.string.toggle)};
        if (this.actionDialog != null) {
            this.actionDialog.dismiss();
        }
        this.actionDialog = new MultiListDialog(this, new MultiListDialog.Listener() {
            public void onCancel(MultiListDialog c) {
            }

            public void onItemChosen(MultiListDialog c, int position, String mode) {
                switch (position) {
                    case 0:
                        addEventAction("/EvnT?!/" + event + "/EvnTAct?!/on/Evntend!/", willChange);
                        return;
                    case 1:
                        addEventAction("/EvnT?!/" + event + "/EvnTAct?!/off/Evntend!/", willChange);
                        return;
                    case 2:
                        addEventAction("/EvnT?!/" + event + "/EvnTAct?!/toggle/Evntend!/", willChange);
                        return;
                    default:
                        return;
                }
            }
        }, items, LauncherState.prefs, 0, "events_action");
        this.actionDialog.show();
    }


    /**
     * Offers torch only when the device reports a camera flash. Menu positions map to the event
     * keys passed to showEventOptions, so with four items position 4 never occurs.
     */
    private void showEventsMenu(final boolean willChange) {
        String items[];
        if (getPackageManager().hasSystemFeature("android.hardware.camera.flash")) {
            items = new String[] {
                    getString(R.string.wifi), getString(R.string.hotspot), getString(R.string.data),
                    getString(R.string.bluetooth), getString(R.string.torch)};
        }
        else {
            items = new String[] {
                    getString(R.string.wifi), getString(R.string.hotspot), getString(R.string.data),
                    getString(R.string.bluetooth)};
        }

        if (actionDialog != null) {
            actionDialog.dismiss();
        }

        // willChange is captured by the listener and passed on unchanged, so it reaches
        // addEventAction whichever event and action are chosen.
        actionDialog = new MultiListDialog(this, new MultiListDialog.Listener() {
            public void onCancel(MultiListDialog c) {
            }

            public void onItemChosen(MultiListDialog c, int position, String mode) {
                switch (position) {
                    case 0:
                        showEventOptions("wifi", willChange);
                        return;
                    case 1:
                        showEventOptions("hotspot", willChange);
                        return;
                    case 2:
                        showEventOptions("data", willChange);
                        return;
                    case 3:
                        showEventOptions("bluetooth", willChange);
                        return;
                    case 4:
                        showEventOptions("torch", willChange);
                        return;
                    default:
                        return;
                }
            }
        }, items, LauncherState.prefs, 0, "events");
        actionDialog.show();
    }




    /**
     * On Oreo and later it first tries PinShortcutHelper and builds a "/OnShortcut?!" name with
     * label, package and intent URI separated by "[!na]" and "[!cln]". When that yields nothing,
     * or on older releases, it reads the legacy shortcut extras instead. The label before "[!na]"
     * is what the grid shows; the package between the markers is what loadGestures checks against
     * hiddenKeys.
     */
    private void handleShortcutResult(Intent intent) {
        try {
            String name;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                DragItem di = new DragItem();
                DragItem dragItem = new PinShortcutHelper(this).populateItem(di, intent);
                if (dragItem != null) {
                    name = "/OnShortcut?!" + dragItem.label + "[!na]" + shortcutPackage + "[!cln]+" + dragItem.intentUri;
                    GestureEntry gest = gestures.get(selectedPosition);
                    if (!checkStorageAndRemove())
                        return;
                    addGestureEntry(name, gest);
                    refreshGrid();
                    return;
                }
            }
            Bundle extra = intent.getExtras();
            // Without a shortcut intent in the extras nothing is saved and a message is shown; any
            // exception, such as a missing name extra, shows the same message.
            Intent i = (Intent) extra.get("android.intent.extra.shortcut.INTENT");
            if (i != null ) {
                name = "/OnShortcut?!" + extra.get("android.intent.extra.shortcut.NAME").toString() + "[!na]" + shortcutPackage + "[!cln]" + i.toUri(0);
                GestureEntry gest = gestures.get(selectedPosition);
                if (!checkStorageAndRemove())
                    return;
                addGestureEntry(name, gest);
                refreshGrid();
            } else {
                showMessage(getString(R.string.cant_select_sh));
            }
        } catch (Exception e) {
            showMessage(getString(R.string.cant_select_sh));
        }
    }

    public void gestureadd(View v) {
        // Opens CreateNewGesture; the new gesture shows up in the grid because onResume reloads
        // the library when this screen returns.
        Intent i = new Intent(this, CreateNewGesture.class);
        startActivity(i);
        overridePendingTransition(R.anim.from_top, R.anim.exit_to_bottom);
    }



    /**
     * With defaultSearch false the dialog starts with the current key, the text before " / "; with
     * true it starts empty and the saved key replaces the whole action. The validator does the
     * edit: an empty key or one holding a separator sequence gets an error and false. Otherwise
     * the row is rebuilt, re-attaching the old " / app" part when an existing key is changed.
     */
    private void showSearchKeyDialog(String title, boolean defaultSearch) {
        if (searchDialog != null)
            searchDialog.dismiss();
        String oldKey = "";
        if (!defaultSearch) {
            oldKey = gestures.get(selectedPosition).action;
            if (oldKey.contains(" / ")) {
                oldKey = oldKey.substring(0, oldKey.indexOf(" / "));
            }
        }
        searchDialog = new InputDialog(this, new InputDialog.NameValidator() {
            @Override
            public boolean validate(String newKey) {
                if (newKey.equals("")) {
                    searchDialog.showError(getString(R.string.search_key_cant_be_empty));
                    return false;
                }
                else if (!isSpecialKey(newKey)) {
                    GestureEntry e = gestures.get(selectedPosition);
                    String oldKey = e.action;
                    if (!checkStorageAndRemove())
                        return true;
                    if (!defaultSearch && oldKey.contains(" / ")) {
                        // Example: old action "ab / p[!na]A[!cln]x" and new key "cd" give "cd /
                        // p[!na]A[!cln]x".
                        newKey += oldKey.substring(oldKey.indexOf(" / "));
                    }
                    addGestureEntry(newKey, e);
                    refreshGrid();
                    return true;
                }
                searchDialog.showError(getString(R.string.search_key_cant_be_used));
                return false;
            }
        }, oldKey, getString(R.string.search_key), title, getString(R.string.cant_be_empty));
        // Without pro the key is limited to two characters.
        if (!proEnabled)
            searchDialog.setInputFilters(new InputFilter[] {new InputFilter.LengthFilter(2)});
        searchDialog.show();
    }

    private void openEventsMenu(boolean willChange) {
        showEventsMenu(willChange);
    }

    // these sequences are used as separators inside the stored gesture names
    private boolean isSpecialKey(String newKey) {
        return newKey.contains("?!") || newKey.contains(" / ");
    }

    /**
     * A name counts as visible unless it appears in hiddenValues; isVisibleKey does the same with
     * hiddenKeys, and both return true while showHidden is set.
     */
    private boolean isVisibleName(String name) {
        return LauncherState.showHidden || !hiddenValues.contains(name);
    }
    private boolean isVisibleKey(String key) {
        return LauncherState.showHidden || !hiddenKeys.contains(key);
    }

    private void showMessage(String text) {
        messenger.showMessage(text, null);
    }


    /**
     * Used from showGestureOptions, so the new name is an app-only action that drops any search
     * key or event the row had, unlike pickAppForOpen.
     */
    private void pickAppForGesture() {
        new ComponentPicker(GestureHomeList.this, new ComponentPicker.OnActionListener() {
            @Override
            public void onItemSelected(ComponentPicker caller, String appname, String packageName, String action, String mode) {
                try {
                    String name = " /OnApp?!/ " + packageName + "[!na]" + appname + "[!cln]" + action;
                    GestureEntry gest = gestures.get(selectedPosition);
                    if (!checkStorageAndRemove())
                        return;
                    addGestureEntry(name, gest);
                    refreshGrid();
                } catch (Exception e) {
                    showMessage(getString(R.string.cant_select_sh));
                }
            }
        }, "gesture", true).show();
    }

    /**
     * Reads the "ISPRO" and "BECOMEFREE" preferences; onCreate stores the result in proEnabled.
     */
    private boolean isProUnlocked() {
        boolean isPro = LauncherState.prefs.getBoolean("ISPRO", false) || true;
        if (isPro)
            return true;
        return !LauncherState.prefs.getBoolean("BECOMEFREE", false);
    }

    private void showSearchKeyChange() {
        showSearchKeyDialog(getString(R.string.chnge_search_key), false);
    }

    /**
     * Shows a drawing overlay. Each finished drawing opens the save dialog, and this dialog stays
     * open until the save is accepted or its cancel button is pressed.
     */
    private void showChangeGestureDialog() {
        if (gestureDialog != null) {
            gestureDialog.cancel();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, LauncherState.prefs.getInt("THEME", 0) == 1 ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        View customlayout = getLayoutInflater().inflate(R.layout.chnge_ges, null, false);
        customlayout.findViewById(R.id.chnge_ges_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                gestureDialog.cancel();
            }
        });
        ((HomeGestureOverlay) customlayout.findViewById(R.id.addgestureGestureOverlayView)).setGestureColor(-256);
        ((HomeGestureOverlay) customlayout.findViewById(R.id.addgestureGestureOverlayView)).setOnGestureDoneListener(new HomeGestureOverlay.OnGestureDoneListener() {
            @Override
            public void onGestureDone(HomeGestureOverlay homeGestureOverlay, Gesture gesture) {
                showSaveGestureDialog(gesture);
            }
        });
        builder.setView(customlayout);
        gestureDialog = builder.create();
        gestureDialog.show();
    }

    /**
     * The user's answer arrives in this activity's onConfirm.
     */
    private void confirmDelete() {
        new ConfirmDialog(this, this, "delete_gest", LauncherState.prefs).show();
    }

    /**
     * Keeps the name up to and including "/Evntend!/" and drops the attached app, so
     * "/EvnT?!/wifi/EvnTAct?!/on/Evntend!/ /OnApp?!/ p[!na]A[!cln]x" becomes
     * "/EvnT?!/wifi/EvnTAct?!/on/Evntend!/".
     */
    private void removeEventSuffix() {
        GestureEntry gest = gestures.get(selectedPosition);
        String oldName = gest.action;
        String name;
        if (!checkStorageAndRemove())
            return;
        name = oldName.substring(0, oldName.indexOf("/Evntend!/") + 10);
        addGestureEntry(name, gest);
        refreshGrid();
    }

    /**
     * After the storage check it runs HomeActivity.migrateLegacyGestures and then repeats the
     * onResume reload, so the grid shows whatever that call left in the file.
     */
    private void reloadGestures() {
        if (checkStorageMounted()) {
            HomeActivity.migrateLegacyGestures(this, (SQLiteDatabase) null);
            gestureLibrary = GestureLibraries.fromFile(getFilesDir() + "/geshome");
            gestureLibrary.load();
            loadGestures();
            updateGridAdapter();
            bindItemClick();
        }
    }
    private void generateGestures() {
        // Uses its own listener, so a confirmation here reloads gestures instead of reaching this
        // activity's delete handler.
        new ConfirmDialog(this, new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(ConfirmDialog caller, boolean confirmed, String tag) {
                if (confirmed)
                    reloadGestures();
            }
        }, getString(R.string.menu_generate_gesture), getString(R.string.auto_generate_ges_desc), "generate_gest", LauncherState.prefs).show();
    }

    @Override
    public void onConfirm(ConfirmDialog caller, boolean confirmed, String tag) {
        if (confirmed) {
            if (selectedPosition != -1) {
                removeSelectedGesture();
                refreshGrid();
            } else {
                showMessage(getString(R.string.cant_delete_try_again));
            }
        }
    }

    @Override
    public void onCancel(MultiListDialog c) {

    }

    @Override
    public void onItemChosen(MultiListDialog c, int position, String mode) {
        int choose = -1;
        switch (mode) {
            case "open_only":
                choose = 2;
                break;
            case "aug_service_only":
                choose = 1;
                break;
            case "shortcut_only":
                choose = 0;
                break;
            case "event_open":
                choose = 3;
                break;
            case "event_only":
                choose = 4;
                break;
            case "search_open":
                choose = 5;
                break;
            case "search_only":
                choose = 6;
                break;
        }
        switch (choose) {
            // Shortcut menu: another shortcut, re-draw, re-choose, delete.
            case 0:
                switch (position) {
                    case 0:
                        if (proEnabled) {
                            pickShortcut();
                            return;
                        }
                        break;
                    case 1:
                        showChangeGestureDialog();
                        return;
                    case 2:
                        showGestureOptions();
                        return;
                    case 3:
                        confirmDelete();
                        return;
                    default:
                        return;
                }
                showInfo();
                break;
            case 1:
                switch (position) {
                    case 0:
                        if (proEnabled) {
                            pickAugService();
                            return;
                        }
                        break;
                    case 1:
                        showChangeGestureDialog();
                        return;
                    case 2:
                        showGestureOptions();
                        return;
                    case 3:
                        confirmDelete();
                        return;
                    default:
                        return;
                }
                showInfo();
                break;
            case 2:
                switch (position) {
                    case 0:
                        if (proEnabled) {
                            pickAppForOpen();
                            return;
                        }
                        break;
                    case 1:
                        showChangeGestureDialog();
                        return;
                    case 2:
                        showGestureOptions();
                        return;
                    case 3:
                        confirmDelete();
                        return;
                    default:
                        return;
                }
                showInfo();
                break;
            // Event with app: positions follow event_open's six items, where 3 drops the app
            // through removeEventSuffix.
            case 3:
                switch (position) {
                    case 0:
                        if (proEnabled) {
                            openEventsMenu(false);
                            return;
                        }
                        break;
                    case 1:
                        showChangeGestureDialog();
                        return;
                    case 2:
                        if (proEnabled) {
                            pickAppForOpen();
                            return;
                        }
                        break;
                    case 3:
                        removeEventSuffix();
                        return;
                    case 4:
                        showGestureOptions();
                        return;
                    case 5:
                        confirmDelete();
                        return;
                    default:
                        return;
                }
                showInfo();
                break;
            // Bare event: five items, with position 2 attaching an app and no item for dropping
            // one.
            case 4:
                switch (position) {
                    case 0:
                        if (proEnabled) {
                            openEventsMenu(false);
                            return;
                        }
                        break;
                    case 1:
                        showChangeGestureDialog();
                        return;
                    case 2:
                        if (proEnabled) {
                            pickAppForOpen();
                            return;
                        }
                        break;
                    case 3:
                        showGestureOptions();
                        return;
                    case 4:
                        confirmDelete();
                        return;
                    default:
                        return;
                }
                showInfo();
                break;
            // Search key with app: six items, where 3 keeps only the key.
            case 5:
                switch (position) {
                    case 0:
                        showSearchKeyChange();
                        return;
                    case 1:
                        showChangeGestureDialog();
                        return;
                    case 2:
                        if (proEnabled) {
                            pickAppForOpen();
                            return;
                        }
                        break;
                    case 3:
                        // keep only the search key part
                        GestureEntry gest = gestures.get(selectedPosition);
                        String oldName = gest.action;
                        String newSearch;
                        if (!checkStorageAndRemove())
                            return;
                        // For "ab / p[!na]A[!cln]x" the first "/" is at index 3, so substring(0,
                        // 2) keeps "ab" without the space before the separator.
                        newSearch = oldName.substring(0, oldName.indexOf("/") - 1);
                        addGestureEntry(newSearch, gest);
                        refreshGrid();
                        return;
                    case 4:
                        showGestureOptions();
                        return;
                    case 5:
                        confirmDelete();
                        return;
                    default:
                        return;
                }
                showInfo();
                break;
            // Bare search key: five items, with position 2 attaching an app.
            case 6:
                switch (position) {
                    case 0:
                        showSearchKeyChange();
                        return;
                    case 1:
                        showChangeGestureDialog();
                        return;
                    case 2:
                        if (proEnabled) {
                            pickAppForOpen();
                            return;
                        }
                        break;
                    case 3:
                        showGestureOptions();
                        return;
                    case 4:
                        confirmDelete();
                        return;
                    default:
                        return;
                }
                showInfo();
                break;
        }
    }

    @Override
    public void onItemSelected(ComponentPicker caller, String appname, String packageName, String action, String mode) {
        try {
            GestureEntry gest = gestures.get(selectedPosition);
            String name;
            if (gest.action.startsWith(" /OnApp?!/ ")) {
                if (!checkStorageAndRemove())
                    return;
                name = " /OnApp?!/ " + packageName + "[!na]" + appname + "[!cln]" + action;
            } else if (gest.action.contains("/EvnT?!/")) {
                if (!checkStorageAndRemove())
                    return;
                name = gest.action.substring(0, gest.action.indexOf("/Evntend!/") + 10) + " /OnApp?!/ " + packageName + "[!na]" + appname + "[!cln]" + action;
            } else if (gest.action.contains(" / ")) {
                if (!checkStorageAndRemove())
                    return;
                name = gest.action.substring(0, gest.action.indexOf(" / ")) + " / " + packageName + "[!na]" + appname + "[!cln]" + action;
            } else {
                if (!checkStorageAndRemove())
                    return;
                // Example: key "ab" with package p, label A and action x becomes "ab /
                // p[!na]A[!cln]x".
                name = gest.action + " / " + packageName + "[!na]" + appname + "[!cln]" + action;
            }
            addGestureEntry(name, gest);
            refreshGrid();
        } catch (Exception e) {
            showMessage(getString(R.string.cant_select_app));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only successful results for request code 112 are handled; other results are ignored.
        super.onActivityResult(requestCode, resultCode, intent);
        // 112 is the request code pickShortcut uses.
        if (resultCode == RESULT_OK && requestCode == 112) {
            handleShortcutResult(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that views inflated afterwards use it. Hidden
        // entries and proEnabled are filled here, before onResume's first loadGestures and before
        // any menu reads proEnabled.
        setTheme(ThemeUtils.themeStyleFrom(LauncherState.prefs));
        super.onCreate(savedInstanceState);
        hideActionBar();
        setContentView(R.layout.gesture_list_main);
        applyTitleColor();
        RelativeLayout baseLayout = (RelativeLayout)findViewById(R.id.gesture_host);
        ViewGroup customToast = (ViewGroup)getLayoutInflater().inflate(R.layout.info_alert_dialog, null, false);
        messenger = new InfoBanner(this, baseLayout, customToast);
        showMessage(getString(R.string.clk_to_modify_ges));
        loadHiddenEntries();
        proEnabled = isProUnlocked();
        if (!LauncherState.prefs.getBoolean("GESTUREINITIALIZED", false)) {
            LauncherState.prefs.edit().putBoolean("GESTUREINITIALIZED", true).apply();
        }
    }

    @Override
    protected void onDestroy() {
        // Tells the home screen through LauncherState.homeCallbacks that the gestures may have
        // changed.
        LauncherState.homeCallbacks.onGesturesEdited();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the library from file each time the screen returns, picking up gestures created
        // by CreateNewGesture; bindItemClick re-installs the tap handler on the grid found again.
        gestureLibrary = GestureLibraries.fromFile(getFilesDir() + "/geshome");
        gestureLibrary.load();
        loadGestures();
        updateGridAdapter();
        bindItemClick();
    }

    /**
     * An empty list gets no adapter and the add-gesture hint instead, which also keeps
     * GestureAdapter from reporting zero view types.
     */
    public void updateGridAdapter() {
        gridView = (GridView)findViewById(R.id.gesListView);
        if (gestures != null && gestures.size() > 0) {
            gridView.setAdapter(new GestureAdapter(this));
        }
        else {
            gridView.setAdapter(null);
            showMessage(getString(R.string.add_new_ges));
        }
    }
    public void showMenu(View v) {
        // Only the generate item is handled; any other item returns false.
        PopupMenu popup = new PopupMenu(this, v);
        popup.inflate(R.menu.geshomemenu);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_generate_gesture: {
                        generateGestures();
                        return true;
                    }
                }
                return false;
            }
        });
        popup.show();
    }

    /**
     * One grid row: a drawing and its full library name.
     */
    private class GestureEntry {
        Gesture gesture;
        String action;
    }

    /**
     * Wraps the activity's gestures list itself, so changes to that list are what the adapter
     * shows once refreshGrid installs a new adapter.
     */
    private class GestureAdapter extends ArrayAdapter<GestureEntry> {
        GestureAdapter(Context context) {
            super(context, R.layout.gesture_list_item, gestures);
        }

        /**
         * Each position is its own view type, so a recycled view is only handed back for the same
         * row. getView leaves the open line untouched for bare searches and hidden apps, so rows
         * never show text left from another row.
         */
        public int getViewTypeCount() {
            return getCount();
        }
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.gesture_list_item, null, false);
            }
            ImageView i = (ImageView) view.findViewById(R.id.mImageView);
            TextView text = (TextView) view.findViewById(R.id.mTextView);
            TextView openwhat = (TextView) view.findViewById(R.id.mTextViewOpen);
            i.setImageBitmap(gestures.get(position).gesture.toBitmap(60, 60, 6, -256));
            String name = gestures.get(position).action;
            // Non-event names show the part after the kind's marker up to "[!na]"; 11, 13 and 9
            // are the lengths of " /OnApp?!/ ", "/OnShortcut?!" and "/OnAUG?!/".
            if (!name.contains("/EvnT?!/")) {
                if (name.contains(" /OnApp?!/ ")) {
                    text.setText(name.substring(11, name.indexOf("[!na]")));
                    openwhat.setText(R.string.open_only);
                }
                else if (name.contains("/OnShortcut?!")) {
                    text.setText(name.substring(13, name.indexOf("[!na]")));
                    openwhat.setText(R.string.shortcut);
                }
                else if (name.contains("/OnAUG?!/")) {
                    text.setText(name.substring(9, name.indexOf("[!na]")));
                    openwhat.setText(R.string.service);
                }
                else if (name.contains(" / ")) {
                    // For a search with app, the key before " / " and the package after it are
                    // shown; the open line stays untouched when that app is hidden.
                    text.setText(String.format(getString(R.string.search_for_ges), name.substring(0, name.indexOf(" / "))));
                    if (isVisibleName(name.substring(name.indexOf("[!cln]") + 6)))
                        openwhat.setText(String.format(getString(R.string.open_for_ges), name.substring(name.indexOf(" / ") + 3, name.indexOf("[!na]"))));
                }
                else {
                    text.setText(String.format(getString(R.string.search_for_ges), gestures.get(position).action));
                }
            }
            else {
                // Event rows show "event : action", so "/EvnT?!/wifi/EvnTAct?!/on/Evntend!/" shows
                // "wifi : on"; 8 and 11 are the lengths of "/EvnT?!/" and "/EvnTAct?!/".
                text.setText(name.substring(name.indexOf("/EvnT?!/") + 8, name.indexOf("/EvnTAct?!/")).concat(" : ").concat(name.substring(name.indexOf("/EvnTAct?!/") + 11, name.indexOf("/Evntend!/"))));
                if (name.contains(" /OnApp?!/ ")) {
                    if (isVisibleName(name.substring(name.indexOf("[!cln]") + 6)))
                        openwhat.setText(String.format(getString(R.string.open_for_ges), name.substring(name.indexOf(" /OnApp?!/ ") + 11, name.indexOf("[!na]"))));
                }
            }
            return view;
        }
    }
}
