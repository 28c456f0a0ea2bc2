/*
 * Runs a settings screen that previews the app drawer and lets the user pick the drawer color, the
 * apps color and a wallpaper dim level. onCreate sets the theme, a translucent window and the
 * status-bar spacing. The first onStart after a create binds the preview views and paints them
 * from the saved preferences. The pickers and the dim dialog write to LauncherState.prefs and
 * repaint the preview through applySavedColors, applyAppsColor, applyWallAlpha and
 * updateStatusBarColor. Changes are collected in needsRefresh, which onDestroy passes on to the
 * home screen.
 */
package app.gl.launcher;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import g.app.gl.al.clrpicker.ColorPickerDialog;
import g.app.gl.al.clrpicker.ColorSwatchPicker;

/**
 * Edits the drawer color, the apps color and the wallpaper dim, writing each to
 * LauncherState.prefs at once. The home screen is refreshed on destroy only if one of them changed.
 */
public class AppDrawerBackground extends AppCompatActivity implements
		ColorPickerDialog.ColorPickedListener {

	/**
	 * Label above the dim slider, kept as a field so the slider listener can rewrite it.
	 */
	private TextView wallpaperLabel;
	private AlertDialog dialog;
	private ImageView wallpaperView;
	/**
	 * Dim level as a percent of 255, while the slider itself stores the raw 0 to 255 alpha.
	 */
	private double dimPercent;
	/**
	 * Last dim color painted on the preview; the dialog's dismiss check compares its alpha with
	 * the stored one.
	 */
	private int wallColor;

	/**
	 * Set when the drawer color or apps color changes or the dim slider is released. Read in
	 * onDestroy.
	 */
	private boolean needsRefresh = false;

	/**
	 * Static, so it is shared by all instances; onCreate sets it and the first onStart clears it,
	 * so later restarts of the same activity do not repaint the preview from preferences.
	 */
	private static boolean firstRun = true;
	private boolean lightTheme;

	private void showDrawerColorPicker() {
		new ColorPickerDialog(this, LauncherState.prefs.getInt("DRAWERCLR", Color.WHITE), this).show();
	}

	/**
	 * Uses the platform's status_bar_height dimension when that resource exists; otherwise it
	 * falls back to 24 dp from Android M on, or 25 dp before, rounded up. E.g. 24 dp at density
	 * 2.75 gives 66 px.
	 */
	private int getStatusBarHeight() {
		Resources res = getResources();
		int statusBarHeightId = res.getIdentifier("status_bar_height", "dimen", "android");
		if (statusBarHeightId > 0) { return res.getDimensionPixelSize(statusBarHeightId); }

		return (int) Math.ceil((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 24 : 25) * res.getDisplayMetrics().density);
	}

	private void setupWallpaperSlider(View dialogLayout) {
		wallpaperLabel = (TextView) dialogLayout.findViewById(R.id.txt_wall);
		SeekBar wallpaperSlider = (SeekBar) dialogLayout.findViewById(R.id.wall_seekbar);

		// A max of 255 makes the progress equal to the alpha byte stored under BACKALPHAWALL.
		wallpaperSlider.setMax(255);
		int currentOpacity = LauncherState.prefs.getInt("BACKALPHAWALL", 50);

		dimPercent = Double.parseDouble(currentOpacity + "");
		// The percent is truncated, e.g. the default 50 gives 19.6, shown as 19.
		dimPercent = (dimPercent / 255) * 100;
		int currentPercent = (int) dimPercent;

		wallpaperSlider.setProgress(currentOpacity);
		wallpaperLabel.setText(String.format(getString(R.string.dim_wallpaper), currentPercent));

		wallpaperSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				dimPercent = Double.parseDouble(progress + "");
				dimPercent = (dimPercent / 255) * 100;
				int dim = (int) dimPercent;
				wallpaperLabel.setText(String.format(getString(R.string.dim_wallpaper), dim));
			}

			public void onStartTrackingTouch(SeekBar seekBar) { }

			// The value is saved only when the thumb is released, not on every progress step. The
			// refresh is flagged here too, since a dialog still open at destroy dismisses too late.
			public void onStopTrackingTouch(SeekBar seekBar) {
				LauncherState.prefs.edit().putInt("BACKALPHAWALL", seekBar.getProgress()).apply();
				needsRefresh = true;
			}
		});
	}

	/**
	 * Tints the apps preview swatch, the apps label text and the option icon with the same color.
	 */
	private void applyAppsColor(int color) {
		findViewById(R.id.chgoptionclrimgview).setBackgroundColor(color);
		((TextView) findViewById(R.id.apps_picker)).setTextColor(color);
		((ImageView) findViewById(R.id.option)).setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
	}

	/**
	 * Asks the home screen to redraw only when a setting changed on this screen.
	 */
	private void applyWallpaperChange(){
		if(needsRefresh)
			LauncherState.homeCallbacks.refresh();
	}

	/**
	 * A saved STATUSHEIGHT overrides the computed height.
	 */
	private int getStatusHeight() {
		return LauncherState.prefs.getInt("STATUSHEIGHT", getStatusBarHeight());
	}

	private void setupActionBar(){
		ActionBar ab = getSupportActionBar();
		if(ab!=null) ab.hide();
	}

	/**
	 * bindViews must run first, because applyWallAlpha paints wallpaperView, which bindViews
	 * assigns.
	 */
	private void applyInitialColors() {
		bindViews();
		applySavedColors();
		updateStatusBarColor();
	}

	private void updateStatusBarColor(){

		// With ISINVISNAV on, a faint dark strip is shown behind the status bar only when the
		// drawer color is opaque enough (alpha above 100) and near white (channel sum above 720 of
		// 765). E.g. plain white sums 765 and gets the strip; otherwise the strip is hidden. With
		// the flag off, the strip takes STATUSBARCLR.
		if (LauncherState.prefs.getBoolean("ISINVISNAV", true)) {
			int drawerColor = LauncherState.prefs.getInt("DRAWERCLR", Color.WHITE);
			if (Color.alpha(drawerColor)> 100 && Color.red(drawerColor) + Color.green(drawerColor) + Color.blue(drawerColor) > 720) {
				findViewById(R.id.status_bar_aug).setVisibility(View.VISIBLE);
				findViewById(R.id.status_bar_aug).setBackgroundColor(0x20000000);
			}
			else
				findViewById(R.id.status_bar_aug).setVisibility(View.INVISIBLE);

		}
		else{
			findViewById(R.id.status_bar_aug).setBackgroundColor(LauncherState.prefs.getInt("STATUSBARCLR", Color.BLACK));
		}
	}

	private void showAppsColorPicker() {
		// The swatch picker opens on the saved apps color, and each pick is saved and repainted at
		// once.
		ColorSwatchPicker csp = new ColorSwatchPicker(this, LauncherState.prefs.getInt("APPSCOLR", Color.BLACK), new ColorSwatchPicker.OnColorChangedListener() {
			@Override
			public void onColorChanged(ColorSwatchPicker picker, int color) {
				LauncherState.prefs.edit().putInt("APPSCOLR", color).apply();
				needsRefresh = true;
				applyAppsColor(color);
			}
		});
		csp.show();
	}

	private void applyWallAlpha(){
		// The dim is black at the stored alpha, painted behind an image of the drawer color, so
		// the drawer tint is drawn on top of the dim.
		wallColor = Color.argb(LauncherState.prefs.getInt("BACKALPHAWALL", 50), 0, 0, 0);
		wallpaperView.setBackgroundColor(wallColor);
		wallpaperView.setImageDrawable(new ColorDrawable(LauncherState.prefs.getInt("DRAWERCLR", Color.WHITE)));
	}

	private void adjustStatusBarLayout(){

		// From KitKat the status bar is translucent (set in onCreate), so the pager host is pushed
		// down by the status height and the strip behind the status bar is sized to match.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

			RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.pager_host);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mainLayout.getLayoutParams();
			params.setMargins(0, getStatusHeight(), 0, 0);
			mainLayout.setLayoutParams(params);

			View statusBg = findViewById(R.id.status_bar_aug);
			RelativeLayout.LayoutParams statusParams = (RelativeLayout.LayoutParams) statusBg.getLayoutParams();
			statusParams.height = getStatusHeight();
			statusBg.setLayoutParams(statusParams);
		}
	}

	private void bindViews(){
		wallpaperView = (ImageView) findViewById(R.id.activity_apps_listImageView);

		final View chgBtnView = findViewById(R.id.chgtxtclrimgview);
		chgBtnView.setBackgroundColor(LauncherState.prefs.getInt("DRAWERCLR", Color.WHITE));
	}

	private void applySavedColors(){
		// Any exception while painting is ignored, and the preview stays as it was.
		try {
			applyWallAlpha();

			int appsColor = LauncherState.prefs.getInt("APPSCOLR", Color.BLACK);
			applyAppsColor(appsColor);
		}catch (Exception e){}
	}

	@Override
	public void onColorPicked(ColorPickerDialog colorPickerDialog, int color) {

		// Picking the color already stored returns before anything is saved or flagged.
		if(LauncherState.prefs.getInt("DRAWERCLR", Color.WHITE) == color){
			return;
		}
		else{
			needsRefresh = true;
			LauncherState.prefs.edit().putInt("DRAWERCLR", color).apply();
			final View chgBtnView = findViewById(R.id.chgtxtclrimgview);
			chgBtnView.setBackgroundColor(color);

			// Contrast guard for drawer colors with alpha above 100. On a dark drawer (channel sum
			// under 385), a near-black apps color (sum under 45) becomes white; on a light drawer,
			// a near-white one (sum over 720) becomes black. E.g. drawer 0xFF202020 sums 96, so a
			// black apps color is switched to white.
			if(Color.alpha(color)> 100) {
				SharedPreferences.Editor settings;
				if (Color.red(color) + Color.green(color) + Color.blue(color)< 385) {
					int appsrgb = LauncherState.prefs.getInt("APPSCOLR", Color.BLACK);
					if (Color.red(appsrgb) + Color.green(appsrgb) + Color.blue(appsrgb) < 45) {
						settings = LauncherState.prefs.edit().putInt("APPSCOLR", Color.WHITE);
						settings.apply();
					}
				}
				else {
					int appsrgb = LauncherState.prefs.getInt("APPSCOLR", Color.BLACK);
					if (Color.red(appsrgb) + Color.green(appsrgb) + Color.blue(appsrgb)> 720) {
						settings = LauncherState.prefs.edit().putInt("APPSCOLR", Color.BLACK);
						settings.apply();
					}
				}
			}

			// Repaints from preferences, so an apps color changed just above also shows in the
			// preview.
			applySavedColors();

			updateStatusBarColor();
		}
	}

	public void gridbackground(View v) { showDrawerColorPicker(); }

	protected void onCreate(Bundle savedInstanceState) {
		// lightTheme is read here and later picks the dim dialog's theme; setTheme runs before
		// super.onCreate so the views built afterwards use it.
		lightTheme = LauncherState.prefs.getInt("THEME", 0)==0;
		setTheme(ThemeUtils.currentThemeStyle());

		super.onCreate(savedInstanceState);
		setupActionBar();

		// The wallpaper shows through a transparent window background, so the dim and drawer color
		// are previewed over it.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS); }
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		setContentView(R.layout.drawer_backgrnd);

		findViewById(R.id.ctrl_host).setBackgroundColor(ThemeUtils.currentBackgroundColor());

		adjustStatusBarLayout();
		// Lets the next onStart paint the preview for this new instance.
		firstRun = true;
	}

	protected void onDestroy() {
		applyWallpaperChange();
		if (dialog != null) dialog.cancel();
		super.onDestroy();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void onStart(){
		super.onStart();
		// Colors are painted here rather than in onCreate, and the static flag limits this to once
		// per creation.
		if(firstRun) applyInitialColors();
		firstRun = false;
	}

	public void optionClr(View v) { showAppsColorPicker(); }

	public void transparency(View btnView) {
		// The dialog follows the light or dark device theme, chosen from THEME in onCreate.
		AlertDialog.Builder builder = new AlertDialog.Builder(this, lightTheme ? AlertDialog.THEME_DEVICE_DEFAULT_LIGHT : AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		View dialogLayout = getLayoutInflater().inflate(R.layout.transparent_blur, null, false);
		builder.setView(dialogLayout);
		builder.setNegativeButton(getString(R.string.alert_dia_name_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { dialog.cancel(); }
		});
		// Kept in a field so onDestroy can cancel it if it is still open.
		dialog = builder.create();
		setupWallpaperSlider(dialogLayout);
		dialog.show();
		// The stored alpha is compared with the last applied one, so only a real change redraws
		// the preview.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if(LauncherState.prefs.getInt("BACKALPHAWALL", 50) == Color.alpha(wallColor)){
					return;
				}
				else {
					needsRefresh = true;
					applyWallAlpha();
				}
			}
		});
	}
}
