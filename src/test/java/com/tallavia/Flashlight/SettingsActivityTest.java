/*
 * Robolectric tests for the settings screen. They cover the switches and auto-stop list that write
 * to App.prefs, the reset dialog, and the rate, report, share and privacy-policy intents. They
 * also cover share buttons that work only when their app is installed, the premium row, rows for
 * other apps with their NEW labels, and what the screen shows when it opens. Installed apps are
 * faked through the shadow package manager. The default locale is saved and restored because one
 * test changes it.
 */
package com.tallavia.Flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	/**
	 * Captured when the test instance is built, before the test body runs, so restoreLocale can
	 * put back whatever a test changes.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	private static SettingsActivity open(Intent intent) {
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	private static SettingsActivity open() {
		// A null intent makes Robolectric build the activity with its default intent.
		return open(null);
	}

	/** Makes the host report the package as installed, with a launcher activity. */
	static void install(String packageName) throws Exception {
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName component = new ComponentName(packageName, packageName + ".Main");
		// addActivityIfNotPresent lets install be called again for the same package without adding
		// a second component.
		packages.addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(component, filter);
	}

	/**
	 * Clicks one of the latest dialog's standard buttons, such as BUTTON_POSITIVE, and runs the
	 * work it posts.
	 */
	private static void clickButton(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		Start.idle();
	}

	@Test
	public void switchesStoreTheirValuesAndShowThemWhenReopened() {
		SettingsActivity settings = open();
		// Clicking the row toggles the switch inside it, while the background switch is clicked
		// directly; both ways must write the preference.
		settings.findViewById(R.id.linearLayoutAutoStart).performClick();
		assertTrue(((Switch) settings.findViewById(R.id.switchAutoStart)).isChecked());
		assertTrue(App.prefs.getBoolean("autoStart", false));
		settings.findViewById(R.id.switchBackgroundEnable).performClick();
		assertTrue(App.prefs.getBoolean("backgroundEnable", false));
		settings.findViewById(R.id.linearLayoutSoundEffect).performClick();
		assertFalse(App.prefs.getBoolean("soundEffect", true));

		// A second screen is opened to show that the switches are loaded from prefs and not kept
		// in the first screen's views.
		SettingsActivity reopened = open();
		assertTrue(((Switch) reopened.findViewById(R.id.switchAutoStart)).isChecked());
		assertTrue(((Switch) reopened.findViewById(R.id.switchBackgroundEnable)).isChecked());
		assertFalse(((Switch) reopened.findViewById(R.id.switchSoundEffect)).isChecked());
	}

	@Test
	public void autoStopListStoresTheChoiceAndShowsIt() {
		SettingsActivity settings = open();
		settings.findViewById(R.id.linearLayoutAutoStop).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = (ListView) shadowOf(dialog).getView();
		// Each list index maps to a number of seconds: index 4, "3 min", is stored as 180, and
		// "None" goes with 0, as the reset test shows.
		String[] labels = {"None", "10 sec", "30 sec", "1 min", "3 min", "5 min", "10 min", "30 min"};
		for (int i = 0; i < labels.length; i++) assertEquals(labels[i], list.getAdapter().getItem(i));
		shadowOf(list).performItemClick(4);
		assertEquals(180, App.prefs.getInt("autoStopSec", 0));
		assertEquals("3 min", ((TextView) settings.findViewById(R.id.textViewAutoStop)).getText().toString());
		// Picking an item closes the list dialog as well as storing the value.
		assertFalse(dialog.isShowing());
	}

	@Test
	public void resetRestoresTheDefaultsOnlyOnYes() {
		App.prefs.putBoolean("autoStart", true);
		App.prefs.putInt("autoStopSec", 30);
		App.prefs.putBoolean("soundEffect", false);
		SettingsActivity settings = open();
		settings.findViewById(R.id.linearLayoutReset).performClick();
		// Negative and neutral both leave the settings alone, so autoStart is still true after
		// them; only positive resets.
		clickButton(AlertDialog.BUTTON_NEGATIVE);
		settings.findViewById(R.id.linearLayoutReset).performClick();
		clickButton(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(App.prefs.getBoolean("autoStart", false));

		settings.findViewById(R.id.linearLayoutReset).performClick();
		clickButton(AlertDialog.BUTTON_POSITIVE);
		assertFalse(App.prefs.getBoolean("autoStart", true));
		// The defaults after reset are autoStart off, autoStopSec 0 and sound on, and the views
		// show them at once without reopening.
		assertEquals(0, App.prefs.getInt("autoStopSec", -1));
		assertTrue(App.prefs.getBoolean("soundEffect", false));
		assertFalse(((Switch) settings.findViewById(R.id.switchAutoStart)).isChecked());
		assertTrue(((Switch) settings.findViewById(R.id.switchSoundEffect)).isChecked());
		assertEquals("None", ((TextView) settings.findViewById(R.id.textViewAutoStop)).getText().toString());
	}

	private static Intent clickAndGetIntent(SettingsActivity settings, int id) {
		settings.findViewById(id).performClick();
		return shadowOf(settings).getNextStartedActivity();
	}

	@Test
	public void rateReportShareAndPrivacyPolicyStartTheirIntents() {
		SettingsActivity settings = open();
		// The rate row targets the store app by package, the report row sends an email, share
		// sends plain text that contains the store link, and the privacy row opens the URL from
		// resources.
		assertEquals("com.android.vending", clickAndGetIntent(settings, R.id.linearLayoutRate).getPackage());
		assertEquals(Intent.ACTION_SENDTO, clickAndGetIntent(settings, R.id.linearLayoutReport).getAction());
		Intent share = clickAndGetIntent(settings, R.id.linearLayoutShare);
		assertEquals("text/plain", share.getType());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.tallavia.Flashlight"));
		assertEquals(settings.getString(R.string.privacy_policy_url), clickAndGetIntent(settings, R.id.linearLayoutPrivacyPolicy).getDataString());
	}

	@Test
	public void shareByAppOnlyWhereThatAppIsInstalled() throws Exception {
		SettingsActivity settings = open();
		// Before install, these buttons start nothing at all, not even a fallback.
		assertNull(clickAndGetIntent(settings, R.id.imageButtonLine));
		assertNull(clickAndGetIntent(settings, R.id.imageButtonFacebook));

		install("jp.naver.line.android");
		install("com.facebook.katana");
		install("com.twitter.android");
		install("com.google.android.gm");
		// Once the apps are installed, the first button uses a text URI scheme and the others
		// target their apps by package name.
		assertTrue(clickAndGetIntent(settings, R.id.imageButtonLine).getDataString().startsWith("line://msg/text/"));
		assertEquals("com.facebook.katana", clickAndGetIntent(settings, R.id.imageButtonFacebook).getPackage());
		assertEquals("com.twitter.android", clickAndGetIntent(settings, R.id.imageButtonTwitter).getPackage());
		assertEquals("com.google.android.gm", clickAndGetIntent(settings, R.id.imageButtonGmail).getPackage());
	}

	@Test
	public void premiumRowOpensThePurchaseScreenForFreeUsersOnly() {
		SettingsActivity settings = open();
		// Opening the premium row stores the version code under the purchase screen's key, and
		// refreshViews reads it again and hides the NEW label.
		assertEquals(View.VISIBLE, settings.premiumNewLabel.getVisibility());
		Intent purchase = clickAndGetIntent(settings, R.id.linearLayoutPremiumEdition);
		assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());
		settings.refreshViews();
		assertEquals(View.GONE, settings.premiumNewLabel.getVisibility());
		assertFalse(settings.premiumSwitch.isChecked());
		// For a free user the switch shows off and cannot be toggled; the row is the way to the
		// purchase screen.
		assertFalse(settings.premiumSwitch.isClickable());

		Start.setPremium();
		SettingsActivity premium = open();
		assertTrue(premium.premiumSwitch.isChecked());
		// For a premium user the row starts nothing.
		assertNull(clickAndGetIntent(premium, R.id.linearLayoutPremiumEdition));
	}

	@Test
	public void otherAppRowsHideWhenInstalledAndOpenTheStore() throws Exception {
		// An installed Compass app hides its row. The Weather row is hidden under the default
		// locale and shown under Locale.JAPAN, as the end of the test checks.
		install("com.tallavia.Compass");
		SettingsActivity settings = open();
		assertEquals(View.GONE, settings.findViewById(R.id.linearLayoutCompass).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.linearLayoutWeather).getVisibility());
		assertEquals(View.VISIBLE, settings.timerNewLabel.getVisibility());
		Intent store = clickAndGetIntent(settings, R.id.linearLayoutTimer);
		assertTrue(store.getDataString().endsWith("id=com.tallavia.Timer"));
		// Opening the Timer row stores version code 22 under versionCodeOpen_ plus the package
		// name, which hides its NEW label after refreshViews.
		assertEquals(22, App.prefs.getInt("versionCodeOpen_com.tallavia.Timer", 0));
		settings.refreshViews();
		assertEquals(View.GONE, settings.timerNewLabel.getVisibility());

		Locale.setDefault(Locale.JAPAN);
		// restoreLocale undoes this locale change after the test.
		assertEquals(View.VISIBLE, open().findViewById(R.id.linearLayoutWeather).getVisibility());
	}

	@Test
	public void openingShowsThePromptTheAdFrameAndThePurchaseScreenWhenAsked() {
		// The same review thresholds as in the main-screen test, so opening settings also shows
		// the prompt.
		App.prefs.putInt("lightingNum", 10);
		App.prefs.putLong("lastTime_ReviewDialog", System.currentTimeMillis() - 3 * DateUtils.DAY_IN_MILLIS);
		// The PurchaseActivity action on the opening intent makes settings start the purchase
		// screen right away.
		SettingsActivity settings = open(new Intent().setAction("PurchaseActivity"));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.frameLayoutNativeAd).getVisibility());
		assertEquals(PurchaseActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

		Start.setPremium();
		// Premium hides the ad frame here, as it does on the main screen.
		assertEquals(View.GONE, open().findViewById(R.id.frameLayoutNativeAd).getVisibility());
	}
}
