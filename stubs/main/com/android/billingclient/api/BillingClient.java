// Stand-in for the Play Billing class BillingClient (the store is not reachable here; it answers unpaid).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BillingClient {

    public @interface BillingResponseCode {
        int OK = 0;
        int ITEM_UNAVAILABLE = 4;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    private static final List<Purchase> recordedPurchases =
            Collections.synchronizedList(new ArrayList<Purchase>());

    /** Test-only: makes queryPurchases report this purchase. The app never calls this. */
    public static void recordPurchaseForTest(Purchase purchase) {
        recordedPurchases.add(purchase);
    }

    /** Test-only: forgets every recorded purchase. */
    public static void clearPurchasesForTest() {
        recordedPurchases.clear();
    }

    /**
     * The context is ignored and no service is bound.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener);

    public abstract Purchase.PurchasesResult queryPurchases(String skuType);

    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    public abstract void acknowledgePurchase(AcknowledgePurchaseParams params,
            AcknowledgePurchaseResponseListener listener);

    public abstract void endConnection();

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds even without a listener or enablePendingPurchases, cases where Play Billing's
         * build throws IllegalArgumentException.
         */
        public BillingClient build() {
            return new UnpaidClient(listener);
        }
    }

    /** Connects at once, offers no products, and reports only purchases a test recorded. */
    private static final class UnpaidClient extends BillingClient {
        private Handler mainHandler;
        private final PurchasesUpdatedListener purchasesUpdatedListener; // never called: nothing can be bought
        private volatile boolean ended;

        UnpaidClient(PurchasesUpdatedListener listener) {
            this.purchasesUpdatedListener = listener;
        }

        private synchronized void post(final Runnable callback) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!ended) {
                        callback.run();
                    }
                }
            });
        }

        @Override
        public void startConnection(final BillingClientStateListener listener) {
            ended = false;
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
                }
            });
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Always an empty list with OK, so no product is ever offered.
                    listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK),
                            new ArrayList<SkuDetails>());
                }
            });
        }

        @Override
        public Purchase.PurchasesResult queryPurchases(String skuType) {
            synchronized (recordedPurchases) {
                return new Purchase.PurchasesResult(new ArrayList<Purchase>(recordedPurchases));
            }
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            // No purchase screen ever opens; the answer is always ITEM_UNAVAILABLE.
            return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE);
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params,
                final AcknowledgePurchaseResponseListener listener) {
            synchronized (recordedPurchases) {
                for (Purchase purchase : recordedPurchases) {
                    if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                        purchase.acknowledged = true;
                    }
                }
            }
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
                }
            });
        }

        @Override
        public void endConnection() {
            ended = true;
        }
    }
}
