package se.obvevik.pokerequityhud.poker;

import android.graphics.Rect;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;

import se.obvevik.pokerequityhud.Common;
import se.obvevik.pokerequityhud.Recognition;
import se.obvevik.pokerequityhud.Settings;

/**
 * Functionality to make sense of the mess that the detected cards are.
 * 
 */

public class BoardSensifier {

	// Exponent applied to the location IOU when scoring a card
	public static final double POSITION_IOU_POWER = 0.7;
	// Exponent applied to the confidence IOU when scoring a card
	public static final double SCORE_IOU_POWER = 0.8;

	public boolean hasResults = false;
	public String handString = "";
	public String boardString = "";
	public float handScore = 0f;
	public float boardScore = 0f;
	private SensibleLocationTracker sensibleLocationTracker = new SensibleLocationTracker();

	// How many cards to make a hand of
	protected int HAND_SIZE = 2;
	// Smallest number of cards that form a board
	protected int MIN_BOARD_SIZE = 3;
	// Typically 5, the most cards that can be on the board
	protected int MAX_BOARD_SIZE = 5;

	// Width multiplier for the estimated location of the rightmost card in a crowded hand
	protected int RIGHT_CROWDED_CARD_WIDTH = 2;

	// Cards with a confidence at or below this level are ignored
	protected float CARD_SCORE_QUELCH = 0.7f;

	// Minimum score per card for a chain to be kept
	// Increase to increase performance
	// Decrease if crowded calculation misses cards
	protected float SCORE_QUELCH = 0.6f;

	protected double CROWD_AMPLIFICATION = 1;

	// The weighting for the best hand cards
	protected static float handWeight = 1f;
	// The weighting for the best board cards
	protected static float boardWeight = 1f;

	// A _list of all chains that can be made from the recognition objects
	protected List<List<Recognition>> chains;

	// A map from each recognition object to the list of other recognitions it can connect to
	protected HashMap<Recognition, ArrayList<Recognition>> possibleConnections;

	// A list of chains and a score to which degree the full hand "fit" in the crowded layout
	protected IdentityHashMap<List<Recognition>, Float> crowdedHandScores;

	// A list of chains and a score to which degree a subset of the hand "fit" in a hand / flop / turn / river spaced manner
	protected IdentityHashMap<List<Recognition>, Float> spacedHandScores;
	protected IdentityHashMap<List<Recognition>, Float> spacedBoardScores;

	public List<Recognition> hand = null;
	public List<Recognition> board = null;
	float bestScore = 0f;

	private static BoardSensifier instance;

	/**
	 * Omaha settings always get the OmahaSensifier instance; any other game value shares one
	 * lazily created BoardSensifier, so the choice is made again on every call.
	 */
	public static BoardSensifier getInstance() {
		if(Settings.getInstance().game.equals("omaha")) {
			return OmahaSensifier.getInstance();
		}
		else {
			if(instance == null) {
				instance = new BoardSensifier();
			}
			return instance;
		}
	}


	public void clear() {
		handString = "";
		boardString = "";
		hand = null;
		board = null;
		hasResults = false;
		boardScore = 0;
		handScore = 0;

		// A fresh tracker drops the learned hand and board areas, so the next frames are scored
		// with no location bias until areas are found again.
		sensibleLocationTracker = new SensibleLocationTracker();
	}


	public Rect getHandArea() {
		// The tracker is updated before it is read so the returned area reflects the latest state
		// rather than the last sensify call.
		sensibleLocationTracker.update();

		Pair<Rect, Float> handArea = sensibleLocationTracker.getHandArea();
		if (handArea == null) {
			return null;
		}
		else {
			return handArea.first;
		}
	}


	public Rect getBoardArea() {
		sensibleLocationTracker.update();

		Pair<Rect, Float> boardArea = sensibleLocationTracker.getBoardArea();
		if (boardArea == null) {
			return null;
		}
		else {
			return boardArea.first;
		}
	}


