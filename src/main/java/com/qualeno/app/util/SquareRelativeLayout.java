/*
 * A RelativeLayout that measures itself square, using the measure spec of its smaller side for
 * both dimensions.
 */
package com.qualeno.app.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareRelativeLayout extends RelativeLayout {
    public SquareRelativeLayout(Context context) {
        super(context);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Use the spec of the smaller side for both dimensions
        int measureSpec = width < height ? widthMeasureSpec : heightMeasureSpec;

        // For a 300×500 request, width is smaller, so widthMeasureSpec goes to both axes, with
        // that spec's mode, giving 300 by 300.
        super.onMeasure(measureSpec, measureSpec);
    }
}
