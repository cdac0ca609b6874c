/*
 * Lays tiles out in horizontal rows of three inside a LinearLayout found in a ScrollView. Callers
 * ask for a row with room and add their tile to it. A new row is appended when the last one is
 * full or none exists.
 */
package com.qualeno.app.list;

import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class TileGridAdapter {

    /**
     * For example, if the last row holds 2 tiles it is returned, and if it holds 3 a new empty row
     * is appended and returned. The parent id must resolve to a LinearLayout.
     */
    public static LinearLayout getOrAddTileRow(ScrollView scrollView, int parentLayoutId) {
        LinearLayout parentLayout = (LinearLayout)scrollView.findViewById(parentLayoutId);
        LinearLayout row = getLastTileRow(scrollView, parentLayoutId);

        if (row == null) {
            row = addTileRow(parentLayout);
        }

        if (row.getChildCount() == 3) {
            row = addTileRow(parentLayout);
        }

        return row;
    }

    public static LinearLayout getLastTileRow(ScrollView scrollView, int parentLayoutId) {
        LinearLayout parentLayout = (LinearLayout)scrollView.findViewById(parentLayoutId);

        // The cast assumes every child of the parent is a row built by addTileRow.
        return parentLayout.getChildCount() == 0 ? null : (LinearLayout)parentLayout.getChildAt(parentLayout.getChildCount() - 1);
    }

    private static LinearLayout addTileRow(LinearLayout parent) {
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        // 140 dp is converted to pixels for the current screen, so at density 2.0 the row is 280
        // px tall.
        final int h = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 140, parent.getResources().getDisplayMetrics());
        row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, h, 0.33f));

        parent.addView(row);
        return row;
    }
}
