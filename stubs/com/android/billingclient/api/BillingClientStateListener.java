/*
 * Stand-in for the Play Billing library (com.android.billingclient.api): the store it talks to
 * can't be had here, so this is a small local store under the library's names; see BillingClient.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
	void onBillingSetupFinished(BillingResult result);
}
