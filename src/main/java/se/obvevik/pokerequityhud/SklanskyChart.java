/*
 * Draws a bar chart of the user's equity against one opponent from each Sklansky group, coloured
 * by strength. update reads the hand and board from the shared sensifier and asks
 * SklanskyCalculator for the result. Its callback turns that result into per-group scores and new
 * bar data. groupScores is shared with the text form, so both views show the same numbers.
 */
package se.obvevik.pokerequityhud;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;

import se.obvevik.pokerequityhud.poker.BoardSensifier;
import se.obvevik.pokerequityhud.poker.SklanskyCalculator;
import se.obvevik.pokerequityhud.poker.StoredSklanskyProbability;

/**
 * One bar per Sklansky group: the equity against one opponent holding a hand of that group, or of
 * that group and the stronger ones in cumulative mode. Hold'em only.
 */
public class SklanskyChart extends MyBarChart {
	/**
	 * Labels each bar with its group number, 1 to SKLANSKY_CLASSES; any position outside that
	 * range gets an empty label.
	 */
	ValueFormatter formatter = new ValueFormatter() {
		@Override
		public String getAxisLabel(float value, AxisBase axis) {
			final int i = (int) value;
			if (i < 0 || i >= StoredSklanskyProbability.SKLANSKY_CLASSES) {
				return "";
			}
			return Integer.toString(i + 1);
		}
	};

	public SklanskyChart(Context context) {
		super(context);
		setUpChart();
	}

	public SklanskyChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUpChart();
	}

	public SklanskyChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setUpChart();
	}

	/**
	 * Called by every constructor. The zero scores shown at the end give the chart data before any
	 * calculation has finished.
	 */
	void setUpChart() {
		numberBars = StoredSklanskyProbability.SKLANSKY_CLASSES;
		clear();
		setViewPortOffsets(0, 0, 0, 0);
		// The axis spans 0 to 100 because showScores plots the scores as percentages.
		getAxisLeft().setAxisMinimum(0);
		getAxisLeft().setAxisMaximum(100);
		getAxisLeft().setEnabled(false);
		getAxisRight().setEnabled(false);

		XAxis xAxis = getXAxis();
		xAxis.setValueFormatter(formatter);
		xAxis.setGranularity(1f);
		xAxis.setLabelCount(numberBars);
		xAxis.setTextSize(axisTextSize);
		xAxis.setDrawGridLines(false);
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM_INSIDE);

		setFitBars(true);
		setHighlightPerTapEnabled(false);
		setHighlightPerDragEnabled(false);
		setDoubleTapToZoomEnabled(false);
		setScaleYEnabled(false);
		setScaleXEnabled(false);
		setDescription(null);
		setVerticalScrollBarEnabled(false);
		setOnTouchListener(null);
		getLegend().setEnabled(false);
		showScores(new double[numberBars]);
	}

	/**
	 * Equity per group, draws counted as full wins as in the other charts. A group without
	 * deals yet shows 0.
	 */
	static double[] groupScores(StoredSklanskyProbability probability) {
		// In cumulative mode the accumulated probability is used instead, where slot j covers
		// groups 1 to j+1.
		if (Settings.getInstance().sklanskyCumulative) {
			probability = probability.getAccumulatedProbability();
		}
		double[] scores = new double[StoredSklanskyProbability.SKLANSKY_CLASSES];
		for (int i = 0; i < scores.length; i++) {
			if (probability.class_iterations[i] > 0) {
				// Example: 600 wins and 100 draws in 1000 deals give 0.7, drawn as a bar of 70.
				scores[i] = (probability.class_wins[i] + probability.class_draws[i]) / (double) probability.class_iterations[i];
			}
		}
		return scores;
	}

	private void showScores(double[] scores) {
		ArrayList<BarEntry> entries = new ArrayList<BarEntry>();
		ArrayList<Integer> colors = new ArrayList<Integer>();
		for (int i = 0; i < scores.length; i++) {
			// SklanskyText calls the same colour scale with the same first argument, so the chart
			// and text colours match.
			colors.add(DifferentOpponentsChart.getColor(2, scores[i]));
			entries.add(new BarEntry(i, (float) scores[i] * 100.0f));
		}
		BarDataSet scoreSet = new BarDataSet(entries, "");
		scoreSet.setDrawIcons(false);
		scoreSet.setColors(colors);
		scoreSet.setValueTextSize(valueTextSize);
		scoreSet.setValueTextColor(valueTextColor);
		BarData data = new BarData(scoreSet);
		data.setValueFormatter(new VariablePercentFormatter());
		setData(data);
		invalidate();
	}

	@Override
	public void update() {
		BoardSensifier sensifier = Settings.getInstance().getSensifier();
		// The hand and board are read once, so the callback asks for exactly the result that was
		// computed, even if the sensifier's strings change in the meantime.
		final String handString = sensifier.handString;
		final String boardString = sensifier.boardString;
		final SklanskyCalculator calculator = SklanskyCalculator.getInstance();
		calculator.setProbability(handString, boardString, new Runnable() {
			@Override
			public void run() {
				showScores(groupScores(calculator.getProbability(handString, boardString)));
			}
		});
	}
}
