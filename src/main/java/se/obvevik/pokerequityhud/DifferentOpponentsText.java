/*
 * Shows equity for each player count as two lines of HTML text: counts such as "2p" on top, with
 * coloured percentages below. update copies the hand, board, game and opponent count from Settings
 * into finals. It then asks the Calculator for probabilities and builds the text in the callback.
 * Colours come from DifferentOpponentsChart.getColor, so this view and the chart agree.
 */
package se.obvevik.pokerequityhud;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;

import se.obvevik.pokerequityhud.poker.BoardSensifier;
import se.obvevik.pokerequityhud.poker.Calculator;
import se.obvevik.pokerequityhud.poker.StoredProbability;

public class DifferentOpponentsText extends TextChart implements UpdatableBarChart {
	String[] labels;

	public DifferentOpponentsText(Context context) {
		super(context);
		init();
	}

	public DifferentOpponentsText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DifferentOpponentsText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		textWidth = Settings.getInstance().opponents * 4;
		labels = getResources().getStringArray(R.array.hand_types);
	}

	@Override
	public void update() {
		Settings settingsInstance = Settings.getInstance();
		BoardSensifier sensifier = settingsInstance.getSensifier();
		final Calculator calculator = settingsInstance.getCalculator();
		final String handString = sensifier.handString;
		final String boardString = sensifier.boardString;
		final String game = settingsInstance.game;
		final int opponents = settingsInstance.opponents;
		calculator.setProbability(handString, boardString, opponents, settingsInstance.opponentMinClass, new Runnable() {
			@Override
			public void run() {
				StoredProbability probability = calculator.getProbability(handString, boardString, game);

				StringBuilder opponentsText = new StringBuilder();
				StringBuilder percents = new StringBuilder();
				for( int i=0; i < opponents; i++) {
					int nrPlayers = 2+i;
					String opponentsRepresentation = nrPlayers + "p";
					double chance = (probability.wins[i] + probability.draws[i]) / probability.iterations[i];
					String percentString = String.format("%.0f", 100*chance) + "%";
					// Each column is one character wider than its longer line, and both lines are
					// padded to that width to keep the columns aligned. For example, "2p" and
					// "57%" give a width of 4, so "2p" gets two spaces and "57%" gets one.
					int width = Math.max(percentString.length(), opponentsRepresentation.length()) + 1;
					int opponentSize = width - opponentsRepresentation.length();
					int percentSize = width - percentString.length();
					// Drops the alpha byte, then left-pads with zeros to six hex digits because
					// toHexString omits leading zeros. Pure green, 0x00ff00, becomes "ff00" and
					// then "00ff00".
					String color = Integer.toHexString(DifferentOpponentsChart.getColor(nrPlayers, chance) & 0xffffff);
					StringBuilder colorRepresentation = new StringBuilder();
					while( colorRepresentation.length() + color.length() < 6) {
						colorRepresentation.append("0");
					}
					colorRepresentation.append(color);
					opponentsText.append(opponentsRepresentation);
					while( opponentSize > 0) {
						--opponentSize;
						// &nbsp; keeps padding that Html.fromHtml would otherwise collapse.
						opponentsText.append("&nbsp;");
					}
					String span = "<font color=\"#" + colorRepresentation.toString()+ "\">" + percentString + "</font>";
					percents.append(span);
					while( percentSize > 0) {
						--percentSize;
						percents.append("&nbsp;");
					}
				}
				String text = opponentsText + "<br/>" + percents;

				setText(Html.fromHtml(text));
			}
		});
	}
}
