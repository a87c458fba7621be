// Small replacement of MPAndroidChart's Legend, written for this app because no registry here serves the library.
package com.github.mikephil.charting.components;

/**
 * Only the enabled flag; no legend is ever drawn.
 */
public class Legend extends ComponentBase {
}
