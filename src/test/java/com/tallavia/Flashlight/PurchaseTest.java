/*
 * Robolectric tests for buying and restoring the premium purchase, and for the signature check
 * behind both. Each test has a new RSA key pair and signs the fixed purchase JSON with its private
 * key. Where a test wants purchases accepted, it publishes the encoded public key through
 * BillingManager.base64PublicKey. Owned purchases and listed products go into BillingClient's
 * static owned and listed lists. The After method empties those lists and clears the static key
 * and sale text, so no state carries into the next test.
 */
package com.tallavia.Flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	/**
	 * The signature covers these exact bytes, so the JSON passed to verify must match character
	 * for character; the trailing-space case below shows that any difference fails.
	 */
	private static final String JSON = "{\"productId\":\"premium_edition\",\"purchaseToken\":\"token-1\",\"purchaseState\":1}";
	/**
	 * JUnit creates a new instance for each test, so every test gets its own keys.
	 */
	private final KeyPair keys = newKeys();

	private static KeyPair newKeys() {
		try {
			return KeyPairGenerator.getInstance("RSA").generateKeyPair();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private String publicKey() {
		// The X.509-encoded public key in Base64 with no line breaks, the form
		// SignatureVerifier.verify takes as its key.
		return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	private String sign(String data) throws Exception {
		// Signs the default-charset bytes of data with SHA1withRSA; a good signature passes verify
		// only if verify checks with the same algorithm.
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(data.getBytes());
		return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
	}

	/** Sets the stand-in store to paid: the user owns a purchase signed with this test's key. */
	private Purchase ownPremium() throws Exception {
		Purchase purchase = new Purchase(JSON, sign(JSON));
		BillingClient.owned.add(purchase);
		return purchase;
	}

	@After
	public void emptyTheStore() {
		BillingClient.owned.clear();
		BillingClient.listed.clear();
		// An empty key brings back the refuse-everything state that
		// withNoKeyEveryPurchaseIsRefused relies on.
		BillingManager.base64PublicKey = "";
		PurchaseActivity.saleText = "";
	}

	@Test
	public void purchaseScreenShowsTheProductAndBuysIt() throws Exception {
		BillingClient.listed.add(new SkuDetails("premium_edition", "Premium Edition (Flashlight)", "$1.99"));
		PurchaseActivity.saleText = "Half price";
		BillingManager.base64PublicKey = publicKey();
		PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
		Start.idle();
		// The two leading spaces, the dropped "(Flashlight)" suffix and the line break before the
		// price are how the screen formats the listed title and price.
		assertEquals("  Premium Edition \n  $1.99", ((RadioButton) screen.findViewById(R.id.radioButtonPremiumEdition)).getText().toString());
		TextView sale = screen.findViewById(R.id.textViewSale);
		assertEquals(View.VISIBLE, sale.getVisibility());
		assertEquals("Half price", sale.getText().toString());

		// with nothing bought the flow ends without a purchase
		screen.findViewById(R.id.buttonPurchase).performClick();
		// With nothing owned the flow reports no purchase, so premium stays off.
		Start.idle();
		assertFalse(App.isPremium());

		// The purchase is owned before the second click, so the flow reports it; it passes the
		// signature check, is acknowledged, and switches premium on.
		Purchase purchase = ownPremium();
		screen.findViewById(R.id.buttonPurchase).performClick();
		Start.idle();
		assertTrue(purchase.isAcknowledged());
		assertTrue(App.isPremium());

		screen.findViewById(R.id.imageButtonReturn).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void premiumUserGetsNoSaleTextAndNoPurchaseFlow() throws Exception {
		BillingClient.listed.add(new SkuDetails("premium_edition", "Premium Edition", "$1.99"));
		// Premium is set before the screen opens, so the sale text is hidden and the click starts
		// no flow; even a validly signed owned purchase is never acknowledged.
		Start.setPremium();
		PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
		Start.idle();
		assertEquals(View.GONE, screen.findViewById(R.id.textViewSale).getVisibility());
		BillingManager.base64PublicKey = publicKey();
		Purchase purchase = ownPremium();
		screen.findViewById(R.id.buttonPurchase).performClick();
		Start.idle();
		assertFalse(purchase.isAcknowledged());
	}

	@Test
	public void ownedPurchasesAreRestoredOnTheMainScreen() throws Exception {
		// The purchase is owned before the main screen connects, so the owned list fetched at
		// setup writes premium_edition to prefs and updates the cached flag.
		Purchase purchase = ownPremium();
		BillingManager.base64PublicKey = publicKey();
		Start.addBackCamera();
		Start.launch(Start.launcherIntent());
		Start.idle();
		assertTrue(purchase.isAcknowledged());
		assertTrue(App.prefs.getBoolean("premium_edition", false));
		assertTrue(App.isPremium());
	}

	@Test
	public void withNoKeyEveryPurchaseIsRefused() throws Exception {
		// With base64PublicKey left empty, verified drops the owned purchase before it can be
		// acknowledged.
		Purchase purchase = ownPremium();
		Start.addBackCamera();
		Start.launch(Start.launcherIntent());
		Start.idle();
		assertFalse(purchase.isAcknowledged());
		assertFalse(App.isPremium());
	}

	@Test
	public void signatureCheckAcceptsOnlyAGoodSignature() throws Exception {
		String key = publicKey();
		assertTrue(SignatureVerifier.verify(key, JSON, sign(JSON)));
		// A signature over other data, a non-Base64 string and an empty string each return false,
		// not an exception.
		assertFalse(SignatureVerifier.verify(key, JSON, sign(JSON + " ")));
		assertFalse(SignatureVerifier.verify(key, JSON, "not base64!"));
		assertFalse(SignatureVerifier.verify(key, JSON, ""));
		try {
			// A key that decodes from Base64 but is not a key throws IOException, which
			// BillingManager.verified logs and treats as a refusal.
			SignatureVerifier.verify(Base64.encodeToString("no key".getBytes(), Base64.NO_WRAP), JSON, sign(JSON));
			fail();
		} catch (IOException expected) {
		}
	}
}
