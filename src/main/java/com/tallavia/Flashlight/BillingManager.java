/*
 * Wraps a BillingClient for one activity. The constructor opens the connection, and once setup
 * reports OK it tells the listener that billing is ready and hands it the owned in-app purchases.
 * The results of later purchase flows arrive through onPurchasesUpdated. Both paths pass purchases
 * through verified, which keeps only those whose signed JSON passes SignatureVerifier with
 * base64PublicKey. destroy ends the connection.
 */
package com.tallavia.Flashlight;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Connects to the store, reports owned and newly bought in-app purchases, and passes on only those
 * whose signature verifies against the app's public key.
 */
class BillingManager implements PurchasesUpdatedListener {
	/**
	 * Receives billing results; after a successful setup, onBillingReady is called before the
	 * owned purchases are delivered.
	 */
	interface BillingListener {
		void onPurchasesFetched(List<Purchase> list);

		void onBillingReady();
	}

	//アプリの公開鍵(Base64)。空のままでは全ての購入を拒否する
	static String base64PublicKey = "";

	private final BillingListener listener;
	private final BillingClient client;

	BillingManager(Activity activity, BillingListener listener) {
		this.listener = listener;
		client = new BillingClient(activity, this);
		client.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult result) {
				// A failed setup returns without calling the listener, so neither callback fires
				// and no owned purchases are restored.
				if (result.getResponseCode() != BillingResult.OK) return;
				listener.onBillingReady();
				listener.onPurchasesFetched(verified(client.queryPurchases(BillingClient.SkuType.INAPP)));
			}
		});
	}

	@Override
	public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
		// A non-OK result or a null list is dropped without a callback. An OK result still goes
		// through verified, so a list in which nothing verifies arrives as an empty list, not as
		// no call.
		if (result.getResponseCode() == BillingResult.OK && purchases != null) {
			listener.onPurchasesFetched(verified(purchases));
		}
	}

	void querySkuDetails(String skuType, List<String> skuList, SkuDetailsResponseListener listener) {
		client.querySkuDetailsAsync(skuType, skuList, listener);
	}

	void launchPurchaseFlow(SkuDetails skuDetails) {
		client.launchBillingFlow(skuDetails);
	}

	void acknowledgePurchase(AcknowledgePurchaseParams params) {
		client.acknowledgePurchase(params);
	}

	void destroy() {
		client.endConnection();
	}

	/**
	 * Builds a new list and leaves the input as it was. A purchase is left out when verify returns
	 * false, and also when it throws IOException, which is logged as billing invalid_key. A bad
	 * key therefore drops every purchase instead of stopping the loop.
	 */
	private List<Purchase> verified(List<Purchase> purchases) {
		List<Purchase> result = new ArrayList<>();
		for (Purchase purchase : purchases) {
			try {
				if (SignatureVerifier.verify(base64PublicKey, purchase.getOriginalJson(), purchase.getSignature())) {
					result.add(purchase);
				}
			} catch (IOException e) {
				App.logEvent("billing", "invalid_key", e.getMessage());
			}
		}
		return result;
	}
}
