/*
 * Shows a themed dialog for picking a column count, plus a row count in home and view modes, with
 * a GridView below that previews the grid as blank cells. The constructor sets picker ranges and
 * layout through refreshGrid, draws the first preview with updateGrid, then shows the dialog and
 * hooks both pickers so each change stores the value and rebuilds the preview. The mode string
 * chooses ranges, cell sizes and item counts. Any cancel, including the done button, reads both
 * pickers and hands the starting and chosen sizes with the mode to GridCallback.
 */
package app.gl.launcher;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import g.app.gl.al.numberpicker.HorizontalNumberPicker;
import g.app.gl.al.numberpicker.NumberPicker;

import java.util.ArrayList;
import java.util.List;

class GridPickerDialog {



    private NumberPicker rowPicker;
    private HorizontalNumberPicker columnPicker;
    private AlertDialog dialog;
    private Context context;
    private GridCallback callback;
    /**
     * rows and columns follow the pickers, while the initial pair stays fixed so the callback can
     * report both before and after.
     */
    private int rows,columns,initialRows,initialColumns;
    private String mode;
    /**
     * Pixel sizes: minCellSize caps home and view cells, totalSize is the width shared out in
     * folder and dock modes, cellSize is the cell height and itemWidth the cell width or
     * MATCH_PARENT.
     */
    private int minCellSize,totalSize,cellSize,itemWidth;
    private GridView gridView;
    private LinearLayout gridHost;
    /**
     * One LayoutParams object shared by every cell of the current preview; needsItemParams asks
     * the adapter to build it again after a rebuild so new sizes apply.
     */
    private LinearLayout.LayoutParams itemLayoutParams;
    private boolean needsItemParams;
    
