/*
 * Loads an image saved in the app's files directory, downscaled by ScaledBitmapDecoder with
 * isLicensed false, and wraps it as a circular drawable. When the file is missing or cannot be
 * decoded, it clears the matching preference flag and returns null.
 */
package app.icons;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import app.gl.launcher.LauncherState;

public class CustomImageLoader {
    public RoundedBitmapDrawable loadCustomImage(Context context,String file){
        String customImage = context.getFilesDir()+"/"+file;
        Bitmap bitmap = new ScaledBitmapDecoder().loadScaledBitmap(customImage,context,false);
        if(bitmap==null){
            SharedPreferences.Editor ed= LauncherState.prefs.edit();
            // A file named ownerimg clears OWNERIMG; any other name clears GUESTIMG.
            ed.putBoolean(file.equals("ownerimg") ? "OWNERIMG" : "GUESTIMG",false);
            ed.apply();
            return null;
        }
        RoundedBitmapDrawable d = RoundedBitmapDrawableFactory.create(context.getResources(),bitmap);
        if(d==null)
            return null;
        d.setCircular(true);
        return d;
    }
}
