/*
 * Stand-in for the Play Billing library (com.android.billingclient.api): the store it talks to
 * can't be had here, so this is a small local store under the library's names; see BillingClient.
 */
package com.android.billingclient.api;

/** The parameters of an acknowledgement: newBuilder().setPurchaseToken(token).build(). */
public class AcknowledgePurchaseParams {
	final String purchaseToken;

	private AcknowledgePurchaseParams(String purchaseToken) {
		this.purchaseToken = purchaseToken;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		private String purchaseToken;

		public Builder setPurchaseToken(String purchaseToken) {
			this.purchaseToken = purchaseToken;
			return this;
		}

		public AcknowledgePurchaseParams build() {
			return new AcknowledgePurchaseParams(purchaseToken);
		}
	}
}
