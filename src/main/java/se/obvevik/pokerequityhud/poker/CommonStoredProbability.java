package se.obvevik.pokerequityhud.poker;

/**
 * These three strings form the cache key, compared exactly, so case and spacing matter.
 */
public class CommonStoredProbability {
	public String handCards;
	public String boardCards;
	
	public String game; // holdem, 6plus or omaha
}
