/*
 * Represents one detected card: its title, confidence, pixel location, the zoom rectangle it was
 * found in, and its full score vector. From that vector it derives rank and suit totals and the
 * top two rank and suit indices. update merges a later sighting of the same card, keeping the
 * higher-confidence data, the widest margins and the smallest qualifying zoom. compareTo gives an
 * overlap-weighted distance between two sightings, and toCard turns the two-letter title into a
 * Card for PixelDetector.
 */
package se.obvevik.pokerequityhud;

import android.graphics.Rect;

import se.obvevik.pokerequityhud.poker.Card;

public class Recognition {
    //map indices of scores to card names
    public static final String RANK_LETTERS = "23456789TJQKA";
    public static final String SUITE_LETTERS = "HDSC";
    static final String RANKS = "23456789tjqka";
    static final String SUITES = "hcds";
    /**
     * Score layout: allScores[0] lies outside both ranges, ranks use indices 1 to 13 and suits 14
     * to 17, so the array needs at least 18 entries.
     */
    private static final int RANK_OFFSET = 1;
    private static final int SUITE_OFFSET = 14;

    /**
     * A unique identifier for what has been recognized. Specific to the class, not the instance of
     * the object.
     */
    public final String title;

    /**
     * Indices into allScores, recomputed by setFirstSecondHighest on construction and on every
     * update.
     */
    public int secondHighestRank;
    public int secondHighestSuite;
    public int highestSuite;
    public int highestRank;

    /**
     * Display color for card label or whatever.
     */
    public int color;

    /**
     * A sortable score for how good the recognition is relative to others. Higher should be better.
     */
    public Float confidence;
    /**
     * Status flags; update sets hasChanged false, verified true and notFound false, and the copy
     * constructor carries the last three over.
     */
    public boolean makeSense = false;
    public boolean hasChanged = false;
    public boolean verified = true;
    public boolean notFound = false;

    /**
     * Returns a copy, so changing the result leaves the stored rectangle alone.
     */
    public Rect getLocation() {
        return new Rect(location);
    }

    /**
     * Optional location within the source image for the location of the recognized object.
     */
    public Rect location;
    public Rect zoomLocation;
    public float scoreDeviation;

    public void setLocation(Rect loc) {
        location = loc;
    }

    // minimum width and/or height of rectangle where this card has been seen
    public int minZoomSide;
    /**
     * Held by reference, not copied, in both constructors and in update.
     */
    float[] allScores;
    public float totalRankScore;
    public float totalSuiteScore;
    public Rect firstSpotted;
    public int timesInspected; // tracking
    public long inspectTime;

    public int leftZoomMargin;
    public int topZoomMargin;
    public int rightZoomMargin;
    public int bottomZoomMargin;

    public Recognition(String title, Float confidence, float scoreDiff, Rect location, Rect zoomLocation, float[] scores) {
        this.title = title;
        this.confidence = confidence;
        this.scoreDeviation = scoreDiff;
        this.location = location;
        this.zoomLocation = zoomLocation;
        // Uses the larger side of the zoom rectangle, e.g. a 120 by 80 zoom gives 120.
        this.minZoomSide = Math.max(zoomLocation.width(), zoomLocation.height());
        this.color = getColor(title);
        this.allScores = scores;
        this.firstSpotted = zoomLocation;
        this.timesInspected = 1;
        // The totals are plain sums of the raw scores, used by compareTo to normalize each
        // distribution.
        for (int i = RANK_OFFSET; i < SUITE_OFFSET; i++) {
            totalRankScore += allScores[i];
        }
        for (int i = SUITE_OFFSET; i < SUITE_LETTERS.length() + SUITE_OFFSET; i++) {
            totalSuiteScore += allScores[i];
        }
        // Margins are the gaps from each card edge to the matching zoom edge; a card at left 50
        // inside a zoom starting at 30 gives leftZoomMargin 20.
        leftZoomMargin = this.location.left - this.zoomLocation.left;
        topZoomMargin = this.location.top - this.zoomLocation.top;
        rightZoomMargin = this.zoomLocation.right - this.location.right;
        bottomZoomMargin = this.zoomLocation.bottom - this.location.bottom;
        setFirstSecondHighest();
    }

