/*
 * Checks Settings under Robolectric in three ways. A user's choices and window place must survive
 * a saveSettings and loadSettings round trip through SharedPreferences into a fresh object. Each
 * game name must select its calculator singleton (compared by identity), its hand size and one
 * shared opponent limit. The three deck types must give different suit colour sets. Every test
 * builds its own Settings and sets the public fields directly.
 */
package se.obvevik.pokerequityhud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.obvevik.pokerequityhud.poker.HoldemCalculator;
import se.obvevik.pokerequityhud.poker.OmahaCalculator;
import se.obvevik.pokerequityhud.poker.SixPlusHoldemCalculator;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void savedChoicesAndPlaceComeBackInAFreshInstance() {
        Context context = RuntimeEnvironment.getApplication();
        // Opened by the name in R.string.preferences_id in private mode; the same object is passed
        // to save and load, so the load reads exactly what was written.
        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.preferences_id), Context.MODE_PRIVATE);
        Settings saved = new Settings();
        saved.game = "6plus";
        saved.deckType = 2;
        saved.opponents = 7;
        // The flags mix true and false, so a flag saved under another flag's key, or not saved at
        // all, shows up as a wrong position in the array compared below.
        saved.handTypeChartEnabled = false;
        saved.handTypeChartText = true;
        saved.handTypeCumulative = true;
        saved.differentOpponentsChartEnabled = false;
        saved.differentOpponentsChartText = true;
        saved.distributionsChartEnabled = true;
        saved.sklanskyChartEnabled = true;
        saved.sklanskyChartText = true;
        saved.sklanskyCumulative = true;
        saved.firstTimeStarted = false;
        saved.xPos = 12;
        saved.yPos = 34;
        saved.width = 560;
        saved.height = 420;
        saved.saveSettings(preferences);

        Settings loaded = new Settings();
        // Set before loading to a value saveSettings never wrote, so the last assertion proves
        // loadSettings leaves it untouched.
        loaded.screenDpi = 320;
        loaded.loadSettings(preferences);

        assertEquals("6plus", loaded.game);
        assertEquals(2, loaded.deckType);
        assertEquals(7, loaded.opponents);
        // The nine flags are compared as one string so a failure prints all of them in order; for
        // example, a lost handTypeChartText would show false in second place.
        assertEquals("[false, true, true, false, true, true, true, true, true]", Arrays.toString(new boolean[]{
                loaded.handTypeChartEnabled, loaded.handTypeChartText, loaded.handTypeCumulative,
                loaded.differentOpponentsChartEnabled, loaded.differentOpponentsChartText,
                loaded.distributionsChartEnabled, loaded.sklanskyChartEnabled, loaded.sklanskyChartText,
                loaded.sklanskyCumulative}));
        assertEquals(false, loaded.firstTimeStarted);
        assertEquals(12, loaded.xPos);
        assertEquals(34, loaded.yPos);
        assertEquals(560, loaded.width);
        assertEquals(420, loaded.height);
        // Runtime values are not stored, and loading keeps them.
        assertEquals(320f, loaded.screenDpi, 0f);
    }

    @Test
    public void eachGameGetsItsCalculatorHandSizeAndAPlayerCountTheDeckHolds() {
        Settings settings = new Settings();
        settings.game = "holdem";
        assertSame(HoldemCalculator.getInstance(), settings.getCalculator());
        assertEquals(2, settings.handSize());
        // maxOpponents takes the game name as an argument rather than reading the field; each
        // game's limit is kept for the comparisons below.
        int holdemMax = settings.maxOpponents(settings.game);
        settings.game = "omaha";
        assertSame(OmahaCalculator.getInstance(), settings.getCalculator());
        assertEquals(4, settings.handSize());
        int omahaMax = settings.maxOpponents(settings.game);
        settings.game = "6plus";
        assertSame(SixPlusHoldemCalculator.getInstance(), settings.getCalculator());
        assertEquals(2, settings.handSize());
        int sixPlusMax = settings.maxOpponents(settings.game);

        // One count for all games keeps the players picker valid when the game changes, and every
        // deal leaves cards in the deck: Omaha deals 4 + 5 + 4 per opponent of 52.
        assertEquals(holdemMax, omahaMax);
        assertEquals(holdemMax, sixPlusMax);
        // This caps the shared limit at 10: 4 + 5 + 4 * 10 = 49 fits in 52, while 11 would need
        // 53.
        assertTrue(4 + 5 + 4 * omahaMax <= 52);
        // The 6plus check counts against a 36-card deck, where a limit of 10 uses 2 + 5 + 20 = 27
        // cards.
        assertTrue(2 + 5 + 2 * sixPlusMax <= 36);
    }

    @Test
    public void deckTypesColourTheSuitsDifferently() {
        Settings settings = new Settings();
        String[] colours = new String[3];
        // Each colours entry is one deck type's four suit colours joined, so the pairwise checks
        // below catch any two deck types sharing a full palette.
        for (int deckType = 0; deckType < 3; deckType++) {
            settings.deckType = deckType;
            colours[deckType] = settings.htmlColorSpades() + settings.htmlColorHearts()
                    + settings.htmlColorDiamonds() + settings.htmlColorCloves();
        }
        // Back to deck type 0 for the two-colour checks.
        settings.deckType = 0;
        // Two colours: spades and clubs share one, hearts and diamonds another.
        assertEquals(settings.htmlColorSpades(), settings.htmlColorCloves());
        assertEquals(settings.htmlColorHearts(), settings.htmlColorDiamonds());
        assertNotEquals(settings.htmlColorSpades(), settings.htmlColorHearts());
        assertNotEquals(colours[0], colours[1]);
        assertNotEquals(colours[1], colours[2]);
        assertNotEquals(colours[0], colours[2]);
        // Deck type 1, unlike type 0, gives hearts and diamonds different colours, and clubs and
        // spades too.
        settings.deckType = 1;
        assertNotEquals(settings.htmlColorDiamonds(), settings.htmlColorHearts());
        assertNotEquals(settings.htmlColorCloves(), settings.htmlColorSpades());
    }
}
