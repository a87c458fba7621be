/*
 * Shared base for the calculators. It holds the running background task, a cache of results
 * ordered from most recent and keyed by cards and game, and the parsing of card strings.
 */
package se.obvevik.pokerequityhud.poker;

import android.os.AsyncTask;

import java.util.ArrayList;

public class CommonCalculator<T extends CommonStoredProbability> {

	static final String RANKS = "23456789tjqka";
	static final String SUITES = "hcds";
	

	protected AsyncTask<Object, Object, Object> simulation = null;
	
	int CACHE_SIZE = 10;
	
	ArrayList<T> storedProbabilities = new ArrayList<T>(CACHE_SIZE);
	

	/**
	 * Unlike the cancel in setProbability, this one may interrupt the running thread.
	 */
	public void stopSimulation() {
		if (simulation != null) simulation.cancel(true);
	}
	

	public T getProbability(String handCards, String boardCards, String game) {
		for (T s : storedProbabilities) {
			if (s.handCards.equals(handCards) && s.boardCards.equals(boardCards) && s.game.equals(game)) {
				return s;
			}
		}
		return null;
	}
	
	protected T getAndRemoveProbability(String handCards, String boardCards, String game) {
		
		T res = getProbability(handCards, boardCards, game);
		
		if (res != null) {
			storedProbabilities.remove(res);
		}
		
		return res;
	}


	/**
	 * Splits on single spaces and skips tokens shorter than two characters. The first character is
	 * the suit and the second the rank, case ignored, so "sA hk" gives Card(3,12) and Card(0,11).
	 * A letter not in RANKS or SUITES yields -1.
	 */
	public static ArrayList<Card> getCards(String handCards) {
		ArrayList<Card> res = new ArrayList<Card>();
		String[] pairs = handCards.split(" ");
		for (String card : pairs) {
			if (card.length() >= 2) {
				int rank = CommonCalculator.RANKS.indexOf(card.toLowerCase().substring(1,2));
				int suite = CommonCalculator.SUITES.indexOf(card.toLowerCase().substring(0,1));
				res.add(new Card(suite,rank));
			}
		}
		return res;
	}
	
	
}
