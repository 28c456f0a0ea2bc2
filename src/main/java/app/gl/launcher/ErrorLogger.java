/*
 * Sends an exception, or a fixed notice for null, to the Android error log.
 */
package app.gl.launcher;

import android.util.Log;

public class ErrorLogger {

    public static void logException(Exception e){
        if(e != null) Log.e("ERROR",e.getMessage(),e);
        else Log.e("ERROR","NO MESSAGE TO DISPLAY");
    }
}
