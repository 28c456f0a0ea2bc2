/*
 * Applies an icon pack to launcher items. Construction reads the pack package from preferences,
 * loads its resources and parses its appfilter XML into a map from component string to drawable
 * name, plus back, mask and front layer bitmaps and an optional scale. It then themes every app
 * item, and hidden items when they are not shown. Mapped items get the pack drawable or a
 * day-of-month calendar drawable; others get their active icon scaled, masked and framed by random
 * layers. A pack that fails to load resets the preferences to the default package.
 */
package app.gl.launcher;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import app.gl.drag.DragDropDatabase;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class IconPack {

    /**
     * Keys are "ComponentInfo{package/class}" strings; values are drawable names or "/" + prefix
     * for calendar entries. It stays null for the default package or a pack whose resources cannot
     * be found.
     */
    private HashMap<String, String> componentMap;
    private Resources resources;
    /**
     * Full-size bitmaps from iconback, iconmask and iconupon; they are null only when initialize
     * stops early.
     */
    private List<Bitmap> backLayers = null;
    private List<Bitmap> maskLayers = null;
    private List<Bitmap> frontLayers = null;
    /**
     * Side of the scaled app icon and the offset that centres it in the full square, both set by
     * computeScale.
     */
    private int iconSize;
    private int offsetX,offsetY;
    /**
     * 0.75 applies when a pack has layers but no valid scale tag; hasScale records that a scale
     * tag parsed.
     */
    private float scaleFactor = 0.75f;
    private String packageName;
    private PackageManager packageManager;
    private boolean hasScale = false;

    IconPack(Context context) {
        initialize(context);
    }

    /**
     * Renders a named pack drawable into an icon-sized ARGB_4444 square. Returns null when
     * the name does not resolve or the drawable is null.
     */
    private Bitmap loadBitmap(String drawableName) {
        // getIdentifier returns 0 when the pack has no drawable of that name.
        int id = resources.getIdentifier(drawableName, "drawable", packageName);
        if (id != 0) {
            Drawable drawable = packageManager.getDrawable(packageName, id, null);
            if(drawable != null){
                Bitmap bitmap = null;
                // Drawn at the full LauncherState.iconSize, so layers and mapped icons fill the
                // square and are placed at 0, 0.
                bitmap = Bitmap.createBitmap(LauncherState.iconSize,LauncherState.iconSize,Bitmap.Config.ARGB_4444);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0,0,LauncherState.iconSize,LauncherState.iconSize);
                drawable.draw(canvas);
                return bitmap;
            }
        }
        return null;
    }

    /**
     * Builds a full-size icon in layer order: one back layer, the app icon scaled to iconSize at
     * the offsets, then one front layer. With a mask, the icon goes on its own bitmap and the mask
     * is drawn over it in DST_OUT mode, which erases the icon wherever the mask is opaque. Each
     * call picks layers at random, so icons may differ when a pack has several of a kind.
     */
    private Drawable composeIcon(Drawable originalDrawable) {
        if(LauncherState.iconSize <= 0) return originalDrawable;
        // No layers and no scaling: the original drawable object itself is returned.
        if(backLayers.size() < 1 && frontLayers.size() < 1 && maskLayers.size() < 1 && scaleFactor == 1.0f) return originalDrawable;
        Bitmap iconResult = Bitmap.createBitmap(LauncherState.iconSize,LauncherState.iconSize,Bitmap.Config.ARGB_4444);
        Canvas canvasResult = new Canvas(iconResult);
        if (backLayers.size() > 0) {
            int i = new Random().nextInt(backLayers.size());
            Bitmap curBitmap = backLayers.get(i);
            if (curBitmap != null) {
                canvasResult.drawBitmap(curBitmap, 0, 0, null);
            }
        }
        // iconSize is 0 when the scale is 0, and then only the layers are drawn.
        if (iconSize > 0) {
            Bitmap iconBit = null;
            iconBit = Bitmap.createBitmap(iconSize,iconSize,Bitmap.Config.ARGB_4444);
            Canvas iconCanvas = new Canvas(iconBit);
            originalDrawable.setBounds(0,0,iconSize,iconSize);
            originalDrawable.draw(iconCanvas);
            iconCanvas.save();
            if (maskLayers.size() > 0) {
                int i = new Random().nextInt(maskLayers.size());
                Bitmap curBitmap = maskLayers.get(i);
                if (curBitmap != null) {
                    Bitmap pictureResult = Bitmap.createBitmap(LauncherState.iconSize,LauncherState.iconSize,Bitmap.Config.ARGB_4444);
                    Canvas canvas = new Canvas(pictureResult);
                    Paint transparentPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
                    // A separate bitmap lets the mask erase only the icon, not the back layer
                    // already on the result.
                    canvas.drawBitmap(iconBit, offsetX, offsetY, null);
                    canvas.save();
                    canvas.restore();
                    transparentPainter.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                    canvas.drawBitmap(curBitmap, 0, 0, transparentPainter);
                    transparentPainter.setXfermode(null);
                    canvas.save();
                    canvasResult.drawBitmap(pictureResult, 0, 0, null);
                }
            } else {
                canvasResult.drawBitmap(iconBit, offsetX, offsetY, null);
            }
        }
        if (frontLayers.size() > 0) {
            int i = new Random().nextInt(frontLayers.size());
            Bitmap curBitmap = frontLayers.get(i);
            if (curBitmap != null) {
                canvasResult.drawBitmap(curBitmap, 0, 0, null);
            }
        }
        canvasResult.save();
        return new BitmapDrawable(resources, iconResult);
    }

    /**
     * Takes appfilter from the pack's xml resources first and, when absent, from its assets as
     * UTF-8, parses it, then themes the items.
     */
    private void loadIconPack() {
        // The default package means no pack: componentMap stays null and applyIconPack does
        // nothing.
        if(packageName.equals("g.app.gl.al")) return;
            componentMap = new HashMap<>();
            if (LauncherState.appItems == null) return;
            if(LauncherState.hiddenItems == null) return;
            String name = "appfilter";
            XmlPullParser parser = null;
            InputStream inputStream = null;
            try {
                int appFilterId = resources.getIdentifier(name, "xml", packageName);
                if (appFilterId != 0) {
                    parser =  resources.getXml(appFilterId);
                } else {
                    inputStream = resources.getAssets().open(name + ".xml");
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    parser = factory.newPullParser();
                    parser.setInput(inputStream, "UTF-8");
                }
            } catch (Exception e) {}
            // No appfilter: the preferences return to the default pack and the map stays empty, so
            // applyIconPack returns at once.
            if (parser == null){
                LauncherState.prefs.edit().putBoolean("ICONPACK",false).putString("ICONPACKPACKAGE","g.app.gl.al").putString("ICONPACKPACKAGELABEL","Default").apply();
                return;
            }
            try {
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        int type = -1;
                        String tag = parser.getName();
                        // Tags become type codes; any other tag stays -1 and matches no case.
                        switch (tag){
                            case "item" : type = 1;break;
                            case "iconback" : type = 2;break;
                            case "iconupon" : type = 3;break;
                            case "iconmask" : type = 4;break;
                            case "scale" : type = 5;break;
                            case "calendar" : type = 0;break;
                        }
                        switch (type) {
                            case 0 : {  //calendar
                                String component = parser.getAttributeValue(null, "component");
                                String calendarPrefix = parser.getAttributeValue(null, "prefix");
                                if ((component != null) && (calendarPrefix != null)) {
                                    // A prefix counts only when drawable prefix + "11" exists;
                                    // prefix "cal_" needs "cal_11". The leading "/" lets
                                    // applyIconPack tell it from a plain drawable name.
                                    int dayId = resources.getIdentifier(calendarPrefix + "11", "drawable", packageName);
                                    if (dayId != 0) {
                                        componentMap.put(component, "/" + calendarPrefix);
                                    }
                                }
                                break;
                            }
                            case 1 : {
                                String component = parser.getAttributeValue(null, "component");
                                String drawable = parser.getAttributeValue(null, "drawable");
                                if ((component == null) || (drawable == null)) {
                                    break;
                                }
                                // The first entry for a component is stored unchecked; a later
                                // duplicate replaces it only if its drawable resolves.
                                if (componentMap.containsKey(component)) {
                                    int drawableId = resources.getIdentifier(drawable, "drawable", packageName);
                                    if (drawableId == 0) {
                                        break;
                                    }
                                    componentMap.put(component, drawable);
                                } else {
                                    componentMap.put(component, drawable);
                                    break;
                                }
                                break;
                            }
                            case 2 : {  //back
                                // Every attribute value is taken as a drawable name, whatever the
                                // attribute is called; names that do not resolve are skipped.
                                int iconsCount = parser.getAttributeCount();
                                if (iconsCount > 0) {
                                    for (int i = 0; i < iconsCount; i++) {
                                        String drawableName = parser.getAttributeValue(i);
                                        Bitmap bitmap = loadIconBitmap(drawableName);
                                        if (bitmap != null) {
                                            backLayers.add(bitmap);
                                        }
                                    }
                                }
                                break;
                            }
                            case 3 : {  //upon
                                int iconsCount = parser.getAttributeCount();
                                if (iconsCount > 0) {
                                    for (int i = 0; i < iconsCount; i++) {
                                        String drawableName = parser.getAttributeValue(i);
                                        Bitmap bitmap = loadIconBitmap(drawableName);
                                        if (bitmap != null) {
                                            frontLayers.add(bitmap);
                                        }
                                    }
                                }
                                break;
                            }
                            case 4 : {    //mask
                                int iconsCount = parser.getAttributeCount();
                                if (iconsCount > 0) {
                                    for (int i = 0; i < iconsCount; i++) {
                                        String drawableName = parser.getAttributeValue(i);
                                        Bitmap bitmap = loadIconBitmap(drawableName);
                                        if (bitmap != null) {
                                            maskLayers.add(bitmap);
                                        }
                                    }
                                }
                                break;
                            }
                            case 5 : {
                                String factor = parser.getAttributeValue(null, "factor");
                                if (!TextUtils.isEmpty(factor)){
                                    // An unparsable factor falls back to 0.75 and leaves hasScale
                                    // as it was; a negative one is made positive in computeScale.
                                    try {
                                        scaleFactor = Float.parseFloat(factor);
                                        hasScale = true;
                                    } catch (Exception e) {
                                        scaleFactor = 0.75f;
                                    }
                                }
                                break;
                            }
                        }
                    }
                    // Advancing at the bottom covers every event, including tags that matched no
                    // case.
                    parser.next();
                    eventType = parser.getEventType();
                }
                // Scale depends on whether any layers exist, so it is settled after parsing and
                // before any icon is composed.
                computeScale();
                int count = LauncherState.appItems.size();
                for (int i = 0; i < count ; i++) {
                    DrawerItem item = LauncherState.appItems.get(i);
                    // Entries with this folder class name are left untouched.
                    if(item.className.equals("g.glauncher.folder")) continue;
                    applyIconPack(item,true);
                }
                // Hidden items are themed only while showHidden is false.
                if(!LauncherState.showHidden){
                int hiddenCount = LauncherState.hiddenItems.size();
                for (int i = 0; i < hiddenCount ; i++) {
                    DrawerItem item = LauncherState.hiddenItems.get(i);
                    if(item.className.equals("g.glauncher.folder")) continue;
                    applyIconPack(item,true);
                }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                LauncherState.prefs.edit().putBoolean("ICONPACK",false).putString("ICONPACKPACKAGE","g.app.gl.al").putString("ICONPACKPACKAGELABEL","Default").apply();
            } finally {
                if (inputStream != null) try { inputStream.close(); } catch (Exception e) {}
            }

    }

    /**
     * Resets pack state and loads the pack named by ICONPACKPACKAGE, defaulting to the launcher's
     * own package. If the package cannot be found, the preferences are reset and the map and layer
     * lists stay null.
     */
    private void initialize(Context context) {
        resources = null;
        packageManager = null;
        packageManager = context.getPackageManager();
        packageName = LauncherState.prefs.getString("ICONPACKPACKAGE","g.app.gl.al");
        try {
            resources = packageManager.getResourcesForApplication(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            LauncherState.prefs.edit().putBoolean("ICONPACK",false).putString("ICONPACKPACKAGE","g.app.gl.al").putString("ICONPACKPACKAGELABEL","Default").apply();
            return;
        }
        backLayers = null;
        frontLayers = null;
        maskLayers = null;
        backLayers = new ArrayList<Bitmap>();
        maskLayers = new ArrayList<Bitmap>();
        frontLayers = new ArrayList<Bitmap>();
        // Reset before parsing so a pack without a scale tag gets 0.75 again.
        hasScale = false;
        scaleFactor = 0.75f;
        loadIconPack();
    }

    /**
     * Loads prefix + unpadded day of month; on the 7th that is prefix + "7". In memory, the item's
     * allItems entry is updated in place or appended, with calendarDay set to the day. If the day
     * drawable is missing, the composed active icon is used.
     */
    private void applyCalendarIcon(DrawerItem appInfo, String value ,boolean inMemory){
        Calendar c = Calendar.getInstance();
        int day = c.get(Calendar.DAY_OF_MONTH);
        // substring(1) drops the leading "/"; on the 21st, prefix "cal_" loads "cal_21".
        Drawable d = loadDrawable(value.substring(1) + String.valueOf(day));
        if(d != null){
            // Removing and re-inserting at the same index keeps the item's position in allItems.
            int index = LauncherState.allItems.indexOf(appInfo);
            appInfo.icon = d;
            if(inMemory){
                if(index >= 0){
                    LauncherState.allItems.remove(index);
                    appInfo.calendarDay = day;
                    appInfo.checked = true;
                    LauncherState.allItems.add(index,appInfo);
                }
                else {
                    appInfo.calendarDay = day;
                    appInfo.checked = true;
                    LauncherState.allItems.add(appInfo);
                }
            }
        }
        else{
            Drawable pd = composeIcon(appInfo.activeIcon);
            if(pd != null) appInfo.icon = pd;
        }
    }

    /**
     * True only when custom icons are enabled for the package and the first matching
     * drawer_edit_table row holds a non-empty icon blob; the loop breaks after one row.
     */
    private boolean hasCustom(DrawerItem appInfo){
        boolean result = false;
        if(DragDropDatabase.isDiyEnabled(appInfo.packageName)){
            Cursor cursor = DragDropDatabase.getDatabase().rawQuery("SELECT icon FROM drawer_edit_table WHERE pname=? AND cname=?",new String[]{appInfo.packageName,appInfo.className});
            while (cursor.moveToNext()) {
                byte[] icon = cursor.getBlob(0);
                if(icon != null && icon.length > 0) result = true;
                break;
            }
            cursor.close();
        }
        return result;
    }

    private Drawable loadDrawable(String drawableName) {
        Bitmap bitmap = loadBitmap(drawableName);
        if(bitmap == null) return null;
        return new BitmapDrawable(resources,bitmap);
    }

    /**
     * Example: LauncherState.iconSize 96 with scale 0.75 gives iconSize 72 and offsets of 12 on each axis.
     */
    private void computeScale(){
        // A negative factor such as -0.8 becomes 0.8.
        scaleFactor = Math.abs(scaleFactor);
        // With no layers and either no scale tag or a zero scale, the factor becomes 1.0, so
        // composeIcon returns icons untouched.
        if((!hasScale && (backLayers.size() < 1 && frontLayers.size() < 1 && maskLayers.size() < 1)) || (hasScale && scaleFactor == 0.0f && (backLayers.size() < 1 && frontLayers.size() < 1 && maskLayers.size() < 1))) scaleFactor = 1.0f;
        // A factor above 1 gives negative offsets: size 100 at 1.2 gives iconSize 120 and offsets
        // of -10, cropping the icon at every edge.
        iconSize = (int) (LauncherState.iconSize * scaleFactor);
        offsetX = (LauncherState.iconSize - iconSize) / 2;
        offsetY = offsetX;
    }

    private Bitmap loadIconBitmap(String entry) {
        return loadBitmap(entry);
    }

    /**
     * A custom icon wins when inMemory. Key format is "ComponentInfo{packageName/className}". Unmapped
     * apps get their active icon composed with the layers.
     */
    public void applyIconPack(DrawerItem appInfo, boolean inMemory) {
        // A null map means no pack is loaded; an empty one means appfilter gave no entries, and
        // then even composition is skipped.
        if (componentMap == null)
            return;
        if (componentMap.size() < 1) return;
        // Only in-memory updates defer to a custom icon stored in the database.
        if(inMemory){
            if(hasCustom(appInfo)) return;
        }
        String componentNameString = "ComponentInfo{" + appInfo.packageName+ "/" + appInfo.className + "}";
        Drawable d = null;
        if (componentMap.containsKey(componentNameString)) {
            String drawableName = componentMap.get(componentNameString);
            // calendar entries are stored as "/" + prefix
            if (drawableName.startsWith("/")) {
                applyCalendarIcon(appInfo,drawableName,inMemory);
                return;
            }
            // Hidden items with SHOULDSHOWDYNAMICICON on get their composed active icon instead of
            // the pack drawable.
            if(appInfo.hidden && LauncherState.prefs.getBoolean("SHOULDSHOWDYNAMICICON",false)) {
                d = composeIcon(appInfo.activeIcon);
                if(d == null) return;
            }
            else {
                d = loadDrawable(drawableName);
                // A mapped drawable that fails to load is removed from the map, so later calls for
                // this component go straight to composition.
                if(d == null) {
                    componentMap.remove(componentNameString);
                    d = composeIcon(appInfo.activeIcon);
                    if(d == null) return;
                }
            }
        }
        else{
            d = composeIcon(appInfo.activeIcon);
            // composeIcon hands back a null active icon unchanged, and then the current icon is
            // kept.
            if(d == null) return;
        }
        appInfo.icon = d;
    }
}
