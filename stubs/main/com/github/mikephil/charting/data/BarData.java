// Small replacement of MPAndroidChart's BarData, written for this app because no registry here serves the library.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * The data sets of one bar chart, with the bar width (in x units) and the formatter of the value
 * labels. Value text colour and size set here apply to every set.
 */
public class BarData {
    private final List<BarDataSet> dataSets = new ArrayList<>();
    private ValueFormatter valueFormatter = new ValueFormatter();
    private float barWidth = 0.85f;

    public BarData(BarDataSet... sets) {
        if (sets != null) {
            for (BarDataSet set : sets) {
                if (set != null) {
                    dataSets.add(set);
                }
            }
        }
    }

    public List<BarDataSet> getDataSets() {
        return dataSets;
    }

    /** A null formatter restores the default one. */
    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter != null ? formatter : new ValueFormatter();
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setValueTextColor(int color) {
        for (BarDataSet set : dataSets) {
            set.setValueTextColor(color);
        }
    }

    public void setValueTextSize(float size) {
        for (BarDataSet set : dataSets) {
            set.setValueTextSize(size);
        }
    }

    public void setBarWidth(float width) {
        barWidth = width;
    }

    public float getBarWidth() {
        return barWidth;
    }
}
