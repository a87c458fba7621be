// Stand-in for the Play Billing interface SkuDetailsResponseListener (the store is not reachable here; it answers unpaid).
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
