/*
 * Holds a hand-ranking index map that is identity, except that the game "6plus" swaps entries 2
 * and 3.
 */
package se.obvevik.pokerequityhud;

public class HandTypeBase {
	public int[] rankingRearrangement = new int[] {0,1,2,3,4,5,6,7};
	public HandTypeBase() {
		String game = Settings.getInstance().game;
		if( game.equals("6plus")) {
			rankingRearrangement[3] = 2;
			rankingRearrangement[2] = 3;
		}
	}
}
