/*
 * Cached win, loss and draw totals for one hand and board, one slot per player count up to
 * maxPlayers; draws are floats, so fractional amounts can be added.
 */
package se.obvevik.pokerequityhud.poker;

public class StoredProbability extends CommonStoredProbability {

	public int[] wins;
	public int[] losses;
	public float[] draws;
	public int[] iterations;
	int maxPlayers;
	int opponentMinGroup = -1;

	public StoredProbability (String _handCards, String _commonCards, String game, int maxPlayers, int opponentMinGroup) {
		handCards = _handCards;
		boardCards = _commonCards;
		
		wins = new int[maxPlayers];
		losses = new int[maxPlayers];
		draws = new float[maxPlayers];
		iterations = new int[maxPlayers];
		this.game = game;
		this.maxPlayers = maxPlayers;
		this.opponentMinGroup = opponentMinGroup;
	}
	
	/**
	 * Merges another entry slot by slot over the shorter length; slots beyond it in either entry
	 * are left out.
	 */
	public void add(StoredProbability p){
		
		for (int i=0; i< Math.min(maxPlayers, p.maxPlayers);i++) {
			wins[i]+=p.wins[i];
			losses[i]+=p.losses[i];
			draws[i]+=p.draws[i];
			iterations[i]+=p.iterations[i];
		}
		
	}

}
