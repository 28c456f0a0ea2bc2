/*
 * Lets the user resize a grid-placed widget by dragging eight handles on an overlay added to the
 * layout, whose padding is the widget's pixel distance from each layout edge. On each move a
 * compute method turns the total drag since touch-down into whole cells limited to the grid; the
 * resize method asks the DragController whether that span fits and, if so, resizes the container,
 * saves the item and settles the others. On release the handles animate onto the committed cells.
 */
package app.gl.al.resize;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import app.gl.launcher.R;
import app.gl.drag.DragController;
import app.gl.drag.DragDropDatabase;
import app.gl.drag.DragItem;

public class WidgetResizer implements View.OnTouchListener {
    private Context context;
    private int cellWidthPx;
    private int cellHeightPx;
    private DragItem widget;
    /**
     * Cast from widget.view, so that view must be a ViewGroup; applyContainerLayout also needs
     * RelativeLayout.LayoutParams on it and a child at index 0.
     */
    private ViewGroup container;
    private RelativeLayout layout;
    /**
     * Overlay holding the eight tagged handles; only its padding is changed, which is what
     * positions the handles around the widget.
     */
    private View resizeView;
    private int widthCells;
    /**
     * Pixel distance from the widget's bottom edge to the layout's bottom; with rightPx, leftPx
     * and topPx it is the overlay padding, which follows the finger even when a new size is
     * refused.
     */
    private int bottomPx;
    private int rightPx;
    private int heightCells;
    private int leftCell;
    private int topCell;
    /**
     * Cell state when the current gesture began (with the next three fields); the compute methods
     * add or subtract the cells dragged to these, and release resets them to the result.
     */
    private int origHeightCells;
    private int origWidthCells;
    private int origLeftCell;
    private int origTopCell;
    private DragController callback;
    private int maxRows;
    private int maxCols;
    /**
     * Vertical pixel offset of row 0 inside the layout; added to topPx only, not to the
     * container's top margin.
     */
    private int offsetTop;
    private int containerHeight;
    private int containerWidth;
    /**
     * Raw screen coordinates at ACTION_DOWN (with touchStartY); drag distance is measured from
     * here, not from the previous move event.
     */
    private float touchStartX;
    private float touchStartY;
    /**
     * Upper limits for the moving margin (with maxWidthPx), set per handle at ACTION_DOWN so the
     * overlay keeps at least the smaller cell dimension in size.
     */
    private int maxHeightPx;
    private int maxWidthPx;
    private int leftPx;
    private int topPx;
    /**
     * Proposed top and left cells (with pendingLeft) set by computeHeightFromTop and
     * computeWidthFromLeft; they become topCell and leftCell only after canDropAt accepts them.
     */
    private int pendingTop;
    private int pendingLeft;
    /**
     * 15dp in pixels, subtracted from every padding so the handles extend past the widget's edges.
     */
    private int handlePadding;

    /**
     * initWidget runs here and reads the layout's size, so the layout must already be measured.
     */
    public WidgetResizer(Context context, RelativeLayout layout, DragItem widget, DragController callback, int cellWidthPx, int cellHeightPx, int numRows, int numColumns, int offsetTop) {
        this.context = context;
        this.widget = widget;
        this.container = (ViewGroup)widget.view;
        this.widthCells = origWidthCells = widget.spanX;
        this.heightCells = origHeightCells = widget.spanY;
        this.leftCell = origLeftCell = widget.cellX;
        this.topCell = origTopCell = widget.cellY;
        this.callback = callback;
        this.cellHeightPx = cellHeightPx;
        this.cellWidthPx = cellWidthPx;
        this.layout = layout;
        this.maxRows = numRows;
        this.maxCols = numColumns;
        this.offsetTop = offsetTop;

        handlePadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,15, context.getResources().getDisplayMetrics());
        
