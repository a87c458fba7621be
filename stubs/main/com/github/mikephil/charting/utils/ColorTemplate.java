// Small replacement of MPAndroidChart's ColorTemplate, written for this app because no registry here serves the library.
package com.github.mikephil.charting.utils;

/**
 * Colour helpers.
 */
public class ColorTemplate {

    private ColorTemplate() {
    }

    /** Opaque colour from six hex digits, with or without '#': "ffffff" gives white. */
    public static int rgb(String hex) {
        String digits = hex.startsWith("#") ? hex.substring(1) : hex;
        return 0xFF000000 | (Integer.parseInt(digits, 16) & 0xFFFFFF);
    }
}
