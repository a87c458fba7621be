/*
 * Keeps one list of Recognition entries across frames and merges each new batch of detections into
 * it by title and rectangle overlap. Both processResults methods first mark or remove the entries
 * of a caller-supplied snapshot. They then pass every detection at least MIN_SIZE wide and high to
 * nonMaxSuppression, which updates a matching entry in place, replaces weaker conflicting entries,
 * or drops the detection. clearArea removes entries that lie mostly inside a given rectangle. The
 * getters return new lists, so callers can iterate while the tracker changes, but the lists hold
 * the same Recognition objects.
 */
package se.obvevik.pokerequityhud;

import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A tracker wrangles object recognition results into a single consistent set of recognitions.
 */
public class MultiBoxTracker {

    /**
     * Compared against intersection over the smaller box, but only in onlyUpdate.
     */
    private static final float MAX_OVERLAP = 0.40f;
    /**
     * A same-title box whose better overlap score is above this is updated rather than added;
     * onlyUpdate also compares IoU with it.
     */
    private static final float MAX_OVERLAP_FOR_UPDATE = 0.25f;
    /**
     * Boxes of any title overlapping above this conflict, and the less confident one loses.
     */
    private static final float MAX_ANY_OVERLAP = 0.40f;
    /**
     * Detections narrower or lower than this many pixels are ignored.
     */
    private static final float MIN_SIZE = 5.0f;
    /**
     * IoU above which updateOnly treats two same-title boxes as the same location.
     */
    private static final float SAME_LOCATION_IOU = 0.75f;
    /**
     * Share of a tracked box that must lie inside a cleared area for it to be removed.
     */
    private static final float CLEARING_OVERLAP = 0.80f;

    /**
     * A LinkedList, so nonMaxSuppression can add and remove entries without shifting elements.
     */
    private final List<Recognition> trackedObjects = new LinkedList<>();

    public List<Recognition> getRecognitions() {
        return new ArrayList<>(trackedObjects);
    }
    public List<Recognition> getSensibleRecognitions() {
        // The capacity of 9 is only an initial size hint; the list grows if more entries make
        // sense.
        ArrayList<Recognition> sensibleRecognitions = new ArrayList<>(9);
        for (Recognition recognition : trackedObjects) {
            if (recognition.makeSense) {
                sensibleRecognitions.add(recognition);
            }
        }
        return sensibleRecognitions;
    }


    public List<Rect> getTrackedAreas() {
        List<Rect> tracked_areas = new ArrayList<>();
        for (Recognition rec:trackedObjects) {
            // Each Rect is copied, so callers can change the returned rectangles without moving
            // tracked entries.
            tracked_areas.add(new Rect(rec.location));
        }
        return tracked_areas;
    }
    public List<Rect> getSensibleAreas() {
        List<Rect> sensibleAreas = new ArrayList<>();
        for (Recognition rec:trackedObjects) {
            if (rec.makeSense) {
                sensibleAreas.add(new Rect(rec.location.left, rec.location.top, rec.location.right, rec.location.bottom));
            }
        }
        return sensibleAreas;
    }

    public int numberTrackedAreas() { return trackedObjects.size(); }


