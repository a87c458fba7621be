/*
 * Keeps up to five candidate screen rectangles each for the hand cards and the board cards, and
 * picks between them by a time-weighted score. setHand and setBoard merge a detected rectangle
 * into the candidate it overlaps most, or add it, and mark that candidate current. Each update
 * decays all scores with a ten-second half-life, while the current candidate also accumulates its
 * raw score over time. getHandArea and getBoardArea report the top scorer, and canChange,
 * hasChanged and getChangeTime compare it with the current ones. Times are wall-clock milliseconds
 * from Calendar.
 */
package se.obvevik.pokerequityhud.poker;

import android.graphics.Rect;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import se.obvevik.pokerequityhud.Common;

public class SensibleLocationTracker {
    static final int MAX_TRACKED_AREAS = 5;
    static final double HALF_LIFE = 10.0;

    static final double LOG2 = Math.log(2);

    /**
     * Per-second decay constant, ln 2 / 10 ≈ 0.0693, so a candidate that is not current halves its
     * time-valued score every 10 seconds.
     */
    static final double decayRate = LOG2 / HALF_LIFE;



    static final float IOU_THRESHOLD = 0.5f;

    /**
     * Positions of the most likely areas for hand- and board-cards on the screen.
     */
    List<AreaData> handAreas = new ArrayList<>(MAX_TRACKED_AREAS);
    List<AreaData> boardAreas = new ArrayList<>(MAX_TRACKED_AREAS);

    /**
     * Candidates last returned by setArea; null until a detection arrives, and again after a call
     * with a null area. Only these grow in updateEnabled.
     */
    AreaData currentHand = null;
    AreaData currentBoard = null;
    /**
     * Wall-clock times of the last setHand and setBoard calls; timeSinceUpdate measures from the
     * later one.
     */
    long handAreaDetectionTime = 0;
    long boardAreaDetectionTime = 0;



    /**
     * Return true if there is a non-stable state.
     * That is, if switching which areas are actively tracked would change the state of things.
     */
    public boolean canChange(){
        return getBestAreaData(handAreas)!=currentHand || getBestAreaData(boardAreas)!=currentBoard;
    }

    /**
     * Find at which time the thisTimeArea has a higher score than thatTimeArea.
     */
    private long approximateSwitch(AreaData thisTimeArea, AreaData thatTimeArea, long startTime, int steps){
        // Works on clones, so repeated searches all start from the same scores; thisTimeArea gains
        // while thatTimeArea only decays. The first step also covers the gap since each clone's
        // own timeUpdated. Returns startTime unchanged if thisTimeArea already scores at least as
        // high.
        AreaData thisClone = new AreaData(thisTimeArea);
        AreaData thatClone = new AreaData(thatTimeArea);
        long time = startTime;
        while (thisClone.timeValuedScore < thatClone.timeValuedScore){
            time+=steps;
            thisClone.updateEnabled(time);
            thatClone.updateDisabled(time);
        }
        return time;
    }

    private long finetuneSwitchTime(AreaData thisTimeArea, AreaData thatTimeArea){
        long time = Calendar.getInstance().getTimeInMillis();
        // Coarse-to-fine search from now: each pass searches with half the previous step, then
        // steps back one step so that the next, finer pass starts before the crossing. Steps run
        // 2000, 1000, 500, 250, 125, 62 and 31 ms, and adding the final 31 back gives the last
        // crossing found. If no pass ever advances, the step-backs add up and the result is 3937
        // ms before now.
        int steps=4000;
        while (steps>50){
            time = approximateSwitch(thisTimeArea, thatTimeArea, time, steps/2);
            steps/=2;
            time-=steps;
        }
        return time+steps;
    }

