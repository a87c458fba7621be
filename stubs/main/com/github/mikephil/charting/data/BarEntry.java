// Small replacement of MPAndroidChart's BarEntry, written for this app because no registry here serves the library.
package com.github.mikephil.charting.data;

/**
 * One bar: its position x on the category axis and its value y.
 */
public class BarEntry {
    private final float x;
    private final float y;

    public BarEntry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
