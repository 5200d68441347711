/*
 * Stand-in for the Play Billing library (com.android.billingclient.api): the store it talks to
 * can't be had here, so this is a small local store under the library's names; see BillingClient.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/**
 * A purchase as the store signs it: its JSON (productId, purchaseToken, purchaseState,
 * acknowledged) and the Base64 signature over that JSON.
 */
public class Purchase {
	public static final class PurchaseState {
		public static final int PURCHASED = 1;
	}

	private final String originalJson, signature;
	private final JSONObject json;
	boolean acknowledged;

	public Purchase(String originalJson, String signature) throws JSONException {
		this.originalJson = originalJson;
		this.signature = signature;
		json = new JSONObject(originalJson);
		acknowledged = json.optBoolean("acknowledged");
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	public int getPurchaseState() {
		return json.optInt("purchaseState");
	}

	public String getPurchaseToken() {
		return json.optString("purchaseToken");
	}

	public List<String> getSkus() {
		return Collections.singletonList(json.optString("productId"));
	}

	public boolean isAcknowledged() {
		return acknowledged;
	}
}
