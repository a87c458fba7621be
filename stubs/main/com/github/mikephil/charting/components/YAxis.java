// Small replacement of MPAndroidChart's YAxis, written for this app because no registry here serves the library.
package com.github.mikephil.charting.components;

/**
 * A value axis. The chart uses the left axis's minimum and maximum for the bar heights; value-axis
 * labels, lines and grid are never drawn (every caller disables both y axes).
 */
public class YAxis extends AxisBase {
}