        initWidget();
    }

    /**
     * Moves the handles from their free pixel position to the committed cells over 200 ms,
     * interpolating each of the four margins from its start to its target.
     */
    private void animateToGrid() {
        final int startLeft = leftPx;
        final int startTop = topPx;
        final int startRight = rightPx;
        final int startBottom = bottomPx;

        // Targets from the committed cells; each frame overwrites these, reaching them again at
        // interpolatedTime 1. Example: containerWidth 1080, cellWidthPx 270, leftCell 1,
        // widthCells 2 give leftPx 270 and rightPx 270.
        leftPx = leftCell * cellWidthPx;
        topPx = offsetTop + (topCell * cellHeightPx);
        rightPx = containerWidth - leftPx - (cellWidthPx * widthCells);
        bottomPx = containerHeight - topPx - (cellHeightPx * heightCells);

        final int deltaRight = rightPx - startRight;
        final int deltaBottom = bottomPx - startBottom;

        final int deltaLeft = leftPx - startLeft;
        final int deltaTop = topPx - startTop;

        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                leftPx = startLeft + (int) (interpolatedTime * deltaLeft);
                topPx = startTop + (int) (interpolatedTime * deltaTop);
                rightPx = startRight + (int) (interpolatedTime * deltaRight);
                bottomPx = startBottom + (int) (interpolatedTime * deltaBottom);
                applyHandlePadding();
            }
        };
        anim.setDuration(200);
        resizeView.startAnimation(anim);
    }

    /**
     * Writes the same cell to cellX/cellY, homeX/homeY and lastX/lastY, plus the spans, then
     * persists the item.
     */
    private void saveToModel() {
        DragItem info = widget;
        info.cellX = leftCell;
        info.cellY = topCell;
        info.homeX = leftCell;
        info.homeY = topCell;
        info.lastX = leftCell;
        info.lastY = topCell;
        info.spanX = widthCells;
        info.spanY = heightCells;
        DragDropDatabase.updateItem(info);
    }

    private void resizeRight(MotionEvent event) {
        int cols = computeWidthFromRight(event);
        if(cols == -1) {
            return;
        }
        //apply the new size only if it fits in the cell layout
        if(callback.canDropAt(leftCell, topCell, cols, heightCells)) {
            widthCells = cols;
            applyContainerLayout();
        }
    }

    /**
     * A -1 on one axis is replaced by the current value so the other axis can still change alone;
     * both -1 means nothing to do.
     */
    private void resizeBottomRight(MotionEvent event) {
        int newWidth = computeWidthFromRight(event);
        int newHeight = computeHeightFromBottom(event);
        if(newWidth == -1 && newHeight == -1) {
            return;
        }
        if(newWidth == -1) {
            newWidth = widthCells;
        }
        if(newHeight == -1) {
            newHeight = heightCells;
        }

        //apply the new size only if it fits in the cell layout
        if(callback.canDropAt(leftCell, topCell, newWidth, newHeight)) {
            widthCells = newWidth;
            heightCells = newHeight;
            applyContainerLayout();
        }
    }

    /**
     * computeHeightFromTop may set pendingTop before returning -1, so each -1 path puts it back to
     * topCell before the combined canDropAt check.
     */
    private void resizeTopRight(MotionEvent event) {
        int newWidth = computeWidthFromRight(event);
        int newHeight = computeHeightFromTop(event);
        if(newWidth == -1 && newHeight == -1) {
            //restore top
            pendingTop = topCell;
            return;
        }

        if(newWidth == -1) {
            newWidth = widthCells;
        }
        if(newHeight == -1) {
            newHeight = heightCells;
            pendingTop = topCell;
        }

        //apply the new size only if it fits in the cell layout
        if(callback.canDropAt(leftCell, pendingTop, newWidth, newHeight)) {
            widthCells = newWidth;
            heightCells = newHeight;
            topCell = pendingTop;
            applyContainerLayout();
        }
    }

    private void resizeLeft(MotionEvent event) {
        int newWidth = computeWidthFromLeft(event);
        if(newWidth == -1) {
            pendingLeft = leftCell;
            return;
        }

        //apply the new size only if it fits in the cell layout
        if(callback.canDropAt(pendingLeft, topCell, newWidth, heightCells)) {
            widthCells = newWidth;
            leftCell = pendingLeft;
            applyContainerLayout();
        }
    }

    private void resizeBottomLeft(MotionEvent event) {
        int newWidth = computeWidthFromLeft(event);
        int newHeight = computeHeightFromBottom(event);
        if(newWidth == -1 && newHeight == -1) {
            pendingLeft = leftCell;
            return;
        }
        if(newWidth == -1) {
            pendingLeft = leftCell;
            newWidth = widthCells;
        }
        if(newHeight == -1) {
            newHeight = heightCells;
        }

        //apply the new size only if it fits in the cell layout
        if(callback.canDropAt(pendingLeft, topCell, newWidth, newHeight)) {
            widthCells = newWidth;
            leftCell = pendingLeft;
            heightCells = newHeight;
            applyContainerLayout();
        }
    }

    /**
     * Both moving edges: each unchanged axis restores its pending origin, so canDropAt sees the
     * current left or top for that axis.
     */
    private void resizeTopLeft(MotionEvent event) {
        int newHeight = computeHeightFromTop(event);
        int newWidth = computeWidthFromLeft(event);
        if(newHeight == -1 && newWidth == -1) {
            pendingTop = topCell;
            pendingLeft = leftCell;
            return;
        }
        if(newWidth == -1) {
            pendingLeft = leftCell;
            newWidth = widthCells;
        }
        if(newHeight == -1) {
            pendingTop = topCell;
            newHeight = heightCells;
        }

        //apply the new size only if it fits in the cell layout
        if(callback.canDropAt(pendingLeft, pendingTop, newWidth, newHeight)) {
            heightCells = newHeight;
            topCell = pendingTop;
            widthCells = newWidth;
            leftCell = pendingLeft;
            applyContainerLayout();
        }
    }

    private void resizeBottom(MotionEvent event) {
        int rows = computeHeightFromBottom(event);
        if(rows == -1) {
            return;
        }

        //apply the new size only if it fits in the cell layout
        if(callback.canDropAt(leftCell, topCell, widthCells, rows)) {
            {
                heightCells = rows;
                applyContainerLayout();
            }
        }
    }

    private void resizeTop(MotionEvent event) {
        int rows = computeHeightFromTop(event);
        if(rows == -1) {
            //restore top
            pendingTop = topCell;
            return;
        }

        //apply the new size only if it fits in the cell layout
        if(callback.canDropAt(leftCell, pendingTop, widthCells, rows)) {
            {
                heightCells = rows;
                topCell = pendingTop;
                applyContainerLayout();
            }
        }
    }


    /**
     * Moves the bottom margin by the touch's Y within the handle view, then counts whole cells of
     * vertical drag since ACTION_DOWN; returns the new rows, or -1 for a pinned margin or no
     * change.
     */
    private int computeHeightFromBottom(MotionEvent event) {
        float currentY = event.getRawY();
        float dy = touchStartY - currentY;
        // Example: cellHeightPx 200 and a drag 260 px down give dy -260, round(-1.3) = -1, so 1
        // row is added to origHeightCells.
        int rows = Math.abs(Math.round(dy/cellHeightPx));
        bottomPx -= event.getY();
        // Past the limit the margin is pinned and no size change is reported for this event.
        if(bottomPx > maxHeightPx) {
            bottomPx = maxHeightPx;
            return -1;
        } else {
            applyHandlePadding();
        }
        if (dy < 0) {
            //make the layout larger
            rows = origHeightCells + rows;
        } else {
            //make the layout smaller
            rows = origHeightCells - rows;
        }


        //check for limits
        //height can not be less than 1
        if(rows <= 0) {
            rows = 1;
        }
        //widget can not span more rows than layout
        if(topCell + rows > maxRows) {
            rows = maxRows - topCell;
        }
        //no change in height
        if(rows == heightCells) {
            return -1;
        }
        return rows;
    }

    /**
     * Mirror of computeHeightFromBottom for the top edge: the top margin grows with the touch's Y,
     * and the result also sets pendingTop so the bottom edge can stay put.
     */
    private int computeHeightFromTop(MotionEvent event) {
        topPx += event.getY();
        if(topPx > maxHeightPx) {
            topPx = maxHeightPx;
            return -1;
        }
        float currentY = event.getRawY();
        float dy = touchStartY - currentY;
        int rows = Math.abs(Math.round(dy/cellHeightPx));
        applyHandlePadding();

        if (dy < 0) {
            //make the layout smaller, update size of layout
            //shrink with opposite handle constant

            //update location of top
            pendingTop = origTopCell + rows;
            // Example: origTopCell 2, origHeightCells 3 and a drag of one cell down give
            // pendingTop 3 and rows 2.
            rows = origHeightCells - rows;
        } else {
            //make the layout larger
            //move location of top
            pendingTop = origTopCell - rows;
            rows = origHeightCells + rows;
        }

        //check for limits
        //height can not be less than 1
        if (rows <= 0) {
            rows = 1;
        }
        // Past row 0 the extra rows are dropped too, so the bottom edge stays where it is.
        if(pendingTop < 0) {
            // Example: origTopCell 1, origHeightCells 2 and three cells up give pendingTop -2 and
            // rows 5, then rows 3 at top 0, so the widget still ends at row 2.
            rows += pendingTop;
            pendingTop = 0;
        }
        //widget can not span more rows than layout
        if (pendingTop + rows > maxRows) {
            return -1;
        }
        //no change in height or top
        if (heightCells == rows && topCell == pendingTop) {
            // Top and height are both compared because a height clamped to 1 can leave rows equal
            // while the top moved.
            return -1;
        }
        return rows;
    }

    /**
     * Mirror of computeHeightFromTop for the left edge: moves the left margin, sets pendingLeft
     * and returns the new column count or -1.
     */
    private int computeWidthFromLeft(MotionEvent event) {
        leftPx += event.getX();
        if(leftPx > maxWidthPx) {
            leftPx = maxWidthPx;
            return -1;
        }
        float currentX = event.getRawX();
        float dx = touchStartX - currentX;
        int cols = Math.abs(Math.round(dx/cellWidthPx));
        applyHandlePadding();

        if(dx < 0) {
            //make the layout smaller, update size of layout
            //shrink with opposite handle constant

            //update location of left
            pendingLeft = origLeftCell + cols;
            cols = origWidthCells - cols;
        } else {
            //make the layout larger
            //update location of left
            pendingLeft = origLeftCell - cols;
            cols = origWidthCells + cols;
        }

        //check for limits
        //width can not be less than 1
        if (cols <= 0) {
            cols = 1;
        }
        // Past column 0 the extra columns are dropped too, so the right edge stays where it is.
        if(pendingLeft < 0) {
            // Example: origLeftCell 1, origWidthCells 2 and three cells left give pendingLeft -2
            // and cols 5, then cols 3 at column 0, still ending at column 2.
            cols += pendingLeft;
            pendingLeft = 0;
        }
        //widget can not span more columns than layout
        if(pendingLeft + cols > maxCols) {
            return -1;
        }

        if (widthCells == cols && leftCell == pendingLeft) {
            return -1;
        }

        return cols;
    }

    /**
     * Same scheme for the right edge: the right margin moves by the touch's X and the column count
     * is taken from origWidthCells; leftCell never changes here.
     */
    private int computeWidthFromRight(MotionEvent event) {
        rightPx -= event.getX();
        if(rightPx > maxWidthPx) {
            rightPx = maxWidthPx;
            return -1;
        }
        float currentX = event.getRawX();
        float dx = touchStartX - currentX;
        // Example: cellWidthPx 270, start X 500 and current X 880 give dx -380, round(-1.41) = -1,
        // so one column is added.
        int cols = Math.abs(Math.round(dx/cellWidthPx));
        applyHandlePadding();
        if (dx < 0) {
            //make the layout larger
            cols = origWidthCells + cols;

            //nothing to update
        } else {
            //user is asking to reduce width
            //nothing to update
            cols = origWidthCells - cols;
        }
        //check for limits
        //width can not be less than 1
        if(cols <= 0) {
            cols = 1;
        }
        //widget can not span more columns than layout
        if(leftCell + cols > maxCols) {
            cols = maxCols - leftCell;
        }
        //no change in width
        if(cols == widthCells) {
            return -1;
        }
        return cols;
    }

    /**
     * Returning true for ACTION_DOWN keeps the later move and up events coming here; the handle's
     * tag picks the branch.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates are screen-based, so they are unaffected by the handle moving
                // under the finger as the padding changes.
                touchStartX = event.getRawX();
                touchStartY = event.getRawY();
                // Each moving margin may grow only until the widget is this many pixels wide or
                // tall. Example: containerWidth 1080, leftPx 270 and a 270 px minimum give the
                // right handle maxWidthPx 540.
                int minIncrementSize = Math.min(cellHeightPx, cellWidthPx);
                switch((String)v.getTag()) {
                    case "right": //right
                        maxWidthPx = containerWidth - leftPx - minIncrementSize; break;
                    case "left": //left
                        maxWidthPx = containerWidth - rightPx - minIncrementSize; break;
                    case "top": //top
                        maxHeightPx = containerHeight - bottomPx - minIncrementSize; break;
                    case "bottom": //bottom
                        maxHeightPx = containerHeight - topPx - minIncrementSize; break;
                    case "leftBottom": //leftBottom
                        maxWidthPx = containerWidth - rightPx - minIncrementSize;
                        maxHeightPx = containerHeight - topPx - minIncrementSize;
                        break;
                    case "leftTop": //leftTop
                        maxWidthPx = containerWidth - rightPx - minIncrementSize;
                        maxHeightPx = containerHeight - bottomPx - minIncrementSize;
                        break;
                    case "rightTop": //rightTop
                        maxWidthPx = containerWidth - leftPx - minIncrementSize;
                        maxHeightPx = containerHeight - bottomPx - minIncrementSize;
                        break;
                    case "rightBottom": //rightBottom
                        maxWidthPx = containerWidth - leftPx - minIncrementSize;
                        maxHeightPx = containerHeight - topPx - minIncrementSize;
                        break;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                switch (((String)v.getTag())) {
                    case "right": //right
                        resizeRight(event); break;
                    case "left": //left
                        resizeLeft(event); break;
                    case "top": //top
                        resizeTop(event); break;
                    case "bottom": //bottom
                        resizeBottom(event); break;
                    case "leftBottom": //leftBottom
                        resizeBottomLeft(event); break;
                    case "leftTop": //leftTop
                        resizeTopLeft(event); break;
                    case "rightTop": //rightTop
                        resizeTopRight(event); break;
                    case "rightBottom": //rightBottom
                        resizeBottomRight(event); break;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The result becomes the next gesture's base and the widget's cells are updated in
                // memory; the database was already written on each accepted step.
                origHeightCells = heightCells;
                origWidthCells = widthCells;
                origTopCell = topCell;
                origLeftCell = leftCell;
                widget.spanX = widthCells;
                widget.spanY = heightCells;
                widget.cellX = leftCell;
                widget.cellY = topCell;
                animateToGrid();
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Sizes the container and its first child to the span and places it by cell margins without
     * offsetTop; runs on every accepted step, not only on release.
     */
    private void applyContainerLayout() {
        int width = widthCells * cellWidthPx;
        int height = heightCells * cellHeightPx;

        //main layout container parameters
        RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) container.getLayoutParams();
        containerParams.width = width;
        containerParams.height = height;
        containerParams.leftMargin = leftCell * cellWidthPx;
        containerParams.topMargin = topCell * cellHeightPx;
        container.setLayoutParams(containerParams);

        //main view layout parameters
        View wvView = container.getChildAt(0);
        RelativeLayout.LayoutParams wvParams = new RelativeLayout.LayoutParams(width, height);
        wvView.setLayoutParams(wvParams);

        //save to the database

        saveToModel();
        callback.settleCurrentItems();
    }

    /**
     * Adds the handle overlay to the layout, derives the four pixel margins from the starting
     * cells and hooks this listener to every handle, then starts the drag on the controller.
     */
    private void initWidget() {
        //inflate the resize handles and add them to the overall layout
        LayoutInflater inflater = LayoutInflater.from(context);
        resizeView = inflater.inflate(R.layout.widget_resize, null, false);
        RelativeLayout.LayoutParams resizeLayoutParameters = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layout.addView(resizeView, resizeLayoutParameters);

        //get the layout height
        containerHeight = layout.getHeight();
        // Both are 0 before the layout is laid out, which would make rightPx and bottomPx
        // negative.
        containerWidth = layout.getWidth();

        //get margins for all handles
        leftPx = leftCell * cellWidthPx;
        // Example: topCell 1, cellHeightPx 200 and offsetTop 50 give topPx 250; with
        // containerHeight 1000 and 2 rows, bottomPx is 350.
        topPx = (topCell * cellHeightPx) + offsetTop;
        rightPx = containerWidth - leftPx - (cellWidthPx * origWidthCells);
        bottomPx = containerHeight - topPx - (origHeightCells * cellHeightPx);

        applyHandlePadding();

        //hook touch listeners for all handles
        resizeView.findViewWithTag("left").setOnTouchListener(this);
        resizeView.findViewWithTag("top").setOnTouchListener(this);
        resizeView.findViewWithTag("right").setOnTouchListener(this);
        resizeView.findViewWithTag("bottom").setOnTouchListener(this);
        resizeView.findViewWithTag("leftTop").setOnTouchListener(this);
        resizeView.findViewWithTag("leftBottom").setOnTouchListener(this);
        resizeView.findViewWithTag("rightTop").setOnTouchListener(this);
        resizeView.findViewWithTag("rightBottom").setOnTouchListener(this);

        callback.beginDrag(widget);
    }

    /**
     * Example: leftPx 270 and handlePadding 40 give a left padding of 230, so the overlay's
     * content starts 40 px left of the widget's edge.
     */
    private void applyHandlePadding() {
        resizeView.setPadding(leftPx-handlePadding, topPx-handlePadding, rightPx-handlePadding, bottomPx-handlePadding);
    }
}
