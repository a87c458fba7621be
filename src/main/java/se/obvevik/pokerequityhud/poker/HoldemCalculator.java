/*
 * Binds the generic equity calculator to hold'em with two private cards, HoldemHand scoring, a
 * SlimDeck per deal and nine hand-type classes, all shared through one lazily created instance.
 */
package se.obvevik.pokerequityhud.poker;

import java.util.ArrayList;

public class HoldemCalculator extends Calculator {
	
	private static HoldemCalculator instance = null;
	
	@Override
	protected Hand getHand(ArrayList<Card> privCards, ArrayList<Card> boardCards) {
		return new HoldemHand(privCards, boardCards);
	}

	@Override
	protected Deck getDeck() {
		return new SlimDeck();
	}

	protected HoldemCalculator() {
		game = "holdem";
		NR_PRIVATE_CARDS = 2;
		NUM_CLASSES = Hand.NUMBER_OF_HAND_TYPES;
	}
	
	public static HoldemCalculator getInstance() {
		if (instance == null) {
			instance = new HoldemCalculator();
		}
		return instance;
	}


}
