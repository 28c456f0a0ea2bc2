package app.gl.launcher;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class WidgetPackageLister {
	/**
	 * Returns one name per provider, so duplicates are possible. Returns an empty list when the
	 * provider query throws.
	 */
	public static List<String> getWidgetPackageNames(Context mContext){
		AppWidgetManager wm = AppWidgetManager.getInstance(mContext);
		List<String> res = new ArrayList<>();
        List<AppWidgetProviderInfo> cl;
        try{
			cl = wm.getInstalledProviders();
        }catch(Exception ed){
			return res;
		}
        if(cl.size()<1) return res;
		for(AppWidgetProviderInfo inf:cl){
			res.add(inf.provider.getPackageName());
		}
		return res;
	}
}
