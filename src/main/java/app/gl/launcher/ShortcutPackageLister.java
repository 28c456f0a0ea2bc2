/*
 * Asks the package manager for every activity that handles ACTION_CREATE_SHORTCUT and collects
 * each one's package name. The caller gets a list in query order that may repeat a package, and an
 * empty list on any failure.
 */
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
		List<String> packages = new ArrayList<>();
		List<ResolveInfo> activities;
		try{
			activities = pm.queryIntentActivities(new Intent(Intent.ACTION_CREATE_SHORTCUT), 0);
		}catch(Exception e){
			// The empty list is returned rather than null, so callers can loop without a check.
			return packages;
		}
		for(ResolveInfo info:activities){
			packages.add(info.activityInfo.packageName);
		}
		return packages;
	}
}
