/*
 * Estimates by Monte Carlo how often a known hand wins, loses or splits against one up to
 * maxPlayers random opponents, and keeps the last ten results so a repeated request goes on
 * counting. setProbability picks or builds a StoredProbability, moves it to the front of the cache
 * and starts a RunSimulation on the thread pool. Each simulated deal uses a fresh deck and hand
 * scoring from the subclass, and adds into the result's per-slot counters.
 */
package se.obvevik.pokerequityhud.poker;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import se.obvevik.pokerequityhud.Settings;

public abstract class Calculator extends CommonCalculator<StoredProbability> {



	public int NR_PRIVATE_CARDS;
	public int NUM_CLASSES;
	
	protected String game;
	
	protected Random randGen = new Random();

	/**
	 * When an eleventh entry is added, the one at index 10 is dropped. That is the least recently
	 * requested entry.
	 */
	private static int CACHE_SIZE = 10;
	
	protected Calculator() {
		storedProbabilities = new ArrayList<StoredProbability>(CACHE_SIZE);
	}
	

	protected abstract Hand getHand(ArrayList<Card> privCards, ArrayList<Card> boardCards);
	protected abstract Deck getDeck();
	

	/**
	 * Matches on the exact card strings, this calculator's game and the minimum table size.
	 * maxPlayers is not part of the key, so setProbability decides whether a hit can be reused.
	 */
	public StoredProbability getProbability(String handCards, String boardCards, int minTableSize) {
		for (StoredProbability s : storedProbabilities) {
			if (s.handCards.equals(handCards) && s.boardCards.equals(boardCards) && s.game.equals(game) && s.opponentMinGroup==minTableSize) {
				return s;
			}
		}
		return null;
	}

	
	/**
	 * Produces the form getCards parses back. For example, Card(3,12) then Card(0,11) give "SA HK
	 * ", and getCards skips the trailing empty token.
	 */
	public String cardString(ArrayList<Card> cards) {
		String s = "";
		for (Card c : cards) {
			s+=c.getCardName()+" ";
		}
		return s;
	}
	
	
		
	
	/**
	 * maxPlayers is capped by the per-game setting. A hit is reused when minTableSize is 0 or
	 * less, or when its player count matches. If it covers fewer players, say 3 cached and 5 asked
	 * with minTableSize 0, a 5-slot result is created and seeded from the old counts. A hit with
	 * more slots is kept as it is. A mismatch under a positive minTableSize starts again from
	 * zero.
	 */
	public void setProbability(String handCards, String boardCards, int maxPlayersAtTable, int minTableSize, Runnable postUpdate) {
		int maxPlayers = Math.min(maxPlayersAtTable, Settings.getInstance().maxOpponents(game));
		
		StoredProbability res = getProbability(handCards, boardCards, minTableSize);
		
		
		
		if (res != null) {
			storedProbabilities.remove(res);
		}

		if (res != null && (minTableSize <= 0 || res.maxPlayers == maxPlayers)) {
			if (res.maxPlayers < maxPlayers) {
				StoredProbability newRes = new StoredProbability(handCards, boardCards, game, maxPlayers, minTableSize);
				newRes.add(res); // save iterations that have already been done!
				res = newRes;
			}
		}
		else {
			res = new StoredProbability(handCards, boardCards, game, maxPlayers, minTableSize);
		}
		
		storedProbabilities.add(0,res);
		if (storedProbabilities.size() > CACHE_SIZE) storedProbabilities.remove(CACHE_SIZE);
		
		if (simulation != null) simulation.cancel(false);
		simulation = new RunSimulation(postUpdate);
		simulation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, res);
	
	}




	protected class RunSimulation extends AsyncTask<Object, Object, Object> {
		Runnable postUpdate;

		public RunSimulation(Runnable postUpdate) {
			super();
			this.postUpdate = postUpdate;
			
		}

		/**
		 * Runs until the last slot reaches the iteration setting. Counts already in a reused
		 * result count toward that target, so a finished result returns at once.
		 */
		@Override
		protected StoredProbability doInBackground(Object... params) {
			StoredProbability res = (StoredProbability) params[0];
			
			ArrayList<Card> privCards, boardCards;
			
			int numberIterations = Settings.getInstance().CALCULATOR_ITERATIONS;
			
			privCards = getCards(res.handCards);
			boardCards = getCards(res.boardCards);
			
			
			// With too few known private cards no deal can be scored. Every slot is therefore
			// marked complete, and the caller gets a finished result with nothing counted.
			if (privCards.size() < NR_PRIVATE_CARDS) {
				for (int n = 0; n < res.maxPlayers; n++) {
					res.iterations[n] = numberIterations;
				}
				return res;
			}
			
			ArrayList<Card> privCardsUniverse;
			ArrayList<Card> boardUniverse;
			ArrayList<Card>[] privCardsOpponents;
			
			ArrayList<Integer> seating = new ArrayList<Integer>(res.maxPlayers);
			for (int i = 0; i < res.maxPlayers; i++) seating.add(i);
			

			
			while (res.iterations[res.maxPlayers-1] < numberIterations) {
			
				privCardsUniverse = new ArrayList<Card>();
				boardUniverse = new ArrayList<Card>();
				privCardsOpponents = new ArrayList[res.maxPlayers];
				
				
				// The known cards are taken from this deck through getCard before any random draw.
				Deck deck = getDeck();
				
				
				for (Card c: privCards) {
					privCardsUniverse.add(deck.getCard(c));
				}
				for (Card c: boardCards) {
					boardUniverse.add(deck.getCard(c));
				}
		
				
				//fill up with random cards - 5 board, NR_PRIVATE_CARDS per opponent
				while (boardUniverse.size() < 5) {
					boardUniverse.add(deck.getRandomCard());
				}
				
				// shuffle seating!
				Collections.shuffle(seating, randGen);
				
				int minTS = res.opponentMinGroup;
				
				for (int i = 0; i < res.maxPlayers; i++) {
					ArrayList<Card> opponentUniverse = new ArrayList<Card>();
					for (int j = 0; j < NR_PRIVATE_CARDS; j++) {
						opponentUniverse.add(deck.getRandomCard());
					}
					
					privCardsOpponents[seating.get(i)] = opponentUniverse;
				}
				
				Hand myHand = getHand(privCardsUniverse, boardUniverse);
				
				// Find strongest opponent
				long strongestOpponentScore = 0;
				
				float reduceOutcomeIfTies = 1;
				
				// Slot i scores my hand against the first i+1 opponents, using the running best
				// opponent score. A split adds 1/(players tied), so two tying opponents give 1/3
				// each. A run still ending its deal may share res with the next run for the same
				// cards.
				synchronized (res) {
					for (int i = 0; i < res.maxPlayers; i++) {
						Hand h = getHand(privCardsOpponents[i], boardUniverse);
						if (h.getScore() > strongestOpponentScore) {
							strongestOpponentScore = h.getScore();
						}
						if (myHand.getScore() > strongestOpponentScore) {
							res.wins[i]++;
						}
						else {

							if (strongestOpponentScore > myHand.getScore()) {
								res.losses[i]++;
							}
							else {
								if (h.getScore()==myHand.getScore()) {
									reduceOutcomeIfTies++;
								}
								res.draws[i]+=1/reduceOutcomeIfTies;
							}
						}
						res.iterations[i]++;
					}
				}
				if (isCancelled()) break;
				// Progress goes out once at 500 deals and then at each multiple of 1024, such as
				// 1024 or 2048. Each update runs postUpdate on the UI thread.
				if (res.iterations[res.maxPlayers-1] == 500 || (res.iterations[res.maxPlayers-1] & 1023) == 0) {
					publishProgress(res);
				}
				
			}
			return res;
			
		}
		
		
		@Override
		protected void onProgressUpdate(Object... res) {
			postUpdate.run();
		}
		
		@Override
		protected void onPostExecute(Object res) {
			postUpdate.run();
		}
		
		
	}

}
