/*
 * Estimates how often a known hand, completed with random board cards, ends as each hand category.
 * setProbability fixes the game and private-card count before building a RunHandTypeSimulation,
 * which copies both. It then reuses or creates a cached StoredHandTypeProbability and runs the
 * task on the thread pool. Each deal builds a deck for the game, fills the board to five cards,
 * scores the hand and counts its category.
 */
package se.obvevik.pokerequityhud.poker;

import android.os.AsyncTask;

import java.util.ArrayList;

import se.obvevik.pokerequityhud.Settings;

public class HandTypeCalculator extends CommonCalculator<StoredHandTypeProbability> {

	public static HandTypeCalculator instance = null;
	
	
	private String game;
	protected int NR_PRIVATE_CARDS;

	
	private static int CACHE_SIZE = 10;

	
	public HandTypeCalculator() {
		storedProbabilities = new ArrayList<StoredHandTypeProbability>(CACHE_SIZE);
	}
	
	public static HandTypeCalculator getInstance() {
		if (instance == null) {
			instance = new HandTypeCalculator();
		}
		return instance;
	}

	/**
	 * Omaha and 6plus get their own evaluators, and any other game string is scored as hold'em.
	 */
	protected Hand getHand(String game, ArrayList<Card> privCards, ArrayList<Card> boardCards) {
		if (game.equals("omaha")) {
			return new OmahaHand(privCards, boardCards);
		}
		else if (game.equals("6plus")) {
			return new SixPlusHoldemHand(privCards, boardCards);
		}
		else {
			return new HoldemHand(privCards, boardCards);
		}
	}
	

	/**
	 * A cached result for the same cards and game keeps counting. The previous run is only flagged
	 * to stop and may finish one more deal.
	 */
	public void setProbability(String handCards, String boardCards, String game, Runnable postUpdate) {
		this.game = game;
		if (game.equals("omaha")) {
			NR_PRIVATE_CARDS = 4;
		}
		else {
			NR_PRIVATE_CARDS = 2;
		}
		
		StoredHandTypeProbability res = getAndRemoveProbability(handCards, boardCards, game);
		
		if (res == null) {
			res = new StoredHandTypeProbability(handCards, boardCards, game);
		}

		storedProbabilities.add(0,res);
		if (storedProbabilities.size() > CACHE_SIZE) storedProbabilities.remove(CACHE_SIZE);
		
		if (simulation != null) simulation.cancel(false);
		simulation = new RunHandTypeSimulation(postUpdate);
		simulation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, res);
	
	}




	private class RunHandTypeSimulation extends AsyncTask<Object, Object, Object> {
		Runnable postUpdate;
		// This run's own game and card count, which a later setProbability does not change.
		private final String game = HandTypeCalculator.this.game;
		private final int NR_PRIVATE_CARDS = HandTypeCalculator.this.NR_PRIVATE_CARDS;

		public RunHandTypeSimulation(Runnable postUpdate) {
			super();
			this.postUpdate = postUpdate;
			
		}

		@Override
		protected StoredHandTypeProbability doInBackground(Object... params) {
			StoredHandTypeProbability res = (StoredHandTypeProbability) params[0];
			
			ArrayList<Card> privCards, boardCards;
			
			int numberIterations = Settings.getInstance().CALCULATOR_ITERATIONS;
			
			privCards = getCards(res.handCards);
			
			
			// With too few private cards, the result is marked complete with no categories
			// counted.
			if (privCards.size() < NR_PRIVATE_CARDS) {
				res.iterations = numberIterations;
				return res;
			}
			

			boardCards = getCards(res.boardCards);
			
			
			
			// Counts already in a reused result count toward the target, so a complete result
			// returns without dealing.
			while (res.iterations < numberIterations) {
			
				ArrayList<Card> privCardsUniverse = new ArrayList<Card>();
				ArrayList<Card> boardUniverse = new ArrayList<Card>();
				
				// 6plus uses its own deck, and every other game uses SlimDeck.
				Deck deck;
				if (game.equals("6plus")) {
					deck = new SixPlusDeck();
				}
				else {
					deck = new SlimDeck();
				}
				
				
				// The known cards are taken from the new deck before any random draw.
				for (Card c: privCards) {
					privCardsUniverse.add(deck.getCard(c));
				}
				for (Card c: boardCards) {
					boardUniverse.add(deck.getCard(c));
				}
		
				
				//fill up with random cards
				while (boardUniverse.size() < 5) {
					boardUniverse.add(deck.getRandomCard());
				}
				while (privCardsUniverse.size() < NR_PRIVATE_CARDS) {
					privCardsUniverse.add(deck.getRandomCard());
				}
				
				Hand myHand = getHand(game, privCardsUniverse, boardUniverse);
				
				// Only row ME is filled; the column is the Hand type, 0..8. A run still ending its
				// deal may share the result with the next run for the same cards.
				synchronized (res) {
					res.handTypes[StoredHandTypeProbability.ME][myHand.getHandType()]++;
					res.iterations++;
				}
				
				
				// Progress is published when the count is a multiple of 1024, such as 1024 or
				// 2048. Cancellation is checked after each deal.
				if ((res.iterations & 1023) == 0) {
					publishProgress(res);
				}
				
				if (isCancelled()) break;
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
