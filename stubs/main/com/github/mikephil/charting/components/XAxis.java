// Small replacement of MPAndroidChart's XAxis, written for this app because no registry here serves the library.
package com.github.mikephil.charting.components;

/**
 * The category axis. On a horizontal bar chart BOTTOM means the left side of the plot.
 */
public class XAxis extends AxisBase {

    public enum XAxisPosition {
        /** Labels outside the plot, next to the axis. */
        BOTTOM,
        /** Labels inside the plot, along the axis. */
        BOTTOM_INSIDE
    }

    /**
     * Defaults to BOTTOM; MPAndroidChart's XAxis defaults to TOP.
     */
    private XAxisPosition position = XAxisPosition.BOTTOM;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }
}
