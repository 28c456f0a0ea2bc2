/*
 * Builds the picture shown for a home-screen folder from the rows stored on that folder's page,
 * and caches it in LauncherState.homeFolderEntries under the folder name. getFolder is the entry
 * point. It answers from the cache, then from a stored current_icon, and only then calls
 * loadFolder. loadFolder reads the folder's rows, puts nested folders ahead of apps and collects
 * up to four icons. For nested folders it recurses through getFolder, which caches them as well.
 * It passes the icons to composeFolderBitmap, which paints them in a 2x2 grid. Rows that no longer
 * resolve are deleted along the way, so loading also prunes the table.
 */
package app.gl.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import app.icons.IconLoader;

import app.gl.drag.DragDropDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Builds folder icons from drag_drop_table rows. Results are cached in LauncherState.homeFolderEntries under
 * the folder page name.
 */
public class HomeFolderIconLoader {

	// Draws up to four icons in a 2x2 grid onto an enlarged copy of the default icon bitmap
    private Bitmap composeFolderBitmap(List<Drawable> icons){
		// Each cell is half the default bitmap's size, and the canvas size and every offset below
		// are derived from these two values.
		int defIcwidth = LauncherState.defaultIconBitmap.getWidth()/2;
		int defIcheight = LauncherState.defaultIconBitmap.getHeight()/2;
		Bitmap bmpMerge = null;
		try{
			// Example: a 96x96 default bitmap gives 48x48 cells on a 125x125 canvas (48*2+5+24).
			// Cells start at 12 and 65, leaving a 5 px gap and 12 px margins.
			bmpMerge = Bitmap.createScaledBitmap(LauncherState.defaultIconBitmap,defIcwidth*2+5+defIcwidth/2,defIcheight*2+5+defIcheight/2,false);
		}
		catch(OutOfMemoryError e){
			// If memory runs out, the plain default bitmap is returned unchanged.
			return LauncherState.defaultIconBitmap;
		}	
		// The canvas draws straight into bmpMerge, so every icon painted below ends up in the
		// returned bitmap.
		Canvas c = new Canvas(bmpMerge); 
		int dimension = 2;
		int iconCount = icons.size();
		// This is the row count rounded up, for example 3 icons give 2 rows. Only four icons fit
		// the canvas.
		int maxRowIndex=iconCount / dimension;
		if(iconCount%dimension!=0) maxRowIndex += 1;
		Drawable currentDraw;
		int currentIndex = 0;
		int childTop, childLeft;
		for (int rowIndex = 0; rowIndex < maxRowIndex; rowIndex++) {
			for (int colIndex = 0; colIndex < dimension; colIndex++) {
				// Stops inside a partly filled last row, for example at the second cell of row 1
				// when there are 3 icons.
				if (iconCount - 1 < currentIndex) {
					break;
				}
				// The save and restore around translate keep one cell's offset from adding to the
				// next cell's.
				c.save();
				currentDraw = icons.get(currentIndex);
				int currentDrawHeight = currentDraw.getIntrinsicHeight();
				int currentDrawWidth = currentDraw.getIntrinsicWidth();
				// Both branches use the same formula for columns and rows, offset = size*index +
				// size/4 + 5*index, so the colIndex==0 split changes nothing.
				if (colIndex==0) {
					childLeft = defIcwidth/4;
					if(rowIndex==0)childTop = defIcheight/4; 
					else childTop = (defIcheight*rowIndex)+defIcheight/4+5*rowIndex;
				} else {
					childLeft = (defIcwidth*colIndex)+defIcwidth/4+5*colIndex;
					if(rowIndex==0)childTop = defIcheight/4; 
					else childTop = (defIcheight*rowIndex)+defIcheight/4+5*rowIndex;
				}
				c.translate(childLeft,childTop);
				// Each icon is stretched to exactly one cell whatever its intrinsic size, which
				// was read above so it can be put back afterwards.
				currentDraw.setBounds(0, 0, defIcwidth, defIcheight);
				currentDraw.draw(c);
				// The drawable's intrinsic bounds are restored because the same drawable may be
				// drawn elsewhere.
				currentDraw.setBounds(0, 0, currentDrawWidth, currentDrawHeight);
				c.restore();
				currentIndex++;
			}
		}
		return bmpMerge;
	}
	
	private Drawable decodeIcon(byte[] b,Context context){
		// Returns null for null bytes or data that will not decode.
		if(b==null) return null;
		try{
			// decodeByteArray returns null rather than throwing for data it cannot decode, hence
			// the separate null check.
			Bitmap bmp = BitmapFactory.decodeByteArray(b,0,b.length);
			if(bmp==null)return null;
			return new BitmapDrawable(context.getResources(), bmp);
		}catch(Exception e){
			return null;
		}
	}
	
