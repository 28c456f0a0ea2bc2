/*
 * Builds the launcher at start-up. setupState fills LauncherState (prefs, display sizes,
 * databases, widget host, callbacks), loadApps reads the installed apps and drawer folders, and
 * then the home pages and dock, the drawer, the broadcast receivers, the badges and the gesture
 * overlay are wired in that order. Every touch passes through trackDrawerDrag and the
 * DragController before the views see it, which lets a long press in the drawer become a drag onto
 * a home page. Swipes, drawn gestures, shortcuts on home and search results all end in runAction,
 * which starts apps, shortcuts, folders or launcher actions. A static current reference lets the
 * receivers and static helpers reach the running instance.
 */
package app.gl.launcher;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.view.MenuItem;
import android.widget.PopupMenu;
import app.gl.al.resize.WidgetResizer;
import g.app.gl.al.shortcut.AddToHomeShortcutListener;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.gesture.Prediction;
import android.graphics.Rect;
import android.hardware.camera2.CameraManager;
import android.app.admin.DevicePolicyManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.WindowManager;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import app.gl.al.paths.AppPaths;
import g.app.gl.al.shortcut.PinShortcutHelper;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.drawer.listeners.ItemClickListener;
import app.drawer.listeners.ItemLongClickListener;
import app.gl.drag.CustomViewPager;
import app.gl.drag.DragController;
import app.gl.drag.DragDropDatabase;
import app.gl.drag.DragDropLayout;
import app.gl.drag.DragItem;
import app.gl.drag.DragListener;
import app.gl.drag.HomeGridLayout;
import app.icons.AppListLoader;
import g.app.gl.al.drawer.SnapController;
import g.app.gl.al.gesture2.SwipeListener;
import g.app.gl.al.homescreen.HomeScreenController;
import g.app.gl.al.homescreen.HomeScreenPage;
import g.app.gl.al.pageindicator.PageIndicatorDot;
import g.app.gl.al.views.DockHost;
import g.app.gl.al.views.MainAppDrawerHolder;
import g.app.gl.al.views.MainHomeHolder;
import g.app.gl.al.views.UserImageView;

/**
 * The launcher: home pages, dock and app drawer. It fills LauncherState when it starts and is
 * LauncherState.homeCallbacks while it lives.
 */
