// Small replacement of MPAndroidChart's PieChart, written for this app because no registry here serves the library.
package com.github.mikephil.charting.charts;

/**
 * Only the percent flag that VariablePercentFormatter reads; no pie chart is ever built or drawn.
 */
public class PieChart {

    /**
     * Fixed false; MPAndroidChart's flag can be set true.
     */
    public boolean isUsePercentValuesEnabled() {
        return false;
    }
}
