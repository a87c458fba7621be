/*
 * Turns incoming frames into card recognitions for the hand and board, and decides where to run
 * the object detector next. Each frame enters through receiveNewFrame. It copies the pixels into a
 * Bitmap, records changed grid cells in a BlobMap, marks affected recognitions as changed and
 * posts this Runnable to a background HandlerThread. run then tries a prioritized list of RunPost
 * tasks, lets at most one of them do work, and reposts itself for the earliest pending time. Each
 * task that does work ends in analyze, which runs the detector on one region and merges the
 * results into two MultiBoxTrackers. After such a pass, the verified tracker's recognitions are
 * fed to the BoardSensifier, and onFindings is posted when the hand or board changes.
 */
package se.obvevik.pokerequityhud;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.Type;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import se.obvevik.pokerequityhud.poker.BoardSensifier;

/**
 * receiveNewFrame, run, getInterestingRecognitions and stop are synchronized on this instance, so
 * a frame's bitmap copy and blob marking never interleave with a processing pass;
 * sensibleRecognitions is also locked on its own so the list handed out is a consistent copy.
 */
public class ChangeAnalyzer implements Runnable {
    /**
     * Shared with the tasks: its hand, board, detected areas and location tracker steer which
     * region is analyzed next, and sensify is fed from verifiedTracker.
     */
    final BoardSensifier sensifier;

    /**
     * Queried only through getRecognitions, with the whole bitmap and the area to analyze.
     */
    TFLiteObjectDetectionAPIModel detector;

    /**
     * onFindings is posted to this handler rather than run on the processing thread, whenever the
     * sensified hand or board differs after a pass.
     */
    Handler onFindingsHandler;
    Runnable onFindings;

    /**
     * tracker keeps the detector's raw results; verifiedTracker keeps the recognitions accepted as
     * hand and board, and only these are passed to sensify and exposed through
     * getInterestingRecognitions.
     */
    MultiBoxTracker tracker;
    MultiBoxTracker verifiedTracker;

    private LinkedList<Recognition> changedRecognitions;

    /**
     * Fractions for the pixel check in actionAreaRunPost.
     */
    final float STILL_BACKGROUND = 0.9f;
    final float NO_CARDS = 0.1f;

    private long lastAnyAreaCheck = -1;

    /**
     * Age in milliseconds after which the sensifier's detected areas count as stale, which makes
     * inspectAnyChanges add its extra square analyses.
     */
    final long PROBABLE_AREAS_OLD = 10000; // 10 s

    private List<RunPost> runPosts;

    /**
     * Passed to verifiedTracker in analyze for the verified recognitions inside the analyzed area
     * that the detector did not update.
     */
    final float CHANGE_DIMINISHING_COEFF = 0.95f;

    /**
     * Fraction of the image sides used for the overview sizes.
     */
    final static float OVERVIEW_SIDE_FRACTION = 0.5f;

    /**
     * Padding for each card-areas
     */
    final static float CARD_PADDING = 0.5f;

    /**
     * Percent of a card's size that its zoom margins must reach for the card
     * to be considered spotted completely.
     */
    final static int tooCloseTooBorderPercent = 10;

    /**
     * Milliseconds from a successful execute to the task's next due time; anyAreaCheck uses the
     * zero delay while the hand or board area is unknown.
     */
    final static int NOT_ENOUGH_ZOOMED_CHECK_DELAY = 1;
    final static int PROBABLE_AREAS_UNKNOWN_CHECK_DELAY = 0;
    final static int ANY_CARDS_CHANGE_DELAY = 2000;

    /**
     * anyAreaCheck waits 4 s once both areas are known; actionArea waits 300 ms, capped through
     * ACTION_AREA_TIME_BANK.
     */
    final static int ANY_AREA_CHECK_DELAY = 4000;
    final static int ACTION_AREA_CHECK_DELAY = 300;

    /**
     * The short delay applies to allSensibleCardsChanged when there is a board but no hand, or
     * when the board is full.
     */
    final static int SENSIBLE_CARDS_CHANGE_DELAY = 700;
    final static int ALL_SENSIBLE_CARDS_CHANGE_SHORT_DELAY = 500;
    final static int ALL_SENSIBLE_CARDS_CHANGE_DELAY = 2000;

    /**
     * Five board cards is a full board, so getExpectedActionArea expects nothing more.
     */
    final static int MAX_BOARD = 5;

    /**
     * Set by analyze when a tracker reports a change, and cleared by run after it acts on them;
     * trackerModified starts true so the first productive pass tests the tracker's contents.
     */
    private boolean verifiedTrackerModified = false;
    private boolean trackerModified = true;

    /**
     * Snapshot of verifiedTracker.getSensibleRecognitions, refreshed at the end of each productive
     * pass and copied out by getInterestingRecognitions.
     */
    private List<Recognition> sensibleRecognitions = new ArrayList<>();

    /**
     * Side in pixels of one BlobMap cell; pixel rects are converted to cell rects with
     * Common.divideRect before any BlobMap query.
     */
    int gridSize;

    private Bitmap image = null;
    private Bitmap drawingImage = null;

    /**
     * Counts of hand and board cards that are found (not notFound), recomputed by
     * setConsistentness after each productive pass.
     */
    int consistentHandCards = 0;
    int consistentBoardCards = 0;

    private Random random = new Random();

    /**
     * Derived from the frame size in receiveNewFrame; overviewGridSize, in grid cells, is the size
     * passed to getAllFittingBlobs by inspectAnyChanges.
     */
    int bigOverviewSize, overviewSize;
    int overviewGridSize;
    private BlobMap blobMap;

    RenderScript rs;
    /**
     * Rebuilt for each frame size; actionAreaRunPost uses it to test an area's pixels, and analyze
     * updates it with the cards found there.
     */
    PixelDetector pixelDetector;

    /**
     * All task work and rerunSensifierRunnable run through this handler's looper.
     */
    private HandlerThread processingThread;
    private Handler processingHandler;

    /**
     * The six scheduled tasks, tried by run in the order of their latestExecution.
     */
    RunPost notZoomedEnoughRunPost;
    RunPost actionAreaRunPost;
    RunPost sensibleCardsChangedRunPost;
    RunPost allSensibleCardsChangedRunPost;
    RunPost anyCardsChangeRunPost;
    RunPost anyAreaCheckRunPost;

    /**
     * Re-sensifies when the sensible location tracker reports a change, then reposts itself for
     * that tracker's next change time.
     */
    Runnable rerunSensifierRunnable;