    /**
     * Return the time in milliseconds when a change would occur.
     * Returns -1 if there is no change.
     */
    public long getChangeTime(){
        // -1 means no pending change; a null current entry also leaves -1, since there is nothing
        // to time against.
        long handChangeTime=-1;
        long boardChangeTime=-1;
        AreaData thisTimeHand = getBestAreaData(handAreas);
        AreaData thisTimeBoard = getBestAreaData(boardAreas);

        if(thisTimeHand!=currentHand && currentHand!=null){
            // The current entry is passed as the one that gains, so the result is when it, kept
            // enabled, catches up with the leader's decaying score.
            handChangeTime=finetuneSwitchTime(currentHand, thisTimeHand);
        }
        if(thisTimeBoard!=currentBoard && currentBoard!=null){
            boardChangeTime=finetuneSwitchTime(currentBoard, thisTimeBoard);
        }

        long retval=handChangeTime;
        // Keeps the earlier of the two valid times, e.g. hand 1500 and board 1200 give 1200; -1
        // only when neither has one.
        if(boardChangeTime!=-1 && (retval==-1 || boardChangeTime<retval))
            retval=boardChangeTime;
        return retval;
    }

    public boolean hasChanged(){
        // The leaders are read before the update, so the comparison shows whether updating alone
        // moved the lead.
        AreaData thisTimeHand = getBestAreaData(handAreas);
        AreaData thisTimeBoard = getBestAreaData(boardAreas);
        updateList(handAreas, currentHand);
        updateList(boardAreas, currentBoard);
        return thisTimeHand != getBestAreaData(handAreas) || thisTimeBoard != getBestAreaData(boardAreas);
    }


    /**
     * One candidate rectangle with its latest raw detection score and the decayed, accumulated
     * score that ranks it; timeUpdated is when timeValuedScore was last advanced.
     */
    private class AreaData{
        long timeUpdated;
        Rect area;
        double score;
        double timeValuedScore;

        AreaData(long timeUpdated, Rect area, double score){
            this.timeUpdated = timeUpdated;
            this.area = area;
            this.score = score;
            // A new candidate enters ranked by its first detection score alone.
            this.timeValuedScore = score;
        }

        /**
         * Copies the numbers but shares the same Rect object, which the score updates used by
         * approximateSwitch never touch.
         */
        AreaData(AreaData clone){
            this.timeUpdated=clone.timeUpdated;
            this.area=clone.area;
            this.score=clone.score;
            this.timeValuedScore=clone.timeValuedScore;
            this.timeUpdated=clone.timeUpdated;
        }

        @Override
        public String toString() {
            return ""+area+" score="+score;
        }

        void updateEnabled(long timeNow){
            double dt=(timeNow-timeUpdated)/1000.0;
            // Decays the old value over dt seconds and adds dt times the raw score; held steady it
            // approaches score/decayRate, about 14.4 times the score, e.g. 0.9 settles near 13.0.
            timeValuedScore=timeValuedScore*Math.exp(-decayRate*dt)+dt*score;
            timeUpdated=timeNow;
        }

        void updateDisabled(long timeNow){
            double dt=(timeNow-timeUpdated)/1000.0;
            // Decay only: after 10 s a value of 8 drops to 4.
            timeValuedScore=timeValuedScore*Math.exp(-decayRate*dt);
            timeUpdated=timeNow;
        }
    }

    private AreaData getBestMatch(Rect area, List<AreaData> areas){
        AreaData bestMatch=null;
        // Starting at IOU_THRESHOLD means only overlaps strictly above 0.5 can match; among
        // several the largest wins, and the first one wins on equal values.
        float bestIOU=IOU_THRESHOLD;
        for(AreaData other:areas){
            float IOU= Common.IOU(area, other.area);
            if(IOU>bestIOU){
                bestIOU=IOU;
                bestMatch=other;
            }
        }
        return bestMatch;
    }

