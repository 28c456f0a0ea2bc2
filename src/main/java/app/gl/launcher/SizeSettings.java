/*
 * Lets the user size and colour the items of one launcher surface, chosen by the TYPE extra,
 * against a live preview grid. initLayout binds the preference keys and saved values for that
 * surface and backupValues snapshots them. computeLayout then turns the screen area and grid size
 * into an item height and slider ranges, and refreshLayout builds the preview items and a new
 * IconAdapter and saves the sizes. Slider drags restyle the cells recorded in holders and write
 * preferences when released, while switch, colour and grid changes write at once. All settings
 * live in LauncherState.prefs, and onDestroy compares them with the snapshot to pick which
 * LauncherState.homeCallbacks refresh to call.
 */
package app.gl.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.icons.IconLoader;

import g.app.gl.al.clrpicker.ColorPickerDialog;
import g.app.gl.al.custom.MySwitch;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements ColorPickedListener so that both the label and background pickers report back to
 * onColorPicked, which tells them apart by pickingBkColor.
 */
public class SizeSettings extends AppCompatActivity implements ColorPickerDialog.ColorPickedListener {
    private List<ItemHolder> holders;
    /**
     * One of home, view, viewges, dock or folder. Every switch in the class branches on it to
     * choose preference keys, sizing rules and the refresh callback run on exit.
     */
    private String type;
    private GridView gridView;
    private MySwitch iconSwitch, labelSwitch;
    /**
     * Working pixel values shown by the preview. iconHeight and textSize follow the sliders, while
     * itemHeight and txtWidth come from computeLayout.
     */
    private int textSize, itemHeight, iconHeight, textHeight, txtWidth;
    /**
     * Snapshot taken by backupValues before any edit; onDestroy compares against it to decide what
     * to refresh.
     */
    private int savedImgHeight, savedTxtHeight, savedTxtSize, savedTxtColor, savedBkColor, savedColumns, savedRows;
    /**
     * iconSizeMax and minTextSize are slider offsets as well as slider maxima, because progress is
     * added to them to get a pixel size. halfTextSizeMax and fullTextSizeMax hold the label range
     * for the icon shown and hidden.
     */
    private int iconSizeMax, minTextSize, halfTextSizeMax, fullTextSizeMax;
    private int columns = 0;
    private int rows = 0;
    private int bkColor, txtColor, screenHeight, screenWidth;
    private View textColorView, bkColorView;
    private ViewGroup.LayoutParams iconParams;
    /**
     * One params object shared by every preview cell. sizeIcon sets its height to itemHeight, so
     * the 50 only holds until the first layout.
     */
    private RelativeLayout.LayoutParams holderParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50);
    private TextView gridLabel;
    private SeekBar iconSizeBar, textSizeBar;
    /**
     * Tells onColorPicked whether the open picker edits the background colour or the label colour.
     */
    private boolean pickingBkColor = false;

    private int padding, gridItemWidth, dockItemSize;
    /**
     * Set per type in initLayout. The Current keys keep the slider position even while the item is
     * hidden, and the plain keys hold the value actually used, which is 0 when hidden.
     */
    private String txtVisibleKey, imgVisibleKey, txtSizeCurrentKey, txtHeightKey, imgHeightKey,
            txtSizeKey, imgHeightCurrentKey;
    /**
     * Non-null while a grid dialog is pending; screengrid opens no second one until the callback
     * clears it.
     */
    private GridPickerDialog gridDialog;
    private List<DrawerItem> apps;
    /**
     * Set before each restyle pass so that only the first cell recomputes the shared iconParams
     * and holderParams in sizeIcon, which then clears it.
     */
    private boolean layoutPending = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that the views inflated below pick it up.
        setTheme(ThemeUtils.currentThemeStyle());
        super.onCreate(savedInstanceState);
        // The wallpaper shows through a transparent window background, so the preview is drawn
        // over it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        type = this.getIntent().getStringExtra("TYPE");
        setContentView(R.layout.setview);
        findViewById(R.id.ctrl_host).setBackgroundColor(ThemeUtils.currentBackgroundColor());

        // Starts from the full physical display size and removes the navigation bar height when
        // getNavBarHeight reports one; initLayout then shrinks these per type.
        Point realSize = getRealDisplaySize();
        screenWidth = realSize.x;
        int navBarHeight = getNavBarHeight();
        screenHeight = realSize.y - navBarHeight;
        textColorView = findViewById(R.id.chgtxtclrimgview);
        bkColorView = findViewById(R.id.chgbkclrimgview);
        gridView = findViewById(R.id.setviewgrid);

        gridLabel = findViewById(R.id.grid_txt);

        iconSizeBar = findViewById(R.id.imgseekbar);
        textSizeBar = findViewById(R.id.txtseekbar);
        iconSwitch = findViewById(R.id.icon_switch);
        labelSwitch = findViewById(R.id.label_switch);

        initLayout();
        ThemeUtils.setupActionBar(SizeSettings.this);
    }

    private void initLayout(){
        padding = dpToPx(1);
        // Each case binds the seven preference keys for its surface, cuts screenWidth or
        // screenHeight down to the area that surface uses, and loads grid size and colours. Home,
        // view and dock hide the bk_host row because they have no background colour here.
        switch (type) {
            case "home":
                txtVisibleKey = "HOMETXTVISIBLE";
                imgVisibleKey = "HOMEIMGVISIBLE";
                txtSizeCurrentKey = "HOMETXTSIZECURRENT";
                imgHeightCurrentKey = "HOMEIMGHEIGHTCURRENT";
                imgHeightKey = "HOMEIMGHEIGHT";
                txtSizeKey = "HOMETXTSIZE";
                txtHeightKey = "HOMETXTHEIGHT";

                findViewById(R.id.bk_host).setVisibility(View.GONE);
                setTitle(R.string.home_layout);
                // Home height excludes the dock when enabled, the status bar when shown, and
                // LauncherState.pageIndicatorHeight dp.
                screenHeight = screenHeight - (LauncherState.prefs.getBoolean("DOCK", true) ? LauncherState.prefs.getInt("DOCKHEIGHT", dpToPx(80)) : 0) -
                        (LauncherState.prefs.getBoolean("SHOWSTATUS", true) ? getStatusBarHeight() : 0) - dpToPx(LauncherState.pageIndicatorHeight);
                rows = LauncherState.prefs.getInt("HOMEROWNO", 5);
                columns = LauncherState.prefs.getInt("HOMECOLUMNNO", 4);
                txtColor = LauncherState.prefs.getInt("HOMETXTCLR", Color.WHITE);
                textColorView.setBackgroundColor(txtColor);
                break;

            case "view":
                txtVisibleKey = "TXTVISIBLE";
                imgVisibleKey = "IMGVISIBLE";
                txtSizeCurrentKey = "TXTSIZECURRENT";
                imgHeightCurrentKey = "IMGHEIGHTCURRENT";
                imgHeightKey = "IMGHEIGHT";
                txtSizeKey = "TXTSIZE";
                txtHeightKey = "TXTHEIGHT";

                // The drawer preview loses the status bar plus 74 dp of height, and 16 dp of width
                // to match the 8 dp side margins set on the grid just below.
                screenHeight = screenHeight - getStatusBarHeight() - dpToPx(74);
                screenWidth = screenWidth - dpToPx(16);
                findViewById(R.id.bk_host).setVisibility(View.GONE);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) gridView.getLayoutParams();
                lp.leftMargin = dpToPx(8);
                lp.rightMargin = dpToPx(8);
                gridView.setLayoutParams(lp);
                setTitle(R.string.app_drawer_items);
                applyCardBackground();
                rows = LauncherState.prefs.getInt("ROWNO", 5);
                columns = LauncherState.prefs.getInt("COLUMNNO", 4);
                txtColor = LauncherState.prefs.getInt("TXTCLR", Color.BLACK);
                textColorView.setBackgroundColor(txtColor);
                // Drawer dim level. It is applied as the alpha of a black layer on the page, while
                // the image view gets the DRAWERCLR colour.
                int alpha = LauncherState.prefs.getInt("BACKALPHAWALL", 50);

                RelativeLayout rl = findViewById(R.id.page_setview);
                ImageView wallIV = findViewById(R.id.activity_apps_listImageView_setview);
                Drawable colorDrawable = new ColorDrawable(Color.BLACK);
                colorDrawable.setAlpha(alpha);
                rl.setBackground(colorDrawable);
                wallIV.setBackgroundColor(LauncherState.prefs.getInt("DRAWERCLR", Color.WHITE));
                break;

            case "viewges":
                txtVisibleKey = "GESTXTVISIBLE";
                imgVisibleKey = "GESIMGVISIBLE";
                txtSizeCurrentKey = "GESTXTSIZECURRENT";
                imgHeightCurrentKey = "GESIMGHEIGHTCURRENT";
                imgHeightKey = "GESIMGHEIGHT";
                txtSizeKey = "GESTXTSIZE";
                txtHeightKey = "GESTXTHEIGHT";

                setTitle(R.string.home_ges_items);
                bkColor = LauncherState.prefs.getInt("HOMEGESBACK", 0x30000000);
                gridView.setBackgroundColor(bkColor);
                columns = LauncherState.prefs.getInt("GESCOLUMNNO", 2);
                txtColor = LauncherState.prefs.getInt("GESTXTCLR", Color.WHITE);
                textColorView.setBackgroundColor(txtColor);
                bkColorView.setBackgroundColor(bkColor);
                // A gesture cell is a fifth of the width less 8 dp. For example, 1080 px at
                // density 2 gives (1080 - 16) / 5 = 212.
                gridItemWidth = (screenWidth - dpToPx(8)) / 5;
                itemHeight = gridItemWidth;
                break;

            case "dock":
                txtVisibleKey = "DOCKTXTVISIBLE";
                imgVisibleKey = "DOCKIMGVISIBLE";
                txtSizeCurrentKey = "DOCKTXTSIZECURRENT";
                imgHeightCurrentKey = "DOCKIMGHEIGHTCURRENT";
                imgHeightKey = "DOCKIMGHEIGHT";
                txtSizeKey = "DOCKTXTSIZE";
                txtHeightKey = "DOCKTXTHEIGHT";

                setTitle(R.string.dock);
                findViewById(R.id.bk_host).setVisibility(View.GONE);
                gridView.setPadding(0, dpToPx(5), 0, dpToPx(5));
                bkColor = LauncherState.prefs.getInt("DOCKBKbkclr", 0x00FFFFFF);
                gridView.setBackgroundColor(bkColor);
                columns = LauncherState.prefs.getInt("DOCKITEMSNO", 5);
                txtColor = LauncherState.prefs.getInt("DOCKTXTCLR", Color.WHITE);
                textColorView.setBackgroundColor(txtColor);
                // Fixed 90 dp cell size passed to TileSizer for the dock.
                dockItemSize = dpToPx(90);
                break;

            case "folder":
                txtVisibleKey = "FOLDERTXTVISIBLE";
                imgVisibleKey = "FOLDERIMGVISIBLE";
                txtSizeCurrentKey = "FOLDERTXTSIZECURRENT";
                imgHeightCurrentKey = "FOLDERIMGHEIGHTCURRENT";
                imgHeightKey = "FOLDERIMGHEIGHT";
                txtSizeKey = "FOLDERTXTSIZE";
                txtHeightKey = "FOLDERTXTHEIGHT";

                // Folder previews lose 16 dp of width and are sized by columns alone; rows is not
                // read for this type.
                screenWidth = screenWidth - dpToPx(16);
                setTitle(R.string.folder_items);
                bkColor = LauncherState.prefs.getInt("FOLDERBACKCLR", Color.WHITE);
                gridView.setBackgroundColor(bkColor);
                columns = LauncherState.prefs.getInt("FOLDERCLNNO", 3);
                txtColor = LauncherState.prefs.getInt("FOLDERTXTCLR", Color.BLACK);
                textColorView.setBackgroundColor(txtColor);
                bkColorView.setBackgroundColor(bkColor);
                break;
        }

        // The switches are set before their listeners are attached, so restoring the saved state
        // neither writes preferences nor lays out the grid before sizes exist.
        iconSwitch.setChecked(LauncherState.prefs.getBoolean(imgVisibleKey, true));
        iconSizeBar.setEnabled(isIconVisible());
        labelSwitch.setChecked(LauncherState.prefs.getBoolean(txtVisibleKey, true));
        textSizeBar.setEnabled(isTxtVisible());
        findViewById(R.id.label_colour).setEnabled(isTxtVisible());

        iconSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setIconVisible(isChecked);
            }
        });
        labelSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setTxtVisible(isChecked);
            }
        });

        // Must come before computeLayout, which passes the iconHeight and textSize loaded here to
        // TileSizer. It also fills the snapshot before anything is written back.
        backupValues();

        // No listener is attached yet, so these calls only place the bars; refreshLayout later
        // sets their real ranges.
        iconSizeBar.setProgress(isIconVisible() ? iconHeight : 0);
        textSizeBar.setProgress(isTxtVisible() ? textSize : 0);
        computeLayout();

        // Listeners are attached only after computeLayout, because its refreshLayout calls
        // setProgress, and these handlers walk holders, which the first IconAdapter creates.
        textSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Progress is an offset above minTextSize; for example, minTextSize 15 and
                // progress 10 give a 25 px label.
                textSize = progress + minTextSize;
                updateTextSize();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Preferences are written only when the drag ends, not on every step; the icon bar
            // below does the same.
            public void onStopTrackingTouch(SeekBar seekBar) {
                saveSizes();
            }
        });

        iconSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Inverse of the mapping in refreshLayout. For example, iconSizeMax 50 and
                // progress 20 give a 70 px icon, and with itemHeight 120 the label keeps 50.
                iconHeight = progress + iconSizeMax;
                textHeight = itemHeight - iconHeight;
                applyItemLayout();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                saveSizes();
            }
        });
    }

    /**
     * Checked separately because onDestroy handles a background-only change with a lighter set of
     * refreshes.
     */
    private boolean isBkColorChanged() {
        return savedBkColor != bkColor;
    }

    private int getTxtColor() {
        return txtColor;
    }

    private boolean isIconVisible() {
        return iconSwitch.isChecked();
    }

    private boolean isTxtVisible() {
        return labelSwitch.isChecked();
    }

    /**
     * True when the app window is shorter or narrower than the physical display. It serves as the
     * default guess that a navigation bar takes space.
     */
    private boolean isWindowSmallerThanDisplay() {
        Point window = getScreenSize();
        Point display = getRealDisplaySize();
        if (window.y < display.y) return true;
        if (window.x < display.x) return true;
        else return false;
    }

    // ==========================================
    // CHANGE DETECTION
    // ==========================================
    private boolean hasChanges() {
        // Text size is compared with the stored value, not the field, because saveSizes stores 0
        // when labels are hidden. Hiding labels therefore counts as a change.
        return savedImgHeight != iconHeight
                || savedTxtHeight != textHeight
                || savedTxtSize != loadTxtSize()
                || savedRows != rows
                || savedColumns != columns
                || savedTxtColor != txtColor;
    }

    // ==========================================
    // UPDATE METHODS
    // ==========================================

    private void applyItemLayout() {
        // Resets layoutPending so the first holder recomputes iconParams from the new iconHeight;
        // every later holder then gets that same params object.
        layoutPending = true;
        for (ItemHolder holder : holders) {
            if (layoutPending) sizeIcon(holder.icon);
            holder.icon.setLayoutParams(iconParams);
            holder.holder.setLayoutParams(holderParams);
        }
    }

    private void updateTextSize() {
        layoutPending = true;
        // This local shadows the field, so hidden labels get size 0 while the field keeps the
        // slider value.
        int textSize = isTxtVisible() ? this.textSize : 0;
        for (ItemHolder holder : holders) {
            if (layoutPending) sizeIcon(holder.icon);
            holder.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            holder.holder.setLayoutParams(holderParams);
        }
    }

    private void updateGrid() {
        layoutPending = true;
        // A column change goes through a fresh adapter, whose constructor starts holders over.
        gridView.setNumColumns(columns);

        if (type.equals("viewges")) {
            LinearLayout.LayoutParams gvParams = (LinearLayout.LayoutParams) gridView.getLayoutParams();
            // The gesture grid width is a fifth of the screen per column, divided first: 1080 / 5
            // * 2 = 432.
            gvParams.width = screenWidth / 5 * columns;
            gridView.setLayoutParams(gvParams);
        }
        gridView.setAdapter(new IconAdapter(SizeSettings.this));
    }
    /**
     * Reads the stored values into the snapshot fields and seeds textHeight, iconHeight and
     * textSize. iconHeight and textSize come from the Current keys, so the sliders resume where
     * they were left.
     */
    private void backupValues() {
        savedImgHeight = loadImgHeight();
        savedTxtSize = loadTxtSize();
        savedTxtColor = getTxtColor();
        savedBkColor = bkColor;
        savedColumns = columns;
        savedRows = rows;
        savedTxtHeight = loadTxtHeight();
        textHeight = savedTxtHeight;
        iconHeight = loadIconHeightCurrent();
        textSize = loadTxtSizeCurrent();
    }

    /**
     * Clears the grid background first. When CARDBKGRND is on, it draws the card drawable tinted
     * with CARDBKGRNDCLR at that colour's alpha, and an alpha of 5 or lower leaves no background.
     */
    private void applyCardBackground() {
        gridView.setBackground(null);
        if (LauncherState.prefs.getBoolean("CARDBKGRND", false)) {
            if (Color.alpha(LauncherState.prefs.getInt("CARDBKGRNDCLR", Color.WHITE)) <= 5) return;
            Drawable backg = IconLoader.loadDrawable(this, R.drawable.card);
            backg.setAlpha(Color.alpha(LauncherState.prefs.getInt("CARDBKGRNDCLR", Color.WHITE)));
            backg.setColorFilter(LauncherState.prefs.getInt("CARDBKGRNDCLR", Color.WHITE), PorterDuff.Mode.SRC_ATOP);
            gridView.setBackground(backg);
        }
    }

    private void saveIconHeightCurrent() {
        LauncherState.prefs.edit().putInt(imgHeightCurrentKey, iconHeight).apply();
    }

    private void saveSizes() {
        // Hidden items are stored as 0 while the Current keys below keep the slider values, so
        // turning an item back on restores its old size.
        int imgHeight = isIconVisible() ? iconHeight : 0;
        int txtSize = isTxtVisible() ? textSize : 0;
        // The label gets whatever the item height leaves after the icon, e.g. itemHeight 120 and
        // icon 80 give 40.
        textHeight = itemHeight - imgHeight;

        saveImgHeight(imgHeight);
        saveTxtHeight(textHeight);
        saveTxtSize(txtSize);
        // Only home, view and dock store a label width; computeLayout sets txtWidth only for those
        // types.
        saveTxtWidth(txtWidth);
        saveIconHeightCurrent();
        saveTxtSizeCurrent();
    }

    private void saveTxtSizeCurrent() {
        LauncherState.prefs.edit().putInt(txtSizeCurrentKey, textSize).apply();
    }

    /**
     * Runs on start and after every grid change. It derives the item height and slider ranges for
     * the current grid, stores the icon and text heights that TileSizer returns, halves both
     * ranges and hands off to refreshLayout.
     */
    private void computeLayout() {
        int[] sizes;
        
        switch (type) {
            case "view":
                // Each TileSizer array is read as item height, icon range, text range, icon
                // height, text height and label width; the folder result is read only up to index
                // 4.
                sizes = TileSizer.calcPaddedSizes(screenHeight, screenWidth, rows, columns, padding, iconHeight);
                itemHeight = sizes[0];
                iconSizeMax = sizes[1];
                minTextSize = sizes[2];
                iconHeight = sizes[3];
                textHeight = sizes[4];
                txtWidth = sizes[5];
                gridLabel.setText(String.format(getString(R.string.n_rows_n_columns), rows, columns));
                break;

            case "folder":
                sizes = TileSizer.calcGridSizes(screenWidth, columns, padding, iconHeight);
                itemHeight = sizes[0];
                iconSizeMax = sizes[1];
                minTextSize = sizes[2];
                iconHeight = sizes[3];
                textHeight = sizes[4];
                gridLabel.setText(String.format(getString(R.string.n_columns), columns));
                break;

            case "viewges":
                // Works from itemHeight = gridItemWidth, so every grid change starts from the same
                // size. With itemHeight 260 on entry: iconSizeMax 200, itemHeight becomes 60 + 100 +
                // 200 = 360, and minTextSize 66, both then halved below to 100 and 33.
                itemHeight = gridItemWidth;
                iconSizeMax = (int) (itemHeight / 1.3);
                minTextSize = (itemHeight - iconSizeMax) + iconSizeMax / 2;
                itemHeight = iconSizeMax + minTextSize;
                minTextSize = iconSizeMax / 3;
                gridLabel.setText(String.format(getString(R.string.n_columns), columns));
                break;

            case "home":
                sizes = TileSizer.calcFitSizes(screenHeight, screenWidth, rows, columns, iconHeight);
                itemHeight = sizes[0];
                iconSizeMax = sizes[1];
                minTextSize = sizes[2];
                iconHeight = sizes[3];
                textHeight = sizes[4];
                txtWidth = sizes[5];
                gridLabel.setText(String.format(getString(R.string.n_rows_n_columns), rows, columns));
                break;

            case "dock":
                sizes = TileSizer.calcItemSizes(screenWidth, columns, dockItemSize, padding, iconHeight);
                itemHeight = sizes[0];
                iconSizeMax = sizes[1];
                minTextSize = sizes[2];
                iconHeight = sizes[3];
                textHeight = sizes[4];
                txtWidth = sizes[5];
                gridLabel.setText(String.format(getString(R.string.n_columns), columns));
                break;
        }

        // Both ranges are halved and the text range is kept in two forms. For example, an icon
        // range of 100 and a text range of 30 give iconSizeMax 50, halfTextSizeMax 15 and
        // fullTextSizeMax 30, the last used when icons are hidden.
        iconSizeMax = iconSizeMax / 2;
        minTextSize = minTextSize / 2;
        halfTextSizeMax = minTextSize;
        fullTextSizeMax = minTextSize * 2;

        refreshLayout();
    }

    private void pickTextColor() {
        pickingBkColor = false;
        ColorPickerDialog d = new ColorPickerDialog(this, txtColor, this);
        d.show();
    }

    /**
     * Takes the params from the given cell's icon, makes them square at the icon height (0 when
     * hidden) and sets the shared holder height. The same params object is then applied to the
     * other cells.
     */
    private void sizeIcon(ImageView iv) {
        int imgHeight = isIconVisible() ? iconHeight : 0;
        iconParams = iv.getLayoutParams();
        iconParams.height = iconParams.width = imgHeight;
        holderParams.height = itemHeight;
        layoutPending = false;
    }

    /**
     * Writes the flag at once, unlike sizes. Turning the icon off while labels are off checks the
     * label switch, whose listener runs setTxtVisible and a second refreshLayout, so at least one
     * of the two stays visible.
     */
    private void setIconVisible(boolean b) {
        LauncherState.prefs.edit().putBoolean(imgVisibleKey, b).apply();
        iconSizeBar.setEnabled(b);

        if (!b && !isTxtVisible())
            labelSwitch.setChecked(true);

        refreshLayout();
    }

    /**
     * Mirror of setIconVisible; it also enables or disables the label colour control.
     */
    private void setTxtVisible(boolean b) {
        LauncherState.prefs.edit().putBoolean(txtVisibleKey, b).apply();
        textSizeBar.setEnabled(b);
        findViewById(R.id.label_colour).setEnabled(b);

        if (!b && !isIconVisible())
            iconSwitch.setChecked(true);

        refreshLayout();
    }

    /**
     * For example, at density 2, dpToPx(80) is 160.
     */
    private int dpToPx(int dp)
    {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    /**
     * Copies the icon and name of drawer items, skipping folders, and stops once n entries exist.
     * The rest is filled with the launcher icon and the generic app label, so with n of 4 and two
     * non-folder items, two placeholders follow.
     */
    private void loadApps(int n) {
        apps = null;
        apps = new ArrayList<DrawerItem>();
        for (int i = 0; i < LauncherState.appItems.size(); i++) {
            DrawerItem item = LauncherState.appItems.get(i);
            if (!item.className.equals("g.glauncher.folder")) {
                DrawerItem app = new DrawerItem();
                app.icon = item.icon;
                app.displayName = item.displayName;
                apps.add(app);
            }
            if (apps.size() >= n) break;
        }
        while (apps.size() < n) {
            DrawerItem app = new DrawerItem();
            app.icon = IconLoader.loadDrawable(this, R.drawable.aug_launcher);
            app.displayName = getString(R.string.app);
            apps.add(app);
        }
    }

    // ==========================================
    // SHARED PREFERENCES ACCESS
    // ==========================================

    private int loadImgHeight() {
        // Defaults until the first save: icon 50, text height 20, text size 10.
        return LauncherState.prefs.getInt(imgHeightKey, 50);
    }

    private int loadIconHeightCurrent() {
        // The Current keys fall back to the stored values when they were never saved.
        return LauncherState.prefs.getInt(imgHeightCurrentKey, loadImgHeight());
    }

    private int loadTxtHeight() {
        return LauncherState.prefs.getInt(txtHeightKey, 20);
    }

    private int loadTxtSize() {
        return LauncherState.prefs.getInt(txtSizeKey, 10);
    }

    private int loadTxtSizeCurrent() {
        return LauncherState.prefs.getInt(txtSizeCurrentKey, loadTxtSize());
    }

    private void saveImgHeight(int height) {
        LauncherState.prefs.edit().putInt(imgHeightKey, height).apply();
    }

    private void saveTxtHeight(int height) {
        LauncherState.prefs.edit().putInt(txtHeightKey, height).apply();
    }

    private void saveTxtSize(int size) {
        LauncherState.prefs.edit().putInt(txtSizeKey, size).apply();
    }

    private void saveTxtWidth(int width) {
        switch (type) {
            case "home":
                LauncherState.prefs.edit().putInt("HOMETXTWIDTH", width).apply();
                break;
            case "view":
                LauncherState.prefs.edit().putInt("TXTWIDTH", width).apply();
                break;
            case "dock":
                LauncherState.prefs.edit().putInt("DOCKTXTWIDTH", width).apply();
                break;
        }
    }

    // ==========================================
    // NAVIGATION BAR & STATUS BAR
    // ==========================================

    private int getNavBarHeight() {
        // ISNAVINDISP overrides the guess from the window size. When it is false, or the platform
        // dimension is absent, the bar counts as 0.
        if (!LauncherState.prefs.getBoolean("ISNAVINDISP", isWindowSmallerThanDisplay()))
            return 0;

        Resources resources = getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    private Point getScreenSize() {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    private Point getRealDisplaySize() {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        return size;
    }

    private int getStatusBarHeight() {
        Resources resources = getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        // Fallback when the platform dimension is absent: 24 dp from API level M on and 25 dp
        // before, rounded up to pixels. At density 2.75, 24 dp gives 66.
        final int SB_HEIGHT_M = 24;
        final int SB_HEIGHT_DEFAULT = 25;
        int statusBarHeight = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? SB_HEIGHT_M : SB_HEIGHT_DEFAULT;

        statusBarHeight = (int) Math.ceil(statusBarHeight * resources.getDisplayMetrics().density);
        return statusBarHeight;
    }

    // ==========================================
    // LIFECYCLE & CALLBACKS
    // ==========================================

    private class ItemHolder {
        ImageView icon;
        TextView label;
        LinearLayout holder;
    }

    @Override
    protected void onDestroy() {
        // Sizes, grid or text colour changed
        if (hasChanges()) {
            // Home is told whether the row or column count differs from the snapshot.
            switch (type) {
                case "home":
                    LauncherState.homeCallbacks.refreshHome(
                            savedRows != rows || savedColumns != columns
                    );
                    break;
                case "viewges":
                    LauncherState.homeCallbacks.refreshGestures(true);
                    break;
                case "dock":
                    LauncherState.homeCallbacks.refreshDock(true);
                    break;
                case "view":
                    LauncherState.homeCallbacks.refreshDrawer();
                    break;
                case "folder":
                    LauncherState.homeCallbacks.refreshFolders();
                    break;
            }
        } else if (isBkColorChanged()) {
            // Only the background colour changed
            switch (type) {
                case "home":
                case "view":
                    break;
                case "viewges":
                    LauncherState.homeCallbacks.refreshGestures(false);
                    break;
                case "dock":
                    break;
                case "folder":
                    LauncherState.homeCallbacks.refreshFolders();
                    break;
            }
        }
        apps = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishing here leads on to onDestroy, which reports the changes to the launcher.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ==========================================
    // COLOR PICKER
    // ==========================================

    @Override
    public void onColorPicked(ColorPickerDialog dialog, int color) {
        if (pickingBkColor) {
            switch (type) {
                case "home":
                case "view":
                case "dock":
                    break;
                case "viewges":
                    LauncherState.prefs.edit().putInt("HOMEGESBACK", color).apply();
                    gridView.setBackgroundColor(color);
                    bkColorView.setBackgroundColor(color);
                    bkColor = color;
                    break;
                case "folder":
                    // Folder backgrounds keep an alpha of at least 100. For example, a picked
                    // alpha of 40 is raised to 100 with the same red, green and blue.
                    if (Color.alpha(color) < 100)
                        color = Color.argb(100, Color.red(color), Color.green(color), Color.blue(color));
                    LauncherState.prefs.edit().putInt("FOLDERBACKCLR", color).apply();
                    gridView.setBackgroundColor(color);
                    bkColorView.setBackgroundColor(color);
                    bkColor = color;
                    break;
            }
        } else {
            switch (type) {
                case "home":
                    LauncherState.prefs.edit().putInt("HOMETXTCLR", color).apply();
                    break;
                case "view":
                    LauncherState.prefs.edit().putInt("TXTCLR", color).apply();
                    break;
                case "dock":
                    LauncherState.prefs.edit().putInt("DOCKTXTCLR", color).apply();
                    break;
                case "viewges":
                    LauncherState.prefs.edit().putInt("GESTXTCLR", color).apply();
                    break;
                case "folder":
                    LauncherState.prefs.edit().putInt("FOLDERTXTCLR", color).apply();
                    break;
            }
            // Updates the swatch, the field and every recorded cell; cells inflated later read
            // txtColor in getView.
            textColorView.setBackgroundColor(color);
            txtColor = color;
            applyTxtColor();
        }
    }

    private void applyTxtColor() {
        for (ItemHolder holder : holders)
            holder.label.setTextColor(txtColor);
    }

    /**
     * Picks the label range by icon visibility and maps the current sizes back to slider
     * positions. It then rebuilds the preview items and grid and saves the sizes. Called from
     * computeLayout and after either switch flips.
     */
    private void refreshLayout() {

        minTextSize = (isIconVisible() ? halfTextSizeMax : fullTextSizeMax);
        iconSizeBar.setMax(iconSizeMax);
        textSizeBar.setMax(minTextSize);

        if (isIconVisible()) {
            // Slider position is the icon size above iconSizeMax, floored at 0; for example,
            // iconHeight 70 with iconSizeMax 50 gives 20.
            int p = iconHeight - iconSizeMax;
            if (p < 0) p = 0;
            if (iconSizeBar.getProgress() != p) iconSizeBar.setProgress(p);
        }

        if (isTxtVisible()) {

            // A label at least twice its base is capped at the top of the bar. With minTextSize
            // 15, textSize 40 gives 25 >= 15, so it becomes 30 at progress 15, while textSize 22
            // stays and gives progress 7.
            textSize = minTextSize <= (textSize - minTextSize) ? minTextSize * 2 : textSize;
            int p = textSize - minTextSize;
            if (textSizeBar.getProgress() != p) textSizeBar.setProgress(p);
        }

        // One preview item per column.
        loadApps(columns);
        updateGrid();
        // Saving here stores a switch or grid change even without a slider drag.
        saveSizes();
    }   

    /**
     * Public with a View parameter, the signature that layout onClick attributes require;
     * changetxtclr and screengrid share it.
     */
    public void changebkclr(View view) {
        pickingBkColor = true;
        ColorPickerDialog dialog = new ColorPickerDialog(this, bkColor, this);
        dialog.show();
    }

    public void changetxtclr(View view) {
        pickTextColor();
    }

    public void screengrid(View view) {
        // Stops a second dialog while one is pending.
        if (gridDialog != null) return;
        gridDialog = new GridPickerDialog(this, type, rows, columns, new GridPickerDialog.GridCallback() {
            @Override
            public void onSelectionChanged(int oldCol, int oldRow, int newCol, int newRow, String viewType) {
                gridDialog = null;
                // Nothing is written when the same grid comes back. Rows are stored only for view
                // and home, since the other types are sized by columns alone.
                if (oldRow != newRow || oldCol != newCol) {
                    columns = newCol;
                    rows = newRow;
                    SharedPreferences.Editor editor = LauncherState.prefs.edit();
                    if (viewType.equals("view")) {
                        editor.putInt("ROWNO", rows);
                    } else if (viewType.equals("home")) {
                        editor.putInt("HOMEROWNO", rows);
                    }
                    switch (viewType) {
                        case "home":
                            editor.putInt("HOMECOLUMNNO", columns);
                            break;
                        case "view":
                            editor.putInt("COLUMNNO", columns);
                            break;
                        case "viewges":
                            editor.putInt("GESCOLUMNNO", columns);
                            break;
                        case "folder":
                            editor.putInt("FOLDERCLNNO", columns);
                            break;
                        case "dock":
                            editor.putInt("DOCKITEMSNO", columns);
                            break;
                    }
                    editor.apply();
                    // Recomputes sizes for the new grid, which rebuilds the preview and saves.
                    computeLayout();
                }
            }
        });
    }

    // ==========================================
    // INNER CLASS - ICON ADAPTER
    // ==========================================

    private class IconAdapter extends ArrayAdapter<DrawerItem> {
        /**
         * Scratch references reused by each getView call, not state kept per position.
         */
        private ImageView iconView;
        private TextView labelView;
        private LinearLayout holderView;
        /**
         * Label size captured when the adapter is built, 0 when labels are hidden. Later slider
         * moves reach the cells through holders instead.
         */
        int textSize;

        IconAdapter(Context context) {
            super(context, R.layout.list_item, apps);
            // Starts holders over so that it lists only cells made by this adapter.
            holders = null;
            holders = new ArrayList<ItemHolder>();
            textSize = isTxtVisible() ? SizeSettings.this.textSize : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Cells are filled and recorded only when inflated here; a passed-in convertView is
            // returned unchanged.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_item, null, false);
                iconView = convertView.findViewById(R.id.item_app_icon);
                labelView = convertView.findViewById(R.id.item_app_label);
                holderView = convertView.findViewById(R.id.item_app_holder);

                if (layoutPending) sizeIcon(iconView);
                iconView.setLayoutParams(iconParams);
                holderView.setLayoutParams(holderParams);

                // If reading the entry throws, a stock icon is used; the label below falls back to
                // the generic app name the same way.
                try {
                    iconView.setImageDrawable(apps.get(position).icon);
                } catch (Exception ex) {
                    iconView.setImageResource(R.drawable.android_icon);
                }

                labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                labelView.setTextColor(txtColor);

                try {
                    labelView.setText(apps.get(position).displayName);
                } catch (Exception ex) {
                    labelView.setText(R.string.app);
                }

                ItemHolder holder = new ItemHolder();
                holder.icon = iconView;
                holder.holder = holderView;
                holder.label = labelView;
                holders.add(holder);
            }

            return convertView;
        }
    }

}