	/**
	 * Nested folders come first and then other items by label, and only the first four usable
	 * icons are drawn. Rows whose activity or stored icon cannot be loaded are deleted.
	 */
	private LauncherState.AppEntry loadFolder(String fPageName, Context context){
		// Without an open database nothing is built or cached, and the caller gets null.
		SQLiteDatabase mydatabase = DragDropDatabase.getDatabase();
		if(mydatabase==null) return null;
		List<Drawable> iconArray = new ArrayList<Drawable>();
		List<DrawerItem> otherItems = new ArrayList<DrawerItem>();
		List<DrawerItem> foldersApp = new ArrayList<DrawerItem>();
		boolean fldHidden = false;
		PackageManager pm = context.getPackageManager();
		// Every row whose pageid equals the folder's page name is an item inside this folder.
		Cursor resultSet = mydatabase.rawQuery("SELECT id,pname,cname FROM drag_drop_table WHERE pageid="+fPageName,null);
		if(resultSet.getCount()>0){
			while(resultSet.moveToNext()){
				DrawerItem app = new DrawerItem();
				app.id = resultSet.getInt(0);
				app.packageName = resultSet.getString(1);
				app.className = resultSet.getString(2);
				// A row with this cname is a nested folder, and its pname is that folder's page
				// name.
				if(app.className.equals("g.glauncher.folder")){
					// a folder never shows itself in its own preview
					if(app.packageName.equals(fPageName))continue;
					// The label comes from a second query by id, and a missing row gets a single
					// space so the folder still has a name to sort by.
					Cursor labelCursor = mydatabase.rawQuery("SELECT label FROM drag_drop_table WHERE id="+app.id,null);
					if(labelCursor.moveToNext()){
						app.displayName = labelCursor.getString(0);
					}else{
						app.displayName = " ";
					}
					labelCursor.close();
					foldersApp.add(app);
				}
				else{
					// current_icon wins over icon, and an empty current_icon blob counts as
					// absent, so it falls back to icon.
					Cursor iconCursor = mydatabase.rawQuery("SELECT current_icon,icon,label FROM drag_drop_table WHERE id="+app.id,null);
					if(iconCursor.moveToNext()){
						app.iconBytes = iconCursor.getBlob(0);
						if(app.iconBytes==null||app.iconBytes.length<1) app.iconBytes = iconCursor.getBlob(1);
						app.displayName = iconCursor.getString(2);
					}else app.displayName = null;
					iconCursor.close();
					// A label of "[!]" means the label is read from the activity. If the activity
					// is missing, the row is deleted.
					if(app.displayName==null||app.displayName.equals("[!]")){
						try{
							ActivityInfo act = pm.getActivityInfo(new ComponentName(app.packageName,app.className),0);
							app.displayName = act.loadLabel(pm).toString();
						}catch(Exception e){
							mydatabase.execSQL("DELETE FROM drag_drop_table WHERE id="+app.id);
							continue;
						}
					}
					// Only rows that have a display name by this point reach otherItems, and the
					// label sort below depends on that.
					otherItems.add(app);
				}
			}
			resultSet.close();
			Collections.sort(otherItems, new Comparator<DrawerItem>() {
					public int compare(DrawerItem lhs, DrawerItem rhs) {
						return lhs.displayName.compareToIgnoreCase(rhs.displayName);
					}
				});

			Collections.sort(foldersApp, new Comparator<DrawerItem>() {
					public int compare(DrawerItem lhs, DrawerItem rhs) {
						return lhs.packageName.compareToIgnoreCase(rhs.packageName);
					}
				});
			// Collections.sort is stable, so the earlier sort by packageName breaks ties between equal
			// names.
			Collections.sort(foldersApp, new Comparator<DrawerItem>() {
					public int compare(DrawerItem lhs, DrawerItem rhs) {
						return lhs.displayName.compareToIgnoreCase(rhs.displayName);
					}
				});
			// Nested folders are inserted at the front in their sorted order. With folders A, B
			// and apps X, Y, the walk order is A, B, X, Y.
			int wi = 0;
			for (DrawerItem app : foldersApp) {
				otherItems.add(wi,app);
				wi++;
			}
			for(DrawerItem app: otherItems){
				// The cap is checked before each item, so items after the fourth usable icon are
				// never resolved and never pruned.
				if(iconArray.size()==4){
					break;
				}
				if(app.className.equals("g.glauncher.folder")){
					// getFolder serves the nested folder from the cache or builds and caches it. A
					// nested folder with a null icon adds nothing, but its hidden flag still
					// carries over to this folder.
					LauncherState.AppEntry folderChild = getFolder(app.packageName,context);
					if(folderChild!=null){
						if(folderChild.icon!=null) iconArray.add(folderChild.icon);
						if(folderChild.hidden) fldHidden = true;
					}
				
				}else{
					// Entries whose className starts with "+" use only their stored icon bytes.
					if(app.className.startsWith("+")){
						Drawable dr = decodeIcon(app.iconBytes,context);
						if(dr==null){
							mydatabase.execSQL("DELETE FROM drag_drop_table WHERE id="+app.id);
							continue;
						}
						iconArray.add(dr);
						continue;
					}
					// When the row has no stored bytes, the icon comes from the launcher's app
					// list. An app not found there is skipped, but its row is kept.
					try{
						Drawable icon;
						if(app.iconBytes==null||app.iconBytes.length<1){
							DrawerItem resolved = HomeActivity.findAppItem(app.packageName,app.className);
							if(resolved==null) continue;
							if(resolved.hidden) fldHidden = true;
							// App icons get the icon pack applied. A hidden app marks the whole
							// folder hidden.
							HomeActivity.applyIconPack(resolved);
							icon = resolved.icon;
						}else{
							icon = decodeIcon(app.iconBytes,context);
							if(icon==null){
								mydatabase.execSQL("DELETE FROM drag_drop_table WHERE id="+app.id);
								continue;
							}
						}
						iconArray.add(icon);
					}catch(Exception e){
						// Any exception while resolving or decoding drops the row from the table.
						mydatabase.execSQL("DELETE FROM drag_drop_table WHERE id="+app.id);
					}
				}
			}
			otherItems.clear();
		}
		else{
			resultSet.close();
			// An empty folder is removed from both tables, and this result is not cached, so the
			// next call queries again.
			mydatabase.execSQL("DELETE FROM drag_drop_table WHERE pname=?", new Object[]{fPageName});
			mydatabase.execSQL("DELETE FROM drag_drop_folder_table WHERE id="+fPageName);
			LauncherState.AppEntry appen = new LauncherState.AppEntry();
			appen.icon = null;
			appen.label = fPageName;
			appen.hidden = false;
			return appen;
		}
		// A folder without any usable icon is still cached, with a null icon.
		if(iconArray.size()<1) {
			LauncherState.AppEntry appen = new LauncherState.AppEntry();
			appen.icon = null;
			appen.label = fPageName;
			appen.hidden = fldHidden;
			LauncherState.homeFolderEntries.add(appen);
			return appen;
		}
		try{
			LauncherState.AppEntry appen = new LauncherState.AppEntry();
			// composeFolderBitmap returns the plain default bitmap when memory runs out, and that
			// picture is cached just like a composed one.
			appen.icon =  new BitmapDrawable(context.getResources(), composeFolderBitmap(iconArray));
			appen.label = fPageName;
			appen.hidden = fldHidden;
			LauncherState.homeFolderEntries.add(appen);
			return appen;
			
		}catch(Exception ded){
			// If composing fails, the generic folder drawable is returned, and it is not cached.
			LauncherState.AppEntry appen = new LauncherState.AppEntry();
			appen.icon = IconLoader.loadDrawable(context, R.drawable.augl_folder);
			appen.label = fPageName;
			appen.hidden = fldHidden;
			return appen;
		}
	}
	
