/*
 * Shows the home-screen pages as a draggable list. Users can reorder pages, delete them, pick the
 * main page, and turn a trailing placeholder into a new page. Every edit updates the shared pages
 * list, each page's position field, the DragDropDatabase page rows and the MAINHOMEPAGE
 * preference, in that order. HomeScreenTouchCallback calls onItemMove during a drag.
 * PageViewHolder animates the lifted item. Click listeners set in onBindViewHolder find their
 * HomeScreenPage through the view tag that HomeScreenPage.bind sets.
 */
package g.app.gl.al.homescreen;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.gl.launcher.ErrorLogger;
import app.gl.launcher.LauncherState;
import app.gl.launcher.R;
import app.gl.drag.DragDropDatabase;

import java.util.Collections;
import java.util.List;

class HomeScreenAdapter extends RecyclerView.Adapter<HomeScreenAdapter.PageViewHolder> implements ItemMoveListener {

    /**
     * Set by removePage, onItemMove and updateLastPage, and never reset. The controller reads it
     * once on dismiss to learn whether any edit happened.
     */
    private boolean changed = false;
    private List<HomeScreenPage> pages;
    private int pageWidth;
    private int pageHeight;


    HomeScreenAdapter(List<HomeScreenPage> pages,int width,int height){

        this.pages=pages;
        this.pageHeight=height;
        this.pageWidth=width;

    }

    private void applyLayoutSize(RelativeLayout layout){
        ViewGroup.LayoutParams params=layout.getLayoutParams();
        params.height=pageHeight;
        params.width=pageWidth;
    }

    /**
     * Returns false only for the placeholder page, which tells PageClickListener to create a page
     * instead. Otherwise it marks this page as main, clears the flag on the page at the stored
     * main index, and saves this page's position.
     */
    private boolean selectPage(HomeScreenPage page) {

        //Don't select if its new page
        if (page.isNew())
            return false;

        //Do nothing if already selected
        if (page.isMain)
            return true;

        //Change main
        page.setMain(true);

        //Remove main from existing main
        int main = LauncherState.prefs.getInt("MAINHOMEPAGE", 0);
        if (pages.size() > main) {
            pages.get(main).setMain(false);
        }

        LauncherState.prefs.edit().putInt("MAINHOMEPAGE", page.position).apply();

        return true;
    }

    /**
     * Needs a non-empty list, because it reads the last element. It keeps at most one placeholder,
     * always at the end, and adds it only while the list is shorter than LauncherState.maxPages.
     */
    private void addNewPageIfRoom() {

        boolean lastItemIsNew=pages.get(pages.size()-1).isNew();

        //Last item is already a new page
        if(lastItemIsNew)
            return;



        if (pages.size() < LauncherState.maxPages) {

            HomeScreenPage newPage = new HomeScreenPage();
            newPage.setNew(true);
            newPage.setBitmap(null);
            pages.add(newPage);
            notifyItemInserted(pages.size() - 1);
        }

    }

    /**
     * Deletes the page's database row by pageId, then its list entry. It may append a placeholder,
     * then renumbers the later pages and saves the main page's index again. Any exception is
     * logged and the remaining steps are skipped.
     */
    public void removePage(int position) {

        try {
            changed = true;

            DragDropDatabase.deletePage(pages.get(position).getPageId());
            pages.remove(position);

            notifyItemRemoved(position);

            addNewPageIfRoom();

            //Update indices
            for (int i = position; i < pages.size(); i++) {
                pages.get(i).position--;
            }

            // The main page may have shifted, so its current position is written back to
            // MAINHOMEPAGE.
            saveMainPage();
        }
        catch (Exception e){
            ErrorLogger.logException(e);
        }

    }