    /**
     * Starts the processing thread and builds the tasks. Each task's execute returns true only
     * when it analyzed something, and run uses that to stop trying further tasks in the same pass.
     */
    public ChangeAnalyzer(final RenderScript rs,
                          TFLiteObjectDetectionAPIModel detector,
                   final BoardSensifier sensifier,
                   Handler onFindingsHandler,
                   Runnable onFindings,
                   int gridSize) {
        this.rs = rs;
        this.detector = detector;
        this.sensifier = sensifier;
        this.onFindingsHandler = onFindingsHandler;
        this.onFindings = onFindings;

        this.gridSize = gridSize;
        tracker = new MultiBoxTracker();
        verifiedTracker = new MultiBoxTracker();

        processingThread = new HandlerThread("SurfaceProcessor");
        processingThread.start();
        processingHandler = new Handler(processingThread.getLooper());

        runPosts = new ArrayList<>(5);

        notZoomedEnoughRunPost = new RunPost() {
            @Override
            boolean execute() {
                return inspectRecognitionsNotZoomedEnough();
            }

            @Override
            void setNextExecution() {
                nextExecution = Calendar.getInstance().getTimeInMillis() + delay;
            }
        };
        // It has a 1 ms delay and the lowest sort key, so this task is tried first on every pass
        // and keeps winning while any tracked card is not zoomed enough; the other tasks only do
        // work on passes where it finds nothing.
        notZoomedEnoughRunPost.delay = NOT_ENOUGH_ZOOMED_CHECK_DELAY;
        notZoomedEnoughRunPost.name = "notZoomedEnough";
        notZoomedEnoughRunPost.latestExecution = 0;

        runPosts.add(notZoomedEnoughRunPost);

        // Analyzes the area where the next cards are expected, but only when pixels there changed
        // and do not still look like bare background.
        actionAreaRunPost = new RunPost() {
            // Finish times of the last two analyses; the older one anchors the time bank in
            // setNextExecution.
            long lastExecutionFinished = 0;
            long previousExecutionFinished = 0;

            @Override
            boolean execute() {
                Pair<Rect, Integer> areaAndMaxRecognitions = getExpectedActionArea();
                if (areaAndMaxRecognitions == null) return false;
                Rect area = areaAndMaxRecognitions.first;
                int maxRecognitions = areaAndMaxRecognitions.second;

                // The area is converted to grid cells and is only analyzed when the BlobMap saw a
                // change there since analyze last cleared those cells.
                Rect gridRect = new Rect(area);
                Common.divideRect(gridRect, gridSize);
                if (blobMap.hasAreaChanged(gridRect.left, gridRect.top, gridRect.right, gridRect.bottom)) {
                    PixelDetector.MatchingData matchingData = pixelDetector.checkArea(area);
                    // Skips an area that still looks like background (over 90% background match)
                    // with almost no card pixels (under 10% card match).
                    if (matchingData.backgroundTotal > 0
                            && matchingData.backgroundMatch / (float) matchingData.backgroundTotal > STILL_BACKGROUND
                            && matchingData.cardTotal > 0
                            && matchingData.cardMatch / (float) matchingData.cardTotal < NO_CARDS) {
                        return false;
                    }
                    // Grows the area horizontally by half a card width per side, where a card
                    // width is the area width over the expected card count, and vertically by half
                    // its height; for example, a 300x140 area expecting 3 cards grows 50 px left
                    // and right and 70 px up and down, giving 400x280.
                    area.inset(
                            (int) (-area.width() * CARD_PADDING / maxRecognitions),
                            (int) (-area.height() * CARD_PADDING));
                    // The area is clamped to the image first, then Common.squarify adjusts it
                    // against the image size and MIN_ZOOM_SIZE before it is analyzed.
                    fitToScreen(area);
                    Common.squarify(area, image.getWidth(), image.getHeight(), MIN_ZOOM_SIZE);
                    analyze(area);
                    // The shift comes before the new time is recorded, so
                    // previousExecutionFinished always holds the finish of the execution before
                    // the latest one.
                    previousExecutionFinished = lastExecutionFinished;
                    lastExecutionFinished = Calendar.getInstance().getTimeInMillis();
                    return true;
                }
                return false;
            }

            @Override
            void setNextExecution() {
                // The task is due after the normal delay, but no later than 1800 ms after the
                // previous-but-one finish. For example, with that finish at 10000 and now at
                // 12000, min(12300, 11800) gives 11800, which is already past, so the task is due
                // at once. While previousExecutionFinished is still 0 the cap is 1800, so the task
                // is due again right after its first execution.
                nextExecution = Math.min(
                        Calendar.getInstance().getTimeInMillis() + delay,
                        delay + ACTION_AREA_TIME_BANK + previousExecutionFinished);
            }
        };
        actionAreaRunPost.delay = ACTION_AREA_CHECK_DELAY;
        actionAreaRunPost.name = "actionArea";
        actionAreaRunPost.latestExecution = 1;

        runPosts.add(actionAreaRunPost);

        sensibleCardsChangedRunPost = new RunPost() {
            @Override
            boolean execute() {
                // Collects found hand and board cards marked changed; returning false when there
                // are none lets run try the next task.
                ArrayList<Recognition> sensibleRecognitionsChanged
                        = new ArrayList<>(10);
                if (sensifier.hand != null) {
                    for (Recognition hand : sensifier.hand) {
                        if (hand.hasChanged && !hand.notFound) {
                            sensibleRecognitionsChanged.add(hand);
                        }
                    }
                }
                if (sensifier.board != null) {
                    for (Recognition board : sensifier.board) {
                        if (board.hasChanged && !board.notFound) {
                            sensibleRecognitionsChanged.add(board);
                        }
                    }
                }
                if (sensibleRecognitionsChanged.size() == 0) return false;

                // Zooms around the least recently inspected of them.
                inspectRecognitions(sensibleRecognitionsChanged);
                return true;
            }
        };
        sensibleCardsChangedRunPost.delay = SENSIBLE_CARDS_CHANGE_DELAY;
        sensibleCardsChangedRunPost.name = "sensibleCardsChanged";
        sensibleCardsChangedRunPost.latestExecution = 4;

        runPosts.add(sensibleCardsChangedRunPost);

        // Runs when all found sensible cards have changed
        allSensibleCardsChangedRunPost = new RunPost() {
            // Used instead of delay in setNextExecution when a board exists without a hand, or
            // when the board is full.
            int shortDelay = ALL_SENSIBLE_CARDS_CHANGE_SHORT_DELAY;
            @Override
            boolean execute() {
                // Includes cards marked notFound; the check below skips them, but they stay in the
                // first inspection pass.
                List<Recognition> all = new LinkedList<>();
                if (sensifier.hand != null) {
                    all.addAll(sensifier.hand);
                }
                if (sensifier.board != null) {
                    all.addAll(sensifier.board);
                }
                List<Recognition> sensible = new LinkedList<>();
                // Any found card that is still unchanged cancels the task, so it only proceeds
                // when every found card has changed.
                for (Recognition recognition : all) {
                    if (recognition.notFound) {
                        continue;
                    }
                    if (!recognition.hasChanged) {
                        return false;
                    } else {
                        sensible.add(recognition);
                    }
                }
                if (sensible.size() == 0) return false;

                // Keep inspecting until enough cards are unchanged.
                int handUnchanged = 0;
                int boardUnchanged = 0;
                // The counters are not reset between passes, so a card that stays unchanged over
                // several passes counts each time. Each pass analyzes one area around the smallest
                // card and drops cards that are now notFound. The loop ends when the list empties,
                // or when one board count, or with no board one hand count, or two hand counts are
                // unchanged.
                while (all.size() > 0) {
                    inspectRecognitionsBriefly(all);
                    for (Iterator<Recognition> iterator = all.iterator(); iterator.hasNext();) {
                        Recognition next = iterator.next();
                        if (next.notFound) {
                            iterator.remove();
                            continue;
                        }
                        if (!next.hasChanged) {
                            if (sensifier.hand != null && sensifier.hand.contains(next)) {
                                ++handUnchanged;
                            } else {
                                ++boardUnchanged;
                            }
                            if (boardUnchanged > 0
                                    || (sensifier.board == null && handUnchanged > 0)
                                    || handUnchanged > 1) {
                                return true;
                            }
                        }
                    }
                }

                // Reached only when every card has become notFound.
                return true;
            }

            @Override
            void setNextExecution() {
                // && binds tighter than ||, so the short delay applies when there is a board but
                // no hand, or when the board holds MAX_BOARD cards.
                if (sensifier.hand == null && sensifier.board != null
                        || (sensifier.board != null
                        && sensifier.board.size() == MAX_BOARD)) {
                    nextExecution = Calendar.getInstance().getTimeInMillis() + shortDelay;
                    return;
                }
                nextExecution = Calendar.getInstance().getTimeInMillis() + delay;
            }
        };
        allSensibleCardsChangedRunPost.delay = ALL_SENSIBLE_CARDS_CHANGE_DELAY;
        allSensibleCardsChangedRunPost.name = "allSensibleCardsChanged";
        allSensibleCardsChangedRunPost.latestExecution = 2;

        runPosts.add(allSensibleCardsChangedRunPost);

        anyCardsChangeRunPost = new RunPost() {
            @Override
            boolean execute() {
                // Covers every tracked recognition marked changed, not only hand and board cards;
                // run also calls this execute in a loop until it returns false.
                LinkedList<Recognition> changedRecognitions = new LinkedList<>();
                for (Recognition recognition : tracker.getRecognitions()) {
                    if (recognition.hasChanged) {
                        changedRecognitions.add(recognition);
                    }
                }
                if (changedRecognitions.size() == 0) return false;

                inspectRecognitions(changedRecognitions);
                return true;
            }
        };
        anyCardsChangeRunPost.delay = ANY_CARDS_CHANGE_DELAY;
        anyCardsChangeRunPost.name = "anyCardsChange";
        anyCardsChangeRunPost.latestExecution = 4;
        runPosts.add(anyCardsChangeRunPost);

        anyAreaCheckRunPost = new RunPost() {
            @Override
            void setNextExecution() {
                // While the hand or board area is unknown, the task is due again immediately, so
                // remaining changed blobs keep being scanned.
                if (sensifier.getHandArea() == null
                || sensifier.getBoardArea() == null) {
                    nextExecution = Calendar.getInstance().getTimeInMillis() + PROBABLE_AREAS_UNKNOWN_CHECK_DELAY;
                    return;
                }
                nextExecution = Calendar.getInstance().getTimeInMillis() + ANY_AREA_CHECK_DELAY;
            }

            @Override
            boolean execute() {
                 // Returns false when the BlobMap has no blob left.
                 return inspectAnyChanges();
            }
        };
        anyAreaCheckRunPost.delay = ANY_AREA_CHECK_DELAY;
        anyAreaCheckRunPost.name = "anyAreaCheck";
        anyAreaCheckRunPost.latestExecution = 5;
        runPosts.add(anyAreaCheckRunPost);

        // Sorts by latestExecution. Collections.sort is stable, so the two tasks sharing key 4
        // keep insertion order, giving notZoomedEnough, actionArea, allSensibleCardsChanged,
        // sensibleCardsChanged, anyCardsChange, anyAreaCheck.
        Collections.sort(runPosts);

        rerunSensifierRunnable = new Runnable() {
            @Override
            public void run() {
                // Re-sensifies the verified recognitions and notifies only when the hand or board
                // string actually changed.
                if (sensifier.getSensibleLocationTracker().hasChanged()) {
                    String boardString = sensifier.boardString;
                    String handString = sensifier.handString;
                    List<Recognition> verifiedRecognitions = verifiedTracker.getRecognitions();
                    sensifier.sensify(verifiedRecognitions);

                    if (!handString.equals(sensifier.handString)
                    || !boardString.equals(sensifier.boardString)) {
                        onFindingsHandler.post(onFindings);
                    }
                }

                // A change time of -1 means nothing is pending. Otherwise the runnable is reposted
                // for that moment, and a time already past gives a non-positive delay that the
                // Handler runs without waiting; removeCallbacks first keeps only one pending copy.
                long changeTime = sensifier.getSensibleLocationTracker().getChangeTime();
                if (changeTime != -1) {
                    long newDelay = changeTime
                            - Calendar.getInstance().getTimeInMillis();
                    processingHandler.removeCallbacks(this);
                    processingHandler.postDelayed(this, newDelay);
                }
            }
        };
    }

