/*
 * Builds the page-editing screen and adds it over a container. It computes the page size from the
 * stored screen width, fades the root view in and fades out a separate view. The controller adds
 * one placeholder page to the shared pages list and wires a HomeScreenAdapter to an
 * ItemTouchHelper so pages can be dragged. On dismiss it refreshes the page count, plays the given
 * show and hide animations, removes its views, and reports to the home callbacks whether anything
 * changed.
 */
package g.app.gl.al.homescreen;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.gl.launcher.LauncherState;
import app.gl.launcher.R;
import app.gl.drag.DragDropDatabase;

import java.util.List;

public class HomeScreenController {

    private View fadeView;
    private Animation showAnimation;
    private Animation hideAnimation;

    private List<HomeScreenPage> pages;
    private View rootView;

    private RecyclerView homeScreenList;
    private HomeScreenAdapter adapter;
    private Context context;
    private RelativeLayout container;
    private int width;
    private int height;

    public HomeScreenController(Context context, View fadeView, RelativeLayout container, List<HomeScreenPage> pages, Animation showAnimation, Animation hideAnimation) {
        this.context = context;
        this.container = container;
        this.fadeView = fadeView;
        this.showAnimation = showAnimation;
        this.hideAnimation = hideAnimation;
        this.pages = pages;
        initView();
    }

    /**
     * Appends the placeholder only when there is room. Unlike the adapter's version, it does not
     * check whether the last page is already a placeholder.
     */
    private void addPageIfNeeded() {


        if (pages.size() < LauncherState.maxPages) {
            HomeScreenPage page = new HomeScreenPage();
            page.setNew(true);
            page.setBitmap(null);
            pages.add(page);
        }
    }

    private void refreshPages() {

        addPageIfNeeded();

        setupAdapter();
    }


    /**
     * A new adapter and touch helper are created on each setup. The helper is handed to the
     * adapter so long-press listeners can start drags on it.
     */
    private void setupAdapter() {
        homeScreenList.setHasFixedSize(false);

        adapter =new HomeScreenAdapter(pages, width, height);

        HomeScreenTouchCallback itemTouchHelperCallback = new HomeScreenTouchCallback(adapter);

        ItemTouchHelper touchHelper = new ItemTouchHelper(itemTouchHelperCallback);
        touchHelper.attachToRecyclerView(null);
        touchHelper.attachToRecyclerView(homeScreenList);
        adapter.setItemTouchHelper(touchHelper);

        homeScreenList.setAdapter(adapter);

        // The cache holds as many item views as there can be pages.
        homeScreenList.setItemViewCacheSize(LauncherState.maxPages);

    }


    private void initView() {

        rootView = LayoutInflater.from(context).inflate(R.layout.home_screens, null, false);


        // Each page is a 2:3 rectangle in quarters of the stored width, using integer division.
        // For example, a width of 1080 gives a quarter of 270, so the page is 540 wide and 810
        // high. The default width of 500 gives 250 by 375.
        this.width = LauncherState.prefs.getInt("WIDTH", 500) / 4;
        int quarter = this.width;
        height = quarter * 3;
        this.width = quarter * 2;

        homeScreenList = rootView.findViewById(R.id.home_screens);

        //Set Padding
        homeScreenList.setPadding(0, LauncherState.prefs.getInt("STATUSHEIGHT", 25)
                , 0, LauncherState.prefs.getInt("NAVHEIGHT", 0));


        // Must run after width and height are set, because the adapter is built with them.
        refreshPages();


        //Animate icons
        ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(fadeView, View.ALPHA, 0.f).setDuration(200);

        container.addView(rootView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        ObjectAnimator anim = ObjectAnimator.ofFloat(rootView, View.ALPHA, 1.f).setDuration(300);

        // The root view starts transparent so the 300 ms fade-in begins from invisible.
        rootView.setAlpha(0.f);

        fadeAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animation.removeAllListeners();

                //Make fade invisible
                fadeView.setVisibility(View.INVISIBLE);

                //Make alpha for next show
                fadeView.setAlpha(1f);
                super.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }
        });

        anim.start();
        fadeAnim.start();

    }

    /**
     * Call at most once per controller. The adapter is set to null at the end, so a second call
     * would fail on isChanged.
     */
    public void dismiss() {

        pages = null;


        // The page count is re-read from the database, since edits here may have added or deleted
        // pages.
        LauncherState.pageCount = DragDropDatabase.getPageCount();

        //Show fade
        fadeView.setVisibility(View.VISIBLE);


        //Do animation
        fadeView.startAnimation(showAnimation);
        rootView.startAnimation(hideAnimation);


        container.removeAllViews();

        // Tells the home callbacks whether any page was added, removed or reordered while this
        // screen was open.
        LauncherState.homeCallbacks.onHomePagesEdited(adapter.isChanged());

        adapter = null;

    }

    // Remove all views from the container
    public void clear() {

        container.removeAllViews();

    }




}
