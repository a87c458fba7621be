// Stand-in for the Play Billing class Purchase (the store is not reachable here; it answers unpaid).
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    public @interface PurchaseState {
        int PURCHASED = 1;
    }

    private final String sku;
    private final int purchaseState;
    private final String purchaseToken;
    volatile boolean acknowledged;

    /** For tests, together with BillingClient.recordPurchaseForTest. */
    public Purchase(String sku, int purchaseState, String purchaseToken, boolean acknowledged) {
        // Fields are set directly here, whereas Play Billing's Purchase is built from purchase
        // JSON and a signature.
        this.sku = sku;
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
        this.acknowledged = acknowledged;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getSku() {
        return sku;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchasesList;

        PurchasesResult(List<Purchase> purchasesList) {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
