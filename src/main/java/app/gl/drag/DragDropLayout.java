/*
 * Shows one page of the dock as a grid of absolutely positioned views, built from the
 * drag_drop_table rows of a private SQLite database whose pageid matches this layout's tag. Each
 * row becomes a DragItem that its class name routes to a folder, widget, shortcut or app builder.
 * That builder fills in the icon and intent, places the view with margins of cell size times cell
 * index, and registers the item with the DragController. The tag must hold the page id before
 * setup runs, since setup reads it and then opens the database and loads dimensions, animations
 * and items in that order. Later moves, removals and deletions go through the controller and the
 * static DragDropDatabase helper, and the database closes when the layout leaves its window.
 */
package app.gl.drag;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.gl.launcher.DrawerItem;
import app.gl.launcher.HomeFolderIconLoader;
import app.gl.launcher.HomeActivity;
import app.gl.launcher.LauncherState;
import app.gl.launcher.R;
import app.gl.launcher.WidgetView;

public class DragDropLayout extends RelativeLayout {
    private SQLiteDatabase database;
    private Animation touchAnimation;
    private Animation dragAnimation;
    private PackageManager packageManager;
    /**
     * One LayoutParams object shared by the icon holder of every app view; the first app view
     * built after a load sizes it to iconHeight on both sides, and later views reuse the same
     * object.
     */
    private ViewGroup.LayoutParams cachedParams = null;
    private Context context;
    private DragController controller;
    private DragListener listener;
    /**
     * Page whose rows this layout shows; setup takes it from the tag.
     */
    private int pageId;
    private int cellHeight;
    private int cellWidth;
    private int iconHeight;
    private int textSize;
    private int textColor;
    /**
     * Grid bounds set by loadDimens; the dock always has a single row, so stored rows with a y of
     * 1 or more are skipped on load.
     */
    private int maxRows;
    private int maxColumns;
    /**
     * 5dp converted to pixels, the padding that toggleWidgetPadding switches a widget frame to.
     */
    private int widgetPadding;

