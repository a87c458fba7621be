// Small replacement of MPAndroidChart's PieEntry, written for this app because no registry here serves the library.
package com.github.mikephil.charting.data;

/**
 * Only a parameter type of ValueFormatter.getPieLabel; no pie chart is ever built.
 */
public class PieEntry {
}