	/**
	 * Determine if two cards can be linked up in a chain.
	 * The logic to determine if two cards can be connected is that they are:
	 * 1. On roughly the same height in the image
	 * 2. The gap between them is no more than their combined widths
	 * 3. Is to the right of the previous card
	 * To break the current link the next card must break one of these rules
	 */
	protected boolean isPossibleConnection(Recognition first, Recognition second) {
		Rect firstLocation = first.getLocation();
		Rect other = second.getLocation();
		// Identity check keeps a card from linking to itself. Horizontal gap example: first spans
		// 0..100, other is 100 wide, so other.left may reach 300. The top/bottom tests require the
		// two boxes to overlap vertically.
		return first != second &&
				firstLocation.left <= other.left &&
				firstLocation.right <= other.right &&
				other.left - firstLocation.right <= firstLocation.width() + other.width() &&
				firstLocation.top <= other.bottom && other.top <= firstLocation.bottom;
	}


	/**
	 * Create a map containing the cards, and all the cards they can potentially link to
	 * @param detectedCards
	 */
	protected HashMap<Recognition, ArrayList<Recognition>> getPossibleConnections(List<Recognition> detectedCards) {
		// Every card gets an entry, even with an empty list, so the lookup in
		// recursePossibleConnections never returns null for a card passed to makeChains.
		HashMap<Recognition, ArrayList<Recognition>> dic = new HashMap<Recognition, ArrayList<Recognition>>();
		for (Recognition first : detectedCards) {
			ArrayList<Recognition> connections = new ArrayList<Recognition>();
			for (Recognition second : detectedCards) {
				if (isPossibleConnection(first, second)) {
					connections.add(second);
				}
			}
			dic.put(first, connections);
		}
		return dic;
	}


	/**
	 * Get a score describing how well a chain fits in a crowded hand layout, i.e. in a vertical row
	 * such as
	 * 
	 * ^
	 * |Az4c
	 * 
	 * @param chain
	 */
	protected float getCrowdedHandScore(List<Recognition> chain) {
		int chainLength = chain.size();
		float score = 0;

		// Only works for hands
		if (chainLength != HAND_SIZE) {
			return score;
		}

		//We need to calculate the most probable size of the card
		//Start by finding the average top, bottom, left and average card width

		float chainConfidenceSum = 0;
		int topSum = 0;
		int bottomSum = 0;
		boolean notFound = false;

		//The estimated middle card width, useful if we have missed a card
		int estimatedCardWidth = 0;
		Rect _lastLoc = null;

		// Find the average card "top" and average card "bottom"
		// NB doesn't take into account the rotation
		int index = 0;
		for (Recognition recognition : chain) {
			Rect location = recognition.getLocation();
			topSum += location.top;
			bottomSum += location.bottom;
			chainConfidenceSum += recognition.confidence;
			notFound = recognition.notFound;

			if (index > 0) {
				// Width is taken from a card's left edge to the midpoint between its right edge
				// and the next card's left edge, e.g. left 100, right 200, next left 140 gives
				// (200+140)/2 - 100 = 70.
				estimatedCardWidth += ((_lastLoc.right + location.left) / 2 - _lastLoc.left);
			}

			index++;
			_lastLoc = location;
		}

		int averageTopCardBeginning = topSum / chainLength;
		int averageTopCardEnding = bottomSum / chainLength;
		// chainLength equals HAND_SIZE here, so this divides by HAND_SIZE - 1; a HAND_SIZE of 1
		// would divide by zero.
		estimatedCardWidth /= (chainLength - 1);

		float averageConfidence = chainConfidenceSum / chainLength;

		int averageTopCardLeft = 0;
		for (index = 0; index < chainLength; index++) {
			// Shifting each left edge back by width times its index estimates where the first card
			// starts, so the average uses every card.
			averageTopCardLeft += chain.get(index).location.left - (estimatedCardWidth * index);
		}

		averageTopCardLeft /= chainLength;

		Rect estimatedLocation = new Rect(
				averageTopCardLeft,
				averageTopCardBeginning,
				averageTopCardLeft + estimatedCardWidth,
				averageTopCardEnding);
		//Then average out how wide a non-top card is, surely no more than 2 cards will be missed

		index = 0;
		// All cards but the last are scored here; the last one is handled separately with a wider
		// box.
		while (index < chainLength - 1) {
			Recognition recognition = chain.get(index);
			float locationScore = Common.IOU(estimatedLocation, recognition.getLocation());
			float confidenceScore = Common.IOU(recognition.confidence, averageConfidence);
			confidenceScore = (float) Math.sqrt(confidenceScore);
			score += Math.pow(locationScore, POSITION_IOU_POWER) * Math.pow(
					confidenceScore, SCORE_IOU_POWER) * recognition.confidence;
			estimatedLocation.left += estimatedCardWidth;
			estimatedLocation.right = estimatedLocation.left + estimatedCardWidth;
			index++;
		}

		//The top card gets a new place since it's likely that it is wider
		Recognition recognition = chain.get(chainLength - 1);
		// Example: estimated width 70 and a last card 100 wide give sqrt(140^2 + 100^2) ≈ 172,
		// truncated to 172.
		double newWidth = Math.sqrt(
				Math.pow(estimatedCardWidth * RIGHT_CROWDED_CARD_WIDTH, 2) + Math.pow(
						recognition.location.width(), 2));
		estimatedLocation.right = estimatedLocation.left + (int) newWidth;

		float iou = Common.IOU(estimatedLocation, recognition.getLocation());
		float confIou = Common.IOU(recognition.confidence, averageConfidence);
		score += iou * confIou * recognition.confidence;

		return score;
	}


