/*
 * Checks each chart and its text form against its calculator for a fixed hand and board. deal sets
 * the game and cards on the shared Settings, and inflate builds the view from its layout. The
 * await helpers idle the main looper until the background calculations are done and the view shows
 * new data. Text views are parsed back into columns and compared with the bars, to within
 * rounding, so chart and text must show the same numbers.
 */
package se.obvevik.pokerequityhud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.AsyncTask;
import android.renderscript.RenderScript;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import se.obvevik.pokerequityhud.poker.BoardSensifier;
import se.obvevik.pokerequityhud.poker.DistributionsCalculator;

/** The chart and text views, each fed by its calculator's callback for the cards on the sensifier. */
@RunWith(RobolectricTestRunner.class)
public class ChartsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Sets game and cards; game first, as omaha has its own sensifier. */
    private Settings deal(String game, String hand, String board) {
        Settings settings = Settings.getInstance();
        settings.game = game;
        settings.handTypeOpponent = false;
        BoardSensifier sensifier = settings.getSensifier();
        sensifier.handString = hand;
        sensifier.boardString = board;
        return settings;
    }

    /** The chart view inside the layout's FrameLayout, as OverlayService takes it. */
    @SuppressWarnings("unchecked")
    private <T extends View> T inflate(int layout) {
        // Inflating against a LinearLayout parent without attaching gives the frame proper layout
        // params; the chart is its first child.
        ViewGroup frame = (ViewGroup) LayoutInflater.from(context).inflate(layout, new LinearLayout(context), false);
        return (T) frame.getChildAt(0);
    }

    /** Runs posted callbacks until every calculation has ended and the view shows its result. */
    private static void await(BooleanSupplier shown) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Checked before idling, so a finished task has posted its last callback.
            boolean idle = pool.getActiveCount() == 0;
            ShadowLooper.idleMainLooper();
            if (idle && shown.getAsBoolean()) return;
            // A calculation that has not ended within 30 seconds fails the test instead of hanging
            // it.
            assertTrue("calculation timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static float[] values(BarChart chart) {
        List<BarEntry> entries = chart.getBarData().getDataSets().get(0).getEntries();
        float[] values = new float[entries.size()];
        for (int i = 0; i < values.length; i++) values[i] = entries.get(i).getY();
        return values;
    }

    /** Values after the chart's own calculation (started by its constructor) has ended. */
    private static float[] shown(BarChart chart) {
        // The data stays null until the constructor's calculation ends, so non-null means the
        // result is shown.
        await(() -> chart.getBarData() != null);
        return values(chart);
    }

    private static float[] update(BarChart chart) {
        BarData before = chart.getBarData();
        ((UpdatableBarChart) chart).update();
        // Compared by reference: SklanskyChart already shows zero data from its constructor, and
        // each result arrives as a new BarData object.
        await(() -> chart.getBarData() != before);
        return values(chart);
    }

    /** The text's two rows, split into columns. */
    private static String[][] update(TextView text) {
        ((UpdatableBarChart) text).update();
        await(() -> text.length() > 0);
        // Html.fromHtml has turned the br between the rows into a newline.
        String[] lines = text.getText().toString().split("\n");
        return new String[][]{cells(lines[0]), cells(lines[1])};
    }

    private static String[] cells(String line) {
        // The padding is non-breaking spaces, so they are turned into plain spaces and runs of
        // them split the columns.
        return line.replace('\u00a0', ' ').trim().split(" +");
    }

    private static float[] percents(String[] cells) {
        float[] values = new float[cells.length];
        for (int i = 0; i < cells.length; i++) values[i] = Float.parseFloat(cells[i].replace("%", ""));
        return values;
    }

    /** Text column i (top row first) is chart bar 7 - i (bar 0 is the bottom row). */
    private void assertHandTypeTextMatches(float[] bars) {
        float[] columns = percents(update((TextView) inflate(R.layout.hand_type_text))[1]);
        assertEquals(8, columns.length);
        // The text shows whole percents, so a bar may differ from its column by up to 0.5.
        for (int i = 0; i < 8; i++) assertEquals(bars[7 - i], columns[i], 0.501);
    }

    @Test
    public void handTypesHoldemShareEachType() {
        deal("holdem", "SA HA", "DA S7 C2").handTypeCumulative = false;
        float[] bars = shown(inflate(R.layout.hand_type_chart));
        // Bars from the bottom: pair, two pair, trips, straight, flush, full house, quads, SF.
        // Trips on the flop leave no pair or two pair, and the trips+ rows share all deals.
        assertEquals(8, bars.length);
        // A zero sum needs no tolerance. The 100 total allows 0.05 for float rounding.
        assertEquals(0, bars[0] + bars[1], 0);
        assertEquals(100, bars[2] + bars[3] + bars[4] + bars[5] + bars[6] + bars[7], 0.05);
        assertTrue(bars[2] > 0 && bars[5] > 0);
        assertHandTypeTextMatches(bars);
    }

    @Test
    public void handTypesOmahaCumulative() {
        deal("omaha", "SA HA D2 C3", "DA S7 C8").handTypeCumulative = true;
        float[] bars = shown(inflate(R.layout.hand_type_chart));
        // Two aces in hand and an ace on the board make at least trips on every deal, so the
        // cumulative trips and pair rows are both 100.
        assertEquals(100, bars[2], 0.05);
        assertEquals(100, bars[0], 0.05);
        assertTrue(bars[3] < 100);
        // Cumulative rows never rise going from pair up to straight flush.
        for (int i = 0; i < 7; i++) assertTrue(bars[i] >= bars[i + 1]);
        assertHandTypeTextMatches(bars);
    }

    @Test
    public void handTypesSixPlusCumulativeInDisplayOrder() {
        // River: a spade gives a flush (5 of 30), an ace or king a full house (4 of 30).
        deal("6plus", "SA HA", "SK SQ S7 HK").handTypeCumulative = true;
        float[] bars = shown(inflate(R.layout.hand_type_chart));
        // The flush (bar 5) is shown above the full house (bar 4), which adds to it.
        assertTrue(bars[5] > 0);
        assertTrue(bars[4] > bars[5]);
        assertHandTypeTextMatches(bars);
    }

    @Test
    public void equityFallsAsOpponentsAreAdded() {
        Settings settings = deal("holdem", "SA HA", "");
        settings.opponents = 3;
        settings.opponentMinClass = 0;
        // Three opponents give three bars, for one, two and three opponents, labelled 2p to 4p by
        // player count.
        float[] bars = update((BarChart) inflate(R.layout.different_opponents_chart));
        assertEquals(3, bars.length);
        // Pocket aces win about 85 percent against one random hand; the 3-point tolerance covers
        // sampling noise.
        assertEquals(85.5, bars[0], 3);
        assertTrue(bars[0] > bars[1] && bars[1] > bars[2]);

        String[][] rows = update((TextView) inflate(R.layout.different_opponents_text));
        assertArrayEquals(new String[]{"2p", "3p", "4p"}, rows[0]);
        float[] columns = percents(rows[1]);
        for (int i = 0; i < 3; i++) assertEquals(bars[i], columns[i], 0.501);
    }

    @Test
    public void distributionsRunToTheEnd() {
        // The distributions calculator is given a RenderScript context before the chart starts it.
        deal("holdem", "SA HA", "").rs = RenderScript.create(context);
        DistributionsChart chart = inflate(R.layout.distributions_chart);
        float[] bars = shown(chart);
        // The outer loop ran all 1000 samples, matching DISTRIBUTIONS_OUTER_ITERATIONS.
        assertEquals(1000, DistributionsCalculator.getInstance().getProbability("SA HA", "", "holdem").outerIterations);
        // The kernel does not run here, so every bin stays empty.
        assertEquals(20, bars.length);
        for (float bar : bars) assertEquals(0, bar, 0);
        assertEquals(">50 0%   >75 0%   >90 0%", chart.description.getText());
    }

    @Test
    public void sklanskyGroups() {
        // Queen-deuce offsuit does much worse against group 1 than against group 9.
        Settings settings = deal("holdem", "HQ C2", "");
        settings.sklanskyCumulative = false;
        SklanskyChart chart = inflate(R.layout.sklansky_chart);
        float[] groups = update(chart);
        assertEquals(9, groups.length);
        assertTrue(groups[0] < groups[8]);

        String[][] rows = update((TextView) inflate(R.layout.sklansky_text));
        assertArrayEquals("1 2 3 4 5 6 7 8 9".split(" "), rows[0]);
        float[] columns = percents(rows[1]);
        for (int i = 0; i < 9; i++) assertEquals(groups[i], columns[i], 0.501);

        // Cumulative: slot j covers groups 1..j+1, so slot 9 is the equity against any hand.
        settings.sklanskyCumulative = true;
        float[] upTo = update(chart);
        // Slot 0 covers group 1 alone, so it equals the non-cumulative value exactly.
        assertEquals(groups[0], upTo[0], 0);
        // Equity against any hand mixes all the groups, so it lies between the strongest and the
        // weakest group's values.
        assertTrue(groups[0] < upTo[8] && upTo[8] < groups[8]);
    }
}
