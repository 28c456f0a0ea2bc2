/*
 * Configures ItemTouchHelper for the page list: drags in all four directions, no swipes, and no
 * drag on long press, so drags start only by an explicit startDrag call. Moves go to the adapter
 * through ItemMoveListener. Drag start and end go to the view holder when it implements that
 * interface, which is how PageViewHolder runs its scale animations.
 */
package g.app.gl.al.homescreen;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class HomeScreenTouchCallback extends ItemTouchHelper.Callback {

    private final ItemMoveListener adapter;

    HomeScreenTouchCallback(ItemMoveListener recyclerViewAdapter) {
        adapter = recyclerViewAdapter;
    }


    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Allows drag in all four directions; the zero means no swipe directions.
        return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN |
                ItemTouchHelper.START | ItemTouchHelper.END, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {

        // The adapter's answer decides whether the move is accepted. A false, as for the
        // placeholder, keeps the dragged view in place.
        return  adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }


    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {


    }


    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {

        // Only non-idle states carry a lifted holder, so the idle state is skipped here. The drag
        // end is handled in clearView.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof ItemMoveListener) {
                ItemMoveListener itemViewHolder = (ItemMoveListener) viewHolder;
                itemViewHolder.onItemSelected(viewHolder.getAdapterPosition());
            }
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Runs after the drag or its settle animation finishes, so the holder scales back to its
        // normal size.
        super.clearView(recyclerView,  viewHolder);
        if (viewHolder instanceof ItemMoveListener) {
            ItemMoveListener itemViewHolder = (ItemMoveListener) viewHolder;
            itemViewHolder.onItemClear(viewHolder.getAdapterPosition());
        }
    }

    @Override
    public int interpolateOutOfBoundsScroll(RecyclerView recyclerView, int viewSize, int viewSizeOutOfBounds, int totalSize, long msSinceStartScroll) {
        return super.interpolateOutOfBoundsScroll(recyclerView, viewSize, viewSizeOutOfBounds, totalSize, msSinceStartScroll);
    }

    @Override
    public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
        super.onMoved(recyclerView,  viewHolder, fromPos,target, toPos,x,y);
    }
}
