// Small replacement of MPAndroidChart's AxisBase, written for this app because no registry here serves the library.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Range, label and line settings shared by the x axis and the y axes. An unset minimum or maximum
 * means the chart takes it from the data.
 */
public abstract class AxisBase extends ComponentBase {
    private float granularity;
    private boolean drawAxisLine = true;
    private boolean drawGridLines = true;
    private boolean minimumSet;
    private float minimum;
    private boolean maximumSet;
    private float maximum;
    private int labelCount = 6;
    private ValueFormatter valueFormatter = new ValueFormatter();

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public float getGranularity() {
        return granularity;
    }

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setAxisMinimum(float min) {
        minimum = min;
        minimumSet = true;
    }

    public boolean isAxisMinimumSet() {
        return minimumSet;
    }

    public float getAxisMinimum() {
        return minimum;
    }

    public void setAxisMaximum(float max) {
        maximum = max;
        maximumSet = true;
    }

    public boolean isAxisMaximumSet() {
        return maximumSet;
    }

    public float getAxisMaximum() {
        return maximum;
    }

    public void setLabelCount(int count) {
        // Kept as given, where MPAndroidChart clamps the count to 2..25; BarChart here only treats
        // counts below 1 as 1.
        labelCount = count;
    }

    public int getLabelCount() {
        return labelCount;
    }

    /** A null formatter restores the default one. */
    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter != null ? formatter : new ValueFormatter();
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}