    /**
     * Shares the other instance's rectangles and score array but resets timesInspected to 1 and
     * firstSpotted to the zoom rectangle; minZoomSide is recomputed, and makeSense and inspectTime
     * stay at their defaults.
     */
    public Recognition(Recognition rec) {
        this.title = rec.title;
        this.confidence = rec.confidence;
        this.scoreDeviation = rec.scoreDeviation;
        this.location = rec.location;
        this.zoomLocation = rec.zoomLocation;
        this.minZoomSide = Math.max(zoomLocation.width(), zoomLocation.height());
        this.color = getColor(title);
        this.allScores = rec.allScores;
        this.firstSpotted = zoomLocation;
        this.timesInspected = 1;
        this.hasChanged = rec.hasChanged;
        this.verified = rec.verified;
        this.notFound = rec.notFound;
        this.leftZoomMargin = rec.leftZoomMargin;
        this.topZoomMargin = rec.topZoomMargin;
        this.rightZoomMargin = rec.rightZoomMargin;
        this.bottomZoomMargin = rec.bottomZoomMargin;

        for (int i = RANK_OFFSET; i < SUITE_OFFSET; i++) {
            totalRankScore += allScores[i];
        }
        for (int i = SUITE_OFFSET; i < SUITE_LETTERS.length() + SUITE_OFFSET; i++) {
            totalSuiteScore += allScores[i];
        }
        setFirstSecondHighest();
    }

    public boolean getMakeSense() {
        return makeSense;
    }

    public void setMakeSense(boolean ms) {
        makeSense = ms;
    }

    public Card toCard() {
        // Title char 0 is the suit and char 1 the rank: "Hq" lowercases to "hq", giving rank 10
        // and suit 0; a letter missing from the string gives -1, and a title shorter than two
        // chars throws.
        int rank = RANKS.indexOf(title.toLowerCase().substring(1,2));
        int suite = SUITES.indexOf(title.toLowerCase().substring(0,1));
        return new Card(suite, rank);
    }

    /**
     * Finds the top and runner-up index in each range by linear scan; strict comparison keeps the
     * lowest index on ties. The runner-up starts at -1 and takes the first index other than the
     * top, so scores 0.1, 0.7, 0.7 at indices 1 to 3 with lower ones elsewhere give top 2 and
     * runner-up 3.
     */
    private void setFirstSecondHighest() {
        secondHighestRank = -1;
        secondHighestSuite = -1;
        highestRank = RANK_OFFSET;
        highestSuite = SUITE_OFFSET;
        for (int i = RANK_OFFSET + 1; i < SUITE_OFFSET; i++) {
            if (allScores[i] > allScores[highestRank]){
                highestRank = i;
            }
        }
        for (int i = SUITE_OFFSET + 1; i < allScores.length; i++) {
            if (allScores[i] > allScores[highestSuite]){
                highestSuite = i;
            }
        }
        for (int i = RANK_OFFSET; i < SUITE_OFFSET; i++) {
            if (i != highestRank && (secondHighestRank == -1 || allScores[i] > allScores[secondHighestRank])) {
                secondHighestRank = i;
            }
        }
        for (int i = SUITE_OFFSET; i < allScores.length; i++) {
            if (i != highestSuite && (secondHighestSuite == -1 || allScores[i] > allScores[secondHighestSuite])) {
                secondHighestSuite = i;
            }
        }
    }

    /**
     * Merges a newer sighting of the same card; both confidences must be non-null, since the
     * comparison unboxes them.
     */
    public void update(Recognition rec) {
        // minZoomSide only shrinks when the tighter zoom also contains both the old and the new
        // card location.
        if (rec.minZoomSide < minZoomSide && // has been zoomed in further
                rec.zoomLocation.contains(location) && rec.zoomLocation.contains(rec.location)) { // has been more centered
            minZoomSide = rec.minZoomSide;
        }
        // Equal confidence keeps the current data; only a strictly higher one replaces scores,
        // totals and rectangles together, so they stay consistent with each other.
        if (rec.confidence > confidence) {
            confidence = rec.confidence;
            scoreDeviation = rec.scoreDeviation;
            location = rec.location;
            allScores = rec.allScores;
            totalSuiteScore = rec.totalSuiteScore;
            totalRankScore = rec.totalRankScore;
            zoomLocation = rec.zoomLocation;
        }
        // Margins only grow, whichever sighting won.
        leftZoomMargin = Math.max(leftZoomMargin, rec.leftZoomMargin);
        topZoomMargin = Math.max(topZoomMargin, rec.topZoomMargin);
        rightZoomMargin = Math.max(rightZoomMargin, rec.rightZoomMargin);
        bottomZoomMargin = Math.max(bottomZoomMargin, rec.bottomZoomMargin);
        inspectTime = rec.inspectTime;
        hasChanged = false;
        verified = true;
        notFound = false;
        // Keeps whichever first-sighting rectangle has the larger area.
        if (rec.firstSpotted.width()*rec.firstSpotted.height() > firstSpotted.width()*firstSpotted.height()) {
            firstSpotted = rec.firstSpotted;
        }
        setFirstSecondHighest();
    }

