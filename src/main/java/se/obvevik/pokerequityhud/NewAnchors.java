/*
 * Turns a detector's per-anchor offsets into an absolute rectangle. Each row of the shared static
 * data is used as center y, center x, height and width, and it must be filled before either method
 * is called.
 */
package se.obvevik.pokerequityhud;

import android.graphics.RectF;

class NewAnchors extends Anchors {

    public static float[][] data;

    public static final float xScale = 10.0f;
    public static final float yScale = 10.0f;
    public static final float anchorWidth = 5.0f;
    public static final float anchorHeight = 5.0f;

    @Override
    public RectF absolutePosition(float xCenter, float yCenter, float wLog, float hLog, int anchor) {
        // based on current location calculate true position
        float centerY = data[anchor][0] + data[anchor][2] * yCenter/yScale;
        float centerX = data[anchor][1] + data[anchor][3] * xCenter/xScale;
        // The offsets are exponentiated after scaling, then halved. A row (100, 200, 40, 60) with
        // all offsets 0 gives RectF(170, 80, 230, 120).
        float h = (float) Math.exp(hLog/anchorHeight) * data[anchor][2] * 0.5f;
        float w = (float) Math.exp(wLog/anchorWidth) * data[anchor][3] * 0.5f;
        return new RectF(centerX-w, centerY-h, centerX+w, centerY+h);
    }
    @Override
    public int nrAnchors() {
        return data.length;
    }
}
