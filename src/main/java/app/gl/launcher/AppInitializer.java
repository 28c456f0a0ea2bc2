/*
 * Builds the folder background once, at construction: the drawable is tinted with the FOLDERICCLR
 * preference and drawn at its intrinsic size into the static LauncherState.defaultIconBitmap.
 */
package app.gl.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import app.icons.IconLoader;

public class AppInitializer {

    public AppInitializer(Context c) {
        //Renders the tinted folder background into a shared bitmap
        Drawable folderIconDrawable = IconLoader.loadDrawable(c, R.drawable.folder_back_white);
        // The preference color's alpha byte sets the opacity; the default 0x96FFFFFF gives 0x96,
        // which is 150 of 255.
        folderIconDrawable.setAlpha(Color.alpha(LauncherState.prefs.getInt("FOLDERICCLR", 0x96FFFFFF)));
        // SRC_ATOP paints the color only over the drawable's existing pixels, so the shape is
        // kept.
        folderIconDrawable.setColorFilter(LauncherState.prefs.getInt("FOLDERICCLR", 0x96FFFFFF), PorterDuff.Mode.SRC_ATOP);
        int w = folderIconDrawable.getIntrinsicWidth();
        int h = folderIconDrawable.getIntrinsicHeight();
        LauncherState.defaultIconBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(LauncherState.defaultIconBitmap);
        folderIconDrawable.setBounds(0, 0, w, h);
        folderIconDrawable.draw(canvas);
        canvas.save();
    }
}
