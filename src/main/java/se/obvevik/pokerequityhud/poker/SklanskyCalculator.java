/*
 * Estimates, on a background thread, how often a Hold'em hand beats or ties one random opponent,
 * with results split by the opponent's starting-hand class. setProbability moves the entry for the
 * given cards to the front of a small cache, cancels any earlier run and starts a new task that
 * adds results into that entry. The callback runs on each progress step and when the task ends,
 * and the caller then reads the entry through getProbability.
 */
package se.obvevik.pokerequityhud.poker;

import android.os.AsyncTask;

import java.util.ArrayList;

import se.obvevik.pokerequityhud.Settings;

public class SklanskyCalculator extends CommonCalculator<StoredSklanskyProbability> {
	public static SklanskyCalculator instance;
	protected int NR_PRIVATE_CARDS = 2;
	private String game;
	/**
	 * Largest number of entries kept in storedProbabilities; when an insert makes the list longer,
	 * the entry at this index, the least recently set one, is dropped.
	 */
	private static int CACHE_SIZE = 10;

	/**
	 * Created lazily on the first call and shared by every later call.
	 */
	public static SklanskyCalculator getInstance() {
	    if(instance==null){
	        instance = new SklanskyCalculator();
	    }
	    return instance;
	}
	
	public StoredSklanskyProbability getProbability(String handCards, String boardCards) {
		return super.getProbability(handCards, boardCards, "holdem");
	}

	public void setProbability(String handCards, String boardCards, Runnable updateCallback) {
		// An entry already cached for the same cards is reused, so the new run continues from its
		// counts instead of starting at zero.
		StoredSklanskyProbability p = getAndRemoveProbability(handCards,  boardCards,  "holdem");
		if (p == null) {
			p = new StoredSklanskyProbability(handCards,  boardCards);
		}
		
		storedProbabilities.add(0,p);
		if (storedProbabilities.size() > CACHE_SIZE) storedProbabilities.remove(CACHE_SIZE);

		if (simulation != null) {
			// cancel(false) does not interrupt the old task; it stops only when it checks
			// isCancelled after its current round, so it may still be writing to the same entry,
			// hence the lock below.
			simulation.cancel(false);
		}
		simulation = new RunSklanskySimulation(updateCallback);

		// The thread pool lets the new task start right away instead of queueing behind the
		// cancelled one.
		simulation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, p);
	}
	
	private class RunSklanskySimulation extends AsyncTask<Object, Object, Object> {
		Runnable postUpdate; 
		
		public RunSklanskySimulation(Runnable updateCallback) {
			postUpdate = updateCallback;
		}
		
	     protected StoredSklanskyProbability doInBackground(Object... params) {
	    	StoredSklanskyProbability p = (StoredSklanskyProbability) params[0]; 
	    	Settings settings = Settings.getInstance();
	        int iterations = settings.CALCULATOR_ITERATIONS;
			boolean accumulate = settings.sklanskyCumulative;

	    	ArrayList<Card> myCards = CommonCalculator.getCards(p.handCards);
			ArrayList<Card> commonCards =  CommonCalculator.getCards(p.boardCards);

			// With fewer than two known hand cards no simulation runs: the iteration target is
			// split evenly, e.g. 9000 gives 1000 per class, and wins and draws stay zero.
			if (myCards.size() < NR_PRIVATE_CARDS) {
				p.iterations = iterations;
				for (int i=0;i<StoredSklanskyProbability.SKLANSKY_CLASSES;i++)p.class_iterations[i]=iterations/StoredSklanskyProbability.SKLANSKY_CLASSES;
				return p;
			}
			// Counts on from the entry's existing total, so a reused entry only tops up to the
			// current iteration setting.
			while (p.iterations < iterations) {
		    	ArrayList<Card> grandCommonCards = new ArrayList();
		    	ArrayList<Card> grandMyCards = new ArrayList();
		    	
				// A fresh deck each round; the known cards are taken out first so random cards
				// cannot repeat them.
				SlimDeck sd = new SlimDeck();
				// Calculate my hand
				for (Card c:myCards)grandMyCards.add(sd.getCard(c));
				while (grandMyCards.size() < NR_PRIVATE_CARDS)grandMyCards.add(sd.getRandomCard());
				for (Card c:commonCards)grandCommonCards.add(sd.getCard(c));

				while (grandCommonCards.size() < 5)grandCommonCards.add(sd.getRandomCard());

				Hand myHand = getHand(grandMyCards, grandCommonCards);

				// Opponent hand. A run still ending its round may share p with the next run for
				// the same cards.
				synchronized (p) {
					ArrayList<Card> opponentCards = new ArrayList<Card>();
					for (int j = 0; j<NR_PRIVATE_CARDS; j++) 
							opponentCards.add(sd.getRandomCard());
					Hand opponentHand = getHand(opponentCards, grandCommonCards);

					long myScore = myHand.getScore();
					long opponentScore = opponentHand.getScore();
					int oppClass = StoredSklanskyProbability.getSklanskyClass(opponentCards);

					// A higher score wins and an equal score is a draw; losses are what remains of
					// class_iterations. Classes run from 1 to 9, hence the minus one.
					if (myScore > opponentScore){
						p.class_wins[oppClass-1]++;
					} else if (myScore==opponentScore){
						p.class_draws[oppClass-1]++;
					}
					p.class_iterations[oppClass-1]++;

					p.iterations++;	
				}
				// Every 1337th round triggers onProgressUpdate on the UI thread, which runs the
				// callback.
				if (p.iterations  %1337 == 0) {
					publishProgress(p);
				}
	            if (isCancelled()) break;
			}
	        return p;
	    }
	     
		protected void onProgressUpdate (Object... progress){
	        	postUpdate.run();
		}
		
	     protected void onPostExecute(Object result) {
	    	postUpdate.run();
	     }
	}
	/**
	 * Subclasses can override this to score another variant; here both sides use HoldemHand.
	 */
	protected Hand getHand(ArrayList<Card> myCards, ArrayList<Card> commonCards) {
		return new HoldemHand(myCards,  commonCards);
	}
}
