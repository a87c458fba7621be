/*
 * Builds a distribution for a known hand by running a RenderScript kernel in repeated passes,
 * adding each pass's scaled output into a cached StoredDistributionProbability. setProbability
 * fixes the game and private-card count before it creates a RunDistributionSimulation, which
 * copies both when it is constructed. Each pass re-initialises the kernel, feeds it the known
 * cards and 100 random ints, and reduces it to a float array.
 */
package se.obvevik.pokerequityhud.poker;

import android.os.AsyncTask;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Type;

import java.util.ArrayList;
import java.util.Random;

import se.obvevik.pokerequityhud.ScriptC_distributions;
import se.obvevik.pokerequityhud.Settings;

public class DistributionsCalculator extends CommonCalculator<StoredDistributionProbability> {
	
	public static DistributionsCalculator instance = null;
	
	
	protected int NR_PRIVATE_CARDS;
	
	private String game;

	
	private Random randGen = new Random();



	
	public static DistributionsCalculator getInstance() {
		if (instance == null) {
			instance = new DistributionsCalculator();
		}
		return instance;
	}
	

	/**
	 * Omaha needs 4 private cards and every other game needs 2. A cached result for the same cards
	 * and game moves to the front and keeps accumulating.
	 */
	public void setProbability(String handCards, String boardCards, String game, Runnable postUpdate) {
		this.game = game;
		if (game.equals("omaha")) {
			NR_PRIVATE_CARDS = 4;
		}
		else {
			NR_PRIVATE_CARDS = 2;
		}
		
		
		StoredDistributionProbability res = getAndRemoveProbability(handCards, boardCards, game);
		
		if (res==null) res = new StoredDistributionProbability(handCards, boardCards, game);


		storedProbabilities.add(0,res);
		if (storedProbabilities.size() > CACHE_SIZE) storedProbabilities.remove(CACHE_SIZE);
		
		if (simulation != null) simulation.cancel(false);
		simulation = new RunDistributionSimulation(postUpdate);
		simulation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, res);
	
	}




	private class RunDistributionSimulation extends AsyncTask<Object, Object, Object> {
		Runnable postUpdate;
		// This run's own game and card count, which a later setProbability does not change.
		private final String game = DistributionsCalculator.this.game;
		private final int NR_PRIVATE_CARDS = DistributionsCalculator.this.NR_PRIVATE_CARDS;

		public RunDistributionSimulation(Runnable postUpdate) {
			super();
			this.postUpdate = postUpdate;
			
		}

		/**
		 * Progress is counted in outerIterations. The loop stops once that reaches the
		 * outer-iteration setting, so a reused result may need no passes at all.
		 */
		@Override
		protected StoredDistributionProbability doInBackground(Object... params) {
			StoredDistributionProbability res = (StoredDistributionProbability) params[0];
			
			ArrayList<Card> privCards, boardCards;
			
			Settings settings = Settings.getInstance();
			
			int numberOuterIterations = settings.DISTRIBUTIONS_OUTER_ITERATIONS;
			int innerIterationFactor = settings.DISTRIBUTIONS_INNER_ITERATIONS;
			
			privCards = getCards(res.handCards);
			boardCards = getCards(res.boardCards);
			
			
			// With too few private cards, the result is marked complete and every bin is zeroed.
			if (privCards.size() < NR_PRIVATE_CARDS) {
				for (int n = 0; n < StoredDistributionProbability.GRANULARITY; n++) {
					res.outerIterations = numberOuterIterations;
					res.distributions[n] = 0;
				}
				return res;
			}
			
			
			RenderScript rs = Settings.getInstance().rs;
			ScriptC_distributions script = new ScriptC_distributions(rs);
			
			
			// With five board cards, the target drops to 1, so a single pass with five times the
			// inner work runs and adds 100 to outerIterations. Otherwise each pass adds 100*5 =
			// 500, so a target of 5000 takes 10 passes.
			int outerFactor = 5;
			int innerFactor = innerIterationFactor;
			if (boardCards.size() == 5) {
				outerFactor = 1;
				innerFactor = 5 * innerIterationFactor;
				numberOuterIterations = 1;

			}
			
			script.invoke_setOuterIterations(outerFactor);
			script.invoke_setInnerIterations(innerFactor);
			
			int rsCPUs = 100; // number of random seeds passed to the script per run
			
			
			Type.Builder typeb = new Type.Builder(rs, Element.I32(rs));
			typeb.setX(rsCPUs);
			
			Allocation arR = Allocation.createTyped(rs, typeb.create());
			
			int[] intRandResults = new int[rsCPUs];
			
			while (res.outerIterations < numberOuterIterations) {
				
			
				// The kernel is re-initialised every pass, so the cards must be set again after
				// this call.
				if (game.equals("holdem")) {
					script.invoke_initHoldem();
				}
				else if (game.equals("6plus")) {
					script.invoke_init6Plus();
				}
				else if (game.equals("omaha")) {
					script.invoke_initOmaha();
				}
				
				for (int c = 0; c < privCards.size(); c++) {
					// 6plus cards use the 0..35 numbering, and other games use the 0..51
					// numbering.
					int val = game.equals("6plus") ? privCards.get(c).sixPlusCardNumber() : privCards.get(c).cardNumber();
					script.invoke_setPrivateCard(val);
				}
				for (int c = 0; c < boardCards.size(); c++) {
					int val = game.equals("6plus") ? boardCards.get(c).sixPlusCardNumber() : boardCards.get(c).cardNumber();
					script.invoke_setBoardCard(val);
				}
				
				for (int i = 0; i < rsCPUs; i++) {
					intRandResults[i] = randGen.nextInt();
				}
				
				arR.copyFrom(intRandResults);
				
				
				float[] distribution = script.reduce_distribution(arR).get();
				
				// Each bin fraction is weighted by this pass's deal count and truncated, so 500 *
				// 0.1234 adds 61.
				int totalIterations = rsCPUs*outerFactor;
				
				// A run still ending its pass may share res with the next run for the same cards.
				synchronized (res) {
					res.outerIterations += totalIterations;
					
					for (int n = 0; n < distribution.length; n++) {
						res.distributions[n] += (int) (totalIterations * distribution[n]);
					}
				}
				
				
				if (isCancelled()) break;
				publishProgress(res);
					
					
			}
			// Reached both after a normal finish and after the cancel break, so the allocation and
			// the script are released in either case.
			arR.destroy();
			script.destroy();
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
