/*
 * Holds one home-screen page's state: its list position, database id, preview bitmap, placeholder
 * flag and main flag. It also holds the views of the item it is bound to. bind must run before any
 * view getter or update method, because the views are null until then. Every bound view is tagged
 * with this page so click handlers can get it back.
 */
package g.app.gl.al.homescreen;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import app.gl.launcher.R;

public class HomeScreenPage {


    /**
     * Index in the adapter's list. The adapter keeps it in step on bind, move and remove, and it
     * is the value saved as the main page index.
     */
    int position;
    /**
     * Row id of this page in DragDropDatabase. It is set only when a placeholder is promoted or by
     * the code that loads existing pages.
     */
    int pageId;
    private View itemView;
    private ImageView pageImage;
    private ImageView deleteButton;
    private ImageView newButton;
    private Bitmap bitmap=null;
    private boolean isNew=false;
    public boolean isMain=false;

    ImageView getDeleteButton() {
        return deleteButton;
    }
    public void setPageId(int id){
        this.pageId=id;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    void bind(View view,int position) {

        this.position=position;
        itemView=view;

        pageImage = itemView.findViewById(R.id.home_screen_item_page);
        deleteButton = itemView.findViewById(R.id.home_screen_item_delete);
        newButton = itemView.findViewById(R.id.home_screen_item_new);


        itemView.setTag(this);
        pageImage.setTag(this);
        deleteButton.setTag(this);
        newButton.setTag(this);


    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    ImageView getPageImage() {
        return pageImage;
    }

    /**
     * Also refreshes the bound views, so it needs bind to have run first.
     */
    public void setMain(boolean main) {
        isMain = main;
        updateMainState();
    }

    public int getPageId() {
        return pageId;
    }

    /**
     * A placeholder shows only the new button; a real page shows only delete.
     */
    void updateButtons() {
        if (isNew()) {
            newButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.GONE);
        } else {

            newButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);

        }
    }

    boolean isNew() {
        return isNew;
    }

    /**
     * The main page gets a drawable background and no delete button, so it cannot be removed from
     * here. Other pages get a fixed ARGB colour. A placeholder keeps delete hidden, as set by
     * updateButtons.
     */
    void updateMainState() {
        if(isMain){
            getPageImage().setBackgroundResource(R.drawable.home_page_bk);

            getDeleteButton().setVisibility(View.GONE);
        }
        else {
            getPageImage().setBackgroundColor(0x30ffffff);

            if(isNew){
                return;
            }
            getDeleteButton().setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null bitmap clears the image, so a recycled view never shows another page's preview.
     */
    void updateImage(){

        if (bitmap == null) {
            pageImage.setImageDrawable(null);
        } else {
            pageImage.setImageBitmap(bitmap);
        }
    }
}
