/*
 * Cached hand-type counts per side: handTypes[ME] and handTypes[OPPONENT] each hold one counter
 * per hand type, alongside one iteration total.
 */
package se.obvevik.pokerequityhud.poker;

public class StoredHandTypeProbability extends CommonStoredProbability {

	public int iterations;
	static final int ME = 0;
	static final int OPPONENT = 1;
	public int handTypes[][] = new int[2][Hand.NUMBER_OF_HAND_TYPES];
	
	public StoredHandTypeProbability (String _handCards, String _commonCards, String game) {
		handCards = _handCards;
		boardCards = _commonCards;
		
		this.game = game;
	}

}
