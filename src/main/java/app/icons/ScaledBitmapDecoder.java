/*
 * Decodes an image file at reduced resolution to limit memory. loadScaledBitmap sizes the target
 * from the display's real size, and decodeSampledFile reads only the image bounds first.
 * calculateSampleSize turns those bounds into a power-of-two inSampleSize, and a second decode
 * applies it. isLicensed true targets the full screen with no forced downscale; false targets a
 * square of half the screen height and always at least halves the image.
 */
package app.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;

public class ScaledBitmapDecoder {

    /**
     * Example: a 4000x3000 image with a 1000x1000 target gives halves of 2000x1500. Starting at 1,
     * the loop doubles once to 2 and stops because 750 is not above 1000; starting at 2 it stays
     * 2.
     */
    private int calculateSampleSize(BitmapFactory.Options options,int reqWidth,int reqHeight,boolean isLicensed){

        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = isLicensed?1:2;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Out-of-memory errors in either decode return null instead of propagating.
     */
    private Bitmap decodeSampledFile(String file,int reqWidth,int reqHeight,boolean isLicensed){
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeFile(file, options);
        }catch (OutOfMemoryError e){
            return null;
        }

        // Calculate inSampleSize
        options.inSampleSize = calculateSampleSize(options,reqWidth,reqHeight,isLicensed);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        try {
            return BitmapFactory.decodeFile(file, options);
        }catch (OutOfMemoryError e){
            return null;
        }
    }

    private Point getScreenSize(Context c){
        Display display = ((WindowManager) c
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size=new Point();
        // getRealSize includes the areas taken by system bars, so the target covers the whole
        // display.
        display.getRealSize(size);

        return size;
    }

    public Bitmap loadScaledBitmap(String imgFile,Context c,boolean isLicensed){
        Point size=getScreenSize(c);
        int screenWidth=size.x;
        int screenHeight=size.y;
        File f=new File(imgFile);

        if(!f.exists())
            return null;

        if(isLicensed){
            return decodeSampledFile(imgFile,screenWidth,screenHeight,isLicensed);
        }else{
            // For example a 1080x2340 display gives a 1170x1170 target here.
            int h= screenHeight /2;
            return decodeSampledFile(imgFile,h,h,isLicensed);
        }
    }
}
