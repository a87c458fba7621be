package se.obvevik.pokerequityhud.poker;

import java.util.ArrayList;

class SixPlusHoldemHand implements Hand {
	private int[][] matrix = new int[4][13];
	private int[] suites= new int[4];
	private int[] ranks= new int[13];
	private int[] pairList = null;
	ArrayList<Card> commonCards = null;
	ArrayList<Card> myCards = null;
	public long score;
	// Hand type bits, highest first; a flush ranks above a full house
	public final static long straightFlushBit = (long) 1 << 62;
	public final static long fourOfAKindBit = straightFlushBit >> 1;
	/**
	 * fullHouseBit is shifted two places down so that flushBit can take the slot above it.
	 */
	public final static long fullHouseBit = fourOfAKindBit >> 2;
	public final static long flushBit = fullHouseBit << 1;
	public final static long straightBit = fullHouseBit >> 1;
	public final static long threeOfAKindBit = straightBit >> 1;
	final public static long pairBit = threeOfAKindBit >> 1;
	final public static int valueCardsShift = 32;

	
	public SixPlusHoldemHand (ArrayList<Card> _myCards, ArrayList<Card> _commonCards) {
		commonCards = _commonCards;
		myCards = _myCards;
		
		{
			for(Card c : _commonCards) {
				matrix[c.suite][c.rank] = 1;
				suites[c.suite]++;
				ranks[c.rank]++;
			}
			
			for(Card c : _myCards) {
				matrix[c.suite][c.rank] = 1;
				suites[c.suite]++;
				ranks[c.rank]++;
			}

		}

		// Straight check

			int hand_s_type = 0; // straight low card value, 0 no, 5 ace low
			int cons = 0;
			// Only rank indexes 4 to 12 are scanned, so this hand type never sees lower ranks. The
			// low card of the first five-run found from the top is stored as index + 2.
			for (int i=12;i>=4;i--) {
				if (ranks[i]>0) {
					if (++cons == 5){
						hand_s_type ^= i + 2;
						break;
					}
				} else {
					cons=0;
				}
			}
			// A run of four ending at index 4 plus an ace is the ace-low straight. Its value 5 is
			// below every normal straight, whose lowest value is 6.
			if (hand_s_type == 0 && cons == 4 && ranks[12]>0) {
				hand_s_type = 5;
			}
		// Flush check
		// Straight flush check
			// 5 in a row low card value, 1 ace low
			int hand_sf_type = 0;
			int suiteOfFlush = -1;
			int kickers = 0;
			// Only the first suit with five or more cards is used. The straight-flush scan runs
			// only when a plain straight already exists.
			for (int s=0; s<4 && suiteOfFlush == -1;s++) {
				if (suites[s]>=5) {
					if (hand_s_type != 0) {
						cons = 0;
						for (int i=12;i>=4;i--) {
							if (matrix[s][i]>0){
								if (++cons == 5){
									hand_sf_type ^= i + 2;
									break;
								}
							}else {
								cons=0;
							}
						}
						// A value of 1 marks an ace-low straight flush, below any normal straight
						// flush, whose lowest value is 6.
						if (hand_sf_type == 0 && cons == 4 && matrix[s][12]>0) {
							hand_sf_type = 1;
						}
					}
					// 5 highest cards
					kickers= 0;	
					int value_count = 0;

					// Packs the five highest ranks of the flush suit, highest first, four bits
					// each. Here the raw index is stored, not index + 2.
					for (int r=12;r>=4 && value_count<5;r--) {
						if (matrix[s][r]>0) {
							kickers = (kickers<<4) + r;
							value_count++;
						}						
					}
					suites[s] -= 5;
					suiteOfFlush = s;
				} 
			}
			boolean isFlush = suiteOfFlush != -1;
		// Card values grouped by how many of each rank, 4 bits per value
		int[] pairArray = new int[4];
		// Index is count - 1, and values are packed highest first. For K,K,9,9,9 the pair entry is
		// 0xD and the trips entry is 0x9.
		for (int i=12;i>=4;i--) {
			if (ranks[i]>0) {
			pairArray[ranks[i]-1] = (pairArray[ranks[i]-1] << 4) + i + 2;
			}
		}
		pairList = pairArray;

		score = 0;
				
		// Straight Flush
		if (hand_sf_type != 0) {
			score |= straightFlushBit;
			score |= (long) hand_sf_type << valueCardsShift;
		} else
		// Checking only one to check quads
		if (pairArray[3]>0) {
			score |= fourOfAKindBit;
			score |= (long) pairArray[3] << valueCardsShift;
			// Need to get the highest card as kicker
			for (int i=12;i>=0;i--) {
				if (ranks[i]>0 && i != pairArray[3] -2) {
					score |= i+2;
					break;
				}
			}
			return;
		} else 
		if (isFlush) {
			score |= flushBit;
			score |= (long) kickers << valueCardsShift;
		} else
		// Full house
		if (pairArray[2]>0 && pairArray[1]>0) {
			score |= fullHouseBit;
			// Only one of the two higest is needed since there is at least two pairs
			if (pairArray[1]>15) pairArray[1] = pairArray[1] >> 4;
			score |= (long) pairArray[2] << (valueCardsShift + 4);
			score |= (long) pairArray[1] << (valueCardsShift);
		} else
		// Two three of a kinds make a full house
		if (pairArray[2]>15) {
			score |= fullHouseBit;
			score |= (long) pairArray[2] << valueCardsShift;
		} else
		if (hand_s_type != 0) {
			score |= straightBit;
			score |= (long) hand_s_type << valueCardsShift;
		} else
		// Three of a kind
		if (pairArray[2]>0) {
			score |= threeOfAKindBit;
			score |= (long) pairArray[2] << valueCardsShift;
			// Shifting right by 8 drops the two lowest singles, which were packed last.
			score |= pairArray[0]>> 8; //remove higher value cards
		} else 
		// Two pairs
		if (pairArray[1]>0) {
			score |= pairBit;
			// Only one of the two higest is needed since there is at least two pairs
			if (pairArray[1]<256) {
				score |= (long)pairArray[1] << valueCardsShift;
				score |= pairArray[0]>> 8; //remove higher value cards
			} else
			if ((pairArray[1] & 0xF) > pairArray[0]) {
				score |= (long) (pairArray[1]>> 4) << valueCardsShift;
				score |= pairArray[1] & 0xF;				
			} else  {
				score |= (long) (pairArray[1]>> 4) << valueCardsShift;
				score |= pairArray[0];				
			}
		} else
			score |= pairArray[0]>> 8;

	}

	
	@Override
	public long getScore() {
		return score;
	}
	@Override
	public int getHandType () 
	{
		if ((score & straightFlushBit) > 0) return STRAIGHT_FLUSH;
		if ((score & fourOfAKindBit) > 0) return FOUR_OF_A_KIND;
		if ((score & fullHouseBit) > 0) return FULL_HOUSE;
		if ((score & flushBit) > 0) return FLUSH;
		if ((score & straightBit) > 0) return STRAIGHT;
		if ((score & threeOfAKindBit) > 0) return THREE_OF_A_KIND;
		if ((score & pairBit) > 0) {
			// A one-pair score has a single nibble at bit 32, so a nonzero upper nibble there
			// means two pair.
			if ((((score >> valueCardsShift) & 0xFF)>>4) >0) return TWO_PAIR;
			else return PAIR;
		}
		return HIGH_CARD;
		
	}
	@Override
	public String toString() {
		String type = "kickers";
		if((score & straightFlushBit) != 0)type="STraightFlush";
		else
		if((score & fourOfAKindBit) != 0)type="4ofAKind";
		else
		if((score & fullHouseBit) != 0)type="full House";
		else
		if((score & flushBit) != 0)type="flush";
		else
		if((score & straightBit) != 0)type="straight";
		else
		if((score & threeOfAKindBit) != 0)type="3ofAKind";
		else
		if((score & pairBit) != 0)type="pair";
		String common="";
		for (Card c: commonCards) common+=" "+c.getCardName();
		String pcards="";
		for (Card c: myCards) pcards+=" "+c.getCardName();
		String pairs="";
		for (int i=0;i<4;i++) pairs+=" "+i+":"+Integer.toHexString(pairList[i]);
		return type+" private cards "+pcards+" with public "+common+" pairs "+pairs;
	}
}
