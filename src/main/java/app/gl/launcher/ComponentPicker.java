/*
 * Shows a dialog with a grid of choices and reports the tapped one to an OnActionListener. In app
 * mode the grid shows the shared LauncherState.appItems list; otherwise it shows a fixed list of
 * launcher actions. The constructor fills items, then setupGrid builds the adapter, which computes
 * each item's section and each section's first position. In app mode setupGrid then builds a side
 * letter index from those sections; touching or dragging on it scrolls the grid and fades a letter
 * bubble in and out, and scrolling the grid highlights the letters in view. Picking the lock
 * action also checks device-admin registration and may ask the user to grant it.
 */
package app.gl.launcher;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.icons.IconLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class ComponentPicker implements View.OnTouchListener {

    private Context context;
    private GridView listView;
    private List<DrawerItem> items;
    /**
     * Maps a section key to the grid position of the first item in that section; filled by the
     * ItemAdapter constructor and read by the side index touch handlers.
     */
    private HashMap<String, Integer> letterIndex;
    private OnActionListener listener;
    private LinearLayout sideIndex;
    /**
     * Same order as the children of sideIndex, so an index into this list is also a child index of
     * sideIndex.
     */
    private List<String> sectionKeys;
    /**
     * One entry per item, at the same position as in items; the scroll listener reads it by grid
     * position.
     */
    private List<String> itemSections;
    private int textColor;
    /**
     * The constructor overwrites this starting value with a faint version of textColor.
     */
    private int dimColor = 0x704B4B4B;
    private int titleColor;
    private int backgroundColor;
    private TextView bubble;
    /**
     * At most one bubble fade runs at a time; the fade-out listener sets this back to null when it
     * ends or is cancelled.
     */
    private ObjectAnimator bubbleAnimator = null;
    private boolean isAppMode = true;
    private AlertDialog dialog;
    /**
     * drawingRect and screenLocation are reused by isInView on every move event rather than
     * allocated each time.
     */
    private Rect drawingRect = new Rect();
    private int[] screenLocation = new int[2];

    private View root;
    /**
     * Holds the letter views in the same order as sectionKeys, so indexOf(view) gives the section
     * position.
     */
    private List<View> sideViews;

    /**
     * Position of the letter touched at ACTION_DOWN; drag searches in scrollToLetter start from
     * here.
     */
    private int currentIndex = 0;

    /**
     * tag is not read here; it is handed back unchanged to onItemSelected. Items must exist before
     * setupGrid runs, and the dialog is built last.
     */
    public ComponentPicker(Context context, OnActionListener listener, final String tag, boolean isAppMode) {
        this.listener = listener;
        this.context = context;
        this.isAppMode = isAppMode;

        // Each of the three dialog colours falls back to its default when its preference key is
        // missing.
        textColor = LauncherState.prefs.getInt("DALERTTXTCLR", Color.BLACK);
        titleColor = LauncherState.prefs.getInt("DALERTTITLECLR", -32768);
        backgroundColor = LauncherState.prefs.getInt("DALERTBKCLR", Color.WHITE);
        // Keeps the text colour's RGB but sets alpha to 70 of 255; with black text the result is
        // argb(70, 0, 0, 0).
        dimColor = Color.argb(70, Color.red(textColor), Color.green(textColor), Color.blue(textColor));

        // Inflated with no parent, so this view becomes the dialog's whole content once it is
        // passed to the builder.
        root = LayoutInflater.from(context).inflate(R.layout.applisthomeges, null, false);
        root.setBackgroundColor(backgroundColor);
        bubble = (TextView) root.findViewById(R.id.fast_index_bubble);
        ((TextView)root.findViewById(R.id.select_apps_for_open_msg)).setTextColor(titleColor);
        ((TextView)root.findViewById(R.id.select_apps_for_open_msg)).setText(isAppMode ? R.string.tap_an_app_folder_to_open : R.string.tap_an_AUGL_activity_to_open);
        // App mode shares the list held by LauncherState, so the grid shows that same list object;
        // action mode builds its own list.
        if(isAppMode){
            useSharedItems();
        } else {
            loadItems(context);
        }
        setupGrid(tag);

        dialog = new AlertDialog.Builder(context)
                .setView(root)
                .create();
    }

    /* Utility functions */
    private int dpToPx(Context context, int dp) {
        // Converts using the display density; at a density of 2.0, 25dp gives 50px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    private void showToast(int msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the fixed action list in grid order. Each className string is what the click handler
     * switches on and what the listener receives. All entries carry the same packageName.
     */
    private void loadItems(final Context context) {
        LauncherState.prefs.getBoolean("ISPRO", false);
        IconLoader iconLoader = new IconLoader(context);
        items = new ArrayList<>();
        DrawerItem drawerItem;

        drawerItem = new DrawerItem();
        drawerItem.packageName = "g.app.gl.al";
        drawerItem.icon = iconLoader.loadDrawableRes(R.drawable.app_drawer);
        drawerItem.displayName = context.getString(R.string.app_drawer);
        drawerItem.className = "g.app.gl.al.HomeActivity.AllApps";
        items.add(drawerItem);

        drawerItem = new DrawerItem();
        drawerItem.packageName = "g.app.gl.al";
        drawerItem.icon = iconLoader.loadDrawableRes(R.drawable.augl_settings);
        drawerItem.displayName = context.getString(R.string.aug_l_setting_menu);
        drawerItem.className = "g.app.gl.al.SettingsActivity";
        items.add(drawerItem);

        drawerItem = new DrawerItem();
        drawerItem.packageName = "g.app.gl.al";
        drawerItem.icon = iconLoader.loadDrawableRes(R.drawable.ic_visibility_off_black_24dp);
        drawerItem.displayName = context.getString(R.string.hided_app_menu);
        drawerItem.className = "g.app.gl.al.Hidden";
        items.add(drawerItem);

        drawerItem = new DrawerItem();
        drawerItem.packageName = "g.app.gl.al";
        drawerItem.icon = iconLoader.loadDrawableRes(R.drawable.ic_gesture_black_24dp);
        drawerItem.displayName = context.getString(R.string.gesture_list);
        drawerItem.className = "g.app.gl.al.GestureHomeList";
        items.add(drawerItem);

        drawerItem = new DrawerItem();
        drawerItem.packageName = "g.app.gl.al";
        drawerItem.icon = iconLoader.loadDrawableRes(R.drawable.contact_mode);
        drawerItem.displayName = context.getString(R.string.contact_mode_small);
        drawerItem.className = "g.app.gl.al.CONTACT";
        items.add(drawerItem);

        drawerItem = new DrawerItem();
        drawerItem.packageName = "g.app.gl.al";
        drawerItem.icon = iconLoader.loadDrawableRes(R.drawable.change_user_24dp);
        drawerItem.displayName = context.getString(R.string.chnge_user_mode);
        drawerItem.className = "g.app.gl.al.CHNGEUSER";
        items.add(drawerItem);

        drawerItem = new DrawerItem();
        drawerItem.packageName = "g.app.gl.al";
        drawerItem.icon = iconLoader.loadDrawableRes(R.drawable.ic_menu_black_24dp);
        drawerItem.displayName = context.getString(R.string.show_option);
        drawerItem.className = "g.app.gl.al.OPTIONS";
        items.add(drawerItem);

        drawerItem = new DrawerItem();
        drawerItem.packageName = "g.app.gl.al";
        drawerItem.icon = iconLoader.loadDrawableRes(R.drawable.ic_more_horiz_black_24dp);
        drawerItem.displayName = context.getString(R.string.toggle_menu_bar);
        drawerItem.className = "g.app.gl.al.TOGGLEMENUBAR";
        items.add(drawerItem);

        drawerItem = new DrawerItem();
        drawerItem.packageName = "g.app.gl.al";
        drawerItem.icon = iconLoader.loadDrawableRes(R.drawable.dock_img);
        drawerItem.displayName = context.getString(R.string.toggle_dock_visibility);
        drawerItem.className = "g.app.gl.al.TOGGLEDOCK";
        items.add(drawerItem);

        drawerItem = new DrawerItem();
        drawerItem.packageName = "g.app.gl.al";
        drawerItem.icon = iconLoader.loadDrawableRes(R.drawable.ic_notifications_active_black_24dp);
        drawerItem.displayName = context.getString(R.string.toggle_status_bar_visibility);
        drawerItem.className = "g.app.gl.al.TOGGLESTATUSBAR";
        items.add(drawerItem);

        drawerItem = new DrawerItem();
        drawerItem.packageName = "g.app.gl.al";
        drawerItem.icon = iconLoader.loadDrawableRes(R.drawable.back);
        drawerItem.displayName = context.getString(R.string.page_left);
        drawerItem.className = "g.app.gl.al.SWIPEPAGETOLEFT";
        items.add(drawerItem);

        drawerItem = new DrawerItem();
        drawerItem.packageName = "g.app.gl.al";
        drawerItem.icon = iconLoader.loadDrawableRes(R.drawable.forward);
        drawerItem.displayName = context.getString(R.string.page_right);
        drawerItem.className = "g.app.gl.al.SWIPEPAGETORIGHT";
        items.add(drawerItem);

        drawerItem = new DrawerItem();
        drawerItem.packageName = "g.app.gl.al";
        drawerItem.icon = iconLoader.loadDrawableRes(R.drawable.ic_lock_black_24dp);
        drawerItem.displayName = context.getString(R.string.lock_screen);
        drawerItem.className = "g.app.gl.al.LOCK";
        items.add(drawerItem);

        drawerItem = new DrawerItem();
        drawerItem.packageName = "g.app.gl.al";
        drawerItem.icon = iconLoader.loadDrawableRes(R.drawable.ic_notifications_active_black_24dp);
        drawerItem.displayName = context.getString(R.string.notifications);
        drawerItem.className = "g.app.gl.al.EXPANDNOTIFICATION";
        // The last three actions set hidden to false, which getView uses to hide the pro marker on
        // their tiles.
        drawerItem.hidden = false;
        items.add(drawerItem);

        drawerItem = new DrawerItem();
        drawerItem.packageName = "g.app.gl.al";
        drawerItem.icon = iconLoader.loadDrawableRes(R.drawable.ic_history_black_24dp);
        drawerItem.displayName = context.getString(R.string.recent_apps);
        drawerItem.className = "g.app.gl.al.RECENTAPPS";
        drawerItem.hidden = false;
        items.add(drawerItem);

        drawerItem = new DrawerItem();
        drawerItem.packageName = "g.app.gl.al";
        drawerItem.icon = iconLoader.loadDrawableRes(R.drawable.ic_settings_black_24dp);
        drawerItem.displayName = context.getString(R.string.quick_setting);
        drawerItem.className = "g.app.gl.al.EXPANDQUICKSETTINGS";
        drawerItem.hidden = false;
        items.add(drawerItem);
    }

    private void setupGrid(final String tag) {
        listView = (GridView) root.findViewById(R.id.applisthomegeslistview);
        // With no items the grid gets no adapter and the method returns early, so no side index
        // and no click listener are set up.
        if (items.size() < 1) {
            listView.setAdapter(null);
            return;
        } else {
            // Creating the adapter fills itemSections and letterIndex, so it has to happen before
            // buildSideIndex and attachScrollListener read them.
            listView.setAdapter(new ItemAdapter(context));
        }

        if(isAppMode){
            buildSideIndex();
            attachScrollListener();
            // Starts the grid at its first item.
            listView.smoothScrollToPosition(0);
        } else {
            // Action mode has no sections, so its side index is hidden.
            root.findViewById(R.id.side_index).setVisibility(View.GONE);
        }

        // ClickListener for DrawerItems inside the dialog
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final DrawerItem item = (DrawerItem) parent.getAdapter().getItem(position);
                // The dialog is dismissed for every tap before the choice is reported.
                dialog.cancel();
                // Only the three actions below reach the inner block; every other className goes
                // straight on to the listener.
                String action = item.className;
                switch (action) {
                    case "g.app.gl.al.EXPANDNOTIFICATION":
                    case "g.app.gl.al.RECENTAPPS":
                    case "g.app.gl.al.EXPANDQUICKSETTINGS":
                        LauncherState.prefs.getBoolean("ISPRO", false);
                        // pro items are always unlocked
                        boolean showProItems = true;
                        if (!showProItems) {
                            new UpgradeDialog(context);
                            return;
                        }
                }

                // The listener receives displayName as title, then packageName, className and the
                // constructor's tag.
                listener.onItemSelected(ComponentPicker.this, item.displayName, item.packageName, item.className, tag);

                // This runs after the listener, so the lock choice is always reported, and the
                // admin prompt may follow it.
                if(item.className.equals("g.app.gl.al.LOCK"))
                    checkAdminLock();
            }
        });
    }

    private void attachScrollListener() {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // End of the visible range, not included; with firstVisibleItem 10 and 6 visible
                // items, positions 10 to 15 are checked.
                int numberOfItems = firstVisibleItem + visibleItemCount;
                int sectionCount = sectionKeys.size();
                // Every letter is first dimmed, and then only the sections of the visible items
                // are brought back to full colour.
                for (int j = 0; j < sectionCount; j++)
                    ((TextView) sideIndex.getChildAt(j)).setTextColor(dimColor); //Make all items dim

                for (int i = firstVisibleItem; i < numberOfItems; i++) {
                    String firstLetterOfCurrentItem = itemSections.get(i);
                    // Gives the child index in sideIndex, because the letter views were added in
                    // the same order as sectionKeys.
                    int firstLetterIndex = sectionKeys.indexOf(firstLetterOfCurrentItem);
                    ((TextView) sideIndex.getChildAt(firstLetterIndex)).setTextColor(textColor); // Highlight currently visible ones
                }
            }
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {/*Unused*/}
        });
    }

    private void buildSideIndex() {
        sideIndex = (LinearLayout) root.findViewById(R.id.side_index);
        sideIndex.removeAllViews();
        sectionKeys = null;
        // The keys keep the order they were inserted in by the adapter, so letters appear in the
        // order their first item appears in items, not sorted.
        sectionKeys = new ArrayList<>(letterIndex.keySet());
        sideViews = null;
        sideViews = new ArrayList<>();
        // With no sections the index stays empty and the sizing below is skipped, so it never
        // divides by zero.
        if(sectionKeys.size() <= 0) return;

        // Shares the page height, less 20dp, evenly among the letters and clamps each to between
        // 10dp and 25dp; at density 2.0 with 600px and 26 letters, (600 - 40) / 26 = 21px, which
        // lies inside 20 to 50.
        int height = (LauncherState.prefs.getInt("HEIGHTOFPAGE", 600) - dpToPx(context, 20))/sectionKeys.size();
        if(height > dpToPx(context, 25)) height = dpToPx(context, 25);
        if(height < dpToPx(context, 10)) height = dpToPx(context,10);

        TextView sectionView;
        // add all section letters(A ... Z, for every apps)
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (String sectionLetter: sectionKeys) {
            // create a textView
            sectionView = (TextView) inflater.inflate(R.layout.side_index_item, null);
            sectionView.setText(sectionLetter);
            // All letter views share this object as their touch listener; onTouch tells them apart
            // through sideViews.
            sectionView.setOnTouchListener(this);
            // add a TextView to the LinearLayout
            sideIndex.addView(sectionView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            sideViews.add(sectionView);
        }
    }

    /* Custom gridView adapter for drawers items */
    private class ItemAdapter extends ArrayAdapter<DrawerItem> {
        // Layout to be inflated for different drawer items
        private int layoutRes = !isAppMode ? R.layout.pick_service_items : R.layout.pick_apps_items;
        private Context context;
        private ImageView iconView;
        private TextView labelView;
        private int labelColor;

        ItemAdapter(Context context) {
            super(context, isAppMode ? R.layout.pick_apps_items : R.layout.pick_service_items, items);
            this.context = context;
            itemSections = new ArrayList<>();
            letterIndex = new LinkedHashMap<>();
            String section;
            // Sections are only computed in app mode; in action mode itemSections and letterIndex
            // stay empty.
            if(isAppMode) {
                for (int i = 0, itemsSize = items.size(); i < itemsSize; i++) {
                    DrawerItem di = items.get(i);
                    String name = di.displayName;
                    // Uses the first character of the display name in upper case, so displayName
                    // needs at least one character; "apple" and "Avocado" both fall under "A".
                    section = name.substring(0, 1).toUpperCase();
                    // Items with this className are grouped under "Fo" whatever their name.
                    if (di.className.equals("g.glauncher.folder"))
                        section = "Fo";
                    itemSections.add(section);
                    // Only the first position seen for a section is kept; for names "apple",
                    // "Banana", "avocado" the map becomes A to 0 and B to 1.
                    if (letterIndex.get(section) == null)
                        letterIndex.put(section, i);
                }
            }

            labelColor = LauncherState.prefs.getInt("DALERTICCLR", Color.BLACK);
        }

        @Override
        public int getItemViewType(int position) {
            // Each position gets its own view type, so a recycled convertView only ever comes from
            // the same position; getViewTypeCount matches this.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View root = convertView;

            if (root == null) {
                LayoutInflater li = LayoutInflater.from(context);
                root = li.inflate(layoutRes, null, false);
            }

            try {
                iconView = root.findViewById(R.id.item_app_icon);
                // If setting the icon throws, the catch below shows a default icon instead.
                iconView.setImageDrawable(items.get(position).icon);
                if(!isAppMode) {
                    // In action mode each icon is tinted with the DALERTICCLR colour.
                    iconView.setColorFilter(labelColor, PorterDuff.Mode.SRC_ATOP);
                    // The pro marker is visible only for items whose hidden flag is true.
                    root.findViewById(R.id.pro_text).setVisibility(!items.get(position).hidden ? View.INVISIBLE : View.VISIBLE);
                }
            } catch (Exception e) {
                // Fallback icon when loading the item's icon or the pro marker throws.
                iconView.setImageResource(R.drawable.android_icon);
            }

            try {
                labelView = root.findViewById(R.id.item_app_label);
                labelView.setText(items.get(position).displayName);
                labelView.setTextColor(textColor);
            } catch (Exception e) {
                // Fallback label when the item's name can't be set.
                labelView.setText(R.string.app);
            }

            return root;
        }

        @Override
        public int getViewTypeCount() {
            // One view type per item, paired with getItemViewType returning the position.
            return getCount();
        }
    }

    public void show() {
        dialog.show();
    }

    /* Callbacks for OnActionListener events */
    public interface OnActionListener {
        void onItemSelected(ComponentPicker caller, String title, String packageName, String className, String tag);
    }

    // Dialog function to obtain permission for DEVICE_ADMIN so that to perform LOCK_DEVICE action
    private void requestAdmin() {
        // Asks first with a ConfirmDialog; only a confirmation opens the system screen that adds
        // AdminReceiver as a device admin.
        new ConfirmDialog(context, new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(ConfirmDialog d, boolean isConfirmed, String action) {
                if (isConfirmed) {
                    Intent i = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                    i.putExtra(
                            DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                            new ComponentName(context, AdminReceiver.class));
                    context.startActivity(i);
                }
            }
        },
                context.getString(R.string.not_registered_as_admin_detail),
                context.getString(R.string.not_registered_as_admin),
                "admin_approve")
                .show();
    }

    private void useSharedItems(){
        items = new ArrayList<>();
        // items now refers to the shared list, which the adapter then wraps directly.
        items = LauncherState.appItems;
    }

    // Hide the letter bubble
    private void hideBubble() {
        if (bubble == null) {
            return;
        }

        // Cancelling a running fade runs its listener, which hides the bubble and clears the field
        // before the new fade-out replaces it.
        if (bubbleAnimator != null) {
            bubbleAnimator.cancel();
        }

        bubbleAnimator =
                ObjectAnimator
                        .ofFloat(bubble, "alpha", 1f, 0f)
                        .setDuration(200);
        // Whether the fade ends or is cancelled, the bubble is made invisible and the field is
        // cleared, so a later show or hide starts fresh.
        bubbleAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                bubble.setVisibility(View.INVISIBLE);
                bubbleAnimator = null;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                bubble.setVisibility(View.INVISIBLE);
                bubbleAnimator = null;
            }
        });
        bubbleAnimator.start();
    }

    // OnTouchListener for side index
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Records which letter the drag started on; ACTION_MOVE searches outward from this
                // position.
                currentIndex = sideViews.indexOf(v);
                String choosenLetter = ((TextView) v).getText().toString();

                if (bubble != null) {
                    bubble.setText(choosenLetter);
                }
                showBubble();

                // Scrolls so that the first item of the touched section sits at the top of the
                // grid.
                listView.smoothScrollToPositionFromTop((letterIndex.get(choosenLetter)), 0, 0);
                break;

            case MotionEvent.ACTION_MOVE:
                // getY is relative to the touched letter view, so a negative value means the
                // finger is above it and the search runs toward earlier letters; rawY is in screen
                // coordinates, to match isInView.
                if (event.getY() < 0) {
                    scrollToLetter(true, (int) event.getRawY());
                } else {
                    scrollToLetter(false, (int) event.getRawY());
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                hideBubble();
                break;

            case MotionEvent.ACTION_UP:
                hideBubble();
                break;

            default:
                // Other actions are consumed as well.
                return true;
        }
        // Returning true claims the gesture, so later MOVE, UP and CANCEL events for it come to
        // this listener.
        return true;
    }

    // Scroll the bubble to matching letter on the list on drag
    private void scrollToLetter(boolean isForwardDir, int rawY) {
        String choosenLetter;
        int size = sideViews.size();
        TextView letterView;
        if(isForwardDir) {
            // Searches from the starting letter back toward the first one, and stops at the first
            // letter whose screen bounds contain rawY.
            for (int i = currentIndex; i >= 0; i--) {
                letterView = (TextView) sideViews.get(i);
                if(isInView(letterView, rawY)) {
                    choosenLetter = letterView.getText().toString();
                    if (bubble != null) {
                        bubble.setText(choosenLetter);
                    } else {
                        // Without a bubble the grid still scrolls to the found section.
                        listView.smoothScrollToPositionFromTop((letterIndex.get(choosenLetter)), 0, 0);
                        return;
                    }
                    listView.smoothScrollToPositionFromTop((letterIndex.get(choosenLetter)), 0, 0);
                    return;
                }
            }
        } else {
            // Searches from the starting letter toward the last one; if rawY is below every
            // letter, nothing happens.
            for (int i = currentIndex; i < size; i++) {
                letterView = (TextView) sideViews.get(i);
                if(isInView(letterView, rawY)) {
                    choosenLetter = letterView.getText().toString();
                    if (bubble != null) {
                        bubble.setText(choosenLetter);
                    } else {
                        listView.smoothScrollToPositionFromTop((letterIndex.get(choosenLetter)), 0, 0);
                        return;
                    }
                    listView.smoothScrollToPositionFromTop((letterIndex.get(choosenLetter)), 0, 0);
                    return;
                }
            }
            return;
        }
    }

    // To find if the touch y-coordinate lies inside a view (used for letter bubble)
    private boolean isInView(View v, int y) {
        // The view's drawing rect in its own coordinates is moved by the view's position on
        // screen, so it can be compared with a raw touch y.
        v.getDrawingRect(drawingRect);
        v.getLocationOnScreen(screenLocation);
        drawingRect.offset(screenLocation[0], screenLocation[1]);
        // The x value is the rect's own centre, so in effect only the vertical position is tested.
        return drawingRect.contains(drawingRect.centerX(), y);
    }

    // Checks if android admin registration is done
    private void checkAdminLock() {
        // Without a policy service there is no lock feature, and the user is told with a short
        // toast.
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (devicePolicyManager == null) {
            showToast(R.string.admin_feature_error);
            return;
        }

        ComponentName cn = new ComponentName(context, AdminReceiver.class);
        // Prompts for admin only when AdminReceiver is not yet active; when it is active nothing
        // more happens here.
        if (!devicePolicyManager.isAdminActive(cn)) {
            requestAdmin();
        }
    }

    // Show the letter bubble
    private void showBubble() {
        if (bubble == null) {
            return;
        }

        // Cancelling a fade-out runs its listeners, which hide the bubble, so it is shown after.
        if (bubbleAnimator != null) {
            bubbleAnimator.cancel();
        }
        // Made visible before the fade-in starts from alpha 0, so it appears smoothly.
        bubble.setVisibility(View.VISIBLE);

        bubbleAnimator =
                ObjectAnimator
                        .ofFloat(bubble, "alpha", 0f, 1f)
                        .setDuration(100);
        // This fade-in has no listener, so bubbleAnimator keeps pointing at it until the next show
        // or hide cancels it.
        bubbleAnimator.start();
    }
}
