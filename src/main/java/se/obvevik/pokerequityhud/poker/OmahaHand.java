/*
 * Scores an Omaha hand, in which a made hand uses exactly two private cards and three board cards,
 * as one long: a category bit high in the word sits over packed 4-bit rank tiebreakers, so scores
 * compare directly. The constructor tallies cards per source, suit and rank, then tests categories
 * from straight flush down and stops at the first one found. recurseStraightFlush serves straights
 * and straight flushes, and recursePairs chooses pairs. getHandType and toString only read the
 * finished score.
 */
package se.obvevik.pokerequityhud.poker;

import java.util.ArrayList;
import java.util.Iterator;

class OmahaHand implements Hand {
	public ArrayList<Card> board;
	public ArrayList<Card> hand;
	public long score=0L;



	/**
	 * Each bit lies far above the tiebreak nibbles, so any higher category outscores a lower one;
	 * high card sets no bit.
	 */
	public final static long straightFlushBit= 0x4000_0000_0000_0000L;
	public final static long fourOfAKindBit =  0x2000_0000_0000_0000L;
	public final static long fullHouseBit =    0x1000_0000_0000_0000L;
	public final static long flushBit =        0x0800_0000_0000_0000L;
	public final static long straightBit =     0x0400_0000_0000_0000L;
	public final static long threeOfAKindBit = 0x0200_0000_0000_0000L;
	public final static long pairBit =         0x0100_0000_0000_0000L;

	public final static int  HAND = 0;
	public final static int  BOARD = 1;