    /**
     * Add candidate screen location.
     * Updates an existing entry if its overlap with the area is above the threshold.
     * Otherwise adds a new entry, removing the lowest scored one when the list is full.
     */
    private AreaData setArea(float score, Rect area, List<AreaData> areas, AreaData currentArea){
        long now=Calendar.getInstance().getTimeInMillis();
        // Advances all scores to now first, so the eviction below compares current values and the
        // outgoing current entry gets credit up to this call.
        updateList(areas, currentArea);
        AreaData bestArea=null;
        // A null area returns null, which the callers store as current, so afterwards no candidate
        // accumulates.
        if(area!=null) {
            bestArea = getBestMatch(area, areas);
            if(bestArea==null){
                // A new entry keeps the caller's Rect object itself, so the merge below leaves it
                // unchanged and any later change the caller makes to that Rect shows up here.
                bestArea=new AreaData(now, area, score);
                if(areas.size()>=MAX_TRACKED_AREAS){
                    // Evicts the entry with the lowest time-valued score, the first one on equal
                    // values, which may be the current entry.
                    int oldestDataIndex=0;
                    double oldestScore=areas.get(0).timeValuedScore;
                    for(int i=1;i<areas.size();++i){
                        if(areas.get(i).timeValuedScore<oldestScore){
                            oldestScore=areas.get(i).timeValuedScore;
                            oldestDataIndex=i;
                        }
                    }
                    areas.remove(oldestDataIndex);
                }
                areas.add(bestArea);
            }
            bestArea.score=score;
            // Grows the stored rectangle to cover the new one, then moves each edge a third of the
            // way toward it with integer division: stored left 100 and new 130 give union 100,
            // then 110; stored right 200 and new 230 give union 230, which stays 230.
            bestArea.area.union(area);
            bestArea.area.left=(bestArea.area.left*2+area.left)/3;
            bestArea.area.top=(bestArea.area.top*2+area.top)/3;
            bestArea.area.right=(bestArea.area.right*2+area.right)/3;
            bestArea.area.bottom=(bestArea.area.bottom*2+area.bottom)/3;
        }
        return bestArea;
    }

    /**
     * Add candidate screen location for hand cards.
     */
    public void setHand(float score, Rect area){
        // The returned entry becomes current even when it is not the top scorer, so it is the one
        // that grows on later updates.
        currentHand = setArea(score, area, handAreas, currentHand);
        handAreaDetectionTime=Calendar.getInstance().getTimeInMillis();
        logList(handAreas);
    }

    /**
     * Add candidate screen location for board cards.
     */
    public void setBoard(float score, Rect area){
        currentBoard = setArea(score, area, boardAreas, currentBoard);
        boardAreaDetectionTime=Calendar.getInstance().getTimeInMillis();
        logList(boardAreas);
    }


    /**
     * Update priority values for all candidate locations.
     */
    private void updateList(List<AreaData> areas, AreaData currentArea){
        long now = Calendar.getInstance().getTimeInMillis();
        for(AreaData area:areas){
            // Identity check, so only the entry held as current, and only if it is in this list,
            // accumulates.
            if(area==currentArea){
                area.updateEnabled(now);
            }else{
                area.updateDisabled(now);
            }
        }
    }

    private void logList(List<AreaData> areas){
        for(AreaData area : areas){
        }
    }

    /**
     * Get the AreaData object with highest priority.
     */
    private AreaData getBestAreaData(List<AreaData> areas){
        AreaData retval=null;
        // Starting at 0 with a strict comparison means entries scoring 0 or less are never
        // returned, and an empty list gives null; on equal scores the earlier entry wins.
        double bestScore=0;
        for(AreaData data:areas){
            if(data.timeValuedScore>bestScore){
                bestScore=data.timeValuedScore;
                retval=data;
            }
        }
        return retval;
    }

    /**
     * Advances scores to now without a new detection, so the leader can shift through decay and
     * growth alone.
     */
    public void update(){
        updateList(handAreas, currentHand);
        updateList(boardAreas, currentBoard);
    }

    public Pair<Rect, Float> getHandArea(){
        AreaData best=getBestAreaData(handAreas);
        if(best==null)
            return null;
        // The pair holds the live Rect, which later merges change in place, and the score narrowed
        // to float.
        return new Pair<>(best.area, (float)best.timeValuedScore);
    }

    public Pair<Rect, Float> getBoardArea(){
        AreaData best=getBestAreaData(boardAreas);
        if(best==null)
            return null;
        return new Pair<>(best.area, (float)best.timeValuedScore);
    }

    public long timeSinceUpdate(){
        long now = Calendar.getInstance().getTimeInMillis();
        // Both times start at 0, so before any detection this returns the full epoch milliseconds.
        now-=Math.max(handAreaDetectionTime, boardAreaDetectionTime);
        return now;
    }
}
