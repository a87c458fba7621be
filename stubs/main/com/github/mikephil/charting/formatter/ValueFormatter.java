// Small replacement of MPAndroidChart's ValueFormatter, written for this app because no registry here serves the library.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.PieEntry;

import java.util.Locale;

/**
 * Turns values into label text. The charts call getFormattedValue for bar value labels and
 * getAxisLabel for axis labels; by default both give one decimal, e.g. "12.5".
 */
public class ValueFormatter {

    public String getFormattedValue(float value) {
        // MPAndroidChart's default returns String.valueOf(value): 1.25 gives "1.25" there, "1.3"
        // here.
        return String.format(Locale.ROOT, "%.1f", value);
    }

    public String getAxisLabel(float value, AxisBase axis) {
        return getFormattedValue(value);
    }

    public String getPieLabel(float value, PieEntry pieEntry) {
        return getFormattedValue(value);
    }
}
