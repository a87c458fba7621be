/*
 * Omaha flavour of Calculator: supplies OmahaHand scoring and a SlimDeck, and sets four private
 * cards and ten classes.
 */
package se.obvevik.pokerequityhud.poker;

import java.util.ArrayList;

public class OmahaCalculator extends Calculator{		
	private static OmahaCalculator instance;
	public ArrayList<String> indexSortedHandArray;

	protected Hand getHand(ArrayList<Card> myCards, ArrayList<Card> board){
		return new OmahaHand(myCards, board);
	}

	protected Deck getDeck(){
		return new SlimDeck();
	}
	

	public OmahaCalculator(){			
		super();		
		game = "omaha";		
		NR_PRIVATE_CARDS = 4;
		NUM_CLASSES = 10;
	}
	
	
	/**
	 * Lazily creates one shared instance on first call.
	 */
	public static OmahaCalculator getInstance(){
		if(instance == null){
			instance = new OmahaCalculator();
		}
		return instance;
	}
	
	
}
