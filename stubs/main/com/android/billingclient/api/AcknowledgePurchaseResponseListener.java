// Stand-in for the Play Billing interface AcknowledgePurchaseResponseListener (the store is not reachable here; it answers unpaid).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
