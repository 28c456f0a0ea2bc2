/*
 * Shows a two-level widget picker as full-screen overlays added to the given RelativeLayout.
 * Construction copies the hidden-package list and at once inflates the first overlay: a grid of
 * packages that offer widgets or create-shortcut activities, with the launcher's own clock entry
 * first. Tapping a package stacks a second overlay that lists that package's widget providers and
 * shortcuts, each sized in cells. Long-pressing one passes the AppEntry and its host view to the
 * WidgetLongClickListener. The mainPreview and itemPreview fields track the two overlays, and
 * removeTopPreview and removeAllPreviews take them off the container.
 */
package app.gl.launcher;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.icons.IconLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WidgetPickerDialog {
	private Context context;
	/**
	 * mainPreview holds the package grid and itemPreview the per-package grid stacked above it;
	 * each is null while not shown.
	 */
	private View itemPreview,mainPreview;
	private WidgetLongClickListener listener;
	/**
	 * Filled by loadExcludedPackages as a new list holding the contents of
	 * LauncherState.hiddenPackages, so changes to that list after construction do not reach
	 * showMainPreview.
	 */
	private List<String> excludedPackages;
    private Animation showAnim,hideAnim;
    private RelativeLayout container;

	/**
	 * Creating the object immediately adds the main overlay to container with
	 * showItemPreviewAnimation; there is no separate show call.
	 */
	WidgetPickerDialog(Context context,RelativeLayout container,WidgetLongClickListener listener,Animation showItemPreviewAnimation,Animation hideItemPreviewAnimation){
		this.context = context;
		this.listener = listener;
        this.container = container;
        showAnim = showItemPreviewAnimation;
        hideAnim = hideItemPreviewAnimation;
		initPreviews();
	}
	
	// Collects every package that offers widgets or shortcuts, plus a leading entry for the launcher's own widgets
	private List<DrawerItem> loadAppEntries(Context context) {
        PackageManager pm = context.getPackageManager();
        List<String> wList = WidgetPackageLister.getWidgetPackageNames(context);
        List<String> sList = ShortcutPackageLister.listShortcutPackages(pm);

        List<DrawerItem> entries = new ArrayList<DrawerItem>();
        // usedPkgs keeps a package from appearing twice, whether the repeat comes from appItems or
        // from wList, where a package with several providers is listed once per provider.
        List<String> usedPkgs = new ArrayList<String>();

        // Each package gets at most one entry, tracked by usedPkgs. Items already flagged hasShortcuts
        // or hasWidgets are taken as they are. Otherwise hasWidgets marks a widget package and hasShortcuts a
        // shortcut package.
        for(DrawerItem ai : LauncherState.appItems){

            if(ai.hasShortcuts || ai.hasWidgets){
                if(usedPkgs.contains(ai.packageName)) continue;
                entries.add(ai);
                usedPkgs.add(ai.packageName);
                // List.remove(Object) drops just one occurrence, so a package with several
                // providers can stay in wList; the usedPkgs check in the later loop is what skips
                // it.
                wList.remove(ai.packageName);
                sList.remove(ai.packageName);
                continue;
            }

            if (wList.contains(ai.packageName)) {
                ai.hasWidgets = true;
                // This drops the package from sList as well, so a package offering both widgets
                // and shortcuts ends up with hasWidgets only.
                wList.remove(ai.packageName);
                sList.remove(ai.packageName);
                // If an earlier appItems entry had the same package, this item still gets its flag
                // but is not added again.
                if(usedPkgs.contains(ai.packageName)) continue;
                entries.add(ai);
                usedPkgs.add(ai.packageName);
            }

            if(sList.contains(ai.packageName)){
                ai.hasShortcuts = true;
                wList.remove(ai.packageName);
                sList.remove(ai.packageName);
                if(usedPkgs.contains(ai.packageName)) continue;
                entries.add(ai);
                usedPkgs.add(ai.packageName);
            }

        }
        // Packages still left in wList had no matching drawer item, so each gets a freshly built
        // DrawerItem with its label and icon read from PackageManager.
        for (String pkg : wList) {
            if(usedPkgs.contains(pkg)) continue;
            DrawerItem entry = new DrawerItem();
            String appName = null;
			Drawable icon;
            try {
                // A missing package is skipped outright; any other failure keeps whatever label
                // was already read and falls back to the application icon, then to the default
                // activity icon.
                ApplicationInfo ai = pm.getPackageInfo(pkg, 0).applicationInfo;
                appName = ai.loadLabel(pm).toString();
                icon = pm.getDrawable(pkg, ai.icon,ai);
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            } catch (Exception e) {
                try {
                    icon = pm.getApplicationIcon(pkg);
                } catch (Exception e1) {
                    icon = pm.getDefaultActivityIcon();
                }
            }
            // For example, if loadLabel throws, appName is still null here and the entry shows as
            // App.
            if (appName == null) appName = "App";
            if (icon == null)
                icon = pm.getDefaultActivityIcon();
            entry.displayName = appName;
			entry.icon = icon;
            entry.packageName = pkg;

            entries.add(entry);
            usedPkgs.add(pkg);
        }

        // Shortcut-only packages with no matching drawer item go through the same label and icon
        // fallbacks as the widget loop above.
        for (String pkg : sList) {
            if(usedPkgs.contains(pkg)) continue;
            DrawerItem entry = new DrawerItem();
            String appName = null;
			Drawable icon;
            try {
                ApplicationInfo ai = pm.getPackageInfo(pkg, 0).applicationInfo;
                appName = ai.loadLabel(pm).toString();
                icon = pm.getDrawable(pkg, ai.icon,ai);
            } catch (PackageManager.NameNotFoundException e) {
				continue;
			} catch (Exception e) {
                try {
                    icon = pm.getApplicationIcon(pkg);
                } catch (Exception e1) {
                    icon = pm.getDefaultActivityIcon();
                }
            }
			if (appName == null)
				appName = "App";
            if (icon == null)
                icon = pm.getDefaultActivityIcon();
            entry.displayName = appName;
            entry.icon = icon;
            entry.packageName = pkg;
            entries.add(entry);
            usedPkgs.add(pkg);
        }

        // Every entry, including those taken from LauncherState.appItems, needs a non-null
        // displayName, or this comparison throws.
        Collections.sort(entries, new Comparator<DrawerItem>() {
			public int compare(DrawerItem lhs, DrawerItem rhs) {
				return lhs.displayName.compareToIgnoreCase(rhs.displayName);
			}
		});
		
		// This entry is inserted after sorting so it always stays first. Its packageName is the
		// launcher's package name, which loadWidgets treats as the built-in clock widgets.
		DrawerItem entry = new DrawerItem();
		entry.packageName = context.getPackageName();
		entry.className = "Widgets";
		entry.icon = IconLoader.loadDrawable(context,R.mipmap.ic_launcher);
		entry.displayName = context.getString(R.string.aug_l_clock_widgets);
		entries.add(0,entry);

        return entries;
    }
	
	/**
	 * Returns the package's activities that answer ACTION_CREATE_SHORTCUT. isWidget=false marks
	 * them as shortcuts, while widget entries carry isWidget=true.
	 */
	private List<AppEntry> loadShortcuts(PackageManager pm, String packageName)
    {
        // Every activity on the device that handles the create-shortcut intent is queried, and
        // only those whose package matches are kept.
        List<AppEntry> entries = new ArrayList<AppEntry>();
        Intent mainIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT,null);
        List<ResolveInfo> matches = pm.queryIntentActivities(mainIntent, 0);
        if (matches != null){
            for (ResolveInfo app : matches) {
				ActivityInfo act = app.activityInfo;
				if(packageName.equals(act.packageName)){
					AppEntry en =new AppEntry();
					en.label = act.loadLabel(pm).toString();
					en.component = new ComponentName(act.packageName,act.name);
					try{
					// If the icon resource cannot be loaded, the exception is swallowed and
					// loadIcon supplies the icon instead.
					int ic = act.getIconResource();
					en.icon = pm.getDrawable(act.packageName,ic,null);
					}catch(Exception e){}
					if(en.icon==null)en.icon = act.loadIcon(pm);
					en.isWidget = false;
					// Shortcuts always take a single cell.
					en.spanX = 1;
					en.spanY = 1;
					entries.add(en);
				}
            }
        }
        return entries;
    }
	
	/**
	 * spanX holds columns and spanY holds rows. The launcher's own package always gets
	 * the two fixed clocks.
	 */
	private List<AppEntry> loadWidgets(DrawerItem app,Context context) {
		List<AppEntry> res = new ArrayList<>();
			
		// The own-package entry from loadAppEntries lands here and returns two built-in clocks
		// without consulting AppWidgetManager and without sorting.
		if(app.packageName.equals(context.getPackageName())){
			AppEntry en = new AppEntry();
			en.icon = IconLoader.loadDrawable(context,R.mipmap.ic_launcher);
			en.label = "Slide clock";
			en.component = new ComponentName(context.getPackageName(),"g.app.gl.widgets.SideClockWidget");
			// 4 columns by 2 rows; Center clock below is 2 by 2.
			en.spanX = 4;
			en.spanY = 2;
			en.isWidget = true;
			res.add(en);
			AppEntry centerClock = new AppEntry();
			centerClock.icon = IconLoader.loadDrawable(context,R.mipmap.ic_launcher);
			centerClock.label = "Center clock";
			centerClock.component = new ComponentName(context.getPackageName(),"g.app.gl.widgets.CenterClockWidget");
			centerClock.spanX = 2;
			centerClock.spanY = 2;
			centerClock.isWidget = true;
			res.add(centerClock);
			return res;
		}
		
		String packageName = app.packageName;
		PackageManager pm = context.getPackageManager();
        AppWidgetManager wm = AppWidgetManager.getInstance(context);
        // loadLabel needs API 21 (Lollipop); older releases read the label field directly.
        boolean canLoadLabel = Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP;
        List<AppWidgetProviderInfo> providers;
        try{
			providers = wm.getInstalledProviders();
        }catch(Exception e){
			return res;
		}
        if(providers.size()<1) return res;
		for(AppWidgetProviderInfo info:providers){
			// Providers from every package are walked, and only those whose provider component
			// belongs to this package are kept.
			if(packageName.equals(info.provider.getPackageName())){
				AppEntry en = new AppEntry();
				Drawable icon = null;
				// A previewImage of 0 means the provider declares no preview; that case and a
				// failed load both fall back to the package's own drawer icon.
				if(info.previewImage>0){
					try{
						icon = pm.getDrawable(info.provider.getPackageName(),info.previewImage,null);
					}catch(Exception e){}
				}
				if(icon==null) icon = app.icon;
				en.icon = icon;
				en.label = canLoadLabel?info.loadLabel(pm):info.label;
				en.component = info.provider;
				en.isWidget = true;
				// The result is [rows, columns], so index 1 goes to spanX and index 0 to
				// spanY.
				int[] cells = computeWidgetCellSize(info,context);
				en.spanX = cells[1];
				en.spanY = cells[0];
				res.add(en);
			}
		}
		// Shortcut entries are appended before sorting, so widgets and shortcuts end up
		// interleaved by label.
		res.addAll(loadShortcuts(context.getPackageManager(),packageName));
		
		Collections.sort(res,new Comparator<AppEntry>(){

				@Override
				public int compare(AppEntry lhs, AppEntry rhs)
				{
					return lhs.label.compareToIgnoreCase(rhs.label);
				}
			});
        return res;
    }
	
	private void showItemPreview(final DrawerItem app){
		// Any existing item overlay is removed first, so at most one is stacked over the main
		// grid.
		removeItemPreview();

		LayoutInflater inflater = LayoutInflater.from(context);
		itemPreview = inflater.inflate(R.layout.widget_prev_original, null,false);
		TextView tv = (TextView) itemPreview.findViewById(R.id.widget_prev_original_title);
		tv.setText(R.string.long_tap_to_pick_widget);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		container.addView(itemPreview, lp);
		itemPreview.startAnimation(showAnim);
		// setPadding takes pixels, so the stored STATUSHEIGHT and NAVHEIGHT values (defaults 25
		// and 0) become top and bottom pixel padding.
		itemPreview.findViewById(R.id.widget_prev_original_host).setPadding(0, LauncherState.prefs.getInt("STATUSHEIGHT", 25), 0, LauncherState.prefs.getInt("NAVHEIGHT", 0));
		GridView main=(GridView)itemPreview.findViewById(R.id.widget_prev_img_gridView);

		final List<AppEntry> entries = loadWidgets(app,context);
		// loadWidgets returns the launcher's clocks unsorted, so this sort places Center clock
		// before Slide clock.
		Collections.sort(entries, new Comparator<AppEntry>(){

				@Override
				public int compare(AppEntry lhs, AppEntry rhs)
				{
					return lhs.label.compareToIgnoreCase(rhs.label);
				}
			});
		// With no entries the overlay stays on screen with an empty grid and no long-press
		// handler.
		if(entries.size()<1)return;
		ArrayAdapter<AppEntry> adapter=new ArrayAdapter<AppEntry>(context,R.layout.widgetitem,entries){
			// One view type per position means any view passed back into getView was only ever
			// used for that same position.
			@Override
			public int getViewTypeCount()
			{
				return getCount();
			}

			@Override
			public int getItemViewType(int position)
			{
				return position;
			}
			@Override
			public View getView(int position,View view,ViewGroup parent){
				if(view==null)view=LayoutInflater.from(context).inflate(R.layout.widgetitem,null,false);
				ImageView im=(ImageView)view.findViewById(R.id.wimview);
				TextView tv=(TextView)view.findViewById(R.id.wtxtview);
				im.setImageDrawable(entries.get(position).icon);
				tv.setText(entries.get(position).label);
				return view;
			}
		};
		main.setAdapter(adapter);
		main.setOnItemLongClickListener(new GridView.OnItemLongClickListener(){

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
				{
					// The AppEntry comes from the adapter, and the widget_item_host view inside
					// the pressed cell is handed over with it; returning true consumes the long
					// press.
					AppEntry en = (AppEntry)parent.getAdapter().getItem(position);
					View hostView = view.findViewById(R.id.widget_item_host);
					listener.onWidgetLongClick(en,hostView);
					return true;
				}
			});
	}

	private void loadExcludedPackages(){
		excludedPackages = new ArrayList<>();
		excludedPackages.addAll(LauncherState.hiddenPackages);
	}

	// Converts the provider's minimum size in dp into a cell count (1..4) per axis: [rows, columns]
	private int[] computeWidgetCellSize(AppWidgetProviderInfo info,Context context){
		int[] res = new int[2];
        // This is the pixel size of one dp.
        float cellSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,1.0f,context.getResources().getDisplayMetrics());
		// For example, at 2 pixels per dp a minWidth of 360 px is 180 dp, giving 3 columns, and a
		// minHeight of 220 px is 110 dp, giving 2 rows, so the result is [2, 3].
		int ch = (int)(info.minHeight/cellSize);
		int cw = (int)(info.minWidth/cellSize);
		// Thresholds of 110, 180 and 250 dp map to 2, 3 and 4 cells; anything under 110 dp,
		// including 0, is one cell, and nothing exceeds 4.
		if(ch>=250) res[0] = 4;
		else if(ch>=180) res[0] = 3;
		else if(ch>=110) res[0] = 2;
		else res[0] = 1;
		if(cw>=250) res[1] = 4;
		else if(cw>=180) res[1] = 3;
		else if(cw>=110) res[1] = 2;
		else res[1] = 1;
		return res;
	}

	/**
	 * Failures are logged through ErrorLogger rather than thrown to the caller.
	 */
	private void removeItemPreview(){
		try{
			if(itemPreview!=null){
				itemPreview.startAnimation(hideAnim);
				container.removeView(itemPreview);
				itemPreview = null;
			}
		}catch(Exception e){
			ErrorLogger.logException(e);
		}
	}
	
	/**
	 * Closes both overlays, main grid first; either may already be absent.
	 */
	void removeAllPreviews(){
		try{
			if(mainPreview!=null){
				mainPreview.startAnimation(hideAnim);
				container.removeView(mainPreview);
				mainPreview = null;
			}
			if(itemPreview!=null){
				itemPreview.startAnimation(hideAnim);
				container.removeView(itemPreview);
				itemPreview = null;
			}
		}catch(Exception e){
			ErrorLogger.logException(e);
		}
	}
	
	/**
	 * Returns false when only the item overlay was removed and the main grid is still showing, and
	 * true when the main grid was removed; with neither overlay present the call on mainPreview
	 * throws, which is logged and also yields true.
	 */
	boolean removeTopPreview(){
		try{
			if(itemPreview!=null){
				itemPreview.startAnimation(hideAnim);
				container.removeView(itemPreview);
				itemPreview = null;
			}else{
				mainPreview.startAnimation(hideAnim);
				container.removeView(mainPreview);
				return true;
			}
		}catch(Exception e){
			ErrorLogger.logException(e);
			return true;
		}
		return false;
	}
	
	private void showMainPreview(){
		LayoutInflater inflater = LayoutInflater.from(context);
		mainPreview = inflater.inflate(R.layout.widget_prev_original, null,false);
		RelativeLayout.LayoutParams  lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		container.addView(mainPreview, lp);
		mainPreview.startAnimation(showAnim);
		mainPreview.findViewById(R.id.widget_prev_original_host).setPadding(0, LauncherState.prefs.getInt("STATUSHEIGHT", 25), 0, LauncherState.prefs.getInt("NAVHEIGHT", 0));
		GridView main=(GridView)mainPreview.findViewById(R.id.widget_prev_img_gridView);
		final List<DrawerItem> entries = loadAppEntries(context);
		// Unless LauncherState.showHidden is set, packages in excludedPackages are dropped;
		// matches are collected first and removed afterwards so the list is not changed while it
		// is iterated.
		if(!LauncherState.showHidden){
			List<DrawerItem> hidden = new ArrayList<>();
			for(DrawerItem app:entries){
				if(excludedPackages.contains(app.packageName)){
					hidden.add(app);
				}
			}
			entries.removeAll(hidden);
		}
		ArrayAdapter<DrawerItem> adapter=new ArrayAdapter<DrawerItem>(context,R.layout.widgetitem,entries){
				@Override
				public int getViewTypeCount()
				{
					return getCount();
				}

				@Override
				public int getItemViewType(int position)
				{
					return position;
				}
			@Override
			public View getView(int position,View view,ViewGroup parent){
				if(view==null)view=LayoutInflater.from(context).inflate(R.layout.widgetitem,null,false);
				ImageView im=(ImageView)view.findViewById(R.id.wimview);
				TextView tv=(TextView)view.findViewById(R.id.wtxtview);
				im.setImageDrawable(entries.get(position).icon);
				tv.setText(entries.get(position).displayName);
				return view;
			}
		};
		main.setAdapter(adapter);
		main.setOnItemClickListener(new GridView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// Tapping a package opens its widget and shortcut grid over this one.
					showItemPreview((DrawerItem)parent.getAdapter().getItem(position));
				}
				
			});
		
	}
	/**
	 * loadExcludedPackages must run first, since showMainPreview checks against excludedPackages
	 * and would hit a null list otherwise.
	 */
	void initPreviews(){
		loadExcludedPackages();
		showMainPreview();
	}
	/**
	 * Receives the long-pressed AppEntry together with the host view inside its grid cell.
	 */
	public static interface WidgetLongClickListener{
		public void onWidgetLongClick(AppEntry entry,View longPressedView);
	}
}