	/**
	 * How evenly spaced is the chain of objects
	 * @param chain
	 */
	protected float getSpacedScore(List<Recognition> chain) {
		int chainLength = chain.size();

		float score = 0;
		// The lower bound is the smaller of hand and board size (2 with the defaults), so
		// chainLength - 1 below is never zero.
		if (chainLength < Math.min(HAND_SIZE, MIN_BOARD_SIZE) || chainLength > MAX_BOARD_SIZE) {
			return score;
		}

		float chainConfidenceSum = 0;
		int topSum = 0;
		int bottomSum = 0;
		int widthSum = 0;
		int estimatedCardSpacing = 0;
		Rect _lastLoc = null;
		boolean notFound = false;

		// Find the average top, bottom, and width of the cards, and how far the cards are from each other on average
		int index = 0;
		for (Recognition recognition : chain) {
			Rect location = recognition.getLocation();
			topSum += location.top;
			bottomSum += location.bottom;
			widthSum += location.width();
			chainConfidenceSum += recognition.confidence;
			notFound = recognition.notFound;

			if (index > 0) {
				// Spacing is the average left-to-left step, e.g. lefts 100, 180, 260 give 80;
				// averageTopCardLeft then comes out as 100.
				estimatedCardSpacing += location.left - _lastLoc.left;
			}

			index++;
			_lastLoc = location;
		}

		int averageTopCardBeginning = topSum / chainLength;
		int averageTopCardEnding = bottomSum / chainLength;
		int averageWidth = widthSum / chainLength;
		estimatedCardSpacing /= (chainLength - 1);

		float averageConfidence = chainConfidenceSum / chainLength;

		int averageTopCardLeft = 0;
		for (index = 0; index < chainLength; index++) {
			averageTopCardLeft += chain.get(index).location.left - (estimatedCardSpacing * index);
		}

		averageTopCardLeft /= chainLength;

		Rect estimatedLocation = new Rect(
				averageTopCardLeft,
				averageTopCardBeginning,
				averageTopCardLeft + averageWidth,
				averageTopCardEnding);

		// Score each card against its evenly spaced estimated location
		index = 0;
		while (index < chainLength) {
			Recognition recognition = chain.get(index);
			float locationScore = Common.IOU(estimatedLocation, recognition.getLocation());
			float confidenceScore = Common.IOU(recognition.confidence, averageConfidence);
			// With an IOU of 0.5, the 0.7 power gives about 0.62, so exponents below 1 soften
			// penalties for imperfect overlap.
			score += Math.pow(locationScore, POSITION_IOU_POWER) * Math.pow(
					confidenceScore, SCORE_IOU_POWER) * recognition.confidence;
			estimatedLocation.left += estimatedCardSpacing;
			estimatedLocation.right = estimatedLocation.left + averageWidth;
			index++;
		}

		return score;
	}


