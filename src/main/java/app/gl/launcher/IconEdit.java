/*
 * Lets the user replace the icon and label of one launcher entry. The entry is either a
 * home-screen item, keyed by its row id, or a drawer app or folder, keyed by package and class
 * name. onCreate reads the intent extras, binds the views and calls populateView, which loads any
 * stored custom icon and label, falls back to folder loaders or icon-pack icons, and fills a list
 * of image sources. The image picker result, the label dialog and both reset handlers change
 * iconData and label, then call saveEdits to write them to the database. onStop passes the final
 * values to LauncherState.homeCallbacks.
 */
package app.gl.launcher;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.gl.drag.DragDropDatabase;
import app.gl.drag.DragItem;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class IconEdit extends AppCompatActivity {

    /**
     * Each category is paired with ACTION_MAIN in queryThemeActivities, so installed theme
     * packages declaring any of them appear in the picker list as image sources.
     */
    public static final String[] themeCategories = {"com.anddoes.launcher.THEME",
            "com.teslacoilsw.launcher.THEME",
            "com.gau.go.launcherex.theme",
            "org.adw.launcher.THEMES"};
    private DragItem iconData = new DragItem(); // Whichever values aren't needed remains default
    /**
     * The LauncherState.appItems entry with the same package and class, found by findSavedItem; it
     * stays null when nothing matches, and loadIconPackIcon reads it.
     */
    private DrawerItem savedItem;
    /**
     * "HOME" selects the drag_drop_table path keyed by iconData.id; any other value selects
     * drawer_edit_table keyed by package and class.
     */
    private String from = "";
    private ImageView iconView;
    private TextView labelView, resetLabelView, resetIconView;
    /**
     * The activity's own label from the PackageManager. It is loaded only for plain apps and stays
     * "" for folders and special entries.
     */
    private String defaultLabel = "";
    /**
     * Set by every saveEdits call; onStop notifies the home callbacks only when it is true.
     */
    private boolean modified = false;
    private ListView iconList;
    /**
     * Image sources for the list. Index 0 is always the gallery entry, and the click handler
     * relies on that.
     */
    private List<DrawerItem> pickerItems = new ArrayList<>();
    private InputDialog labelDialog;
    private SQLiteDatabase database;
    /**
     * The value written to the label column. It is "[!]" while the default label applies, whereas
     * iconData.label holds the text actually shown.
     */
    private String label = "";

    private boolean isFromHome() {
        return from.equals("HOME");
    }

    private boolean isSpecialEntry() {
        return iconData.className.startsWith("+");
    }

    /**
     * For home items, this updates the label and current_icon columns of the drag_drop_table row
     * with this id. Otherwise it sets the package's DIY flag: for plain apps, when there is a
     * custom icon or a non-sentinel label; for folders and special entries, only when there is a
     * custom icon, and the folder row whose id equals packageName is renamed too. It then upserts
     * drawer_edit_table: update first, and insert only when no row matched, so the first edit of
     * an entry inserts and later ones update.
     */
    private void saveEdits() {
        modified = true;
        if (isFromHome()) {
            ContentValues data = new ContentValues();
            data.put("label", label);
            data.put("current_icon", iconData.customIcon);
            database.update("drag_drop_table", data,
                    "id=?", new String[]{String.valueOf(iconData.id)});
        } else {
            if (isPlainApp())
                DragDropDatabase.setDiyEnabled(
                        iconData.packageName,
                        iconData.customIcon != null || !label.equals("[!]"));
            else {
                DragDropDatabase.setDiyEnabled(iconData.packageName, iconData.customIcon != null);
                LauncherState.database.execSQL("UPDATE folder SET name=? WHERE id=?",
                        new Object[]{iconData.label, iconData.packageName});
            }
            ContentValues data = new ContentValues();
            data.put("pname", iconData.packageName);
            data.put("cname", iconData.className);
            data.put("icon", iconData.customIcon);
            data.put("label", label);
            int rows = database.update("drawer_edit_table", data,
                    "pname=? AND cname=?",
                    new String[]{iconData.packageName, iconData.className});
            if (rows < 1)
                database.insert("drawer_edit_table", null, data);
        }
    }

    /**
     * Returns null for bytes that do not decode to a bitmap and for any exception (a null blob
     * included), so callers fall through to their other icon sources.
     */
    private Drawable decodeIcon(byte[] iconBlob) {
        try {
            Bitmap bitmap = BitmapFactory.decodeByteArray(iconBlob, 0, iconBlob.length);
            if (bitmap == null)
                return null;
            return new BitmapDrawable(getResources(), bitmap);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The map is keyed by package name, so a package matching several categories or activities
     * keeps only the last ResolveInfo seen, in the order of themeCategories.
     */
    private HashMap<String, ResolveInfo> queryThemeActivities(PackageManager manager) {
        HashMap<String, ResolveInfo> activities = new HashMap<>();
        for (String category : themeCategories) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(category);
            List<ResolveInfo> resolveInfos =
                    manager.queryIntentActivities(intent, PackageManager.GET_META_DATA);
            for (ResolveInfo info : resolveInfos) {
                activities.put(info.activityInfo.packageName, info);
            }
        }
        return activities;
    }

    private boolean isPlainApp() {
        return !isFolder() && !isSpecialEntry();
    }

    private boolean isFolder() {
        return iconData.className.equals("g.glauncher.folder");
    }

    /**
     * PNG is lossless, so the quality argument of 100 has no effect on the output.
     */
    private byte[] encodePng(Bitmap bitmap) {
        if (bitmap == null)
            return null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * A disabled reset control is dimmed to 20% opacity as well as made unclickable.
     */
    private void setResetIconEnabled(boolean enabled) {
        resetIconView.setAlpha(enabled ? 1 : 0.2f);
        resetIconView.setEnabled(enabled);
    }

    private void setResetLabelEnabled(boolean enabled) {
        resetLabelView.setAlpha(enabled ? 1 : 0.2f);
        resetLabelView.setEnabled(enabled);
    }

    /**
     * Any open dialog is dismissed first so only one is shown. The validator rejects names
     * containing "[", "]" or "!", so a typed label can never equal the "[!]" sentinel. A name
     * equal to the current label closes the dialog without saving. For a plain app, typing the
     * default label stores the sentinel and disables reset: with default "Camera", entering
     * "Camera" saves label "[!]" while the view still shows "Camera".
     */
    private void showLabelDialog(String error) {
        if (labelDialog != null)
            labelDialog.dismiss();
        labelDialog = new InputDialog(this,
                new InputDialog.NameValidator() {
                    @Override
                    public boolean validate(String name) {
                        if (name.contains("[")
                                || name.contains("]")
                                || name.contains("!")) {
                            labelDialog.showError(getString(R.string.custom_label_rule));
                            return false;
                        }
                        if (iconData.label.equals(name))
                            return true;
                        label = name;
                        setResetLabelEnabled(true);
                        if (isPlainApp() && defaultLabel.equals(name)) {
                            label = "[!]";
                            setResetLabelEnabled(false);
                        }
                        labelView.setText(name);
                        iconData.label = name;
                        saveEdits();
                        return true;
                    }
                },
                iconData.label, getString(R.string.label_label),
                error, "");
        labelDialog.show();
    }

    /**
     * Names containing a dot are skipped. Only the first entry whose label matches is removed, and
     * the removal happens after the loop so the list is not changed while it is being iterated.
     */
    private void removeDrawerFolderEntry(String name) {
        if (name.contains("."))
            return;
        LauncherState.AppEntry delEntry = null;
        for (LauncherState.AppEntry entry : LauncherState.drawerFolderEntries) {
            if (entry.label.equals(name)) {
                delEntry = entry;
                break;
            }
        }
        if (delEntry != null)
            LauncherState.drawerFolderEntries.remove(delEntry);
    }

    /**
     * Same matching rules as removeDrawerFolderEntry, applied to the home folder list.
     */
    private void removeHomeFolderEntry(String name) {
        if (name.contains("."))
            return;
        LauncherState.AppEntry delEntry = null;
        for (LauncherState.AppEntry entry : LauncherState.homeFolderEntries) {
            if (entry.label.equals(name)) {
                delEntry = entry;
                break;
            }
        }
        if (delEntry != null)
            LauncherState.homeFolderEntries.remove(delEntry);
    }

    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Starts from savedItem's active icon. When the ICONPACK preference is on and a pack is
     * loaded, a throwaway DrawerItem carries the package, class and hidden state to applyIconPack.
     * Its resulting icon replaces the base one only when it is non-null. savedItem is set through
     * loadActivityLabel, which populateView calls for plain apps, the only kind that reaches this
     * method.
     */
    private void loadIconPackIcon() {
        iconData.icon = savedItem.activeIcon;
        if (LauncherState.prefs.getBoolean("ICONPACK", false)) {
            if (LauncherState.iconPack == null) return;
            DrawerItem item = new DrawerItem();
            item.activeIcon = iconData.icon;
            item.hidden = savedItem.hidden;
            item.packageName = iconData.packageName;
            item.className = iconData.className;
            LauncherState.iconPack.applyIconPack(item, false);
            Drawable res = item.icon;
            if (res != null) iconData.icon = res;
        }
    }

    /**
     * The loop has no break, so if several items match, the last one wins.
     */
    private void findSavedItem() {
        for (DrawerItem item : LauncherState.appItems)
            if (item.packageName.equals(iconData.packageName)
                    && item.className.equals(iconData.className))
                savedItem = item;
    }

    /**
     * The cached drawer folder entry is removed before FolderIconLoader is asked for the folder's
     * icon.
     */
    private Drawable loadFolderDefaultIcon() {
        removeDrawerFolderEntry(iconData.packageName);
        return new FolderIconLoader().getFolderEntry(iconData.packageName, this).icon;
    }

    private Drawable loadHomeFolderDefaultIcon() {
        removeHomeFolderEntry(iconData.packageName);
        return new HomeFolderIconLoader().getFolder(iconData.packageName, this).icon;
    }

    /**
     * Reads the icon column, not current_icon, of the home row with this id. Returns null when
     * there is no row or the blob does not decode.
     */
    private Drawable loadCustomIcon() {
        Drawable customDrawable = null;
        Cursor cursor = database.rawQuery("SELECT icon FROM drag_drop_table WHERE id="
                + iconData.id, null);
        if (cursor.moveToNext()) {
            customDrawable = decodeIcon(cursor.getBlob(0));
        }
        cursor.close();
        return customDrawable;
    }

    /**
     * If the component no longer exists, the exception is logged and defaultLabel stays "".
     */
    private void loadActivityLabel() {
        findSavedItem();
        PackageManager manager = getPackageManager();
        try {
            ActivityInfo info = manager.getActivityInfo(
                    new ComponentName(iconData.packageName, iconData.className), 0);
            defaultLabel = info.loadLabel(manager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Each theme activity's declared icon resource is tried first. loadIcon is used when that
     * throws or yields null. After the case-insensitive sort by display name, the gallery entry is
     * inserted at index 0, so it stays first whatever its name.
     */
    private void loadPickerItems() {
        PackageManager packageManager = getPackageManager();
        HashMap<String, ResolveInfo> map = queryThemeActivities(packageManager);
        for (String packageName: map.keySet()) {
            ResolveInfo info = map.get(packageName);
            DrawerItem item = new DrawerItem();
            item.packageName = info.activityInfo.packageName;
            item.className = info.activityInfo.name;
            item.displayName = info.activityInfo.loadLabel(packageManager).toString();
            try {
                item.icon = packageManager.getDrawable(item.packageName,
                        info.activityInfo.getIconResource(),
                        null);
            } catch (Exception ignored) {}
            if (item.icon == null)
                item.icon = info.activityInfo.loadIcon(packageManager);
            pickerItems.add(item);
        }
        Collections.sort(pickerItems, new Comparator<DrawerItem>() {
            @Override
            public int compare(DrawerItem lhs, DrawerItem rhs) {
                return lhs.displayName.compareToIgnoreCase(rhs.displayName);
            }
        });
        DrawerItem item = new DrawerItem();
        item.packageName = getPackageName();
        item.className = HomeActivity.class.getCanonicalName();
        item.displayName = getString(R.string.pick_from_gallery);
        item.icon = app.icons.IconLoader.loadDrawable(this, R.mipmap.ic_launcher);
        pickerItems.add(0, item);
    }

    /**
     * The reset controls start disabled and are enabled below only when a stored custom icon or
     * label is found.
     */
    private void populateView() {
        loadPickerItems();
        setResetIconEnabled(false);
        setResetLabelEnabled(false);

        if (isPlainApp())
            loadActivityLabel();

        // The column indices follow the drag_drop_table layout. A non-empty custom icon is
        // preferred over the fallback icon, and empty blobs count as absent.
        if (isFromHome()) {
            Cursor cursor = database.rawQuery("SELECT * FROM drag_drop_table WHERE id="
                    + iconData.id, null);
            if (cursor.moveToNext()) {
                iconData.pageId = cursor.getInt(1);
                iconData.cellX = cursor.getInt(2);
                iconData.cellY = cursor.getInt(3);
                iconData.spanX = cursor.getInt(4);
                iconData.spanY = cursor.getInt(5);
                iconData.label = cursor.getString(8);
                iconData.customIcon = cursor.getBlob(9);
                iconData.fallbackIcon = cursor.getBlob(10);
                iconData.intentUri = cursor.getString(11);
                iconData.widgetId = cursor.getInt(12);
                if (iconData.customIcon != null && iconData.customIcon.length > 0)
                    iconData.icon = decodeIcon(iconData.customIcon);
                else if (iconData.fallbackIcon != null && iconData.fallbackIcon.length > 0)
                    iconData.icon = decodeIcon(iconData.fallbackIcon);
            }
            cursor.close();

            // Reset is enabled only when a stored icon decoded. Otherwise a folder gets its home
            // folder icon and a plain app its icon-pack or active icon.
            if (iconData.icon == null) {
                if (isFolder())
                    iconData.icon = new HomeFolderIconLoader()
                            .getFolder(iconData.packageName, this).icon;
                else if (isPlainApp())
                    loadIconPackIcon();
            } else
                setResetIconEnabled(true);

            label = iconData.label;

            // A missing label is normalised to the sentinel. Plain apps then display their default
            // label; folders and special entries, which have none, an empty one.
            if (label == null || label.equals("[!]")) {
                label = "[!]";
                iconData.label = defaultLabel;
            } else {
                if (isPlainApp())
                    setResetLabelEnabled(true);
            }

        } else {
            // In drawer_edit_table, column 2 holds the icon blob and column 3 the label.
            Cursor cursor = database.rawQuery(
                    "SELECT * FROM drawer_edit_table WHERE pname=? AND cname=?",
                    new String[] {iconData.packageName, iconData.className});
            if (cursor.moveToNext()) {
                iconData.customIcon = cursor.getBlob(2);
                if (iconData.customIcon != null && iconData.customIcon.length > 0)
                    iconData.icon = decodeIcon(iconData.customIcon);
                iconData.label = cursor.getString(3);
            }
            cursor.close();
            label = iconData.label;
            if (iconData.icon == null) {
                if (isFolder())
                    iconData.icon = new FolderIconLoader().getFolderEntry(iconData.packageName, this).icon;
                else if (isPlainApp())
                    loadIconPackIcon();
            } else
                setResetIconEnabled(true);

            // A folder without a custom label shows its name from the folder table (column 1), or
            // "No name" if no row matches. Other entries switch to the sentinel and show
            // defaultLabel.
            if (iconData.label == null || iconData.label.equals("[!]")) {
                if (isFolder()) {
                    Cursor folderCursor = LauncherState.database.rawQuery(
                            "SELECT * FROM folder WHERE id=?",
                            new String[]{iconData.packageName});
                    if (folderCursor.moveToNext())
                        iconData.label = folderCursor.getString(1);
                    else
                        iconData.label = "No name";
                    folderCursor.close();
                } else {
                    label = "[!]";
                    iconData.label = defaultLabel;
                }
            } else {
                if (isPlainApp())
                    setResetLabelEnabled(true);
            }
        }
        // If no icon could be resolved, the view is left unbound: no icon, label, list adapter or
        // click handler is set.
        if (iconData.icon == null)
            return;

        iconView.setImageDrawable(iconData.icon);
        labelView.setText(iconData.label);
        // Views are looked up again on every call, whether convertView is recycled or new. The two
        // fields are only scratch holders.
        iconList.setAdapter(new ArrayAdapter<DrawerItem>(this,
                R.layout.diy_list_item, pickerItems) {
            ImageView iconImage;
            TextView labelText;

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null)
                    convertView = LayoutInflater
                            .from(getContext())
                            .inflate(R.layout.diy_list_item, null, false);
                labelText = convertView.findViewById(R.id.diy_item_TextView);
                iconImage = convertView.findViewById(R.id.diy_item_ImageView);
                labelText.setText(pickerItems.get(position).displayName);
                iconImage.setImageDrawable(pickerItems.get(position).icon);
                return convertView;
            }
        });
        // Position 0 hands the edit over to WallpaperSet with the current identity, labels and
        // "DIYicon" in a bundle, and this activity finishes. Any other position asks that theme
        // package for an image with ACTION_PICK, falling back to ACTION_GET_CONTENT when no
        // activity resolves. Both use request code 10. Any exception shows a toast and is logged.
        iconList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    if (position == 0) {
                        Intent intent = new Intent(IconEdit.this, WallpaperSet.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("id", iconData.id);
                        bundle.putString("packageName", iconData.packageName);
                        bundle.putString("className", iconData.className);
                        bundle.putString("currentLabel", iconData.label);
                        bundle.putString("label", label);
                        bundle.putString("from", from);
                        bundle.putString("which", "DIYicon");
                        intent.putExtras(bundle);
                        startActivity(intent);
                        finish();
                        return;
                    }
                    Adapter adapter = parent.getAdapter();
                    DrawerItem item = (DrawerItem) adapter.getItem(position);
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    intent.setPackage(item.packageName);
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(intent, 10);
                    } else {
                        intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        intent.setPackage(item.packageName);
                        startActivityForResult(intent, 10);
                    }
                } catch (Exception e) {
                    showToast(getString(R.string.cant_pick_icon));
                    ErrorLogger.logException(e);
                }
            }
        });
    }

    public void changeLabel(View view) {
        showLabelDialog(getString(R.string.enter_new_label));
    }

    /**
     * The request code is not checked, so any OK result with image data is applied. The bitmap is
     * shown, stored as PNG and saved, and a folder's cached entry is dropped. Failures are only
     * logged, and the stored icon is left unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            try {
                Uri uri = data.getData();
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                iconView.setImageBitmap(bitmap);
                iconData.customIcon = encodePng(bitmap);
                saveEdits();
                setResetIconEnabled(true);
                if (isFolder()) {
                    if (isFromHome())
                        removeHomeFolderEntry(iconData.packageName);
                    else
                        removeDrawerFolderEntry(iconData.packageName);
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The theme is set before super.onCreate so it applies to the new window. A missing or empty
     * package or class name ends the activity at once. The id defaults to 0 when absent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(ThemeUtils.currentThemeStyle());
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        iconData.packageName = intent.getStringExtra("packageName");
        iconData.className = intent.getStringExtra("className");
        from = intent.getStringExtra("from");
        iconData.id = intent.getIntExtra("id", 0);
        if (iconData.packageName == null || iconData.packageName.isEmpty()
                || (iconData.className == null) || iconData.className.isEmpty()) {
            finish();
            return;
        }
        setContentView(R.layout.icon_edit);
        ThemeUtils.setupActionBar(this);
        iconView = findViewById(R.id.icon_edit_icon);
        labelView = findViewById(R.id.icon_edit_label);
        resetIconView = findViewById(R.id.icon_edit_reset_icon);
        resetIconView.setBackgroundResource(ThemeUtils.currentItemSelector());
        resetIconView.setTextColor(ThemeUtils.currentTextColor());
        resetLabelView = findViewById(R.id.icon_edit_reset_label);
        resetLabelView.setBackgroundResource(ThemeUtils.currentItemSelector());
        resetLabelView.setTextColor(ThemeUtils.currentTextColor());
        iconList = findViewById(R.id.icon_edit_list);
        int backgroundRes = ThemeUtils.aboutIconRes();
        findViewById(R.id.diy_host).setBackgroundResource(backgroundRes);
        iconList.setBackgroundResource(backgroundRes);
        // Folders and special entries have no default label, so resetting the label is not offered
        // for them.
        if (iconData.className.equals("g.glauncher.folder") ||
                iconData.className.startsWith("+"))
            resetLabelView.setVisibility(View.GONE);
        // Without the drag-drop database nothing can be loaded or saved, so the activity closes.
        database = DragDropDatabase.getDatabase();
        if (database == null) {
            finish();
            return;
        }
        populateView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs only when the activity is finishing after at least one saved edit. Home items receive
     * the raw label, which may be "[!]". Drawer items receive the drawable on screen and the
     * displayed label.
     */
    @Override
    protected void onStop() {
        if (isFinishing() && modified) {
            if (isFromHome()) {
                LauncherState.homeCallbacks.applyIconData(
                        iconData.id, iconData.customIcon, label);
            } else {
                LauncherState.homeCallbacks.updateDrawerItem(
                        iconData.packageName, iconData.className,
                        iconView.getDrawable(), iconData.label);
            }
        }
        super.onStop();
    }

    /**
     * The cleared icon is saved before a default is reloaded for the entry's kind: a folder icon
     * from the matching loader, the icon-pack icon for plain apps, or the home row's icon column
     * for special entries.
     */
    public void resetIcon(View view) {
        iconData.customIcon = null;
        saveEdits();
        if (isFolder())
            if (isFromHome())
                iconData.icon = loadHomeFolderDefaultIcon();
            else
                iconData.icon = loadFolderDefaultIcon();
        else if (!isSpecialEntry())
            loadIconPackIcon();
        else
            iconData.icon = loadCustomIcon();
        iconView.setImageDrawable(iconData.icon);
        setResetIconEnabled(false);
    }

    /**
     * The sentinel is saved while the view shows defaultLabel. This is the same state the label
     * dialog produces when the default name is typed.
     */
    public void resetLabel(View view) {
        label = "[!]";
        saveEdits();
        iconData.label = defaultLabel;
        labelView.setText(iconData.label);
        setResetLabelEnabled(false);
    }
}
