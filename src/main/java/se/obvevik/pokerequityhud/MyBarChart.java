/*
 * An abstract MPAndroidChart BarChart that listens to its own layout changes and rescales the axis
 * and value text sizes to the view's size. Subclasses set the base sizes and the orientation flag.
 * The new sizes apply at each layout change, and the value size is applied only once bar data
 * exists.
 */
package se.obvevik.pokerequityhud;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;

abstract class MyBarChart extends BarChart implements View.OnLayoutChangeListener, UpdatableBarChart {
    protected String chartName;
    boolean horizontalChart = true;
    protected int numberBars = 6;
    protected Context context;
    protected float baseAxisTextSize = 1.0f;
    protected float baseValueTextSize = 1.0f;
    protected float axisTextSize = 12f;
    protected float valueTextSize = 12f;
    /**
     * Static, so one text colour is shared by every chart instance.
     */
    protected static int valueTextColor = Color.LTGRAY;

    public MyBarChart(Context context) {
        super(context);
        this.context = context;
        setUp();
    }

    public MyBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setUp();
    }

    public MyBarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        setUp();
    }

    void setUp() {
        this.addOnLayoutChangeListener(this);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Resize according to the view size
        int w = right - left;
        int h = bottom - top;

        // The short side is capped at three times the other side. A horizontal 600x100 view gives
        // min(600, 300)=300, so the axis text is 1.0*300/40=7.5 and the value text is 300/50=6.
        if (horizontalChart) {
            int vert = Math.min(w, h*3);
            axisTextSize = baseAxisTextSize * vert / 40f;
            valueTextSize = baseValueTextSize * vert / 50f;
        } else {
            int horiz = Math.min(w*3, h);
            axisTextSize = baseAxisTextSize * horiz / 40f;
            valueTextSize = baseValueTextSize * horiz / 50f;
        }

        if (horizontalChart) {
            XAxis xAxis = getXAxis();
            xAxis.setTextSize(axisTextSize);
        }

        BarData bardata = getBarData();
        // getBarData returns null until data has been set, so the value size is applied on a later
        // layout.
        if (bardata != null) {
            bardata.setValueTextSize(valueTextSize);
        }
    }
}
