/*
 * An immutable card with suit index 0..3 and rank index 0..12. It has two numeric encodings and a
 * two-letter name with the suit first, so Card(3,12) is "SA".
 */
package se.obvevik.pokerequityhud.poker;

public class Card implements Comparable<Card>  {
	public static final String[] suiteNames = {"H","C","D","S"};
	public static final char[] suiteChars = {'H','C','D','S'};
	public static final String[] rankNames = {"2", "3", "4", "5", "6", "7", "8", "9", "T", "J", "Q", "K", "A"};
    public final int suite;
    public final int rank;

    public Card(final int suite, final int rank) { 
        this.suite = suite; 
        this.rank = rank; 
    }

    /**
     * Suits come in blocks of 13, so Card(1,12) gives 25; the range is 0..51.
     */
    public int cardNumber() { 
        return rank + suite * 13;
    }

    /**
     * Blocks of 9 start from rank 4, so Card(0,4) gives 0 and Card(3,12) gives 35.
     */
    public int sixPlusCardNumber() {
    	return rank + suite * 9 - 4;
    }
    
    public String getRankName() {
    	return rankNames[rank];
    }
    
    public String getSuiteName() {
    	return suiteNames[suite];
    }
    
    public String getCardName() {
    	return getSuiteName()+getRankName();
    }
    
    /**
     * Orders by rank alone and ignores the suit.
     */
    @Override
	public int compareTo(final Card o1) {
		if (rank < o1.rank) return -1;
		if (rank > o1.rank) return 1;
		return 0;
	}

    @Override
    public boolean equals(Object o) {

        	Card otherCard = (Card) o;

              if(otherCard == null) return false;

              if(rank == otherCard.rank && suite == otherCard.suite) 
            	  return true;


              return false;

    }


}
