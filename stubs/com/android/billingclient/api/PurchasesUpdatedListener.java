/*
 * Stand-in for the Play Billing library (com.android.billingclient.api), which no registry
 * serves under the shrunk names the app calls. A small local store; see BillingClient.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
	void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
