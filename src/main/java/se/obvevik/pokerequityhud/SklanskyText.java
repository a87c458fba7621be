/*
 * Shows the Sklansky group equities as two HTML rows in a text view. update asks
 * SklanskyCalculator for the current hand and board. Its callback reuses SklanskyChart.groupScores
 * and the same colour scale, so the text matches the chart.
 */
package se.obvevik.pokerequityhud;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;

import se.obvevik.pokerequityhud.poker.BoardSensifier;
import se.obvevik.pokerequityhud.poker.SklanskyCalculator;

/**
 * Text form of the Sklansky chart: one row of group numbers over one row of coloured
 * percentages, padded so the columns line up.
 */
public class SklanskyText extends TextChart implements UpdatableBarChart {

	public SklanskyText(Context context) {
		super(context);
		init();
	}

	public SklanskyText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SklanskyText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Nine columns of about four characters.
		textWidth = 36;
	}

	@Override
	public void update() {
		BoardSensifier sensifier = Settings.getInstance().getSensifier();
		final String handString = sensifier.handString;
		final String boardString = sensifier.boardString;
		final SklanskyCalculator calculator = SklanskyCalculator.getInstance();
		calculator.setProbability(handString, boardString, new Runnable() {
			@Override
			public void run() {
				double[] scores = SklanskyChart.groupScores(calculator.getProbability(handString, boardString));
				StringBuilder groups = new StringBuilder();
				StringBuilder percents = new StringBuilder();
				for (int i = 0; i < scores.length; i++) {
					String group = Integer.toString(i + 1);
					String percentString = String.format("%.0f", 100 * scores[i]) + "%";
					// Each column is one wider than its longest entry. Group 1 with 57% is 4 wide,
					// which leaves three spaces after 1 and one after 57%.
					int width = Math.max(percentString.length(), group.length()) + 1;
					// The mask drops the alpha byte, and %06x keeps leading zeros, so the colour
					// is always six hex digits.
					String color = String.format("%06x", DifferentOpponentsChart.getColor(2, scores[i]) & 0xffffff);
					groups.append(group);
					for (int n = group.length(); n < width; n++) {
						// &nbsp; keeps padding that Html.fromHtml would otherwise collapse.
						groups.append("&nbsp;");
					}
					percents.append("<font color=\"#").append(color).append("\">").append(percentString).append("</font>");
					for (int n = percentString.length(); n < width; n++) {
						percents.append("&nbsp;");
					}
				}
				// Html.fromHtml turns the br into a line break, which gives the two rows.
				setText(Html.fromHtml(groups + "<br/>" + percents));
			}
		});
	}
}
