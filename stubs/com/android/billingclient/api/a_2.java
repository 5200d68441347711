/*
 * Stand-in for the Play Billing library (com.android.billingclient.api), which no registry
 * serves under the shrunk names the app calls. A small local store; see BillingClient.
 */
package com.android.billingclient.api;

/** The parameters of an acknowledgement: a_2.b().b(token).a(). */
public class a_2 {
	final String purchaseToken;

	private a_2(String purchaseToken) {
		this.purchaseToken = purchaseToken;
	}

	public static Builder b() {
		return new Builder();
	}

	public static class Builder {
		private String purchaseToken;

		public Builder b(String purchaseToken) {
			this.purchaseToken = purchaseToken;
			return this;
		}

		public a_2 a() {
			return new a_2(purchaseToken);
		}
	}
}
