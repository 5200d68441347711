/*
 * Stand-in for the Play Billing library (com.android.billingclient.api), which no registry
 * serves under the shrunk names the app calls. A small local store; see BillingClient.
 */
package com.android.billingclient.api;

public class BillingResult {
	public static final int OK = 0, USER_CANCELED = 1;
	private final int responseCode;

	public BillingResult(int responseCode) {
		this.responseCode = responseCode;
	}

	public int getResponseCode() {
		return responseCode;
	}
}
