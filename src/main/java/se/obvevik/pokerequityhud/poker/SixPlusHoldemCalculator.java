/*
 * Configures Calculator for the game tagged "6plus" by supplying SixPlusHoldemHand scoring, a
 * SixPlusDeck, two private cards and nine classes.
 */
package se.obvevik.pokerequityhud.poker;

import java.util.ArrayList;

public class SixPlusHoldemCalculator extends Calculator {

    private static SixPlusHoldemCalculator instance;

    @Override
    protected Hand getHand(ArrayList<Card> privateCards, ArrayList<Card> commonCards) {
        return new SixPlusHoldemHand(privateCards, commonCards);
    }

    @Override
    protected Deck getDeck() {
        return new SixPlusDeck();
    }

    protected SixPlusHoldemCalculator() {
        game = "6plus";
        NR_PRIVATE_CARDS = 2;
        NUM_CLASSES = 9;
    }

    public static SixPlusHoldemCalculator getInstance() {
        // The instance is created on the first call and the same one is returned on every later
        // call.
        if (instance == null)
            instance = new SixPlusHoldemCalculator();

        return instance;
    }
}
