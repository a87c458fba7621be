/*
 * Tracks which of the 52 cards have been dealt, so known cards and uniformly random undealt ones
 * can be handed out; index maps as suite = index / 13 and rank = index % 13.
 */
package se.obvevik.pokerequityhud.poker;

import java.util.Random;

public class SlimDeck implements Deck {
	// Index of a card is suite * 13 + rank, true when dealt
	private boolean[] cardList = new boolean[52];
	private Random randGen = new Random();
	
	/**
	 * Returns null when that card was already dealt.
	 */
	public Card getCard(int suite, int rank) {
		if (!cardList[suite*13+rank]) {
			cardList[suite*13+rank]= true;
			return new Card(suite, rank);
		}
		
		System.out.println("returning null");
		return null;
	}

	@Override
	public Card getRandomCard() {
		// Draws until an undealt index appears, so at least one card must remain for it to return;
		// e.g. index 30 gives suite 2, rank 4.
		int rand=0;
		do {
			rand = randGen.nextInt(52);
			if (!cardList[rand]) break;
		} while (true);
		
		cardList[rand]=true;
		int suite = rand/13;	
		int rank = rand % 13;
		
		return new  Card(suite,rank);
	}

	@Override
	public Card getCard(Card card) {
		return getCard(card.suite, card.rank);
		
	}

	public boolean hasCard(Card card) {
		int nr = card.rank+card.suite*13; 
		return !cardList[nr];
	}
	public void returnCard (Card card) {
		cardList[card.rank+card.suite*13] = false;
	}
}
