/*
 * Lets the user style the dock background and shows the result live on a preview view: stroke
 * width and color, fill color, four separate corner radii, optional margins on each side, and
 * whether the dock reaches behind the navigation bar. onCreate inflates the layout, then initViews
 * loads the bounds and stored values from LauncherState.prefs into the seek bars, switches and
 * color swatches, attaches listeners and builds the preview drawable. The listeners change the
 * radius and color fields and edit the shared GradientDrawable in place. They set changed when the
 * user finishes an edit. onStop writes every control back to the same keys and tells the home
 * screen only when changed is set.
 */
package app.gl.launcher;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import g.app.gl.al.clrpicker.ColorPickerDialog;
import g.app.gl.al.custom.MySwitch;

public class DockBackground extends AppCompatActivity {

    /**
     * Shows the shape as its background; updateLayout rewrites its layout params to show the
     * chosen margins and height.
     */
    private View previewView;
    private SeekBar strokeSeekBar,rightTopSeekBar,rightBottomSeekBar,leftTopSeekBar,leftBottomSeekBar;
    private MySwitch topSwitch,leftSwitch,rightSwitch,bottomSwitch,navSwitch;
    private View strokeView,backgroundView;
    private ColorPickerDialog colorPicker;
    /**
     * The radii are in pixels and mirror the corner seek bars' progress. The two max values bound
     * those seek bars and are fixed by loadSizes before initViews uses them.
     */
    private int leftTopRadius,rightTopRadius,leftBottomRadius,rightBottomRadius,strokeColor,backgroundColor,maxCornerSize,maxStrokeSize;
    /**
     * Set when a drag ends, a switch flips or a color is picked. savePrefs always writes the
     * preferences, but only notifies the home screen when this is true.
     */
    private boolean changed=false;
    /**
     * The single drawable shown on previewView. applyPreview builds it and the update methods and
     * color pickers then edit it in place, so it must exist before any listener fires.
     */
    GradientDrawable shape;


