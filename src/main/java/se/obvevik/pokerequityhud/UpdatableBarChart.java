/*
 * Declares one no-argument update method for chart classes to implement.
 */
package se.obvevik.pokerequityhud;

public interface UpdatableBarChart {
    public void update();
}