    public DragDropLayout(Context context) {
        super(context);
        setMotionEventSplittingEnabled(false);
        this.context = context;
        // Placeholder page id; setup casts the tag to Integer, so callers must replace it with the
        // real page id before calling setup.
        setTag(-1);
        widgetPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5F, getResources().getDisplayMetrics());
    }

    /**
     * Turns a stored image blob into a drawable and yields null when the bytes do not decode or
     * decoding throws, which includes a null array; the folder and shortcut builders treat null as
     * a broken row and delete it.
     */
    private Drawable decodeIcon(byte[] iconData) {
        try {
            Bitmap bmp = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
            if (bmp == null) {
                return null;
            }
            return new BitmapDrawable(context.getResources(), bmp);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Inflates the item layout and places it at cell (cellX, cellY) through its margins; for
     * example, cellX 2 with cellWidth 70 gives leftMargin 140. It then styles the icon and label
     * from the loaded dock settings, wires the touch, click and long-click handlers, and only then
     * registers the item with the controller for this page.
     */
    private void addAppView(DragItem item, String label) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_item, null, false);
        LayoutParams params = new LayoutParams(cellWidth, cellHeight);
        params.topMargin = cellHeight * item.cellY;
        params.leftMargin = cellWidth * item.cellX;
        addView(view, params);
        View countView = view.findViewById(R.id.item_app_icon_count_holder);
        if (cachedParams == null) {
            cachedParams = countView.getLayoutParams();
            cachedParams.width = iconHeight;
            cachedParams.height = iconHeight;
        }
        countView.setLayoutParams(cachedParams);
        ImageView icon = (ImageView) countView.findViewById(R.id.item_app_icon);
        icon.setImageDrawable(item.icon);
        TextView text = (TextView) view.findViewById(R.id.item_app_label);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        text.setTextColor(textColor);
        text.setText(label);
        // The tag carries the DragItem so that the listeners and removeView can get from the view
        // back to its item.
        view.setTag(item);
        view.setOnTouchListener(new TouchListener());
        view.setOnClickListener(new ClickListener());
        view.setOnLongClickListener(new LongClickListener());
        item.view = view;
        controller.addItem(item, true, pageId);
    }

    /**
     * Runs the icon through the icon pack using a throwaway DrawerItem that carries the current
     * icon, hidden flag and component names, and keeps the pack's icon only when it produced one;
     * with the ICONPACK preference off nothing changes.
     */
    private void applyIconPack(DragItem item, boolean hidden) {
        // If the icon pack is not available yet, the stored icon is kept unchanged.
        if (LauncherState.prefs.getBoolean("ICONPACK", false)) {
            if (LauncherState.iconPack == null) {
                return;
            }
            DrawerItem tempItem = new DrawerItem();
            tempItem.activeIcon = item.icon;
            tempItem.hidden = hidden;
            tempItem.packageName = item.packageName;
            tempItem.className = item.className;
            LauncherState.iconPack.applyIconPack(tempItem, false);
            Drawable newIcon = tempItem.icon;
            if (newIcon != null) {
                item.icon = newIcon;
            }
        }
    }

    /**
     * Slides a view between two margin positions over 200 ms by rewriting its layout params on
     * each frame; for a move from (0,0) to (140,0), halfway gives leftMargin 70, and at time 1 the
     * truncated values land exactly on the end position.
     */
    private void animateMove(final boolean fromDrag, final View view, final LayoutParams params, final int startX, final int startY, final int endX, final int endY) {
        final int dx = endX - startX;
        final int dy = endY - startY;
        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                params.topMargin = startY + (int) (dy * interpolatedTime);
                params.leftMargin = startX + (int) (dx * interpolatedTime);
                view.setLayoutParams(params);
            }
        };
        anim.setDuration(200);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation anim) {
                // The drag animation restarts only for a move caused by a drag, only while
                // dragging continues, and only once the view sits at its target, because this move
                // animation replaced it on the view.
                if (fromDrag && controller.isDragging() && params.leftMargin == endX && params.topMargin == endY) {
                    view.startAnimation(dragAnimation);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        view.startAnimation(anim);
    }

    private void loadItems() {
        // Rows for this page only; SELECT * returns the columns in creation order, and the fixed
        // cursor indexes below rely on that order, from 0 for id through 12 for wiid.
        String query = "SELECT * FROM drag_drop_table WHERE pageid=" + pageId;
        Cursor cursor = database.rawQuery(query, null);
        // Cleared, also for an empty page, so the first app view after this load rebuilds it from
        // the current iconHeight.
        cachedParams = null;
        if (cursor.getCount() < 1) {
            cursor.close();
            return;
        }
        while (cursor.moveToNext()) {
            DragItem item = new DragItem();
            item.id = cursor.getInt(0);
            item.pageId = cursor.getInt(1);
            item.cellX = cursor.getInt(2);
            item.cellY = cursor.getInt(3);
            // Home, last and cell positions all start at the stored cell.
            item.homeX = item.cellX;
            item.homeY = item.cellY;
            item.lastX = item.cellX;
            item.lastY = item.cellY;
            // Items outside the current dock size are skipped
            if (item.cellX >= maxColumns || item.cellY >= maxRows) {
                continue;
            }
            item.spanX = cursor.getInt(4);
            item.spanY = cursor.getInt(5);
            item.packageName = cursor.getString(6);
            item.className = cursor.getString(7);
            item.label = cursor.getString(8);
            item.customIcon = cursor.getBlob(9);
            item.fallbackIcon = cursor.getBlob(10);
            item.intentUri = cursor.getString(11);
            // The class name selects the kind: the folder marker means a folder, a leading "!"
            // means a widget (only widgets read the widget id column), a leading "+" means a
            // shortcut, and anything else is an app.
            if (item.className.equals("g.glauncher.folder")) {
                addFolderItem(item);
            } else if (item.className.startsWith("!")) {
                item.widgetId = cursor.getInt(12);
                addWidgetItem(item);
            } else if (item.className.startsWith("+")) {
                addShortcutItem(item);
            } else {
                addAppItem(item);
            }
        }
        cursor.close();
        // The package manager is cached only for the length of one load and dropped afterwards.
        packageManager = null;
    }

    /**
     * Reads the dock sizes from preferences; with the defaults there are five columns in one row,
     * and each cell is 70 px wide and 50 + 20 = 70 px high.
     */
    private void loadDimens() {
        maxRows = 1;
        maxColumns = LauncherState.prefs.getInt("DOCKITEMSNO", 5);
        iconHeight = LauncherState.prefs.getInt("DOCKIMGHEIGHT", 50);
        textSize = LauncherState.prefs.getInt("DOCKTXTSIZE", 10);
        textColor = LauncherState.prefs.getInt("DOCKTXTCLR", Color.WHITE);
        cellWidth = LauncherState.prefs.getInt("DOCKTXTWIDTH", 70);
        cellHeight = iconHeight + LauncherState.prefs.getInt("DOCKTXTHEIGHT", 20);
    }

    private void loadAnimations() {
        touchAnimation = AnimationUtils.loadAnimation(context, R.anim.touch_anim);
        dragAnimation = AnimationUtils.loadAnimation(context, R.anim.draged_anim);
        // Items load only after both animations exist, so no view's listener can run before they
        // are set.
        loadItems();
    }

    private void openDatabase() {
        database = context.openOrCreateDatabase("ViewDB", Context.MODE_PRIVATE, null);
        database.execSQL("CREATE TABLE IF NOT EXISTS drag_drop_table(" +
                "id NUMBER," +
                "pageid NUMBER," +
                "x NUMBER," +
                "y NUMBER," +
                "spanx NUMBER," +
                "spany NUMBER," +
                "pname VARCHAR," +
                "cname VARCHAR," +
                "label VARCHAR," +
                "current_icon BLOB," +
                "icon BLOB," +
                "intent VARCHAR," +
                "wiid NUMBER" +
                ");");
        // Dimensions must load before items, because loadItems filters rows by maxColumns and
        // maxRows and the builders size views from the cell sizes.
        loadDimens();
        loadAnimations();
    }

    /**
     * Builds an app entry from the launcher's copy of the app; when that lookup returns null the
     * row is skipped but left in the database. The icon is the stored custom icon if there is one;
     * otherwise, when DragDropDatabase.isDiyEnabled holds and the class matches, it is the active
     * icon passed through the icon pack; otherwise it is the app's plain icon.
     */
    private void addAppItem(DragItem item) {
        DrawerItem appItem = HomeActivity.copyAppItem(item.packageName, item.className);
        if (appItem == null) {
            return;
        }
        if (item.customIcon != null && item.customIcon.length > 0) {
            item.icon = decodeIcon(item.customIcon);
        } else if (DragDropDatabase.isDiyEnabled(item.packageName) && item.className.equals(appItem.className)) {
            item.icon = appItem.activeIcon;
            applyIconPack(item, appItem.hidden);
        } else {
            item.icon = appItem.icon;
        }
        // "[!]" stands for the app's own label
        String label = item.label;
        if (label == null || label.equals("[!]")) {
            label = appItem.label;
        }
        if (!item.className.equals("g.glauncher.folder")) {
            Intent intent;
            if (packageManager == null) {
                packageManager = context.getPackageManager();
            }
            // A package with no launch intent has its row deleted; otherwise the launch intent is
            // pointed at the stored activity.
            intent = packageManager.getLaunchIntentForPackage(item.packageName);
            if (intent == null) {
                DragDropDatabase.deleteItem(item);
                return;
            }
            intent.setComponent(new ComponentName(item.packageName, item.className));
            item.intent = intent;
        }
        addAppView(item, label);
    }

    /**
     * The folder icon comes from the custom blob or, failing that, from HomeFolderIconLoader keyed
     * by the package name; a missing icon deletes the row.
     */
    private void addFolderItem(DragItem item) {
        Drawable icon;
        if (item.customIcon != null && item.customIcon.length > 0) {
            icon = decodeIcon(item.customIcon);
        } else {
            icon = new HomeFolderIconLoader().getFolder(item.packageName, getContext()).icon;
        }
        item.icon = icon;
        if (item.icon == null) {
            DragDropDatabase.deleteItem(item);
            return;
        }
        addAppView(item, item.label);
    }

    /**
     * When no custom icon is stored, the shortcut icon falls back to the second blob column; the
     * row is deleted when neither blob decodes or when the stored intent URI fails to parse.
     */
    private void addShortcutItem(DragItem item) {
        Drawable icon;
        if (item.customIcon != null && item.customIcon.length > 0) {
            icon = decodeIcon(item.customIcon);
        } else {
            icon = decodeIcon(item.fallbackIcon);
        }
        item.icon = icon;
        if (item.icon == null) {
            DragDropDatabase.deleteItem(item);
            return;
        }
        try {
            item.intent = Intent.parseUri(item.intentUri, 0);
        } catch (Exception e) {
            DragDropDatabase.deleteItem(item);
            return;
        }
        addAppView(item, item.label);
    }

    private void addWidgetItem(DragItem item) {
        // Clamps a widget that would run past the last column and saves the narrower span; for
        // example, cellX 3 with spanX 3 in five columns becomes spanX 2.
        if (item.cellX + item.spanX > maxColumns) {
            item.spanX = maxColumns - item.cellX;
            DragDropDatabase.updateItem(item);
        }
        // A widget from a hidden package shows a placeholder unless hidden apps are being shown or
        // the HIDEDSHOWWIDGET preference allows it; the placeholder's long click passes
        // hidden=true, and the placeholder gets no click handler.
        if (HomeActivity.isHiddenPackage(item.packageName) && !LauncherState.showHidden && !LauncherState.prefs.getBoolean("HIDEDSHOWWIDGET", false)) {
            View view = LayoutInflater.from(context).inflate(R.layout.widget_hided, null, false);
            int width = item.spanX * cellWidth;
            int height = item.spanY * cellHeight;
            LayoutParams params = new LayoutParams(width, height);
            params.topMargin = cellHeight * item.cellY;
            params.leftMargin = cellWidth * item.cellX;
            addView(view, params);
            item.view = view;
            view.setTag(item);
            view.setOnLongClickListener(new LongClickListener(true));
        } else {
            // The real widget is created through the shared widget host and sized to its cell
            // span, then wrapped in a WidgetHost frame that carries the item tag, the saved
            // per-widget padding and the long-click handler.
            AppWidgetProviderInfo providerInfo = AppWidgetManager.getInstance(context).getAppWidgetInfo(item.widgetId);
            WidgetView hostView = (WidgetView) LauncherState.widgetHost.createView(context, item.widgetId, providerInfo);
            hostView.setAppWidget(item.widgetId, providerInfo);
            hostView.setPadding(0, 0, 0, 0);
            int width = item.spanX * cellWidth;
            int height = item.spanY * cellHeight;
            hostView.setMinimumHeight(height);
            hostView.setMinimumWidth(width);
            hostView.updateAppWidgetSize(null, width, height, width, height);
            hostView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
            WidgetHost widgetView = (WidgetHost) LayoutInflater.from(context).inflate(R.layout.widgets, null, false);
            LayoutParams params = new LayoutParams(width, height);
            params.topMargin = cellHeight * item.cellY;
            params.leftMargin = cellWidth * item.cellX;
            addView(widgetView, params);
            widgetView.addView(hostView);
            int padding = LauncherState.prefs.getInt("WIDGETPADDING" + item.widgetId, 0);
            widgetView.setPadding(padding, padding, padding, padding);
            widgetView.setTag(item);
            // When there is no provider info for the widget id, a tap on the frame is forwarded to
            // onWidgetClick.
            if (providerInfo == null) {
                widgetView.setOnClickListener(new EmptyWidgetClickListener());
            }
            widgetView.setOnLongClickListener(new LongClickListener());
            item.view = widgetView;
        }
        // Both the placeholder and the real widget are registered with the controller.
        controller.addItem(item, true, pageId);
    }

    /**
     * Rebuilds the page from the database: dimensions load first, then removeAllViews also clears
     * the controller's items for this page, then the animations and items reload.
     */
    public void reload() {
        loadDimens();
        removeAllViews();
        loadAnimations();
    }

    /**
     * Must run after the tag holds the page id and before the other public methods, since they
     * depend on the controller and the database set up here.
     */
    public void setup(DragController controller, DragListener listener) {
        this.controller = controller;
        this.listener = listener;
        pageId = (Integer) getTag();
        openDatabase();
    }

    /**
     * Entry point for items added at runtime; it uses the same routing as loadItems, except that
     * widgets keep the widgetId the caller set, and the package manager cache is dropped after an
     * app.
     */
    public void addItem(DragItem item) {
        if (item.className.equals("g.glauncher.folder")) {
            addFolderItem(item);
        } else if (item.className.startsWith("!")) {
            addWidgetItem(item);
        } else if (item.className.startsWith("+")) {
            addShortcutItem(item);
        } else {
            addAppItem(item);
            packageManager = null;
        }
    }

    /**
     * Moves an item's view to its home cell, either animated or at once; the immediate path clears
     * any running animation first so that it cannot overwrite the new margins afterwards.
     */
    public void placeItem(DragItem item, boolean animate, boolean fromDrag) {
        int x = cellWidth * item.homeX;
        int y = cellHeight * item.homeY;
        View view = item.view;
        LayoutParams params = (LayoutParams) view.getLayoutParams();
        if (animate) {
            animateMove(fromDrag, view, params, params.leftMargin, params.topMargin, x, y);
            return;
        }
        view.clearAnimation();
        params.topMargin = y;
        params.leftMargin = x;
        view.setLayoutParams(params);
    }

    /**
     * Switches a widget frame between no padding and 5dp, judged by its top padding, and stores
     * the choice under a per-widget key that addWidgetItem reads back.
     */
    public void toggleWidgetPadding(DragItem item) {
        RelativeLayout widgetHost = (WidgetHost) item.view;
        int newPadding = widgetHost.getPaddingTop() == 0 ? widgetPadding : 0;
        widgetHost.setPadding(newPadding, newPadding, newPadding, newPadding);
        LauncherState.prefs.edit().putInt("WIDGETPADDING" + item.widgetId, newPadding).apply();
    }

    /**
     * Rebuilds the item's view from its current fields; the row changes only where a builder
     * deletes or updates it.
     */
    public void relocateItem(DragItem item) {
        removeItemView(item);
        addItem(item);
    }

    /**
     * Deletes the row, unregisters the item from the controller, and removes the view through
     * super so that the overridden removeView is not entered again.
     */
    public void deleteItem(DragItem item) {
        DragDropDatabase.deleteItem(item);
        controller.removeItem(item, true, pageId);
        super.removeView(item.view);
    }

    /**
     * Like deleteItem, but keeps the database row.
     */
    public void removeItemView(DragItem item) {
        controller.removeItem(item, true, pageId);
        super.removeView(item.view);
    }

    /**
     * Frees the widget id in the host and drops its padding preference before deleting the item.
     */
    public void deleteWidget(DragItem item) {
        if (item == null) {
            return;
        }
        LauncherState.widgetHost.deleteAppWidgetId(item.widgetId);
        LauncherState.prefs.edit().remove("WIDGETPADDING" + item.widgetId).apply();
        deleteItem(item);
        super.removeView(item.view);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        database.close();
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
        // Each clear also empties the controller's item list for this page.
        controller.clearItems(true, pageId);
    }

    @Override
    public void removeView(View view) {
        DragItem item = (DragItem) view.getTag();
        if (item == null) {
            return;
        }
        deleteItem(item);
    }

    private class LongClickListener implements OnLongClickListener {
        private boolean hidden;

        LongClickListener() {
            hidden = false;
        }

        LongClickListener(boolean hidden) {
            this.hidden = hidden;
        }

        @Override
        public boolean onLongClick(View view) {
            controller.setDraggedItem((DragItem) view.getTag());
            listener.onHomeItemLongClick(view, hidden);
            return true;
        }
    }

    private class ClickListener implements OnClickListener {
        @Override
        public void onClick(View view) {
            listener.onHomeItemClick((DragItem) view.getTag());
        }
    }

    private class TouchListener implements OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Plays the press animation on touch down but returns false, so click and long-click
            // detection still run.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                HomeActivity.setTouchDown(true);
                view.startAnimation(touchAnimation);
            }
            return false;
        }
    }

    private class EmptyWidgetClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            listener.onWidgetClick((DragItem) v.getTag());
        }
    }
}
