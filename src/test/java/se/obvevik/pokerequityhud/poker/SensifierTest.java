/*
 * Feeds synthetic card detections into BoardSensifier and checks that it splits them into hand and
 * board strings for Hold'em and Omaha. It also checks that SensibleLocationTracker caps its hand
 * areas. card builds one Recognition and row lays cards out left to right. sensify sets the game
 * on the shared Settings instance before fetching the sensifier, which the Omaha test shows is
 * then an OmahaSensifier.
 */
package se.obvevik.pokerequityhud.poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.obvevik.pokerequityhud.Recognition;
import se.obvevik.pokerequityhud.Settings;

@RunWith(RobolectricTestRunner.class)
public class SensifierTest {

    /**
     * A detection as TFLiteObjectDetectionAPIModel.recognize builds it: suit letter then rank
     * letter, a 60x90 card, the analysed square as zoom rect, and 18 class scores.
     */
    private static Recognition card(String title, int left, int top) {
        float[] scores = new float[18];
        scores[0] = 0.05f;
        // Slot 0 holds a low score, slots 1 to 13 follow RANK_LETTERS and slots 14 onward
        // SUITE_LETTERS; for "HA", 0.9 goes at 1 plus the index of A and at 14 plus the index of
        // H.
        scores[1 + Recognition.RANK_LETTERS.indexOf(title.charAt(1))] = 0.9f;
        scores[14 + Recognition.SUITE_LETTERS.indexOf(title.charAt(0))] = 0.9f;
        return new Recognition(title, 1.5f, 2.4f, new Rect(left, top, left + 60, top + 90),
                new Rect(left - 120, top - 105, left + 180, top + 195), scores);
    }

    /** Cards in a row, 80 px apart, added to the detections in reverse order. */
    private static void row(List<Recognition> detections, int left, int top, String... titles) {
        for (int i = 0; i < titles.length; i++) {
            // Inserting at index 0 reverses the list, so the expected strings only come out if the
            // sensifier orders cards by position; a row at left 400 puts HA at 400 and SK at 480.
            detections.add(0, card(titles[i], left + 80 * i, top));
        }
    }

    private static BoardSensifier sensify(String game, List<Recognition> detections) {
        Settings.getInstance().game = game;
        BoardSensifier sensifier = BoardSensifier.getInstance();
        // Cleared first so nothing left from an earlier call affects the result.
        sensifier.clear();
        sensifier.sensify(detections);
        return sensifier;
    }

    @Test
    public void holdemHandAndRiverAreReadFromTheirRows() {
        List<Recognition> detections = new ArrayList<>();
        row(detections, 200, 800, "D2", "C7", "H9", "SJ", "DK");
        row(detections, 400, 1500, "HA", "SK");

        BoardSensifier sensifier = sensify("holdem", detections);

        assertEquals("HA SK ", sensifier.handString);
        assertEquals("D2 C7 H9 SJ DK ", sensifier.boardString);
    }

    @Test
    public void omahaFourCardHandAndFlopAreReadFromTheirRows() {
        List<Recognition> detections = new ArrayList<>();
        row(detections, 200, 800, "D2", "C7", "H9");
        row(detections, 400, 1500, "HA", "SK", "C5", "D5");

        BoardSensifier sensifier = sensify("omaha", detections);

        assertTrue(sensifier instanceof OmahaSensifier);
        assertEquals("HA SK C5 D5 ", sensifier.handString);
        assertEquals("D2 C7 H9 ", sensifier.boardString);
    }

    @Test
    public void locationTrackerKeepsAtMostFiveAreas() {
        SensibleLocationTracker tracker = new SensibleLocationTracker();
        for (int i = 0; i < 8; i++) {
            tracker.setHand(1f, new Rect(200 * i, 0, 200 * i + 100, 100));
        }
        assertEquals(SensibleLocationTracker.MAX_TRACKED_AREAS, tracker.handAreas.size());
    }
}