	/**
	 * Recursive function to find all possible combination paths based on the possible connections claculated previously
	 * @param currentPath
	 * @param rec
	 */
	protected void recursePossibleConnections(List<Recognition> currentPath, Recognition rec) {
		currentPath.add(rec);
		// A copy is stored because currentPath keeps being mutated as the recursion backtracks.
		if (currentPath.size() >= Math.min(MIN_BOARD_SIZE, HAND_SIZE) && currentPath.size() <= MAX_BOARD_SIZE) {
			ArrayList<Recognition> l = new ArrayList<Recognition>(currentPath);
			chains.add(l);
		}

		// Depth is capped at MAX_BOARD_SIZE, which bounds the otherwise combinatorial number of
		// chains.
		if (currentPath.size() < MAX_BOARD_SIZE) {
			List<Recognition> nextPossible = possibleConnections.get(rec);
			for (Recognition nextRec : nextPossible) {
				boolean contains = false;
				for (Recognition sofar : currentPath) {
					// Cards are compared by title, so two detections with the same title never
					// appear in one chain.
					if (sofar.title.equals(nextRec.title)) {
						contains = true;
						break;
					}
				}

				if (!contains) {
					recursePossibleConnections(currentPath, nextRec);
				}
			}
		}
		// Removing rec restores currentPath for the caller's next branch; the caller's loop relies
		// on this.
		currentPath.remove(rec);
	}


	/**
	 * Make all hand and boards from the filtered and recognized cards
	 * @param detectedCards
	 */
	protected void makeChains(List<Recognition> detectedCards) {
		hasResults = false;

		for (Recognition c : detectedCards) {
			c.makeSense = false;
		}

		possibleConnections = getPossibleConnections(detectedCards);

		chains = new ArrayList<List<Recognition>>();
		// Starting a path from every card means chains beginning at any card are enumerated, not
		// only from the leftmost one.
		for (Recognition rec : detectedCards) {
			List<Recognition> currentPath = new LinkedList<Recognition>();
			recursePossibleConnections(currentPath, rec);
		}
	}


	/**
	 * Score and inspect hands and boards made from the entire card list
	 */
	protected void calculateChains() {
		// Identity maps mean lookups only succeed with the exact list instances held in chains,
		// not with equal copies.
		crowdedHandScores = new IdentityHashMap<List<Recognition>, Float>();
		spacedHandScores = new IdentityHashMap<List<Recognition>, Float>();
		spacedBoardScores = new IdentityHashMap<List<Recognition>, Float>();

		for (List<Recognition> chain : chains) {
			int chainLength = chain.size();
			float crowdedHandScore = getCrowdedHandScore(chain);

			// "Normal" spread out scoring
			float spacedScore = getSpacedScore(chain);

			if (chainLength == HAND_SIZE) {
				// Hands must beat SCORE_QUELCH per card strictly, e.g. more than 1.2 for two
				// cards; boards below only need to reach 0.6 per card, e.g. 1.8 for three.
				if (crowdedHandScore > SCORE_QUELCH * HAND_SIZE) {
					crowdedHandScores.put(chain, crowdedHandScore);
				}

				if (spacedScore > SCORE_QUELCH * HAND_SIZE) {
					spacedHandScores.put(chain, spacedScore);
				}
			}

			if (chainLength >= MIN_BOARD_SIZE && chainLength <= MAX_BOARD_SIZE) {
				if (spacedScore >= SCORE_QUELCH * chainLength) {
					spacedBoardScores.put(chain, spacedScore);
				}
			}
		}
	}


