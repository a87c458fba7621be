/*
 * Holds cached results for one hand and board as outer and inner iteration counts plus a histogram
 * of GRANULARITY buckets, 20 by default.
 */
package se.obvevik.pokerequityhud.poker;

public class StoredDistributionProbability extends CommonStoredProbability {
	public int outerIterations;
	public int innerIterations;
	public int[] distributions;
	public static int GRANULARITY = 20;
	
	
	public StoredDistributionProbability (String _handCards, String _commonCards,  String game) {
		handCards = _handCards;
		boardCards =_commonCards;	
		distributions = new int[GRANULARITY];
		this.game = game;
	}


}
