/*
 * Watches a stream of screen frames delivered to a RenderScript input allocation and reports which
 * parts of the screen changed, handing those parts to a ChangeAnalyzer. onBufferAvailable counts
 * incoming frames and posts run on a background handler thread, delayed so that runs start at
 * least CHECK_DELAY ms apart. run drains the queued frames and rebuilds the search grids when the
 * free area or the sensifier's hand and board areas moved. It then runs the finddiff kernel over
 * either the probable-area grid or the full-screen grid, and passes cells with a positive result,
 * plus earlier recognitions whose special-area counter rose, to analyzer.receiveNewFrame.
 * getSurface must be called before frames are processed, and releaseOldSurface tears the buffers
 * down so that getSurface can build new ones; mPendingFrames and listener registration are guarded
 * by the processingHandler lock.
 */
package se.obvevik.pokerequityhud;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Type;
import android.util.Pair;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

import se.obvevik.pokerequityhud.poker.BoardSensifier;

/**
 * Acts both as the allocation's buffer listener, called as frames arrive, and as the Runnable
 * posted to processingHandler that does the checking.
 */
public class ChangeFinder implements Allocation.OnBufferAvailableListener, Runnable {
    /**
     * Lower bound for the delay computed in onBufferAvailable, so a run that is already overdue is
     * posted with no delay rather than a negative one.
     */
    public static final int MIN_WAITING_TIME = 0;
    /**
     * Minimum gap in milliseconds between the start of one run and the next: a frame arriving 150
     * ms after lastExecution is posted with a 250 ms delay.
     */
    final int CHECK_DELAY = 400;
    /**
     * Number of runs between full-screen checks when hand and board areas are both known; once
     * partlyCheckCounter reaches it, a full check is forced.
     */
    final int FULL_CHECK_INTERVAL = 3;
    /**
     * Lower threshold used when the hand or board area is unknown, so full checks come every
     * second run instead of every third.
     */
    final int PROBABLE_AREAS_UNKNOWN_FULL_CHECK_INTERVAL = 2;
    /**
     * Default column count; getSurface replaces it with width / GRID_PIXELS, e.g. 1080 / 40 = 27.
     */
    int GRID_X = 20;
    /**
     * Default row count; getSurface replaces it with height / GRID_PIXELS, e.g. 2340 / 40 = 58.
     */
    int GRID_Y = 40;
    /**
     * Nominal side of a grid cell in pixels, also passed to the ChangeAnalyzer.
     */
    final int GRID_PIXELS = 40;
    /**
     * Lower bound for acceptable_zoom_radius as computed in getSurface.
     */
    final int DETECTOR_SIZE = 300;

    /**
     * Recomputed in getSurface as the larger of DETECTOR_SIZE and half the shorter screen side.
     */
    int acceptable_zoom_radius = 600;
    /**
     * Screen region left out of both search grids; any cell touching it is skipped.
     */
    Rect freeArea = new Rect();
    /**
     * For each column and row, a list holding that cell's rectangle, or an empty list when the
     * cell touches freeArea.
     */
    ArrayList<Rect>[][] gridMatrix;
    /**
     * Full-screen cells in the same order as the elements of searchGridAllocation and
     * searchOutputAllocation, so output index i refers to gridRects.get(i).
     */
    ArrayList<Rect> gridRects;
    /**
     * Copy of freeArea taken at the last full-grid build; null forces the next createSearchGrid to
     * rebuild.
     */
    Rect lastFreeArea = null;
    Rect lastHandArea = null;
    Rect lastBoardArea = null;
    /**
     * Cells covering the hand and board areas, index-aligned with
     * probableAreasSearchGridAllocation and its output allocation.
     */
    ArrayList<Rect> probableAreasGridRects;
    /**
     * True only after a build that produced at least one probable-area cell. The two flags below
     * are set when the sensifier reports that area and are cleared only when both areas are null.
     */
    boolean knowsProbableAreas = false;
    boolean knowsHandArea = false;
    boolean knowsBoardArea = false;

    int width, height;

    /**
     * 41 zeros used to reset the special-area change counters before each kernel run, enough for
     * at most 41 special areas.
     */
    private final int dummyZeroArray[] = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    ScriptC_finddiff findDifferenceScript;
    private Allocation baseAllocation;
    private Allocation currentAllocation;
    private Allocation searchGridAllocation;
    private Allocation searchOutputAllocation;
    private Allocation probableAreasSearchGridAllocation;
    private Allocation probableAreasSearchOutputAllocation;
    private Allocation specialAreas;
    private Allocation specialAreasChange;
    RenderScript rs;

    private Handler processingHandler;
    private TFLiteObjectDetectionAPIModel detector;
    private BoardSensifier sensifier;
    private Runnable onFindings;
    private Handler onFindingsHandler;
    /**
     * Frames signalled by onBufferAvailable but not yet pulled with ioReceive; read and written
     * only under the processingHandler lock.
     */
    int mPendingFrames = 0;

    /**
     * Start time of the latest run in ms, used by onBufferAvailable to space runs CHECK_DELAY
     * apart.
     */
    long lastExecution = 0;
    /**
     * Starts at FULL_CHECK_INTERVAL so that the first run, after incrementing it, does a
     * full-screen check.
     */
    int partlyCheckCounter = FULL_CHECK_INTERVAL;
    private ChangeAnalyzer analyzer;