    /**
     * Called per frame with the detector's new recognitions, the recognitions the caller currently
     * tracks and the rects reported as changed; it only updates state and schedules run 1 ms
     * later.
     */
    public synchronized void receiveNewFrame(Allocation image, List<Recognition> recognitions, List<Recognition> currentlyTracked, List<Rect> changedAreas) {
        Type inputType = image.getType();
        // The bitmaps, BlobMap, overview sizes and PixelDetector all depend on the frame size, so
        // they are rebuilt when it changes or after stop cleared image; the old bitmaps are
        // recycled first.
        if (this.image == null
                || this.image.getWidth() != inputType.getX()
                || this.image.getHeight() != inputType.getY()) {
            if (this.image != null) {
                this.image.recycle();
            }
            if (drawingImage != null) {
                drawingImage.recycle();
            }
            this.image = Bitmap.createBitmap(inputType.getX(), inputType.getY(),
                    Bitmap.Config.ARGB_8888);
            drawingImage = Bitmap.createBitmap(inputType.getX(), inputType.getY(),
                    Bitmap.Config.ARGB_8888);
            // Rounded up, so a change in the last partial column or row has a cell.
            blobMap = new BlobMap((inputType.getX() + gridSize - 1) / gridSize,
                    (inputType.getY() + gridSize - 1) / gridSize);
            // For example, a 1080x1920 frame with gridSize 32 gives overviewSize 540,
            // bigOverviewSize 960 and overviewGridSize (int)(540/32.0) = 16 cells.
            overviewGridSize = (int) (Math.ceil(
                    Math.min(inputType.getX(), inputType.getY()) * OVERVIEW_SIDE_FRACTION
            ) / gridSize);
            overviewSize = (int) Math.ceil(
                    Math.min(inputType.getX(), inputType.getY()) * OVERVIEW_SIDE_FRACTION);
            bigOverviewSize = (int) Math.ceil(
                    Math.max(inputType.getX(), inputType.getY()) * OVERVIEW_SIDE_FRACTION);
            // Built from the incoming Allocation parameter, which shadows the image field here.
            pixelDetector = new PixelDetector(rs, image);
        }
        // Copied on every frame, so analyze always runs the detector on the newest pixels.
        image.copyTo(this.image);
        List<Point> changedPoints = new ArrayList<>(changedAreas.size());
        for (Rect changedArea : changedAreas) {
            // Only each rect's top-left corner marks a cell; for example, left 100 and top 70 with
            // gridSize 32 mark cell (3, 2).
            int xPoint = changedArea.left / gridSize;
            int yPoint = changedArea.top / gridSize;
            changedPoints.add(new Point(xPoint, yPoint));
        }
        blobMap.addPoints(changedPoints);
        synchronized (sensibleRecognitions) {
            // Fresh detections start as changed and unverified, so the change-driven tasks will
            // zoom in on them.
            for (Recognition recognition : recognitions) {
                recognition.hasChanged = true;
                recognition.verified = false;
            }
            List<Recognition> all = verifiedTracker.getRecognitions();
            all.addAll(tracker.getRecognitions());

            // Mark recognitions lying in changed areas as changed.
            for (Recognition recognition : all) {
                Rect gridRect = new Rect(recognition.location);
                Common.divideRect(gridRect, gridSize);
                if (!recognition.hasChanged
                        && blobMap.hasAreaChanged(gridRect.left, gridRect.top,
                                                gridRect.right, gridRect.bottom)) {
                    // A recognition whose exact location the caller still tracks as unchanged is
                    // left alone, even though its cells changed.
                    boolean alreadyChanged = false;
                    for (Recognition anotherApparentlyChangedRecognition : currentlyTracked) {
                        if (recognition.location.equals(anotherApparentlyChangedRecognition.location)
                                && !anotherApparentlyChangedRecognition.hasChanged) {
                            alreadyChanged = true;
                            break;
                        }
                    }
                    if (!alreadyChanged) {
                        recognition.hasChanged = true;
                        recognition.verified = false;
                    }
                }
            }
        }
        // run starts by removing pending posts of itself, so frames that arrive faster than
        // processing collapse into one pending pass.
        processingHandler.postDelayed(this, 1);
    }

