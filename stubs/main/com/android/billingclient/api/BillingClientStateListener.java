// Stand-in for the Play Billing interface BillingClientStateListener (the store is not reachable here; it answers unpaid).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