    /**
     * The screen draws its own title view in setupTitle, so the support action bar is hidden when
     * one exists.
     */
    private void setupActionBar() {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    /**
     * Converts dp to pixels for this display, truncating toward zero; e.g. 5 dp at density 2.0
     * gives 10 px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
    /**
     * Uses the stored STATUSHEIGHT, or 15 dp when none is stored; setupTitle adds it to the
     * title's top padding.
     */
    private int getStatusHeight() {
        return LauncherState.prefs.getInt("STATUSHEIGHT", dpToPx(15));
    }

    private void initViews(){
        // loadSizes must run first so the seek bar maxima are set before the stored progress is
        // applied; SeekBar clamps setProgress to the current max, so a stored value above the
        // default max would otherwise be cut.
        loadSizes();

        // The option to draw behind the navigation bar is only offered when ISNAVINDISP says a
        // navigation bar is on the display.
        findViewById(R.id.draw_behind_nav_bar_host).setVisibility(isNavBarShown() ? View.VISIBLE : View.GONE);

        strokeSeekBar=findViewById(R.id.stroke_size_seekbar);
        rightTopSeekBar =findViewById(R.id.right_top_corner);
        rightBottomSeekBar =findViewById(R.id.right_bottom_corner);
        leftTopSeekBar =findViewById(R.id.left_top_corner);
        leftBottomSeekBar =findViewById(R.id.left_bottom_corner);

        topSwitch =findViewById(R.id.top_m_switch);
        leftSwitch=findViewById(R.id.left_m_switch);
        rightSwitch=findViewById(R.id.right_m_switch);
        bottomSwitch=findViewById(R.id.bottom_m_switch);

        navSwitch=findViewById(R.id.draw_behind_nav_bar);

        strokeView=findViewById(R.id.strokeclrimgview);
        backgroundView=findViewById(R.id.bkclrimgview);

        previewView=findViewById(R.id.dock_preview);

        strokeSeekBar.setMax(maxStrokeSize);
        rightTopSeekBar.setMax(maxCornerSize);
        rightBottomSeekBar.setMax(maxCornerSize);
        leftTopSeekBar.setMax(maxCornerSize);
        leftBottomSeekBar.setMax(maxCornerSize);

        // The radii are kept in fields as well as on the seek bars because updateCorners builds
        // the radii array from the fields.
        rightTopRadius = LauncherState.prefs.getInt("DOCKBKrighttop",0);
        rightBottomRadius = LauncherState.prefs.getInt("DOCKBKrightbottom",0);
        leftTopRadius = LauncherState.prefs.getInt("DOCKBKlefttop",0);
        leftBottomRadius = LauncherState.prefs.getInt("DOCKBKleftbottom",0);

        // Progress is applied before the listeners below are attached, so these calls neither
        // reach updateStroke or updateCorners while shape is still null nor mark the screen as
        // changed.
        strokeSeekBar.setProgress(LauncherState.prefs.getInt("DOCKBKstrokesize",0));
        rightTopSeekBar.setProgress(rightTopRadius);
        rightBottomSeekBar.setProgress(rightBottomRadius);
        leftTopSeekBar.setProgress(leftTopRadius);
        leftBottomSeekBar.setProgress(leftBottomRadius);

        strokeColor = LauncherState.prefs.getInt("DOCKBKstrokeclr",0x11ffffff);
        backgroundColor = LauncherState.prefs.getInt("DOCKBKbkclr",0x11ffffff);

        strokeView.setBackgroundColor(strokeColor);
        backgroundView.setBackgroundColor(backgroundColor);

        // Switch states are restored before the shared listener is attached, so restoring them
        // doesn't set changed; updateLayout runs once explicitly at the end instead.
        topSwitch.setChecked(LauncherState.prefs.getBoolean("DOCKBKmtop",false));
        leftSwitch.setChecked(LauncherState.prefs.getBoolean("DOCKBKmleft",false));
        rightSwitch.setChecked(LauncherState.prefs.getBoolean("DOCKBKmright",false));
        bottomSwitch.setChecked(LauncherState.prefs.getBoolean("DOCKBKmbottom",false));
        navSwitch.setChecked(LauncherState.prefs.getBoolean("DOCKBKdrawnavbar",true));

        // Every progress change redraws the preview, but changed is only set when a touch drag
        // ends, so a change made without a touch session redraws without being marked.
        strokeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateStroke();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                changed=true;
            }
        });

        // Each corner listener stores its progress in the matching radius field first, because
        // updateCorners rebuilds the radii array from all four fields.
        rightTopSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                rightTopRadius = progress;
                updateCorners();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                changed=true;
            }
        });

        rightBottomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                rightBottomRadius = progress;
                updateCorners();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                changed=true;
            }
        });

        leftTopSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                leftTopRadius = progress;
                updateCorners();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                changed=true;
            }
        });

        leftBottomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                leftBottomRadius = progress;
                updateCorners();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                changed=true;
            }
        });

        // One listener serves all five switches: any toggle recomputes the preview's margins and
        // height and marks the screen changed.
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateLayout();
                changed=true;
            }
        };

        topSwitch.setOnCheckedChangeListener(onCheckedChangeListener);
        leftSwitch.setOnCheckedChangeListener(onCheckedChangeListener);
        rightSwitch.setOnCheckedChangeListener(onCheckedChangeListener);
        bottomSwitch.setOnCheckedChangeListener(onCheckedChangeListener);
        navSwitch.setOnCheckedChangeListener(onCheckedChangeListener);

        // Builds the preview's size and drawable once from the restored values; applyPreview
        // creates the shape that every later listener callback edits.
        updateLayout();
        applyPreview();
    }

    /**
     * Corner radius is capped at half the stored dock height (default 80 dp), so with a 160 px
     * dock the corner seek bars run 0 to 80 and the two corners on one side can together span the
     * full height. Stroke width is capped at 3 dp.
     */
    private void loadSizes(){
        int dockHeight = LauncherState.prefs.getInt("DOCKHEIGHT", dpToPx(80));
        maxCornerSize=dockHeight/2;
        maxStrokeSize=dpToPx(3);
    }
    private boolean isNavBarShown() {
        return LauncherState.prefs.getBoolean("ISNAVINDISP", false);
    }
    /**
     * Reads the seek bars rather than the radius fields and writes every key on each call, whether
     * or not anything changed; apply() commits asynchronously.
     */
    private void savePrefs(){
        LauncherState.prefs.edit()
                .putInt("DOCKBKstrokesize",strokeSeekBar.getProgress())
                .putInt("DOCKBKrighttop", rightTopSeekBar.getProgress())
                .putInt("DOCKBKrightbottom",rightBottomSeekBar.getProgress())
                .putInt("DOCKBKlefttop",leftTopSeekBar.getProgress())
                .putInt("DOCKBKleftbottom",leftBottomSeekBar.getProgress())
                .putInt("DOCKBKstrokeclr",strokeColor)
                .putInt("DOCKBKbkclr",backgroundColor)
                .putBoolean("DOCKBKmtop",topSwitch.isChecked())
                .putBoolean("DOCKBKmleft",leftSwitch.isChecked())
                .putBoolean("DOCKBKmright",rightSwitch.isChecked())
                .putBoolean("DOCKBKmbottom",bottomSwitch.isChecked())
                .putBoolean("DOCKBKdrawnavbar",navSwitch.isChecked())
                .apply();
        if (changed) LauncherState.homeCallbacks.onSettingsChanged(false);
    }
    /**
     * The radii array holds an x and a y radius per corner in the order top-left, top-right,
     * bottom-right, bottom-left, so each radius appears twice.
     */
    private void applyPreview(){

        shape = new GradientDrawable();
            shape.setShape(GradientDrawable.RECTANGLE);
            shape.setCornerRadii(new float[]{leftTopRadius,leftTopRadius,rightTopRadius,rightTopRadius,rightBottomRadius,rightBottomRadius,leftBottomRadius,leftBottomRadius});
            shape.setColor(backgroundColor);
            shape.setStroke(strokeSeekBar.getProgress(),strokeColor);


        previewView.setBackground(shape);
    }

    /**
     * Setting the background again after editing shape in place makes the preview show the new
     * radii; updateStroke relies on this call to refresh after changing the stroke.
     */
    private void updateCorners(){
       shape.setCornerRadii(new float[]{leftTopRadius,leftTopRadius,rightTopRadius,rightTopRadius,rightBottomRadius,rightBottomRadius,leftBottomRadius,leftBottomRadius});
        previewView.setBackground(shape);
    }
    /**
     * Each checked side switch adds a 5 dp margin. Example with navSwitch off, NAVHEIGHT 100 and
     * only the bottom switch on at a 10 px margin: the bottom margin is 110 and the height is dock
     * height minus 10. With navSwitch on, the bottom margin loses the 100 and the height gains it,
     * so the preview reaches under the navigation bar.
     */
    private void updateLayout(){
        // The cast requires the preview's parent to be a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) previewView.getLayoutParams();
        int marginSize = dpToPx(5);

        int top = topSwitch.isChecked() ? marginSize : 0;
        int left = leftSwitch.isChecked() ? marginSize : 0;
        int right = rightSwitch.isChecked() ? marginSize : 0;

        int bottom = 0;
        if (bottomSwitch.isChecked())
            bottom = marginSize;

        // when not drawing behind the navigation bar, keep the preview above it
        params.setMargins(left,top,right,(navSwitch.isChecked() ? 0 : LauncherState.prefs.getInt("NAVHEIGHT", 0)) + bottom);

        int navHeight = navSwitch.isChecked() ? LauncherState.prefs.getInt("NAVHEIGHT", 0) : 0;
        int dockHeight = LauncherState.prefs.getInt("DOCKHEIGHT", dpToPx(80));
        int marginHeight = top + bottom;

        params.height = navHeight+dockHeight-marginHeight;
        previewView.setLayoutParams(params);
    }

    /**
     * The stroke width in pixels is the seek bar progress itself, so it ranges from 0 to
     * maxStrokeSize.
     */
    private void updateStroke(){
        shape.setStroke(strokeSeekBar.getProgress(),strokeColor);
        updateCorners();

    }
    /**
     * The top padding is the status bar height plus 20 dp, so the title sits below the status bar
     * while the window draws without limits; the sides use 10 dp.
     */
    private void setupTitle(){
        int padding=dpToPx(10);
        View titleView=findViewById(R.id.dock_background_title);
        titleView.setPadding(padding,getStatusHeight()+padding*2,padding,padding*2);
        titleView.setBackgroundColor(ThemeUtils.alertColorFrom(LauncherState.prefs));
    }

    /**
     * Dismisses any open picker first so only one is shown. The picked color updates the swatch,
     * the field savePrefs writes, and the shared shape.
     */
    public void backgroundClr(View view) {
        if(colorPicker!=null)colorPicker.dismiss();
        colorPicker=new ColorPickerDialog(this,backgroundColor,new ColorPickerDialog.ColorPickedListener() {
            @Override
            public void onColorPicked(ColorPickerDialog dialog, int color) {
                backgroundColor=color;
                backgroundView.setBackgroundColor(backgroundColor);
                shape.setColor(backgroundColor);
                previewView.setBackground(shape);
                changed=true;
            }
        });
        colorPicker.show();
    }

    /**
     * Flipping the switch fires the shared checked listener, so updateLayout runs and changed is
     * set just as for a direct tap on the switch.
     */
    public void bottomMOnOff(View view) {
        bottomSwitch.setChecked(!bottomSwitch.isChecked());
    }

    public void leftMOnOff(View view) {
        leftSwitch.setChecked(!leftSwitch.isChecked());
    }

    public void navigationOnOff(View view) {
        navSwitch.setChecked(!navSwitch.isChecked());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies to the views inflated below.
        setTheme(ThemeUtils.currentThemeStyle());
        super.onCreate(savedInstanceState);

        // Together with the transparent window background below, this shows the wallpaper behind
        // the screen and lets content extend past the system bars.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER|WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);


        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dock_background);

        findViewById(R.id.host_scroll_view).setBackgroundColor(ThemeUtils.currentBackgroundColor());
        findViewById(R.id.seekbars_host).setBackgroundResource(ThemeUtils.aboutIconRes());
        findViewById(R.id.margin_host).setBackgroundResource(ThemeUtils.aboutIconRes());

        // setupTitle and initViews look up views, so they must follow setContentView.
        setupActionBar();
        setupTitle();
        initViews();
    }

    @Override
    protected void onStop() {
        // Saving here runs whenever the screen stops being visible, so edits are kept without an
        // explicit save action.
        savePrefs();
        super.onStop();
    }

    public void rightMOnOff(View view) {
        rightSwitch.setChecked(!rightSwitch.isChecked());
    }

    /**
     * Unlike the background picker, this relies on updateStroke both to apply the new color and to
     * refresh the preview through updateCorners.
     */
    public void strokeClr(View view) {
        if(colorPicker!=null)colorPicker.dismiss();
        colorPicker=new ColorPickerDialog(this,strokeColor, new ColorPickerDialog.ColorPickedListener() {
            @Override
            public void onColorPicked(ColorPickerDialog dialog, int color) {
                strokeColor=color;
                strokeView.setBackgroundColor(strokeColor);
                updateStroke();
                changed=true;
            }
        });
        colorPicker.show();
    }

    /**
     * Same toggle pattern as the other side switches: the shared listener does the layout work.
     */
    public void topMOnOff(View view) {
        topSwitch.setChecked(!topSwitch.isChecked());
    }
}
