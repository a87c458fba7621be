/*
 * Checks OmahaHand scoring through getScore. Hands and boards are parsed by
 * CommonCalculator.getCards from space-separated suit-then-rank tokens. Each case asserts that the
 * second hand scores strictly higher than the first on a shared board.
 */
package se.obvevik.pokerequityhud.poker;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exactly two hand cards and three board cards, for straights and flush kickers. */
public class OmahaHandTest {

    private static long score(String hand, String board) {
        return new OmahaHand(CommonCalculator.getCards(hand), CommonCalculator.getCards(board)).getScore();
    }

    private static void assertBWins(String board, String a, String b) {
        // The comparison is strict, so a tie fails as well.
        assertTrue(b + " must beat " + a + " on " + board, score(b, board) > score(a, board));
    }

    @Test
    public void straightSearchFindsTheHighestRun() {
        // B: 7-high straight (H7 H5 + D6 S4 H3) against A's 6-high.
        assertBWins("D6 S4 H3 DT HT", "S9 D9 H2 S5", "H5 H8 D2 H7");
        // B: 8-high straight (S8 H6 + H7 C5 H4) against A's 7-high.
        assertBWins("H4 S4 C5 H3 H7", "D7 C6 D9 H2", "S8 S9 S2 H6");
    }

    @Test
    public void flushTakesTwoHandAndThreeBoardCards() {
        // B: A-K-Q-8-2 against A: A-K-Q-7-6.
        assertBWins("HA HK HQ HJ H9", "H7 H6 H5 H4", "H8 H2 CK DQ");
    }
}
