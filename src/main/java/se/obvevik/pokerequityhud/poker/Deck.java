/*
 * Card source for one simulated deal: getCard for known cards, getRandomCard for the rest.
 */
package se.obvevik.pokerequityhud.poker;

public interface Deck {
	public Card getCard(Card cardIn);
	public Card getRandomCard();
	
}
