/*
 * Checks the grid and rectangle helpers in Common and BlobMap on small cases traced by hand. It
 * covers squaring a box and shifting it onto a 1080x2340 screen, taking the union of card boxes,
 * and converting between inclusive grid cells and exclusive pixel edges. It also covers the
 * overlap score and how BlobMap joins, splits, measures and groups changed cells. BlobMap cells
 * are read as matrix[x][y], where 0 marks a cleared cell.
 */
package se.obvevik.pokerequityhud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The grid and rect rules that ChangeFinder and ChangeAnalyzer rest on, on the cases their
 * comments give.
 */
@RunWith(RobolectricTestRunner.class)
public class GeometryTest {

    /**
     * Squares a box on a 1080x2340 screen with the given smallest side and returns it for
     * comparison.
     */
    private static Rect squarified(int left, int top, int right, int bottom, int min) {
        Rect rect = new Rect(left, top, right, bottom);
        Common.squarify(rect, 1080, 2340, min);
        return rect;
    }

    private static Recognition at(int left, int top, int right, int bottom) {
        Rect location = new Rect(left, top, right, bottom);
        return new Recognition("HA", 1f, 0f, location, new Rect(location), new float[18]);
    }

    private static List<Point> points(int... xy) {
        List<Point> points = new ArrayList<>();
        for (int i = 0; i < xy.length; i += 2) {
            points.add(new Point(xy[i], xy[i + 1]));
        }
        return points;
    }

    @Test
    public void squarifyGrowsToASquareAndShiftsItBackOnScreen() {
        // The first box is 10x20 with a minimum of 30, so its side becomes 30 around centre (105,
        // 115), giving 90..120 and 100..130. The other three are already 200-pixel squares that
        // cross the right, left and bottom screen edges by 20, 20 and 60. Each is shifted back by
        // that much without shrinking.
        assertEquals(new Rect(90, 100, 120, 130), squarified(100, 105, 110, 125, 30));
        assertEquals(new Rect(880, 100, 1080, 300), squarified(900, 100, 1100, 300, 0));
        assertEquals(new Rect(0, 100, 200, 300), squarified(-20, 100, 180, 300, 0));
        assertEquals(new Rect(100, 2140, 300, 2340), squarified(100, 2200, 300, 2400, 0));
    }

    @Test
    public void chainUnionTakesTheExtentOfEveryCard() {
        List<Recognition> chain = List.of(at(0, 100, 50, 170), at(60, 40, 110, 230),
                at(120, 100, 170, 170));
        assertEquals(new Rect(0, 40, 170, 230), Common.chainUnion(chain));
    }

    @Test
    public void gridConversionsAndOverlapScores() {
        Rect rect = new Rect(2, 3, 4, 5);
        // The inclusive cells 2..4 and 3..5 times 2 give left and top 4 and 6, and right and
        // bottom (4+1)*2=10 and (5+1)*2=12. Dividing by 2 then gives back the same cells.
        Common.multiplyRectInclusiveToExclusive(rect, 2);
        assertEquals(new Rect(4, 6, 10, 12), rect);
        Common.divideRect(rect, 2);
        assertEquals(new Rect(2, 3, 4, 5), rect);

        // The two boxes share a 5x10 strip, so the score is 50 / (100 + 100 - 50) = 1/3.
        assertEquals(1 / 3f, Common.IOU(new Rect(0, 0, 10, 10), new Rect(5, 0, 15, 10)), 1e-6);
        assertEquals(0.5f, Common.IOU(25f, 100f), 1e-4);
    }

    @Test
    public void blobMapJoinsNeighboursSplitsWhenPartlyClearedAndChecksClampedAreas() {
        BlobMap map = new BlobMap(10, 10);
        // (0,1), (2,1) and (4,1) sit one cell apart and (5,5) is far from all of them, so each
        // point starts its own blob.
        map.addPoints(points(0, 1, 2, 1, 4, 1, 5, 5));
        assertEquals(4, map.blobs.size());
        // The bridging points join the three blobs of the row into one.
        map.addPoints(points(1, 1, 3, 1));
        assertEquals(2, map.blobs.size());
        // getRectForBlob gives an inclusive box, so a blob one row high has top equal to bottom.
        assertEquals(new Rect(0, 1, 4, 1), map.getRectForBlob(map.matrix[0][1]));

        // Clearing the middle column leaves two blobs of the row.
        map.clearArea(new Rect(2, 0, 2, 3));
        // Three blobs remain: the two halves of the row and the lone (5,5).
        assertEquals(3, map.blobs.size());
        assertEquals(0, map.matrix[2][1]);
        assertTrue(map.matrix[1][1] != map.matrix[3][1]);

        // An area runs from its start cell to its end cell. One reaching past the 10x10 map is cut
        // to the map and still finds (5,5), and one starting at (6,6) misses it. One whose end
        // lies before its start covers no cell.
        assertTrue(map.hasAreaChanged(5, 5, 20, 20));
        assertFalse(map.hasAreaChanged(6, 6, 20, 20));
        assertFalse(map.hasAreaChanged(5, 5, 4, 4));
    }

    @Test
    public void fittingBlobsStayWithinTheLargestSideAllowed() {
        // An L of changed cells with a 30x20 box, and two 2x2 blobs: with maxSize 50 the union
        // may reach 50x50, so the near blob fits and the far one does not.
        BlobMap map = new BlobMap(100, 100);
        List<Point> corner = new ArrayList<>();
        // Builds row y=0 for x 0..30 and column x=0 for y 0..20, where Math.min repeats y=20. All
        // of these cells join into one blob.
        for (int i = 0; i <= 30; i++) {
            corner.add(new Point(i, 0));
            corner.add(new Point(0, Math.min(i, 20)));
        }
        map.addPoints(corner);
        map.addPoints(points(45, 20, 46, 20, 45, 21, 46, 21, 60, 0, 61, 0, 60, 1, 61, 1));
        Integer first = map.matrix[0][0];

        // Joining the near blob at 45..46, 20..21 gives a box 46 wide. Adding the one at 60..61
        // would make it 61 wide, past 50, so that blob is left out.
        Pair<Rect, List<Integer>> fitting = map.getAllFittingBlobs(first, 50);

        assertEquals(new Rect(0, 0, 46, 21), fitting.first);
        assertEquals(List.of(first, map.matrix[45][20]), fitting.second);
        // Grouping only reports the union; the first blob's own box in the map is unchanged.
        assertEquals(new Rect(0, 0, 30, 20), map.getRectForBlob(first));

        // Single cells have empty inclusive boxes; the union still covers both.
        BlobMap cells = new BlobMap(10, 10);
        cells.addPoints(points(1, 1, 5, 3));
        assertEquals(new Rect(1, 1, 5, 3), cells.getAllFittingBlobs(cells.matrix[1][1], 50).first);
    }
}