	/**
	 * Lookup order is the cache first, then a stored current_icon, then a full build through
	 * loadFolder.
	 */
	public LauncherState.AppEntry getFolder(String foldName,Context context){
		// When defaultIconBitmap is still null, an AppInitializer is constructed and not kept.
		// composeFolderBitmap reads that bitmap.
		if(LauncherState.defaultIconBitmap==null){
			new AppInitializer(context);
		}
		// The cache is a list searched in order by label, so the first entry with a matching name
		// wins.
		for(LauncherState.AppEntry e:LauncherState.homeFolderEntries){
			if(e.label.equals(foldName)){
				return e;
			}
		}
		LauncherState.AppEntry appen = null;
		SQLiteDatabase mydatabase = DragDropDatabase.getDatabase();
		// Only the first row whose pname equals the folder name is checked.
		Cursor iconCursor = mydatabase.rawQuery("SELECT current_icon FROM drag_drop_table WHERE pname=?",new String[]{foldName});
		if(iconCursor.moveToNext()){
			byte[] icon = iconCursor.getBlob(0);
			if(icon!=null&&icon.length>0){
				appen = new LauncherState.AppEntry();
				appen.label = foldName;
				appen.hidden = false;
				// A current_icon that fails to decode is not cached and falls through to a full
				// build by loadFolder.
				appen.icon = decodeIcon(icon,context);
				if(appen.icon!=null){
					iconCursor.close();
					LauncherState.homeFolderEntries.add(appen);
					return appen;
				}
			}
		}
		iconCursor.close();
		return loadFolder(foldName,context);
	}
}
