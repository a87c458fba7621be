package se.obvevik.pokerequityhud.poker;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Scores the best five of the given cards as one long, so that comparing getScore values orders
 * hands. The category flag sits in bits 56 to 62, the value cards sit from bit 32 upwards, and the
 * kickers sit in the low bits.
 */
class HoldemHand implements Hand {
	ArrayList<Card> commonCards;
	ArrayList<Card> myCards;
	public long score;
	

	public final static long straightFlushBit= 0x4000_0000_0000_0000L;
	public final static long fourOfAKindBit =  0x2000_0000_0000_0000L;
	public final static long fullHouseBit =    0x1000_0000_0000_0000L;
	public final static long flushBit =        0x0800_0000_0000_0000L;
	public final static long straightBit =     0x0400_0000_0000_0000L;
	public final static long threeOfAKindBit = 0x0200_0000_0000_0000L;
	public final static long pairBit =         0x0100_0000_0000_0000L;

	/**
	 * 0b0100_0000 / 2 is 32. This places the value cards above the kicker nibbles and below the
	 * category bits.
	 */
	public final static int  valueCardsShift = 0b0100_0000 / 2;

	private int[][] matrix = new int[4][13];
	private int[] suites = new int[4];
	private int[] ranks = new int[13];
	private int[] pairList=null;

	public HoldemHand(ArrayList<Card> myHandCards, ArrayList<Card> commonCards) {
		this.commonCards = commonCards;
		this.myCards = myHandCards;
		for (Card kort: commonCards)
		{
			matrix[kort.suite][kort.rank]=1;			
			suites[kort.suite]++;
			ranks[kort.rank]++;
		}
		for (Card kort: myHandCards)
		{
			matrix[kort.suite][kort.rank]=1;			
			suites[kort.suite]++;
			ranks[kort.rank]++;
		}

		int count=0;
		int topCardStraight=0;
		boolean isStraight =false;/*so running through the card-ranks we also check to see if any five of them
		are consecutive and compute the point value of the highest card in the straight if there exist any*/
		for (int n=12;n>=0;n--)
		{
			if (ranks[n]>0)
			{
				count++;
				if (count==5)
				{
					isStraight=true;
					// Rank index n scores as n+2, so the values run from 2 to 14.
					topCardStraight=n+2;
					break;
				}
			}
			else
			{
				count=0;
			}
		}
		// If count ends at 4, the four lowest ranks are present. Together with rank 12, that makes
		// the ace-low straight. A top card of 1 keeps it below every other straight, whose lowest
		// top card is 6.
		if(!isStraight && count==4)
		{
			if(ranks[12]>0)
			{
				isStraight=true;
				topCardStraight=1;
			}
		}

		boolean isStraightFlush = false;
		boolean containsFlush = false;
		int topCardStraightFlush = 0;//running through the suites we check for five consecutive cards of the same suite
		int topCardsFlush = 0;//and compute the point value of the highest straight flush if there exist any
		for (int suite=0;suite<4;suite++)
		{
			if (suites[suite]>=5)
			{
				if (isStraight)
				{
					count=0;
					for (int n=12;n>=0;n--)
					{
						if (matrix[suite][n]>0)
						{
							count++;
							if (count==5)
							{
								isStraightFlush=true;
								topCardStraightFlush=n+2;
								break;
							}
						}
						else
						{
							count=0;
						}
					}
					if(!isStraightFlush && count==4)
					{
						if(matrix[suite][12]>0)
						{
							isStraightFlush=true;
							topCardStraightFlush=1;
						}
					}
				}
				count=0;
				for (int n=12;n>=0;n--)
				{
					if(matrix[suite][n]>0)
					{
						count++;
						// Each rank takes one nibble, highest first. For example, indices 12, 11,
						// 7, 5, 0 give 0xCB750.
						topCardsFlush=(topCardsFlush<<4)+n;//we put the card values into a nibblestruct so it becomes easier to compare scores
					}
					if(count==5)break;//we just need the 5 highest cards
				}
				suites[suite]-=5;
				containsFlush=true;
				break;
			}
		}		

		/*Below the ranks are grouped by how many times they occur: singles, pairs, threes and fours
		are each stored in a nibble-coded integer.
		*/
		int[] pairList = new int[4];
		for (int n=12;n>=0;n--)
		{
			if(ranks[n]>0)
			{
				// The index is the number of occurrences minus 1. The +2 keeps every nibble
				// nonzero, so >0 means at least one entry and >15 means at least two.
				pairList[ranks[n]-1]=(pairList[ranks[n]-1]<<4)+n+2;
			}	
		}
		this.pairList = pairList;
		score=0L;
		if(isStraightFlush)// if there exist a straight flush we don't really need to look deeper
		{
			score|=straightFlushBit;
			score+=(long)topCardStraightFlush<<valueCardsShift;
			return;
		}
		else if(pairList[3]>0)//if 4 of a kind return it with kicker 
		{
			score|=fourOfAKindBit;
			score+=(long)pairList[3]<<valueCardsShift;
			int kicker=0;
			for(int n=12;n>=0;n--)//search for highest card not used in fourOfAKind
			{
				// pairList[3]-2 turns the quad value back into a rank index, so the kicker skips
				// the quad rank.
				if (ranks[n]>0 && n!=(pairList[3]-2))
				{	
					kicker=n+2;
					break;
				}
			}
			score+=kicker;
			return;
		}
		else if (pairList[2]>0 && pairList[1]>0)//if three of a kind and there exist a pair return fullHouse
		{			
			score|=fullHouseBit;
			// Seven cards allow at most two pairs beside a trips.
			if (pairList[1]>15)
			{
				pairList[1] = pairList[1] >> 4;//if there exist 2 pairs we use the highest to create a fullHouse
			}
			// The trips nibble goes above the pair nibble: (trip<<4 | pair) << 32.
			score+=((long)pairList[2]<<(valueCardsShift+4))+((long)pairList[1]<<valueCardsShift);//order the content so it may later be compared as a fullHouse
			return;
		}
		else if(pairList[2]>15)//if there are two three of a kinds return them as a fullHouse
		{
			score|=fullHouseBit;
			score+=(long)pairList[2]<<valueCardsShift;
			return;
		}
		else if(containsFlush)//if a flush return it with compressed score
		{				
			score|=flushBit;
			score+=(long)topCardsFlush<<valueCardsShift;
			return;
		}
		else if(isStraight)//if a straight return it with compressed score
		{
			score|=straightBit;
			score+=(long)topCardStraight<<valueCardsShift;
			return;
		}
		else if(pairList[2]>0)//if a three of a kind
		{
			score|=threeOfAKindBit;
			// >>8 drops the two lowest singles, which assumes seven cards. Trips leave four
			// singles, so two kickers remain. One pair leaves five singles and keeps three. Two
			// pairs leave three and keep one. No pair keeps five.
			score+=((long)pairList[2]<<valueCardsShift)+(pairList[0]>>8);//returns scores with nothing but valuecards and this three of a kind
			return;
		}
		else if(pairList[1]>0)//if one or more pairs
		{
			score|= pairBit;
			// Below 0x100 means one or two pairs. Otherwise there are three pairs, and only the
			// two highest are scored.
			if (pairList[1]<0x100)
			{
				score+=((long)pairList[1]<<valueCardsShift)+(pairList[0]>>8);//returns scores with the pairs and the highest valuecards
			}
			else
			{
				if((pairList[1]&0xf)>pairList[0])//the kicker is the greater of the lowest pair and the single card
				{
					score+=((long)(pairList[1]>>4)<<valueCardsShift)+(pairList[1]&0xfL);//returns scores with the two highest pairs and the lowest pair as kicker
				}
				else
				{
					score+=((long)(pairList[1]>>4)<<valueCardsShift)+pairList[0];//returns scores with the two highest pairs and the single card as kicker
				}
			}
			return;
		}
		else
		{
			score+=(long)pairList[0]>>8;// last possibility is returning score with nothing but five kickers		
			return;
		}
	}

