/*
 * Pairs a float rectangle with an array of scores, both public and stored by reference as given.
 */
package se.obvevik.pokerequityhud;

import android.graphics.RectF;

public class PositionScoreMapping {
    public RectF position;
    public float[] scores;

    public PositionScoreMapping(RectF position, float[] scores) {
        this.position = position;
        this.scores = scores;
    }
}
