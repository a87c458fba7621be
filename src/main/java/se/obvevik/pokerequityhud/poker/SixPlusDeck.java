package se.obvevik.pokerequityhud.poker;

import java.util.Random;

/**
 * A 36-card deck holding ranks 4..12 of each suite. The index is (rank-4)+9*suite, so suite 2,
 * rank 7 gives 21.
 */
public class SixPlusDeck implements Deck
{
    private boolean[] cardList = new boolean[36];
    private Random randGen = new Random();

    public SixPlusDeck() {
    }

    public Card getCard(int suite, int rank) {
        int position = (rank-4) + 9 * suite;
        // A card already taken gives null instead of a duplicate.
        if (cardList[position])
            return null;
        cardList[position]=true;
        return new Card(suite,rank);
    }

    @Override
    public Card getRandomCard() {
        int position;
        // Draws until a free slot turns up, so this never ends once all 36 cards are taken.
        do {
            position = randGen.nextInt(36);
        } while(cardList[position]);

        cardList[position] = true;
        int suite = position / 9;
        int rank = (position % 9) + 4;

        return new Card(suite, rank);
    }

    @Override
    public Card getCard(Card kort) {
        return getCard(kort.suite, kort.rank);
    }

    /**
     * true means the card is still in the deck.
     */
    public boolean hasCard(Card kort) {
        int position = (kort.rank-4) + 9 * kort.suite;
        return !cardList[position];
    }

    /**
     * This method is used to return a card to the deck once it has confirmed not to be needed. When it is called, the card is returned and no longer counted as taken.
     */
    public void returnCard(Card kort) {
        int position = (kort.rank-4) + 9 * kort.suite;
        cardList[position] = false;
    }
}
