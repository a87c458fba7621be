/*
 * Estimates Hold'em equity by Monte Carlo: each of `repetitions` trials completes the given hole
 * and board cards from a fresh SlimDeck, deals two cards to each of nrOpponents opponents and
 * compares HoldemHand scores. Counters at index n hold results against the first n+1 opponents
 * taken together. main simulates every starting hand, prints Java source holding the equities and
 * serializes the same map to a file.
 */
package se.obvevik.pokerequityhud.poker;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class HoldemSimulation {


	private static int HAND_SIZE = 2;
	/**
	 * Also the length of the counter arrays; index n of wins, losses and ties stands for a table
	 * of n+1 opponents.
	 */
	public static int nrOpponents = 22;
	public static int repetitions = 99999+9;
	public int[] wins;
	public int[] losses;
	public float[] ties;
	Card kort;

	public HoldemSimulation(ArrayList<Card> myCardsIn, ArrayList<Card> commonCardsIn, ArrayList<Card> oppCardsIn){
		wins = new int[nrOpponents];
		losses = new int[nrOpponents];
		ties = new float[nrOpponents];
		for (int i=0;i<repetitions;i++){

			ArrayList<Card> myCards = new ArrayList<Card>();
			ArrayList<Card> myCommonCards = new ArrayList<Card>();
			ArrayList<ArrayList<Card>> opponentCards = new  ArrayList<ArrayList<Card>>();


			long maxOpponentScore=0L;
			long myScore;
			SlimDeck kortlek = new SlimDeck();

			for(Card kort:myCardsIn){
				myCards.add(kortlek.getCard(kort));
			}
			while(myCards.size()<HAND_SIZE){
				myCards.add(kortlek.getRandomCard());
			}

			for(Card kort:commonCardsIn){
				myCommonCards.add(kortlek.getCard(kort));				
			}

			while(myCommonCards.size()<5){
				myCommonCards.add(kortlek.getRandomCard());
			}

			for(int opp = 0;opp<nrOpponents; opp++){
				ArrayList<Card> opp1Cards = new ArrayList<Card>();
				for(int k = 0; k<HAND_SIZE ; k++){
					opp1Cards.add(kortlek.getRandomCard());
				}
				opponentCards.add(opp1Cards);
			}

			HoldemHand myHand= new HoldemHand(myCards, myCommonCards);

			HoldemHand opp1Hand;

			float tieScore=1.0f;
			myScore = myHand.getScore();
			for(int opp = 0; opp<nrOpponents; opp++){
				opp1Hand = new HoldemHand(opponentCards.get(opp),  myCommonCards);	
				long opponentScore = opp1Hand.getScore();
				// maxOpponentScore carries across opponents, so index opp is judged against the
				// best of opponents 0..opp.
				if(opponentScore>maxOpponentScore){
					maxOpponentScore = opponentScore;
				}			
				if(myScore>maxOpponentScore){
					wins[opp]++;
				}
				else if (maxOpponentScore>myScore){
					losses[opp]++;
				}
				else {
					// tieScore counts the players on the top score, me included, and each tie adds
					// 1/tieScore: opponent 0 ties (+0.5), opponent 1 scores lower (still +0.5),
					// opponent 2 ties too (+1/3).
					if (opp1Hand.getScore() == myHand.getScore()){
						tieScore+=1.0f;
					}
					ties[opp]+=1.0f/tieScore;
				}
			}
		}
	}


	/**
	 * All 1326 index pairs i<k from 0..51 become starting hands through Card(i/13, i%13), and each
	 * is simulated with an empty board.
	 */
	public static void main(String[] args){
		System.out.println("package example.overlay.poker;");
		System.out.println("import java.util.HashMap;");
		System.out.println("");
		System.out.println("");
		System.out.println("class CalculatedHoldemPreflops{");
		System.out.println("    public HashMap<String, float[]> holdemPreflops=new HashMap<>();");
		System.out.println("    public CalculatedHoldemPreflops(){");
		HashMap<String, float[]> map =new HashMap<String, float[]>();
		int sk=0;
		for (int i = sk; i < 51; i++){

			for(int k = i+1; k< 52; k++){			
				ArrayList<Card> cards =new ArrayList<>();
				cards.add(new Card(i/13, i%13));
				cards.add(new Card(k/13, k%13));
				ArrayList<Card> emptyCards = new ArrayList<>();
				HoldemSimulation sim = new HoldemSimulation(cards,emptyCards,emptyCards);
				float f[] = new float[nrOpponents];
				String s="{";
				for (int n = 0; n<nrOpponents; n++){
					// Equity against n+1 opponents: wins plus split-pot shares over the trial
					// count.
					f[n]= (sim.wins[n]+sim.ties[n])/repetitions;
					if(n>0){
						s+=",";
					}
					s+= (sim.wins[n]+sim.ties[n])/repetitions+"f";
					
				}
				String sUp = s+"}"; 
				String ss=cards.get(0).getCardName()+" "+cards.get(1).getCardName();
				System.out.println("        " + "holdemPreflops.put(\"" + ss + "\" , new float[]"+sUp+");");
				map.put(ss, f);							
			}
		}

		try
		{
			// The map, keyed by both card names joined by a space, goes to holdemEquityHashMap in
			// the working directory.
			FileOutputStream fileOut = new FileOutputStream("holdemEquityHashMap");
			ObjectOutputStream out = new ObjectOutputStream(fileOut);
			out.writeObject(map);
			out.close();
			fileOut.close();
			System.out.println("Object has been serialized");
		}catch(IOException i)
		{
			System.out.println("IOException is caught");
		}
		System.out.println("    }");
		System.out.println("}");
	}

}