public class HomeActivity extends AppCompatActivity implements DrawerHost, DragListener, SwipeListener,
        ItemClickListener.ItemClickCallback, ItemLongClickListener.ItemLongClickCallback, SnapController.SnapListener,
        WidgetPickerDialog.WidgetLongClickListener {

    /** The page id the dock's items carry in drag_drop_table. */
    public static final int DOCK_PAGE_ID = -1;
    /**
     * Host id given to WidgetHost; the widget ids allocated in onWidgetLongClick come from that
     * host.
     */
    private static final int WIDGET_HOST_ID = 1024;
    /**
     * className of a folder entry; such an entry's packageName holds the folder id instead of a
     * package.
     */
    private static final String FOLDER = "g.glauncher.folder";

    /** The running launcher, for the static helpers. */
    private static HomeActivity current;

    // home
    private ViewGroup rootView;
    private MainHomeHolder homeHolder;
    private CustomViewPager homePager;
    private PageIndicatorDot pageIndicator;
    private DockHost dockHost;
    private DragDropLayout dockLayout;
    private DragController dragController;
    /**
     * One grid per page_table row, in table order. A grid's index here is its pager position,
     * while its tag holds its page id.
     */
    private final List<HomeGridLayout> homePages = new ArrayList<>();

    // drawer
    private MainAppDrawerHolder drawerHolder;
    private CustomViewPager drawerPager;
    private GridView drawerGrid;
    private View dragop;
    private SnapController drawerSnap;
    /**
     * The drawer entries that sit in no drawer folder, sorted by name; the drawer adapters show
     * this list or slices of it.
     */
    private final List<DrawerItem> drawerItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setup so the receivers and static helpers can already reach this instance.
        current = this;
        // Runs first because it creates LauncherState.prefs and the databases that every later
        // step reads.
        setupState();
        setContentView(R.layout.activity_home);
        // Apps are loaded before the views are set up, because the drawer adapters read
        // LauncherState's lists.
        loadApps();
        setupHome();
        setupDrawer();
        setupReceivers();
        updateHomeBadges();
        setupHomeGestures();
        // The first run shows the tutorial once; it ends back on this screen.
        if (!LauncherState.prefs.getBoolean("STARTHELPERCOMPLETED", false))
            startActivity(new Intent(this, StartHelper.class));
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Widgets update only while the host listens, so listening spans onStart to onStop; a
            // failure is logged instead of stopping the launcher.
            LauncherState.widgetHost.startListening();
        } catch (RuntimeException e) {
            ErrorLogger.logException(e);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            LauncherState.widgetHost.stopListening();
        } catch (RuntimeException e) {
            ErrorLogger.logException(e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer instance may already have replaced current; only references that still point to
        // this instance are cleared.
        if (current == this) {
            current = null;
            if (LauncherState.homeCallbacks == this) LauncherState.homeCallbacks = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes one layer at a time, innermost first: the resize frame or widget picker,
        // then the pages editor, the home menu, an open home folder and finally the drawer.
        if (closeWidgetLayers()) return;
        if (homeScreens != null) {
            closeHomePages();
            return;
        }
        if (homeMenu != null) {
            closeHomeMenu();
            return;
        }
        if (dragController != null && dragController.closeFolder()) return;
        if (isDrawerOpen()) {
            closeDrawer();
        }
        // The home screen itself stays: back does nothing more on a launcher.
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch records its raw position for a pending drawer drag before anything else sees
        // it.
        trackDrawerDrag(ev);
        // While the DragController consumes touches during a drag, the views below do not receive
        // them.
        if (dragController != null && dragController.onTouchEvent(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    // ------------------------------------------------------------------ start: LauncherState

    /** Prefs, databases with their tables, item lists, widget host, icon size. */
    private void setupState() {
        LauncherState.initPreferences(getApplicationContext());
        LauncherState.homeCallbacks = this;
        // The display's sizes in px that other screens read; a navigation bar when the window is
        // smaller than the display.
        android.graphics.Point size = new android.graphics.Point(), real = new android.graphics.Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        getWindowManager().getDefaultDisplay().getRealSize(real);
        // getSize leaves out system decorations and getRealSize covers the whole display, so a
        // smaller value on either axis means a navigation bar. Example: 1080 by 2160 usable on a
        // 1080 by 2280 display gives nav = true.
        boolean nav = size.y < real.y || size.x < real.x;
        // The ids are looked up by name; 0 means the platform has no such dimension, and 0 px is
        // stored then.
        int status = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int navHeight = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        // apply writes to disk in the background; readers in this process see the new values in
        // prefs at once.
        LauncherState.prefs.edit().putInt("WIDTH", size.x).putInt("HEIGHTOFPAGE", size.y).putBoolean("ISNAVINDISP", nav)
                .putInt("STATUSHEIGHT", status > 0 ? getResources().getDimensionPixelSize(status) : 0)
                .putInt("NAVHEIGHT", nav && navHeight > 0 ? getResources().getDimensionPixelSize(navHeight) : 0).apply();

        // Constructed only for its effects; the instance is not kept.
        new DragDropDatabase(this);

        LauncherState.hideDb = openOrCreateDatabase("HideDB", MODE_PRIVATE, null);
        LauncherState.hideDb.execSQL("CREATE TABLE IF NOT EXISTS hide(name VARCHAR,cla VARCHAR);");
        // SwipeDB is only made sure of here and closed; runSwipe and migrateLegacyGestures open it
        // again whenever they read it.
        SQLiteDatabase swipeDb = openOrCreateDatabase("SwipeDB", MODE_PRIVATE, null);
        swipeDb.execSQL("CREATE TABLE IF NOT EXISTS swipe(type VARCHAR,pname VARCHAR,intent VARCHAR);");
        swipeDb.close();
        // DrawerDB stays open in LauncherState.database for the process. folder lists folders by
        // id and name; folderapps links a folder id to the package and class of each member.
        LauncherState.database = openOrCreateDatabase("DrawerDB", MODE_PRIVATE, null);
        LauncherState.database.execSQL("CREATE TABLE IF NOT EXISTS folderapps(id NUMBER,pname VARCHAR,cname VARCHAR);");
        LauncherState.database.execSQL("CREATE TABLE IF NOT EXISTS folder(id NUMBER,name VARCHAR);");

        LauncherState.iconSize = LauncherState.prefs.getInt("IMGHEIGHT", 50);
        // The widget host is created once per process and reused when the activity is created
        // again.
        if (LauncherState.widgetHost == null) {
            LauncherState.widgetHost = new WidgetHost(getApplicationContext(), WIDGET_HOST_ID);
        }
        LauncherState.itemClickCallback = this;
        LauncherState.itemLongClickCallback = this;
        // Constructed for its effects on LauncherState; onSettingsChanged constructs it again.
        new AppInitializer(this);
    }

    /** The installed apps into LauncherState, then the icon pack over them when one is chosen. */
    private void loadApps() {
        // Constructed for its effect on LauncherState's app lists, which the lines below read.
        new AppListLoader(this);
        // Rebuilt from hiddenItems on every load, so the package list follows the current hidden
        // entries.
        LauncherState.hiddenPackages = new ArrayList<>();
        for (DrawerItem item : LauncherState.hiddenItems) {
            LauncherState.hiddenPackages.add(item.packageName);
        }
        // An IconPack exists only while ICONPACK is on; applyIconPack checks both the pref and
        // this field.
        LauncherState.iconPack = LauncherState.prefs.getBoolean("ICONPACK", false) ? new IconPack(this) : null;
        // Folders are appended to appItems before buildDrawerItems filters that list, so they sort
        // in among the apps.
        loadDrawerFolders();
        buildDrawerItems();
    }

    /**
     * The drawer folders of the folder table join appItems (packageName = folder id, className = the
     * folder marker) with the icons FolderIconLoader composes from their apps.
     */
    private void loadDrawerFolders() {
        LauncherState.drawerFolderEntries.clear();
        FolderIconLoader loader = new FolderIconLoader();
        Cursor c = LauncherState.database.rawQuery("SELECT * FROM folder", null);
        List<DrawerItem> folders = new ArrayList<>();
        while (c.moveToNext()) {
            DrawerItem folder = new DrawerItem();
            // Column 0 is the folder id and column 1 its name; the id is kept as a string in
            // packageName.
            folder.packageName = c.getString(0);
            folder.className = FOLDER;
            folder.displayName = c.getString(1);
            folder.label = folder.displayName;
            folders.add(folder);
        }
        c.close();
        LauncherState.folderCount = folders.size();
        for (DrawerItem folder : folders) {
            LauncherState.AppEntry entry = loader.getFolderEntry(folder.packageName, this);
            // A folder without a composed icon gets the default folder drawable and keeps hidden
            // false; hidden is taken only from an entry that has an icon.
            if (entry == null || entry.icon == null) {
                folder.icon = app.icons.IconLoader.loadDrawable(this, R.drawable.augl_folder);
            } else {
                folder.icon = entry.icon;
                folder.hidden = entry.hidden;
            }
            // activeIcon mirrors icon, since a folder has no app icon of its own to fall back to.
            folder.activeIcon = folder.icon;
            // The stored count is the starting value; showUnreadCount later replaces it with the
            // sum over the folder's apps.
            folder.count = UnreadCountPrefs.getUnreadCount(folder.packageName);
            // Appended without removing older folder entries; refreshFolders strips those from
            // appItems before calling this.
            LauncherState.appItems.add(folder);
        }
    }

    /** Whether the app or folder sits in a drawer folder (then the drawer shows it only there). */
    private static boolean inDrawerFolder(DrawerItem item) {
        // One query per entry. An app matches by package and class, a folder by its id and the
        // folder marker, so a folder nested in another one disappears from the top level too.
        Cursor c = LauncherState.database.rawQuery("SELECT id FROM folderapps WHERE pname=? AND cname=?",
                new String[]{item.packageName, item.className});
        boolean in = c.getCount() > 0;
        c.close();
        return in;
    }

    private void buildDrawerItems() {
        // Cleared first so that repeated calls rebuild the list instead of adding to it.
        drawerItems.clear();
        for (DrawerItem item : LauncherState.appItems) {
            if (!inDrawerFolder(item)) drawerItems.add(item);
        }
        sortByName(drawerItems);
    }

    static void sortByName(List<DrawerItem> items) {
        Collections.sort(items, new Comparator<DrawerItem>() {
            @Override
            public int compare(DrawerItem a, DrawerItem b) {
                // Case-insensitive comparison of the shown names; for example "camera" sorts
                // before "Clock".
                return nameOf(a).compareToIgnoreCase(nameOf(b));
            }
        });
    }

    private static String nameOf(DrawerItem item) {
        // displayName wins over label when it is set (updateDrawerItem writes edited names there);
        // with both null, "" is returned, so sorting does not meet null.
        if (item.displayName != null) return item.displayName;
        return item.label == null ? "" : item.label;
    }

    // ------------------------------------------------------------------ start: home pages and dock

    private void setupHome() {
        rootView = findViewById(R.id.home_root);
        homeHolder = findViewById(R.id.home_holder);
        homePager = findViewById(R.id.home_pager);
        pageIndicator = findViewById(R.id.page_indicator);
        dockHost = findViewById(R.id.dock_host);

        homeHolder.setListener(this);
        homeHolder.configureSwipe(getResources().getDisplayMetrics().heightPixels / 2, true);

        dragController = new DragController(this, this);
        dragController.setDragLayer(rootView);

        dockLayout = new DragDropLayout(this);
        // The tag gives the dock the page id DOCK_PAGE_ID, the same getTag value that home pages
        // carry as their page id.
        dockLayout.setTag(DOCK_PAGE_ID);
        // Size in px from the dock prefs: item count times item width, by icon height plus text
        // height. The defaults give 5 * 70 = 350 by 50 + 20 = 70; refreshDock uses the same
        // formula.
        dockHost.addView(dockLayout, new ViewGroup.LayoutParams(
                LauncherState.prefs.getInt("DOCKITEMSNO", 5) * LauncherState.prefs.getInt("DOCKTXTWIDTH", 70),
                LauncherState.prefs.getInt("DOCKIMGHEIGHT", 50) + LauncherState.prefs.getInt("DOCKTXTHEIGHT", 20)));
        dragController.setDock(dockLayout);
        dockLayout.setup(dragController, this);
        applyDockSettings();
        applyStatusBar();

        loadHomePages();
        // Posted so the indicator has been laid out and getHeight is no longer 0. The px sum is
        // divided by density to get dp: 24 px plus a 12 px margin at density 3 gives 12 dp.
        pageIndicator.post(new Runnable() {
            @Override
            public void run() {
                // The page dots' height with their margin, in dp: SizeSettings leaves it out of home.
                LauncherState.pageIndicatorHeight = (int) ((pageIndicator.getHeight() + ((ViewGroup.MarginLayoutParams)
                        pageIndicator.getLayoutParams()).bottomMargin) / getResources().getDisplayMetrics().density);
            }
        });
        homePager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the dots and the controller's current page in step with the pager;
                // placeWidget and the widget menu read the controller's page.
                pageIndicator.setCurrentPage(position);
                dragController.setCurrentPage(position);
            }
        });
        dragController.setPageTurner(new DragController.PageTurner() {
            @Override
            public void showPage(int pageIndex) {
                homePager.setCurrentItem(pageIndex);
            }

            @Override
            public boolean addPage() {
                // Refuses a page past LauncherState.maxPages, and the controller gets false.
                if (homePages.size() >= LauncherState.maxPages) return false;
                // A page_table row is inserted first; the new grid gets that row's id and the next
                // index, which is the list size before adding.
                HomeGridLayout page = new HomeGridLayout(HomeActivity.this, DragDropDatabase.insertPage(), homePages.size());
                homePages.add(page);
                page.bind(dragController, HomeActivity.this);
                CustomViewPager.PageAdapter adapter = (CustomViewPager.PageAdapter) homePager.getAdapter();
                adapter.getPages().add(page);
                adapter.notifyDataSetChanged();
                // The limit equals the page count, so the pager keeps every page's views alive.
                homePager.setOffscreenPageLimit(homePages.size());
                pageIndicator.addNewPage();
                LauncherState.pageCount = homePages.size();
                return true;
            }

            @Override
            public void endNewPage(boolean kept) {
                // Only the last page can be the new one, because addPage always appends.
                int last = homePages.size() - 1;
                if (!kept) {
                    // An unused new page leaves the list, its page_table row and the pager
                    // adapter.
                    HomeGridLayout page = homePages.remove(last);
                    DragDropDatabase.deletePage((Integer) page.getTag());
                    CustomViewPager.PageAdapter adapter = (CustomViewPager.PageAdapter) homePager.getAdapter();
                    adapter.getPages().remove(page);
                    adapter.notifyDataSetChanged();
                    LauncherState.pageCount = homePages.size();
                }
                // The indicator's new-page marker is settled in both cases; the second argument
                // tells whether the pager is on the last index.
                pageIndicator.updateNewMarker(kept, homePager.getCurrentItem() == last);
            }
        });
    }

    /** One HomeGridLayout per row of page_table; the first page is made when there is none. */
    private void loadHomePages() {
        // Makes sure of at least one page, so the pager and the main-page index have something to
        // show.
        if (DragDropDatabase.getPageCount() == 0) {
            DragDropDatabase.insertPage();
        }
        homePages.clear();
        Cursor c = DragDropDatabase.queryPageTable();
        int index = 0;
        // Rows in cursor order, with column 0 as the page id.
        while (c.moveToNext()) {
            homePages.add(new HomeGridLayout(this, c.getInt(0), index++));
        }
        c.close();
        LauncherState.pageCount = homePages.size();
        dragController.setPages(homePages);
        for (HomeGridLayout page : homePages) {
            // The controller's items of each page index are cleared before binding, so a rebuild
            // does not keep items of the previous grids.
            dragController.clearItems(false, homePages.indexOf(page));
            page.bind(dragController, this);
        }
        // At least 1, the smallest limit ViewPager accepts.
        homePager.setOffscreenPageLimit(Math.max(1, homePages.size()));
        homePager.setAdapter(new CustomViewPager.PageAdapter(homePages));
        homePager.setPageAnimation(LauncherState.prefs.getInt("HOMEPAGEANIM", 0));
        int main = LauncherState.prefs.getInt("MAINHOMEPAGE", 0);
        // A MAINHOMEPAGE outside the current page range falls back to page 0.
        if (main < 0 || main >= homePages.size()) main = 0;
        // false: the pager jumps to the main page without scrolling.
        homePager.setCurrentItem(main, false);
        dragController.setCurrentPage(main);
        pageIndicator.setupDots(homePages.size(), main);
    }

    // ------------------------------------------------------------------ drawer

    /** Apps and folders picked by long presses; the selection bar R.id.dragop acts on them. */
    private final List<DrawerItem> selectedItems = new ArrayList<>();
    /**
     * Every adapter now showing drawer entries (the full grid, each page, each opened folder);
     * notifyDrawerChanged redraws all of them.
     */
    private final List<DrawerAdapter> drawerAdapters = new ArrayList<>();
    private TextView dragopCount;
    private androidx.appcompat.app.AlertDialog folderDialog;
    /** The grid of a search key's matches, and the key. */
    private android.app.Dialog searchDialog;
    /**
     * Kept so refreshGestures can show the same search again.
     */
    private String searchedKey;
    /** The app a long press picked: moving the finger on takes it onto the home screen. */
    private DrawerItem pendingDragItem;
    /**
     * Raw screen position of the finger at the long press, the start point of the slop test in
     * trackDrawerDrag.
     */
    private View pendingDragView;
    private float pendingDownX, pendingDownY;
    /** Where the long-pressed view lay on screen at the press, before the selection bar moved it. */
    private final int[] pendingDragAt = new int[2];
    /**
     * Raw position of the latest touch, updated for every event in dispatchTouchEvent.
     */
    private float lastTouchX, lastTouchY;

    private void setupDrawer() {
        drawerHolder = findViewById(R.id.drawer_holder);
        drawerPager = findViewById(R.id.drawer_pager);
        drawerGrid = findViewById(R.id.grid);
        dragop = findViewById(R.id.dragop);
        dragopCount = findViewById(R.id.dragop_count);

        drawerSnap = new SnapController(drawerHolder, this);
        // The drawer holder and the dock are given the same SnapController, so both move one
        // drawer.
        drawerHolder.setSwipeActionForDrawer(drawerSnap);
        dockHost.configure(drawerSnap, true);

        drawerGrid.setOnItemClickListener(new ItemClickListener());
        drawerGrid.setOnItemLongClickListener(new ItemLongClickListener("drawer"));
        setupSelectionBar();
        showDrawerItems();
        drawerSnap.resetToStart();
    }

    /** Fills the drawer in the style VIEWSTYLE picks: 0 pages of grids, else one scrolling grid. */
    private void showDrawerItems() {
        int columns = LauncherState.prefs.getInt("COLUMNNO", 4);
        int rows = LauncherState.prefs.getInt("ROWNO", 5);
        // As AppDrawerBackground's preview: DRAWERCLR over a black layer at BACKALPHAWALL, the bar
        // in APPSCOLR.
        drawerHolder.setBackgroundColor(androidx.core.graphics.ColorUtils.compositeColors(LauncherState.prefs.getInt("DRAWERCLR", Color.WHITE),
                Color.argb(LauncherState.prefs.getInt("BACKALPHAWALL", 50), 0, 0, 0)));
        // Each child of the selection bar is cast to TextView, so the bar's layout may hold only
        // TextViews.
        for (int i = 0; i < ((ViewGroup) dragop).getChildCount(); i++) {
            ((TextView) ((ViewGroup) dragop).getChildAt(i)).setTextColor(LauncherState.prefs.getInt("APPSCOLR", Color.BLACK));
        }
        drawerHolder.loadPreferences();
        drawerAdapters.clear();
        // The full list backs drawerGrid in both styles, so one adapter covers every entry.
        DrawerAdapter all = new DrawerAdapter(drawerItems);
        drawerAdapters.add(all);
        drawerGrid.setBackground(cardBackground());
        drawerGrid.setNumColumns(columns);
        drawerGrid.setAdapter(all);
        if (LauncherState.prefs.getInt("VIEWSTYLE", 0) == 0) {
            List<View> pages = new ArrayList<>();
            // Example: 4 columns by 5 rows give 20 per page, and 45 entries give pages starting at
            // 0, 20 and 40, the last one holding 5. The i == 0 test keeps one empty page when
            // there are no entries.
            int perPage = Math.max(1, columns * rows);
            for (int i = 0; i == 0 || i < drawerItems.size(); i += perPage) {
                GridView page = new GridView(this);
                page.setNumColumns(columns);
                page.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
                page.setVerticalScrollBarEnabled(false);
                page.setBackground(cardBackground());
                // Each page holds a copy of its slice, so pages follow changes of drawerItems only
                // when the drawer is filled again.
                DrawerAdapter adapter = new DrawerAdapter(new ArrayList<>(drawerItems.subList(i, Math.min(i + perPage, drawerItems.size()))));
                drawerAdapters.add(adapter);
                page.setAdapter(adapter);
                page.setOnItemClickListener(new ItemClickListener());
                page.setOnItemLongClickListener(new ItemLongClickListener("drawer"));
                pages.add(page);
            }
            // The current page survives a refill, clamped to the new last page.
            int currentPage = drawerPager.getAdapter() == null ? 0 : drawerPager.getCurrentItem();
            drawerPager.setAdapter(new CustomViewPager.PageAdapter(pages));
            drawerPager.setOffscreenPageLimit(1);
            drawerPager.setCurrentItem(Math.min(currentPage, pages.size() - 1), false);
            drawerPager.setPageAnimation(LauncherState.prefs.getInt("PAGEANIM", 0));
            drawerPager.setVisibility(View.VISIBLE);
            drawerGrid.setVisibility(View.GONE);
        } else {
            // The scrolling style detaches the pager's adapter and shows the single grid instead.
            drawerPager.setAdapter(null);
            drawerPager.setVisibility(View.GONE);
            drawerGrid.setVisibility(View.VISIBLE);
        }
    }

    /** CARDBKGRND puts the apps on the card SizeSettings shows: R.drawable.card in CARDBKGRNDCLR. */
    private Drawable cardBackground() {
        int color = LauncherState.prefs.getInt("CARDBKGRNDCLR", Color.WHITE);
        // An alpha of 5 or less counts as no card.
        if (!LauncherState.prefs.getBoolean("CARDBKGRND", false) || Color.alpha(color) <= 5) return null;
        Drawable card = app.icons.IconLoader.loadDrawable(this, R.drawable.card);
        // The card takes the colour's alpha, and through SRC_ATOP the colour paints only over the
        // card's own pixels.
        card.setAlpha(Color.alpha(color));
        card.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_ATOP);
        return card;
    }

    private void notifyDrawerChanged() {
        for (DrawerAdapter adapter : drawerAdapters) adapter.notifyDataSetChanged();
    }

    /** Opens the drawer as DRAWERANIM says: 0 zooms it in, 1 slides it up. */
    public void openDrawer() {
        // a finger moving the drawer (a swipe up on the dock) decides itself
        if (drawerSnap == null || drawerSnap.isDragging()) return;
        // Style 0 with a closed drawer snaps it open without animation and then fades and grows it
        // from 90% over 250 ms; any other case lets the controller animate.
        if (LauncherState.prefs.getInt("DRAWERANIM", 0) == 0 && !drawerSnap.isOpen()) {
            drawerSnap.open(false);
            drawerHolder.setScaleX(0.9f);
            drawerHolder.setScaleY(0.9f);
            drawerHolder.setAlpha(0f);
            drawerHolder.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(250).start();
        } else {
            drawerSnap.open(true);
        }
    }

    public void closeDrawer() {
        if (drawerSnap != null) drawerSnap.close(true);
    }

    public boolean isDrawerOpen() {
        return drawerSnap != null && drawerSnap.isOpen();
    }

    @Override
    public void onDrawerOpened() {
        drawerHolder.loadPreferences();
    }

    @Override
    public void onDrawerClosed() {
        // A closed drawer ends the selection and any open drawer folder, and scrolls the grid back
        // to the top.
        clearSelection();
        closeDrawerFolder();
        drawerGrid.setSelection(0);
    }

    /** Starts an app of the drawer. */
    private void launchApp(String packageName, String className) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(packageName, className));
        // Starts the activity in its own task, or brings forward the task it already runs in, as a
        // home-screen launch does.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            Toast.makeText(this, R.string.sorry_cant_launch_app, Toast.LENGTH_SHORT).show();
        }
    }

    /** A tap: in selection it picks or drops the entry, on a folder it opens it, else it launches. */
    @Override
    public void onItemClicked(DrawerItem item, View view) {
        // While anything is selected, a tap changes only the selection.
        if (!selectedItems.isEmpty()) {
            toggleSelected(item);
            return;
        }
        if (FOLDER.equals(item.className)) {
            openDrawerFolder(item);
            return;
        }
        // Launching from inside a drawer folder closes the folder's dialog first.
        closeDrawerFolder();
        launchApp(item.packageName, item.className);
    }

    /** A long press selects the entry; an app can then be moved onto the home screen. */
    @Override
    public boolean onItemLongClicked(DrawerItem item, View view, String clickSource) {
        // Read at the press so trackDrawerDrag can keep the finger at the same point inside the
        // dragged icon.
        view.getLocationOnScreen(pendingDragAt);
        // A long press only adds to the selection; it does not unselect an entry that is already
        // checked.
        if (!item.checked) toggleSelected(item);
        // Lock home (HOMELOCKED): no app is dragged onto home.
        if (!FOLDER.equals(item.className) && !LauncherState.prefs.getBoolean("HOMELOCKED", false)) {
            pendingDragItem = item;
            pendingDragView = view;
            // The press point is the last raw touch, because this callback gets no MotionEvent.
            pendingDownX = lastTouchX;
            pendingDownY = lastTouchY;
        }
        // Returning true consumes the long press, so no click follows it.
        return true;
    }

    /**
     * Watches the touches after a long press in the drawer: when the finger moves on, the drawer
     * shuts and the app is dragged on the home screen (DragController).
     */
    private void trackDrawerDrag(MotionEvent ev) {
        lastTouchX = ev.getRawX();
        lastTouchY = ev.getRawY();
        if (pendingDragItem == null) return;
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            // Four times the system touch slop; for example a 24 px slop needs a move of more than
            // 96 px on one axis.
            float slop = 4 * android.view.ViewConfiguration.get(this).getScaledTouchSlop();
            if (Math.abs(lastTouchX - pendingDownX) > slop || Math.abs(lastTouchY - pendingDownY) > slop) {
                DrawerItem item = pendingDragItem;
                View view = pendingDragView;
                // Cleared before the drag starts so later moves do not start it again. The grip
                // offset is the press point minus the view's screen position: a press at (300,
                // 900) on an icon at (260, 850) holds it at (40, 50).
                pendingDragItem = null;
                pendingDragView = null;
                // The copy is drawn before the drawer moves off; the finger keeps the point it pressed.
                dragController.startDrag(item, view, pendingDownX - pendingDragAt[0], pendingDownY - pendingDragAt[1]);
                closeDrawerFolder();
                // The drawer is closed only after the drag has its copy of the view.
                drawerSnap.close(false);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Lifting or cancelling before the finger moves far enough leaves just the selection.
            pendingDragItem = null;
            pendingDragView = null;
        }
    }

    // drawer folders

    /** The apps and folders of a drawer folder, by name. */
    private List<DrawerItem> folderContents(String folderId) {
        List<DrawerItem> items = new ArrayList<>();
        // Columns 1 and 2 are package and class; a row whose entry is not in appItems is skipped.
        Cursor c = LauncherState.database.rawQuery("SELECT * FROM folderapps WHERE id=?", new String[]{folderId});
        while (c.moveToNext()) {
            String pname = c.getString(1);
            String cname = c.getString(2);
            for (DrawerItem item : LauncherState.appItems) {
                // The first entry with the same package and class is taken.
                if (item.packageName.equals(pname) && item.className.equals(cname)) {
                    items.add(item);
                    break;
                }
            }
        }
        c.close();
        sortByName(items);
        return items;
    }

    private void openDrawerFolder(DrawerItem folder) {
        // Only one drawer folder dialog is open at a time.
        closeDrawerFolder();
        GridView grid = new GridView(this);
        grid.setNumColumns(LauncherState.prefs.getInt("FOLDERCLNNO", 3));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setBackgroundColor(LauncherState.prefs.getInt("FOLDERBACKCLR", Color.WHITE));
        DrawerAdapter adapter = new DrawerAdapter(folderContents(folder.packageName)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // Sizes are set only on newly inflated views; recycled views already have them.
                if (convertView == null) applyItemSizes(view, "FOLDER", Color.BLACK);
                return view;
            }
        };
        // The folder's adapter joins drawerAdapters so that selection and badge changes redraw it
        // as well.
        drawerAdapters.add(adapter);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new ItemClickListener());
        // Long presses here report the source "folder"; onItemLongClicked handles them like drawer
        // ones.
        grid.setOnItemLongClickListener(new ItemLongClickListener("folder"));
        folderDialog = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(nameOf(folder))
                .setView(grid)
                .create();
        folderDialog.show();
    }

    /**
     * Icon and label of a list_item at the sizes SizeSettings saves for type ("FOLDER", "GES"):
     * IMGHEIGHT and TXTSIZE in px, 0 where IMGVISIBLE or TXTVISIBLE is off, label in TXTCLR.
     */
    public static void applyItemSizes(View item, String type, int textColour) {
        ViewGroup.LayoutParams lp = item.findViewById(R.id.item_app_icon_count_holder).getLayoutParams();
        // Example: type "FOLDER" reads FOLDERIMGVISIBLE and FOLDERIMGHEIGHT, and a hidden icon
        // gets a 0 by 0 holder.
        lp.width = lp.height = LauncherState.prefs.getBoolean(type + "IMGVISIBLE", true) ? LauncherState.prefs.getInt(type + "IMGHEIGHT", 50) : 0;
        TextView label = item.findViewById(R.id.item_app_label);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, LauncherState.prefs.getBoolean(type + "TXTVISIBLE", true) ? LauncherState.prefs.getInt(type + "TXTSIZE", 10) : 0);
        label.setTextColor(LauncherState.prefs.getInt(type + "TXTCLR", textColour));
    }

    private void closeDrawerFolder() {
        if (folderDialog != null) {
            folderDialog.dismiss();
            folderDialog = null;
        }
    }

    /** The open drawer folder's dialog, or null. */
    androidx.appcompat.app.AlertDialog getFolderDialog() {
        return folderDialog;
    }

    // the selection bar

    private void setupSelectionBar() {
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                // Any other id means edit, the fifth and last button.
                if (id == R.id.dragop_folder) makeFolderOfSelection();
                else if (id == R.id.dragop_hide) hideSelection();
                else if (id == R.id.dragop_uninstall) uninstallSelection();
                else if (id == R.id.dragop_info) showInfoOfSelection();
                else editSelection();
            }
        };
        for (int id : new int[]{R.id.dragop_folder, R.id.dragop_hide, R.id.dragop_uninstall, R.id.dragop_info, R.id.dragop_edit}) {
            findViewById(id).setOnClickListener(click);
        }
    }

    private void toggleSelected(DrawerItem item) {
        item.checked = !item.checked;
        // checked and membership change together, which keeps selectedItems equal to the checked
        // entries.
        if (item.checked) selectedItems.add(item);
        else selectedItems.remove(item);
        updateSelectionBar();
        // Redraws all drawer adapters so the highlight follows the change.
        notifyDrawerChanged();
    }

    private void clearSelection() {
        for (DrawerItem item : selectedItems) item.checked = false;
        selectedItems.clear();
        updateSelectionBar();
        notifyDrawerChanged();
    }

    private void updateSelectionBar() {
        if (dragop == null) return;
        dragop.setVisibility(selectedItems.isEmpty() ? View.GONE : View.VISIBLE);
        dragopCount.setText(getString(R.string.dragop_selected, selectedItems.size()));
        // Info needs exactly one app; edit also accepts a single folder.
        boolean oneApp = selectedItems.size() == 1 && !FOLDER.equals(selectedItems.get(0).className);
        findViewById(R.id.dragop_info).setEnabled(oneApp);
        findViewById(R.id.dragop_edit).setEnabled(selectedItems.size() == 1);
    }

    private List<DrawerItem> selectedApps() {
        List<DrawerItem> apps = new ArrayList<>();
        for (DrawerItem item : selectedItems) {
            // Folders are left out because uninstall and app info apply to packages.
            if (!FOLDER.equals(item.className)) apps.add(item);
        }
        return apps;
    }

    /** A new drawer folder (folder and folderapps rows) holding the selected apps and folders. */
    private void makeFolderOfSelection() {
        // The new id is MAX(id) + 1, or 1 when the table is empty and MAX gives a null row.
        // Example: folders 1 and 4 give id 5.
        int id = 1;
        Cursor c = LauncherState.database.rawQuery("SELECT MAX(id) FROM folder", null);
        if (c.moveToFirst() && !c.isNull(0)) id = c.getInt(0) + 1;
        c.close();
        // The folder is named with the default folder string.
        LauncherState.database.execSQL("INSERT INTO folder VALUES(?,?);", new Object[]{id, getString(R.string.folder)});
        for (DrawerItem item : selectedItems) {
            // A selected folder is stored as a member too, which nests it in the new folder.
            LauncherState.database.execSQL("INSERT INTO folderapps VALUES(?,?,?);", new Object[]{id, item.packageName, item.className});
        }
        clearSelection();
        // refreshFolders reloads the folder entries and rebuilds the drawer, so the members leave
        // the top level.
        refreshFolders();
    }

    /** Hidden hides the batch in LauncherState.itemsToHide when started with TOHIDE. */
    private void hideSelection() {
        // Copied before clearSelection empties the list.
        LauncherState.itemsToHide = new ArrayList<>(selectedItems);
        clearSelection();
        startActivity(new Intent(this, Hidden.class).putExtra("TOHIDE", true));
    }

    private void uninstallSelection() {
        List<DrawerItem> apps = selectedApps();
        // The selection ends before the system dialogs open; one uninstall dialog is started per
        // app.
        clearSelection();
        for (DrawerItem app : apps) {
            startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + app.packageName)));
        }
    }

    private void showInfoOfSelection() {
        List<DrawerItem> apps = selectedApps();
        if (apps.size() != 1) return;
        clearSelection();
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + apps.get(0).packageName)));
    }

    /** IconEdit edits the icon and label of the one selected entry. */
    private void editSelection() {
        if (selectedItems.size() != 1) return;
        DrawerItem item = selectedItems.get(0);
        clearSelection();
        startActivity(new Intent(this, IconEdit.class)
                .putExtra("packageName", item.packageName)
                .putExtra("className", item.className)
                .putExtra("from", "DRAWER"));
    }

    // badges

    /** Stores the package's unread count and shows it in the drawer, on home and in the dock. */
    void showUnreadCount(String packageName, int count) {
        // Every entry of the package gets the count, since one package can list several
        // activities.
        for (DrawerItem item : LauncherState.appItems) {
            if (packageName.equals(item.packageName)) item.count = count;
        }
        // Then each folder's badge becomes the sum over its direct member apps, e.g. 3 and 2
        // unread give 5; nested folders add nothing.
        for (DrawerItem item : LauncherState.appItems) {
            if (FOLDER.equals(item.className)) {
                int sum = 0;
                for (DrawerItem app : folderContents(item.packageName)) {
                    if (!FOLDER.equals(app.className)) sum += app.count;
                }
                item.count = sum;
            }
        }
        notifyDrawerChanged();
        updateHomeBadges();
    }

    /** The badges of the apps on the home pages and the dock. */
    private void updateHomeBadges() {
        // The dock is handled like the pages; only direct children whose tag is a DragItem are
        // looked at.
        List<ViewGroup> layouts = new ArrayList<ViewGroup>(homePages);
        if (dockLayout != null) layouts.add(dockLayout);
        for (ViewGroup layout : layouts) {
            for (int i = 0; i < layout.getChildCount(); i++) {
                View child = layout.getChildAt(i);
                if (child.getTag() instanceof DragItem) {
                    DragItem item = (DragItem) child.getTag();
                    // Widgets (class starting with "!") and items without package or class get no
                    // badge. The count is read from UnreadCountPrefs, not from a DrawerItem.
                    if (item.packageName != null && item.className != null && !item.className.startsWith("!")) {
                        showBadge(child, item.packageName, UnreadCountPrefs.getUnreadCount(item.packageName));
                    }
                }
            }
        }
    }

    /** Icon and label of one drawer entry from list_item, with its unread badge. */
    private View bindItemView(DrawerItem item, View convertView, ViewGroup parent) {
        View view = convertView;
        // Sizes and colours are set on inflation only; recycled views keep them and get icon,
        // name, highlight and badge each time.
        if (view == null) {
            view = LayoutInflater.from(this).inflate(R.layout.list_item, parent, false);
            int iconSize = LauncherState.prefs.getInt("IMGHEIGHT", 50);
            ViewGroup.LayoutParams lp = view.findViewById(R.id.item_app_icon_count_holder).getLayoutParams();
            lp.width = iconSize;
            lp.height = iconSize;
            TextView label = view.findViewById(R.id.item_app_label);
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, LauncherState.prefs.getInt("TXTSIZE", 10));
            label.setTextColor(LauncherState.prefs.getInt("TXTCLR", Color.BLACK));
        }
        ((ImageView) view.findViewById(R.id.item_app_icon)).setImageDrawable(item.icon);
        ((TextView) view.findViewById(R.id.item_app_label)).setText(nameOf(item));
        // Checked entries get a translucent highlight and others a clear background, since a
        // recycled view may still carry the old one.
        view.setBackgroundColor(item.checked ? 0x60FF8000 : Color.TRANSPARENT);
        showBadge(view, item.packageName, item.count);
        return view;
    }

    /** Shows count on the item's badge unless counting is off for the package. */
    static void showBadge(View itemView, String name, int count) {
        TextView badge = itemView.findViewById(R.id.item_app_count);
        // Views without a badge TextView are left unchanged.
        if (badge == null) return;
        // UNREADCOUNT_ plus the package defaults to true, so badges show until turned off per
        // package; a count of 0 or less hides the badge.
        if (count > 0 && LauncherState.prefs.getBoolean("UNREADCOUNT_" + name, true)) {
            badge.setText(String.valueOf(count));
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    private class DrawerAdapter extends BaseAdapter {
        /**
         * Holds the list it is given, not a copy, so the full grid's adapter follows
         * buildDrawerItems' in-place changes to drawerItems.
         */
        private final List<DrawerItem> items;

        DrawerAdapter(List<DrawerItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public DrawerItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return bindItemView(items.get(position), convertView, parent);
        }
    }

    // receivers: badges, package changes, screen on

    /** Creates the process-wide receivers once and registers them (ReceiverRegistrar). */
    private void setupReceivers() {
        // The receivers are created once per process, and a recreated activity reuses them; the
        // same PackageChangeReceiver class serves both package events and external apps.
        if (LauncherState.badgeCountReceiver == null) {
            LauncherState.badgeCountReceiver = new BadgeCountReceiver();
            LauncherState.packageReceiver = new PackageChangeReceiver();
            LauncherState.externalAppsReceiver = new PackageChangeReceiver();
            LauncherState.screenOnReceiver = new ScreenOnReceiver();
        }
        // Registered through the application context rather than this activity.
        ReceiverRegistrar.registerReceivers(getApplication());
    }

    /**
     * Unread counts: NotificationListener's posted (+1) and removed (-1) broadcasts, and the
     * BADGE_COUNT_UPDATE broadcast of other apps, which carries the count itself.
     */
    static class BadgeCountReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // May run with no activity alive, so prefs are set up from the application context
            // first.
            if (LauncherState.prefs == null) LauncherState.initPreferences(context.getApplicationContext());
            String packageName;
            int count;
            if ("g.app.gl.al.NOTIFICATION_COUNT".equals(intent.getAction())) {
                packageName = intent.getStringExtra("package");
                if (packageName == null) return;
                // Example: a stored 2 becomes 3 on a posted notification and 1 on a removed one; a
                // removal does not go below 0.
                count = UnreadCountPrefs.getUnreadCount(packageName) + 1;
            } else if ("g.app.gl.al.NOTIFICATION_COUNT_REMOVED".equals(intent.getAction())) {
                packageName = intent.getStringExtra("package");
                if (packageName == null) return;
                count = Math.max(0, UnreadCountPrefs.getUnreadCount(packageName) - 1);
            } else {
                packageName = intent.getStringExtra("badge_count_package_name");
                if (packageName == null) return;
                // The third-party broadcast sets the count directly, with negative values clamped
                // to 0.
                count = Math.max(0, intent.getIntExtra("badge_count", 0));
            }
            UnreadCountPrefs.setUnreadCount(packageName, count);
            // The count is stored even with no home running, and updateHomeBadges reads it from
            // the store later.
            if (current != null) current.showUnreadCount(packageName, count);
        }
    }

    /** An app installed, changed or removed (or on storage that came or went): apps load again. */
    static class PackageChangeReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(intent.getAction()) && intent.getData() != null
                    && LauncherState.prefs != null) {
                // A fully removed package loses its per-package badge prefs; the scheme-specific
                // part of package:name is the package name.
                UnreadCountPrefs.clearPackagePrefs(intent.getData().getSchemeSpecificPart());
            }
            if (LauncherState.homeCallbacks != null) {
                LauncherState.homeCallbacks.reloadApps();
                LauncherState.homeCallbacks.refresh();
            }
            // An open hidden-apps list shows the change too (e.g. an app uninstalled from it).
            Hidden.refreshHidden();
        }
    }

    /** The screen came on: calendar icons show today's date, in the drawer, on home and in the dock. */
    static class ScreenOnReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (current == null) return;
            app.icons.IconLoader loader = new app.icons.IconLoader(context);
            boolean changed = false;
            for (DrawerItem item : LauncherState.allItems) {
                // Every item is updated; |= keeps changed true once any icon changed, so refresh
                // runs at most once.
                changed |= loader.updateAppIcon(item, false);
            }
            if (changed) current.refresh();
        }
    }

    // ------------------------------------------------------------------ static members others call

    /** The loaded app with this package and class (hidden ones included), or null. */
    public static DrawerItem findAppItem(String packageName, String className) {
        // Visible apps are searched first, then hidden ones; the first exact package and class
        // match wins.
        for (DrawerItem item : LauncherState.appItems) {
            if (item.packageName.equals(packageName) && item.className.equals(className)) return item;
        }
        for (DrawerItem item : LauncherState.hiddenItems) {
            if (item.packageName.equals(packageName) && item.className.equals(className)) return item;
        }
        return null;
    }

    /**
     * A copy of the loaded app for a home or dock item, so the item can change its icon; an app
     * whose class is gone is matched by its package. Null when the package is not loaded.
     */
    public static DrawerItem copyAppItem(String packageName, String className) {
        DrawerItem found = findAppItem(packageName, className);
        // Fallback for a home item whose activity changed: the first entry of the same package,
        // visible entries before hidden ones.
        if (found == null) {
            for (DrawerItem item : LauncherState.appItems) {
                if (item.packageName.equals(packageName)) {
                    found = item;
                    break;
                }
            }
        }
        if (found == null) {
            for (DrawerItem item : LauncherState.hiddenItems) {
                if (item.packageName.equals(packageName)) {
                    found = item;
                    break;
                }
            }
        }
        if (found == null) return null;
        // Fields are copied one by one, so the drawable and byte array references are shared; only
        // reassigning a field of the copy leaves the drawer entry unchanged.
        DrawerItem copy = new DrawerItem();
        copy.id = found.id;
        copy.packageName = found.packageName;
        copy.className = found.className;
        copy.displayName = found.displayName;
        // label takes the display name when there is one, while the drawer entry keeps both.
        copy.label = found.displayName != null ? found.displayName : found.label;
        copy.icon = found.icon;
        copy.activeIcon = found.activeIcon;
        copy.iconBytes = found.iconBytes;
        copy.hidden = found.hidden;
        copy.hasWidgets = found.hasWidgets;
        copy.hasShortcuts = found.hasShortcuts;
        copy.count = found.count;
        copy.calendarIcons = found.calendarIcons;
        copy.calendarDay = found.calendarDay;
        return copy;
    }

    /** True when the package is one of the hidden apps. */
    public static boolean isHiddenPackage(String packageName) {
        for (DrawerItem item : LauncherState.hiddenItems) {
            if (item.packageName.equals(packageName)) return true;
        }
        return false;
    }

    /** Gives the item the icon pack's icon when an icon pack is on. */
    public static void applyIconPack(DrawerItem item) {
        if (LauncherState.prefs.getBoolean("ICONPACK", false) && LauncherState.iconPack != null) {
            LauncherState.iconPack.applyIconPack(item, true);
        }
    }

    public static void setTouchDown(boolean down) {
    }

    /**
     * A widget is being touched; when it is let go the home pages turn again.
     */
    public static void setGridTouched(boolean touched) {
        // Only a release acts here; lockHomeScreen turns paging off.
        if (!touched && current != null && current.homePager != null) {
            current.homePager.setPagingEnabled(true);
        }
    }

    /** A widget under the finger scrolls: the home pages do not turn until it is let go. */
    public static void lockHomeScreen() {
        if (current != null && current.homePager != null) {
            current.homePager.setPagingEnabled(false);
        }
    }

    /** Drops every drawn gesture that opens the given folder (Hidden drops its swipe actions). */
    public static void removeGesturesContaining(Context context, String name) {
        GestureLibrary library = GestureLibraries.fromFile(context.getFilesDir() + AppPaths.homeDir);
        // When the file cannot be loaded, nothing is removed or saved.
        if (!library.load()) return;
        // " /OnApp?!/ " + id + "[!na]" and the search form's " / " + id + "[!na]"
        for (String entry : new ArrayList<>(library.getGestureEntries())) {
            // Iterates over a copy because removeEntry changes the entry set. With name 3, both "
            // /OnApp?!/ 3[!na]..." and "mail / 3[!na]..." match.
            if (entry.contains("/ " + name + "[!na]")) library.removeEntry(entry);
        }
        library.save();
        // The running home reloads the library so the removed gestures stop matching.
        if (current != null) current.loadHomeGestures();
    }

    /**
     * Generates drawn gestures from the swipes kept in SwipeDB (its one caller passes no db):
     * each one-finger swipe set to an action becomes a stroke in its direction, named in the form
     * GestureHomeList documents, unless files/geshome already has that name.
     */
    public static void migrateLegacyGestures(Context context, SQLiteDatabase db) {
        // The table is made sure of, so an empty database gives no rows instead of an error.
        SQLiteDatabase swipeDb = context.openOrCreateDatabase("SwipeDB", MODE_PRIVATE, null);
        swipeDb.execSQL("CREATE TABLE IF NOT EXISTS swipe(type VARCHAR,pname VARCHAR,intent VARCHAR);");
        GestureLibrary library = GestureLibraries.fromFile(context.getFilesDir() + AppPaths.homeDir);
        library.load();
        List<String> types = Arrays.asList("swipeup", "swipedown", "swipeleft", "swiperight");
        // start x, y and end x, y of each swipe's stroke (y grows downwards)
        int[][] strokes = {{50, 100, 50, 0}, {50, 0, 50, 100}, {100, 50, 0, 50}, {0, 50, 100, 50}};
        Cursor c = swipeDb.rawQuery("SELECT * FROM swipe", null);
        while (c.moveToNext()) {
            // Types other than the four swipes, such as "doubletap", are skipped; i also picks the
            // stroke row.
            int i = types.indexOf(c.getString(0));
            if (i < 0) continue;
            // The pref named after the swipe type gives the label, "None" when it is unset.
            String label = LauncherState.prefs.getString(types.get(i), "None");
            String packageName = c.getString(1), target = c.getString(2);
            // Example: package p with target "!sh!!abc" gives "/OnShortcut?!L[!na]p[!cln]+abc" and
            // "!sh!" plus a URI gives the URI after [!cln]. A target of package g.app.gl.al gets
            // "/OnAUG?!/", any other " /OnApp?!/ "; runGesture reads these forms back.
            String name = target.startsWith("!sh!")
                    ? "/OnShortcut?!" + label + "[!na]" + packageName + "[!cln]" + (target.startsWith("!sh!!") ? "+" + target.substring(5) : target.substring(4))
                    : (packageName.equals("g.app.gl.al") ? "/OnAUG?!/" : " /OnApp?!/ ") + packageName + "[!na]" + label + "[!cln]" + target;
            // An entry with the same name is left as it is, so running this again adds no
            // duplicates.
            if (library.getGestures(name) != null) continue;
            ArrayList<GesturePoint> points = new ArrayList<>();
            // Eleven points evenly along the line, 20 ms apart; for swipe up, p = 5 gives (50, 50)
            // at 100 ms.
            for (int p = 0; p <= 10; p++) {
                points.add(new GesturePoint(strokes[i][0] + (strokes[i][2] - strokes[i][0]) * p / 10f,
                        strokes[i][1] + (strokes[i][3] - strokes[i][1]) * p / 10f, p * 20L));
            }
            Gesture gesture = new Gesture();
            gesture.addStroke(new GestureStroke(points));
            library.addGesture(name, gesture);
        }
        c.close();
        swipeDb.close();
        // The library is saved once after all rows.
        library.save();
        if (current != null) current.loadHomeGestures();
    }

    // ------------------------------------------------------------------ DrawerHost

    @Override
    public void reloadApps() {
        loadApps();
        showDrawerItems();
    }

    @Override
    public void refresh() {
        // Rebuilds from stored data: every page, the dock, the badges and the drawer.
        for (HomeGridLayout page : homePages) page.reload();
        dockLayout.reload();
        updateHomeBadges();
        showDrawerItems();
    }

    @Override
    public void refreshHome(boolean gridChanged) {
        // SizeSettings changed the home sizes or grid: the pages are built again.
        loadHomePages();
    }

    @Override
    public void refreshGestures(boolean sizesChanged) {
        // an open search grid is shown again at the sizes SizeSettings saved
        if (searchDialog != null && searchDialog.isShowing()) searchKey(searchedKey);
    }

    @Override
    public void refreshDock(boolean changed) {
        ViewGroup.LayoutParams params = dockLayout.getLayoutParams();
        // The same size formula as in setupHome.
        params.width = LauncherState.prefs.getInt("DOCKITEMSNO", 5) * LauncherState.prefs.getInt("DOCKTXTWIDTH", 70);
        params.height = LauncherState.prefs.getInt("DOCKIMGHEIGHT", 50) + LauncherState.prefs.getInt("DOCKTXTHEIGHT", 20);
        dockLayout.setLayoutParams(params);
        dockLayout.reload();
    }

    @Override
    public void refreshDrawer() {
        buildDrawerItems();
        showDrawerItems();
    }

    @Override
    public void refreshFolders() {
        for (int i = LauncherState.appItems.size() - 1; i >= 0; i--) {
            // Walks backwards so removing by index does not skip the entry that moves into the
            // freed slot.
            if (FOLDER.equals(LauncherState.appItems.get(i).className)) LauncherState.appItems.remove(i);
        }
        loadDrawerFolders();
        refreshDrawer();
    }

    @Override
    public void onGesturesEdited() {
        loadHomeGestures();
    }

    @Override
    public void onGestureRegionChanged() {
        applyGestureRegion();
    }

    @Override
    public void onSettingsChanged(boolean changed) {
        // true: the preference screens (GLsettings) were left, so home and drawer are set up again
        // from the prefs; false: only the dock background (DockBackground) changed.
        if (changed) {
            ThemeUtils.saveDialogColors();
            homeGestureOverlay.setGestureStrokeWidth(LauncherState.prefs.getInt("GESTURESIZE", 6));
            // FOLDERICCLR: the folder base picture is made again, then the folder icons over it.
            new AppInitializer(this);
            // Cleared so that the rebuilt pages compose the home folder entries again.
            LauncherState.homeFolderEntries.clear();
            loadHomePages();
            dockLayout.reload();
            refreshFolders();
        }
        applyDockSettings();
        applyStatusBar();
    }

    /** The status bar shown or hidden (SHOWSTATUS), in the colours the look and feel screen sets. */
    private void applyStatusBar() {
        android.content.SharedPreferences p = LauncherState.prefs;
        if (p.getBoolean("SHOWSTATUS", true)) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // ISINVISNAV makes both bars transparent; otherwise each bar takes its own colour, black
        // by default.
        boolean transparent = p.getBoolean("ISINVISNAV", true);
        getWindow().setStatusBarColor(transparent ? Color.TRANSPARENT : p.getInt("STATUSBARCLR", Color.BLACK));
        getWindow().setNavigationBarColor(transparent ? Color.TRANSPARENT : p.getInt("NAVBARCLR", Color.BLACK));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = getWindow().getDecorView();
            // The light status-bar flag is cleared first and set again only when BLACKSYSTEMDECOR
            // is on, which gives dark status-bar icons.
            int flags = decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decor.setSystemUiVisibility(p.getBoolean("BLACKSYSTEMDECOR", false) ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags);
        }
    }

    /** The dock shown or hidden (DOCK), on the background DockBackground sets. */
    private void applyDockSettings() {
        android.content.SharedPreferences p = LauncherState.prefs;
        dockHost.setVisibility(p.getBoolean("DOCK", true) ? View.VISIBLE : View.GONE);
        int lt = p.getInt("DOCKBKlefttop", 0), rt = p.getInt("DOCKBKrighttop", 0);
        int rb = p.getInt("DOCKBKrightbottom", 0), lb = p.getInt("DOCKBKleftbottom", 0);
        android.graphics.drawable.GradientDrawable shape = new android.graphics.drawable.GradientDrawable();
        // Radii go in x, y pairs clockwise from the top left; e.g. DOCKBKlefttop 20 rounds only
        // that corner, by 20 px both ways.
        shape.setCornerRadii(new float[]{lt, lt, rt, rt, rb, rb, lb, lb});
        shape.setColor(p.getInt("DOCKBKbkclr", 0x11ffffff));
        shape.setStroke(p.getInt("DOCKBKstrokesize", 0), p.getInt("DOCKBKstrokeclr", 0x11ffffff));
        // 5 dp in px, e.g. 15 px at density 3, applied only on the sides whose DOCKBKm flag is on.
        int m = (int) (5 * getResources().getDisplayMetrics().density);
        dockHost.setBackground(new android.graphics.drawable.InsetDrawable(shape, p.getBoolean("DOCKBKmleft", false) ? m : 0,
                p.getBoolean("DOCKBKmtop", false) ? m : 0, p.getBoolean("DOCKBKmright", false) ? m : 0,
                p.getBoolean("DOCKBKmbottom", false) ? m : 0));
    }

    @Override
    public void onHomePagesEdited(boolean changed) {
        // The pages editor changed the pages: they are built again.
        if (changed) loadHomePages();
    }

    @Override
    public void onDragItem(DragItem item) {
        // The item was placed in drag_drop_table; a page added for it means the pages are rebuilt.
        for (HomeGridLayout page : homePages) {
            // Matched by the page id in the tag, not by list index; an item whose page has no grid
            // yet rebuilds all pages.
            if ((Integer) page.getTag() == item.pageId) {
                page.addItem(item);
                return;
            }
        }
        loadHomePages();
    }

    @Override
    public void applyIconData(int id, byte[] icon, String label) {
        // IconEdit and WallpaperSet stored the item's icon and label in drag_drop_table.
        for (HomeGridLayout page : homePages) page.reload();
        // The dock is reloaded too, since an edited item may sit there.
        dockLayout.reload();
    }

    @Override
    public void updateDrawerItem(String packageName, String className, Drawable icon, String label) {
        // IconEdit's drawer path: the edited entry shows its new icon and label.
        for (DrawerItem item : LauncherState.appItems) {
            if (item.packageName.equals(packageName) && item.className.equals(className)) {
                item.icon = icon;
                // The label "[!]" leaves displayName unchanged; only the icon is replaced then.
                if (label != null && !label.equals("[!]")) item.displayName = label;
            }
        }
        refreshDrawer();
    }

    @Override
    public void closeFolder() {
        if (dragController != null) dragController.closeFolder();
    }

    // ------------------------------------------------------------------ DragListener

    /** A widget shown as "Cannot load widget": its id is bound to its provider again and shown. */
    @Override
    public void onWidgetClick(DragItem widget) {
        // substring(1) drops the "!" that marks a widget's class, e.g. "!Provider" gives
        // "Provider".
        ComponentName provider = new ComponentName(widget.packageName, widget.className.substring(1));
        // When silent binding is allowed, refresh shows the widget at once; otherwise the system
        // asks the user and onActivityResult refreshes on success.
        if (AppWidgetManager.getInstance(this).bindAppWidgetIdIfAllowed(widget.widgetId, provider)) {
            refresh();
        } else {
            startActivityForResult(new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget.widgetId)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, provider), REQUEST_REBIND_WIDGET);
        }
    }

    /**
     * With HOMELOCKED on, setDraggedItem(null) drops the item the long press picked, so nothing
     * moves; otherwise the drag starts from the pressed view.
     */
    @Override
    public void onHomeItemLongClick(View view, boolean hidden) {
        // The home's own long press may have opened the menu first: the item's drag wins.
        closeHomeMenu();
        // Lock home (HOMELOCKED): nothing on the home pages or the dock is dragged.
        if (LauncherState.prefs.getBoolean("HOMELOCKED", false)) dragController.setDraggedItem(null);
        else dragController.startDrag(view);
    }

    /** A tap on an app of a home page or the dock starts it. */
    @Override
    public void onHomeItemClick(DragItem item) {
        if (item == null || item.className == null) return;
        if (item.className.equals(FOLDER)) {
            dragController.openFolder(item);
            return;
        }
        // Shortcuts on home have "+" (an intent URI) or "++" (a pinned id) before the class;
        // runAction expects "!sh!" or "!sh!!" before the stored intentUri.
        if (item.className.startsWith("+")) {
            runAction(item.packageName, (item.className.startsWith("++") ? "!sh!!" : "!sh!") + item.intentUri);
            return;
        }
        // A class starting with "!" is a widget, and a tap on it starts nothing here.
        if (!item.className.startsWith("!")) {
            launchApp(item.packageName, item.className);
        }
    }

    @Override
    public boolean isPageFull(int pageIndex) {
        // findSlot returns a negative value when the page has no free cell.
        return dragController.findSlot(pageIndex) < 0;
    }

    @Override
    public void onItemSwap(DragItem item, DragItem other, int pageIndex) {
        dragController.swapItems(item, other, pageIndex);
    }

    @Override
    public void onItemDrop(DragItem droppedItem, boolean prevRemoved, boolean uninstallApp, boolean uninstallHidden) {
        // prevRemoved deletes the dropped item's record; either uninstall flag opens the system
        // uninstall dialog for its package.
        if (prevRemoved) dragController.deleteItem(droppedItem);
        if (uninstallApp || uninstallHidden) {
            startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + droppedItem.packageName)));
        }
    }

    @Override
    public void onItemMoved(boolean dropAfter, DragItem droppedItem, boolean resize, int pageIndex) {
        if (dropAfter && pageIndex >= 0) pageIndicator.setCurrentPage(pageIndex);
        // A widget dropped on a page (index 0 or more) offers resizing and padding at once.
        if (dropAfter && pageIndex >= 0 && droppedItem.className.startsWith("!")) showWidgetActions(droppedItem);
    }

    @Override
    public int findSlot(int pageIndex, boolean notify) {
        int slot = dragController.findSlot(pageIndex);
        // The toast is shown only when the caller asks for it.
        if (slot < 0 && notify) Toast.makeText(this, R.string.drag_page_full, Toast.LENGTH_SHORT).show();
        return slot;
    }

    // ------------------------------------------------------------------ widgets and shortcuts

    private static final int REQUEST_BIND_WIDGET = 201, REQUEST_CONFIGURE_WIDGET = 202, REQUEST_CREATE_SHORTCUT = 203, REQUEST_REBIND_WIDGET = 204;
    /**
     * Non-null while the picker is shown; closeWidgetLayers reads it to know whether back has a
     * picker to close.
     */
    private WidgetPickerDialog widgetPicker;
    /**
     * The widget being added, from binding through configuration to placing; null when none is
     * pending.
     */
    private DragItem pendingWidget;
    /**
     * The frame that WidgetResizer added to homeHolder; non-null while a widget is being resized.
     */
    private View widgetResizeFrame;

    /** The home menu's widgets entry: packages with widgets or shortcuts over the home screen. */
    private void openWidgetPicker() {
        closeHomeMenu();
        widgetPicker = new WidgetPickerDialog(this, homeHolder, this,
                AnimationUtils.loadAnimation(this, R.anim.fade_in), AnimationUtils.loadAnimation(this, R.anim.fade_out));
    }

    /** Back closes the resize frame, then the picker's top grid; false when neither is open. */
    private boolean closeWidgetLayers() {
        if (widgetResizeFrame != null) {
            homeHolder.removeView(widgetResizeFrame);
            widgetResizeFrame = null;
            // Clearing the controller's dragged item ends the resize.
            dragController.setDraggedItem(null);
            return true;
        }
        if (widgetPicker == null) return false;
        // The picker is forgotten once its last preview layer has been removed.
        if (widgetPicker.removeTopPreview()) widgetPicker = null;
        return true;
    }

    /** A widget long-pressed in the picker is bound and placed; a shortcut's app makes the shortcut. */
    @Override
    public void onWidgetLongClick(AppEntry entry, View longPressedView) {
        widgetPicker.removeAllPreviews();
        widgetPicker = null;
        // A shortcut entry starts the app's create-shortcut activity, whose result reaches
        // placeShortcut.
        if (!entry.isWidget) {
            startActivityForResult(new Intent(Intent.ACTION_CREATE_SHORTCUT).setComponent(entry.component), REQUEST_CREATE_SHORTCUT);
            return;
        }
        pendingWidget = new DragItem();
        pendingWidget.packageName = entry.component.getPackageName();
        pendingWidget.className = "!" + entry.component.getClassName();
        pendingWidget.label = entry.label;
        // The span is clamped to the grid: a 5 by 2 widget on a 4-column grid becomes 4 by 2.
        pendingWidget.spanX = Math.min(entry.spanX, LauncherState.prefs.getInt("HOMECOLUMNNO", 4));
        pendingWidget.spanY = Math.min(entry.spanY, LauncherState.prefs.getInt("HOMEROWNO", 5));
        // A new id from the host; the paths that fail to place the widget delete it again.
        pendingWidget.widgetId = LauncherState.widgetHost.allocateAppWidgetId();
        // Binds without a prompt when allowed; otherwise the system bind dialog answers in
        // onActivityResult.
        if (AppWidgetManager.getInstance(this).bindAppWidgetIdIfAllowed(pendingWidget.widgetId, entry.component)) {
            configureWidget();
        } else {
            startActivityForResult(new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, pendingWidget.widgetId)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, entry.component), REQUEST_BIND_WIDGET);
        }
    }

    /** The provider's configure activity first when it has one, else the widget is placed. */
    private void configureWidget() {
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(this).getAppWidgetInfo(pendingWidget.widgetId);
        // Only a provider that names a configure activity is sent there first.
        if (info != null && info.configure != null) {
            startActivityForResult(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(info.configure)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, pendingWidget.widgetId), REQUEST_CONFIGURE_WIDGET);
        } else {
            placeWidget();
        }
    }

    /** Saves the widget at the first free span of the current page and shows it there. */
    private void placeWidget() {
        // Scans rows top to bottom and each row left to right, taking the first cell where the
        // whole span fits.
        int page = dragController.getCurrentPage();
        DragItem w = pendingWidget;
        pendingWidget = null;
        for (int y = 0; y < LauncherState.prefs.getInt("HOMEROWNO", 5); y++) {
            for (int x = 0; x < LauncherState.prefs.getInt("HOMECOLUMNNO", 4); x++) {
                if (dragController.canDropAt(page, x, y, w.spanX, w.spanY)) {
                    // The cell, home and last positions all start at the cell found.
                    w.cellX = w.homeX = w.lastX = x;
                    w.cellY = w.homeY = w.lastY = y;
                    w.pageId = (Integer) homePages.get(page).getTag();
                    DragDropDatabase.saveItem(w);
                    homePages.get(page).addItem(w);
                    return;
                }
            }
        }
        // On a full page the id goes back to the host and a toast tells the user.
        LauncherState.widgetHost.deleteAppWidgetId(w.widgetId);
        Toast.makeText(this, R.string.drag_page_full, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CREATE_SHORTCUT && resultCode == RESULT_OK && data != null) {
            placeShortcut(data);
        } else if (requestCode == REQUEST_REBIND_WIDGET && resultCode == RESULT_OK) {
            refresh();
        } else if ((requestCode == REQUEST_BIND_WIDGET || requestCode == REQUEST_CONFIGURE_WIDGET) && pendingWidget != null) {
            if (resultCode != RESULT_OK) {
                LauncherState.widgetHost.deleteAppWidgetId(pendingWidget.widgetId);
                pendingWidget = null;
            } else if (requestCode == REQUEST_BIND_WIDGET) {
                configureWidget();
            } else {
                placeWidget();
            }
        }
    }

    /** A made shortcut: a pinned one is placed like a pin request, the legacy extras like INSTALL_SHORTCUT. */
    private void placeShortcut(Intent data) {
        // Before Oreo, or when the result holds no pinned shortcut, the legacy extras go to
        // AddToHomeShortcutListener as an INSTALL_SHORTCUT broadcast would.
        DragItem item = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new PinShortcutHelper(this).populateItem(new DragItem(), data) : null;
        if (item == null) {
            new AddToHomeShortcutListener().onReceive(this, data.setAction("com.android.launcher.action.INSTALL_SHORTCUT"));
            return;
        }
        // "++" marks a pinned shortcut; onHomeItemClick turns it into a "!sh!!" target for
        // runAction.
        item.className = "++" + item.intentUri;
        item.spanX = item.spanY = 1;
        // placeItem returning null means the shortcut could not be placed; otherwise it is shown
        // through onDragItem.
        if (new DragDropDatabase(this).placeItem(item) == null) {
            Toast.makeText(this, R.string.cant_add_shortcut, Toast.LENGTH_SHORT).show();
        } else {
            onDragItem(item);
        }
    }

    /** A widget dropped on a page offers resizing and its padding toggle. */
    private void showWidgetActions(final DragItem widget) {
        PopupMenu menu = new PopupMenu(this, widget.view);
        menu.getMenu().add(0, 1, 0, R.string.resize_widget);
        menu.getMenu().add(0, 2, 0, R.string.toggle_widget_padding);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // The page is read when an entry is picked, from the controller's current page.
                HomeGridLayout page = homePages.get(dragController.getCurrentPage());
                if (menuItem.getItemId() == 2) {
                    page.toggleWidgetPadding(widget);
                    return true;
                }
                // Cell height is icon height plus text height, e.g. 50 + 20 = 70 px; the top
                // offset is the pager's top plus the page's top.
                int cellHeight = LauncherState.prefs.getInt("HOMEIMGHEIGHT", 50) + LauncherState.prefs.getInt("HOMETXTHEIGHT", 20);
                new WidgetResizer(HomeActivity.this, homeHolder, widget, dragController, LauncherState.prefs.getInt("HOMETXTWIDTH", 70),
                        cellHeight, LauncherState.prefs.getInt("HOMEROWNO", 5), LauncherState.prefs.getInt("HOMECOLUMNNO", 4), homePager.getTop() + page.getTop());
                // The resizer adds its frame last; a tap beside the handles ends resizing.
                widgetResizeFrame = homeHolder.getChildAt(homeHolder.getChildCount() - 1);
                // A tap on the frame outside its handles closes it through closeWidgetLayers.
                widgetResizeFrame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeWidgetLayers();
                    }
                });
                return true;
            }
        });
        menu.show();
    }

    // ------------------------------------------------------------------ home menu and pages editor

    private View homeMenu;
    private HomeScreenController homeScreens;
    private RelativeLayout homeScreensHost;

    /** The panel a long press on empty home space opens: the user's picture and the screens. */
    private void openHomeMenu() {
        // At most one menu at a time, and none while a drag is running.
        if (homeMenu != null || dragController.isDragging()) return;
        homeMenu = LayoutInflater.from(this).inflate(R.layout.home_menu, rootView, false);
        ((UserImageView) homeMenu.findViewById(R.id.home_menu_user)).setListener(this);
        ((UserImageView) homeMenu.findViewById(R.id.home_menu_user)).showUser(isOwner());
        // A tap on the panel itself closes it.
        homeMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeHomeMenu();
            }
        });
        homeMenu.findViewById(R.id.home_menu_widgets).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWidgetPicker();
            }
        });
        homeMenu.findViewById(R.id.home_menu_pages).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHomePages();
            }
        });
        homeMenu.findViewById(R.id.home_menu_wallpaper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeHomeMenu();
                startActivity(new Intent(HomeActivity.this, WallpaperSet.class));
            }
        });
        homeMenu.findViewById(R.id.home_menu_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeHomeMenu();
                startActivity(new Intent(HomeActivity.this, SettingsActivity.class));
            }
        });
        // Added on top of the root's children; closeHomeMenu removes this same view.
        rootView.addView(homeMenu);
    }

    private void closeHomeMenu() {
        if (homeMenu == null) return;
        rootView.removeView(homeMenu);
        homeMenu = null;
    }

    /** The home pages editor (HomeScreenController) over the home screen, a thumbnail a page. */
    private void openHomePages() {
        closeHomeMenu();
        List<HomeScreenPage> pages = new ArrayList<>();
        int main = LauncherState.prefs.getInt("MAINHOMEPAGE", 0);
        for (int i = 0; i < homePages.size(); i++) {
            HomeGridLayout page = homePages.get(i);
            HomeScreenPage thumb = new HomeScreenPage();
            thumb.setPageId((Integer) page.getTag());
            // The page at the MAINHOMEPAGE index is marked as the main one.
            thumb.isMain = i == main;
            // A page that has not been laid out yet (size 0) gets no thumbnail bitmap.
            if (page.getWidth() > 0 && page.getHeight() > 0) {
                Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                page.draw(new Canvas(bitmap));
                thumb.setBitmap(bitmap);
            }
            pages.add(thumb);
        }
        homeScreensHost = new RelativeLayout(this);
        // A full-screen host over the root holds the editor above everything else.
        rootView.addView(homeScreensHost, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        homeScreens = new HomeScreenController(this, homeHolder, homeScreensHost, pages,
                AnimationUtils.loadAnimation(this, R.anim.fade_in), AnimationUtils.loadAnimation(this, R.anim.fade_out));
    }

    /** Closing the editor rebuilds the home pages when they changed (onHomePagesEdited). */
    private void closeHomePages() {
        HomeScreenController editor = homeScreens;
        // The field is cleared first, so onBackPressed stops routing back presses to the editor.
        homeScreens = null;
        editor.dismiss();
        rootView.removeView(homeScreensHost);
    }

    // ------------------------------------------------------------------ swipes, drawn gestures, launcher actions

    /** Drawn gestures on home, from files/geshome; null until setupHomeGestures. */
    private HomeGestureOverlay homeGestureOverlay;
    private GestureLibrary homeGestures;
    /** Search keys of drawn gestures look up contacts instead of apps while this is on. */
    private boolean contactMode = false;
    /**
     * Last known torch state; the torch callback keeps it in step with changes made elsewhere.
     */
    private boolean torchOn = false;
    /**
     * Registered on the first torch event and kept afterwards.
     */
    private CameraManager.TorchCallback torchCallback;

    /** Runs what the swipe settings (prefs and SwipeDB.swipe) hold for the swipe named type. */
    private void runSwipe(String type) {
        // A type whose pref is "None" or unset returns before the database is opened.
        if (LauncherState.prefs.getString(type, "None").equals("None")) return;
        SQLiteDatabase swipeDb = openOrCreateDatabase("SwipeDB", MODE_PRIVATE, null);
        Cursor c = swipeDb.rawQuery("SELECT * FROM swipe WHERE type=?", new String[]{type});
        String packageName = null;
        String target = null;
        // Only the first row for the type is used; columns 1 and 2 are package and target.
        if (c.moveToFirst()) {
            packageName = c.getString(1);
            target = c.getString(2);
        }
        c.close();
        swipeDb.close();
        if (packageName != null && target != null) runAction(packageName, target);
    }

    /**
     * The one runner of stored actions (swipes, drawn gestures): target is an app's class, a
     * folder ("g.glauncher.folder", packageName = folder id), a shortcut ("!sh!" + intent URI,
     * "!sh!!" + pinned id) or a launcher action of ComponentPicker ("g.app.gl.al.*").
     */
    public void runAction(String packageName, String target) {
        try {
            // The order matters: "!sh!!" is tested before "!sh!", which is also its prefix.
            if (target.startsWith("!sh!!")) {
                new PinShortcutHelper(this).startShortcut(packageName, target.substring(5));
            } else if (target.startsWith("!sh!")) {
                // The rest after "!sh!" is an intent URI as toUri(0) wrote it.
                startActivity(Intent.parseUri(target.substring(4), 0).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else if (target.equals(FOLDER)) {
                runFolder(packageName);
            } else if (packageName.equals("g.app.gl.al") && target.startsWith("g.app.gl.al.")) {
                runLauncherAction(target);
            } else {
                launchApp(packageName, target);
            }
        } catch (Exception e) {
            // Any failure, such as a bad URI or a missing shortcut, is logged and shown as a
            // toast.
            ErrorLogger.logException(e);
            Toast.makeText(this, R.string.sorry_cant_launch_app, Toast.LENGTH_SHORT).show();
        }
    }

    /** Opens the drawer folder with this id (the ones ComponentPicker lists), else the home folder. */
    private void runFolder(String id) {
        // Drawer folders are tried first; an id not found there is opened as a home folder through
        // a bare DragItem.
        for (DrawerItem item : LauncherState.appItems) {
            if (item.packageName.equals(id) && FOLDER.equals(item.className)) {
                openDrawerFolder(item);
                return;
            }
        }
        DragItem folder = new DragItem();
        folder.packageName = id;
        folder.className = FOLDER;
        dragController.openFolder(folder);
    }

    private void runLauncherAction(String action) throws Exception {
        switch (action) {
            case "g.app.gl.al.HomeActivity.AllApps":
                openDrawer();
                break;
            case "g.app.gl.al.SettingsActivity":
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case "g.app.gl.al.Hidden":
                startActivity(new Intent(this, Hidden.class));
                break;
            case "g.app.gl.al.GestureHomeList":
                startActivity(new Intent(this, GestureHomeList.class));
                break;
            case "g.app.gl.al.CONTACT":
                // contactMode changes only what searchKey looks up.
                contactMode = !contactMode;
                Toast.makeText(this, getString(R.string.contact_mode_small) + ": " + getString(contactMode ? R.string.on : R.string.off), Toast.LENGTH_SHORT).show();
                break;
            case "g.app.gl.al.CHNGEUSER":
                changeUser();
                break;
            case "g.app.gl.al.OPTIONS":
                // Opens the home menu, as a long press on empty home space does.
                onCancel("swipe_on_home");
                break;
            case "g.app.gl.al.TOGGLEMENUBAR":
                // Navigation bar hidden in sticky immersive mode; toggleSystemUi flips both flags
                // together.
                toggleSystemUi(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                break;
            case "g.app.gl.al.TOGGLEDOCK":
                dockHost.setVisibility(dockHost.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case "g.app.gl.al.TOGGLESTATUSBAR":
                // The current window flag decides the direction, so repeating the action toggles
                // the status bar.
                if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                break;
            case "g.app.gl.al.SWIPEPAGETOLEFT":
                // ViewPager clamps the index, so a move past either end stays on the end page.
                homePager.setCurrentItem(homePager.getCurrentItem() - 1);
                break;
            case "g.app.gl.al.SWIPEPAGETORIGHT":
                homePager.setCurrentItem(homePager.getCurrentItem() + 1);
                break;
            case "g.app.gl.al.LOCK":
                DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName admin = new ComponentName(this, AdminReceiver.class);
                // Locks only with the admin active; otherwise the user is asked to activate
                // AdminReceiver and the screen stays on this time.
                if (dpm.isAdminActive(admin)) {
                    dpm.lockNow();
                } else {
                    startActivity(new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                            .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin)
                            .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.not_registered_as_admin_detail)));
                }
                break;
            case "g.app.gl.al.EXPANDNOTIFICATION":
                callStatusBar("expandNotificationsPanel");
                break;
            case "g.app.gl.al.EXPANDQUICKSETTINGS":
                callStatusBar("expandSettingsPanel");
                break;
            case "g.app.gl.al.RECENTAPPS":
                // The accessibility service opens recents; until the user turns it on, its settings open.
                if (RecentAppsService.running != null) {
                    RecentAppsService.running.performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS);
                } else {
                    startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                }
                break;
        }
    }

    /** The status bar's panels: StatusBarManager's calls allowed with EXPAND_STATUS_BAR. */
    private void callStatusBar(String method) throws Exception {
        Object statusBar = getSystemService("statusbar");
        // Called by reflection; a missing method or a refused call throws, and runAction shows its
        // failure toast.
        statusBar.getClass().getMethod(method).invoke(statusBar);
    }

    private void toggleSystemUi(int flags) {
        View decor = getWindow().getDecorView();
        int ui = decor.getSystemUiVisibility();
        // Clears the flags only when all of them are set; with part set, all get set. Example:
        // only HIDE_NAVIGATION set, then both become set.
        decor.setSystemUiVisibility((ui & flags) == flags ? ui & ~flags : ui | flags);
    }

    /** True while the owner uses the phone (LockDB owner = 1), which the app locker reads. */
    public boolean isOwner() {
        SQLiteDatabase lockDb = openOrCreateDatabase("LockDB", MODE_PRIVATE, null);
        // The table is made sure of first, so a new database reads as guest, having no row with no
        // = 1.
        lockDb.execSQL("CREATE TABLE IF NOT EXISTS owner(no INTEGER)");
        Cursor c = lockDb.rawQuery("SELECT * FROM owner WHERE no=1", null);
        boolean owner = c.getCount() > 0;
        c.close();
        lockDb.close();
        return owner;
    }

    /** Switches between owner and guest: the locker's state, then the user picture. */
    private void changeUser() {
        boolean owner = !isOwner();
        SQLiteDatabase lockDb = openOrCreateDatabase("LockDB", MODE_PRIVATE, null);
        lockDb.execSQL("DELETE FROM owner");
        // The table holds exactly one row after this: 1 for owner, 0 for guest.
        lockDb.execSQL("INSERT INTO owner VALUES(?)", new Object[]{owner ? 1 : 0});
        lockDb.close();
        // The locker restarts before the pictures change.
        LockActivity.restartLocker(this);
        showUser(rootView, owner);
    }

    /** Every UserImageView under view shows the current user's picture. */
    private static void showUser(View view, boolean owner) {
        // Recurses through the whole view tree under view.
        if (view instanceof UserImageView) {
            ((UserImageView) view).showUser(owner);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                showUser(((ViewGroup) view).getChildAt(i), owner);
            }
        }
    }

    /** The overlay over the home pages: draws and recognises the gestures of files/geshome. */
    private void setupHomeGestures() {
        homeGestureOverlay = findViewById(R.id.home_gesture_overlay);
        homeGestureOverlay.setGestureStrokeWidth(LauncherState.prefs.getInt("GESTURESIZE", 6));
        homeGestureOverlay.setOnGestureDoneListener(new HomeGestureOverlay.OnGestureDoneListener() {
            @Override
            public void onGestureDone(HomeGestureOverlay overlay, Gesture gesture) {
                runGesture(gesture);
            }
        });
        // The region depends on the overlay's size, so it is computed again on every layout and
        // every page change.
        homeGestureOverlay.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                applyGestureRegion();
            }
        });
        homePager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                applyGestureRegion();
            }
        });
        loadHomeGestures();
    }

    private void loadHomeGestures() {
        // A new library object each time, so gestures saved by other screens are read from the
        // file again.
        homeGestures = GestureLibraries.fromFile(getFilesDir() + AppPaths.homeDir);
        homeGestures.load();
    }

    /**
     * The region GestureRegion sets: the overlay less the padding it shows there; none off the
     * main page when HOMEGESONMAINHONLY.
     */
    private void applyGestureRegion() {
        int w = homeGestureOverlay.getWidth();
        int h = homeGestureOverlay.getHeight();
        if (LauncherState.prefs.getBoolean("HOMEGESONMAINHONLY", false)
                && homePager.getCurrentItem() != LauncherState.prefs.getInt("MAINHOMEPAGE", 0)) {
            homeGestureOverlay.setRegion(new Rect());
            return;
        }
        Rect padding = GestureRegion.padding(LauncherState.prefs.getString("HOMEGESHORIZONTALSIZE", "smallHorizontal"),
                LauncherState.prefs.getString("HOMEGESPOSITION", "fill"),
                LauncherState.prefs.getString("HOMEGESVERTICALSIZE", "smallVertical"), w, h);
        // Example: a 1080 by 1800 overlay with padding 100 left and right, 200 top and 0 bottom
        // gives the region (100, 200, 980, 1800).
        homeGestureOverlay.setRegion(new Rect(padding.left, padding.top, w - padding.right, h - padding.bottom));
    }

    /** Runs the best match of the library for a gesture drawn on home. */
    private void runGesture(Gesture gesture) {
        if (homeGestures == null) return;
        List<Prediction> predictions = homeGestures.recognize(gesture);
        // Only the best prediction counts, and only with a score of at least 1.0; weaker matches
        // run nothing.
        if (predictions.isEmpty() || predictions.get(0).score < 1.0) return;
        runGesture(predictions.get(0).name);
    }

    /** Runs a gesture name in the format GestureHomeList documents. */
    void runGesture(String name) {
        if (name.startsWith(" /OnApp?!/ ") || name.startsWith("/OnAUG?!/")) {
            // "/OnAUG?!/" is 9 characters and " /OnApp?!/ " 11, so the package starts right after
            // the marker. Example: " /OnApp?!/ p[!na]N[!cln]c" gives package p and target c.
            int start = name.startsWith("/OnAUG?!/") ? 9 : 11;
            runAction(name.substring(start, name.indexOf("[!na]")), name.substring(name.indexOf("[!cln]") + 6));
        } else if (name.startsWith("/OnShortcut?!")) {
            String packageName = name.substring(name.indexOf("[!na]") + 5, name.indexOf("[!cln]"));
            String shortcut = name.substring(name.indexOf("[!cln]") + 6);
            // A "+" in front marks a pinned shortcut id; otherwise the rest is an intent URI.
            runAction(packageName, shortcut.startsWith("+") ? "!sh!!" + shortcut.substring(1) : "!sh!" + shortcut);
        } else if (name.contains("/EvnT?!/")) {
            // The markers are 8 and 11 characters long; "/EvnT?!/wifi/EvnTAct?!/on/Evntend!/"
            // gives event wifi and action on.
            runEvent(name.substring(name.indexOf("/EvnT?!/") + 8, name.indexOf("/EvnTAct?!/")),
                    name.substring(name.indexOf("/EvnTAct?!/") + 11, name.indexOf("/Evntend!/")));
            // An event name may carry an app part after it, which runs as a gesture name of its
            // own.
            if (name.contains(" /OnApp?!/ ")) runGesture(name.substring(name.indexOf(" /OnApp?!/ ")));
        } else if (name.contains(" / ")) {
            // The search form "key / id[!na]..." searches the key and also runs the part after " /
            // " with the " /OnApp?!/ " marker put back in front.
            searchKey(name.substring(0, name.indexOf(" / ")));
            runGesture(" /OnApp?!/ " + name.substring(name.indexOf(" / ") + 3));
        } else {
            // Any other name is a search key by itself.
            searchKey(name);
        }
    }

    /**
     * wifi, hotspot, data, bluetooth or torch: on, off or toggle. Where the platform has no
     * switch for an app, its settings panel opens.
     */
    private void runEvent(String event, String act) {
        try {
            switch (event) {
                case "wifi":
                    // From Android 10 on, apps cannot switch Wi-Fi themselves, so the Wi-Fi panel
                    // opens and act is not used.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        startActivity(new Intent(Settings.Panel.ACTION_WIFI).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } else {
                        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        wifi.setWifiEnabled(act.equals("toggle") ? !wifi.isWifiEnabled() : act.equals("on"));
                    }
                    break;
                case "bluetooth":
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    // Example: toggle with the adapter on calls disable; "on" calls enable and
                    // "off" disable, whatever the state.
                    if (act.equals("toggle") ? !adapter.isEnabled() : act.equals("on")) adapter.enable();
                    else adapter.disable();
                    break;
                case "torch":
                    CameraManager camera = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                    if (torchCallback == null) {
                        torchCallback = new CameraManager.TorchCallback() {
                            @Override
                            public void onTorchModeChanged(String cameraId, boolean enabled) {
                                torchOn = enabled;
                            }
                        };
                        // A null handler runs the callback on the calling thread's looper.
                        camera.registerTorchCallback(torchCallback, null);
                    }
                    // A toggle flips the last known state, which the callback keeps current.
                    torchOn = act.equals("toggle") ? !torchOn : act.equals("on");
                    // The first camera id is the one switched.
                    camera.setTorchMode(camera.getCameraIdList()[0], torchOn);
                    break;
                case "data":
                    // act is not used; a settings screen opens for data.
                    startActivity(new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? Settings.Panel.ACTION_INTERNET_CONNECTIVITY
                            : Settings.ACTION_DATA_ROAMING_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    break;
                case "hotspot":
                    startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    break;
            }
        } catch (Exception e) {
            // Any failure, such as a missing permission or no adapter, is logged and shown as a
            // toast.
            ErrorLogger.logException(e);
            Toast.makeText(this, R.string.sorry, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The apps (in contact mode the contacts) whose names begin with key, to pick one from; the
     * picked one opens. With none, a toast says so.
     */
    private void searchKey(String key) {
        final List<String> names = new ArrayList<>();
        final List<String[]> targets = new ArrayList<>();
        final List<Drawable> icons = new ArrayList<>();
        if (contactMode) {
            // Without the contacts permission it only requests it and returns; this call shows no
            // results.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 0);
                return;
            }
            // A prefix match: the key followed by % matches names that begin with the key, sorted
            // by name.
            Cursor c = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
                    ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?", new String[]{key + "%"},
                    ContactsContract.Contacts.DISPLAY_NAME);
            if (c != null) {
                while (c.moveToNext()) {
                    names.add(c.getString(1));
                    // A contact target has one element, its id, and an app target two; the click
                    // handler tells them apart by length.
                    targets.add(new String[]{c.getString(0)});
                    icons.add(null);
                }
                c.close();
            }
        } else {
            for (DrawerItem item : LauncherState.appItems) {
                // Case-insensitive prefix test on the shown name, so folders in appItems can match
                // too.
                if (nameOf(item).toLowerCase().startsWith(key.toLowerCase())) {
                    names.add(nameOf(item));
                    targets.add(new String[]{item.packageName, item.className});
                    icons.add(item.icon);
                }
            }
        }
        // the grid SizeSettings' gesture items screen shows: GESCOLUMNNO columns a fifth of the
        // width each, on HOMEGESBACK over home
        if (searchDialog != null) searchDialog.dismiss();
        // Remembered even when nothing matches, so refreshGestures repeats the last key.
        searchedKey = key;
        if (names.isEmpty()) {
            Toast.makeText(this, getString(R.string.search_no_match, key), Toast.LENGTH_SHORT).show();
            return;
        }
        int columns = LauncherState.prefs.getInt("GESCOLUMNNO", 2);
        GridView grid = new GridView(this);
        grid.setNumColumns(columns);
        grid.setBackgroundColor(LauncherState.prefs.getInt("HOMEGESBACK", 0x30000000));
        grid.setAdapter(new android.widget.ArrayAdapter<String>(this, R.layout.list_item, R.id.item_app_label, names) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // Sizes use the GES prefs with white as the default text colour and are set on
                // inflation only. The icon is set on every call because a recycled view may show
                // another entry's icon; contacts get null, no icon.
                if (convertView == null) applyItemSizes(view, "GES", Color.WHITE);
                ((ImageView) view.findViewById(R.id.item_app_icon)).setImageDrawable(icons.get(position));
                return view;
            }
        });
        grid.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                searchDialog.dismiss();
                String[] target = targets.get(position);
                if (target.length == 1) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, target[0]))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    runAction(target[0], target[1]);
                }
            }
        });
        searchDialog = new android.app.Dialog(this);
        searchDialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        searchDialog.setContentView(grid);
        searchDialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
        searchDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // A fifth of the display width per column: 1080 / 5 * 2 = 432 px for two columns.
        searchDialog.getWindow().setLayout(getResources().getDisplayMetrics().widthPixels / 5 * columns, ViewGroup.LayoutParams.WRAP_CONTENT);
        searchDialog.show();
    }

    // ------------------------------------------------------------------ SwipeListener

    @Override
    public void onAction(String tag) {
        // a double tap on home
        if ("swipe_on_home".equals(tag)) runSwipe("doubletap");
    }

    @Override
    public void onEventAction(String action, MotionEvent event) {
    }

    /** "swipeupforapps" on home opens the drawer. */
    @Override
    public void onParamAction(String tag, String param) {
        // The swipe up for apps is checked before the general swipe branch, so it does not reach
        // runSwipe.
        if ("swipe_on_home".equals(tag) && "swipeupforapps".equals(param)) {
            openDrawer();
        } else if ("swipe_on_home".equals(tag)) {
            // a stroke drawn as a gesture is not also a swipe
            if (!homeGestureOverlay.isGesturing()) runSwipe(param);
        } else if ("swipe_on_home_menu".equals(tag) && "change_user".equals(param)) {
            // A swipe on the menu's user picture runs the same user change as the launcher action.
            runAction("g.app.gl.al", "g.app.gl.al.CHNGEUSER");
        }
    }

    @Override
    public void onCancel(String tag) {
        if ("swipe_on_home".equals(tag)) {
            // The home's own cancel opens the home menu, as the OPTIONS action does.
            openHomeMenu();
        } else if ("swipe_on_home_menu".equals(tag)) {
            // a long press on the user picture: pick that user's picture
            startActivity(new Intent(this, WallpaperSet.class).putExtra("which", isOwner() ? "OWNER" : "GUEST"));
            closeHomeMenu();
        }
    }
}