    /**
     * Widens the margins to a given zoom rectangle without shrinking any of them.
     */
    public void updateMargins(Rect cardsZoomRect) {
        leftZoomMargin = Math.max(leftZoomMargin, location.left - cardsZoomRect.left);
        topZoomMargin = Math.max(topZoomMargin, location.top - cardsZoomRect.top);
        rightZoomMargin = Math.max(rightZoomMargin, cardsZoomRect.right - location.right);
        bottomZoomMargin = Math.max(bottomZoomMargin, cardsZoomRect.bottom - location.bottom);
    }

    public String getTitle() {
        return title;
    }

    public Float getConfidence() {
        return confidence;
    }

    public Rect getIntLocation() {
        return new Rect(location.left, location.top, location.right, location.bottom);
    }

    /**
     * Returns a error factor for how much two recognitions of the same card differ
     */
    public float compareTo(Recognition compare) {
        // The null and same-title cases return fixed values before any score math.
        if (compare == null)
            return 0.0f;
        if (title.equals(compare.title))
            return 1.0f;
        // Titles differ from here, and non-overlapping locations give 0. The result is the
        // Euclidean distance between the two normalized rank and suit distributions, divided by
        // the other's timesInspected and scaled by Common.IOU: a squared sum of 0.04 gives 0.2,
        // and with timesInspected 2 and IOU 0.5 the result is 0.05.
        float iou = Common.IOU(location, compare.location);
        if (iou == 0.0f)
            return 0.0f;
        double error = 0;
        for (int i = RANK_OFFSET; i < SUITE_OFFSET; i++) {
            // Dividing by the totals compares the shapes of the distributions rather than their
            // raw magnitudes.
            float diff = (allScores[i] / totalRankScore - compare.allScores[i] / compare.totalRankScore);
            error += (diff * diff);
        }
        for (int i = SUITE_OFFSET; i < SUITE_LETTERS.length() + SUITE_OFFSET; i++) {
            float diff = (allScores[i] / totalSuiteScore - compare.allScores[i] / compare.totalSuiteScore);
            error += (diff * diff);
        }
        float timesSeen = compare.timesInspected;
        return (float) (Math.sqrt(error) / timesSeen) * iou;
    }

    @Override
    public String toString() {
        String resultString = "";
        if (title != null) {
            resultString += title + " ";
        }

        if (confidence != null) {
            resultString += String.format("(%.1f%%) ", confidence * 100.0f);
        }

        if (location != null) {
            resultString += location + " ";
        }

        if (zoomLocation != null) {
            resultString += " zoomat " + zoomLocation;
        }

        resultString += " minZoomSide " + minZoomSide;

        if (hasChanged)
            resultString += " hasChanged";
        if (verified)
            resultString += " verified";
        if (notFound)
            resultString += " notFound";
        if (makeSense)
            resultString += " makeSense";
        resultString += " lM=" + leftZoomMargin +" tM=" + topZoomMargin +
                " rM=" + rightZoomMargin + " bM=" + bottomZoomMargin;
        resultString += " timesInspected=" + timesInspected;
        return resultString.trim();
    }

    /**
     * Picks a colour by the title's first letter after the exact "debug" check; an empty title
     * throws at charAt(0).
     */
    static int getColorWithoutAlpha(String title) {
        if (title.equals("debug"))
            return 0xffffff00;
        else if (title.charAt(0) == 'H')
            return 0xffff0000;
        else if (title.charAt(0) == 'D')
            return 0xff0000ff;
        else if (title.charAt(0) == 'S')
            return 0xff000000;
        else if (title.charAt(0) == 'C')
            return 0xff00ff00;
        else
            return 0xffffffff;
    }

    static int getColor(String title) {
        // Halves the alpha, so 'H' turns 0xffff0000 into 0x80ff0000 and unmatched titles become
        // translucent white.
        return getColorWithoutAlpha(title) & 0x80FFFFFF;
    }
}