    GridPickerDialog(final Context context, String mode, int rowCount , int columnCount, final GridCallback callback){
        this.context = context;
        this.callback = callback;
        this.mode = mode;
        this.rows = rowCount;
        this.initialRows = rowCount;
        this.columns = columnCount;
        this.initialColumns = columnCount;
        // THEME 0 selects the light device theme and any other value the dark one; the done
        // button's text colour follows the same test.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context
        ,(LauncherState.prefs.getInt("THEME",0) == 0) ? AlertDialog.THEME_DEVICE_DEFAULT_LIGHT : AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        View layout = LayoutInflater.from(this.context).inflate(R.layout.screen_grid,null,false);
        columnPicker = (HorizontalNumberPicker)layout.findViewById(R.id.nocolumns);
        rowPicker = (NumberPicker)layout.findViewById(R.id.norows);
        gridView = (GridView)layout.findViewById(R.id.grid_picker_gridView);
        gridHost = (LinearLayout)layout.findViewById(R.id.grid_picker_gridView_host);
        builder.setView(layout);
        Button done = (Button)layout.findViewById(R.id.grid_picker_ok);
        done.setTextColor(LauncherState.prefs.getInt("THEME",0) == 0 ? Color.BLACK : Color.WHITE);
        // The button cancels rather than dismisses, so the cancel listener runs and the callback
        // fires.
        layout.findViewById(R.id.grid_picker_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        // At density 2.0, 80dp gives 160 px and 180dp gives 360 px.
        minCellSize = dpToPx(this.context,80);
        totalSize = dpToPx(this.context,180);
        // Only viewges and dock fix a cell size here. At density 2.0, viewges gets 354 / 4 = 88 px
        // and dock 360 / 8 = 45 px, the fixed dock cell height.
        if(mode.equals("viewges")){
            cellSize = dpToPx(this.context,177) / 4;
        }else if(mode.equals("dock")){
            cellSize = totalSize / 8;
        }
        // Ranges and layout are set before the first preview; updateGrid reads the rows and
        // columns fields, not the pickers.
        refreshGrid();
        updateGrid();
        dialog = builder.create();
        // The pickers are read again here, and the callback gets old columns, old rows, new
        // columns, new rows and the mode, in that order.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                rows = rowPicker.getValue();
                columns = columnPicker.getValue();
                callback.onSelectionChanged(initialColumns,initialRows,columns,rows,GridPickerDialog.this.mode);
            }
        });
        dialog.show();
        // Each change stores the new value and rebuilds the whole preview adapter.
        rowPicker.setOnValueChangedListener(
                new NumberPicker.OnValueChangedListener() {
                    @Override
                    public void onValueChanged(NumberPicker picker, int oldVal, int newVal) {
                        rows = newVal;
                        updateGrid();
                    }
                });
        columnPicker.setOnValueChangedListener(new HorizontalNumberPicker.OnValueChangedListener() {
            @Override
            public void onValueChanged(HorizontalNumberPicker picker, int oldVal, int newVal) {
                columns = newVal;
                updateGrid();
            }
        });
    }

    /**
     * Converts dp to pixels by display density, truncating; 80dp at density 2.75 gives 220.
     */
    private int dpToPx(Context context, int dp) {
        Resources r = context.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * viewges, folder and dock make the grid host span the width and centre the column picker;
     * dock also fixes the grid height at one cell, as its preview is a single row.
     */
    private void applyLayout(){
        if(mode.equals("viewges") || mode.equals("folder") || mode.equals("dock")) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)gridHost.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            gridHost.setLayoutParams(params);
            RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams)columnPicker.getLayoutParams();
            rParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            columnPicker.setLayoutParams(rParams);
        }
        if(mode.equals("dock")) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)gridView.getLayoutParams();
            params.height = cellSize;
            gridView.setLayoutParams(params);
        }
    }

    private void updateGrid(){
        needsItemParams = true;
        itemWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        int itemCount = -1;
        // Mode codes: home 0, view 1, folder 2, dock 3; viewges and any other mode keep -1 and
        // take the last branch.
        switch (mode){
            case "home" : itemCount = 0;break;
            case "view" : itemCount = 1;break;
            case "folder" : itemCount = 2;break;
            case "dock" : itemCount = 3 ; break;
        }
        // home and view show rows × columns cells in a 160dp wide grid, each cell 180dp less one
        // dp per row, split by rows and capped at minCellSize. At density 2.0 with 5 rows, 175dp
        // is 350 px, giving 70 px.
        if(itemCount == 0 || itemCount == 1 ){
            itemCount = rows * columns;
            cellSize = dpToPx(context,(180 - rows) ) / rows;
            if(cellSize > minCellSize) cellSize = minCellSize;
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)gridView.getLayoutParams();
            params.width = dpToPx(context,160);
            gridView.setLayoutParams(params);
        }
        else if(itemCount == 2) {
            itemCount = columns;
            cellSize = totalSize / columns;
        }
        else if(itemCount == 3) {
            itemCount = columns;
            itemWidth = (totalSize / columns);
        }
        else {
            itemCount = mode.equals("viewges") ?  columns : columns * rows;
            itemWidth = cellSize ;
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)gridView.getLayoutParams();
            params.width = (itemWidth * columns);
            gridView.setLayoutParams(params);
        }
        // The strings are placeholders; getView never reads them.
        final List<String> items = new ArrayList<>();
        for(int i = 0; i < itemCount ; i++){
            items.add("" + i);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,R.layout.grid_picker_item,items){

            // Each position gets its own view type and getViewTypeCount matches the item count, so
            // a recycled view is never handed to a different position.
            @Override
            public int getItemViewType(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Size is applied only on first inflation; a recycled view of the same position
                // already carries it.
                if(convertView == null){
                    convertView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.grid_picker_item,null,false);
                    LinearLayout item = (LinearLayout)convertView.findViewById(R.id.grid_picker_list_item);
                    // The first inflated cell builds the shared params from the current itemWidth
                    // and cellSize, and later cells reuse that object.
                    if(needsItemParams) {
                        itemLayoutParams = new LinearLayout.LayoutParams(itemWidth, cellSize);
                        needsItemParams = false;
                    }
                    item.setLayoutParams(itemLayoutParams);
                }
                return convertView;
            }



            @Override
            public int getViewTypeCount() {
                return getCount();
            }
        };
        // numColumns equals columns, so the folder, dock and viewges previews form a single row.
        gridView.setNumColumns(columns);
        gridView.setAdapter(adapter);
    }

    private void refreshGrid(){
        configurePickers();
    }

    /**
     * home and view allow 3 to 10 rows and columns, viewges 1 to 5 columns, dock 1 to 8, and
     * folder or any other mode 3 to 10; the row picker is hidden outside home and view and
     * wrapping is off.
     */
    private void configurePickers(){
        int modeCode = -1;
        switch (mode){
            case "home" : modeCode = 0;break;
            case "view" : modeCode = 1;break;
            case "viewges" : modeCode = 2;break;
            case "dock" : modeCode = 3;
        }
        if(modeCode == 0 || modeCode == 1){

            columnPicker.setMinValue(3);
            columnPicker.setMaxValue(10);
            columnPicker.setWrapSelectorWheel(false);
            rowPicker.setMinValue(3);
            rowPicker.setMaxValue(10);
            rowPicker.setWrapSelectorWheel(false);
            rowPicker.setValue(rows);

        }
        else if(modeCode == 2){

            rowPicker.setVisibility(View.GONE);
            columnPicker.setMinValue(1);
            columnPicker.setMaxValue(5);
            columnPicker.setWrapSelectorWheel(false);
        }
        else if(modeCode == 3){
            rowPicker.setVisibility(View.GONE);
            columnPicker.setMinValue(1);
            columnPicker.setMaxValue(8);
            columnPicker.setWrapSelectorWheel(false);
        }
        else {
            rowPicker.setVisibility(View.GONE);
            columnPicker.setMinValue(3);
            columnPicker.setMaxValue(10);
            columnPicker.setWrapSelectorWheel(false);
        }
        columnPicker.setValue(columns);
        applyLayout();
    }

    /**
     * Receives the result on cancel: starting and final column and row counts plus the mode
     * string.
     */
    interface GridCallback {

        void onSelectionChanged(int oldColumns, int oldRow, int newColumns , int newRow, String mode);

    }



}
