// Small replacement of MPAndroidChart's ComponentBase, written for this app because no registry here serves the library.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * Enabled flag, text colour and text size shared by the axes, the legend and the description.
 * Text sizes are in dp.
 */
public abstract class ComponentBase {
    private boolean enabled = true;
    private int textColor = Color.BLACK;
    private float textSize = 10f;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextSize(float size) {
        // Any size is kept, unlike MPAndroidChart, which clamps it to 6..24 dp.
        textSize = size;
    }

    public float getTextSize() {
        return textSize;
    }
}
