/*
 * Shows one home-screen page as a grid of app, folder, shortcut and widget views, each placed by
 * margins equal to cell size times its cell coordinates. bind must run first: it keeps the drag
 * controller and listener, takes the page id from the view tag, opens the SQLite table, reads
 * sizing preferences, loads animations and then the page's rows. Each row becomes a DragItem, is
 * routed by class name to one add path, gets a view whose tag points back to it, and is registered
 * with the controller under this page's index. Listeners forward touches, clicks and long clicks
 * to the animation, listener and controller.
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

public class HomeGridLayout extends RelativeLayout {
    /**
     * Opened in bind through openDatabase and closed when the view is detached; loadItems reads
     * this page's rows from it.
     */
    private SQLiteDatabase database;
    private Animation touchAnimation;
    private Animation dragAnimation;
    private int columnCount;
    private int rowCount;
    private int textSize;
    private int textColor;
    private int iconSize;
    /**
     * Database page id read from the tag in bind; rows are selected by it, while controller calls
     * use pageIndex instead.
     */
    private int pageId;
    /**
     * Pixel size of one grid cell, read from preferences in loadSettings; every margin and widget
     * size on the page is a multiple of these.
     */
    private int cellWidth;
    private int cellHeight;

    private DragController controller;
    private DragListener listener;
    /**
     * One params object shared by the icon holder of every app view on the page; it is sized on
     * first use and reset to null at each load.
     */
    private ViewGroup.LayoutParams iconLayoutParams;
    /**
     * Cached only while items are being added; set back to null after loadItems and after a single
     * app add.
     */
    private PackageManager packageManager;
    private Context context;
    private int pageIndex;
    private int widgetPadding;

    /**
     * The id is stored as the view tag so bind can read it back as the database page id; index is
     * the page position passed to the controller.
     */
    public HomeGridLayout(Context context, int id, int index) {
        super(context);
        // Multi-touch events are not split among children, so later pointers go to the child that
        // received the first one.
        setMotionEventSplittingEnabled(false);
        this.context = context;
        setTag(id);
        pageIndex = index;

        // 5 dp in pixels for the current display, the padding that toggleWidgetPadding switches on
        // and off for widgets.
        widgetPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
    }

    /**
     * Returns null when the bytes are not an image or when anything throws, including a null
     * array, whose length access throws inside the try; callers treat null as no icon.
     */
    private Drawable decodeIcon(byte[] array) {
        try {
            Bitmap bitmap = BitmapFactory.decodeByteArray(array, 0, array.length);

            if (bitmap == null) {
                return null;
            }

            return new BitmapDrawable(context.getResources(), bitmap);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Inflates an icon-and-label view exactly one cell in size and places it by margins, e.g.
     * cellX 2 and cellY 1 with 70 by 70 cells give leftMargin 140 and topMargin 70. Item and view
     * point at each other through the tag and item.view, which the listeners and placeItem rely
     * on. The item is registered with the controller last.
     */
    private void addAppView(DragItem item, String label) {
        View icon = LayoutInflater.from(context)
                .inflate(R.layout.list_item, null, false);

        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(cellWidth, cellHeight);
        param.topMargin = cellHeight * item.cellY;
        param.leftMargin = cellWidth * item.cellX;

        addView(icon, param);

        View reqView = icon.findViewById(R.id.item_app_icon_count_holder);

        // Only the first app view's holder params are resized to iconSize; later views reuse the
        // same object, so a new icon size takes effect only after loadItems clears it.
        if (iconLayoutParams == null) {
            iconLayoutParams = reqView.getLayoutParams(); //Images will have same layout, we can store it in variable
            iconLayoutParams.width = iconSize;
            iconLayoutParams.height = iconSize;
        }

        reqView.setLayoutParams(iconLayoutParams);

        ImageView imgView = reqView.findViewById(R.id.item_app_icon);
        imgView.setImageDrawable(item.icon);

        TextView txView = icon.findViewById(R.id.item_app_label);
        txView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        txView.setTextColor(textColor);
        txView.setText(label);

        icon.setTag(item);
        icon.setOnTouchListener(new TouchListener());
        icon.setOnClickListener(new ClickListener());
        icon.setOnLongClickListener(new LongClickListener());
        item.view = icon;

        controller.addItem(item, false, pageIndex);
    }

    /**
     * Runs only when the ICONPACK preference is on and the icon pack exists. The current drawable is
     * kept when the loader gives no icon.
     */
    private void applyIconPack(DragItem dragItem, boolean hidden) {
        if (!LauncherState.prefs.getBoolean("ICONPACK", false) || LauncherState.iconPack == null) {
            return;
        }

        // The icon pack works on a DrawerItem, so the active icon, hidden flag and component are
        // copied in and the result is read back from item.icon.
        DrawerItem item = new DrawerItem();
        item.activeIcon = dragItem.icon;
        item.hidden = hidden;
        item.packageName = dragItem.packageName;
        item.className = dragItem.className;

        LauncherState.iconPack.applyIconPack(item, false);

        if (item.icon != null) {
            dragItem.icon = item.icon;
        }
    }

    /**
     * Moves a view's margins linearly in time from the previous to the target position over 200
     * ms, writing into the view's own params each frame; with prevX 0 and currentX 140, a frame at
     * interpolated time 0.5 gives leftMargin 70.
     */
    private void animateMove(final boolean fromDrag, final View icon, final RelativeLayout.LayoutParams param, final int prevX, final int prevY, final int currentX, final int currentY) {
        final int deltaX = currentX - prevX;
        final int deltaY = currentY - prevY;

        Animation movementAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                param.topMargin = prevY + (int) (deltaY * interpolatedTime);
                param.leftMargin = prevX + (int) (deltaX * interpolatedTime);
                icon.setLayoutParams(param);
            }
        };

        movementAnimation.setDuration(200);
        movementAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // For a move made during a drag, the drag animation restarts only if dragging is
                // still on and the params still hold this move's target; a later placement writes
                // other margins into the same params object and so prevents it.
                if (fromDrag) {
                    if (controller.isDragging() && param.leftMargin == currentX && param.topMargin == currentY) {
                        icon.startAnimation(dragAnimation);
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        icon.startAnimation(movementAnimation);
    }

    /**
     * Adds a view for every stored row of this page that fits the current grid, choosing folder,
     * widget, shortcut or app handling by class name. Requires loadSettings first, since grid and
     * cell sizes are read here.
     */
    private void loadItems() {
        // pageId is an int, so the query text holds only digits.
        String query = "SELECT * FROM drag_drop_table WHERE pageid=" + pageId;
        Cursor cursor = database.rawQuery(query, null);

        // Reset before the empty-page return, so an item added later takes the current icon size.
        iconLayoutParams = null;
        // An empty page returns early with nothing added.
        if (cursor.getCount() < 1) {
            cursor.close();
            return;
        }

        while (cursor.moveToNext()) {
            DragItem item = new DragItem();

            // Columns are read by position and follow the column order of the CREATE TABLE in
            // openDatabase.
            item.id = cursor.getInt(0);
            item.pageId = cursor.getInt(1);
            item.cellX = cursor.getInt(2);
            item.cellY = cursor.getInt(3);
            // Rows outside a grid that has since shrunk are skipped but stay in the table, e.g.
            // cellX 4 with 4 columns, whose valid indices are 0 to 3.
            if (item.cellX >= columnCount || item.cellY >= rowCount) {
                continue;
            }

            item.homeX = item.cellX;
            item.homeY = item.cellY;
            item.lastX = item.cellX;
            item.lastY = item.cellY;

            item.spanX = cursor.getInt(4);
            item.spanY = cursor.getInt(5);
            item.packageName = cursor.getString(6);
            item.className = cursor.getString(7);
            item.label = cursor.getString(8);
            item.customIcon = cursor.getBlob(9);
            item.fallbackIcon = cursor.getBlob(10);
            item.intentUri = cursor.getString(11);

            // class names starting with "!" are widgets, with "+" shortcuts
            if (item.className.equals("g.glauncher.folder")) {
                addFolderItem(item);
            } else if (item.className.startsWith("!")) {
                // Only widget rows read the widget id column; other items keep the default of -1.
                item.widgetId = cursor.getInt(12);
                addWidgetItem(item);
            } else if (item.className.startsWith("+")) {
                addShortcutItem(item);
            } else {
                addAppItem(item);
            }
        }

        cursor.close();
        // Drops the cached package manager now that the batch is done.
        packageManager = null;
    }

    /**
     * Reads grid size and cell metrics from preferences; a cell's height is text height plus icon
     * size, so the defaults give 70 by 70 pixel cells on a 4 column by 5 row grid.
     */
    private void loadSettings() {
        rowCount = LauncherState.prefs.getInt("HOMEROWNO", 5);
        columnCount = LauncherState.prefs.getInt("HOMECOLUMNNO", 4);
        iconSize = LauncherState.prefs.getInt("HOMEIMGHEIGHT", 50);
        textSize = LauncherState.prefs.getInt("HOMETXTSIZE", 10);
        textColor = LauncherState.prefs.getInt("HOMETXTCLR", Color.WHITE);
        cellWidth = LauncherState.prefs.getInt("HOMETXTWIDTH", 70);
        cellHeight = LauncherState.prefs.getInt("HOMETXTHEIGHT", 20) + iconSize;
    }

    /**
     * Besides the touch and drag animations, this loads the page's items, so openDatabase and
     * reload both rebuild the views through it.
     */
    private void loadAnimations() {
        touchAnimation = AnimationUtils.loadAnimation(context, R.anim.touch_anim);
        dragAnimation = AnimationUtils.loadAnimation(context, R.anim.draged_anim);
        loadItems();
    }

    /**
     * The table is created if missing; settings must load before the items, since loadItems checks
     * rows against the grid and sizes views from the cell metrics.
     */
    private void openDatabase() {
        database = context.openOrCreateDatabase("ViewDB", Context.MODE_PRIVATE, null);
        database.execSQL("CREATE TABLE IF NOT EXISTS drag_drop_table(id NUMBER,pageid NUMBER,x NUMBER,y NUMBER,spanx NUMBER,spany NUMBER,pname VARCHAR,cname VARCHAR,label VARCHAR,current_icon BLOB,icon BLOB,intent VARCHAR,wiid NUMBER);");
        loadSettings();
        loadAnimations();
    }

    //adding items

    private void addAppItem(DragItem item) {
        // Looks up the installed app; a null result skips the item without touching its row.
        DrawerItem reqItem = HomeActivity.copyAppItem(item.packageName, item.className);

        if (reqItem == null) {
            return;
        }

        // Icon choice: non-empty custom bytes first; otherwise, when isDiyEnabled holds for the
        // package and the stored class matches the app's, the active icon passed through the icon
        // pack; otherwise the app's plain icon.
        if (item.customIcon != null && item.customIcon.length > 0) {
            item.icon = decodeIcon(item.customIcon);
        } else if (DragDropDatabase.isDiyEnabled(item.packageName) && item.className.equals(reqItem.className)) {
            item.icon = reqItem.activeIcon;
            applyIconPack(item, reqItem.hidden);
        } else {
            item.icon = reqItem.icon;
        }

        String label = item.label;
        // A null label or the marker "[!]" falls back to the app's current label.
        if (label == null || label.equals("[!]")) {
            label = reqItem.label;
        }

        if (packageManager == null) {
            packageManager = context.getPackageManager();
        }

        // An app with no launch intent has its row deleted and no view added.
        Intent intent = packageManager.getLaunchIntentForPackage(item.packageName);
        if (intent == null) {
            DragDropDatabase.deleteItem(item);
            return;
        }

        // The component is set to the stored class, so the launch targets that activity rather
        // than the one the package reports.
        intent.setComponent(new ComponentName(item.packageName, item.className));

        item.intent = intent;
        addAppView(item, label);
    }

    /**
     * Folder icons come from custom bytes or from HomeFolderIconLoader keyed by packageName;
     * without an icon the row is deleted and nothing is shown.
     */
    private void addFolderItem(DragItem v) {
        if (v.customIcon != null && v.customIcon.length > 0) {
            v.icon = decodeIcon(v.customIcon);
        } else {
            v.icon = new HomeFolderIconLoader().getFolder(v.packageName, getContext()).icon;
        }

        if (v.icon == null) {
            DragDropDatabase.deleteItem(v);
            return;
        }

        addAppView(v, v.label);
    }

    /**
     * A shortcut needs an icon from custom or fallback bytes and an intent parsed from intentUri;
     * if either fails, its row is deleted and nothing is shown.
     */
    private void addShortcutItem(DragItem v) {
        if (v.customIcon != null && v.customIcon.length > 0) {
            v.icon = decodeIcon(v.customIcon);
        } else {
            v.icon = decodeIcon(v.fallbackIcon);
        }

        if (v.icon == null) {
            DragDropDatabase.deleteItem(v);
            return;
        }

        try {
            v.intent = Intent.parseUri(v.intentUri, 0);
        } catch (Exception e) {
            DragDropDatabase.deleteItem(v);
            return;
        }

        addAppView(v, v.label);
    }

    /**
     * Spans are clamped to fit the grid and saved back when changed, e.g. cellX 2 with spanX 3 on
     * 4 columns becomes spanX 2.
     */
    private void addWidgetItem(DragItem item) {
        boolean saveReq = false;
        if ((item.cellX + item.spanX) > columnCount) {
            item.spanX = columnCount - item.cellX;
            saveReq = true;
        }

        if ((item.cellY + item.spanY) > rowCount) {
            item.spanY = rowCount - item.cellY;
            saveReq = true;
        }

        if (saveReq) {
            DragDropDatabase.updateItem(item);
        }

        // A widget from a hidden package shows a placeholder unless hidden items are shown or the
        // HIDEDSHOWWIDGET preference is on; the placeholder's long click reports hidden as true,
        // and it has no click listener.
        if (HomeActivity.isHiddenPackage(item.packageName) && !LauncherState.showHidden && !LauncherState.prefs.getBoolean("HIDEDSHOWWIDGET", false)) {
            View layout = LayoutInflater.from(context)
                    .inflate(R.layout.widget_hided, null, false);

            int widgetWidth = cellWidth * item.spanX;
            int widgetHeight = cellHeight * item.spanY;

            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(widgetWidth, widgetHeight);
            param.topMargin = cellHeight * item.cellY;
            param.leftMargin = cellWidth * item.cellX;

            addView(layout, param);

            item.view = layout;

            layout.setTag(item);
            layout.setOnLongClickListener(new LongClickListener(true));
        } else {
            // Otherwise the shared widget host creates the real view, sized in pixels to its span.
            AppWidgetProviderInfo widgetInfo = AppWidgetManager.getInstance(context)
                    .getAppWidgetInfo(item.widgetId);

            WidgetView widgetView = (WidgetView) LauncherState.widgetHost.createView(
                    context, item.widgetId, widgetInfo
            );

            widgetView.setAppWidget(item.widgetId, widgetInfo);

            widgetView.setPadding(0, 0, 0, 0);

            int widgetWidth = cellWidth * item.spanX;
            int widgetHeight = cellHeight * item.spanY;

            widgetView.setMinimumHeight(widgetHeight);
            widgetView.setMinimumWidth(widgetWidth);
            // Minimum and maximum size are both given the span size.
            widgetView.updateAppWidgetSize(null, widgetWidth, widgetHeight, widgetWidth, widgetHeight);


            widgetView.setLayoutParams(new RelativeLayout.LayoutParams(widgetWidth, widgetHeight));

            // The widget sits inside a WidgetHost container, which carries the margins, the tag
            // and the per-widget padding stored under WIDGETPADDING plus the widget id.
            WidgetHost host = (WidgetHost) LayoutInflater.from(context)
                    .inflate(R.layout.widgets, null, false);

            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(widgetWidth, widgetHeight);
            param.topMargin = cellHeight * item.cellY;
            param.leftMargin = cellWidth * item.cellX;

            addView(host, param);

            host.addView(widgetView);
            int padding = LauncherState.prefs.getInt("WIDGETPADDING" + item.widgetId, 0);
            host.setPadding(padding, padding, padding, padding);

            item.view = host;
            host.setTag(item);
            // With no provider info, the container takes clicks and reports them through
            // onWidgetClick.
            if (widgetInfo == null) {
                host.setOnClickListener(new EmptyWidgetClickListener());
            }

            host.setOnLongClickListener(new LongClickListener());
        }
        // Both the placeholder and the real widget are registered with the controller.
        controller.addItem(item, false, pageIndex);
    }

    /**
     * Compares only the stored top-left cell of tagged children, so a cell covered by a spanned
     * widget that starts elsewhere does not count as taken.
     */
    private boolean hasItemAt(DragItem v) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View tmp = getChildAt(i);
            if (tmp.getTag() == null) {
                continue;
            }

            DragItem other = (DragItem) tmp.getTag();
            if (other.cellX == v.cellX && v.cellY == other.cellY) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rereads the metrics and lets the controller lay out this page's items again; the views
     * themselves are not rebuilt.
     */
    public void refreshLayout() {
        loadSettings();
        controller.layoutPage(pageIndex);
    }

    /**
     * Must run before any other public method, since the listeners and the add and remove paths
     * use the controller; the tag is the id set in the constructor, unboxed to an int.
     */
    public void bind(DragController dragController, DragListener dragListener) {
        controller = dragController;
        listener = dragListener;
        pageId = (int) getTag();
        openDatabase();
    }

    /**
     * Ignored when a tagged child already starts at the item's cell; otherwise routed by class
     * name as in loadItems, but without the grid bounds check.
     */
    public void addItem(DragItem v) {
        if (hasItemAt(v)) {
            return;
        }

        if (v.className.equals("g.glauncher.folder")) {
            addFolderItem(v);
        } else if (v.className.startsWith("!")) {
            addWidgetItem(v);
        } else if (v.className.startsWith("+")) {
            addShortcutItem(v);
        } else {
            addAppItem(v);
            // Only the app path uses the package manager, so its cache is dropped here.
            packageManager = null;
        }
    }

    /**
     * Positions come from homeX and homeY. Without animation, any running animation is cleared
     * before the margins are set directly.
     */
    public void placeItem(DragItem v, boolean animate, boolean fromDrag) {
        // With homeX 1 and cellWidth 70 the target leftMargin is 70; an animated move starts from
        // the current margins.
        int px = v.homeX * cellWidth;
        int py = v.homeY * cellHeight;

        View view = v.view;
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) view.getLayoutParams();

        if (animate) {
            animateMove(fromDrag, view, param, param.leftMargin, param.topMargin, px, py);
        } else {
            view.clearAnimation();

            param.topMargin = py;
            param.leftMargin = px;
            view.setLayoutParams(param);
        }
    }

    /**
     * Settings reload first so new metrics apply; removeAllViews also clears the controller's
     * items for this page before loadAnimations loads them again.
     */
    public void reload() {
        loadSettings();
        removeAllViews();
        loadAnimations();
    }

    /**
     * Expects the widget's container view; switches its padding between zero and widgetPadding
     * based on the top padding, and stores the result under the key addWidgetItem reads.
     */
    public void toggleWidgetPadding(DragItem v) {
        ViewGroup widgetHost = (ViewGroup) v.view;

        int padding = 0;
        if (widgetHost.getPaddingTop() == 0) {
            padding = widgetPadding;
        }
        widgetHost.setPadding(padding, padding, padding, padding);
        LauncherState.prefs.edit()
                .putInt("WIDGETPADDING" + v.widgetId, padding)
                .apply();
    }

    /**
     * Removes the view and the controller entry but keeps the row, then rebuilds the view from the
     * item's fields.
     */
    public void replaceItem(DragItem v) {
        removeItemView(v);
        addItem(v);
    }

    /**
     * Deletes the row, unregisters the item from the controller and removes its view;
     * super.removeView is called so the override below does not run again.
     */
    public void removeItem(DragItem reqItem) {
        DragDropDatabase.deleteItem(reqItem);

        controller.removeItem(reqItem, false, pageIndex);
        super.removeView(reqItem.view);
    }

    /**
     * Same as removeItem, except the database row is kept.
     */
    public void removeItemView(DragItem reqItem) {
        controller.removeItem(reqItem, false, pageIndex);
        super.removeView(reqItem.view);
    }

    //removing stuff

    public void deleteWidget(DragItem reqItem) {
        if (reqItem == null) {
            return;
        }

        LauncherState.widgetHost.deleteAppWidgetId(reqItem.widgetId);

        LauncherState.prefs.edit().remove("WIDGETPADDING" + reqItem.widgetId).apply();
        removeItem(reqItem);

        super.removeView(reqItem.view);
    }

    /**
     * Only bind opens the database again.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (database != null) {
            database.close();
        }
    }

    /**
     * Keeps the controller's item list for this page in step when all views are removed.
     */
    @Override
    public void removeAllViews() {
        super.removeAllViews();
        controller.clearItems(false, pageIndex);
    }

    /**
     * Removing a view through the ViewGroup API deletes its item's row too; untagged views are
     * left in place.
     */
    @Override
    public void removeView(View view) {
        DragItem item = (DragItem) view.getTag();
        if (item == null) {
            return;
        }
        removeItem(item);
    }

    //Interfaces

    private class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            listener.onHomeItemClick((DragItem) view.getTag());
        }
    }

    private class EmptyWidgetClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            listener.onWidgetClick((DragItem) view.getTag());
        }
    }

    /**
     * Records the item as dragged in the controller before telling the listener, and consumes the
     * long click; hidden is true only for hidden-widget placeholders.
     */
    private class LongClickListener implements View.OnLongClickListener {
        private boolean hidden = false;

        LongClickListener(boolean hidden) {
            this.hidden = hidden;
        }

        LongClickListener() {
            hidden = false;
        }

        @Override
        public boolean onLongClick(View view) {
            DragItem v = (DragItem) view.getTag();
            controller.setDraggedItem(v);
            listener.onHomeItemLongClick(view, hidden);
            return true;
        }
    }

    private class TouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Plays the touch animation and flags touch-down on press, then returns false so click
            // and long-click handling still run.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.startAnimation(touchAnimation);
                HomeActivity.setTouchDown(true);
            }
            return false;
        }
    }
}
