/*
 * Draws a histogram of how often the hand's equity lands in each of
 * StoredDistributionProbability.GRANULARITY buckets, coloured from red for the lowest bucket to
 * green for the highest. Each constructor runs setUpChart, which configures the axes and a corner
 * description and then calls update. update asks DistributionsCalculator for the hand and board
 * taken from Settings. Its callback rebuilds the bars and writes into the description the share of
 * results above 50, 75 and 90 percent. onLayoutChange scales that description with the view's
 * width.
 */
package se.obvevik.pokerequityhud;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.util.ArrayList;

import se.obvevik.pokerequityhud.poker.BoardSensifier;
import se.obvevik.pokerequityhud.poker.DistributionsCalculator;
import se.obvevik.pokerequityhud.poker.StoredDistributionProbability;

public class DistributionsChart extends MyBarChart {
	private static int WHITE_COLOR = ColorTemplate.rgb("ffffff");
	DistributionsChart barChart;
	Context context;
	Description description;
	double[] scores;
	/**
	 * Turns bucket boundary i into a percentage using integer division, i*100/GRANULARITY.
	 * Positions outside 0..GRANULARITY get no label.
	 */
	ValueFormatter formatter = new ValueFormatter() {
		@Override
		public String getAxisLabel(float value, AxisBase axis) {
			final int i = (int) value;
			if (i >= 0 && i <= StoredDistributionProbability.GRANULARITY) {
				return "" + (i * 100) / StoredDistributionProbability.GRANULARITY + "%";
			}
			return "";
		}
	};

	public DistributionsChart(Context context) {
		super(context);
		setUpChart();
	}

	public DistributionsChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUpChart();
	}
	public DistributionsChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setUpChart();
	}

	void setUpChart() {
		barChart = this;

		clear();
		axisTextSize = 10.0f;
		valueTextSize = 10.0f;
		float dpi = Settings.getInstance().screenDpi;
		// The margins scale with screen dpi and with text size relative to 10. With the sizes set
		// just above, the factor is 1 and the bottom margin is about 0.104 of the dpi, which
		// leaves room for the axis labels.
		setViewPortOffsets(0.052083f*dpi*axisTextSize/10, 0.02f*dpi*axisTextSize/10, 0.0625f*dpi*axisTextSize/10, dpi*0.104f*axisTextSize/10);

		YAxis leftAxis = getAxisLeft();
		YAxis rightAxis = getAxisRight();
		leftAxis.setDrawGridLines(false);

		leftAxis.setEnabled(false);
		rightAxis.setEnabled(false);

		XAxis xAxis = getXAxis();
		xAxis.setValueFormatter(formatter);
		xAxis.setGranularity(5f);
		xAxis.setAxisMinimum(0f);
		xAxis.setAxisMaximum(20f);
		xAxis.setLabelCount(3);

		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setTextColor(Color.LTGRAY);
		xAxis.setTextSize(axisTextSize);
		xAxis.setDrawGridLines(false);

		xAxis.setDrawGridLines(false);

		setFitBars(true);

		description = new Description();
		// Placeholder text that update replaces once probabilities arrive.
		description.setText("Hello world");
		description.setTextColor(WHITE_COLOR);

		setDescription(description);
		setHighlightPerTapEnabled(false);
		setHighlightPerDragEnabled(false);
		setDoubleTapToZoomEnabled(false);
		setScaleYEnabled(false);
		setScaleXEnabled(false);
		setVerticalScrollBarEnabled(false);
		setOnTouchListener(null);

		getLegend().setEnabled(false);

		setDrawValueAboveBar(true);

		animateX(420);
		// Requests data straight away, so the chart fills without waiting for an outside call to
		// update.
		update();
	}

	/**
	 * Keeps the description text at 1.8 percent of the view width, anchored near the top right. A
	 * view 1000 pixels wide gets text size 18, placed at (964, 54).
	 */
	@Override public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		float ratio = 0.018f;
		float textSize = getWidth()*ratio;
		description.setTextSize(textSize);
		description.setPosition(getWidth() - 2*textSize, textSize*3);
	}

	@Override
	public void update() {
		BoardSensifier sensifier = Settings.getInstance().getSensifier();
		final String game = Settings.getInstance().game;
		final DistributionsCalculator calculator = DistributionsCalculator.getInstance();
		final String handString = sensifier.handString;
		final String boardString = sensifier.boardString;

		calculator.setProbability(handString, boardString, game, new Runnable() {
			@Override
			public void run() {
				StoredDistributionProbability probability = calculator.getProbability(handString, boardString, game);
				ArrayList<BarEntry> entries = new ArrayList<BarEntry>();

				ArrayList<Integer> colors = new ArrayList<Integer>();
				int max = 0;
				for (int i = 0; i < StoredDistributionProbability.GRANULARITY; i++) {
					if (probability.distributions[i] > max) {
						max = probability.distributions[i];
					}

				}
				// Adding one keeps every height below 1 and avoids dividing by zero when all
				// buckets are empty. A tallest count of 99 gives a height of 0.99.
				max += 1;
				int totalIterations = 0;
				for (int i = 0; i < StoredDistributionProbability.GRANULARITY; i++) {
					double height = ((double) probability.distributions[i]) / max;
					totalIterations += probability.distributions[i];
					// Hue steps evenly from 0 (red) at the first bucket to 120 (green) at the
					// last.
					colors.add(Color.HSVToColor(new float[]{120.0f / (StoredDistributionProbability.GRANULARITY - 1) *i, 1, 1}));
					// Each bar is centred at i + 0.5 with a width of 1, so bucket i fills the x
					// range from i to i+1 and the axis labels fall on bucket edges.
					entries.add(new BarEntry(i + 0.5f, (float) height));
				}
				int gt50Iterations = 0;
				// Sums the upper half of the buckets. The start index uses integer division, so
				// with an odd number of buckets the middle one is included.
				for (int i = StoredDistributionProbability.GRANULARITY / 2; i < StoredDistributionProbability.GRANULARITY; i++) {
					gt50Iterations += probability.distributions[i];
				}
				int gt75Iterations = 0;
				for (int i = StoredDistributionProbability.GRANULARITY * 3 / 4; i < StoredDistributionProbability.GRANULARITY; i++) {
					gt75Iterations += probability.distributions[i];
				}
				int gt90Iterations = 0;
				for (int i = StoredDistributionProbability.GRANULARITY * 9 / 10; i < StoredDistributionProbability.GRANULARITY; i++) {
					gt90Iterations += probability.distributions[i];
				}
				// An empty histogram would divide zero by zero; using 1 shows 0% instead.
				if (totalIterations == 0) {
					totalIterations = 1;
				}
				String gt50Percentage = String.format("%.0f%%", 100.0 * ((double) gt50Iterations) / ((double) totalIterations));
				String gt75Percentage = String.format("%.0f%%", 100.0 * ((double) gt75Iterations) / ((double) totalIterations));
				String gt90Percentage = String.format("%.0f%%", 100.0 * ((double) gt90Iterations) / ((double) totalIterations));

				description.setText(">50 " + gt50Percentage + "   >75 " + gt75Percentage + "   >90 " + gt90Percentage);

				BarDataSet scoreSet;
				scoreSet = new BarDataSet(entries, "");
				scoreSet.setDrawIcons(false);
				scoreSet.setColors(colors);
				scoreSet.setDrawValues(false);
				BarData data = new BarData(scoreSet);
				data.setValueFormatter(new VariablePercentFormatter());
				data.setBarWidth(1);
				barChart.setData(data);
				barChart.invalidate();
			}
		});
	}
}