    /**
     * True only when a hand exists and every found hand card is marked changed; a hand whose cards
     * are all notFound also gives true, and no hand gives false.
     */
    boolean hasHandChanged() {
        if (sensifier.hand != null) {
            for (Recognition recognition : sensifier.hand) {
                if (!recognition.hasChanged && !recognition.notFound) return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Same rule as hasHandChanged, applied to the board.
     */
    boolean hasBoardChanged() {
        if (sensifier.board != null) {
            for (Recognition recognition : sensifier.board) {
                if (!recognition.hasChanged && !recognition.notFound) return false;
            }
            return true;
        }
        return false;
    }

    void setConsistentness() {

        consistentHandCards = 0;
        consistentBoardCards = 0;

        if (sensifier.board != null) {
            for (Recognition recognition : sensifier.board) {
                if (!recognition.notFound) consistentBoardCards++;
            }
        }
        if (sensifier.hand != null) {
            for (Recognition recognition : sensifier.hand) {
                if (!recognition.notFound) {
                    consistentHandCards++;
                }
            }
        }
    }

    /**
     * Extra milliseconds allowed after the previous-but-one action-area analysis; see
     * actionAreaRunPost.setNextExecution.
     */
    final static int ACTION_AREA_TIME_BANK = 1500;

    /**
     * Predicts where the next cards should appear and how many. It returns the hand area before
     * any hand or board is sensified, the left three fifths of the board area while no board
     * exists, and one slot right of the existing board when it holds 3 or 4 cards. Otherwise it
     * returns null, including for board sizes 1, 2 and 5.
     */
    Pair<Rect, Integer> getExpectedActionArea() {
        Rect handRect = sensifier.getHandArea();
        Rect boardRect = sensifier.getBoardArea();

        if (handRect != null
                && sensifier.hand == null && sensifier.board == null) {
            Rect area = new Rect(handRect);
            int maxRecognitions = Settings.getInstance().handSize();

            return new Pair<>(area, maxRecognitions);
        } else if (boardRect != null) {
            // For example, a 500 px wide board area gives 100 px slots, so the first three cover
            // left to left+300.
            float pieceWidth = boardRect.width() / 5f;
            if (sensifier.board == null) {
                Rect area = new Rect(
                        boardRect.left,
                        boardRect.top,
                        (int) (boardRect.left + pieceWidth * 3),
                        boardRect.bottom
                );
                return new Pair<>(area, 3);
            } else if (sensifier.board.size() == MAX_BOARD) {
                // Probably no more cards to be expected
                return null;
            } else if (sensifier.board.size() == 3
                    || sensifier.board.size() == 4) {
                // The union of the current board cards ends where the next slot begins; the new
                // area is one slot width to its right.
                Rect union = Common.chainUnion(sensifier.board);

                Rect area = new Rect(union.right, union.top,
                        (int) (union.right + pieceWidth), union.bottom);

                return new Pair<>(area, 1);
            }
        }
        return null;
    }

    /**
     * Card-to-area length fractions: 0.60 is the fill isEnoughZoomed needs, 0.30 sizes
     * inspectRecognitions' areas, and 0.18 is the least fill shouldBeSpotted accepts.
     */
    final static float maxZoomLengthFraction = 0.60f;
    final static float zoomedEnoughLengthFraction = 0.30f;
    final static float shouldBeSpottedLengthFraction = 0.18f;

    /**
     * Checks if the recognized card is large enough compared to the checked
     * area length, or if the area is too small to zoom further.
     */
    private boolean shouldBeSpotted(Recognition recognition, Rect area) {
        // For example, a 60x90 card in a 400x400 area gives max(0.15, 0.225) = 0.225, which is at
        // least 0.18, so it counts; any area whose longer side is under 390 px (1.3 x 300) also
        // counts.
        float maxFraction = Math.max(
                recognition.location.width() / (float) area.width(),
                recognition.location.height() / (float) area.height());
        float zoomLevel = Math.max(area.width(), area.height()) / (float) MIN_ZOOM_SIZE;
        return maxFraction >= shouldBeSpottedLengthFraction  /* min percentage of square length. */
                || zoomLevel < 1.3f; /* Should not try to zoom further */
    }

    /**
     * Area side at which the card fills 30% of it; for example, a 90 px card gives 300.
     */
    private int getGoodZoomSize(Rect recognitionLocation) {
        float maxLength = Math.max(recognitionLocation.width(), recognitionLocation.height());
        return (int) (maxLength / zoomedEnoughLengthFraction);
    }

    /**
     * Area side at which the card fills 18% of it; for example, a 90 px card gives 500, the
     * largest area in which shouldBeSpotted still accepts it by size.
     */
    private int getLargestZoomSize(Rect recognitionLocation) {
        float maxLength = Math.max(recognitionLocation.width(), recognitionLocation.height());
        return (int) (maxLength / shouldBeSpottedLengthFraction);
    }

    /**
     * True when the recognition fits within its good zoom size or the area side
     * is at most MIN_ENOUGH_ZOOM_SIZE.
     */
    private boolean getsZoomedEnough(Rect recognitionLocation, Rect area) {
        final int goodZoomSize = getGoodZoomSize(recognitionLocation);

        int maxSide = Math.max(area.width(), area.height());
        return Math.max(recognitionLocation.width(), recognitionLocation.height()) <= goodZoomSize
                || maxSide <= MIN_ENOUGH_ZOOM_SIZE;
    }

    private boolean isEnoughZoomed(Recognition recognition) {

        // A confidence at or above GOOD_ENOUGH_SCORE is enough on its own.
        if (recognition.confidence >= GOOD_ENOUGH_SCORE) {
            return true;
        }

        // A side fails when its zoom margin is under the border, unless the card itself lies
        // within that distance of the image edge. For example, a 60 px wide card needs
        // leftZoomMargin of at least 6 unless its left is at most 6.
        int leftBorder = (recognition.location.width() * tooCloseTooBorderPercent) / 100;
        int topBorder = (recognition.location.height() * tooCloseTooBorderPercent) / 100;

        if (recognition.leftZoomMargin < leftBorder && recognition.location.left > leftBorder) {
            return false;
        }
        if (recognition.topZoomMargin < topBorder && recognition.location.top > topBorder) {
            return false;
        }
        if (recognition.rightZoomMargin < leftBorder && image.getWidth() - recognition.location.right > leftBorder) {
            return false;
        }
        if (recognition.bottomZoomMargin < topBorder && image.getHeight() - recognition.location.bottom > topBorder) {
            return false;
        }

        // When the smallest area that contained the card is over 350 px, the card must fill 60% of
        // it; for example, 90 px in 400 gives 0.225, which is not enough.
        if (recognition.minZoomSide > MIN_ENOUGH_ZOOM_SIZE) {
            return (float) Math.max(recognition.location.width(), recognition.location.height())
                    / (float) recognition.minZoomSide
                >= maxZoomLengthFraction;
        }
        return true;
    }

    /**
     * Only tracker recognitions are tested; verified ones are never returned.
     */
    private List<Recognition> getNotEnoughZoomedRecognitions() {
        List<Recognition> zoomableRecognitions = tracker.getRecognitions();
        List<Recognition> notEnoughZoomedRecognitions = new ArrayList<>(zoomableRecognitions.size());
        for (Recognition zoomable : zoomableRecognitions) {
            if (!isEnoughZoomed(zoomable)) {
                notEnoughZoomedRecognitions.add(zoomable);
            }
        }
        return notEnoughZoomedRecognitions;
    }

    List<Recognition> getRecognitions(Rect overviewRect) {
        return detector.recognize(image, overviewRect);
    }

    /**
     * Clamps in place to the image bounds; a rect lying fully outside becomes empty or inverted
     * rather than being moved.
     */
    private void fitToScreen(Rect rect) {
        rect.left = Math.max(0, rect.left);
        rect.right = Math.min(image.getWidth(), rect.right);
        rect.top = Math.max(0, rect.top);
        rect.bottom = Math.min(image.getHeight(), rect.bottom);
    }

    final static int MAX_TIMES_INSPECTED = 7;

    /**
     * Confidence at or above GOOD_ENOUGH_SCORE counts as zoomed enough; MAX_SCORE seeds the
     * lowest-confidence search in inspectRecognitionsNotZoomedEnough.
     */
    final static float GOOD_ENOUGH_SCORE = 1.75f;
    final static float MAX_SCORE = 2f;
    final static float MIN_TRUSTABLE_CONFIDENCE_FACTOR = 25f;

    /**
     * Runs the detector on rect and reconciles both trackers with its results. The order matters:
     * cards already inside rect get their inspection stats and margins updated first, then the
     * detector output is merged. Finally the BlobMap cells under rect are cleared, so their
     * changes count as handled, and the PixelDetector learns the tracker cards now inside.
     */
    private void analyze(Rect rect) {
        int maxSide = Math.max(rect.width(), rect.height());

        // Only recognitions lying fully inside rect count as inspected; inspectTime decides which
        // card inspectRecognitions picks next.
        List<Recognition> trackedRecognitions = recognitionsWithinArea(rect, tracker.getRecognitions());
        long now = Calendar.getInstance().getTimeInMillis();
        for (Recognition recognition : trackedRecognitions) {
            ++recognition.timesInspected;
            recognition.inspectTime = now;
        }

        List<Recognition> toUpdate = new ArrayList<>(trackedRecognitions.size());

        // Only cards large enough in this area get new margins, and only those marked changed are
        // handed to the tracker for updating.
        for (Recognition recognition : trackedRecognitions) {
            if (shouldBeSpotted(recognition, rect)) {
                recognition.updateMargins(rect);
                if (recognition.hasChanged) {
                    toUpdate.add(recognition);
                }
            }
            // minZoomSide keeps the smallest area side that has contained the card, which
            // isEnoughZoomed and inspectRecognitionsNotZoomedEnough rely on.
            if (recognition.minZoomSide > maxSide) {
                recognition.minZoomSide = maxSide;
            }
        }

        List<Recognition> trustableRecognitions = recognitionsWithinArea(rect, verifiedTracker.getRecognitions());
        for (Recognition recognition : trustableRecognitions) {
            ++recognition.timesInspected;
            recognition.inspectTime = now;
        }
        List<Recognition> trustableToUpdate = new ArrayList<>(trustableRecognitions.size());
        for (Recognition recognition : trustableRecognitions) {
            if (shouldBeSpotted(recognition, rect)) {
                recognition.updateMargins(rect);
                if (recognition.hasChanged) {
                    // Verified cards lose their changed flag here, before the merge, unlike
                    // tracker cards.
                    recognition.hasChanged = false;
                    trustableToUpdate.add(recognition);
                }
            }
            if (recognition.minZoomSide > maxSide) {
                recognition.minZoomSide = maxSide;
            }
        }

        List<Recognition> recognitions = getRecognitions(rect);
        // To make sure recognitions are within the image
        for (Recognition recognition : recognitions) {
            fitToScreen(recognition.location);
        }

        // Each tracker's return value only raises the modified flag; run resets the flags after
        // handling them.
        if (tracker.processResultsAndRemoveNotUpdated(recognitions, toUpdate)) {
            trackerModified = true;
        }
        if (verifiedTracker.processResultsAndDiminishNotUpdated(recognitions, trustableToUpdate, CHANGE_DIMINISHING_COEFF)) {
            verifiedTrackerModified = true;
        }
        Rect gridRect = new Rect(rect);
        Common.divideRect(gridRect, gridSize);
        blobMap.clearArea(gridRect);

        List<Recognition> allFromThisArea = new LinkedList<>();
        for (Recognition recognition : tracker.getRecognitions()) {
            if (rect.contains(recognition.getLocation())) {
                allFromThisArea.add(recognition);
            }
        }
        pixelDetector.updateLayers(rect, allFromThisArea);
    }

    /**
     * contains requires the whole location inside area, so a card straddling the edge is left out.
     */
    List<Recognition> recognitionsWithinArea(Rect area, List<Recognition> recognitions) {
        List<Recognition> filtered = new LinkedList<>();
        for (Recognition recognition : recognitions) {
            if (area.contains(recognition.location)) {
                filtered.add(recognition);
            }
        }
        return filtered;
    }
    /**
     * Analyses the area around a random changed blob of the blob map.
     * @return false if there was no blob to inspect
     */
    boolean inspectAnyChanges() {

        Integer blobToInspect = blobMap.getRandomBlobId();
        if (blobToInspect == null) {
            return false;
        }

        // The seed blob is combined with fitting blobs within overviewGridSize cells; the result
        // is an inclusive cell rect.
        Pair<Rect, List<Integer>> bounding = blobMap.getAllFittingBlobs(
                blobToInspect, overviewGridSize);

        Rect rect = bounding.first;
        List<Integer> blobs = bounding.second;

        // Inclusive cell bounds become exclusive pixel bounds before sizing.
        Common.multiplyRectInclusiveToExclusive(rect, gridSize);
        Common.squarify(rect, image.getWidth(), image.getHeight(), MIN_ZOOM_SIZE);
        analyze(rect);

        float aspectRatio = rect.width() / (float)rect.height();
        /*
        When the areas are unknown or old and the analysed rect is far from
        square, analyse a top left and a bottom right square again.
         */
        if (sensifier.getBoardArea() == null
        || sensifier.getHandArea() == null
        || sensifier.getTimeSinceAreaDetection() > PROBABLE_AREAS_OLD) {
            // 0.625 is 1/1.6, so both orientations use the same limit. For example, an 800x400
            // rect (ratio 2) is followed by 400x400 squares at its top-left and bottom-right
            // corners.
            if (aspectRatio > 1.6 || aspectRatio < 0.625) {
                Rect[] specialRects = new Rect[2];
                int smallest = Math.min(rect.width(), rect.height());
                specialRects[0] = new Rect(rect.left, rect.top, rect.left + smallest, rect.top + smallest);
                specialRects[1] = new Rect(rect.right - smallest,
                        rect.bottom - smallest, rect.right, rect.bottom);

                for (int c = 0; c < 2; ++c) {
                    Rect specialRect = specialRects[c];
                    analyze(specialRect);
                }
            }
        }
        return true;
    }

    /**
     * Grows rect with the recognitions that keep it smaller than maxSide.
     * @param maxSide the combined rect stays below this width and height
     * @return the combined rect and the recognitions added to it
     */
    Pair<Rect, List<Recognition>> getInVicinity(List<Recognition> recognitions, Rect rect, int maxSide) {
        // Greedy in list order: each candidate is kept only if the running union stays strictly
        // under maxSide in both dimensions, and a rejected one is not retried after later growth.
        // If rect is already maxSide or larger, nothing is added.
        List<Recognition> vicinity = new LinkedList<>();
        Rect combined = new Rect(rect);
        Rect test = new Rect();
        for (Recognition checkingRecognition : recognitions) {
            test.set(combined);
            test.union(checkingRecognition.location);
            if (test.width() < maxSide && test.height() < maxSide) {
                combined.set(test);
                vicinity.add(checkingRecognition);
            }
        }
        return new Pair<>(combined,
                vicinity);
    }

    void inspectRecognitions(List<Recognition> recognitions) {
        // Needs a non-empty list. It starts from the least recently inspected card (the first one
        // on ties) and sizes the area so that card fills about 30%, with at least MIN_ZOOM_SIZE;
        // for example, a 120 px card gives 400. It then packs in as many of the given cards, then
        // of the not-enough-zoomed tracker cards, as fit.
        int oldest = 0;
        Recognition oldestRecognition = recognitions.get(oldest);
        for (Recognition recognition : recognitions) {
            if (recognition.inspectTime < oldestRecognition.inspectTime) {
                oldestRecognition = recognition;
            }
        }

        int maxSide = Math.max(MIN_ZOOM_SIZE, getGoodZoomSize(oldestRecognition.location));
        Pair<Rect, List<Recognition>> pair = getInVicinity(recognitions,
                oldestRecognition.location, maxSide);

        List<Recognition> allInterestingInVicinity = getNotEnoughZoomedRecognitions();
        pair = getInVicinity(allInterestingInVicinity, pair.first, maxSide);

        Rect rect = pair.first;
        fitToScreen(rect);

        Common.squarify(rect, image.getWidth(), image.getHeight(), maxSide);
        analyze(rect);
    }
    /**
     * Same as inspectRecognitions - but sized by getLargestZoomSize
     */
    void inspectRecognitionsBriefly(List<Recognition> recognitions) {
        // Find the smallest recognition.
        Iterator<Recognition> recognitionIterator = recognitions.iterator();
        // Needs a non-empty list. The smallest largest-zoom size belongs to the smallest card, so
        // the area is the widest in which that card still counts as spotted; for example, a 90 px
        // card gives 500, and a 45 px card gives 250, raised to 300.
        Recognition smallestRecognition = recognitionIterator.next();
        int smallestSize = getLargestZoomSize(smallestRecognition.location);

        while (recognitionIterator.hasNext()) {
            Recognition next = recognitionIterator.next();
            int nextSize = getLargestZoomSize(next.location);

            if (nextSize < smallestSize) {
                smallestRecognition = next;
                smallestSize = nextSize;
            }
        }

        int maxSide = Math.max(MIN_ZOOM_SIZE, smallestSize);
        Pair<Rect, List<Recognition>> pair = getInVicinity(recognitions,
                smallestRecognition.location, maxSide);

        List<Recognition> allInterestingInVicinity = getNotEnoughZoomedRecognitions();
        pair = getInVicinity(allInterestingInVicinity, pair.first, maxSide);

        Rect rect = pair.first;
        fitToScreen(rect);

        Common.squarify(rect, image.getWidth(), image.getHeight(), maxSide);
        analyze(rect);
    }

    /**
     * @return false if nothing was inspected
     */
    boolean inspectRecognitionsNotZoomedEnough() {
        List<Recognition> allNotEnoughZoomedRecognitions = new LinkedList<>();

        for (Recognition recognition : tracker.getRecognitions()) {
            if (!isEnoughZoomed(recognition)) {
                allNotEnoughZoomedRecognitions.add(recognition);
            }
        }

        // Picks one card: cards touching the board or hand area beat those outside, and within the
        // same group the lowest confidence wins. The search starts at MAX_SCORE outside any area,
        // so the first card is replaced only by a lower-confidence outsider or by any insider.
        if (allNotEnoughZoomedRecognitions.size() > 0) {
            Recognition recognition = allNotEnoughZoomedRecognitions.get(0);
            boolean inArea = false;
            float confidence = MAX_SCORE;

            List<Rect> areas = new ArrayList<>(2);
            Rect handRect = sensifier.getHandArea();
            Rect boardRect = sensifier.getBoardArea();

            if (boardRect != null) {
                areas.add(boardRect);
            }
            if (handRect != null) {
                areas.add(handRect);
            }

            for (Recognition checkingRecognition : allNotEnoughZoomedRecognitions) {
                boolean isInArea = false;
                for (Rect area : areas) {
                    if (!Rect.intersects(area, checkingRecognition.location)) {
                        continue;
                    }
                    isInArea = true;
                    break;
                }
                // For example, an outsider at 1.2 replaces the start, then an insider at 1.6
                // replaces it, then an insider at 1.0 replaces that; a later outsider at 0.5 does
                // not.
                if ((isInArea == inArea && checkingRecognition.confidence < confidence)
                        || (isInArea && !inArea)) {
                    recognition = checkingRecognition;
                    confidence = recognition.confidence;
                    inArea = isInArea;
                }
            }
            // The area side is the largest of 300, half the smallest area tried so far, and the
            // side at which the card fills 60%; for example, minZoomSide 800 and a 90 px card give
            // max(300, 400, 150) = 400.
            int maxSide = Math.max(MIN_ZOOM_SIZE, recognition.minZoomSide/2);
            maxSide = Math.max(maxSide, (int) (Math.max(recognition.location.width(),
                    recognition.location.height()) / maxZoomLengthFraction));

            Pair<Rect, List<Recognition>> pair = getInVicinity(allNotEnoughZoomedRecognitions,
                    recognition.location, maxSide);

            // Then adds any changed tracker cards that still fit, so one analysis also refreshes
            // them.
            LinkedList<Recognition> changedRecognitions = new LinkedList<>();
            for (Recognition changedRecognition : tracker.getRecognitions()) {
                if (changedRecognition.hasChanged) {
                    changedRecognitions.add(changedRecognition);
                }
            }
            pair = getInVicinity(changedRecognitions, pair.first, maxSide);

            Rect rect = pair.first;

            fitToScreen(rect);

            Common.squarify(rect, image.getWidth(), image.getHeight(), maxSide);
            analyze(rect);
            Rect gridRect = new Rect(rect);
            Common.divideRect(gridRect, gridSize);
            blobMap.clearArea(gridRect);
            return true;
        }
        return false;
    }

    /**
     * MIN_ZOOM_SIZE is the least side analyzed areas are grown to; at a minZoomSide of
     * MIN_ENOUGH_ZOOM_SIZE or below, a card counts as zoomed enough regardless of how much of the
     * area it fills.
     */
    final static int MIN_ZOOM_SIZE = 300;
    final static int MIN_ENOUGH_ZOOM_SIZE = 350;

    /**
     * Drops the card from the tracker, then analyzes a random area around its center. One distance
     * runs toward the top-left and one toward the bottom-right; each is drawn between the 60% and
     * 18% fill sides and clamped to the nearer image edge in that direction. For example, a 90 px
     * card gives 150 plus a random value below 350.
     */
    void inspectRandomly(Recognition recognition) {
        tracker.removeRecognition(recognition);
        float side = Math.max(recognition.location.width(), recognition.location.height());
        float maxSide = side / maxZoomLengthFraction;

        int x = (recognition.location.left + recognition.location.right) / 2;
        int y = (recognition.location.top + recognition.location.bottom) / 2;
        int left = Math.min(x, y) - 1;
        int right = Math.min(image.getWidth() - x, image.getHeight() - y) - 1;

        int minSide = (int) maxSide;
        int leftDistance = Math.min(left, minSide + random.nextInt(
                (int) (side / shouldBeSpottedLengthFraction - maxSide)));
        int rightDistance = Math.min(right, minSide + random.nextInt(
                (int) (side / shouldBeSpottedLengthFraction - maxSide)));
        Rect rect = new Rect(x - leftDistance, y - leftDistance,
                x + rightDistance, y + rightDistance);
        analyze(rect);
    }

    /**
     * Tries due tasks in sorted order until one reports work, then reposts itself for the earliest
     * nextExecution among the task that ran and the ones not tried. Tasks that were due but found
     * nothing are left out of that choice, so if every task was due and found nothing, nothing is
     * reposted and the next frame restarts the cycle.
     */
    @Override
    public synchronized void run() {
        processingHandler.removeCallbacks(this);
        if (image == null
                || blobMap == null) {
            return;
        }
        blobMap.debugBlobMap();

        if (blobMap == null) {
            return;
        }

        boolean ran = false;
        RunPost firstRunPost = null;

        long triedNextExecution = Calendar.getInstance().getTimeInMillis();
        for (RunPost runPost : runPosts) {
            if (!ran && runPost.nextExecution <= triedNextExecution) {
                if (runPost.execute()) {
                    runPost.setNextExecution();
                    if (firstRunPost == null
                    || runPost.nextExecution < firstRunPost.nextExecution) {
                        firstRunPost = runPost;
                    }
                    ran = true;
                }
            } else if (firstRunPost == null
                    || runPost.nextExecution < firstRunPost.nextExecution) {
                firstRunPost = runPost;
            }
        }
        // A task that is already overdue gives a negative delay, so the next pass runs as soon as
        // possible.
        if (firstRunPost != null) {
            long delay = firstRunPost.nextExecution - Calendar.getInstance().getTimeInMillis();
            processingHandler.postDelayed(this, delay);
        }
        // The sensifier is only updated after a pass that analyzed something.
        if (!ran) return;

        // Kept to compare with the sensifier's lists after this pass sensifies again.
        List<Recognition> oldBoard = sensifier.board;
        List<Recognition> oldHand = sensifier.hand;

        // The fallback below fires when a hand exists without a board and none of its cards is
        // found, when both exist with no found board card and fewer than two found hand cards, or
        // when nothing is found at all; it first drains every changed tracker card.
        setConsistentness();

        // Too few consistent cards: take over the tracker's recognitions as verified
        if (sensifier.hand != null
                && sensifier.board == null
                && consistentHandCards == 0
        || sensifier.hand != null
                && sensifier.board != null
                && consistentBoardCards == 0
                && consistentHandCards < 2
        || consistentHandCards + consistentBoardCards == 0) {
            while (anyCardsChangeRunPost.execute()) {
                // Inspect until no tracked recognition is marked as changed.
            }
            verifiedTracker.replace(tracker.getRecognitions());
            verifiedTrackerModified = true;
        }

        // Verified recognitions are re-sensified only when analyze changed them.
        if (verifiedTrackerModified) {
            verifiedTrackerModified = false;
            sensifier.sensify(verifiedTracker.getRecognitions());
        }
        if (trackerModified) {
            /*
                Test the tracked recognitions together with the verified ones
                whose titles are not tracked.
             */
            LinkedList<Recognition> syncedRecognitions = new LinkedList<>(tracker.getRecognitions());
            for (Recognition recognition : verifiedTracker.getRecognitions()) {
                boolean found = false;
                for (Recognition trackedRecognition : tracker.getRecognitions()) {
                    if (trackedRecognition.title.equals(recognition.title)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    syncedRecognitions.add(recognition);
                }
            }
            // If the combined set sensifies, verifiedTracker is rebuilt from the resulting hand
            // and board cards.
            if (sensifier.testSensify(syncedRecognitions)) {
                verifiedTracker.clearTrackedObjects();

                verifiedTracker.add(sensifier.hand);
                verifiedTracker.add(sensifier.board);
            }
            trackerModified = false;
        }

        if (!Common.nullSafeListEqual(oldBoard, sensifier.board)
        || !Common.nullSafeListEqual(oldHand, sensifier.hand)) {

            // A new hand with an unchanged board triggers a full refresh: every changed tracker
            // card is inspected, the tracker becomes the verified set, and it is sensified again
            // before notifying.
            if (!Common.nullSafeListEqual(oldHand, sensifier.hand)
                    && sensifier.board != null
                    && Common.nullSafeListEqual(oldBoard, sensifier.board)) {
                while (anyCardsChangeRunPost.execute()) {}
                verifiedTracker.replace(tracker.getRecognitions());
                sensifier.sensify(verifiedTracker.getRecognitions());
            }
            onFindingsHandler.post(onFindings);
        }

        // Runs inline on the processing thread; it also reposts itself for the location tracker's
        // next change time.
        rerunSensifierRunnable.run();
        synchronized (sensibleRecognitions) {
            sensibleRecognitions.clear();
            sensibleRecognitions.addAll(verifiedTracker.getSensibleRecognitions());
        }
    }

    /**
     * Returns a copy, so callers can iterate while processing continues.
     */
    public synchronized List<Recognition> getInterestingRecognitions() {
        synchronized (sensibleRecognitions) {
            return new ArrayList<>(sensibleRecognitions);
        }
    }

    /**
     * Cancels pending passes and drops image and blobMap, so run returns early until the next
     * receiveNewFrame rebuilds them.
     */
    public synchronized void stop() {
        processingHandler.removeCallbacks(this);
        image = null;
        blobMap = null;
        tracker.clearTrackedObjects();
        verifiedTracker.clearTrackedObjects();
        sensifier.clear();
        pixelDetector = null;
    }

    /**
     * Base of the scheduled tasks: execute returns whether it analyzed anything, and
     * setNextExecution sets when run may try the task again.
     */
    private abstract class RunPost implements Comparable<RunPost> {
        String name = "unknown";

        /**
         * in milliseconds after Unix Epoch
         */
        long nextExecution = -1;

        /**
         * Sort order among the run posts; lower ones are tried first.
         */
        long latestExecution = 10;
        /**
         * Interval used by the default setNextExecution; tasks that override that method may use
         * other delays.
         */
        long delay = 0;

        abstract boolean execute();
        void setNextExecution() {
            nextExecution = Calendar.getInstance().getTimeInMillis() + delay;
        }

        /**
         * Orders run posts by latestExecution.
         */
        @Override
        public int compareTo(RunPost o) {
            // Equal keys compare as equal, which the stable sort turns into insertion order.
            if (o.latestExecution == latestExecution) {
                return 0;
            }
            return latestExecution < o.latestExecution ? -1 : 1;
        }
    }
}