    /**
     * Every snapshot entry is flagged notFound before the detections are merged. Entries still
     * flagged afterwards have their confidence multiplied by diminishBy. The detections are then
     * merged a second time against the lowered confidences. For example, an unmatched entry at 0.8
     * with diminishBy 0.5 drops to 0.4, so an overlapping detection of another title at 0.6 that
     * lost in the first pass now replaces it.
     */
    public boolean processResultsAndDiminishNotUpdated(List<Recognition> rawResults, List<Recognition> trackerCopy, float diminishBy) {
        for (Recognition trackedRec : trackerCopy) {
            trackedRec.notFound = true;
        }
        boolean changed = false;
        for (Recognition recognition : rawResults) {
            RectF detectionFrameRect = new RectF(recognition.getLocation());
            if (detectionFrameRect.width() < MIN_SIZE || detectionFrameRect.height() < MIN_SIZE) {
                continue;
           }
            if (nonMaxSuppression(recognition, trackedObjects)) {
                changed = true;
            }
        }

        for (Recognition trackedRec : trackerCopy) {
            if (trackedRec.notFound) {
                trackedRec.confidence *= diminishBy; // diminish confidence for objects not found in this frame
                changed = true;
            }
        }
        for (Recognition recognition : rawResults) {
            RectF detectionFrameRect = new RectF(recognition.getLocation());
            if (detectionFrameRect.width() < MIN_SIZE || detectionFrameRect.height() < MIN_SIZE) {
                continue;
            }
            if (nonMaxSuppression(recognition, trackedObjects)) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Every snapshot entry is removed before the detections are merged, so detections are not
     * blocked by them. Afterwards each removed entry is passed to updateOnly, which updates any
     * surviving same-title entry that sits at nearly the same spot with it. The returned flag
     * covers only the detection pass, not the removals or those updates.
     */
    public boolean processResultsAndRemoveNotUpdated(List<Recognition> rawResults, List<Recognition> trackerCopy) {
        for (Recognition trackedRec : trackerCopy) {
            removeRecognition(trackedRec);
        }
        boolean changed = false;
        for (Recognition recognition : rawResults) {
            RectF detectionFrameRect = new RectF(recognition.getLocation());
            if (detectionFrameRect.width() < MIN_SIZE || detectionFrameRect.height() < MIN_SIZE) {
                continue;
            }
            if (nonMaxSuppression(recognition, trackedObjects)) {
                changed = true;
            }
        }
        for (Recognition trackedRec : trackerCopy) {
            updateOnly(trackedRec, trackedObjects);
        }
        return changed;
    }

    public boolean isTracking() {
        return false;
    }

    public void replace(List<Recognition> recognitions) {
        // Clearing first means that with a null list the tracker ends up empty.
        trackedObjects.clear();
        add(recognitions);
    }

    /** Add recognitions that should be tracked, possible overwriting previous ones. */
    public void add(final List<Recognition> recognitions) {
        // A null list is treated as nothing to add.
        if (recognitions == null) {
            return;
        }
        for (Recognition recog : recognitions) {
            trackedObjects.add(recog);
        }
    }

    /** Remove everything that's currently being tracked. */
    public void clearTrackedObjects() {
        trackedObjects.clear();
    }


    /**
     * Updates every same-title entry whose IoU with newRec is above 0.75, not only the best match,
     * and never adds or removes entries.
     */
    private void updateOnly(Recognition newRec,
                            List<Recognition> saved) {
        // find best overlaps for new current
        for (final Recognition oldRec : saved) {
            if (oldRec.title.equals(newRec.title)) {
                float correlation = Common.IOU(newRec.location, oldRec.location);
                if (correlation > SAME_LOCATION_IOU){ // found similar location (recognition rectangle)
                    oldRec.update(newRec);
                }
            }
        }
    }

    /** Returns true if the stored list was changed, either by an update or by adding the new recognition. */
    private boolean nonMaxSuppression(Recognition stored,
                                      List<Recognition> saved) {
        // Removals are deferred, because removing from saved inside the for-each loop would throw
        // ConcurrentModificationException.
        List<Recognition> toRemove = new LinkedList<>();

        boolean updated = false;
        boolean overlapsTooMuchWithNewBox = false;
        // find best overlaps for new current
        for (final Recognition oldRec : saved) {
            // Entries titled "debug" are never updated or removed, and they never block a new
            // detection.
            if (oldRec.title.equals("debug")) {
                continue;
            }
            final Rect trackedArea = oldRec.location;
            final Rect detectionFrame = stored.getLocation();
            // The area of intersection and the target area.
            Rect intersection = new Rect();
            // setIntersect leaves the empty Rect untouched when the boxes do not meet, so
            // intersectionArea is 0 in that case.
            boolean intersects = intersection.setIntersect(trackedArea, detectionFrame);
            float intersectionArea = intersection.width() * intersection.height();

            final float trackedAreaSize = trackedArea.width() * trackedArea.height();
            final float detectionAreaSize = detectionFrame.width() * detectionFrame.height();
            // Intersection over the smaller box is 1 when one box contains the other. For a 10x10
            // box at (0,0) and one at (5,0), the intersection is 5x10=50, this gives 50/100=0.5,
            // IoU is 50/150≈0.33, and betterCorr is 0.5.
            float correlation = intersectionArea / Math.min(trackedAreaSize, detectionAreaSize);
            boolean sameTitle = oldRec.title.equals(stored.title);

            float iou = intersectionArea / (trackedAreaSize + detectionAreaSize - intersectionArea);
            float betterCorr = Math.max(iou, correlation);
            boolean thereIsOverlap = intersects && (betterCorr > MAX_ANY_OVERLAP);
            boolean storedAtLeastAsConfident = stored.confidence >= oldRec.confidence;

            // The first same-title entry that overlaps by more than 0.25 absorbs the detection and
            // ends the search. Any entries collected in toRemove before it are kept.
            if (sameTitle && intersects && betterCorr > MAX_OVERLAP_FOR_UPDATE) { // found updatable recognition
                oldRec.update(stored);
                updated = true;
                overlapsTooMuchWithNewBox = true; // so we don't add it.
                break;
            }
            // Any other same-title entry conflicts even without overlap, so each title other than
            // "debug" keeps at most one entry. On equal confidence the new detection wins.
            if (sameTitle || thereIsOverlap) {
                if (storedAtLeastAsConfident) {
                    toRemove.add(oldRec);
                } else {
                    // Don't update, don't add new
                    overlapsTooMuchWithNewBox = true;
                }
            }
        }

        if (!overlapsTooMuchWithNewBox) {
            // A copy of the detection is stored, and the losing entries are removed only after it
            // has been added.
            saved.add(new Recognition(stored));
            for (Recognition l : toRemove)
                saved.remove(l);
            return true;
        }
        // True only after an in-place update; false when the detection was dropped.
        return updated;
    }


    /**
     * Like nonMaxSuppression but never adds or removes entries. An entry matches when it has the
     * same title and either IoU above 0.25 or overlap of the smaller box above 0.40, and only the
     * first match is updated.
     */
    private boolean onlyUpdate(Recognition stored,
                      List<Recognition> saved) {
        List<Recognition> toRemove = new LinkedList<>();
        Recognition oldRec = null;
        boolean updated = false;

        // find best overlaps for new current
        for (final Recognition oldRecLoop : saved) {
            if (oldRecLoop.title.equals("debug")) {
                continue;
            }
            final Rect trackedArea = oldRecLoop.location;
            final Rect detectionFrame = stored.getLocation();
            // The area of intersection and the target area.
            Rect intersection = new Rect();
            boolean intersects = intersection.setIntersect(trackedArea, detectionFrame);
            float intersectionArea = intersection.width() * intersection.height();

            final float trackedAreaSize = trackedArea.width() * trackedArea.height();
            final float detectionAreaSize = detectionFrame.width() * detectionFrame.height();
            float correlation = intersectionArea / Math.min(trackedAreaSize, detectionAreaSize);
            boolean sameTitle = oldRecLoop.title.equals(stored.title);

            float iou = intersectionArea / (trackedAreaSize+detectionAreaSize-intersectionArea);
            boolean thereIsOverlap = intersects && ((iou > MAX_OVERLAP_FOR_UPDATE) || (correlation > MAX_OVERLAP));

            if (sameTitle && thereIsOverlap) { // found updatable recognition
                updated = true;
                oldRec = oldRecLoop;
                break;
            }
        }
        if(updated) {
            oldRec.update(stored);
            return true;
        } else {
            return false;
        }
    }
    public void removeRecognition(Recognition tr) {
        // List.remove drops the first element equal to tr, if there is one.
        trackedObjects.remove(tr);
    }

    public void removeRecognitions(List<Recognition> trs) {
        for (Recognition tr : trs) {
            removeRecognition(tr);
        }
    }

    /**
     * With countHasChanged set, only entries whose hasChanged flag is set are considered. The
     * overlap is measured against the tracked box alone: a 10x10 box with a 9x10 part inside the
     * area gives 0.9, which exceeds 0.8, so it is removed and returned.
     */
    public List<Recognition> clearArea(Rect area, boolean countHasChanged) {
        List<Recognition> toBeCleared = new LinkedList<>();
        for (Recognition tracked : trackedObjects) {
            if (tracked.title.equals("debug")) {
                continue;
            }
            if (countHasChanged && !tracked.hasChanged) {
                continue;
            }
            final Rect trackedArea = tracked.location;
            final Rect detectionFrame = area;
            // The area of intersection and the target area.
            Rect intersection = new Rect();
            boolean intersects = intersection.setIntersect(trackedArea, detectionFrame);
            float intersectionArea = intersection.width() * intersection.height();
            final float trackedAreaSize = trackedArea.width() * trackedArea.height();
            // share of the tracked area that lies inside the cleared area
            float correlation = intersectionArea / trackedAreaSize;
            if (intersects && (correlation > CLEARING_OVERLAP)) {
                toBeCleared.add(tracked);
            }
        }
        for (Recognition tr : toBeCleared) {
            trackedObjects.remove(tr);
        }
        return toBeCleared;
    }
}
