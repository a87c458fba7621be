/*
 * Shows and edits the app's chart and display options, then saves them and opens MainActivity.
 * setup loads the Settings object from private SharedPreferences and fills every spinner and
 * checkbox from it. It attaches this activity as their single listener, so onItemSelected and
 * onCheckedChanged write each change straight back into that object. Billing runs alongside:
 * onCreate connects a BillingClient, asks for details of seven chart products and scans owned
 * purchases. onSkuDetailsResponse then fills the price and detail maps, and setActivatedCharts
 * redraws each chart row for the current game. setup runs before billingClient exists, so nothing
 * it reaches may use the client.
 */
package se.obvevik.pokerequityhud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the spinner, checkbox and product-details callbacks itself, so every widget shares
 * one listener and the handlers tell the widgets apart by view id.
 */
public class SettingsActivity extends Activity implements AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener, SkuDetailsResponseListener {

    /**
     * Settings object read in setup and changed by every handler; it is written to preferences
     * only when Done is pressed with at least one chart enabled.
     */
    private Settings settingsInstance;

    /**
     * Receives the results of purchase flows started by launchBilling. Any response other than OK,
     * or a null list, is dropped. Each returned purchase goes through handlePurchase, the same
     * path used for purchases found by queryPurchases.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            int responseCode = billingResult.getResponseCode();
            if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            }
        }
    };
    /**
     * Built in onCreate after setup and closed in onDestroy, so it is still null while setup runs.
     */
    private BillingClient billingClient;
    /**
     * Opacity for chart checkboxes: full when the chart is unlocked, 0.3 when its purchase button
     * is shown instead.
     */
    static final float ALPHA_ENABLED = 1.0f;
    static final float ALPHA_DISABLED = 0.3f;