	public OmahaHand(ArrayList<Card> hand, ArrayList<Card> board) {
		this.hand = hand;
		this.board = board;

		Iterator<Card> ic = hand.iterator();
		String hms = "";
		String cms = "";
		while(ic.hasNext()){
			Card c =ic.next();
			hms += " " + c.getCardName();
		}
		ic = this.board.iterator();
		while(ic.hasNext()){
			Card c =ic.next();
			cms += " " + c.getCardName();
		}

		// The first index of each array is HAND or BOARD; suites (per suit) and rankToSuite (any
		// suit) are 14-slot run maps indexed by rank+1.
		int [][][] cards = new int[2][4][13];
		int [][][] suites = new int[2][4][14];
		int [][] suiteCounts = new int[2][4];
		int [][] rankCounts = new int[2][13];
		int [][] rankToSuite = new int[2][14];

		for (Card kort: hand) {
			cards[HAND][kort.suite][kort.rank]=1;
			// For rank 12, (rank+1)%13 is 0, so that card fills slots 13 and 0 and can head the
			// top run or end the five-high one.
			suites[HAND][kort.suite][kort.rank+1]=1;
			suites[HAND][kort.suite][(kort.rank+1)%13]=1;
			suiteCounts[HAND][kort.suite]++;
			rankCounts[HAND][kort.rank]++;
			rankToSuite[HAND][kort.rank+1]=1;
			rankToSuite[HAND][(kort.rank+1)%13]=1;
		}
		for (Card kort: board) {
			cards[BOARD][kort.suite][kort.rank]=1;			
			suites[BOARD][kort.suite][kort.rank+1]=1;
			suites[BOARD][kort.suite][(kort.rank+1)%13]=1;			
			suiteCounts[BOARD][kort.suite]++;
			rankCounts[BOARD][kort.rank]++;
			rankToSuite[BOARD][kort.rank+1]=1;
			rankToSuite[BOARD][(kort.rank+1)%13]=1;
		}		

		int topCardDubbleStraightFlush = 0;
		for(int suit = 0;suit <4; suit++){//check for straight flush
			// Without two suited hand cards and three suited board cards, no legal combination
			// exists in this suit.
			if (suiteCounts[HAND][suit]>=2 && suiteCounts[BOARD][suit]>=3){
				int scoreNeededToBeat = topCardDubbleStraightFlush;
				int[] handSuite = suites[HAND][suit];
				int[] boardSuite = suites[BOARD][suit];
				topCardDubbleStraightFlush =recurseStraightFlush(13, 0,0, handSuite, boardSuite);
				if(topCardDubbleStraightFlush<=scoreNeededToBeat){
					topCardDubbleStraightFlush = scoreNeededToBeat;
				}
			}
		}
		if(topCardDubbleStraightFlush>0){
			score |= straightFlushBit;
			score+=topCardDubbleStraightFlush;
			return;
		}

		int foaKind=0;

		for(int ofAKind = 12;ofAKind>=0;ofAKind--){									
			// The caps at 2 and 3 keep splits legal: four board cards of a rank give
			// min(0,2)+min(4,3)=3, which is not quads.
			if(Math.min(rankCounts[HAND][ofAKind],2)+Math.min(rankCounts[BOARD][ofAKind],3)==4){
				// Stored as rank+1 so that rank 0 still passes foaKind>0.
				foaKind=ofAKind+1;				
				break;// the highest quads
			}
		}

		if(foaKind>0){
			score |= fourOfAKindBit;
			score += foaKind;
			return;
		}

		for(int trip = 12; trip >= 0;trip--){
			if(rankCounts[BOARD][trip]+rankCounts[HAND][trip] >= 3){
				for(int pair = 12; pair >= 0;pair--){
					if(rankCounts[BOARD][pair]+rankCounts[HAND][pair] >= 2 && trip!=pair){
						// These are the three legal full-house splits; scanning trip and then pair
						// downward, the first match is the highest trip with its highest pair.
						if( (rankCounts[BOARD][trip]>=3 && rankCounts[HAND][pair] >= 2)
								||(rankCounts[BOARD][trip]>=2 && rankCounts[HAND][trip]>=1 && rankCounts[BOARD][pair]>=1 && rankCounts[HAND][pair]>=1)
								||(rankCounts[BOARD][trip]>=1 && rankCounts[HAND][trip]>=2 && rankCounts[BOARD][pair]>=2)
								){
							foaKind = (trip << 4) + pair;
							score |= fullHouseBit;
							score += foaKind;
							return;
						}
					}
				}
			}
		}

		int flushCards=0;
		for(int suit = 0;suit <4; suit++){//check for flush
			if (suiteCounts[HAND][suit]>=2 && suiteCounts[BOARD][suit]>=3){
				int count = 0;
				int handUsed = 0;
				int boardUsed = 0;
				int tempFlushHand = 0;
				// The best two suited hand cards and the best three suited board cards.
				for(int n = 12; n >= 0 && count <5;n--){
					boolean fromHand = cards[HAND][suit][n]>0 && handUsed<2;
					boolean fromBoard = cards[BOARD][suit][n]>0 && boardUsed<3;
					if (fromHand || fromBoard){
						if (fromHand) handUsed++; else boardUsed++;
						count++;
						tempFlushHand = (tempFlushHand << 4) + n;//we put the card values into a nibblestruct so it becomes easier to compare scores
					}
				}
				// Example: suited hand ranks 12 and 3 with board 10, 8, 6, 2 give 0xCA863; the
				// best suit wins.
				if(tempFlushHand>flushCards){
					flushCards=tempFlushHand;
				}
			}
		}	
		if(flushCards > 0)
		{
			score |= flushBit;
			score+= flushCards;
			return;
		}
		int straightCardPoints=0;
		// Plain straights reuse the run search on the suit-free slot maps.
		straightCardPoints = recurseStraightFlush(13, 0, 0, rankToSuite[HAND], rankToSuite[BOARD]);
		if(straightCardPoints > 0){
			score |= straightBit;
			score+=straightCardPoints;
			return;
		}
		for(int trip = 12; trip >= 0;trip--){			
			int x=0;
			x+=Math.min(rankCounts[HAND][trip], 2);
			int y=0;
			y+=Math.min(rankCounts[BOARD][trip], 3);
			// Quads were ruled out above, so x+y is exactly 3 here; each kicker shifts the trip
			// rank up one nibble.
			if(x+y>= 3)
			{
				score += trip;
				rankCounts[HAND][trip] -= x;
				rankCounts[BOARD][trip] -= y;

				// Kickers come out in descending rank within the two-hand, three-board limit: trip
				// 7 with kickers 11 and 4 gives 0x7B4.
				for(int kicker = 12; kicker >= 0;kicker--){
					int h=0;
					while(x < 2 && h < rankCounts[HAND][kicker])
					{
						h++;
						x++;
						score = (score << 4) + kicker;
					}
					int b =0; 
					while(y < 3 && b < rankCounts[BOARD][kicker])
					{
						b++;
						y++;
						score = (score << 4) + kicker;
					}
				}
				// Set after the shifts so that the bit is not moved.
				score |= threeOfAKindBit;
				return;
			}
		}

		int XpairCards=0;
		int xCount=0;
		int yCount=0;
		// Pair ranks, highest first, chosen to form as many pairs as the limits allow.
		ArrayList<Integer> pairList =recursePairs(12,rankCounts[HAND],0, rankCounts[BOARD],0);
		for(int pair : pairList){
			int x=0;
			x+=Math.min(rankCounts[HAND][pair], 2-xCount);
			int y=0;
			y+=Math.min(rankCounts[BOARD][pair], 3-yCount);
			xCount+=x;
			yCount+=y;
			// Stored as rank+1 so that a lone pair of rank 0 keeps XpairCards nonzero.
			XpairCards = (XpairCards << 4) + pair+1;
			rankCounts[HAND][pair] -= x;
			rankCounts[BOARD][pair] -= y;			
		}
		if(XpairCards > 0)
		{
			// Aligns pairs by count: one pair is unshifted and gets three kicker nibbles, while
			// two pairs are shifted 8 and get one, so the lower pair ends at bits 12..15; pairs 12
			// and 5 with kicker 9 give 0xD6009.
			score += XpairCards << ((xCount+yCount-2)*4);
			for(int kicker = 12; kicker >= 0;kicker--){
				int h=0;
				while(xCount < 2 && h < rankCounts[HAND][kicker])
				{
					h++;
					xCount++;
					score = (score << 4) + kicker;
				}
				int b =0; 
				while(yCount < 3 && b < rankCounts[BOARD][kicker])
				{
					b++;
					yCount++;
					score = (score << 4) + kicker;
				}
			}			
			score |= pairBit;
			return;
		}


		// High card: the two best hand ranks and three best board ranks go into descending
		// nibbles, with no bit set.
		int x=0;
		int y=0;;
		for (int kicker = 12; kicker >= 0; kicker--){
			int hh=0;
			while(x < 2 && hh < rankCounts[HAND][kicker])
			{
				hh++;
				x++;
				score = (score << 4) + kicker;
			}
			int b =0; 
			while(y < 3 && b < rankCounts[BOARD][kicker])
			{
				b++;
				y++;
				score = (score << 4) + kicker;
			}
		}
	}

