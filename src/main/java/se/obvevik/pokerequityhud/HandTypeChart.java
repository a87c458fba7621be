/*
 * Draws hand-type probabilities for the current hand and board as a horizontal bar chart with
 * eight bars per data set. Each constructor runs setUpChart, which fixes the value axes to a 0–100
 * percent range, turns off touch and zoom, registers the chart as its own layout listener and
 * calls update. update reads the shared Settings and asks HandTypeCalculator for a result. In the
 * calculator's callback it builds one green data set for the hand and, when the opponent setting
 * is on, a second red one. onLayoutChange rescales the text to the view's size.
 */
package se.obvevik.pokerequityhud;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import se.obvevik.pokerequityhud.poker.BoardSensifier;
import se.obvevik.pokerequityhud.poker.HandTypeCalculator;
import se.obvevik.pokerequityhud.poker.StoredHandTypeProbability;

public class HandTypeChart extends HorizontalBarChart implements View.OnLayoutChangeListener, UpdatableBarChart{

    /**
     * Indexed by player number, so its two entries cap players at 2: index 0 colors the hand's
     * bars and index 1 the opponent's.
     */
    final int[] BAR_COLORS = new int[]{
            Color.rgb(0, 255, 0),
            Color.rgb(255,0,0)

    };
    /**
     * Number of data sets update builds, either 1 or 2; it is reread from Settings on every
     * update.
     */
    protected int players = 1;
    public boolean cumulative = false;
    /**
     * Starting text sizes, used until the first layout; onLayoutChange replaces them with sizes
     * scaled to the view.
     */
    protected float axisTextSize = 12.0f;
    protected float valueTextSize = 12.0f;

    Description description = new Description();
    Context context;
    private static int WHITE_COLOR = ColorTemplate.rgb("ffffff");
    HandTypeChart barChart;
    /**
     * Hand-type names indexed by hand-type number; handTypeBase.rankingRearrangement maps a
     * display position to one of these indexes.
     */
    String[] labels = getResources().getStringArray(R.array.hand_types);
    HandTypeBase handTypeBase;




    ValueFormatter formatter = new ValueFormatter() {
        @Override
        public String getAxisLabel(float value, AxisBase axis) {
            // Maps a bar's x position back to its hand type the same way update does: x position i
            // holds display position labels.length - 1 - i, so with eight labels x = 0 shows
            // display position 7.
            int index = (int) value;
            // Testing the float for negatives catches values such as -0.5, which the int cast
            // would turn into 0.
            if (index >= labels.length || value < 0) {
                return "";
            }
            return labels[handTypeBase.rankingRearrangement[labels.length - 1 - index]];

        }
    };

    ValueFormatter xFormatter = new ValueFormatter()
    {
        // Whole numbers with thousands grouping, so an axis value of 25 becomes 25%.
        final DecimalFormat format = new DecimalFormat("###,###,###");
        @Override
        public String getAxisLabel(float value, AxisBase axis) {
            return format.format(value) + "%";
        }
    };


    public HandTypeChart(Context context) {
        super(context);
        this.context = context;
        setUpChart();
    }

