/*
 * Exercises SettingsActivity against the shared Settings singleton. It checks that the screen
 * opens showing saved choices and that each checkbox and spinner writes its setting and enables
 * its dependent controls. It also checks that choosing a game other than holdem hides the Sklansky
 * section. Done, the help and privacy links and resume-time purchase handling must start the right
 * activities or acknowledge the right purchases. Settings are reset before each test, and
 * purchases recorded with BillingClient are cleared after it. Spinner changes reach Settings only
 * once the main looper has run, so every selection goes through select, which idles.
 */
package se.obvevik.pokerequityhud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Settings s = Settings.getInstance();
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;

    @Before
    public void resetSettings() {
        s.game = "holdem";
        s.deckType = 0;
        s.opponents = 3;
        s.handTypeChartEnabled = true;
        s.handTypeChartText = false;
        s.handTypeCumulative = false;
        s.differentOpponentsChartEnabled = true;
        s.differentOpponentsChartText = false;
        s.distributionsChartEnabled = false;
        s.sklanskyChartEnabled = false;
        s.sklanskyChartText = false;
        s.sklanskyCumulative = false;
        s.firstTimeStarted = true;
    }

    @After
    public void clearPurchases() {
        // Purchases recorded by one test are cleared so the next test does not see them.
        BillingClient.clearPurchasesForTest();
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getString(R.string.preferences_id), Activity.MODE_PRIVATE);
    }

    private void open() {
        // setup runs the activity through create, start and resume and makes it visible. The short
        // idle then runs the work those steps post.
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private void select(int spinner, int position) {
        ((Spinner) view(spinner)).setSelection(position);
        idle();
    }

    private int selected(int spinner) {
        return ((Spinner) view(spinner)).getSelectedItemPosition();
    }

    private boolean checked(int box) {
        return ((CheckBox) view(box)).isChecked();
    }

    @Test
    public void opensShowingTheSavedChoices() {
        s.deckType = 2;
        s.opponents = 5;
        s.handTypeChartEnabled = false;
        s.handTypeChartText = true;
        s.handTypeCumulative = true;
        s.differentOpponentsChartText = true;
        s.distributionsChartEnabled = true;
        s.sklanskyChartEnabled = true;
        s.sklanskyChartText = true;
        s.sklanskyCumulative = true;
        // The chosen values are written to preferences, then the in-memory copy is reset and the
        // game set to omaha. Anything the screen shows that differs from the reset values can only
        // come from what was saved.
        s.saveSettings(prefs(RuntimeEnvironment.getApplication()));
        resetSettings();
        s.game = "omaha";

        open();
        // The saved game holdem is position 0, even though the in-memory game is omaha.
        assertEquals(0, selected(R.id.game_spinner));
        assertEquals(2, selected(R.id.deck_type_spinner));
        assertFalse(checked(R.id.checkbox_hand_types));
        assertEquals(1, selected(R.id.graph_or_text_spinner_hand_types));
        assertTrue(checked(R.id.checkbox_hand_types_cumulative));
        assertTrue(checked(R.id.checkbox_different_opponents));
        // The players position is opponents minus one, so 5 saved opponents show as position 4.
        assertEquals(4, selected(R.id.number_players_spinner));
        assertEquals(1, selected(R.id.graph_or_text_spinner_different_opponents));
        assertTrue(checked(R.id.checkbox_distributions));
        assertTrue(checked(R.id.checkbox_sklansky));
        assertEquals(1, selected(R.id.graph_or_text_spinner_sklansky));
        // The Sklansky cumulative spinner is inverted: cumulative shows as position 0.
        assertEquals(0, selected(R.id.cumulative_spinner_sklansky));
    }

    @Test
    public void gameChoiceHidesSklanskyOutsideHoldemAndRebuildsPlayers() {
        s.sklanskyChartEnabled = true;
        open();
        // Each pass leaves holdem with Sklansky checked again, so both other games start from the
        // same state.
        for (int game : new int[]{1, 2}) {
            Object players = ((Spinner) view(R.id.number_players_spinner)).getAdapter();
            select(R.id.game_spinner, game);
            assertEquals(View.GONE, view(R.id.sklansky_layout).getVisibility());
            assertFalse(s.sklanskyChartEnabled);
            assertFalse(checked(R.id.checkbox_sklansky));
            // Switching the game gives the players spinner a new adapter but keeps the position at
            // opponents minus one.
            assertNotSame(players, ((Spinner) view(R.id.number_players_spinner)).getAdapter());
            assertEquals(s.opponents - 1, selected(R.id.number_players_spinner));

            select(R.id.game_spinner, 0);
            assertEquals("holdem", s.game);
            assertEquals(View.VISIBLE, view(R.id.sklansky_layout).getVisibility());
            view(R.id.checkbox_sklansky).performClick();
        }
    }

    /**
     * Native graphics mode is needed so decoded bitmaps hold real pixels to compare.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void deckTypeSpinnerShowsThatDecksImage() {
        open();
        int[] images = {R.drawable.twocolour, R.drawable.fourcolour, R.drawable.filledfourcolour};
        // Starting from deck 0, the order 1, 2, 0 makes every selection a change, so the listener
        // fires each time.
        for (int deck : new int[]{1, 2, 0}) {
            select(R.id.deck_type_spinner, deck);
            assertEquals(deck, s.deckType);
            Bitmap shown = ((BitmapDrawable) ((ImageView) view(R.id.deck_type_image_description)).getDrawable()).getBitmap();
            // The deck images are plain colour blocks, so the centre pixels must agree.
            Bitmap expected = BitmapFactory.decodeResource(activity.getResources(), images[deck]);
            assertEquals(expected.getPixel(expected.getWidth() / 2, expected.getHeight() / 2),
                    shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        }
    }

    private void assertToggles(int box, BooleanSupplier flag, int... dependents) {
        // Two clicks cover both states and end where the box began. After each click, the setting
        // and every dependent control's enabled state must match the box.
        for (int i = 0; i < 2; i++) {
            view(box).performClick();
            assertEquals(checked(box), flag.getAsBoolean());
            for (int id : dependents) {
                assertEquals(checked(box), view(id).isEnabled());
            }
        }
    }

    @Test
    public void chartCheckboxesSetTheirFlagsAndEnableTheirSpinners() {
        open();
        assertToggles(R.id.checkbox_hand_types, () -> s.handTypeChartEnabled,
                R.id.graph_or_text_spinner_hand_types, R.id.checkbox_hand_types_cumulative);
        assertToggles(R.id.checkbox_hand_types_cumulative, () -> s.handTypeCumulative);
        assertToggles(R.id.checkbox_different_opponents, () -> s.differentOpponentsChartEnabled,
                R.id.number_players_spinner, R.id.graph_or_text_spinner_different_opponents);
        assertToggles(R.id.checkbox_distributions, () -> s.distributionsChartEnabled);
        assertToggles(R.id.checkbox_sklansky, () -> s.sklanskyChartEnabled,
                R.id.graph_or_text_spinner_sklansky, R.id.cumulative_spinner_sklansky);
    }

    @Test
    public void spinnersSetTheirSettings() {
        // Sklansky is turned on before opening so its checkbox is checked and its spinners start
        // enabled.
        s.sklanskyChartEnabled = true;
        open();
        select(R.id.graph_or_text_spinner_hand_types, 1);
        select(R.id.graph_or_text_spinner_different_opponents, 1);
        select(R.id.graph_or_text_spinner_sklansky, 1);
        select(R.id.cumulative_spinner_sklansky, 0);
        // Position 6 stands for 7 opponents; cumulative position 0 above means cumulative.
        select(R.id.number_players_spinner, 6);
        assertTrue(s.handTypeChartText && s.differentOpponentsChartText && s.sklanskyChartText);
        assertTrue(s.sklanskyCumulative);
        assertEquals(7, s.opponents);

        select(R.id.graph_or_text_spinner_hand_types, 0);
        select(R.id.graph_or_text_spinner_different_opponents, 0);
        select(R.id.graph_or_text_spinner_sklansky, 0);
        select(R.id.cumulative_spinner_sklansky, 1);
        assertFalse(s.handTypeChartText || s.differentOpponentsChartText || s.sklanskyChartText);
        assertFalse(s.sklanskyCumulative);
    }

    @Test
    public void doneNeedsAChartThenSavesAndStartsMain() {
        // With these two charts switched off, and distributions and Sklansky off from the reset,
        // no chart is enabled.
        s.handTypeChartEnabled = false;
        s.differentOpponentsChartEnabled = false;
        open();
        view(R.id.settings_done_button).performClick();
        assertEquals(activity.getString(R.string.no_charts_enabled_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(activity.isFinishing());
        // Done is refused: a dialog titled no_charts_enabled appears, and nothing is started or
        // finished.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // One chart is enough. Done then saves, clearing firstTimeStarted, and starts
        // MainActivity.
        view(R.id.checkbox_distributions).performClick();
        view(R.id.settings_done_button).performClick();
        idle();
        assertFalse(prefs(activity).getBoolean("firstTimeStarted", true));
        assertTrue(prefs(activity).getBoolean("distributionsChartEnabled", false));
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void infoLinksOpenHelpWithItsTextAndImages() {
        open();
        int[] links = {R.id.hand_probability_info, R.id.different_opponents_info, R.id.distributions_info,
                R.id.sklansky_info, R.id.about};
        int[] texts = {R.string.hand_type_help_html, R.string.different_opponents_help,
                R.string.distributions_help, R.string.sklansky_help, R.string.about_text};
        // The help text travels as an extra whose key is the app name followed by .help_string.
        String key = activity.getString(R.string.app_name) + ".help_string";
        int images = 0;
        for (int i = 0; i < links.length; i++) {
            view(links[i]).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
            String html = activity.getString(texts[i]);
            assertEquals(html, intent.getStringExtra(key));

            HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
            Spanned shown = (Spanned) ((TextView) help.findViewById(R.id.help_textview)).getText();
            ImageSpan[] spans = shown.getSpans(0, shown.length(), ImageSpan.class);
            // Each <img tag in the html must become exactly one ImageSpan.
            assertEquals(html.split("<img").length - 1, spans.length);
            for (ImageSpan span : spans) {
                // Each named image must resolve to its own drawable, not Html's "unknown image".
                String name = span.getSource().replace(".png", "");
                int id = help.getResources().getIdentifier(name, "drawable", help.getPackageName());
                assertNotEquals("no drawable for <img src> " + span.getSource(), 0, id);
                Drawable d = span.getDrawable();
                Drawable own = help.getDrawable(id);
                // The span's drawable is sized to the named drawable's own intrinsic size.
                assertEquals(name, own.getIntrinsicWidth(), d.getBounds().width());
                assertEquals(name, own.getIntrinsicHeight(), d.getBounds().height());
            }
            images += spans.length;
        }
        // There are 11 images in total across all five help pages.
        assertEquals(11, images);
    }

    @Test
    public void privacyLinkViewsThePolicy() {
        open();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.privacy_policy_url)));
        // A handler for the policy address is registered so the view intent resolves in the test's
        // package manager.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, browser);

        view(R.id.privacy_policy).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The click starts a view intent for the same policy address.
        assertEquals(view.getData(), started.getData());
    }

    @Test
    public void resumeAcknowledgesARecordedPurchase() {
        open();
        Purchase bought = new Purchase("distributions_chart_holdem", Purchase.PurchaseState.PURCHASED, "t1", false);
        Purchase pending = new Purchase("sklansky_chart_holdem", 2 /* PENDING */, "t2", false);
        BillingClient.recordPurchaseForTest(bought);
        BillingClient.recordPurchaseForTest(pending);
        // Pausing and resuming brings the activity back through resume, where recorded purchases
        // are checked. Only the purchased one is acknowledged; the pending one is left alone.
        controller.pause().resume();
        idle();
        assertTrue(bought.isAcknowledged());
        assertFalse(pending.isAcknowledged());
    }
}