    /**
     * Starts a dedicated "SurfaceProcessor" looper thread on which every posted run executes, and
     * builds the analyzer with the same detector, sensifier and callback so it can report findings
     * itself.
     */
    public ChangeFinder(RenderScript rs, TFLiteObjectDetectionAPIModel detector, BoardSensifier sensifier, Handler onFindingsHandler, Runnable onFindings) {
        this.rs = rs;
        this.detector = detector;
        this.sensifier = sensifier;
        this.onFindingsHandler = onFindingsHandler;
        this.onFindings = onFindings;

        findDifferenceScript = new ScriptC_finddiff(rs);

        HandlerThread thread = new HandlerThread("SurfaceProcessor");
        thread.start();
        processingHandler = new Handler(thread.getLooper());

        analyzer = new ChangeAnalyzer(rs, detector, sensifier, onFindingsHandler, onFindings, GRID_PIXELS);
    }

    /**
     * Converts width and height into right and bottom edges; createSearchGrid notices the new
     * value because it compares against lastFreeArea.
     */
    protected void setFreeArea(int left, int top, int width, int height) {
        freeArea.set(left, top, left + width, top + height);
    }

    /**
     * Clamps x into 0..width, e.g. with width 1080, -5 gives 0 and 1200 gives 1080; width is zero
     * until getSurface runs, so everything clamps to 0 before then.
     */
    int withinWidth(int x) {
        return Math.max(0, Math.min(x, width));
    }

    int withinHeight(int y) {
        return Math.max(0, Math.min(y, height));
    }

    /**
     * Truncates each edge to an int before clamping, so 10.7 becomes 10; the rectangle is changed
     * in place.
     */
    void fitAreaToScreen(RectF rect) {
        rect.set(withinWidth((int)rect.left), withinHeight((int)rect.top),
                withinWidth((int)rect.right), withinHeight((int)rect.bottom));
    }

    /**
     * Clamps all four edges in place; a rectangle lying wholly off-screen collapses to an empty
     * one on the screen edge.
     */
    void fitAreaToScreen(Rect rect) {
        rect.set(withinWidth(rect.left), withinHeight(rect.top),
                withinWidth(rect.right), withinHeight(rect.bottom));
    }

    void fitAreasToScreen(List<Rect> rects) {
        for (Rect rect: rects) {
            fitAreaToScreen(rect);
        }
    }