	@Override
	public int getHandType()
	{
		if((straightFlushBit&score)>0)return STRAIGHT_FLUSH;
		else if((fourOfAKindBit&score)>0)return FOUR_OF_A_KIND;
		else if((fullHouseBit&score)>0)return FULL_HOUSE;
		else if((flushBit&score)>0)return FLUSH;
		else if((straightBit&score)>0)return STRAIGHT;
		else if((threeOfAKindBit&score)>0)return THREE_OF_A_KIND;
		else if((pairBit&score)>0)
		{
			// The value-card byte holds two nibbles only for two pairs.
			int cards = (int)((score >> valueCardsShift) & 0xff);
			if(cards>15)
			{
				return TWO_PAIR;
			}
			else return PAIR; 
		}
		else return HIGH_CARD;
	}
	
	@Override
	public long getScore()
	{
		return score;
	}
	
	@Override
	public String toString()
	{
		String scoreString=	(straightFlushBit&score)!=0 ? "STraightFlush" : 
			(fourOfAKindBit&score)!=0 ? "4ofAKind" :
				(fullHouseBit&score)!=0 ? "full House" :
					(flushBit&score)!=0 ? "flush" :
						(straightBit&score)!=0 ? "straight" :
							(threeOfAKindBit&score)!=0 ? "3ofAKind" :
								(pairBit&score)!=0 ? "pair" : "kickers";

								Iterator<Card> ic = commonCards.iterator();
								String cms = "";
								String hms = "";
								while(ic.hasNext()){
									Card c =ic.next();
									cms += " " + c.getCardName();
								}
								Iterator<Card> ih = myCards.iterator();
								while(ih.hasNext()){
									Card c =ih.next();
									hms += " " + c.getCardName();
								}

								String pairs = ""; 
								for(int i=0;i<4;i++){
									pairs+= " " +i+":"+Integer.toHexString(pairList[i]);
								}
								return scoreString + " private cards " + hms + " with public " + cms + " pairs " +pairs;
	}


}