    /**
     * Scans every page and saves the position of each page marked main. With a single main page
     * this leaves exactly its index stored.
     */
    private void saveMainPage() {
        for (HomeScreenPage p : pages) {
            if (p.isMain) {
                LauncherState.prefs.edit().putInt("MAINHOMEPAGE", p.position).apply();
            }
        }
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    @Override
    public PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_screen_item, parent, false);
        return new PageViewHolder(view);
    }

    /**
     * Set by the controller right after the adapter is built. PageLongClickListener needs it to
     * start drags.
     */
    private ItemTouchHelper itemTouchHelper;

    public void setItemTouchHelper(ItemTouchHelper itemTouchHelper){
        this.itemTouchHelper=itemTouchHelper;
    }

    @Override
    public void onBindViewHolder(PageViewHolder holder, int position) {
        try{

        HomeScreenPage page = pages.get(position);
        page.bind(holder.itemLayout, position);
        applyLayoutSize(holder.itemLayout);


        page.updateImage();

        page.getDeleteButton().setOnClickListener(new PageClickListener());
        page.getPageImage().setOnClickListener(new PageClickListener());


            // updateButtons runs before updateMainState, so the main-page rule of hiding delete
            // takes precedence.
            page.updateButtons();
            page.getPageImage().setOnLongClickListener(new PageLongClickListener(holder));


            page.updateMainState();
        }catch (Exception ignored){}
    }



    /**
     * Turns the trailing placeholder into a real page. It clears the new flag, shows delete, and
     * appends a fresh placeholder if there is room. It then inserts a database page and stores the
     * returned id on the promoted page.
     */
    void updateLastPage(){

        boolean hasRoom=pages.size()<=LauncherState.maxPages;

        if(!hasRoom){ return; }


        HomeScreenPage page = pages.get(pages.size() - 1);

        // is not new anymore
        page.setNew(false);

        page.updateButtons();

        addNewPageIfRoom();

        //insert new page in database
        int pageId = DragDropDatabase.insertPage();

        page.setPageId(pageId);

        changed=true;

    }


    boolean isChanged() {
        return changed;
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {

        try {
            HomeScreenPage first = pages.get(fromPosition);
            HomeScreenPage second = pages.get(toPosition);

            //Must not be new
            if (first.isNew() || second.isNew()) {

                return false;
            } else {
                changed = true;
            }

            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    HomeScreenPage page1 = pages.get(i);
                    HomeScreenPage page2 = pages.get(i + 1);
                    DragDropDatabase.swapPages(page1.getPageId(),page2.getPageId());
                    page1.position = i + 1;
                    page2.position = i;
                    Collections.swap(pages, i,i+1);
                }
            } else {
                // Mirror of the loop above for upward moves, walking from fromPosition down to
                // toPosition.
                for (int i = fromPosition; i > toPosition; i--) {
                    HomeScreenPage page1 = pages.get(i);
                    HomeScreenPage page2 = pages.get(i - 1);
                    DragDropDatabase.swapPages(page1.getPageId(),page2.getPageId());
                    page1.position = i - 1;
                    page2.position = i;
                    Collections.swap(pages, i,i-1);
                }
            }


            // One notifyItemMoved covers the whole move, because the swaps only shift the pages in
            // between.
            notifyItemMoved(fromPosition, toPosition);




            saveMainPage();

            return true;
        } catch (Exception e) {
            ErrorLogger.logException(e);
            return false;
        }
    }


    /**
     * The adapter ignores drag start and end; PageViewHolder handles those animations.
     */
    @Override
    public void onItemSelected(int position) {
    }

    @Override
    public void onItemClear(int position) {
    }

    /**
     * Holds the page host layout and reacts to drag state. Selection scales the item up to 1.1
     * over 200 ms, and clear scales it back to 1. Its onItemMove always returns false, since moves
     * are handled by the adapter.
     */
    class PageViewHolder extends RecyclerView.ViewHolder implements ItemMoveListener {
        private RelativeLayout itemLayout;

        PageViewHolder(View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.home_screen_item_host);
        }

        @Override
        public void onItemSelected(int position) {
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.play(ObjectAnimator.ofPropertyValuesHolder(itemView,
                    PropertyValuesHolder.ofFloat("scaleX", 1.1f),
                    PropertyValuesHolder.ofFloat("scaleY", 1.1f)).setDuration(200));

            animatorSet.start();
        }

        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            return false;
        }

        @Override
        public void onItemClear(int position) {
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.play(ObjectAnimator.ofPropertyValuesHolder(itemView,
                    PropertyValuesHolder.ofFloat("scaleX", 1f),
                    PropertyValuesHolder.ofFloat("scaleY", 1f)).setDuration(200));

            animatorSet.start();
        }
    }


    /**
     * Shared by the delete button and the page image, told apart by view id. A tap on the image
     * selects the page as main, or creates a page if it is the placeholder.
     */
    private class PageClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.home_screen_item_delete) {
                // The page's position field is kept in step with the list, so it serves as the
                // index to remove.
                removePage(((HomeScreenPage) view.getTag()).position);
            } else {
                HomeScreenPage page = (HomeScreenPage) view.getTag();

                boolean pageSelected = selectPage(page);
                if (!pageSelected) {
                    updateLastPage();
                }
            }
        }
    }

    /**
     * Long press starts a drag by hand, because long-press dragging is off in
     * HomeScreenTouchCallback. The placeholder swallows the press without starting a drag.
     */
    private class PageLongClickListener implements View.OnLongClickListener {
        private PageViewHolder holder;

        PageLongClickListener(PageViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public boolean onLongClick(View view) {

            HomeScreenPage page = (HomeScreenPage) view.getTag();
            if (page.isNew()) {
                return true;
            }
            itemTouchHelper.startDrag(holder);
            return true;
        }
    }



}
