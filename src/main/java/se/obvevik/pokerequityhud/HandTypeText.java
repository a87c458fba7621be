/*
 * Shows the hand's hand-type probabilities as two text lines, names above their percentages,
 * padded so each name and its value line up in one column. update reads the hand, board, game and
 * cumulative option from Settings and rebuilds the text in the calculator's callback. Only player
 * 0's counts are used.
 */
package se.obvevik.pokerequityhud;

import android.content.Context;
import android.util.AttributeSet;

import se.obvevik.pokerequityhud.poker.BoardSensifier;
import se.obvevik.pokerequityhud.poker.HandTypeCalculator;
import se.obvevik.pokerequityhud.poker.StoredHandTypeProbability;

public class HandTypeText extends TextChart implements UpdatableBarChart {

    String[] labels;
    HandTypeBase handTypeBase;

    public HandTypeText(Context context) {
        super(context);
        init();
    }

    public HandTypeText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HandTypeText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Called from every constructor, before any update, because update's callback reads labels and
     * handTypeBase.
     */
    private void init() {
        textWidth = 24;
        labels = getResources().getStringArray(R.array.hand_types);
        handTypeBase = new HandTypeBase();
    }

    @Override
    public void update() {



        final Settings settings = Settings.getInstance();
        final BoardSensifier sensifier = settings.getSensifier();
        final HandTypeCalculator calculator = HandTypeCalculator.getInstance();
        final boolean cumulative = settings.handTypeCumulative;

        final String handString = sensifier.handString;
        final String boardString = sensifier.boardString;
        final String game = settings.game;

        calculator.setProbability(handString, boardString, game, new Runnable() {
            @Override
            public void run() {
                StoredHandTypeProbability prob = calculator.getProbability(handString, boardString, game);

                StringBuilder text = new StringBuilder();
                StringBuilder pct = new StringBuilder();

                float v = 0;
                for(int i=0; i < labels.length; ++i)
                {
                    String s = labels[handTypeBase.rankingRearrangement[i]];
                    // Cumulative mode keeps a running sum across columns in display order;
                    // otherwise each column starts again from zero.
                    if (!cumulative) v = 0;
                    // With zero iterations every column stays at 0, as in HandTypeChart.
                    if (prob.iterations != 0) v += (float) prob.handTypes[0][handTypeBase.rankingRearrangement[i]] * 100.0f / (float) prob.iterations;
                    String pctStr = String.format("%.0f", v);
                    text.append(s);
                    pct.append(pctStr).append("%");
                    // Column width is the longer of the label and the percentage with its % sign,
                    // plus one space. Example: a 4-character label and "37" give 5, so the label
                    // gets 1 trailing space and "37%" gets 2.
                    int len = Math.max(s.length(), pctStr.length() + 1) + 1;

                    // Padding is cut from a 36-space literal, so one column can add at most 36
                    // spaces.
                    text.append("                                    ", 0, len - s.length());
                    pct.append("                                    ", 0, len - pctStr.length() - 1);


                }



                setText(text + System.getProperty("line.separator") + pct);

            }
        });

    }
}
