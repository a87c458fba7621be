// Small replacement of MPAndroidChart's BarDataSet, written for this app because no registry here serves the library.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Bars with their colours (colour i for entry i, cycling) and value-label settings. The label and
 * the icon flag are accepted and not used.
 */
public class BarDataSet {
    private final List<BarEntry> entries;
    private final List<Integer> colors = new ArrayList<>();
    private int valueTextColor = Color.BLACK;
    private float valueTextSize = 10f;
    private boolean drawValues = true;

    public BarDataSet(List<BarEntry> entries, String label) {
        // A copy: later changes to the caller's list do not show, unlike MPAndroidChart, which
        // keeps that list.
        this.entries = entries != null ? new ArrayList<>(entries) : new ArrayList<>();
    }

    public void setDrawIcons(boolean enabled) {
    }

    public void setColors(List<Integer> colors) {
        this.colors.clear();
        if (colors != null) {
            this.colors.addAll(colors);
        }
    }

    /** Colour of entry index; gray while no colours are set. */
    public int getColor(int index) {
        // MPAndroidChart's set starts with one light blue colour instead.
        return colors.isEmpty() ? Color.GRAY : colors.get(index % colors.size());
    }

    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    public List<BarEntry> getEntries() {
        return entries;
    }
}
