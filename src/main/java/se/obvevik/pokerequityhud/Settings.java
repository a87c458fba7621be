/*
 * Holds one process-wide set of options and runtime values that the launch screen, the settings
 * screen, the overlay and the charts all read and write through public fields. loadSettings and
 * saveSettings copy the stored subset to and from SharedPreferences, under keys named after the
 * fields. The game string selects the calculator and the hand size. The card detection model's
 * configuration is built lazily on first request, which also computes the grid of anchor boxes. No
 * field access is synchronised.
 */
package se.obvevik.pokerequityhud;

import android.content.SharedPreferences;
import android.renderscript.RenderScript;

import java.util.ArrayList;

import se.obvevik.pokerequityhud.poker.BoardSensifier;
import se.obvevik.pokerequityhud.poker.Calculator;
import se.obvevik.pokerequityhud.poker.HoldemCalculator;
import se.obvevik.pokerequityhud.poker.OmahaCalculator;
import se.obvevik.pokerequityhud.poker.SixPlusHoldemCalculator;

/**
 * The app's settings, shared by the screens, the overlay, the charts and the calculators. The
 * user's choices and the overlay's place and size are stored in SharedPreferences; the other
 * fields hold runtime values.
 */
public class Settings {
    /**
     * Kotlin reads this field directly, so it is filled eagerly.
     */
    static final Settings instance = new Settings();

    public static Settings getInstance() {
        return instance;
    }

    /**
     * Deals per calculator result, and the sample counts of the distributions calculator.
     */
    public final int CALCULATOR_ITERATIONS = 10000;
    public final int DISTRIBUTIONS_OUTER_ITERATIONS = 1000;
    public final int DISTRIBUTIONS_INNER_ITERATIONS = 100;

    /**
     * One player count for every game keeps the players picker valid when the game changes. Ten
     * opponents use all 52 cards in Omaha (4 + 5 + 4 * 10 = 49), fewer than Hold'em (22) and
     * six-plus (14) allow.
     */
    static final int MAX_OPPONENTS = 10;

    public String game = "holdem";
    public int opponents = 3;
    public int opponentMinClass = 0;
    public int deckType = 0;
    public boolean handTypeChartEnabled = true;
    public boolean handTypeChartText = false;
    public boolean handTypeCumulative = false;
    public boolean handTypeOpponent = false;
    public boolean differentOpponentsChartEnabled = true;
    public boolean differentOpponentsChartText = false;
    public boolean distributionsChartEnabled = false;
    public boolean sklanskyChartEnabled = false;
    public boolean sklanskyChartText = false;
    public boolean sklanskyCumulative = false;
    public boolean firstTimeStarted = true;
    public int xPos = 0;
    public int yPos = 0;
    /**
     * A negative size means the overlay has not been sized yet.
     */
    public int width = -1;
    public int height = -1;

    // Runtime values, neither stored nor reset by loadSettings.
    public float screenDpi;
    public int screenWidth;
    public int screenHeight;
    public RenderScript rs;

    private ModelConfig modelConfig;

    /**
     * Each key falls back to the field's current value, so a missing key keeps the default or the
     * value last set in memory. opponentMinClass and handTypeOpponent are not read here, and
     * neither are the runtime fields.
     */
    public void loadSettings(SharedPreferences preferences) {
        game = preferences.getString("game", game);
        deckType = preferences.getInt("deckType", deckType);
        opponents = preferences.getInt("opponents", opponents);
        handTypeChartEnabled = preferences.getBoolean("handTypeChartEnabled", handTypeChartEnabled);
        handTypeChartText = preferences.getBoolean("handTypeChartText", handTypeChartText);
        handTypeCumulative = preferences.getBoolean("handTypeCumulative", handTypeCumulative);
        differentOpponentsChartEnabled = preferences.getBoolean("differentOpponentsChartEnabled", differentOpponentsChartEnabled);
        differentOpponentsChartText = preferences.getBoolean("differentOpponentsChartText", differentOpponentsChartText);
        distributionsChartEnabled = preferences.getBoolean("distributionsChartEnabled", distributionsChartEnabled);
        sklanskyChartEnabled = preferences.getBoolean("sklanskyChartEnabled", sklanskyChartEnabled);
        sklanskyChartText = preferences.getBoolean("sklanskyChartText", sklanskyChartText);
        sklanskyCumulative = preferences.getBoolean("sklanskyCumulative", sklanskyCumulative);
        firstTimeStarted = preferences.getBoolean("firstTimeStarted", firstTimeStarted);
        xPos = preferences.getInt("xPos", xPos);
        yPos = preferences.getInt("yPos", yPos);
        width = preferences.getInt("width", width);
        height = preferences.getInt("height", height);
    }

    /**
     * Writes the same keys loadSettings reads. apply updates the in-memory preferences at once and
     * writes to disk in the background.
     */
    public void saveSettings(SharedPreferences preferences) {
        preferences.edit()
                .putString("game", game)
                .putInt("deckType", deckType)
                .putInt("opponents", opponents)
                .putBoolean("handTypeChartEnabled", handTypeChartEnabled)
                .putBoolean("handTypeChartText", handTypeChartText)
                .putBoolean("handTypeCumulative", handTypeCumulative)
                .putBoolean("differentOpponentsChartEnabled", differentOpponentsChartEnabled)
                .putBoolean("differentOpponentsChartText", differentOpponentsChartText)
                .putBoolean("distributionsChartEnabled", distributionsChartEnabled)
                .putBoolean("sklanskyChartEnabled", sklanskyChartEnabled)
                .putBoolean("sklanskyChartText", sklanskyChartText)
                .putBoolean("sklanskyCumulative", sklanskyCumulative)
                .putBoolean("firstTimeStarted", firstTimeStarted)
                .putInt("xPos", xPos)
                .putInt("yPos", yPos)
                .putInt("width", width)
                .putInt("height", height)
                .apply();
    }