	private boolean isAllowedOtherChain(List<Recognition> chain, List<Recognition> other) {
		// Check if they share the same card
		for (Recognition chainCard : chain) {
			for (Recognition otherCard : other) {
				// Shared cards are compared by reference, so two detections with equal titles are
				// still treated as different cards here.
				if (chainCard == otherCard) {
					return false;
				}
			}
		}

		int length = chain.size() + other.size();
		ArrayList<Recognition> cards = new ArrayList<Recognition>(length);
		cards.addAll(chain);
		cards.addAll(other);

		// Check if they are contained in one hand / flop / turn / river
		for (List<Recognition> testBoard : chains) {
			// Two chains are rejected if some single chain holds all their cards, since they would
			// then form one row rather than a separate hand and board.
			if (testBoard.size() < length) {
				continue;
			}

			boolean contains = true;
			for (Recognition testCard : cards) {
				if (!testBoard.contains(testCard)) {
					contains = false;
					break;
				}
			}

			if (contains) {
				return false;
			}
		}

		return true;
	}


	protected void setMakeSense(boolean makeSense, List<Recognition> chain) {
		for (Recognition recognition : chain) {
			recognition.makeSense = makeSense;
		}
	}


	public long getTimeSinceAreaDetection() {
		return sensibleLocationTracker.timeSinceUpdate();
	}


	/**
	 * Find the card combination that has the highest score
	 * @param inspectLocation
	 * @param sensibleLocationTracker
	 */
	protected void setBestHandAndBoardScore(boolean inspectLocation, SensibleLocationTracker sensibleLocationTracker) {
		handScore = 0f;
		boardScore = 0f;
		bestScore = 0f;

		Pair<Rect, Float> handArea = sensibleLocationTracker.getHandArea();
		Pair<Rect, Float> boardArea = sensibleLocationTracker.getBoardArea();

		for (List<Recognition> chain : chains) {

			Float spacedHandNullable = spacedHandScores.get(chain);
			Float crowdedHandNullable = crowdedHandScores.get(chain);

			// We have no potential final hand
			if (spacedHandNullable == null && crowdedHandNullable == null) {
				continue;
			}

			// At this point we will actually get a best hand candidate
			// Take the best one from _either scoring method
			float potentialHandScore = spacedHandNullable != null ? spacedHandNullable : 0f;
			potentialHandScore = crowdedHandNullable != null && crowdedHandNullable > potentialHandScore ? crowdedHandNullable : potentialHandScore;

			if (inspectLocation && handArea != null) {
				Rect union = Common.chainUnion(chain);
				if (Rect.intersects(union, handArea.first)) {
					potentialHandScore *= handArea.second;
				}
				else {
					// This is used as a threshold check later on
					potentialHandScore = -1;
				}
			}

			// Check if this is the best hand / flop / turn / river score
			if (potentialHandScore > bestScore) {
				hand = chain;
				board = null;

				bestScore = potentialHandScore;
				handScore = potentialHandScore;
				boardScore = 0f;
			}

			// Potentially set the score of a hand / flop / turn / river board we can see
			for (List<Recognition> potentialBoard : spacedBoardScores.keySet()) {
				// Board does not share any common card and fit in this hand / flop / turn / river
				if (!isAllowedOtherChain(chain, potentialBoard)) {
					continue;
				}
				Float spacedBoardFloat = spacedBoardScores.get(potentialBoard);
				if (spacedBoardFloat == null) {
					continue;
				}

				float potentialBoardScore = spacedBoardFloat.floatValue();
				if (inspectLocation && boardArea != null) {
					Rect union = Common.chainUnion(potentialBoard);
					if (Rect.intersects(union, boardArea.first)) {
						potentialBoardScore *= boardArea.second;
					}
					else {
						potentialBoardScore = -1;
					}
				}

				// A hand and board are judged by their summed score, so a pair can replace a
				// single hand that scored higher alone.
				float potentialCombinationScore = potentialBoardScore + potentialHandScore;
				// If the combination of p/f/t/r and board is the best hand we have seen
				if (potentialCombinationScore > bestScore) {
					hand = chain;
					board = potentialBoard;

					handScore = potentialHandScore;
					boardScore = potentialBoardScore;
					bestScore = potentialCombinationScore;
				}
			}
		}

		// Potentially set the score of a hand / flop / turn / river lacking a hand we can see
		for (List<Recognition> potentialBoard : spacedBoardScores.keySet()) {
			Float spacedBoardFloat = spacedBoardScores.get(potentialBoard);
			if (spacedBoardFloat == null) {
				continue;
			}

			float potentialBoardScore = spacedBoardFloat;
			if (inspectLocation && boardArea != null) {
				Rect union = Common.chainUnion(potentialBoard);
				if (Rect.intersects(union, boardArea.first)) {
					potentialBoardScore *= boardArea.second;
				}
				else {
					potentialBoardScore = -1;
				}
			}

			if (potentialBoardScore > bestScore) {
				hand = null;
				board = potentialBoard;
				bestScore = potentialBoardScore;
				handScore = 0f;
				boardScore = potentialBoardScore;
			}
		}
	}


