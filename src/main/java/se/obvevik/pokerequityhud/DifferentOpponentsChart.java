/*
 * Draws a bar chart of hand equity for each table size, with one bar per player count starting at
 * two players. Construction reads the opponent count and game from Settings, and setUpChart builds
 * the axes and zeroed scores. update() rebuilds the chart when the game setting has changed, then
 * asks the Calculator for probabilities. The callback refills the scores and redraws them through
 * updateScores. Bar colours come from getColor, which DifferentOpponentsText also uses.
 */
package se.obvevik.pokerequityhud;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;

import se.obvevik.pokerequityhud.poker.BoardSensifier;
import se.obvevik.pokerequityhud.poker.Calculator;
import se.obvevik.pokerequityhud.poker.StoredProbability;

public class DifferentOpponentsChart extends MyBarChart {
	DifferentOpponentsChart barChart;
	/**
	 * Equity per bar as a fraction from 0 to 1; index i holds the result for 2+i players.
	 */
	double[] scores;
	private Settings settingsInstance = Settings.getInstance();
	/**
	 * Read from Settings once, when the view is built. setUpChart may lower it to the game's
	 * maximum but never reads it again.
	 */
	private int opponents = settingsInstance.opponents;
	private int maxOpponents = settingsInstance.maxOpponents(settingsInstance.game);
	ArrayList<String> labels = new ArrayList<String>();
	/**
	 * Maps an x position to its label, such as "3P"; positions past the end of the label list get
	 * an empty label.
	 */
	ValueFormatter formatter = new ValueFormatter() {
		@Override
		public String getAxisLabel(float value, AxisBase axis) {
			final int i = (int) value;
			if( i >= labels.size()) {
				return "";
			}
			return labels.get(i);
		}
	};
	/**
	 * The game this chart was last built for; update compares it with Settings to decide whether
	 * to rebuild.
	 */
	private String lastGame = "";
	private int lastNrOpponents = 0;
	private String lastHandString = "";
	private String lastBoardString = "";

	public DifferentOpponentsChart(Context context) {
		super(context);
		setUpChart();
	}

	public DifferentOpponentsChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUpChart();
	}

	public DifferentOpponentsChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setUpChart();
	}

	void setUpChart() {
		barChart = this;
		maxOpponents = settingsInstance.maxOpponents(settingsInstance.game);
		lastGame = settingsInstance.game;
		if( opponents > maxOpponents) {
			opponents = maxOpponents;
		}
		numberBars = opponents;
		clear();

		YAxis leftAxis = getAxisLeft();
		YAxis rightAxis = getAxisRight();
		setViewPortOffsets(0,0,0,0);

		// The fixed 0 to 100 range matches the bar values, which are the scores multiplied by 100.
		leftAxis.setAxisMinimum(0);
		leftAxis.setAxisMaximum(100);

		leftAxis.setEnabled(false);
		rightAxis.setEnabled(false);

		XAxis xAxis = getXAxis();
		xAxis.setValueFormatter(formatter);
		xAxis.setGranularity(1f);
		xAxis.setTextSize(axisTextSize);
		xAxis.setDrawGridLines(false);
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM_INSIDE);

		barChart.setFitBars(true);

		setHighlightPerTapEnabled(false);
		setHighlightPerDragEnabled(false);
		setDoubleTapToZoomEnabled(false);
		setScaleYEnabled(false);
		setScaleXEnabled(false);
		setDescription(null);
		setVerticalScrollBarEnabled(false);
		setOnTouchListener(null);

		barChart.getLegend().setEnabled(false);

		// Scores start at zero, so the first draw shows empty bars until a calculation finishes.
		scores = new double[opponents];
		for( int i=0; i<opponents; i++) {
			scores[i] = 0;
		}
		updateScores();
		invalidate();
		animateX(420);
	}

	/**
	 * Hue rises with score along a curve centred on an even share. The expression inside atan is
	 * -1 at score 0, 0 at score 1/opponents and 1 at score 1. Example with 2 players (b = 0): a
	 * score of 0.5 gives hue 60 (yellow) and a score of 1 gives about 120 (green). With 4 players,
	 * yellow falls at a score of 0.25.
	 */
	static public int getColor(int opponents, double score) {
		double b = (opponents-2)*((double)opponents) / (1-((double)opponents));
		float hue = (float)(60+Math.atan(((b*score+(2-b))*score-1))*1*(120/(1*1.56d)));
		return Color.HSVToColor(new float[]{hue, 1, 1});
	}

	private void updateScores() {
			ArrayList<BarEntry> entries = new ArrayList<BarEntry>();
			labels.clear();

			ArrayList<Integer> colors = new ArrayList<Integer>();
			// One label per bar, so with a granularity of 1 every player count is shown.
			getXAxis().setLabelCount(opponents);

			for (int i = 0; i < opponents; i++) {
				double score = scores[i];
				colors.add(getColor(2+i, score));
				entries.add(new BarEntry(i, (float) score * 100.0f));
				labels.add((2+i) + "P");
			}

			BarDataSet scoreSet;
			scoreSet = new BarDataSet(entries, "");
			scoreSet.setDrawIcons(false);
			scoreSet.setColors(colors);
			scoreSet.setValueTextSize(valueTextSize);
			scoreSet.setValueTextColor(valueTextColor);
			BarData data = new BarData(scoreSet);
			data.setValueFormatter(new VariablePercentFormatter());
			barChart.setData(data);
			barChart.invalidate();
	}

	@Override
	public void update() {
		if (!settingsInstance.game.equals(lastGame)) {
			setUpChart();
		}
		BoardSensifier sensifier = settingsInstance.getSensifier();
		final Calculator calculator = settingsInstance.getCalculator();
		barChart.lastHandString = sensifier.handString;
		barChart.lastBoardString = sensifier.boardString;
		barChart.lastNrOpponents = barChart.opponents;

		calculator.setProbability(barChart.lastHandString, barChart.lastBoardString, opponents, settingsInstance.opponentMinClass, new Runnable() {
			@Override
			public void run() {
				StoredProbability probability = calculator.getProbability(barChart.lastHandString, barChart.lastBoardString, settingsInstance.opponentMinClass);
				for (int i = 0; i < barChart.opponents; i++) {
					// Wins plus draws over iterations for each player count, so a draw counts as a
					// full win here.
					double score = (probability.wins[i] + probability.draws[i]) / probability.iterations[i];
					scores[i] = score;
				}
				updateScores();
			}
		});
	}
}
