/*
 * Scoring contract for a dealt hand. getScore orders hands, and equal scores count as a split.
 * getHandType returns one of the nine category constants, which index arrays sized
 * NUMBER_OF_HAND_TYPES.
 */
package se.obvevik.pokerequityhud.poker;

public interface Hand {
	final public static int STRAIGHT_FLUSH = 0;
	final public static int FOUR_OF_A_KIND = 1;
	final public static int FULL_HOUSE = 2;
	final public static int FLUSH = 3;
	final public static int STRAIGHT = 4;
	final public static int THREE_OF_A_KIND = 5;
	final public static int TWO_PAIR = 6;
	final public static int PAIR = 7;
	final public static int HIGH_CARD = 8;
	
	final public static int NUMBER_OF_HAND_TYPES = 9; 

	/** 
	 * Returns score, higher is better
	 */
	public long getScore();
	
	
	public int getHandType();
}
