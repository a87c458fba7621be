/*
 * Stores a Hold'em hand's simulated wins, draws and trials against one opponent, split into nine
 * starting-hand classes, and sorts a two-card hand into its class by looking its name up in the
 * eight lists, with anything unlisted as class 9. Array index i holds class i + 1.
 */
package se.obvevik.pokerequityhud.poker;

import java.util.Arrays;
import java.util.List;

public class StoredSklanskyProbability extends CommonStoredProbability {

	public static final int SKLANSKY_CLASSES = 9;
	static final String[] S1 = {"AA","AKs", "KK", "QQ","JJ"}; 
	static final String[] S2 = {"AK","AQs","AJs","KQs","TT"};
	static final String[] S3 = {"AQ", "ATs","KJs","QJs", "JTs", "99"};
	static final String[] S4 = {"AJ","KQ","KTs", "QTs", "J9s","T9s","98s", "88"};
	static final String[] S5 = {"A9s","A8s","A7s","A6s","A5s","A4s","A3s","A2s","KJ","QJ","JT","Q9s","T8s","97s","87s","77","76s","66"};
	static final String[] S6 = {"AT","KT","QT","J8s","86s","75s","65s","55","54s"};
	static final String[] S7 = {"K9s", "K8s", "K7s", "K6s", "K5s", "K4s", "K3s","K2s","J9","T9","98","64s","53s","44","43s","33","22"};
	static final String[] S8 = {"A9","K9","Q9","J8","J7s","T8","96s","87","85s","76","74s","65","54","42s","32s"};
	
	static final List<String> s1 = Arrays.asList(S1);
	static final List<String> s2 = Arrays.asList(S2);
	static final List<String> s3 = Arrays.asList(S3);
	static final List<String> s4 = Arrays.asList(S4);
	static final List<String> s5 = Arrays.asList(S5);
	static final List<String> s6 = Arrays.asList(S6);
	static final List<String> s7 = Arrays.asList(S7);
	static final List<String> s8 = Arrays.asList(S8);

	public int iterations;
	public int[] class_wins;
	public int[] class_iterations;
	public int[] class_draws;
	
	/**
	 * Builds a cumulative view: slot j sums classes 1 through j + 1, giving results against that
	 * class or any stronger one; e.g. class_wins 3, 5, 2 becomes 3, 8, 10.
	 */
	public StoredSklanskyProbability getAccumulatedProbability() {
		StoredSklanskyProbability probs = new StoredSklanskyProbability (handCards, boardCards);
		for ( int i=0; i<SKLANSKY_CLASSES;i++) 			
			for (int j=i; j<SKLANSKY_CLASSES;j++) {
				probs.class_iterations[j] += class_iterations[i];
				probs.class_draws[j] += class_draws[i];
				probs.class_wins[j] += class_wins[i];
			}
		return probs;
	}
	
	public static int getSklanskyClass(List<Card> cards) {
		Card bigCard = cards.get(0);
		Card smallCard = cards.get(1);
		// Puts the higher rank first so names read like "AKs" and not "KAs", matching the lists.
		if (smallCard.rank > bigCard.rank) {
			bigCard = cards.get(1);
			smallCard = cards.get(0);
		}
		String handName = Card.rankNames[bigCard.rank] + Card.rankNames[smallCard.rank];
		// Two cards of one rank in a single deck differ in suit, so pairs never get the "s",
		// matching the list entries.
		if (bigCard.suite==smallCard.suite) {
			handName +="s";
		}
		// Lists are checked from strongest down and the first match wins; e.g. if rankNames gives
		// K and Q, suited "KQs" is class 2 and offsuit "KQ" is class 4.
		if (s1.contains(handName)) return 1;
		else if (s2.contains(handName)) return 2;
		else if (s3.contains(handName)) return 3;
		else if (s4.contains(handName)) return 4;
		else if (s5.contains(handName)) return 5;
		else if (s6.contains(handName)) return 6;
		else if (s7.contains(handName)) return 7;
		else if (s8.contains(handName)) return 8;
		else return 9; // Trash
	}
	
	public StoredSklanskyProbability (String _handCards, String _commonCards) {
		handCards = _handCards;
		boardCards = _commonCards;
		// Fixed to "holdem", the game key the calculator uses to find cached entries.
		game="holdem";
		class_wins = new int[SKLANSKY_CLASSES];
		class_iterations = new int[SKLANSKY_CLASSES];
		class_draws = new int[SKLANSKY_CLASSES];
	}
}
