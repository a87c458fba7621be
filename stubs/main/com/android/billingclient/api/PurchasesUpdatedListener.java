// Stand-in for the Play Billing interface PurchasesUpdatedListener (the store is not reachable here; it answers unpaid).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
