/*
 * Runs a one-time walkthrough activity. onStart writes a completion flag to LauncherState.prefs,
 * shows the welcome screen and measures the status and navigation bars to derive insets and a
 * video height. Public handlers that take a View drive the flow. gotoTutorial switches to a
 * video-plus-list layout for steps 1 to 4, where each step loads a string array and loops a raw
 * video, and step 5 swaps to a list of basics texts with icons. currentStep is the shared state
 * fillTutor dispatches on, and helpTexts and items are rebuilt before each adapter is set.
 */
package app.gl.launcher;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import app.icons.IconLoader;

import java.util.ArrayList;
import java.util.List;

public class StartHelper extends AppCompatActivity {
    private List<HelpItem> items;
    private String[] helpTexts;
    private ListView listView;
    private VideoView videoView;
    /**
     * Set in setUpWelcomeScreen to six tenths of the real screen height minus the navigation bar;
     * used both as the video view height and as part of the list's top padding.
     */
    private int videoHeight;
    /**
     * 0 means the welcome screen, 1 to 4 are video steps, and 5 is the basics list; fillTutor does
     * nothing at 0.
     */
    private int currentStep = 0;
    private int navBarHeight;
    private int statusBarHeight;
    /**
     * Navigation bar height plus 50dp, used as the height of the navigation_bar spacer view and as
     * the list's bottom padding.
     */
    private int bottomInset;
    private LinearLayout buttonHost;
    private TextView goTutorialView;

    public void showNext(View view) {
        nextStep();
    }

    public void skipTutorial(View view) {
        finish();
    }

    /**
     * Increments only while the step is at most 4, so the last advance is 4 to 5 (the basics list)
     * and later calls do nothing.
     */
    private void nextStep() {
        if (currentStep <=4) {
            currentStep++;
            fillTutor();
        }
    }

    /**
     * Left empty so the back key cannot leave the walkthrough; exiting goes through skipTutorial,
     * startHome or onStop.
     */
    @Override
    public void onBackPressed() {
    }

    private void showSummaryLayout() {
        setContentView(R.layout.basic_help_summary);
        videoView = (VideoView) findViewById(R.id.video);
        listView = (ListView) findViewById(R.id.help_list_view);

        // The video sits in video_host below a status-bar-high padding, so the list is padded by
        // video height plus status bar to start under the video, and by bottomInset to clear the
        // bottom spacer.
        listView.setPadding(0, videoHeight + statusBarHeight, 0, bottomInset);
        ViewGroup.LayoutParams lp = findViewById(R.id.navigation_bar).getLayoutParams();
        lp.height = bottomInset;
        findViewById(R.id.navigation_bar).setLayoutParams(lp);
        findViewById(R.id.video_host).setPadding(0, statusBarHeight, 0, 0);

        lp = videoView.getLayoutParams();
        lp.height = videoHeight;
        videoView.setLayoutParams(lp);
    }

