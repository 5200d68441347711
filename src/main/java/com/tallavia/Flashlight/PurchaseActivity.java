/*
 * Shows the purchase screen for the single in-app product "premium_edition". Once billing reports
 * ready, it queries the product's details, puts the title (cut before any "(") and the price on
 * the radio button, and shows or hides a sale label depending on the locale. The purchase button
 * starts the billing flow with the fetched product. Fetched purchases are acknowledged and their
 * SKUs are stored in preferences. The billing manager is destroyed with the activity.
 */
package com.tallavia.Flashlight;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PurchaseActivity extends AppCompatActivity {
	BillingManager billing;
	Handler handler;
	/**
	 * Null until the product query returns, so purchase() does nothing before then.
	 */
	SkuDetails selectedSku;
	App app;
	/**
	 * Both texts are static and shared. An empty string hides the sale label.
	 */
	static String saleText = "";
	static String saleTextJapanese = "";

	public void purchase() {
		// Premium users never start a purchase flow.
		if(App.isPremium()) return;

		if (selectedSku != null) {
			billing.launchPurchaseFlow(selectedSku);
		}
	}

	void setupViews() {
		setContentView(R.layout.activity_purchase);

		//戻るボタン
		ImageButton backButton = findViewById(R.id.imageButtonReturn);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button purchase = findViewById(R.id.buttonPurchase);
		purchase.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				purchase();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (App) getApplication();
		handler = new Handler();
		App.logEvent("purchase_activity_open", null, null);

		//購入リスナー
		billing = new BillingManager(this, new PurchaseScreenListener());

		setupViews();
	}

	private class PurchaseScreenListener implements BillingManager.BillingListener {

		@Override
		public void onPurchasesFetched(List<Purchase> list) {
			if (list.size() > 0) {
				//未承認の購入を承認
				for (Purchase purchase : list) {
					if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
						AcknowledgePurchaseParams acknowledge = AcknowledgePurchaseParams.newBuilder()
								.setPurchaseToken(purchase.getPurchaseToken())
								.build();
						billing.acknowledgePurchase(acknowledge);
					}

					// Unlike the main screen, SKUs are recorded even when the user is already
					// premium.
					if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
						for (String sku : purchase.getSkus()) {
							App.prefs.putBoolean(sku, true);
						}
						app.updatePremiumStatus();
					}
				}
			}
		}

		@Override
		public void onBillingReady() {
			List<String> skuList = new ArrayList<>();
			skuList.add("premium_edition");
			billing.querySkuDetails(BillingClient.SkuType.INAPP, skuList, new SkuDetailsResponseListener() {
				@Override
				public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
					try {
						// If several products came back, the last one would end up as selectedSku.
						for (SkuDetails skuDetails : skuDetailsList) {
							RadioButton skuButton = findViewById(R.id.radioButtonPremiumEdition);
							selectedSku = skuDetails;

							String productTitle = skuDetails.getTitle();
							try {
								// Cuts the title before the first "(": "Premium (Flashlight)"
								// becomes "Premium ". With no "(", indexOf returns -1, substring
								// throws, and the full title is kept.
								productTitle = productTitle.substring(0, productTitle.indexOf("("));
							} catch (Throwable e) {
							}

							final String label = "  " + productTitle + "\n  " + skuDetails.getPrice();

							// The views are changed through the handler created in onCreate rather
							// than directly in the billing callback.
							handler.post(new Runnable() {
								@Override
								public void run() {

									String saleText;
									skuButton.setText(label);

									// Devices with a Japanese default locale get the Japanese sale
									// text; all others get saleText.
									if(Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage())) {
										saleText = saleTextJapanese;
									} else {
										saleText = PurchaseActivity.saleText;
									}

									TextView sale = findViewById(R.id.textViewSale);

									if (saleText.length() > 0) {
										sale.setVisibility(View.VISIBLE);
										sale.setText(saleText);
									} else {
										sale.setVisibility(View.GONE);
									}
								}
							});
						}
					} catch (Throwable e) {
					}
				}
			});
		}

	}

	@Override
	protected void onDestroy() {
		// Releases the billing connection before the activity is destroyed.
		if (billing != null) billing.destroy();
		super.onDestroy();
	}
}
