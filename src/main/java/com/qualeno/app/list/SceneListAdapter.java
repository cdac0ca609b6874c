/*
 * Lays views out in rows of three inside a scroll view's vertical_grid layout. getCurrentRow
 * returns the grid's last row, or appends a new row via createRow when the grid is empty or the
 * last row holds exactly three children. Callers then add their view to the returned row.
 */
package com.qualeno.app.list;

import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.qualeno.lifx.beta.R;

public class SceneListAdapter {
    public static LinearLayout getCurrentRow(ScrollView scrollView) {
        LinearLayout verticalGrid = (LinearLayout) scrollView.findViewById(R.id.vertical_grid);

        LinearLayout currentRow = getLastRow(scrollView);
        if (currentRow == null) {
            currentRow = createRow(verticalGrid);
        }
        // if the last row is full, we need to create a new one
        if (currentRow.getChildCount() == 3) {
            currentRow = createRow(verticalGrid);
        }

        return currentRow;
    }

    public static LinearLayout getLastRow(ScrollView scrollView) {
        LinearLayout verticalGrid = (LinearLayout) scrollView.findViewById(R.id.vertical_grid);
        // no children, no rows
        if (verticalGrid.getChildCount() == 0) {
            return null;
        }
        // The cast assumes the grid only ever contains LinearLayout rows.
        return (LinearLayout) verticalGrid.getChildAt(verticalGrid.getChildCount() - 1);
    }

    private static LinearLayout createRow(LinearLayout verticalGrid) {
        LinearLayout row = new LinearLayout(verticalGrid.getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Converts 140 dp to pixels using the display density, so a density of 2.0 gives 280 px.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 140, verticalGrid.getResources().getDisplayMetrics());
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, height, 0.33f);
        row.setLayoutParams(rowParams);

        verticalGrid.addView(row);

        return row;
    }
}
