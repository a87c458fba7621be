/*
 * Declares the contract for anchor layouts: a fixed anchor size and scale, an anchor count, and
 * each anchor's rectangle within a given area.
 */
package se.obvevik.pokerequityhud;

import android.graphics.RectF;

abstract class Anchors {
    public static final float anchorWidth = 5.0F;
    public static final float anchorHeight = 5.0F;
    public static final float xScale = 10.0F;
    public static final float yScale = 10.0F;

    Anchors() {
    }

    public abstract RectF absolutePosition(float x, float y, float width, float height, int anchorNr);

    public abstract int nrAnchors();
}
