/*
 * Tests ChangeAnalyzer, PixelDetector and TFLiteObjectDetectionAPIModel on a fixed 1080x2340 RGBA
 * frame. Each test seeds the analyzer's trackers and the sensifier with hand-built Recognition
 * objects and feeds a frame with a list of changed areas. It then calls run and checks how often
 * each card was inspected, or whether it was marked changed. The RenderScript context, the
 * detector and the analyzer are made fresh for each test, and stop is called after each one.
 */
package se.obvevik.pokerequityhud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.obvevik.pokerequityhud.poker.BoardSensifier;

/**
 * Drives ChangeAnalyzer as ChangeFinder builds and feeds it: a real detector (which finds nothing
 * here) and a 1080x2340 frame. The test calls run() as the processing thread would; the paused
 * clock keeps the analyzer's own delayed posts from firing.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangeAnalyzerTest {
    private final BoardSensifier sensifier = new BoardSensifier();
    private RenderScript rs;
    private ChangeAnalyzer analyzer;
    private Allocation frame;

    @Before
    public void setUp() throws Exception {
        // The detector built below reads the game from the shared Settings. One test switches the
        // game to 6plus, so it is reset here.
        Settings.getInstance().game = "holdem";
        rs = RenderScript.create(RuntimeEnvironment.getApplication());
        TFLiteObjectDetectionAPIModel detector = TFLiteObjectDetectionAPIModel.create(
                RuntimeEnvironment.getApplication().getAssets(), rs);
        analyzer = new ChangeAnalyzer(rs, detector, sensifier,
                new Handler(Looper.getMainLooper()), () -> { }, 40);
        frame = Allocation.createTyped(rs, Type.createXY(rs, Element.RGBA_8888(rs), 1080, 2340));
    }

    @After
    public void tearDown() {
        analyzer.stop();
    }

    private static Recognition card(String title, int left, int top, boolean changed) {
        // Puts 0.9 at slot 1 + rank index and at slot 14 + suit index, leaving slot 0 at zero. The
        // card box is 60 by 90 pixels, and the second box reaches 100 pixels beyond it on each
        // side.
        float[] scores = new float[18];
        scores[1 + Recognition.RANK_LETTERS.indexOf(title.charAt(1))] = 0.9f;
        scores[14 + Recognition.SUITE_LETTERS.indexOf(title.charAt(0))] = 0.9f;
        Recognition r = new Recognition(title, 1.8f, 0.5f, new Rect(left, top, left + 60, top + 90),
                new Rect(left - 100, top - 100, left + 200, top + 200), scores);
        r.hasChanged = changed;
        return r;
    }

    private void newFrame(List<Rect> changedAreas) {
        // Every frame gets fresh empty lists for its first two lists.
        analyzer.receiveNewFrame(frame, new ArrayList<>(), new ArrayList<>(), changedAreas);
    }

    @Test
    public void changedHandCardsAreReinspectedLeastRecentlyInspectedFirst() throws Exception {
        // The sensibleCardsChanged step inspects changed hand cards. A stays changed after its
        // inspection (the tracker drops it), so the step's next due run must turn to C, which
        // has not been inspected yet. The unchanged board card keeps the "all cards changed"
        // step out of the way.
        Recognition a = card("HA", 100, 1500, true);
        Recognition c = card("SK", 800, 1500, true);
        analyzer.tracker.add(List.of(a));
        analyzer.verifiedTracker.add(List.of(c));
        sensifier.hand = new ArrayList<>(List.of(a, c));
        sensifier.board = new ArrayList<>(List.of(card("D2", 400, 600, false)));

        newFrame(new ArrayList<>());
        analyzer.run();
        assertEquals(2, a.timesInspected);
        assertTrue(a.inspectTime > 0);

        // Sleeps in real time past the step's delay, with a 50 ms margin, so its next run is due.
        Thread.sleep(ChangeAnalyzer.SENSIBLE_CARDS_CHANGE_DELAY + 50);
        analyzer.run();
        assertEquals(2, c.timesInspected);
    }

    @Test
    public void elongatedChangeIsReanalysedInSquaresInsideItsRect() {
        // A changed column of cells from y 400 to 2200 is squared to (0,400,1080,2200). Its
        // bottom square (0,1120,1080,2200) holds the unchanged tracked card, so the card is
        // inspected by the whole rect and again by that square.
        Recognition tracked = card("CQ", 100, 1900, false);
        analyzer.tracker.add(List.of(tracked));
        List<Rect> column = new ArrayList<>();
        for (int y = 400; y < 2200; y += 40) {
            column.add(new Rect(800, y, 840, y + 40));
        }

        newFrame(column);
        analyzer.run();

        assertEquals(3, tracked.timesInspected);
    }

    @Test
    public void pixelDetectorKeepsTheSuiteOfEveryCard() {
        // Built on the same frame. updateLayers records one suit entry per card, in list order.
        PixelDetector detector = new PixelDetector(rs, frame);
        Recognition hearts = card("HA", 100, 100, false);
        Recognition spades = card("SK", 200, 100, false);
        detector.updateLayers(new Rect(0, 0, 400, 400), List.of(hearts, spades));
        assertEquals(hearts.toCard().suite, detector.cardSuiteData[0]);
        assertEquals(spades.toCard().suite, detector.cardSuiteData[1]);
    }

    @Test
    public void detectorMadeAgainFromAnOldOneSearchesSixPlusRanksOnly() throws Exception {
        TFLiteObjectDetectionAPIModel old = TFLiteObjectDetectionAPIModel.create(
                RuntimeEnvironment.getApplication().getAssets(), rs);
        Settings.getInstance().game = "6plus";
        // Made from the existing detector after the game has changed, so it picks up 6plus. A
        // six-plus deck has nine ranks, six to ace.
        TFLiteObjectDetectionAPIModel made = TFLiteObjectDetectionAPIModel.create(old);
        assertEquals(5, made.RANK_OFFSET);
        assertEquals(9, made.NR_RANKS);
    }

    @Test
    public void changeInLastPartialRowOfTallFrameMarksTheCardThere() {
        // 2340 is not a multiple of the 40 px cell, so y 2320..2340 is a partial last row.
        Recognition bottom = card("H7", 0, 2250, false);
        analyzer.tracker.add(List.of(bottom));

        // 2340 / 40 is 58.5, so rows 0 to 57 are full and a change at y 2320 falls in the half
        // row. The card spans y 2250 to 2340 and x 0 to 60, so it covers the change.
        newFrame(Collections.singletonList(new Rect(0, 2320, 27, 2340)));

        assertTrue(bottom.hasChanged);
    }
}