	@Override
	public long getScore()
	{
		return score;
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
			// One pair stays below 0x10000, while a second pair nibble sits at bits 16..19, so
			// this threshold separates them.
			if((score - pairBit) > 65536L)
			{
				return TWO_PAIR;
			}
			else return PAIR; 
		}
		else return HIGH_CARD;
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

								Iterator<Card> ic = hand.iterator();
								String cms = "";
								String hms = "";
								while(ic.hasNext()){
									Card c =ic.next();
									hms += " " + c.getCardName();
								}
								ic = board.iterator();
								while(ic.hasNext()){
									Card c =ic.next();
									cms += " " + c.getCardName();
								}

								return "hand " + hms + " board " + cms + " gives " + scoreString;
	}



	/**
	 * Scans slots downwards from goal for a run of five that uses exactly two hand slots and three
	 * board slots. It returns the top slot minus 3: ace-high (13..9) gives 10, five-high (4..0)
	 * gives 1, and no run gives 0. A broken run returns 0 to its caller, which tries its other
	 * branch; only where a run starts does a failure move the start one slot lower.
	 */
	private int recurseStraightFlush(int goal, int handCount, int boardCount, int[] hand, int[] board)
	{
		if(handCount==2 && boardCount==3)//two cards from hand and three from board complete the straight
		{
			return goal + 2;
		}
		if(goal<0)//if out of cards in this particular suite
		{
			return 0;
		}
		else{
			int handResult=0;
			if(handCount<2 && hand[goal]>0)//only two cards may come from hand
			{
				handResult = recurseStraightFlush(goal-1, handCount+1, boardCount, hand, board);
			}
			int boardResult=0;
			if(boardCount<3 && board[goal]>0)//only three cards may come from board
			{
				boardResult = recurseStraightFlush(goal-1, handCount, boardCount+1, hand, board);
			}
			// Both branches end at the same slot, so either success gives the same value; starting
			// from slot 13, the first run found is the highest.
			int result = Math.max(handResult, boardResult);
			if(result==0 && handCount==0 && boardCount==0)//no run starts at this card, so start over from the next card
			{
				return recurseStraightFlush(goal-1, 0, 0, hand, board);
			}
			else
			{
				return result;
			}
		}
	}


	/**
	 * Walks ranks downward, and a rank pairs when two of its cards fit the remaining hand (of 2)
	 * and board (of 3) slots. Returns the longer of the lists with and without this pair, keeping
	 * the pair on a tie, and stops when all five slots are used or goal drops below 0.
	 */
	private ArrayList<Integer> recursePairs(int goal, int[] xHand, int xCount, int[] board, int yCount)
	{
		ArrayList<Integer> result = new ArrayList<>();
		if(xCount == 2 && yCount==3)
		{
			return result;
		}

		if(goal<0)//if out of cards in this particular suite
		{
			return result;
		}
		else{
			int x=0;
			x+=Math.min(xHand[goal], 2-xCount);
			int y=0;
			y+=Math.min(board[goal], 3-yCount);
			if(x+y >= 2)
			{

				int xTemp=xCount+x;
				int yTemp=yCount+y;
				ArrayList<Integer> theOneWithoutThePair = recursePairs(goal-1, xHand, xCount, board, yCount);
				result.add(goal);				
				ArrayList<Integer> theOneWithThePair = recursePairs(goal-1, xHand, xTemp, board, yTemp);
				result.addAll(theOneWithThePair);
				if(theOneWithoutThePair.size()>result.size())
				{
					return theOneWithoutThePair;
				}
				else return result;				
			}
			else{
				return recursePairs(goal-1, xHand, xCount, board, yCount);
			}
		}
	}





}