    /**
     * Converts using the display density and truncates, e.g. 50dp at density 3.0 gives 150px.
     */
    private int dpToPx(final int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources()
                .getDisplayMetrics());
    }

    private void playVideo(String filePath) {
        videoView.setVideoURI(Uri.parse(filePath));
        videoView.requestFocus();
        videoView.start();
        // Restarting the player on completion makes each step's video loop until the step changes.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.start();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Shows a toast, stops the player while swallowing any failure, and returns true
                // so VideoView treats the error as handled.
                Toast.makeText(StartHelper.this, R.string.cant_play_video, Toast.LENGTH_SHORT).
                        show();
                try {
                    mp.stop();
                } catch (Exception ignored) {
                }
                return true;
            }
        });
    }

    private void fillTutor(){
        if (currentStep == 0) {
            return;
        }
        // Steps 1 to 4 reuse the summary layout already set by gotoTutorial and only replace the
        // video and list; any later step replaces the whole layout.
        if (currentStep <= 4) {
            loadAndPlayHelpArray();
        } else {
            showListOnlyLayout();

            String[] basicsTexts = getResources().getStringArray(R.array.basics_help);

            // first entry is the trial notice, followed by the basics texts
            helpTexts = new String[basicsTexts.length + 1];
            // buildItemsForImage pairs each text with iconIds by index, so basics_help may hold at
            // most 11 entries to keep this array within the 12 icon ids.
            helpTexts[0] = getString(R.string.notify_trial);
            System.arraycopy(basicsTexts, 0, helpTexts, 1, basicsTexts.length);

            buildItemsForImage();
            setCustomAdapterForListImage();
        }
    }

    private void loadAndPlayHelpArray() {

        // Each step selects its own string array and raw video; the default case returns before
        // rebuilding items, so the list keeps its previous contents.
        switch (currentStep) {
            case 1:
                helpTexts = getResources().getStringArray(R.array.open_app_drawer_help);
                // Builds an android.resource URI from the package name and raw resource id so
                // VideoView can play the bundled file.
                playVideo("android.resource://" + getPackageName() + "/" + R.raw.appdrawer);
                break;
            case 2:
                helpTexts = getResources().getStringArray(R.array.how_to_use_gestue_help);
                playVideo("android.resource://" + getPackageName() + "/" + R.raw.gesture);
                break;
            case 3:
                helpTexts = getResources().getStringArray(R.array.contact_search_help);
                playVideo("android.resource://" + getPackageName() + "/" + R.raw.contact);
                break;
            case 4:
                helpTexts = getResources().getStringArray(R.array.home_menu_help);
                playVideo("android.resource://" + getPackageName() + "/" + R.raw.homedrawer);
                break;
            default:
                return;
        }
        buildItems();
        setCustomAdapterForListText();
    }

    private void setCustomAdapterForListText() {

        ArrayAdapter<HelpItem> adapter = new ArrayAdapter<HelpItem>(this, R.layout.help_list_item,
                items) {

            // Reassigned on every getView call, so it always refers to the text view of the row
            // being bound.
            private TextView textView;

            @Override
            public int getCount() {
                return super.getCount();
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View row = convertView;
                // Reuses a recycled row when ListView provides one and inflates a fresh one only
                // otherwise.
                if (row == null) {
                    LayoutInflater inflater = LayoutInflater.from(StartHelper.this);
                    row = inflater.inflate(R.layout.help_list_item, null, false);
                }
                // If reading or setting the item's text fails, the row falls back to the generic
                // error string.
                try {
                    textView = (TextView) row.findViewById(R.id.textView);
                    textView.setText(items.get(position).text);
                } catch (Exception ignored) {
                    textView.setText(R.string.error);
                }
                return row;
            }
        };

        listView.setAdapter(adapter);
    }

    /**
     * Creates one text-only item per help string, in array order, replacing any earlier list.
     */
    private void buildItems() {

        items = new ArrayList<>();

        for (String helpText : helpTexts) {
            HelpItem item = new HelpItem();
            item.text = helpText;
            items.add(item);
        }
    }

    /**
     * Pairs helpTexts[i] with iconIds[i] by position; each icon is loaded through IconLoader.
     */
    private void buildItemsForImage() {
        items = new ArrayList<>();

        int[] iconIds = new int[]{
                R.mipmap.basic_ges_new,
                R.mipmap.basic_ges_new,
                R.mipmap.basic_ges_add,
                R.mipmap.basic_ges_add,
                R.mipmap.basic_ges_add,
                R.mipmap.p_main_img,
                R.mipmap.hided_help_img,
                R.mipmap.owner_help_img,
                R.mipmap.owtogu_img,
                R.mipmap.long_icons,
                R.mipmap.chnge_apps_clr,
                R.mipmap.chnge_apps_clr

        };

        int length = helpTexts.length;

        IconLoader loader = new IconLoader(this);

        for (int i = 0; i < length; i++){
            HelpItem item = new HelpItem();
            item.text = helpTexts[i];
            item.icon = loader.loadDrawableRes(iconIds[i]);
            items.add(item);
        }
    }

    private void setCustomAdapterForListImage() {

        listView = (ListView) findViewById(R.id.help_list_view);
        // Only the status bar is added to the top padding here because this layout has no video
        // above the list.
        listView.setPadding(0, statusBarHeight, 0, bottomInset);

        ArrayAdapter<HelpItem> adapter = new ArrayAdapter<HelpItem>(this, R.layout.basics_list_item,
                items) {

            private TextView textView;
            private ImageView imageView;

            // Returning the position as the view type, with one type per item, means a recycled
            // row is only ever handed back to the same position. Row 1 unhides extra views, and
            // this keeps them from showing up on other rows. The count is at least 1 because
            // helpTexts always starts with the trial notice.
            @Override
            public int getItemViewType(int position) {
                return position;
            }

            @Override
            public int getViewTypeCount() {
                return getCount();
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View row = convertView;
                if (row == null) {
                    LayoutInflater inflater = LayoutInflater.from(StartHelper.this);
                    row = inflater.inflate(R.layout.basics_list_item, null, false);
                }

                // Rows 0, 2, 3, 4 and 10 never get an icon set here, so they show whatever the
                // basics_list_item layout gives imageView. Other rows get their loaded icon, or
                // the launcher drawable if that fails.
                if (position != 0 && position !=  2 && position != 3 && position != 4 &&
                        position != 10) {
                    try {
                        imageView = (ImageView) row.findViewById(R.id.imageView);
                        imageView.setImageDrawable(items.get(position).icon);
                    } catch (Exception ignored) {
                        imageView.setImageResource(R.drawable.aug_launcher);
                    }
                }
                try {
                    textView = (TextView) row.findViewById(R.id.textView);
                    textView.setText(items.get(position).text);
                } catch (Exception ignored) {
                    textView.setText(R.string.cant_load_text);
                }

                // Row 1 alone unhides a second image and caption, showing the add-gesture icon
                // with the save-gesture text.
                if (position == 1) {
                    try {

                        imageView = (ImageView) row.findViewById(R.id.imageView1);
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setImageResource(R.mipmap.basic_ges_add);

                    } catch (Exception ignored) {
                        imageView.setImageResource(R.drawable.aug_launcher);
                    }


                    try {
                        textView = (TextView) row.findViewById(R.id.textView1);
                        textView.setVisibility(View.VISIBLE);
                        textView.setText(R.string.save_gesture_basic);
                    } catch (Exception ignored) {
                        textView.setText(R.string.cant_load_text);
                    }
                }

                return row;
            }
        };

        listView.setAdapter(adapter);
    }

    /**
     * The summary layout must be set before fillTutor, because step 1 plays into videoView and
     * fills listView, both of which are looked up there.
     */
    public void gotoTutorial(View view){
        showSummaryLayout();
        currentStep = 1;
        fillTutor();
    }

    private void showListOnlyLayout() {
        setContentView(R.layout.basics_help);
        // Sizes the bottom spacer to bottomInset, as the summary layout does.
        ViewGroup.LayoutParams lp = findViewById(R.id.navigation_bar).getLayoutParams();
        lp.height = bottomInset;
        findViewById(R.id.navigation_bar).setLayoutParams(lp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideTheActionBar();
        // These flags let the window draw under the system bars, which is why the status and
        // navigation bar heights are applied by hand as padding.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
    }

    private class HelpItem {
        Drawable icon;
        String text;
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // The flag is committed synchronously before any UI is built, so it is already stored
            // even if building the welcome screen fails and the activity finishes.
            LauncherState.prefs.edit().putBoolean("STARTHELPERCOMPLETED", true).commit();
            setContentView(R.layout.welcome_screen);
            setUpWelcomeScreen();
        } catch (Exception ignored) {
            finish();
        }
    }

    private Point getScreenSize() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    private int getNavigationBarHeight() {
        // A stored ISNAVINDISP value takes precedence; without one, the result of hasNavigationBar
        // is used as the default.
        if (LauncherState.prefs.getBoolean("ISNAVINDISP", hasNavigationBar())) {
            Resources resources = getResources();
            // Looks up the framework dimension by name; an id of 0 means it was not found and the
            // height is 0.
            int resourcesId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourcesId > 0) {
                return resources.getDimensionPixelSize(resourcesId);
            }
        }
        return 0;
    }

    private Point getRealScreenSize() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        return size;
    }

    private int getStatusBarHeight() {
        Resources resources = getResources();
        int resourcesId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourcesId > 0) {
            return resources.getDimensionPixelSize(resourcesId);
        }
        // Falls back to 24dp from Android M onward and 25dp before, rounded up, e.g. 24dp at
        // density 3.0 gives 72px.
        return (int) Math.ceil((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 24 : 25) *
                resources.getDisplayMetrics().density);
    }

    private void hideTheActionBar(){
        androidx.appcompat.app.ActionBar bar = getSupportActionBar();
        if (bar != null)
            bar.hide();
    }

    private void setUpWelcomeScreen(){
        View view;

        navBarHeight = getNavigationBarHeight();
        statusBarHeight = getStatusBarHeight();
        // For example, a 126px navigation bar at density 3.0 gives 126 + 150 = 276px.
        bottomInset = navBarHeight + dpToPx(50);

        view = findViewById(R.id.content_host);

        view.setPadding(0, navBarHeight, 0, navBarHeight);

        buttonHost = (LinearLayout) findViewById(R.id.buttonHost);
        goTutorialView = (TextView) findViewById(R.id.goTutorial);

        // The buttons start hidden and are only revealed with a blink animation once the logo
        // animation ends.
        buttonHost.setVisibility(View.INVISIBLE);
        goTutorialView.setVisibility(View.INVISIBLE);

        ImageView logoView = (ImageView) findViewById(R.id.welcomeIcon);
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.welcome_anim);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                buttonHost.setVisibility(View.VISIBLE);
                buttonHost.startAnimation(AnimationUtils.loadAnimation(StartHelper.this,
                        R.anim.blink));
                goTutorialView.setVisibility(View.VISIBLE);
                goTutorialView.startAnimation(AnimationUtils.loadAnimation(StartHelper.this,
                        R.anim.blink));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        logoView.startAnimation(anim);

        // Integer division runs before the multiply, e.g. 2400 real minus 126 gives 2274, then 227
        // * 6 = 1362px.
        videoHeight = getRealScreenSize().y;
        videoHeight -= navBarHeight;
        videoHeight = (videoHeight / 10) * 6;
    }

    /**
     * Reports a bar when the usable display is smaller than the real one in either dimension,
     * covering a bar at the bottom or, in landscape, at the side.
     */
    private boolean hasNavigationBar() {
        Point usableSize = getScreenSize();
        Point realSize = getRealScreenSize();
        if(usableSize.y < realSize.y) {
            return true;
        } else if(usableSize.x < realSize.x) {
            return true;
        }
        return false;
    }

    @Override
    protected void onStop() {
        // Leaving the foreground ends the activity instead of letting it resume later.
        super.onStop();
        finish();
    }

    /**
     * Closes the walkthrough by finishing the activity, like skipTutorial.
     */
    public void startHome(View view){
        finish();
    }
}
