/*
 * Stand-in for the Play Billing library (com.android.billingclient.api): the store it talks to
 * can't be had here, so this is a small local store under the library's names; see BillingClient.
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