    public HandTypeChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setUpChart();

    }


    public HandTypeChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setUpChart();

    }


    /**
     * Every constructor calls this; it sets barChart to this, so the calls below style this same
     * chart.
     */
    void setUpChart() {
        barChart = this;

        barChart.clear();

        handTypeBase = new HandTypeBase();
        // Zero offsets let the bars fill the whole view, with no margin kept for axes.
        barChart.setViewPortOffsets(0,0,0,0);
        YAxis axisLeft = barChart.getAxisLeft();
        YAxis axisRight = barChart.getAxisRight();
        XAxis xAxis = barChart.getXAxis();

       // Both value axes are fixed to 0–100 because every bar value is a percentage, and both are
       // hidden, so only the hand-type labels on the x axis are drawn.
       axisRight.setGranularity(25f);
        axisRight.setDrawAxisLine(true);
        axisRight.setDrawGridLines(true);
        axisRight.setAxisMaximum(100f);
        axisRight.setAxisMinimum(0f);
        axisRight.setLabelCount(5);
        axisRight.setEnabled(false);
        axisRight.setTextColor(Color.LTGRAY);

        axisRight.setTextSize(axisTextSize);
        axisRight.setValueFormatter(xFormatter);

        axisLeft.setAxisMaximum(100f);
        axisLeft.setAxisMinimum(0f);
        axisLeft.setGranularity(1f);
        axisLeft.setEnabled(false);


        xAxis.setEnabled(true);
        // Labels each bar with its hand-type name; granularity 1 keeps one label per whole x
        // position.
        xAxis.setValueFormatter(formatter);
        xAxis.setLabelCount(8);
        xAxis.setTextSize(axisTextSize);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(true);
        xAxis.setGranularity(1f);


        xAxis.setTextColor(Color.LTGRAY);

        barChart.setFitBars(true);

        barChart.setFitBars(true);

        // Highlighting, zooming and touch are all turned off so the chart stays a fixed display.
        barChart.setHighlightPerTapEnabled(false);
        barChart.setHighlightPerDragEnabled(false);
        barChart.setDoubleTapToZoomEnabled(false);
        barChart.setScaleYEnabled(false);
        barChart.setScaleXEnabled(false);

        barChart.setDescription(null);
        barChart.setVerticalScrollBarEnabled(false);

        barChart.getLegend().setEnabled(false);


        // Lets onLayoutChange resize the text whenever the view's bounds change.
        addOnLayoutChangeListener(this);


        barChart.setOnTouchListener(null);

        barChart.animateY(420);

        // Starts the first calculation so the chart fills in without waiting for a caller.
        update();
    }

    private String lastHandString = "nothing";
    private String lastBoardString = "nothing";
    private String lastGame = "nothing";
    private int lastPlayers = -1;
    /**
     * Reads the hand, board, game and chart options from Settings, then requests the calculation;
     * the chart data is built only when the calculator runs the callback. The last* fields record
     * what this request was for.
     */
    @Override
    public void update()
    {


        Settings settings = Settings.getInstance();
        BoardSensifier sensifier = settings.getSensifier();
        String game = settings.game;

        // With the opponent setting on, a second data set for player 1 is built and drawn in red.
        this.players = settings.handTypeOpponent ? 2 : 1;
        this.cumulative = settings.handTypeCumulative;

        lastGame = game;
        lastBoardString = sensifier.boardString;
        lastHandString = sensifier.handString;
        lastPlayers = players;



        HandTypeCalculator calculator = HandTypeCalculator.getInstance();

        final String handString = sensifier.handString;
        final String boardString = sensifier.boardString;
        calculator.setProbability(handString, boardString, game, new Runnable() {
            @Override
            public void run() {


                // Reads back the stored result for the same hand, board and game the request used,
                // which were captured in final locals before the call.
                StoredHandTypeProbability prob = calculator.getProbability(handString, boardString, game);



                // One entry list, color list and data set per player, sized by the players count
                // read at the start of update.
                ArrayList[] entriesList = new ArrayList[players];
                ArrayList[] colorsList = new ArrayList[players];

                BarDataSet[] dataSets = new BarDataSet[players];

                String[] labels = getResources().getStringArray(R.array.hand_types);
                List<String> xVals = new ArrayList(labels.length);
                for (int i=0;i<labels.length;++i)
                    xVals.add(labels[handTypeBase.rankingRearrangement[i]]);


                for(int player=0; player < players; ++player) {

                    entriesList[player] = new ArrayList<>();
                    colorsList[player] = new ArrayList<>();


                    for (int i = 0; i < 8; i++) {
                        double val = 0;
                        // Bar i shows display position 7 - i, the same mapping the axis formatter
                        // uses, so bar 0 carries the last display position.
                        int index = handTypeBase.rankingRearrangement[7 - i];
                        // With zero iterations every bar stays at 0, which also avoids dividing by
                        // zero.
                        if (prob.iterations != 0) {
                            if (cumulative) {
                                // Sums the counts of the hand types shown at or above this bar,
                                // in display order. Example: counts 10, 20, 30 at display
                                // positions 0-2 over 100 iterations gives 0.6 for position 2.
                                for (int j = 0; j <= 7 - i; ++j)
                                    val += prob.handTypes[player][handTypeBase.rankingRearrangement[j]];
                                val /= prob.iterations;
                            } else {
                                // Example: 250 of 1000 iterations gives 0.25, which is drawn as 25
                                // after the scaling below.
                                val = (float) prob.handTypes[player][index] / (float) prob.iterations;
                            }
                        }

                        colorsList[player].add(BAR_COLORS[player]);


                        entriesList[player].add(new BarEntry(i, (float) val * 100.0f));
                    }

                    dataSets[player] = new BarDataSet(entriesList[player], "");
                    dataSets[player].setDrawIcons(true);
                    dataSets[player].setColors(colorsList[player]);
                    dataSets[player].setValueTextSize(valueTextSize);
                }

                BarData data = new BarData(dataSets);
                data.setValueFormatter(new VariablePercentFormatter());
                data.setValueTextColor(Color.LTGRAY);


                // setData followed by invalidate redraws the chart with the new values.
                barChart.setData(data);
                barChart.invalidate();



            }
        });

    }


    /**
     * Scales the text to the smaller of three times the width and the height. A 200 by 400 view
     * gives min(600, 400) = 400, so axis text 10 and value text 8. A 100 by 400 view gives 300, so
     * 7.5 and 6.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int width = right - left;
        int height = bottom - top;

        int min = Math.min(width * 3, height);
        axisTextSize = min / 40.0f;
        valueTextSize = min / 50.0f;

        barChart.getXAxis().setTextSize(axisTextSize);
        barChart.getAxisRight().setTextSize(axisTextSize);

        // Before the first callback there is no data yet, so only the axis sizes change; data sets
        // built later take valueTextSize in update.
        BarData bd = barChart.getBarData();
        if (bd != null)
            bd.setValueTextSize(valueTextSize);
    }


}
