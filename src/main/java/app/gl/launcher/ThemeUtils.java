/*
 * Maps the integer THEME preference (0, 1, or any other value) to styles, colors, drawables and
 * dialog themes, and converts drawables to PNG bytes. Most mappings come in two forms, one taking
 * the preferences or the theme value, and one without parameters that reads LauncherState.prefs,
 * which must be set before those are called. setupActionBar installs a custom title view on a
 * background from alertColorFrom.
 */
package app.gl.launcher;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;

public class ThemeUtils {

    // Helpers that take the theme or the preferences explicitly.

    public static int themeStyleFrom(SharedPreferences prefs) {
        // A missing THEME reads as 0. Themes 0 and 1 have their own style; every other value,
        // including negative ones, gets the third style.
        int currentTheme = prefs.getInt("THEME", 0);
        if (currentTheme == 0) return R.style.AppThemeforPrefW;
        else if (currentTheme == 1) return R.style.AppThemeforPrefB;
        else return R.style.AppThemeforPrefAmoledB;
    }

    /**
     * Theme 0 is light gray, theme 1 dark gray, and any other value black.
     */
    public static int backgroundColorFor(int theme) {
        if (theme == 0) return Color.rgb(249, 249, 249);
        else if (theme == 1) return Color.rgb(54, 54, 54);
        else return Color.BLACK;
    }

    public static int textColorFor(int theme) {
        return theme == 0 ? Color.BLACK : Color.WHITE;
    }

    public static int itemSelectorFor(int theme) {
        return theme == 0 ? R.drawable.widget_item_selector : R.drawable.widget_item_selector_black;
    }

    /** @return [backgroundColor, textColor] for the dialog theme of the given theme. */
    public static int[] dialogColorsFor(int theme) {
        int bkg, txt;
        if (theme == 0) {
            txt = Color.BLACK;
            bkg = Color.rgb(249, 249, 249);
        } else if (theme == 1) {
            txt = Color.WHITE;
            bkg = Color.rgb(54, 54, 54);
        } else {
            txt = Color.WHITE;
            bkg = Color.BLACK;
        }
        // Gives the same values that backgroundColorFor and textColorFor return for the same
        // theme.
        return new int[]{ bkg, txt };
    }

    public static int alertColorFrom(SharedPreferences prefs) {
        int currentTheme = prefs.getInt("THEME", 0);
        // Themes 0 and 1 share the same orange; any other theme gets black.
        if (currentTheme == 0) return Color.rgb(255, 128, 0);
        else if (currentTheme == 1) return Color.rgb(255, 128, 0);
        else return Color.BLACK;
    }

    public static int dividerVisibilityFrom(SharedPreferences prefs) {
        int currentTheme = prefs.getInt("THEME", 0);
        // The title divider is shown only for themes other than 0 and 1, where the action bar
        // background is black.
        return (currentTheme == 0 || currentTheme == 1) ? View.GONE : View.VISIBLE;
    }

    /**
     * Drawables with no intrinsic size, such as a ColorDrawable reporting -1, are rendered into a
     * 1x1 bitmap. The drawable's bounds are left at the bitmap size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;
        int width = drawable.getIntrinsicWidth();
        width = width > 0 ? width : 1;
        int height = drawable.getIntrinsicHeight();
        height = height > 0 ? height : 1;
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Returns null for a null bitmap; otherwise returns the whole PNG encoding.
     */
    public static byte[] bitmapToPng(Bitmap bitmap) {
        byte[] byteImage = null;
        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byteImage = stream.toByteArray();
        }
        return byteImage;
    }

    public static byte[] drawableToPng(Drawable drawable) {
        return bitmapToPng(drawableToBitmap(drawable));
    }

    // Parameterless variants that read the launcher's shared preferences.

    public static int currentThemeStyle() {
        return themeStyleFrom(LauncherState.prefs);
    }

    public static int currentBackgroundColor() {
        return backgroundColorFor(LauncherState.prefs.getInt("THEME", 0));
    }

    public static int currentTextColor() {
        return textColorFor(LauncherState.prefs.getInt("THEME", 0));
    }

    public static int currentHighlightColor() {
        int currentTheme = LauncherState.prefs.getInt("THEME", 0);
        // Dark gray on theme 0, yellow on every other theme.
        return currentTheme == 0 ? Color.rgb(54, 54, 54) : Color.YELLOW;
    }

    public static int currentItemSelector() {
        return itemSelectorFor(LauncherState.prefs.getInt("THEME", 0));
    }

    public static int aboutIconRes() {
        return LauncherState.prefs.getInt("THEME", 0) == 0 ? R.drawable.about_w : R.drawable.about_b;
    }

    /** @return [backgroundColor, textColor] for the dialog theme of the current theme. */
    public static int[] currentDialogColors() {
        int currentTheme = LauncherState.prefs.getInt("THEME", 0);
        return dialogColorsFor(currentTheme);
    }

    /**
     * Stores the current theme's dialog colors in six DALERT keys. The text color goes to the
     * title, text, button and icon keys, the background to DALERTBKCLR, plus the dialog theme. The
     * colors match dialogColorsFor, and apply writes them asynchronously.
     */
    public static void saveDialogColors() {
        int currentTheme = LauncherState.prefs.getInt("THEME", 0);
        int bkg, txt;
        if (currentTheme == 0) {
            txt = Color.BLACK;
            bkg = Color.rgb(249, 249, 249);
        } else if (currentTheme == 1) {
            txt = Color.WHITE;
            bkg = Color.rgb(54, 54, 54);
        } else {
            txt = Color.WHITE;
            bkg = Color.BLACK;
        }
        SharedPreferences.Editor editor = LauncherState.prefs.edit();
        editor.putInt("DALERTTITLECLR", txt);
        editor.putInt("DALERTTXTCLR", txt);
        editor.putInt("DALERTBTNCLR", txt);
        editor.putInt("DALERTICCLR", txt);
        editor.putInt("DALERTBKCLR", bkg);
        editor.putInt("DALERTTHEME", currentTheme == 0 ? AlertDialog.THEME_DEVICE_DEFAULT_LIGHT : AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        editor.apply();
    }

    /** The dialog theme DALERTTHEME stores: 5 (device default light) for theme 0, 4 (dark) otherwise. */
    public static int currentThemeDialogStyle() {
        return LauncherState.prefs.getInt("THEME", 0) == 0 ? AlertDialog.THEME_DEVICE_DEFAULT_LIGHT : AlertDialog.THEME_DEVICE_DEFAULT_DARK;
    }

    /**
     * Same as the two-argument form, using LauncherState.prefs.
     */
    public static void setupActionBar(AppCompatActivity activity)  {
        setupActionBar(activity, LauncherState.prefs);
    }

    /**
     * Does nothing when the activity has no support action bar. Otherwise it hides the built-in
     * title and home views and shows titleview with the activity's title instead.
     */
    public static void setupActionBar(AppCompatActivity activity, SharedPreferences prefs) {
        ActionBar actionBar = activity.getSupportActionBar();
        if(actionBar != null) {
            View actionView = activity.getLayoutInflater().inflate(R.layout.titleview, null);
            final TextView titleText = (TextView) actionView.findViewById(R.id.title);
            titleText.setText(activity.getTitle());

            int divider = dividerVisibilityFrom(prefs);
            actionView.findViewById(R.id.title_divider).setVisibility(divider);

            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);

            actionBar.setBackgroundDrawable(new ColorDrawable(alertColorFrom(prefs)));
            actionBar.setCustomView(actionView);
        }
    }
}
