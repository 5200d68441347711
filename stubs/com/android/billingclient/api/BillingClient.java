/*
 * Stand-in for the Play Billing library (com.android.billingclient.api): the store it talks to
 * can't be had here, so this is a small local store under the library's names; see BillingClient.
 */
package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * A local store that answers unpaid: it lists no product and owns nothing, so a purchase flow ends
 * with no purchase. Only a test may fill {@link #listed} and {@link #owned}. Answers arrive on the
 * main looper, as the store's answers do.
 */
public class BillingClient {
	public static final class SkuType {
		public static final String INAPP = "inapp";
	}

	/** Products the store offers. */
	public static final List<SkuDetails> listed = new ArrayList<>();
	/** Purchases the user owns. */
	public static final List<Purchase> owned = new ArrayList<>();

	private final Handler handler;
	private final PurchasesUpdatedListener purchasesListener;
	private boolean connected = false;

	public BillingClient(Context context, PurchasesUpdatedListener purchasesListener) {
		handler = new Handler(context.getMainLooper());
		this.purchasesListener = purchasesListener;
	}

	public void startConnection(final BillingClientStateListener listener) {
		connected = true;
		post(new Runnable() {
			@Override
			public void run() {
				listener.onBillingSetupFinished(new BillingResult(BillingResult.OK));
			}
		});
	}

	public void endConnection() {
		connected = false;
	}

	public List<Purchase> queryPurchases(String skuType) {
		return new ArrayList<>(owned);
	}

	public void querySkuDetailsAsync(String skuType, final List<String> skus, final SkuDetailsResponseListener listener) {
		post(new Runnable() {
			@Override
			public void run() {
				List<SkuDetails> found = new ArrayList<>();
				for (SkuDetails details : listed) {
					if (skus.contains(details.getSku())) found.add(details);
				}
				listener.onSkuDetailsResponse(new BillingResult(BillingResult.OK), found);
			}
		});
	}

	/** The flow hands on what the user owns of that product; with nothing owned it is cancelled. */
	public void launchBillingFlow(final SkuDetails details) {
		post(new Runnable() {
			@Override
			public void run() {
				List<Purchase> bought = new ArrayList<>();
				for (Purchase purchase : owned) {
					if (purchase.getSkus().contains(details.getSku())) bought.add(purchase);
				}
				if (bought.isEmpty()) {
					purchasesListener.onPurchasesUpdated(new BillingResult(BillingResult.USER_CANCELED), null);
				} else {
					purchasesListener.onPurchasesUpdated(new BillingResult(BillingResult.OK), bought);
				}
			}
		});
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params) {
		for (Purchase purchase : owned) {
			if (purchase.getPurchaseToken().equals(params.purchaseToken)) purchase.acknowledged = true;
		}
	}

	private void post(final Runnable answer) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (connected) answer.run();
			}
		});
	}
}