	protected void setHandAndBoardCombination() {
		hand = null;
		board = null;
		bestScore = 0f;
		handScore = 0f;
		boardScore = 0f;

		sensibleLocationTracker.update();

		// Initiate first loop, don't inspect previous ROI knowledge
		setBestHandAndBoardScore(false, sensibleLocationTracker);
		// With no candidate at all, both areas are cleared in the tracker.
		if (hand == null && board == null) {
			sensibleLocationTracker.setHand(0f, null);
			sensibleLocationTracker.setBoard(0f, null);
		}
		else {
			// We have at least one solid hand / flop / turn / river candidate

			// Remove all conflicting p/f/t/r
			ArrayList<List<Recognition>> validHands = new ArrayList<List<Recognition>>(chains.size());

			for (List<Recognition> chain : chains) {
				// Check if the hand matches the current best hand
				if (hand != null && !isAllowedOtherChain(hand, chain)) {
					continue;
				}
				if (board != null && !isAllowedOtherChain(board, chain)) {
					continue;
				}

				validHands.add(chain);
			}
			// Update hand and board area based on other possible combinations
			if (hand != null) {
				// Starting at 1 keeps the ratio finite. Example: handScore 1.8 and one competing
				// hand scoring 1.3 give 1.8 / (1 + 1.3) ≈ 0.78.
				float totalHandScore = 1f;
				if (board != null) {
					// Boards can contain hands
					Float spacedHandNullable = spacedHandScores.get(board);
					Float crowdedHandNullable = crowdedHandScores.get(board);

					float potentialHandScore = spacedHandNullable != null ? spacedHandNullable : 0f;
					potentialHandScore = crowdedHandNullable != null && crowdedHandNullable > potentialHandScore ? crowdedHandNullable : potentialHandScore;

					totalHandScore += potentialHandScore;
				}
				else {
					// Potential board can contain the hand
					Float spacedBoardFloat = spacedBoardScores.get(hand);
					if (spacedBoardFloat != null) {
						totalHandScore += spacedBoardFloat;
					}
				}

				for (List<Recognition> c : validHands) {
					// Boards can contain hands
					Float spacedHandNullable = spacedHandScores.get(c);
					Float crowdedHandNullable = crowdedHandScores.get(c);

					float potentialHandScore = spacedHandNullable != null ? spacedHandNullable : 0f;
					potentialHandScore = crowdedHandNullable != null && crowdedHandNullable > potentialHandScore ? crowdedHandNullable : potentialHandScore;

					totalHandScore += potentialHandScore;
				}

				float scoreRatio = handScore / totalHandScore;
				Rect unionHandRect = Common.chainUnion(hand);
				sensibleLocationTracker.setHand(scoreRatio, unionHandRect);
			}
			else {
				sensibleLocationTracker.setHand(0f, null);
			}

			if (board != null) {
				float scoreRatio = 1f;
				if (hand != null) {
					Float spacedBoardFloat = spacedBoardScores.get(hand);
					if (spacedBoardFloat != null) {
						scoreRatio += spacedBoardScores.get(hand);
					}
				}
				else {
					// Boards can contain hands
					Float spacedHandNullable = spacedHandScores.get(board);
					Float crowdedHandNullable = crowdedHandScores.get(board);

					float potentialHandScore = spacedHandNullable != null ? spacedHandNullable : 0f;
					potentialHandScore = crowdedHandNullable != null && crowdedHandNullable > potentialHandScore ? crowdedHandNullable : potentialHandScore;

					scoreRatio += potentialHandScore;
				}

				for (List<Recognition> c : validHands) {
					Float boardNullable = spacedBoardScores.get(c);
					scoreRatio += boardNullable != null ? boardNullable.floatValue() : 0f;
				}

				Rect unionBoardRect = Common.chainUnion(board);
				scoreRatio = boardScore / scoreRatio;

				// The board rect is widened to where the missing cards would lie, e.g. three cards
				// spanning 300 give 100 each, and two missing cards add 200 to the right edge.
				float averageCardWidth = unionBoardRect.width() / board.size();
				int numberOfMissingCards = MAX_BOARD_SIZE - board.size();
				unionBoardRect.right = (int) (unionBoardRect.right + averageCardWidth * numberOfMissingCards);

				sensibleLocationTracker.setBoard(scoreRatio, unionBoardRect);
			}
			else {
				sensibleLocationTracker.setBoard(0f, null);
			}
		}

		// Try to find a better hand if we have the suspicion of where it is
		if (sensibleLocationTracker.getHandArea() != null || sensibleLocationTracker.getBoardArea() != null) {
			hand = null;
			board = null;
			bestScore = 0;
			setBestHandAndBoardScore(true, sensibleLocationTracker);
		}
	}