    /**
     * The game argument is not consulted; every game gets MAX_OPPONENTS.
     */
    public int maxOpponents(String game) {
        return MAX_OPPONENTS;
    }

    /**
     * Number of hand cards: 4 in Omaha, otherwise 2.
     */
    public int handSize() {
        return game.equals("omaha") ? 4 : 2;
    }

    /**
     * Any game string other than omaha and 6plus, including an unknown one, falls back to the
     * Hold'em calculator.
     */
    public Calculator getCalculator() {
        if (game.equals("omaha")) {
            return OmahaCalculator.getInstance();
        } else if (game.equals("6plus")) {
            return SixPlusHoldemCalculator.getInstance();
        }
        return HoldemCalculator.getInstance();
    }

    /**
     * The same sensifier that OverlayService hands to ChangeFinder, so the charts read its
     * findings.
     */
    public BoardSensifier getSensifier() {
        return BoardSensifier.getInstance();
    }

    // Suit colours by deckType: 0 two colours, 1 four colours, 2 filled four colours. All are
    // light enough to read on the dark overlay.
    private static final String[][] SUIT_COLORS = {
            // spades, hearts, diamonds, clubs
            {"#e0e0e0", "#ff5050", "#ff5050", "#e0e0e0"},
            {"#e0e0e0", "#ff5050", "#5090ff", "#50d050"},
            {"#ffffff", "#ff2020", "#2080ff", "#20e020"},
    };

    /**
     * deckType picks the row of SUIT_COLORS, so it must be 0, 1 or 2, or the lookup throws. The
     * columns run spades, hearts, diamonds, clubs.
     */
    public String htmlColorSpades() {
        return SUIT_COLORS[deckType][0];
    }

    public String htmlColorHearts() {
        return SUIT_COLORS[deckType][1];
    }

    public String htmlColorDiamonds() {
        return SUIT_COLORS[deckType][2];
    }

    public String htmlColorCloves() {
        return SUIT_COLORS[deckType][3];
    }

    /**
     * The card detection model and its quantisation, with the anchors of the standard SSD grid
     * for a 300x300 input. NewAnchors.data is filled before the config is handed out.
     */
    public ModelConfig getModelConfig() {
        // Built once and then reused. NewAnchors.data is a static field, so it is assigned before
        // the NewAnchors object is made.
        if (modelConfig == null) {
            NewAnchors.data = ssdAnchors();
            modelConfig = new ModelConfig("cards_detect.tflite", 112f, 0.16457732f, 0f, 0.00390625f, new NewAnchors());
        }
        return modelConfig;
    }

    /**
     * Rows of centre y, centre x, height and width on feature maps of 19, 10, 5, 3, 2 and 1
     * cells, with scales from 0.2 to 0.95. The lowest layer has 3 boxes per cell, the others 6,
     * which gives 1917 anchors.
     */
    private static float[][] ssdAnchors() {
        // Anchor count: 19 * 19 * 3 = 1083 on the first layer, plus (100 + 25 + 9 + 4 + 1) * 6 =
        // 834 on the others, 1917 in all.
        int[] featureMaps = {19, 10, 5, 3, 2, 1};
        float[] ratios = {1f, 2f, 0.5f, 3f, 1f / 3f};
        ArrayList<float[]> rows = new ArrayList<>();
        for (int layer = 0; layer < featureMaps.length; layer++) {
            // The scales rise evenly by 0.15: 0.2, 0.35, 0.5, 0.65, 0.8 and 0.95 for layers 0 to
            // 5.
            float scale = 0.2f + 0.75f * layer / 5f;
            // The last layer has no next layer, so 1 is used for its in-between box.
            float nextScale = layer == 5 ? 1f : 0.2f + 0.75f * (layer + 1) / 5f;
            // Each box is {scale, aspect ratio}.
            ArrayList<float[]> boxes = new ArrayList<>();
            if (layer == 0) {
                // The lowest layer's square box uses a fixed scale of 0.1 instead of the layer
                // scale.
                boxes.add(new float[]{0.1f, 1f});
                boxes.add(new float[]{scale, 2f});
                boxes.add(new float[]{scale, 0.5f});
            } else {
                for (float ratio : ratios) {
                    boxes.add(new float[]{scale, ratio});
                }
                // The sixth box is square, at the geometric mean of this scale and the next. For
                // layer 1 that is sqrt(0.35 * 0.5), about 0.418.
                boxes.add(new float[]{(float) Math.sqrt(scale * nextScale), 1f});
            }
            int size = featureMaps[layer];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    for (float[] box : boxes) {
                        // Height is scale / sqrt(ratio) and width is scale * sqrt(ratio), so every
                        // box of one scale has an area of scale squared. Ratio 2 at scale 0.35
                        // gives height 0.247 and width 0.495.
                        float root = (float) Math.sqrt(box[1]);
                        // Centres sit mid-cell; on the 19-cell map, cell 0 is at 0.5 / 19, about
                        // 0.026. Rows are added layer by layer, then by y, x and box, and the
                        // array keeps that order.
                        rows.add(new float[]{(y + 0.5f) / size, (x + 0.5f) / size, box[0] / root, box[0] * root});
                    }
                }
            }
        }
        return rows.toArray(new float[0][]);
    }
}
