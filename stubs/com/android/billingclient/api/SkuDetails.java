/*
 * Stand-in for the Play Billing library (com.android.billingclient.api), which no registry
 * serves under the shrunk names the app calls. A small local store; see BillingClient.
 */
package com.android.billingclient.api;

/** A product the store offers: b() is its price, d() its title. */
public class SkuDetails {
	private final String sku, title, price;

	public SkuDetails(String sku, String title, String price) {
		this.sku = sku;
		this.title = title;
		this.price = price;
	}

	public String getSku() {
		return sku;
	}

	public String b() {
		return price;
	}

	public String d() {
		return title;
	}
}