	public void sensify(List<Recognition> detectedCards) {
		// Only cards strictly above CARD_SCORE_QUELCH take part; all detected cards have makeSense
		// cleared first so only the chosen chains end up marked.
		Calendar.getInstance().getTimeInMillis();
		setMakeSense(false, detectedCards);

		ArrayList<Recognition> confidentCards = new ArrayList<Recognition>(detectedCards.size());
		for (Recognition c : detectedCards) {
			if (c.confidence > CARD_SCORE_QUELCH) {
				confidentCards.add(c);
			}
		}

		// The order matters: calculateChains reads chains from makeChains, and the combination
		// step reads the score maps from calculateChains.
		makeChains(confidentCards);
		calculateChains();
		setHandAndBoardCombination();

		if (hand == null && board == null) {
			hasResults = false;
		}
		else {
			hasResults = true;
		}

		if (hand != null) {
			handString = Common.chainString(hand);
			setMakeSense(true, hand);
		}
		else {
			handString = "";
		}

		if (board != null) {
			boardString = Common.chainString(board);
			setMakeSense(true, board);
		}
		else {
			boardString = "";
		}
	}


	/**
	 * Scores the new detections against the current areas and keeps them only if hand plus board
	 * score improves. Otherwise the previous hand, board and scores are put back, though chains
	 * and the score maps stay as rebuilt here. hasResults and the hand and board strings are not
	 * updated by this method.
	 */
	public boolean testSensify(List<Recognition> detectedCards) {
		float oldHandScore = handScore;
		float oldBoardScore = boardScore;

		List<Recognition> oldHand = hand;
		List<Recognition> oldBoard = board;

		setMakeSense(false, detectedCards);

		ArrayList<Recognition> confidentCards = new ArrayList<Recognition>(detectedCards.size());
		for (Recognition c : detectedCards) {
			if (c.confidence > CARD_SCORE_QUELCH) {
				confidentCards.add(c);
			}
		}

		makeChains(confidentCards);
		calculateChains();
		setBestHandAndBoardScore(true, sensibleLocationTracker);

		if (handScore + boardScore > oldHandScore + oldBoardScore) {
			setHandAndBoardCombination();

			if (hand != null) {
				setMakeSense(true, hand);
			}

			if (board != null) {
				setMakeSense(true, board);
			}

			return true;
		}
		else {
			handScore = oldHandScore;
			boardScore = oldBoardScore;
			hand = oldHand;
			board = oldBoard;
			return false;
		}
	}


	public SensibleLocationTracker getSensibleLocationTracker() {
		return sensibleLocationTracker;
	}
}
