// Small replacement of MPAndroidChart's HorizontalBarChart, written for this app because no registry here serves the library.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A BarChart with bars growing left to right and categories stacked vertically, x = 0 at the
 * bottom. The x-axis labels go at the left of the plot.
 */
public class HorizontalBarChart extends BarChart {

    public HorizontalBarChart(Context context) {
        super(context, null, 0, true);
    }

    public HorizontalBarChart(Context context, AttributeSet attrs) {
        super(context, attrs, 0, true);
    }

    public HorizontalBarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, true);
    }
}
