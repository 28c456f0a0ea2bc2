package app.gl.launcher;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

public class ShortcutPackageLister {
	/**
	 * Returns one name per ACTION_CREATE_SHORTCUT activity, so duplicates are possible. Returns an
	 * empty list when the query throws.
	 */
	public static List<String> listShortcutPackages(PackageManager pm){
		List<String> res = new ArrayList<>();
		List<ResolveInfo> cl;
		try{
			cl = pm.queryIntentActivities(new Intent(Intent.ACTION_CREATE_SHORTCUT), 0);
		}catch(Exception ed){
			return res;
		}
		for(ResolveInfo inf:cl){
			res.add(inf.activityInfo.packageName);
		}
		return res;
	}
}
