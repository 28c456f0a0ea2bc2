/*
 * Shows the hidden drawer items in a grid so they can be unhidden, inspected or uninstalled, and
 * also carries out a pending hide when started with the TOHIDE extra. onCreate reads the lock
 * secret from PasswordDB, and handleLock then either applies LauncherState.itemsToHide or builds
 * the grid; a non-empty secret first puts a PIN pad or pattern lock over hostLayout, and its
 * unlock callback finishes the hide or removes the overlay. Hiding writes (name, cla) rows into
 * the hide table of HideDB, moves items from appItems into hiddenItems and strips them from
 * folders and drag-drop pages, recursing so that emptied folders and pages are removed as well. A
 * static HideCallback set in setupUi lets refreshHidden and notifyFinish reach the live instance.
 * onDestroy clears that callback and asks homeCallbacks to reload apps if anything changed.
 */
package app.gl.launcher;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.drawer.listeners.ItemClickListener;
import app.drawer.listeners.ItemLongClickListener;
import app.pinpad.LockCallback;
import app.pinpad.LockScreenView;
import app.pinpad.PinPadView;

import app.gl.drag.DragDropDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Hidden extends AppCompatActivity implements
        ItemLongClickListener.ItemLongClickCallback,
        ItemClickListener.ItemClickCallback,
        ConfirmDialog.ConfirmListener {
    private GridView gridView;
    /**
     * Items picked in multi-select mode, kept in the same order as selectedViews; a new list is
     * made when a long press starts a selection, and onConfirm fills it with every hidden item.
     */
    private List<DrawerItem> selectedApps;
    /**
     * Selection action bar; when it is visible, onBackPressed only ends the selection and does not
     * leave.
     */
    private View dragOptions;
    /**
     * Set by every hide or unhide so that onDestroy knows to reload the app list.
     */
    private boolean changed;
    /**
     * Lock secret read from the passwordhide table; empty means no lock, so applyHide and startUp
     * go ahead without showing one.
     */
    private String password = "";
    private boolean darkTheme = false;
    /**
     * True from the long press that starts a selection until clearSelection; while true, item
     * clicks toggle selection instead of launching.
     */
    private boolean selecting = false;
    private View hiddenTextLayout;
    /**
     * Static so the static refreshHidden and notifyFinish can reach the running instance; set in
     * setupUi and nulled in onDestroy, so both calls do nothing while no instance is set up.
     */
    private static HideCallback listener = null;
    /**
     * Both opened in onCreate and closed in onDestroy; no other code here closes them.
     */
    private SQLiteDatabase hideDb, swipeDb;
    /**
     * Taken from the TOHIDE intent extra; true selects the hide-then-leave flow, false selects the
     * browse flow.
     */
    private boolean toHide = false;
    /**
     * True when the stored lock type column is non-zero, which picks the pattern lock over the PIN
     * pad.
     */
    private boolean patternMode;
    private ForgotPasswordDialog forgotHelper;
    private Animation touchAnim;
    private View passwordView;
    /**
     * True only until the end of the first onStart, so that onStart does not check the lock again
     * straight after onCreate has done so.
     */
    private boolean firstStart = false;
    private RelativeLayout hostLayout;
    private IconListDialog advancedMenu;
    private ConfirmDialog unhideDialog;
    /**
     * Label size in pixels, read from TXTSIZE by setupIconSize and applied to every grid label.
     */
    private int textSize;
    /**
     * When true, the next inflated grid cell measures the shared sizes; setupIconSize resets it at
     * once.
     */
    private boolean sizesMeasured;
    /**
     * Layout params object taken from the first measured icon view and then set on every icon
     * view.
     */
    private ViewGroup.LayoutParams iconParams;
    private RelativeLayout.LayoutParams holderParams;

    /**
     * Static list of highlighted cells; SelectedView equality by view identity lets a fresh
     * wrapper find and remove the stored one.
     */
    private static List<SelectedView> selectedViews;

    /**
     * Runs only in the hide flow. With no secret it hides at once and leaves; setupUi never ran,
     * so dragOptions and passwordView are still null and onBackPressed goes straight to finish.
     * With a secret the lock's unlock callback does the hide instead.
     */
    private void applyHide() {
        if (password.isEmpty()) {
            try {
                hideSelectedApps();
            } catch (Exception e) {
                // The activity is still left after a failed hide; the toast is the only report.
                showToast(getString(R.string.cant_hide_apps));
            }
            onBackPressed();
        } else {
            showLock();
        }
    }

    /**
     * Hides each pending item: folders are removed outright, and apps get a hide row, move into
     * hiddenItems, lose their folder memberships and leave drag-drop pages. The pending list is
     * then cleared and hiddenItems sorted; a null or empty list does nothing.
     */
    private void hideSelectedApps() {
        List<DrawerItem> items = LauncherState.itemsToHide;
        if (items != null && items.size() >= 1) {
            for (final DrawerItem item : LauncherState.itemsToHide) {
                changed = true;
                // For folder items, packageName holds the folder id, and removeFolder removes the
                // folder with everything in it instead of hiding it.
                if (item.className.equals("g.glauncher.folder")) {
                    removeFolder(item.packageName);
                } else {
                    // Remove Item From Hide Db if Exists and then re-add it...
                    hideDb.execSQL("DELETE FROM hide WHERE name=? AND cla=?", new Object[]{item.packageName, item.className});
                    hideDb.execSQL("INSERT INTO hide VALUES(?,?);", new Object[]{item.packageName, item.className});
                    // Add to hidden items and remove from apps menu...
                    if (!containsApp(item.packageName, item.className)) {
                        LauncherState.hiddenItems.remove(item);
                        LauncherState.hiddenItems.add(item);
                    }
                    // With showHidden on, hidden items stay in the drawer list and are only marked
                    // in hiddenItems.
                    if (!LauncherState.showHidden) {
                        LauncherState.appItems.remove(item);
                    }

                    // Column 0 of folderapps is the folder id; the ids are collected before the
                    // membership rows are deleted, because after the delete the query would find
                    // nothing to refresh.
                    final Cursor c = LauncherState.database.rawQuery("SELECT * FROM folderapps WHERE cname=? AND pname=?",
                            new String[]{item.className, item.packageName});
                    List<String> parentIds = new ArrayList<>();
                    while (c.moveToNext()) {
                        parentIds.add(c.getString(0));
                    }
                    c.close();
                    LauncherState.database.execSQL("DELETE FROM folderapps WHERE pname=? AND cname=?",
                            new Object[]{item.packageName, item.className});
                    for (String s : parentIds) {
                        // Each former parent is refreshed, which deletes it if this app was its
                        // last member and then works upward through its own parents.
                        refreshFolder(s);
                    }
                    // Also removes the app's drag-drop entries and any nested pages those entries
                    // point to.
                    removeDragApps(item.packageName);
                }
            }

            // Cleared so that onRefresh, onDestroy or a later start do not apply the same hide
            // again.
            LauncherState.itemsToHide = null;

            // Sort Items
            Collections.sort(LauncherState.hiddenItems, new Comparator<DrawerItem>() {
                @Override
                public int compare(DrawerItem a, DrawerItem b) {
                    return a.displayName.compareToIgnoreCase(b.displayName);
                }
            });
        }
    }

    private void hideActionBar() {
        final ActionBar ab = getSupportActionBar();
        if (ab != null)
            ab.hide();
    }

    /**
     * Rebuilds the adapter from hiddenItems each time; the column count comes from COLUMNNO
     * (default 4) and a null adapter empties the grid when nothing is hidden.
     */
    private void refreshGrid() {
        gridView = findViewById(R.id.hiapps_list);
        gridView.setNumColumns(LauncherState.prefs.getInt("COLUMNNO", 4));
        ArrayAdapter<DrawerItem> adapter;
        if (LauncherState.hiddenItems.size() < 1)
            adapter = null;
        else {
            adapter = new ArrayAdapter<DrawerItem>(this, R.layout.list_item, LauncherState.hiddenItems) {

                private LinearLayout holderView;
                private ImageView iconView;
                private TextView labelView;

                @Override
                public int getViewTypeCount() {
                    // One view type per position means the grid only hands back a convertView
                    // built for that same position, so getView can return it without binding it
                    // again.
                    return this.getCount();
                }

                @Override
                public int getItemViewType(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = convertView;

                    if (view == null) {
                        view = getLayoutInflater().inflate(R.layout.list_item, null, false);

                        holderView = view.findViewById(R.id.item_app_holder);
                        iconView = view.findViewById(R.id.item_app_icon);
                        labelView = view.findViewById(R.id.item_app_label);

                        // Plays touchAnim on ACTION_DOWN and returns false, so the grid still
                        // receives the touch for its click and long-click handling.
                        holderView.setOnTouchListener(new View.OnTouchListener() {

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_DOWN)
                                    v.startAnimation(touchAnim);
                                return false;
                            }

                        });

                        // setupUi sets sizesMeasured just before the first refreshGrid. The
                        // first inflated view then measures and clears the flag, and every later
                        // view, including those from later refreshes, shares the same iconParams
                        // and holderParams objects.
                        if (sizesMeasured) {
                            setupIconSize(iconView);
                        }

                        // All cells share the same params objects, so a later measurement changes
                        // every cell that uses them.
                        iconView.setLayoutParams(iconParams);
                        labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                        holderView.setLayoutParams(holderParams);

                        // A position whose icon cannot be read falls back to the stock
                        // android_icon drawable.
                        try {
                            iconView.setImageDrawable(LauncherState.hiddenItems.get(position).icon);
                        } catch (Exception e) {
                            iconView.setImageResource(R.drawable.android_icon);
                        }

                        try {
                            // Likewise, a failed label lookup shows the generic app string.
                            labelView.setText(LauncherState.hiddenItems.get(position).displayName);
                        } catch (Exception e) {
                            labelView.setText(R.string.app);
                        }
                    }

                    return view;
                }

            };
        }
        gridView.setAdapter(adapter);
    }

    /**
     * Starts the password activity with the extra forgotted set to opened; it is reached only
     * after a recovery answer is accepted.
     */
    private void openPasswordActivity() {
        Intent i = new Intent(this, password.class);
        Bundle b = new Bundle();
        b.putString("forgotted", "opened");
        i.putExtras(b);
        startActivity(i);
    }

    /**
     * Builds a pattern lock with the stored secret and the THEME, VIBRATEPATTERN, HIDEPATTERN and
     * FINGER_LOCK preferences, wraps it in password_view and places it full size over hostLayout,
     * replacing any lock already shown.
     */
    private void showPatternView() {
        if (passwordView != null && passwordView.getParent() != null) {
            // An old password view exists, remove it...
            removePasswordView();
        }

        passwordView = getLayoutInflater().inflate(R.layout.password_view, null);

        LockScreenView lockScreenView = new LockScreenView(Hidden.this);

        lockScreenView.setId(R.id.PASSWORD_VIEW_ID);
        // Forgot opens the recovery flow through setupLockDb; unlock either completes the pending
        // hide and leaves, or removes the overlay to reveal the grid beneath it.
        lockScreenView.configure(new LockCallback() {

            @Override
            public void onForgotPin() {
                setupLockDb();
            }

            @Override
            public void onUnlocked() {
                if (toHide) {
                    hideSelectedApps();
                    onBackPressed();
                } else {
                    removePasswordView();
                }
            }

        }, password, LauncherState.prefs.getInt("THEME", 0), LauncherState.prefs.getBoolean("VIBRATEPATTERN", false), LauncherState.prefs.getBoolean("HIDEPATTERN", false), LauncherState.prefs.getBoolean("FINGER_LOCK", true));
        lockScreenView.showPatternLock(this);

        ((LinearLayout) passwordView.findViewById(R.id.password_view)).addView(lockScreenView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Both lock views cover the host full size.
        lockScreenView.blockParentClicks();
        hostLayout.addView(passwordView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Same overlay as showPatternView but with a PIN pad, passing false where the pattern view
     * passes the HIDEPATTERN preference.
     */
    private void showPasswordView() {
        if (passwordView != null && passwordView.getParent() != null) {
            // An old password view exists, remove it...
            removePasswordView();
        }

        passwordView = getLayoutInflater().inflate(R.layout.password_view, null);

        PinPadView padView = new PinPadView(Hidden.this);

        padView.setId(R.id.PASSWORD_VIEW_ID);
        padView.configure(new LockCallback() {

            @Override
            public void onForgotPin() {
                setupLockDb();
            }

            @Override
            public void onUnlocked() {
                if (toHide) {
                    hideSelectedApps();
                    onBackPressed();
                } else {
                    removePasswordView();
                }
            }

        }, password, LauncherState.prefs.getInt("THEME", 0), LauncherState.prefs.getBoolean("VIBRATEPATTERN", false), false, LauncherState.prefs.getBoolean("FINGER_LOCK", true));
        padView.initLayout(this);

        ((LinearLayout) passwordView.findViewById(R.id.password_view)).addView(padView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The PIN pad blocks clicks on its parent, as the pattern view does with
        // blockParentClicks.
        padView.disableParentClick();
        hostLayout.addView(passwordView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Fingerprint stopping looks the lock up inside passwordView by PASSWORD_VIEW_ID, so it must
     * run before the field is nulled; afterwards passwordView is null again, which onBackPressed
     * reads as no lock shown.
     */
    private void removePasswordView() {
        try {
            if (passwordView != null) {
                hostLayout.removeView(passwordView);

                // Stop Fingerprint
                stopPasswordView();

                // Remove
                passwordView = null;
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Compares package and class names, not object identity, so separately loaded DrawerItem
     * objects for the same app still match.
     */
    private boolean containsApp(String pname, String cname) {
        for (DrawerItem item : LauncherState.hiddenItems) {
            if (item.packageName.equals(pname) && item.className.equals(cname))
                return true;
        }
        return false;
    }

    /**
     * Wraps a grid cell so that list lookups compare views by identity; hashCode uses
     * identityHashCode to stay consistent with that equality.
     */
    private class SelectedView {
        View view;

        @Override
        public boolean equals(Object o) {
            return o instanceof SelectedView && ((SelectedView) o).view == view;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(view);
        }
    }

    /**
     * Lets code outside the activity ask the running instance to refresh; errors from the callback
     * are logged, not thrown.
     */
    public static void refreshHidden() {
        try {
            if (listener != null) {
                listener.onRefresh();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Registers the static callback, tints the header for the theme, then builds the grid;
     * setupGridClicks and setupDragOp must come after refreshGrid because refreshGrid assigns
     * gridView.
     */
    private void setupUi() {
        // 1. Setup Callbacks
        listener = new HideCallback() {

            @Override
            public void onRefresh() {
                // In the browse flow a refresh closes menus, ends any selection and rebuilds the
                // sorted grid; in the hide flow it drops the pending items and finishes.
                if (!toHide) {
                    dismissMenus();
                    try {
                        // Errors are ignored so that a failed selection reset cannot stop the grid
                        // from being rebuilt.
                        clearSelection();
                    } catch (Exception e) {
                    }

                    // Sort Items
                    Collections.sort(LauncherState.hiddenItems, new Comparator<DrawerItem>() {

                        @Override
                        public int compare(DrawerItem a, DrawerItem b) {
                            return a.displayName.compareToIgnoreCase(b.displayName);
                        }
                    });
                    refreshGrid();
                } else {
                    LauncherState.itemsToHide = null;
                    finish();
                }
            }

            @Override
            public void onDismiss() {
                // Dismissal closes the activity only in the hide flow; in the browse flow it is
                // ignored.
                if (toHide) {
                    finish();
                }
            }

        };

        // 2. Load Animations
        touchAnim = AnimationUtils.loadAnimation(this, R.anim.touch_anim);

        ((TextView) findViewById(R.id.hidedapp)).setTextColor(darkTheme ? Color.WHITE : Color.BLACK);
        ((ImageView) findViewById(R.id.option)).setColorFilter(darkTheme ? Color.WHITE : Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        findViewById(R.id.dragop).setBackgroundColor(Color.TRANSPARENT);

        // 3. Setup Listeners!
        setupOptionsMenu();
        // Setup sizes...
        sizesMeasured = true;

        // Refresh Grid
        refreshGrid();

        // Grid Click
        setupGridClicks();

        // Drag Options
        setupDragOp();
    }

    /**
     * The lock type comes from the stored type column: non-zero shows the pattern lock, zero the
     * PIN pad.
     */
    private void showLock() {
        if (patternMode)
            showPatternView();
        else showPasswordView();
    }

    /**
     * The popup is themed from THEME (0 uses AppThemeforPrefW, anything else AppThemeforPrefB) and
     * opened by the option icon; it handles three items and returns false for any other.
     */
    private void setupOptionsMenu() {

        final ImageView option = findViewById(R.id.option);
        final int themeId = LauncherState.prefs.getInt("THEME", 0) == 0 ? R.style.AppThemeforPrefW : R.style.AppThemeforPrefB;
        ContextThemeWrapper wrapper = new ContextThemeWrapper(this, themeId);
        final PopupMenu menu = new PopupMenu(wrapper, option);
        menu.inflate(R.menu.hided_menu);

        // Set icon click listener
        option.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                menu.show();
            }

        });

        // Set popup menu listener
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_advanced:
                        showAdvanced();
                        return true;
                    case R.id.menu_unhide_all:
                        unhideAll();
                        return true;
                    case R.id.menu_password:
                        startActivity(new Intent(Hidden.this, password.class));
                        return true;
                }
                return false;
            }

        });

    }

    /**
     * The grid is built before the lock so that the lock overlay sits on top of it and removing
     * the overlay reveals it.
     */
    private void startUp() {
        // 1. Setup UI!
        setupUi();

        // 2. Show password view, if any!
        if (!password.isEmpty()) {
            showLock();
        }
    }

    /**
     * Finds the lock by PASSWORD_VIEW_ID and casts it to the type that patternMode selects, then
     * stops its fingerprint listening.
     */
    private void stopPasswordView() {
        if (patternMode) {
            ((LockScreenView) passwordView.findViewById(R.id.PASSWORD_VIEW_ID)).stopFingerprint();
        } else {
            ((PinPadView) passwordView.findViewById(R.id.PASSWORD_VIEW_ID)).stopFingerprint();
        }
    }

    /**
     * Example with the defaults: IMGHEIGHT 50 gives a 50 by 50 icon, TXTHEIGHT 20 plus 50 gives a
     * holder height of 70, and labels are 10 px; the holder width is match-parent and its initial
     * height of 50 is overwritten.
     */
    private void setupIconSize(ImageView iconView) {
        // Reset...
        sizesMeasured = false;

        // 1. Set width and height
        iconParams = iconView.getLayoutParams();
        holderParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50);
        textSize = LauncherState.prefs.getInt("TXTSIZE", 10);
        iconParams.height = LauncherState.prefs.getInt("IMGHEIGHT", 50);
        holderParams.height = LauncherState.prefs.getInt("TXTHEIGHT", 20);
        holderParams.height += iconParams.height;
        iconParams.width = iconParams.height;
    }

    /**
     * Returns the first app item with the given package and class, or null when none matches.
     */
    private DrawerItem findAppItem(String pname, String cname) {
        for (DrawerItem item : LauncherState.appItems) {
            if (item.packageName.equals(pname) && item.className.equals(cname))
                return item;
        }

        return null;
    }

    /**
     * Removes a drag-drop page by id. If no item rows point to the page, its own entry, icons,
     * unread prefs, folder-table row and home entry are deleted; otherwise only the home entry is
     * dropped and the unread count is recomputed. In both cases items whose pname is this id and
     * whose pageid is below -1 name nested pages, and each one is removed recursively.
     */
    private void removeDragPage(int id) {
        String pid = String.valueOf(id);

        // Check if it is a page or item id...
        SQLiteDatabase db = DragDropDatabase.getDatabase();
        Cursor c = db.rawQuery("SELECT * FROM drag_drop_folder_table WHERE id=" + pid, null);
        if ((c.getCount() < 1)) {
            c.close();
        }
        c.close();

        // Check is pid
        Cursor pageCursor = db.rawQuery("SELECT id FROM drag_drop_table WHERE pageid=" + pid, null);
        if (pageCursor.getCount() < 1) {
            // Remove appentry
            Cursor cur = db.rawQuery("SELECT pageid FROM drag_drop_table WHERE pname='" + pid + "'", null);
            List<Integer> nos = new ArrayList<>();
            while (cur.moveToNext()) {
                // Only pageid values below -1 are treated as nested pages; any other value is
                // skipped.
                if (cur.getInt(0) < -1) {
                    nos.add(cur.getInt(0));
                }
            }
            cur.close();

            // Remove from unread count list
            UnreadCountPrefs.clearPackagePrefs(pid);

            // Delete icon...
            DragDropDatabase.deleteItemsByPackage(pid);

            // Remove entry
            db.execSQL("DELETE FROM drag_drop_folder_table WHERE id=" + pid);
            // Remove from list
            removePageEntry(pid);

            // Now remove pages defined in pages(that is call this function to each item)
            for (int i : nos) {
                removeDragPage(i);
            }

            pageCursor.close();
        } else {
            // Remove appentry
            removePageEntry(pid);
            // Update unreadcount
            updatePageCount(pid);
            Cursor cur = db.rawQuery("SELECT pageid FROM drag_drop_table WHERE pname='" + pid + "'", null);
            List<Integer> pIds = new ArrayList<>();
            while (cur.moveToNext()) {
                if (cur.getInt(0) < -1) {
                    pIds.add(cur.getInt(0));
                }
            }
            cur.close();

            // Now remove pages defined in pages(that is call this function to each item)
            for (int i : pIds) {
                removeDragPage(i);
            }
        }

        pageCursor.close();
    }

    // Update unread folder count...
    private void updateFolderCount(String c) {
        int count = 0;
        Cursor cur = LauncherState.database.rawQuery("SELECT * FROM folderapps WHERE id=" + c, null);
        while (cur.moveToNext()) {
            String pname = cur.getString(1);
            if (isUnread(pname)) {
                count += UnreadCountPrefs.getUnreadCount(pname);
            }
        }
        cur.close();

        // Update count
        UnreadCountPrefs.setUnreadCount(String.valueOf(c), count);
    }

    // Update unread drag page count...
    private void updatePageCount(String pid) {
        int count = 0;
        Cursor cur = DragDropDatabase.getDatabase().rawQuery("SELECT pname FROM drag_drop_table WHERE pageid=" + pid, null);
        while (cur.moveToNext()) {
            String pname = cur.getString(0);
            if (isUnread(pname)) {
                count += UnreadCountPrefs.getUnreadCount(pname);
            }
        }
        cur.close();

        // Set count
        UnreadCountPrefs.setUnreadCount(String.valueOf(pid), count);
    }

    /**
     * Removes the first home folder entry whose label equals the id; it is found first and removed
     * after the loop, so the list is not changed while being iterated.
     */
    private void removePageEntry(String i) {
        LauncherState.AppEntry ae = null;
        for (LauncherState.AppEntry appEntry : LauncherState.homeFolderEntries) {
            if (appEntry.label.equals(i)) {
                ae = appEntry;
                break;
            }
        }

        if (ae != null) {
            LauncherState.homeFolderEntries.remove(ae);
        }
    }

    /**
     * Page ids are gathered before the app's rows are deleted, since afterwards the query could
     * not find them; each page below -1 is then removed recursively.
     */
    private void removeDragApps(String pname) {
        SQLiteDatabase db = DragDropDatabase.getDatabase();
        Cursor cur = db.rawQuery("SELECT pageid FROM drag_drop_table WHERE pname=?", new String[]{pname});
        List<Integer> pageids = new ArrayList<>();
        while (cur.moveToNext()) {
            if (cur.getInt(0) < -1) {
                pageids.add(cur.getInt(0));
            }
        }
        cur.close();

        db.execSQL("DELETE FROM drag_drop_table WHERE pname=?", new Object[]{pname});

        // Now remove pages defined in pages(that is, call this function to each item)
        for (int i : pageids) {
            removeDragPage(i);
        }
    }

    /**
     * Deletes every swipe row for p and resets the preference keys named in column 0 of those
     * rows; a missing row only closes the cursor.
     */
    private void removeSwipe(String p) {
        // Check if swipe exists for this....
        Cursor c = swipeDb.rawQuery("SELECT * FROM swipe WHERE pname='" + p + "'", null);
        if (c.getCount() <= 0) {
            c.close();
        } else {
            // A swipe event is present, delete it from db too!
            swipeDb.execSQL("DELETE FROM swipe WHERE pname='" + p + "'");

            // Delete prefs swipe too
            while (c.moveToNext()) {
                String g = c.getString(0);
                resetSwipePref(g);
            }
            c.close();
        }
    }

    private void resetSwipePref(String s) {
        // Both the key and the key with cna appended are reset to None.
        LauncherState.prefs.edit().putString(s, "None").putString(s + "cna", "None").apply();
    }

    // Removes a folder that has become empty from all records, otherwise
    // refreshes its icon and unread count; then handles its parent folders...
    private void refreshFolder(String i) {
        // Check if the folder still has entries in folderapps...
        int removePos;
        // Column 0 of folderapps is the folder id, and a member row whose pname equals a folder id
        // marks that folder as nested; parents are found through that pname.
        final Cursor c = LauncherState.database.rawQuery("SELECT * FROM folderapps WHERE id=" + i, null);
        // An empty folder is dropped everywhere: as a member of other folders, as a container,
        // from unread and swipe prefs, from the folder table, from appItems and from
        // drawerFolderEntries. Its parents are checked afterwards because they may now be empty too.
        if (c.getCount() < 1) {
            // Folder is empty now...
            HomeActivity.removeGesturesContaining(this, i);

            // Get all parent folders...
            final Cursor parentCursor = LauncherState.database.rawQuery("SELECT * FROM folderapps WHERE pname='" + i + "'", null);
            List<String> parentIds = new ArrayList<>();
            while (parentCursor.moveToNext()) {
                parentIds.add(parentCursor.getString(0));
            }
            parentCursor.close();

            // Remove entry
            LauncherState.database.execSQL("DELETE FROM folderapps WHERE pname='" + i + "'");
            // Remove from folders...
            LauncherState.database.execSQL("DELETE FROM folderapps WHERE id=" + i);
            // Remove from unread
            UnreadCountPrefs.clearPackagePrefs(i);
            // Remove from swipe
            removeSwipe(i);
            LauncherState.database.execSQL("DELETE FROM folder WHERE id=" + i);

            // Also remove from appItems and drawerFolderEntries if exist...
            DrawerItem folderItem = findAppItem(i, "g.glauncher.folder");
            LauncherState.appItems.remove(folderItem);
            removePos = -1;
            int size = LauncherState.drawerFolderEntries.size();
            for (int n = 0; n < size; n++) {
                LauncherState.AppEntry d = LauncherState.drawerFolderEntries.get(n);
                if (d.label.equals(i)) {
                    removePos = n;
                    break;
                }
            }
            if (removePos > -1) {
                LauncherState.drawerFolderEntries.remove(removePos);
            }

            // Handle parent folders too...
            for (String s : parentIds) {
                refreshFolder(s);
            }
        } else {
            // Folder still has contents...
            removePos = -1;
            int size = LauncherState.drawerFolderEntries.size();
            for (int n = 0; n < size; n++) {
                LauncherState.AppEntry d = LauncherState.drawerFolderEntries.get(n);
                if (d.label.equals(i)) {
                    removePos = n;
                    break;
                }
            }
            if (removePos > -1) {
                LauncherState.drawerFolderEntries.remove(removePos);
            }

            // Find the folder's drawer item...
            DrawerItem folderItem = findAppItem(i, "g.glauncher.folder");
            // Get icon and label
            LauncherState.AppEntry entry = new FolderIconLoader().getFolderEntry(i, Hidden.this);
            folderItem.icon = entry.icon;
            folderItem.activeIcon = folderItem.icon;

            // This folder is still in use, just update its unread count...
            updateFolderCount(i);

            // Handle parent folders too...
            final Cursor parentCursor = LauncherState.database.rawQuery("SELECT * FROM folderapps WHERE pname='" + i + "'", null);
            List<String> parentIds = new ArrayList<>();
            while (parentCursor.moveToNext()) {
                parentIds.add(parentCursor.getString(0));
            }
            parentCursor.close();

            for (String s : parentIds) {
                refreshFolder(s);
            }
        }
        c.close();
    }

    // Removes a folder from all records...
    private void removeFolder(String i) {
        // Remove app from other folders too(if any)
        final Cursor parentCursor = LauncherState.database.rawQuery("SELECT * FROM folderapps WHERE cname='g.glauncher.folder' AND pname='" + i + "'", null);
        List<String> parentIds = new ArrayList<>();
        while (parentCursor.moveToNext()) {
            parentIds.add(parentCursor.getString(0));
        }
        parentCursor.close();

        // Delete this entry
        LauncherState.database.execSQL("DELETE FROM folderapps WHERE pname='" + i + "'");
        for (String s : parentIds) {
            refreshFolder(s);
        }

        // Must run before the folderapps rows with this id are deleted further down, because
        // hideFolderApps finds the apps through those rows.
        hideFolderApps(i);

        // Remove folders contained in this folder too...
        Cursor childCursor = LauncherState.database.rawQuery("SELECT * FROM folderapps WHERE id=" + i
                + " AND cname='g.glauncher.folder' AND pname!='" + i + "'", null);
        List<String> folders = new ArrayList<>();
        while (childCursor.moveToNext()) {
            LauncherState.database.execSQL("DELETE FROM folderapps WHERE id=" + i + " AND pname='"
                    + childCursor.getString(1) + "'");
            folders.add(childCursor.getString(1));
        }
        childCursor.close();
        for (int p = 0; p < folders.size(); p++) {
            removeFolder(folders.get(p));
        }

        LauncherState.database.execSQL("DELETE FROM folder WHERE id=" + i);
        // Remove from swipe
        removeSwipe(i);
        LauncherState.database.execSQL("DELETE FROM folderapps WHERE id=" + i);

        // Also remove from appItems and drawerFolderEntries...
        DrawerItem appItem = findAppItem(i, "g.glauncher.folder");
        LauncherState.appItems.remove(appItem);
        int removePos = -1;
        int size = LauncherState.drawerFolderEntries.size();
        for (int n = 0; n < size; n++) {
            LauncherState.AppEntry d = LauncherState.drawerFolderEntries.get(n);
            if (d.label.equals(i)) {
                removePos = n;
                break;
            }
        }
        if (removePos > -1) {
            LauncherState.drawerFolderEntries.remove(removePos);
        }

        // Remove from swipes if any...
        HomeActivity.removeGesturesContaining(this, i);
        LauncherState.folderCount--;
    }

    private boolean isUnread(String pname) {
        // The UNREADCOUNT_ flag for a package defaults to true, so packages with no stored flag
        // are counted.
        return LauncherState.prefs.getBoolean("UNREADCOUNT_" + pname, true);
    }

    // When a folder is hidden, the apps inside it are hidden as well...
    private void hideFolderApps(String i) {
        Cursor c = LauncherState.database.rawQuery("SELECT * FROM folderapps WHERE id=" + i + " AND cname!='g.glauncher.folder'", null);
        while (c.moveToNext()) {
            // Remove Item From Hide Db if Exists and then re-add it...
            hideDb.execSQL("DELETE FROM hide WHERE name=? AND cla=?", new Object[]{c.getString(1), c.getString(2)});
            hideDb.execSQL("INSERT INTO hide VALUES(?,?);", new Object[]{c.getString(1), c.getString(2)});

            // Remove from folder...
            LauncherState.database.execSQL("DELETE FROM folderapps WHERE pname=? AND cname=?",
                    new Object[]{c.getString(1), c.getString(2)});

            final DrawerItem item = findAppItem(c.getString(1), c.getString(2));
            if (item != null) {
                // Add to hidden items and remove from apps menu...
                if (!containsApp(item.packageName, item.className)) {
                    LauncherState.hiddenItems.remove(item);
                    LauncherState.hiddenItems.add(item);
                }
                if (!LauncherState.showHidden) {
                    LauncherState.appItems.remove(item);
                }

                // Remove this entry from drag and drop
                removeDragApps(item.packageName);
            }
        }
        c.close();
    }

    private void showToast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Closes any open dialog first so that only one is visible; the four icons match the
     * hided_advanced strings by position.
     */
    private void showAdvanced() {
        String[] names = getResources().getStringArray(R.array.hided_advanced);

        // Dismiss any and all visible dialogs...
        dismissMenus();

        advancedMenu = new IconListDialog(this, names, new int[]{
                R.drawable.ic_gesture_black_24dp,
                R.drawable.ic_touch_app_black_24dp,
                R.drawable.ic_widgets_black_24dp,
                R.drawable.ic_more_horiz_black_24dp});
        advancedMenu.show();
    }

    /**
     * Shows the generic failure toast and ends any selection, ignoring errors from that reset.
     */
    private void showError() {
        showToast(getString(R.string.cant_operate_operation));
        try {
            clearSelection();
        } catch (Exception e) {
        }
    }

    /**
     * Removes the highlight from every selected cell, empties both lists and swaps the action bar
     * back for the header. dragOptions and hiddenTextLayout are set only by setupDragOp, which is
     * why callers wrap this call in try.
     */
    private void clearSelection() {
        selecting = false;
        if (selectedViews != null) {
            if (selectedViews.size() != 0) {
                int size = selectedViews.size();
                for (int a = 0; a < size; a++) {
                    SelectedView view = selectedViews.get(a);
                    view.view.setBackground(null);
                }
            }
            selectedViews.clear();
        }
        if (selectedApps != null) {
            selectedApps.clear();
        }
        dragOptions.setVisibility(View.INVISIBLE);
        hiddenTextLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Either dialog may be null if it was never opened; each one is only closed when present.
     */
    private void dismissMenus() {
        if (advancedMenu != null) {
            advancedMenu.dismiss();
        }

        if (unhideDialog != null) {
            unhideDialog.cancel();
        }
    }

    private void unhideAll() {
        // Dismiss any visible dialogs...
        dismissMenus();

        // The "unhide_all" type is passed to the dialog. onConfirm acts on any positive
        // answer.
        unhideDialog = new ConfirmDialog(this, this, getString(R.string.unhide_all), getString(R.string.are_you_sure), "unhide_all", LauncherState.prefs);
        unhideDialog.show();
    }

    /**
     * Chooses the flow from TOHIDE: applying the pending hide, or building the grid with an
     * optional lock over it.
     */
    private void handleLock() {
        if (toHide) {
            applyHide();
        } else {
            startUp();
        }
    }

    /**
     * Called from outside the activity; through onDismiss it finishes the activity only in the
     * hide flow, and errors are logged.
     */
    public static void notifyFinish() {
        try {
            if (listener != null) {
                listener.onDismiss();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * ItemClickListener calls back into onItemClicked of this activity.
     */
    private void setupGridClicks() {
        gridView.setOnItemClickListener(new ItemClickListener(this));
    }

    /**
     * Adapts the shared selection bar for this screen: the folder action is hidden, the hide icon
     * becomes an unhide icon, and icons and text are tinted to contrast with the theme; long
     * presses are routed to onItemLongClicked.
     */
    private void setupDragOp() {
        // Reference...
        dragOptions = findViewById(R.id.dragop);
        // Hide folder image...
        dragOptions.findViewById(R.id.folder_img).setVisibility(View.GONE);
        // Change hide image to unhide
        ((ImageView) dragOptions.findViewById(R.id.hided_img))
                .setImageResource(R.drawable.ic_visibility_black_24dp);
        // Change color of images...
        ((ImageView) dragOptions.findViewById(R.id.hided_img)).setColorFilter(darkTheme ? 0xfff9f9f9 : Color.BLACK);
        ((ImageView) dragOptions.findViewById(R.id.uninstall_img)).setColorFilter(darkTheme ? 0xfff9f9f9 : Color.BLACK);
        ((ImageView) dragOptions.findViewById(R.id.selected_text_back_img)).setColorFilter(darkTheme ? 0xfff9f9f9 : Color.BLACK);
        ((ImageView) dragOptions.findViewById(R.id.nav_info_img)).setColorFilter(darkTheme ? 0xfff9f9f9 : Color.BLACK);
        // Change text's color as well...
        ((TextView) dragOptions.findViewById(R.id.selected_text)).setTextColor(darkTheme ? Color.WHITE : Color.BLACK);
        // Get hiddentextlayout reference
        hiddenTextLayout = findViewById(R.id.hidedtxtandother);

        // Setup listeners...
        gridView.setOnItemLongClickListener(new ItemLongClickListener(this));
    }

    /**
     * While selecting, a cell's non-null background marks it as selected, so a click toggles it;
     * otherwise the item's explicit component is launched. Launch failures show their own toast,
     * and any other failure shows the generic one.
     */
    @Override
    public void onItemClicked(final DrawerItem item, final View convertView) {
        try {
            if (selecting) {
                SelectedView sv = new SelectedView();
                sv.view = convertView;
                // A fresh wrapper is enough for the remove because SelectedView equality compares
                // the wrapped view.
                if (convertView.getBackground() != null) {
                    // Already selected, now unselect...
                    selectedApps.remove(item);
                    selectedViews.remove(sv);
                    convertView.setBackground(null);
                    // Removing the last selection ends selection mode and restores the header.
                    if (selectedApps.size() == 0) {
                        try {
                            clearSelection();
                        } catch (Exception e) {
                        }
                    }

                    // Enable info click...
                    if (selectedApps.size() == 1) {
                        findViewById(R.id.nav_info_img).setAlpha(1f);
                        findViewById(R.id.nav_info_img).setClickable(true);
                    } else {
                        findViewById(R.id.nav_info_img).setAlpha(0.4f);
                        findViewById(R.id.nav_info_img).setClickable(false);
                    }

                    // Update text...
                    ((TextView) findViewById(R.id.selected_text)).setText(String.valueOf(selectedApps.size()));
                } else {
                    // Not selected, now select...
                    convertView.setBackgroundResource(R.drawable.selecteditem);
                    selectedApps.add(item);
                    selectedViews.add(sv);

                    // Enable info click...
                    if (selectedApps.size() == 1) {
                        findViewById(R.id.nav_info_img).setAlpha(1f);
                        findViewById(R.id.nav_info_img).setClickable(true);
                    } else {
                        findViewById(R.id.nav_info_img).setAlpha(0.4f);
                        findViewById(R.id.nav_info_img).setClickable(false);
                    }

                    // Update text...
                    ((TextView) findViewById(R.id.selected_text)).setText(String.valueOf(selectedApps.size()));
                }
            } else {
                try {
                    convertView.clearAnimation();
                    PackageManager packageManager = getPackageManager();
                    // For a package with no launch intent, the next line throws and the
                    // launch-failure toast is shown. The className field is used as the activity
                    // class name.
                    Intent intent = packageManager.getLaunchIntentForPackage(item.packageName);
                    intent.setClassName(item.packageName, item.className);
                    startActivity(intent);
                } catch (Exception e) {
                    showToast(getString(R.string.sorry_cant_launch_app));
                }
            }
        } catch (Exception e) {
            showToast(getString(R.string.sorry));
        }
    }

    @Override
    public void onConfirm(ConfirmDialog dialog, boolean answer, String type) {
        // A negative answer does nothing, as does an empty hiddenItems list.
        if (answer) {
            List<DrawerItem> items = LauncherState.hiddenItems;
            if (items != null && items.size() >= 1) {
                selectedApps = null;
                selectedApps = new ArrayList<>();
                selectedApps.addAll(LauncherState.hiddenItems);
                // Reuses the unhide path, which only reads selectedApps and ignores its View
                // argument, so null is passed.
                hideclick(null);
            }
        }
    }

    /**
     * Starts a selection with this cell as its first member, replacing both lists and showing the
     * action bar; returns true only when it starts a new selection, and while one is active it
     * returns false and changes nothing.
     */
    @Override
    public boolean onItemLongClicked(final DrawerItem item, final View convertView, String title) {
        if (!selecting) {
            selectedApps = null;
            selectedApps = new ArrayList<>();
            selectedViews = new ArrayList<>();
            selecting = true;
            SelectedView sv = new SelectedView();
            sv.view = convertView;
            selectedViews.add(sv);
            convertView.setBackgroundResource(R.drawable.selecteditem);
            selectedApps.add(item);
            ((TextView) findViewById(R.id.selected_text)).setText(String.valueOf(selectedApps.size()));

            // Enable info click...
            if (selectedApps.size() == 1) {
                findViewById(R.id.nav_info_img).setAlpha(1f);
                findViewById(R.id.nav_info_img).setClickable(true);
            } else {
                findViewById(R.id.nav_info_img).setAlpha(0.4f);
                findViewById(R.id.nav_info_img).setClickable(false);
            }

            dragOptions.setVisibility(View.VISIBLE);
            hiddenTextLayout.setVisibility(View.INVISIBLE);
            return true;
        } else {
            return false;
        }
    }

    public void back(View v) {
        onBackPressed();
    }

    /**
     * Unhides the selected items: their hide rows are deleted, they leave hiddenItems and, when
     * showHidden is off, go back into appItems, with a remove first so they are not listed twice.
     * Any failure shows the error toast and ends the selection.
     */
    public void hideclick(View v) {
        try {
            for (DrawerItem item : selectedApps) {
                changed = true;
                // Delete item from hide db...
                hideDb.execSQL("DELETE FROM hide WHERE name=? AND cla=?",
                        new Object[]{item.packageName, item.className});
                // Remove from hidden items...
                LauncherState.hiddenItems.remove(item);
                // With showHidden on the items never left appItems, so they are left where they
                // are.
                if (!LauncherState.showHidden) {
                    LauncherState.appItems.remove(item);
                    // Show in apps menu...
                    LauncherState.appItems.add(item);
                }
            }

            // Clear selection
            try {
                clearSelection();
            } catch (Exception e) {
            }

            Collections.sort(LauncherState.hiddenItems, new Comparator<DrawerItem>() {

                @Override
                public int compare(DrawerItem a, DrawerItem b) {
                    return a.displayName.compareToIgnoreCase(b.displayName);
                }
            });
            refreshGrid();
        } catch (Exception e) {
            showError();
        }
    }

    /**
     * Opens the system details screen for the first selected app's package, then ends the
     * selection.
     */
    public void info(View v) {
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + selectedApps.get(0).packageName));
            startActivity(intent);
            try {
                clearSelection();
            } catch (Exception e) {
            }
        } catch (Exception e) {
            showError();
        }
    }

    public void nothing(View v) {
        return;
    }

    /**
     * A shown lock means the grid is still covered, so back leaves the activity; with the
     * selection bar showing it only ends the selection.
     */
    @Override
    public void onBackPressed() {
        if (passwordView != null) {
            finish();
        } else if (dragOptions != null && dragOptions.getVisibility() == View.VISIBLE) {
            try {
                clearSelection();
            } catch (Exception e) {
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup Theme
        this.darkTheme = LauncherState.prefs.getInt("THEME", 0) != 0;
        setTheme(ThemeUtils.currentThemeStyle());

        super.onCreate(savedInstanceState);

        // Hide action bar (we will do do our own thang!)
        hideActionBar();

        // Get TOHIDE Value
        this.toHide = getIntent().getBooleanExtra("TOHIDE", false);

        // Open Hide Db
        hideDb = openOrCreateDatabase("HideDB", MODE_PRIVATE, null);
        swipeDb = openOrCreateDatabase("SwipeDB", MODE_PRIVATE, null);

        // Setup view
        setContentView(R.layout.hide);

        // Get host layout(for password view)
        hostLayout = findViewById(R.id.hided_host);

        // Set before the lock check so that the first onStart does not check the lock a second
        // time.
        firstStart = true;
        // Check if there is a password..
        SQLiteDatabase db = openOrCreateDatabase("PasswordDB", MODE_PRIVATE, null);
        // Creating the table here is what lets onStart later query it without creating it.
        db.execSQL("CREATE TABLE IF NOT EXISTS passwordhide(type INTEGER, secret VARCHAR)");
        Cursor pw = db.rawQuery("SELECT * FROM passwordhide", null);
        // No stored row means no lock, and the chosen flow starts at once.
        if (pw.getCount() == 0) {
            password = "";
            handleLock();
        } else {
            // Each stored row sets the lock type and secret and then runs handleLock, once for
            // each row.
            while (pw.moveToNext()) {
                this.patternMode = pw.getInt(0) != 0;
                this.password = pw.getString(1);
                handleLock();
            }
        }
        pw.close();
        db.close();
    }

    @Override
    protected void onDestroy() {
        // reloadApps runs only when a hide or unhide happened while the activity was open.
        if (changed) {
            // Reload All Apps
            LauncherState.homeCallbacks.reloadApps();
        }
        listener = null;

        // Clear arrays
        LauncherState.itemsToHide = null;
        hideDb.close();
        swipeDb.close();

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refresh password if not first start
        if (!firstStart) {
            SQLiteDatabase db = openOrCreateDatabase("PasswordDB", MODE_PRIVATE, null);
            Cursor pw = db.rawQuery("SELECT * FROM passwordhide", null);
            if (pw.getCount() == 0) {
                password = "";
            } else {
                while (pw.moveToNext()) {
                    this.patternMode = pw.getInt(0) != 0;
                    this.password = pw.getString(1);
                }
            }
            pw.close();
            db.close();

            if (!password.isEmpty()) {
                // Show password and don't start
                showLock();
            } else {
                removePasswordView();
            }
        }

        firstStart = false;
    }

    /**
     * Stops fingerprint listening for any shown lock and ends the selection; errors are ignored,
     * for instance when the grid UI was never built.
     */
    @Override
    protected void onStop() {
        try {
            // Stop password view...
            if (passwordView != null) {
                stopPasswordView();
            }

            clearSelection();
        } catch (Exception e) {
        }

        super.onStop();
    }

    /**
     * Makes sure the recovery tables exist and builds the recovery dialog over LockDB. An accepted
     * answer closes the dialog, leaves through onBackPressed (which finishes because a lock is
     * shown) and opens the password activity in its forgotten mode.
     */
    public void setupLockDb() {
        SQLiteDatabase db = openOrCreateDatabase("LockDB", MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS forgot(id NUMBER,question VARCHAR);");
        db.execSQL("CREATE TABLE IF NOT EXISTS forgotans(answer VARCHAR);");

        forgotHelper = new ForgotPasswordDialog(this,
                new ForgotPasswordDialog.RecoveryListener() {

                    @Override
                    public void onCancelled() {
                        return;
                    }

                    @Override
                    public void onAnswered() {
                        forgotHelper.dismiss();
                        onBackPressed();
                        openPasswordActivity();
                    }

                },
                db, LauncherState.prefs);
    }

    /**
     * Starts one system uninstall request per selected package; a failure shows the error toast
     * and stops, otherwise the selection is cleared after all requests are sent.
     */
    public void uninstall(View v) {
        try {
            for (int a = 0; a < selectedApps.size(); a++) {
                Uri packageUri = Uri.parse("package:" + selectedApps.get(a).packageName);
                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
                startActivity(uninstallIntent);
            }
        } catch (Exception e) {
            showError();
            return;
        }

        try {
            clearSelection();
        } catch (Exception e) {
        }
    }

    /**
     * Events sent from outside through refreshHidden and notifyFinish; the handlers act
     * differently in the hide flow and the browse flow.
     */
    private interface HideCallback {
        void onRefresh();

        void onDismiss();
    }

}
