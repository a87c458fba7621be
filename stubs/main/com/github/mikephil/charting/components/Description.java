// Small replacement of MPAndroidChart's Description, written for this app because no registry here serves the library.
package com.github.mikephil.charting.components;

/**
 * Text drawn by the chart at every draw. With a position, x is the right end of the text and y its
 * baseline, both in pixels; without one, the text sits at the bottom right of the plot.
 */
public class Description extends ComponentBase {
    /**
     * Empty by default, so nothing shows; MPAndroidChart's default text is "Description Label".
     */
    private String text = "";
    private boolean positionSet;
    private float x;
    private float y;

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
        positionSet = true;
    }

    public boolean isPositionSet() {
        return positionSet;
    }

    public float getPositionX() {
        return x;
    }

    public float getPositionY() {
        return y;
    }
}
