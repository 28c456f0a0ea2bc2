/*
 * Gathers the package name of each installed app widget provider, one entry per provider, so a
 * package with several providers repeats; if AppWidgetManager's provider query throws, an empty
 * list is returned instead.
 */
package app.gl.launcher;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class WidgetPackageLister {
	public static List<String> getWidgetPackageNames(Context context){
		AppWidgetManager wm = AppWidgetManager.getInstance(context);
		List<String> res = new ArrayList<>();
        List<AppWidgetProviderInfo> providers;
        try{
			providers = wm.getInstalledProviders();
        }catch(Exception e){
			return res;
		}
        if(providers.size()<1) return res;
		for(AppWidgetProviderInfo info:providers){
			res.add(info.provider.getPackageName());
		}
		return res;
	}
}