    /**
     * Product ids, formatted prices and full details from the last product query, keyed by product
     * id. onSkuDetailsResponse replaces all three instead of merging, so a product missing from a
     * later response also disappears from the maps.
     */
    List<String> availableSkus = new ArrayList<String>();
    HashMap<String,String> skuPrices = new HashMap<String,String>();
    HashMap<String,SkuDetails> skus = new HashMap<String,SkuDetails>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_view);
        // setup must follow setContentView because it looks up every widget by id. It also runs
        // before the billing client is built, so its calls to setActivatedCharts see empty product
        // maps until the query answers.
        setup();

        // BillingClientの初期化
        billingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener)
                .enablePendingPurchases().build();

        // BillingClientとの接続を確立し、購入済みアイテムの状態をチェック
        billingClient.startConnection(new BillingClientStateListener() {
            // Runs when the connection attempt ends; only an OK result leads to the product query
            // and the purchase scan, so on failure the maps stay empty.
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Product ids for the unlockable charts: a current equity chart and a
                    // distributions chart for each of the three games, plus the sklansky chart for
                    // holdem only. They must match the strings setActivatedCharts passes for each
                    // game.
                    List<String> skuList = new ArrayList<>();
                    skuList.add("current_equity_chart_holdem");
                    skuList.add("distributions_chart_holdem");
                    skuList.add("sklansky_chart_holdem");
                    skuList.add("current_equity_chart_omaha");
                    skuList.add("distributions_chart_omaha");
                    skuList.add("current_equity_chart_6plus");
                    skuList.add("distributions_chart_6plus");
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    // The reply arrives later in onSkuDetailsResponse on this activity, while the
                    // purchase scan below runs at once without waiting for it.
                    billingClient.querySkuDetailsAsync(params.build(), SettingsActivity.this);

                    // 購入済みアイテムの取得
                    Purchase.PurchasesResult queryPurchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    // Owned purchases are passed through handlePurchase, so any still
                    // unacknowledged are acknowledged here.
                    List<Purchase> purchasesList = queryPurchasesResult.getPurchasesList();
                    if (purchasesList != null) {
                        for (Purchase purchase : purchasesList) {
                            handlePurchase(purchase);
                        }
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Repeats the owned-purchase scan each time the screen returns to the foreground, for
        // example after the purchase screen closes, so purchases completed meanwhile are picked
        // up.
        Purchase.PurchasesResult queryPurchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        List<Purchase> purchasesList = queryPurchasesResult.getPurchasesList();
        if (purchasesList != null) {
            for (Purchase purchase : purchasesList) {
                handlePurchase(purchase);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the connection opened in onCreate.
        super.onDestroy();

        // BillingClient の接続を終了
        billingClient.endConnection();
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        // The billing result code is not checked. A null list leaves all three maps empty, and the
        // chart rows are then redrawn from them.
        availableSkus = new ArrayList<>();
        skuPrices = new HashMap<>();
        skus = new HashMap<>();
        if (skuDetailsList != null) {
            for (SkuDetails skuDetails : skuDetailsList) {
                String sku = skuDetails.getSku();
                String price = skuDetails.getPrice();
                availableSkus.add(sku);
                skuPrices.put(sku, price);
                skus.put(sku, skuDetails);
            }
        }
        // Redraws the rows for the current game so the purchase buttons can show the newly loaded
        // prices.
        setActivatedCharts();
    }

    void launchBilling(SkuDetails skuDetails) {
        // 特定の商品に対する購入処理を開始
        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        // Opens the billing library's purchase screen over this activity. This result only says
        // whether the screen could be shown; the purchase outcome arrives later in
        // purchasesUpdatedListener.
        BillingResult billingResult = billingClient.launchBillingFlow(this, flowParams);
        int responseCode = billingResult.getResponseCode();

        // 購入フローを開始できない場合のエラーハンドリング
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            // Only a failure to open the flow is reported here; a cancelled or failed purchase
            // comes back through purchasesUpdatedListener instead.
            Toast.makeText(getApplicationContext(), getString(R.string.purchase_error), Toast.LENGTH_SHORT).show();
        }
    }

    void handlePurchase(Purchase purchase) {
        // Only completed purchases are handled. Pending ones, which enablePendingPurchases allows,
        // are skipped until a later scan or update reports them as purchased.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // 購入済みの商品の処理
            if (purchase.getSku().equals("current_equity_chart_holdem")) {
            } else if (purchase.getSku().equals("distributions_chart_holdem")) {
            } else if (purchase.getSku().equals("sklansky_chart_holdem")) {
            } else if (purchase.getSku().equals("current_equity_chart_omaha")) {
            } else if (purchase.getSku().equals("distributions_chart_omaha")) {
            } else if (purchase.getSku().equals("current_equity_chart_6plus")) {
            } else if (purchase.getSku().equals("distributions_chart_6plus")) {
            }

            // 購入の確認
            if (!purchase.isAcknowledged()) {
                // Acknowledges by purchase token, with the reply going to
                // acknowledgePurchaseResponseListener. Purchases that are already acknowledged
                // skip this block, so the repeated scans in onCreate and onResume do not
                // acknowledge twice.
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                // The rows are redrawn right after the request is sent, without waiting for the
                // acknowledgement reply.
                setActivatedCharts();
            }
        }
    }

    // 購入確認が完了したときに呼ばれるコールバックを定義
    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        }
    };

    /**
     * Positions follow the same mapping setup uses: 0 holdem, 1 omaha, 2 6plus. Any other position
     * only rebuilds the player picker and chart rows. opponentMinClass is only ever lowered here:
     * under omaha a stored 10 becomes 9 while 7 stays 7, and holdem and 6plus cap it at 8.
     */
    void selectGame(int position) {
        if (position == 1) {
            settingsInstance.game = "omaha";
            settingsInstance.opponentMinClass = Math.min(settingsInstance.opponentMinClass, 9);
            setSklanskyVisible(false);
            setSklanskyEnabled(false);
        } else if (position == 0) {
            settingsInstance.game = "holdem";
            settingsInstance.opponentMinClass = Math.min(settingsInstance.opponentMinClass, 8);
            // Selecting holdem shows the sklansky row again but leaves its checkbox off, so the
            // chart stays disabled until the user ticks it.
            setSklanskyVisible(true);
        } else if (position == 2) {
            settingsInstance.game = "6plus";
            settingsInstance.opponentMinClass = Math.min(settingsInstance.opponentMinClass, 8);
            setSklanskyVisible(false);
            setSklanskyEnabled(false);
        }

        // The player picker is rebuilt because its maximum comes from
        // settingsInstance.maxOpponents for the newly chosen game.
        setNumberPlayerPicker();
        setActivatedCharts();
    }

    /**
     * Each game maps to its own product ids. The sklansky row is configured only for holdem, since
     * selectGame hides it for the other games. Each activate method receives true here, so every
     * row is drawn in its unlocked state.
     */
    void setActivatedCharts() {
        if (settingsInstance.game.equals("holdem")) {
            activateDifferentOpponents(true, "current_equity_chart_holdem");
            activateDistributions(true, "distributions_chart_holdem");
            activateSklansky(true, "sklansky_chart_holdem");
        } else if (settingsInstance.game.equals("omaha")) {
            activateDifferentOpponents(true, "current_equity_chart_omaha");
            activateDistributions(true, "distributions_chart_omaha");
        } else if (settingsInstance.game.equals("6plus")) {
            activateDifferentOpponents(true, "current_equity_chart_6plus");
            activateDistributions(true, "distributions_chart_6plus");
        }
    }

    /**
     * A row is shown when its product appears in the last query or when the chart is unlocked.
     * When locked, the chart is disabled and its checkbox cleared and faded. The purchase button
     * then shows the activate text, a line break and the product price, and starts billing for
     * that product on click. When unlocked, the button is hidden and the checkbox is restored to
     * full opacity and made clickable.
     */
    void activateDifferentOpponents(boolean isActivated, String sku) {
        final boolean available = availableSkus.contains(sku);
        CheckBox checkbox = (CheckBox) findViewById(R.id.checkbox_different_opponents);
        if (available || isActivated) {
            findViewById(R.id.different_opponents_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.different_opponents_layout).setVisibility(View.GONE);
        }
        if (!isActivated) {
            setDifferentOpponentsEnabled(false);
            Button button = (Button) findViewById(R.id.different_opponents_activate);
            button.setVisibility(View.VISIBLE);
            String buttonText = getString(R.string.activate_chart);
            buttonText += System.getProperty("line.separator");
            buttonText += skuPrices.get(sku);
            button.setText(buttonText);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchBilling(skus.get(sku));
                }
            });
            // This fires onCheckedChanged only if the box was ticked, which calls
            // setDifferentOpponentsEnabled(false) a second time.
            checkbox.setChecked(false);
            checkbox.setAlpha(ALPHA_DISABLED);
        } else {
            findViewById(R.id.different_opponents_activate).setVisibility(View.GONE);
            checkbox.setAlpha(ALPHA_ENABLED);
        }
        // A locked chart keeps its checkbox disabled, so it cannot be re-enabled from this screen
        // without a purchase.
        checkbox.setEnabled(isActivated);
    }

    /**
     * Same pattern as activateDifferentOpponents, except that locking clears
     * distributionsChartEnabled directly, since this chart has no spinners to disable.
     */
    void activateDistributions(boolean isActivated, String sku) {
        final boolean available = availableSkus.contains(sku);
        CheckBox checkbox = (CheckBox) findViewById(R.id.checkbox_distributions);
        if (available || isActivated) {
            findViewById(R.id.distributions_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.distributions_layout).setVisibility(View.GONE);
        }
        if (!isActivated) {
            settingsInstance.distributionsChartEnabled = false;
            final Button button = (Button) findViewById(R.id.distributions_activate);
            checkbox.setChecked(false);
            checkbox.setAlpha(ALPHA_DISABLED);
            button.setVisibility(View.VISIBLE);
            String buttonText = getString(R.string.activate_chart);
            buttonText += System.getProperty("line.separator");
            buttonText += skuPrices.get(sku);
            button.setText(buttonText);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchBilling(skus.get(sku));
                }
            });
        } else {
            findViewById(R.id.distributions_activate).setVisibility(View.GONE);
            checkbox.setAlpha(ALPHA_ENABLED);
        }
        findViewById(R.id.checkbox_distributions).setEnabled(isActivated);
    }

    /**
     * Same pattern again; locking goes through setSklanskyEnabled, which also clears the flag and
     * disables both sklansky spinners.
     */
    void activateSklansky(boolean isActivated, String sku) {
        final boolean available = availableSkus.contains(sku);
        CheckBox checkbox = (CheckBox) findViewById(R.id.checkbox_sklansky);
        if (available || isActivated) {
            findViewById(R.id.sklansky_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.sklansky_layout).setVisibility(View.GONE);
        }
        if (!isActivated) {
            setSklanskyEnabled(false);
            CheckBox checkbox2 = (CheckBox) findViewById(R.id.checkbox_sklansky);
            checkbox2.setChecked(false);
            final Button button2 = (Button) findViewById(R.id.sklansky_activate);
            button2.setVisibility(View.VISIBLE);
            String buttonText2 = getString(R.string.activate_chart);
            buttonText2 += System.getProperty("line.separator");
            buttonText2 += skuPrices.get(sku);
            button2.setText(buttonText2);
            checkbox2.setAlpha(ALPHA_DISABLED);
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchBilling(skus.get(sku));
                }
            });
        } else {
            findViewById(R.id.sklansky_activate).setVisibility(View.GONE);
            checkbox.setAlpha(ALPHA_ENABLED);
        }
        findViewById(R.id.checkbox_sklansky).setEnabled(isActivated);
    }

    /**
     * Hiding always disables the chart first, so a hidden sklansky row cannot leave its flag set;
     * showing restores visibility only.
     */
    void setSklanskyVisible(boolean visible) {
        LinearLayout sklanskyLayout = (LinearLayout) findViewById(R.id.sklansky_layout);
        if (!visible) {
            setSklanskyEnabled(false);
            sklanskyLayout.setVisibility(View.GONE);
        } else {
            sklanskyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps the checkbox, its chart type spinner, the cumulative checkbox and handTypeChartEnabled
     * in step. When called from onCheckedChanged the box has already changed, so setChecked sees
     * no change and fires no listener, which prevents a loop.
     */
    protected void setHandTypeEnabled(boolean enabled) {

        Spinner spinner = (Spinner) findViewById(R.id.graph_or_text_spinner_hand_types);
        CheckBox checkbox = (CheckBox) findViewById(R.id.checkbox_hand_types);
        CheckBox cumulativeCheckBox = (CheckBox) findViewById(R.id.checkbox_hand_types_cumulative);

        checkbox.setChecked(enabled);
        spinner.setEnabled(enabled);
        // Only the cumulative box is faded; the spinner is merely disabled.
        cumulativeCheckBox.setEnabled(enabled);
        if (!enabled) {
            cumulativeCheckBox.setAlpha(ALPHA_DISABLED);
        } else {
            cumulativeCheckBox.setAlpha(ALPHA_ENABLED);
        }

        settingsInstance.handTypeChartEnabled = enabled;
    }

    /**
     * Unlike the other enable methods it leaves the checkbox alone, because each caller either
     * sets the box itself or is reacting to it.
     */
    protected void setDifferentOpponentsEnabled(boolean enabled) {

        settingsInstance.differentOpponentsChartEnabled = enabled;
        Spinner spinnerNumberPlayers = (Spinner) findViewById(R.id.number_players_spinner);
        Spinner spinnerGraphOrText = (Spinner) findViewById(R.id.graph_or_text_spinner_different_opponents);
        spinnerNumberPlayers.setEnabled(enabled);
        spinnerGraphOrText.setEnabled(enabled);

    }

    /**
     * Entries run from 2 up to the game's maximum, so position p is labelled p+2 players, while
     * onItemSelected stores p+1 as opponents. A fresh adapter replaces the old one on every game
     * change. For example, with a maximum of 6 there are five entries, and a stored opponents
     * value of 3 selects position 2, labelled 4 players.
     */
    protected void setNumberPlayerPicker() {

        Spinner spinnerNumberPlayers = (Spinner) findViewById(R.id.number_players_spinner);
        ArrayAdapter<String> spinnerArrayAdapterNumberPlayers =
                new ArrayAdapter<String>(getApplicationContext(), R.layout.my_spinner_item);
        int max = settingsInstance.maxOpponents(settingsInstance.game);
        for (int i = 2; i <= max; ++i)
            spinnerArrayAdapterNumberPlayers.add(Integer.toString(i) + " " + getResources().getString(R.string.players));
        spinnerNumberPlayers.setAdapter(spinnerArrayAdapterNumberPlayers);
        spinnerNumberPlayers.setSelection(Math.min(max, settingsInstance.opponents) - 1);

    }

    /**
     * Syncs the checkbox, sklanskyChartEnabled and both sklansky spinners. As with
     * setHandTypeEnabled, a call from onCheckedChanged re-checks an unchanged box and fires
     * nothing.
     */
    protected void setSklanskyEnabled(boolean enabled) {

        CheckBox sklanskyCheckbox = (CheckBox) findViewById(R.id.checkbox_sklansky);
        sklanskyCheckbox.setChecked(enabled);
        settingsInstance.sklanskyChartEnabled = enabled;


        Spinner spinnerGraphOrText = (Spinner) findViewById(R.id.graph_or_text_spinner_sklansky);
        Spinner spinnerChartType = (Spinner) findViewById(R.id.cumulative_spinner_sklansky);
        spinnerGraphOrText.setEnabled(enabled);
        spinnerChartType.setEnabled(enabled);

    }

    /**
     * Order matters here. Settings are loaded before any widget is filled, and the game is
     * selected first so the player picker and chart rows match it. Most listeners are attached
     * before their setChecked calls, so those calls also run onCheckedChanged with the same
     * values.
     */
    public void setup() {

        settingsInstance = Settings.getInstance();
        // Private preferences stored under the id from resources; the Done button saves to the
        // same file.
        SharedPreferences preferences = getSharedPreferences(getString(R.string.preferences_id), Activity.MODE_PRIVATE);
        settingsInstance.loadSettings(preferences);

        Spinner spinnerGame = (Spinner) findViewById(R.id.game_spinner);
        ArrayAdapter<CharSequence> adapterGame = ArrayAdapter.createFromResource(this, R.array.games, R.layout.my_spinner_item);
        adapterGame.setDropDownViewResource(R.layout.my_spinner_item);
        spinnerGame.setAdapter(adapterGame);
        if (settingsInstance.game.equals("holdem")) {
            spinnerGame.setSelection(0);
            // selectGame is called directly because the game listener is attached only below; an
            // unknown stored game skips both calls.
            selectGame(0);
        } else if (settingsInstance.game.equals("omaha")) {
            spinnerGame.setSelection(1);
            selectGame(1);
        } else if (settingsInstance.game.equals("6plus")) {
            spinnerGame.setSelection(2);
            selectGame(2);
        }

        spinnerGame.setOnItemSelectedListener(this);

        //set up card type spinner
        Spinner spinner = (Spinner) findViewById(R.id.deck_type_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getApplicationContext(), R.array.deck_types, R.layout.my_spinner_item);
        adapter.setDropDownViewResource(R.layout.my_spinner_item);
        spinner.setAdapter(adapter);
        // deckType is both the spinner position and the index into the image array in
        // setDeckTypeImage, so the deck_types entries must follow the same order as those three
        // images.
        spinner.setSelection(settingsInstance.deckType);
        setDeckTypeImage(settingsInstance.deckType);
        spinner.setOnItemSelectedListener(this);

        //set up hand type chart check box
        CheckBox handTypesCheckbox = (CheckBox) findViewById(R.id.checkbox_hand_types);
        handTypesCheckbox.setOnCheckedChangeListener(this);

        //set up hand type chart type
        Spinner handTypeChartTypeSpinner = (Spinner) findViewById(R.id.graph_or_text_spinner_hand_types);
        ArrayAdapter<CharSequence> handTypeChartTypeAdapter = ArrayAdapter.createFromResource(this, R.array.chart_or_text, R.layout.my_spinner_item);
        handTypeChartTypeAdapter.setDropDownViewResource(R.layout.my_spinner_item);
        handTypeChartTypeSpinner.setAdapter(handTypeChartTypeAdapter);
        handTypeChartTypeSpinner.setOnItemSelectedListener(this);
        // Position 0 means graph and 1 means text, matching how onItemSelected maps this spinner
        // back to handTypeChartText.
        if (settingsInstance.handTypeChartText) {
            handTypeChartTypeSpinner.setSelection(1);
        } else {
            handTypeChartTypeSpinner.setSelection(0);
        }

        //enable or disable hand type chart
        if (settingsInstance.handTypeChartEnabled) {
            setHandTypeEnabled(true);
        } else {
            setHandTypeEnabled(false);
        }

        //set up hand type chart cumulative
        CheckBox handTypeChartCumulativeCheckbox = (CheckBox) findViewById(R.id.checkbox_hand_types_cumulative);
        // Set after setHandTypeEnabled has applied the enabled state; the listener is attached
        // afterwards, so this setChecked does not reach onCheckedChanged.
        if (settingsInstance.handTypeCumulative) {
            handTypeChartCumulativeCheckbox.setChecked(true);
        } else {
            handTypeChartCumulativeCheckbox.setChecked(false);
        }
        handTypeChartCumulativeCheckbox.setOnCheckedChangeListener(this);

        //enable or disable different opponents chart
        CheckBox differentOpponentsCheckbox = (CheckBox) findViewById(R.id.checkbox_different_opponents);
        differentOpponentsCheckbox.setOnCheckedChangeListener(this);
        if (settingsInstance.differentOpponentsChartEnabled) {
            differentOpponentsCheckbox.setChecked(true);
            setDifferentOpponentsEnabled(true);
        } else {
            differentOpponentsCheckbox.setChecked(false);
            setDifferentOpponentsEnabled(false);
        }

        //set up different opponents number of players
        setNumberPlayerPicker();
        Spinner spinnerNumberPlayers = (Spinner) findViewById(R.id.number_players_spinner);
        spinnerNumberPlayers.setOnItemSelectedListener(this);

        //set up different opponents chart type
        Spinner differentOpponentsChartTypeSpinner = (Spinner) findViewById(R.id.graph_or_text_spinner_different_opponents);
        // One adapter backs all three graph-or-text spinners, so they offer the same two choices
        // in the same order.
        differentOpponentsChartTypeSpinner.setAdapter(handTypeChartTypeAdapter);
        differentOpponentsChartTypeSpinner.setOnItemSelectedListener(this);
        if (settingsInstance.differentOpponentsChartText) {
            differentOpponentsChartTypeSpinner.setSelection(1);
        } else {
            differentOpponentsChartTypeSpinner.setSelection(0);
        }

        //enable or disable distributions chart
        CheckBox distributionsCheckbox = (CheckBox) findViewById(R.id.checkbox_distributions);
        distributionsCheckbox.setOnCheckedChangeListener(this);
        // The listener is already attached, so this fires onCheckedChanged, which writes the same
        // value back to distributionsChartEnabled.
        if (settingsInstance.distributionsChartEnabled) {
            distributionsCheckbox.setChecked(true);
        } else {
            distributionsCheckbox.setChecked(false);
        }

        //enable or disable Sklansky chart
        CheckBox sklanskyCheckbox = (CheckBox) findViewById(R.id.checkbox_sklansky);
        sklanskyCheckbox.setOnCheckedChangeListener(this);
        if (settingsInstance.sklanskyChartEnabled) {
            sklanskyCheckbox.setChecked(true);
            setSklanskyEnabled(true);
        } else {
            sklanskyCheckbox.setChecked(false);
            setSklanskyEnabled(false);
        }

        //set up Sklansky chart type
        Spinner sklanskyChartTypeSpinner = (Spinner) findViewById(R.id.graph_or_text_spinner_sklansky);
        sklanskyChartTypeSpinner.setAdapter(handTypeChartTypeAdapter);
        sklanskyChartTypeSpinner.setOnItemSelectedListener(this);
        if (settingsInstance.sklanskyChartText) {
            sklanskyChartTypeSpinner.setSelection(1);
        } else {
            sklanskyChartTypeSpinner.setSelection(0);
        }

        //set up Sklansky chart cumulative
        Spinner sklanskyCumulativeSpinner = (Spinner) findViewById(R.id.cumulative_spinner_sklansky);
        // Here position 0 means cumulative, the reverse of the text spinners where 0 means graph;
        // onItemSelected uses the same reversed mapping.
        ArrayAdapter<CharSequence> sklanskyCumulativeAdapter = ArrayAdapter.createFromResource(this, R.array.sklansky_cumulative, R.layout.my_spinner_item);
        sklanskyCumulativeSpinner.setAdapter(sklanskyCumulativeAdapter);
        sklanskyCumulativeSpinner.setOnItemSelectedListener(this);
        if (settingsInstance.sklanskyCumulative) {
            sklanskyCumulativeSpinner.setSelection(0);
        } else {
            sklanskyCumulativeSpinner.setSelection(1);
        }


        // Each info label opens HelpActivity with its help text in an extra keyed by the app name
        // plus .help_string, so HelpActivity must read that same key.
        final TextView probabilityInfo = (TextView) findViewById(R.id.hand_probability_info);
        probabilityInfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent helpIntent = new Intent(getApplicationContext(), HelpActivity.class);
                helpIntent.putExtra(getString(R.string.app_name) + ".help_string", getString(R.string.hand_type_help_html));
                startActivity(helpIntent);
            }
        });


        final TextView differentOpponentsInfo = (TextView) findViewById(R.id.different_opponents_info);
        differentOpponentsInfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent helpIntent = new Intent(getApplicationContext(), HelpActivity.class);
                helpIntent.putExtra(getString(R.string.app_name) + ".help_string", getString(R.string.different_opponents_help));
                startActivity(helpIntent);
            }
        });

        final TextView distributionsInfo = (TextView) findViewById(R.id.distributions_info);
        distributionsInfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent helpIntent = new Intent(getApplicationContext(), HelpActivity.class);
                helpIntent.putExtra(getString(R.string.app_name) + ".help_string", getString(R.string.distributions_help));
                startActivity(helpIntent);
            }
        });

        final TextView sklanskyInfo = (TextView) findViewById(R.id.sklansky_info);
        sklanskyInfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent helpIntent = new Intent(getApplicationContext(), HelpActivity.class);
                helpIntent.putExtra(getString(R.string.app_name) + ".help_string", getString(R.string.sklansky_help));
                startActivity(helpIntent);
            }
        });

        final TextView aboutInfo = (TextView) findViewById(R.id.about);
        aboutInfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent helpIntent = new Intent(getApplicationContext(), HelpActivity.class);
                helpIntent.putExtra(getString(R.string.app_name) + ".help_string", getString(R.string.about_text));
                startActivity(helpIntent);
            }
        });

        final TextView privacyPolicy = (TextView) findViewById(R.id.privacy_policy);
        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // resolveActivity guards startActivity, which would throw if no app could view the
                // link; if none can, the tap does nothing.
                Uri webpage = Uri.parse(getString(R.string.privacy_policy_url));
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });

        // Run again after all checkboxes are restored, so the unlock state of each row overrides
        // any restored value for a locked chart.
        setActivatedCharts();

        final Button doneButton = (Button) findViewById(R.id.settings_done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Settings.getInstance() is called again, as in setup, and its four enable flags
                // decide whether saving is allowed.
                Settings settings = Settings.getInstance();
                if (settings.handTypeChartEnabled ||
                        settings.differentOpponentsChartEnabled ||
                        settings.distributionsChartEnabled ||
                        settings.sklanskyChartEnabled) {
                    SharedPreferences prefs = getSharedPreferences(getString(R.string.preferences_id), Activity.MODE_PRIVATE);
                    // firstTimeStarted is set false before saveSettings so it is stored with the
                    // rest. finish closes this screen, so going back from MainActivity does not
                    // return to it.
                    settings.firstTimeStarted = false;
                    settings.saveSettings(prefs);
                    Intent handIntent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(handIntent);
                    finish();
                } else {
                    // Create a dialog to prompt the user to enable at least one chart type
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    // With no chart enabled nothing is saved and the screen stays open; the dialog
                    // only explains why.
                    final AlertDialog alertDialog = builder.create();
                    alertDialog.setTitle(getResources().getString(R.string.no_charts_enabled_title));
                    alertDialog.setMessage(getResources().getString(R.string.no_charts_enabled_description));
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }

            }
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View arg1, int pos,
                               long id) {

        // One listener serves every spinner, so the view id picks the field to update; ids not
        // listed are ignored.
        if (parent.getId() == R.id.game_spinner) {
            selectGame(pos);
        } else if (parent.getId() == R.id.deck_type_spinner) {
            // The position is stored as the deck type and used directly as the image index.
            settingsInstance.deckType = pos;
            setDeckTypeImage(pos);
        } else if (parent.getId() == R.id.graph_or_text_spinner_hand_types) {
            if (pos == 0) {
                settingsInstance.handTypeChartText = false;
            } else {
                settingsInstance.handTypeChartText = true;
            }
        } else if (parent.getId() == R.id.number_players_spinner) {
            // Stores the opponent count, one less than the labelled player count: position 0,
            // labelled 2 players, gives 1.
            settingsInstance.opponents = pos + 1;
        } else if (parent.getId() == R.id.graph_or_text_spinner_different_opponents) {
            if (pos == 0) {
                settingsInstance.differentOpponentsChartText = false;
            } else {
                settingsInstance.differentOpponentsChartText = true;
            }
        } else if (parent.getId() == R.id.graph_or_text_spinner_sklansky) {
            if (pos == 0) {
                settingsInstance.sklanskyChartText = false;
            } else {
                settingsInstance.sklanskyChartText = true;
            }
        } else if (parent.getId() == R.id.cumulative_spinner_sklansky) {
            if (pos == 0) {
                settingsInstance.sklanskyCumulative = true;
            } else {
                settingsInstance.sklanskyCumulative = false;
            }
        }
    }

    /**
     * Scales the chosen deck preview to a width of the screen's shorter side divided by 2.5 and
     * keeps the image's aspect ratio. For a 1080 by 1920 screen the width is 432. An image 200
     * wide and 300 high then gets height 432*300/200 = 648; multiplying before dividing avoids
     * early integer truncation. deckType must be 0, 1 or 2.
     */
    private void setDeckTypeImage(int deckType) {

        Integer[] deckImages = {
                R.drawable.twocolour, R.drawable.fourcolour,
                R.drawable.filledfourcolour};

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        height = Math.min(height, width);

        ImageView imageView = (ImageView) findViewById(R.id.deck_type_image_description);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode fills only outWidth and outHeight without loading pixels; the full
        // bitmap is decoded afterwards for scaling.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), deckImages[deckType], options);
        width = (int) ((float) height / 2.5f);
        height = width * options.outHeight / options.outWidth;

        imageView.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), deckImages[deckType]), width, height, true));

    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // As in onItemSelected, the view id selects the setting. Hand type, different opponents
        // and sklansky go through their enable methods so dependent widgets follow, while the
        // other two boxes only write a flag.
        if (buttonView.getId() == R.id.checkbox_hand_types) {
            setHandTypeEnabled(isChecked);
        } else if (buttonView.getId() == R.id.checkbox_hand_types_cumulative) {
            settingsInstance.handTypeCumulative = isChecked;
        } else if (buttonView.getId() == R.id.checkbox_different_opponents) {
            setDifferentOpponentsEnabled(isChecked);
        } else if (buttonView.getId() == R.id.checkbox_distributions) {
            settingsInstance.distributionsChartEnabled = isChecked;
        } else if (buttonView.getId() == R.id.checkbox_sklansky) {
            setSklanskyEnabled(isChecked);
        }
    }

    private void activateChart(int button, int checkbox) {
    }

    private boolean isActivated(int checkbox) {
        return true;
    }

}