    /**
     * Rebuilds the full-screen grid only when freeArea differs from the copy kept from the last
     * build. Cell edges use x * width / GRID_X, so integer rounding spreads leftover pixels and
     * the last column ends exactly at width: with width 1080 and 27 columns each cell is 40 px
     * wide. Needs getSurface to have set width, height and gridMatrix first.
     */
    private void createSearchGrid() {
        if (!freeArea.equals(lastFreeArea)) {
            gridRects = new ArrayList<>(GRID_X * GRID_Y + 4);
            for (int x = 0; x < GRID_X; x++) {
                for (int y = 0; y < GRID_Y; y++) {
                    ArrayList<Rect> outRect = new ArrayList<>(1);
                    Rect r = new Rect(x * width / GRID_X, y * height / GRID_Y, (x + 1) * width / GRID_X, (y + 1) * height / GRID_Y);
                    // Intersecting a copy leaves r unchanged, since Rect.intersect overwrites its
                    // receiver with the overlap.
                    if (!new Rect(r).intersect(freeArea)) {
                        outRect.add(r);
                    }
                    // Adding the zero-or-one-element list keeps gridRects free of excluded cells
                    // while gridMatrix still has an entry for every cell position.
                    gridRects.addAll(outRect);
                    gridMatrix[x][y] = outRect;
                }
            }

            // Packs each rectangle as left, top, right, bottom, the layout of one U32_4 element.
            int coords[] = new int[gridRects.size() * 4];
            int i = 0;
            for (Rect r : gridRects) {
                coords[i++] = r.left;
                coords[i++] = r.top;
                coords[i++] = r.right;
                coords[i++] = r.bottom;
            }

            // One U32_4 input element and one U32 output element per cell, so kernel output i
            // belongs to gridRects.get(i).
            Type type = Type.createX(rs, Element.U32_4(rs), gridRects.size());
            searchGridAllocation = Allocation.createTyped(rs, type, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            searchGridAllocation.copy1DRangeFrom(0, gridRects.size(), coords);
            Type oType = Type.createX(rs, Element.U32(rs), gridRects.size());
            searchOutputAllocation = Allocation.createTyped(rs, oType, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);

            // The free area is copied rather than referenced so that later setFreeArea calls are
            // detected by equals.
            if (lastFreeArea == null) {
                lastFreeArea = new Rect(freeArea);
            }
            else {
                lastFreeArea.set(freeArea);
            }
        }
    }

    /**
     * Builds a smaller grid covering only the board and hand areas reported by the sensifier, used
     * for the cheaper partial checks. When both areas are null, nothing is built and all three
     * flags are cleared.
     */
    private void createSearchGridForProbableAreas() {
        Rect handArea = sensifier.getHandArea();
        Rect boardArea = sensifier.getBoardArea();
        boolean freeAreaChanged = lastFreeArea != freeArea && (handArea != null || boardArea != null);
        if (handArea == null && boardArea == null) {
            knowsProbableAreas = false;
            knowsBoardArea = false;
            knowsHandArea = false;
            return;
        }
        // A rebuild is needed when either non-null area differs from the one stored at the last
        // successful build.
        boolean handAreaChanged = (handArea != null && !handArea.equals(lastHandArea) || boardArea != null && !boardArea.equals(lastBoardArea));
        if (handAreaChanged || freeAreaChanged) {
            probableAreasGridRects = new ArrayList<>();

            List<Rect> probableAreas = new ArrayList<>();
            if (boardArea != null) {
                // Clamping comes before the cells are computed, so no cell index is taken from an
                // off-screen edge.
                fitAreaToScreen(boardArea);
                probableAreas.add(boardArea);
                knowsBoardArea = true;
            }
            if (handArea != null) {
                fitAreaToScreen(handArea);
                probableAreas.add(handArea);
                knowsHandArea = true;
            }

            for (Rect probableArea: probableAreas) {
                Rect gridSquareArea = new Rect(probableArea.left, probableArea.top, probableArea.right, probableArea.bottom);

                // Start indexes round down and end indexes round up, so partly covered cells are
                // included: with GRID_X 27, a right edge of 100 gives ceil(3.70) = 4, covering
                // columns up to index 3.
                int startGridX = gridSquareArea.left / GRID_X;
                int startGridY = gridSquareArea.top / GRID_Y;
                int endGridX = (int)Math.ceil(probableArea.right / (double) GRID_X);
                int endGridY = (int)Math.ceil(probableArea.bottom / (double) GRID_Y);

                for (int x = startGridX; x < endGridX; x++) {
                    for (int y = startGridY; y < endGridY; y++) {
                        Rect r = new Rect(x * GRID_X, y * GRID_Y, GRID_X * (x + 1), GRID_Y * (y + 1));
                        // Cells touching freeArea are skipped, as in the full grid.
                        if (!Rect.intersects(r, freeArea)) {
                            probableAreasGridRects.add(r);
                        }
                    }
                }
            }

            int coords[] = new int[probableAreasGridRects.size() * 4];
            int i = 0;
            for (Rect r : probableAreasGridRects) {
                coords[i++] = r.left;
                coords[i++] = r.top;
                coords[i++] = r.right;
                coords[i++] = r.bottom;
            }

            // With no cells left, no allocations are made and knowsProbableAreas is cleared; run
            // then either checks nothing or falls through to a full check, depending on the
            // counters.
            if (probableAreasGridRects.size() > 0) {
                Type type = Type.createX(rs, Element.U32_4(rs), probableAreasGridRects.size());
                probableAreasSearchGridAllocation = Allocation.createTyped(rs, type, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
                probableAreasSearchGridAllocation.copy1DRangeFrom(0, probableAreasGridRects.size(), coords);
                Type oType = Type.createX(rs, Element.U32(rs), probableAreasGridRects.size() + 0);
                probableAreasSearchOutputAllocation = Allocation.createTyped(rs, oType, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);

                // The areas are remembered only after a successful build, so an area that produced
                // no cells is tried again on the next call.
                lastHandArea = handArea;
                lastBoardArea = boardArea;
                knowsProbableAreas = true;
            }
            else {
                knowsProbableAreas = false;
            }
        }
    }

    /**
     * A cell or special area counts as changed when the kernel left a positive value for it; zero
     * means no change.
     */
    boolean filterGridResult(int gridResult) {
        return gridResult > 0;
    }

    /**
     * Merges rectangles that overlap or touch into their bounding unions. Each copy is grown by
     * one pixel so that edge-sharing cells intersect, passes repeat while any merge happened, and
     * then the margin is removed. For example, (0,0,40,40) and (40,0,80,40) become (-1,-1,41,41)
     * and (39,-1,81,41), which intersect, union to (-1,-1,81,41), and shrink to (0,0,80,40). The
     * caller's rectangles are not modified.
     */
    private ArrayList<Rect> continousAreas(ArrayList<Rect> rects) {
        ArrayList<Rect> newRects = new ArrayList<>(rects.size());
        for (Rect r: rects) {
            r = new Rect(r); r.inset(-1,-1);
            newRects.add(r);
        }

        boolean done;
        do {
            rects = new ArrayList<>(newRects);
            newRects = new ArrayList<>(rects.size());
            done = false;
            for (Rect r: rects) {
                Rect foundRect = null;
                for (Rect newRect: newRects) {
                    if (Rect.intersects(newRect, r)) {
                        foundRect = newRect;
                        // Here done means a merge happened, so another pass is needed because a
                        // grown union may now touch rectangles placed earlier in this pass.
                        done = true;
                        break;
                    }
                }
                if (foundRect != null) {
                    foundRect.union(r);
                }
                else {
                    newRects.add(r);
                }
            }
        } while (done);

        for (Rect r: newRects) {
            r.inset(1,1);
        }

        return newRects;
    }

    /**
     * Greedily groups rectangles: each input joins the first group whose combined bounding box
     * stays under maxSize in both width and height, and otherwise starts a new group. With maxSize
     * 100, (0,0,40,40) and (50,0,90,40) merge into (0,0,90,40), while a following (95,0,130,40)
     * would make the width 130 and starts its own group. Results depend on input order; groups are
     * copies, so the inputs stay untouched.
     */
    private List<Rect> mergeAreas(List<Rect> input, int maxSize, boolean discardLarge) {
        List<Rect> newRects = new ArrayList<>();
        rectloop:
        for (Rect newRect: input) {
            // With discardLarge, a rectangle whose longer side already exceeds maxSize is dropped
            // instead of forming its own oversized group.
            if (discardLarge && Math.max(newRect.width(), newRect.height()) > maxSize) {
                continue;
            }
            for (Rect area: newRects) {
                int newWidth = Math.max(newRect.right, area.right) - Math.min(area.left, newRect.left);
                int newHeight = Math.max(newRect.bottom, area.bottom) - Math.min(area.top, newRect.top);
                if (newWidth < maxSize && newHeight < maxSize) {
                    area.set(Math.min(area.left, newRect.left), Math.min(area.top, newRect.top), Math.max(area.right, newRect.right), Math.max(area.bottom, newRect.bottom));
                    continue rectloop;
                }
            }
            newRects.add(new Rect(newRect));
        }
        return newRects;
    }

    // Grows each candidate rectangle step by step towards a square, stopping at other rectangles,
    // the screen edges or maxSquaredArea
    private void spacedSquareAreas(List<Rect> candidateRects, List<Rect> countingRects, int maxSquaredArea) {
        // Flips every pass, so one pass grows left and up and the next grows right and down,
        // keeping growth even on both sides.
        boolean leftParity = false;

        // Candidates also block one another; countingRects only block and are never grown.
        List<Rect> allRects = new ArrayList(candidateRects);
        allRects.addAll(countingRects);

        // A rectangle leaves a direction list once it can grow no further that way, and the loop
        // ends when all four lists are empty. The lists share the same rectangle objects, which
        // are changed in place.
        List<Rect> leftRects = new ArrayList(candidateRects);
        List<Rect> rightRects = new ArrayList(candidateRects);
        List<Rect> upRects = new ArrayList(candidateRects);
        List<Rect> downRects = new ArrayList(candidateRects);

        final int CHECK_STEPS = 32;
        // Integer step size, e.g. maxSquaredArea 320 gives 10 px per step.
        int checkStep = maxSquaredArea / CHECK_STEPS;
        Rect oldRect = new Rect();

        while(leftRects.size() + rightRects.size() + downRects.size() + upRects.size() > 0) {
            leftParity = !leftParity;
            if (leftParity) {
                Iterator<Rect> it = leftRects.iterator();
                nextRect:
                while (it.hasNext()) {
                    Rect newRect = it.next();
                    // Check if area is square
                    if (newRect.width() >= newRect.height()) {
                        // A rectangle already at least as wide as tall stays in the list without
                        // growing while it can still grow vertically and is narrower than the
                        // limit; otherwise it leaves. List.contains uses Rect.equals, which
                        // compares coordinates.
                        if ((downRects.contains(newRect)  || upRects.contains(newRect))  && newRect.width() < maxSquaredArea) {
                            // Continue expanding
                            continue;
                        } else {
                            // Can't grow because too big (or done growing)
                            it.remove();
                        }
                    }
                    else {
                        // Check if we can expand this rectangle
                        oldRect.set(newRect);

                        newRect.left -= checkStep; // expanding left

                        for (Rect r : allRects) {
                            // Only a rectangle that spans the new left edge and overlaps
                            // vertically blocks the step; on a hit the step is undone and the
                            // rectangle stops growing left. The identity check skips the rectangle
                            // itself.
                            if (r != newRect && r.left <= newRect.left && r.right > newRect.left && r.left < newRect.right && Rect.intersects(newRect, r)) {
                                // No more expanding, replace original
                                newRect.set(oldRect);
                                it.remove();
                                continue nextRect;
                            }
                        }

                        // Also stops at the screen's left edge, or once the width passes the limit
                        // while the rectangle is at least square; && binds tighter than ||.
                        if (newRect.left < 0 || newRect.width() > maxSquaredArea && newRect.width() >= newRect.height()) {
                            // No more expanding, replace original
                            newRect.set(oldRect);
                            it.remove();
                        }
                    }
                }
            }
            else {
                Iterator<Rect> it = rightRects.iterator();
                nextRect:
                while (it.hasNext()) {
                    Rect newRect = it.next();
                    // Check if area is square
                    if (newRect.width() > newRect.height()) {
                        if ((downRects.contains(newRect) || upRects.contains(newRect)) && newRect.width() < maxSquaredArea) {
                            // Continue expanding
                            continue;
                        } else {
                            // Can't grow because too big (or done growing)
                            it.remove();
                        }
                    }
                    else {
                        // Check if we can expand this rectangle
                        oldRect.set(newRect);

                        // Mirrors the left step; a blocking rectangle must span the new right
                        // edge.
                        newRect.right += checkStep; // starting right, expanding right

                        for (Rect r : allRects) {
                            if (r != newRect && r.right >= newRect.right && r.left < newRect.right && r.right > newRect.left && Rect.intersects(newRect, r)) {
                                // No more expanding, replace original
                                newRect.set(oldRect);
                                it.remove();
                                continue nextRect;
                            }
                        }

                        // The limit here uses >= and the edge test is against width, so a grown
                        // rectangle stops one step short of reaching x = width.
                        if (newRect.right >= width || newRect.width() >= maxSquaredArea && newRect.width() >= newRect.height()) {
                            // No more expanding, replace original
                            newRect.set(oldRect);
                            it.remove();
                        }
                    }
                }
            }

            if (leftParity) {
                Iterator<Rect> it = upRects.iterator();
                nextRect:
                while (it.hasNext()) {
                    Rect newRect = it.next();
                    // Check if area is square
                    if (newRect.width() < newRect.height()) {
                        if ((rightRects.contains(newRect)  || leftRects.contains(newRect))  && newRect.height() < maxSquaredArea) {
                            // Continue expanding
                            continue;
                        } else {
                            // Can't grow because too big (or done growing)
                            it.remove();
                        }
                    }
                    else {
                        // Check if we can expand this rectangle
                        oldRect.set(newRect);

                        // Mirrors the horizontal steps; a blocking rectangle must span the new top
                        // edge.
                        newRect.top -= checkStep; // expanding up

                        for (Rect r : allRects) {
                            if (r != newRect && r.top <= newRect.top && r.bottom > newRect.top && r.top < newRect.bottom && Rect.intersects(newRect, r)) {
                                // No more expanding, replace original
                                newRect.set(oldRect);
                                it.remove();
                                continue nextRect;
                            }
                        }

                        // Stops at the top of the screen or once the height reaches the limit
                        // while the rectangle is at least as tall as wide.
                        if (newRect.top < 0 || newRect.height() >= maxSquaredArea && newRect.width() <= newRect.height()) {
                            // No more expanding, replace original
                            newRect.set(oldRect);
                            it.remove();
                        }
                    }
                }
            }
            else {
                Iterator<Rect> it = downRects.iterator();
                nextRect:
                while (it.hasNext()) {
                    Rect newRect = it.next();
                    // Check if area is square
                    if (newRect.width() < newRect.height()) {
                        if ((rightRects.contains(newRect)  || leftRects.contains(newRect))  && newRect.height() < maxSquaredArea) {
                            // Continue expanding
                            continue;
                        } else {
                            // Can't grow because too big (or done growing)
                            it.remove();
                        }
                    }
                    else {
                        // Check if we can expand this rectangle
                        oldRect.set(newRect);

                        // Downward steps stop against a rectangle spanning the new bottom edge.
                        newRect.bottom += checkStep; // starting bottom, expanding down

                        for (Rect r : allRects) {
                            if (r != newRect && r.bottom >= newRect.bottom && r.top < newRect.bottom && r.bottom > newRect.top && Rect.intersects(newRect, r)) {
                                // No more expanding, replace original
                                newRect.set(oldRect);
                                it.remove();
                                continue nextRect;
                            }
                        }

                        // Stops before reaching height, or once the height reaches the limit while
                        // the rectangle is at least as tall as wide.
                        if (newRect.bottom >= height || newRect.height() >= maxSquaredArea && newRect.width() <= newRect.height()) {
                            // No more expanding, replace original
                            newRect.set(oldRect);
                            it.remove();
                        }
                    }
                }
            }

        }
    }

    /**
     * Uses the same growth procedure as spacedSquareAreas, but each rectangle has its own limit
     * from spacing and moves in steps of a thirtieth of it, so a limit of 300 gives 10 px steps.
     * spacing must hold the very rectangle objects in rects, or unboxing the missing value throws;
     * countRects may be null and, when given, only blocks growth.
     */
    private void initiallyChangedSpacing(List<Rect> rects, List<Rect> countRects, IdentityHashMap<Rect, Integer> spacing) {
        // spacing: per-rectangle maximum size; the expansion step is a fraction of it

        boolean leftParity = false;

        List<Rect> allRects = new ArrayList(rects);
        if (countRects != null) {
            allRects.addAll(countRects);
        }

        List<Rect> leftRects = new ArrayList(rects);
        List<Rect> rightRects = new ArrayList(rects);
        List<Rect> upRects = new ArrayList(rects);
        List<Rect> downRects = new ArrayList(rects);

        final int STEP_FRACTION = 30;
        int checkStep;
        Rect oldRect = new Rect();

        while(leftRects.size() + rightRects.size() + downRects.size() + upRects.size() > 0) {
            leftParity = !leftParity;
            if (leftParity) {
                Iterator<Rect> it = leftRects.iterator();
                nextRect:
                while (it.hasNext()) {
                    Rect newRect = it.next();
                    // Looked up by identity, so the entry is still found after the rectangle's
                    // coordinates change during growth, whereas a hash keyed on coordinates would
                    // no longer find it.
                    int maxSquaredArea = spacing.get(newRect);
                    checkStep = maxSquaredArea / STEP_FRACTION;

                    // Check if area is square
                    if (newRect.width() >= newRect.height()) {
                        if ((downRects.contains(newRect)  || upRects.contains(newRect))  && newRect.width() < maxSquaredArea) {
                            // Continue expanding
                            continue;
                        } else {
                            // Can't grow because too big (or done growing)
                            it.remove();
                        }
                    }
                    else {
                        // Check if we can expand this rectangle
                        oldRect.set(newRect);

                        newRect.left -= checkStep; // expanding left

                        for (Rect r : allRects) {
                            if (r != newRect && r.left <= newRect.left && r.right > newRect.left && r.left < newRect.right && Rect.intersects(newRect, r)) {
                                // No more expanding, replace original
                                newRect.set(oldRect);
                                it.remove();
                                continue nextRect;
                            }
                        }

                        if (newRect.left < 0 || newRect.width() > maxSquaredArea && newRect.width() >= newRect.height()) {
                            // No more expanding, replace original
                            newRect.set(oldRect);
                            it.remove();
                        }
                    }
                }
            }
            else {
                Iterator<Rect> it = rightRects.iterator();
                nextRect:
                while (it.hasNext()) {
                    Rect newRect = it.next();
                    int maxSquaredArea = spacing.get(newRect);
                    checkStep = maxSquaredArea / STEP_FRACTION;

                    // Check if area is square
                    if (newRect.width() > newRect.height()) {
                        if ((downRects.contains(newRect) || upRects.contains(newRect)) && newRect.width() < maxSquaredArea) {
                            // Continue expanding
                            continue;
                        } else {
                            // Can't grow because too big (or done growing)
                            it.remove();
                        }
                    }
                    else {
                        // Check if we can expand this rectangle
                        oldRect.set(newRect);

                        newRect.right += checkStep; // starting right, expanding right

                        for (Rect r : allRects) {
                            if (r != newRect && r.right >= newRect.right && r.left < newRect.right && r.right > newRect.left && Rect.intersects(newRect, r)) {
                                // No more expanding, replace original
                                newRect.set(oldRect);
                                it.remove();
                                continue nextRect;
                            }
                        }

                        if (newRect.right >= width || newRect.width() >= maxSquaredArea && newRect.width() >= newRect.height()) {
                            // No more expanding, replace original
                            newRect.set(oldRect);
                            it.remove();
                        }
                    }
                }
            }

            if (leftParity) {
                Iterator<Rect> it = upRects.iterator();
                nextRect:
                while (it.hasNext()) {
                    Rect newRect = it.next();
                    int maxSquaredArea = spacing.get(newRect);
                    checkStep = maxSquaredArea / STEP_FRACTION;

                    // Check if area is square
                    if (newRect.width() < newRect.height()) {
                        if ((rightRects.contains(newRect)  || leftRects.contains(newRect))  && newRect.height() < maxSquaredArea) {
                            // Continue expanding
                            continue;
                        } else {
                            // Can't grow because too big (or done growing)
                            it.remove();
                        }
                    }
                    else {
                        // Check if we can expand this rectangle
                        oldRect.set(newRect);

                        newRect.top -= checkStep; // expanding up

                        for (Rect r : allRects) {
                            if (r != newRect && r.top <= newRect.top && r.bottom > newRect.top && r.top < newRect.bottom && Rect.intersects(newRect, r)) {
                                // No more expanding, replace original
                                newRect.set(oldRect);
                                it.remove();
                                continue nextRect;
                            }
                        }

                        if (newRect.top < 0 || newRect.height() >= maxSquaredArea && newRect.width() <= newRect.height()) {
                            // No more expanding, replace original
                            newRect.set(oldRect);
                            it.remove();
                        }
                    }
                }
            }
            else {
                Iterator<Rect> it = downRects.iterator();
                nextRect:
                while (it.hasNext()) {
                    Rect newRect = it.next();
                    int maxSquaredArea = spacing.get(newRect);
                    checkStep = maxSquaredArea / STEP_FRACTION;

                    // Check if area is square
                    if (newRect.width() < newRect.height()) {
                        if ((rightRects.contains(newRect)  || leftRects.contains(newRect))  && newRect.height() < maxSquaredArea) {
                            // Continue expanding
                            continue;
                        } else {
                            // Can't grow because too big (or done growing)
                            it.remove();
                        }
                    }
                    else {
                        // Check if we can expand this rectangle
                        oldRect.set(newRect);

                        newRect.bottom += checkStep; // starting bottom, expanding down

                        for (Rect r : allRects) {
                            if (r != newRect && r.bottom >= newRect.bottom && r.top < newRect.bottom && r.bottom > newRect.top && Rect.intersects(newRect, r)) {
                                // No more expanding, replace original
                                newRect.set(oldRect);
                                it.remove();
                                continue nextRect;
                            }
                        }

                        if (newRect.bottom >= height || newRect.height() >= maxSquaredArea && newRect.width() <= newRect.height()) {
                            // No more expanding, replace original
                            newRect.set(oldRect);
                            it.remove();
                        }
                    }
                }
            }

        }
    }

    /**
     * Returns the previous recognitions that have no counterpart in changedAreas, keeping their
     * order; a counterpart has an equal title and an IOU above 0.6 with it.
     */
    List<Recognition> getChangedRecognitions(List<Recognition> previousRecognitions, List<Recognition> changedAreas) {
        ArrayList<Recognition> unchanged = new ArrayList<>(previousRecognitions.size());

        for (Recognition r: previousRecognitions) {
            boolean found = false;
            for (Recognition s: changedAreas) {
                if (s.title.equals(r.title)) {
                    // The title check comes first, so IOU is computed only for pairs with the same
                    // title.
                    if (Common.IOU(r.location, s.location) > 0.6F) {
                        // Same
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                unchanged.add(r);
            }
        }
        return unchanged;
    }

    /**
     * Runs the finddiff kernel over the cells in gridAllocation, writing one result per cell into
     * output, with each earlier recognition bound as a special area whose counter the kernel can
     * raise. Returns the recognitions with a positive counter as first and the cells with a
     * positive result as second; rects must be index-aligned with gridAllocation.
     */
    Pair<ArrayList<Recognition>, ArrayList<Rect>> checkForChange(Allocation gridAllocation, Allocation output, List<Rect> rects, List<Recognition> outsideProbableAreasRecognitionsAll) {
        Calendar.getInstance().getTimeInMillis();

        // With no earlier recognitions the kernel is told there are no special areas.
        if (outsideProbableAreasRecognitionsAll.isEmpty()) {
            findDifferenceScript.set_nrSpecialAreas(outsideProbableAreasRecognitionsAll.size());
        }
        if (outsideProbableAreasRecognitionsAll.size() > 0) {
            Type sType = Type.createX(rs, Element.U32_4(rs), outsideProbableAreasRecognitionsAll.size() * 4);
            specialAreas = Allocation.createTyped(rs, sType, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);

            // Packs each recognition's integer bounds as one U32_4 element in list order, so
            // counter i belongs to recognition i.
            int coords[] = new int[outsideProbableAreasRecognitionsAll.size() * 4];
            int i = 0;
            for (Recognition recognition : outsideProbableAreasRecognitionsAll) {
                Rect r = recognition.getIntLocation();
                coords[i++] = r.left;
                coords[i++] = r.top;
                coords[i++] = r.right;
                coords[i++] = r.bottom;
            }
            specialAreas.copy1DRangeFrom(0, outsideProbableAreasRecognitionsAll.size(), coords);
            findDifferenceScript.bind_specialAreas(specialAreas);

            // One counter per recognition, zeroed before the kernel runs so that counts from the
            // previous call do not carry over.
            Type scType = Type.createX(rs, Element.U32(rs), outsideProbableAreasRecognitionsAll.size());
            specialAreasChange = Allocation.createTyped(rs, scType, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            findDifferenceScript.set_nrSpecialAreas(outsideProbableAreasRecognitionsAll.size());
            specialAreasChange.copy1DRangeFrom(0, outsideProbableAreasRecognitionsAll.size(), dummyZeroArray);
            findDifferenceScript.bind_specialAreasChange(specialAreasChange);
        }

        // Runs the kernel once per grid element; copyTo then reads back one value per cell.
        findDifferenceScript.forEach_spotDifferences(gridAllocation, output);
        int size = output.getType().getCount();
        int[] ints = new int[size];
        output.copyTo(ints);

        ArrayList<Rect> outRects = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            int gridResult = ints[i];
            if (filterGridResult(gridResult)) {
                outRects.add(rects.get(i));
            }
        }

        ArrayList<Recognition> outrecognitions = new ArrayList<>();
        // The counters are read only when special areas were bound in this call.
        if (outsideProbableAreasRecognitionsAll.size() > 0) {
            int[] countResults = new int[outsideProbableAreasRecognitionsAll.size()];
            specialAreasChange.copy1DRangeTo(0, outsideProbableAreasRecognitionsAll.size(), countResults);
            for (int i = 0; i < outsideProbableAreasRecognitionsAll.size(); i++) {
                if (countResults[i] > 0) {
                    outrecognitions.add(outsideProbableAreasRecognitionsAll.get(i));
                }
            }
        }

        Pair pair = new Pair(outrecognitions, outRects);

        Calendar.getInstance().getTimeInMillis();
        return pair;
    }

    /**
     * Creates the input allocation whose Surface a frame producer draws into, plus a base
     * allocation of the same type, and binds both to the kernel. A second call returns the
     * existing Surface and ignores the new size until releaseOldSurface clears it. Also sizes the
     * grid at width / 40 by height / 40 cells.
     */
    public synchronized Surface getSurface(int width, int height){
        if (currentAllocation != null) {
            return currentAllocation.getSurface();
        }

        Type.Builder b = new Type.Builder(rs, Element.RGBA_8888(rs));
        b.setX(width); b.setY(height);

        currentAllocation = Allocation.createTyped(rs, b.create(), Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_IO_INPUT | Allocation.USAGE_SCRIPT);
        baseAllocation = Allocation.createTyped(rs, currentAllocation.getType(), Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        // The base image starts as a freshly created bitmap copied in; the bitmap is recycled
        // afterwards, since only its pixels were needed.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        baseAllocation.copyFrom(bitmap);
        bitmap.recycle();

        findDifferenceScript.set_current(currentAllocation);
        findDifferenceScript.set_base(baseAllocation);

        this.width = width;
        this.height = height;

        GRID_X = width / GRID_PIXELS;
        GRID_Y = height / GRID_PIXELS;
        gridMatrix = new ArrayList[GRID_X][GRID_Y];

        // Registers the listener and resets the frame count under the same lock that
        // onBufferAvailable takes, so no frame from before this surface is counted.
        synchronized(processingHandler) {
            mPendingFrames = 0;
            currentAllocation.setOnBufferAvailableListener(this);
        }

        // For example, 1080 × 2340 gives max(300, 540) = 540.
        acceptable_zoom_radius = Math.max(DETECTOR_SIZE, Math.min(width,height) / 2);

        return currentAllocation.getSurface();
    }

    @Override
    public synchronized void run() {
        if (currentAllocation == null) {
            // Do nothing
            return;
        }
        int pendingFrames;
        // The count is read and cleared together, so a frame signalled meanwhile is counted for
        // the next run.
        synchronized (processingHandler) {
            pendingFrames = mPendingFrames;
            mPendingFrames = 0;

            // Discard extra messages if we were running slower
            // than frames were coming in.
            processingHandler.removeCallbacks(this);

            // Marking the start here makes onBufferAvailable schedule the next run CHECK_DELAY ms
            // from now.
            lastExecution = Calendar.getInstance().getTimeInMillis();
        }

        // Each ioReceive takes one queued buffer, so after the loop currentAllocation holds the
        // newest frame; with none pending, the previous frame stays.
        for (int i = 0; i < pendingFrames; i++) {
            currentAllocation.ioReceive();
        }
        // With the counter starting at 3, the first run makes it 4 and does a full check that
        // resets it to 0; the next runs see 1 and 2, which can be partial, and 3 forces a full
        // check again.
        partlyCheckCounter++;

        // Check the probable areas (or the whole screen every few runs) for change,
        // then call the analyzer with the changed areas

        List<Recognition> lastProcessedRecognitionsAll = analyzer.getInterestingRecognitions();
        // Both grids are refreshed before deciding, so the flags read below reflect the
        // sensifier's current areas.
        createSearchGridForProbableAreas();
        createSearchGrid();

        Pair<ArrayList<Recognition>, ArrayList<Rect>> pair;
        ArrayList<Rect> outRects;
        ArrayList<Recognition> outsideProbableAreasRecognitionsResult;

        // A partial check happens only when the counter is below FULL_CHECK_INTERVAL, no earlier
        // recognition lies outside the hand and board areas (or those are unknown), and either
        // both areas are known or the counter is below PROBABLE_AREAS_UNKNOWN_FULL_CHECK_INTERVAL.
        // With one area unknown, run 1 is partial and run 2 is already full.
        if (partlyCheckCounter < FULL_CHECK_INTERVAL &&
                (
                        !knowsProbableAreas ||
                        !anyOutsideOfProbableAreas(lastProcessedRecognitionsAll)) &&
                (knowsHandArea && knowsBoardArea || partlyCheckCounter < PROBABLE_AREAS_UNKNOWN_FULL_CHECK_INTERVAL)
        ) {
            // Without a probable-area grid, a partial run checks nothing, so the analyzer is not
            // called this time.
            if (knowsProbableAreas) {
                pair = checkForChange(probableAreasSearchGridAllocation, probableAreasSearchOutputAllocation, probableAreasGridRects, lastProcessedRecognitionsAll);
                outRects = pair.second;
                outsideProbableAreasRecognitionsResult = pair.first;
            }
            else {
                outRects = new ArrayList<>();
                outsideProbableAreasRecognitionsResult = new ArrayList<>();
            }
        }
        else {
            partlyCheckCounter = 0;
            // Does nothing unless the free area changed since the call above.
            createSearchGrid();
            pair = checkForChange(searchGridAllocation, searchOutputAllocation, gridRects, lastProcessedRecognitionsAll);
            outRects = pair.second;
            outsideProbableAreasRecognitionsResult = pair.first;
        }
        // The analyzer sees a frame only when at least one grid cell changed; changed special
        // areas alone do not trigger it.
        if (outRects.size() > 0) {
            analyzer.receiveNewFrame(currentAllocation, outsideProbableAreasRecognitionsResult, lastProcessedRecognitionsAll, outRects);
        }
    }

    /**
     * True when any recognition lies in neither the hand area nor the board area. A missing area
     * becomes an empty Rect, which contains nothing, so with both missing any recognition counts
     * as outside.
     */
    private boolean anyOutsideOfProbableAreas(List<Recognition> lastProcessedRecognitionsAll) {
        Rect handArea = sensifier.getHandArea();
        Rect boardArea = sensifier.getBoardArea();
        if (handArea == null) {
            handArea = new Rect();
        }
        if (boardArea == null) {
            boardArea = new Rect();
        }
        for (Recognition recognition: lastProcessedRecognitionsAll) {
            if (!handArea.contains(recognition.location) && !boardArea.contains(recognition.location)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops the analyzer and frees the frame buffers, leaving the object ready for a new
     * getSurface. Clearing currentAllocation makes later onBufferAvailable and run calls return at
     * once, and clearing lastFreeArea forces the full grid to be rebuilt for the new size; the
     * sensifier is cleared too.
     */
    public synchronized void releaseOldSurface() {
        synchronized(processingHandler) {
            analyzer.stop();

            // The old frame buffers are released; getSurface makes new ones.
            if (currentAllocation != null) {
                // The listener is unregistered before the allocation is destroyed, so no further
                // frame callback is delivered for it.
                currentAllocation.setOnBufferAvailableListener(null);
                currentAllocation.destroy();
                baseAllocation.destroy();
            }
            currentAllocation = null;
            lastFreeArea = null;

            if (processingHandler != null) {
                // Drops runs already posted for the old surface.
                processingHandler.removeCallbacks(this);
            }
            mPendingFrames = 0;

            sensifier.clear();
        }
    }

    @Override
    public void onBufferAvailable(Allocation allocation) {
        synchronized(processingHandler) {
            if (currentAllocation == null)
                return; // Have not yet configured to pull this

            mPendingFrames++;
            long currentTime = Calendar.getInstance().getTimeInMillis();
            int delay = (int) Math.max(MIN_WAITING_TIME, lastExecution + CHECK_DELAY - currentTime);
            processingHandler.postDelayed(this, delay);
        }
    }
}
