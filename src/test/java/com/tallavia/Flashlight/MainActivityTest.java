/*
 * Robolectric tests that drive the main flashlight screen through its life cycle and check the
 * torch mode on the shadow camera, the views, the stored counters and the intents the screen
 * starts. Each test adds a back camera, launches through Start, and reaches posted work with
 * Start.idle or by moving the main looper's clock forward; this is how the blink and auto-stop
 * timers are exercised. Where a test needs a starting state, it writes preferences through
 * App.prefs before launch.
 */
package com.tallavia.Flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Before
	public void setUp() {
		// torchOn reads camera "0", which is expected to exist from here on; the failure test
		// removes it to force the error path.
		Start.addBackCamera();
	}

	private static ActivityController<MainActivity> launch() {
		return Start.launch(Start.launcherIntent());
	}

	/**
	 * Returns the torch mode the shadow camera manager holds for camera "0", which is the mode the
	 * screen last set.
	 */
	private static boolean torchOn() {
		return shadowOf(Start.cameraManager()).getTorchMode("0");
	}

	@Test
	public void startShowsTheMainScreenWithItsViewsBound() {
		MainActivity main = launch().get();
		assertNotNull(main.powerButton);
		assertNotNull(main.backgroundLayout);
		assertNotNull(main.blinkNumbers[9]);
		assertEquals(View.VISIBLE, main.findViewById(R.id.frameLayoutNativeAd).getVisibility());
		assertNotNull(main.nativeAd);
	}

	@Test
	public void premiumUserSeesNoAdFrame() {
		// Premium is set before launch so that the screen sees it while it builds its views.
		Start.setPremium();
		MainActivity main = launch().get();
		assertEquals(View.GONE, main.findViewById(R.id.frameLayoutNativeAd).getVisibility());
		assertNull(main.nativeAd);
	}

	@Test
	public void powerButtonTurnsTheTorchOnAndOff() {
		MainActivity main = launch().get();
		main.powerButton.performClick();
		// Start.idle runs any work the click posted before the torch is read.
		Start.idle();
		assertTrue(torchOn());
		assertEquals(R.drawable.power_on, shadowOf(main.powerButton.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.background_texture_flash_on, shadowOf(main.backgroundLayout.getBackground()).getCreatedFromResId());
		assertTrue(shadowOf(main.sound).wasResourcePlayed(R.raw.power_sound));
		// One click that turns the light on gives a lightingNum of 1; the review prompt is gated
		// on this count.
		assertEquals(1, App.prefs.getInt("lightingNum", 0));

		main.powerButton.performClick();
		Start.idle();
		assertFalse(torchOn());
		assertEquals(R.drawable.power_off, shadowOf(main.powerButton.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.background_texture_flash_off, shadowOf(main.backgroundLayout.getBackground()).getCreatedFromResId());
	}

	@Test
	public void noClickSoundWhenSoundIsOff() {
		App.prefs.putBoolean("soundEffect", false);
		MainActivity main = launch().get();
		main.powerButton.performClick();
		assertFalse(shadowOf(main.sound).wasResourcePlayed(R.raw.power_sound));
	}

	@Test
	public void seekBarSnapsToStepsAndBlinksTheTorch() {
		MainActivity main = launch().get();
		SeekBar bar = main.findViewById(R.id.seekBarBlink);
		// Calls the listener directly, as a user drag would. Progress 40 is expected to snap to
		// 44, which lights blink label 4 in the accent color and leaves label 0 in the normal
		// color.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 40, true);
		assertEquals(44, bar.getProgress());
		assertEquals(main.getColor(R.color.accent), main.blinkNumbers[4].getCurrentTextColor());
		assertEquals(main.getColor(R.color.blink_num), main.blinkNumbers[0].getCurrentTextColor());

		main.powerButton.performClick();
		Start.idle();
		assertTrue(torchOn());
		// Each advance of one blinkInterval toggles the torch once, so two advances turn it back
		// on. The interval is read from the screen, not hard-coded.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(main.blinkInterval));
		assertFalse(torchOn());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(main.blinkInterval));
		assertTrue(torchOn());

		// step 0: steady light
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3, true);
		assertEquals(0, bar.getProgress());
		assertEquals(0, main.blinkInterval);
		// Two seconds is long enough for any leftover blink callback to have run, so a torch that
		// is still on shows that blinking stopped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(torchOn());
	}

	@Test
	public void autoStartLightsOnResumeAndPauseTurnsItOffWithoutBackground() {
		App.prefs.putBoolean("autoStart", true);
		ActivityController<MainActivity> controller = launch();
		Start.idle();
		assertTrue(torchOn());
		controller.pause();
		assertFalse(torchOn());

		// backgroundEnable is written between pause and resume, which shows the setting is read
		// again at this point and not only at launch.
		App.prefs.putBoolean("backgroundEnable", true);
		controller.resume();
		Start.idle();
		assertTrue(torchOn());
		controller.pause();
		assertTrue(torchOn());
	}

	@Test
	public void pauseDuringABlinksDarkPhaseStopsTheBlinking() {
		ActivityController<MainActivity> controller = launch();
		MainActivity main = controller.get();
		SeekBar bar = main.findViewById(R.id.seekBarBlink);
		// 44 is already a step, so blinking starts at once; after one interval the torch is in its
		// dark phase when pause arrives.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 44, true);
		main.powerButton.performClick();
		Start.idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(main.blinkInterval));
		assertFalse(torchOn());
		// After pause, a further interval must not bring the light back, and powerSwitch must read
		// false.
		controller.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(main.blinkInterval));
		assertFalse(torchOn());
		assertFalse(main.powerSwitch);
	}

	@Test
	public void autoStopTurnsTheLightOffAfterItsSeconds() {
		// With 10 seconds, the torch is still on at 9 and off one second later, so the timer
		// counts from the click.
		App.prefs.putInt("autoStopSec", 10);
		MainActivity main = launch().get();
		main.powerButton.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertTrue(torchOn());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(torchOn());
		assertFalse(main.powerSwitch);
	}

	@Test
	public void backShowsTheReviewPromptWhenDue() {
		App.prefs.putInt("lightingNum", 10);
		// Ten light-ups and a last prompt exactly three days ago meet the thresholds checked in
		// ReviewDialogTest, so back shows the prompt and does not finish the screen.
		App.prefs.putLong("lastTime_ReviewDialog", System.currentTimeMillis() - 3 * DateUtils.DAY_IN_MILLIS);
		MainActivity main = launch().get();
		main.onBackPressed();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(main.isFinishing());
	}

	@Test
	public void backClosesTheScreenWhenNoPromptIsDue() {
		// With no light-ups stored, no prompt is due and back finishes the screen at once.
		MainActivity free = launch().get();
		free.onBackPressed();
		assertTrue(free.isFinishing());

		Start.setPremium();
		MainActivity premium = launch().get();
		premium.onBackPressed();
		assertTrue(premium.isFinishing());
		// getLatestAlertDialog being null covers both launches here: neither back press built a
		// dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	private static Intent fromNotification(String action) {
		// A launch intent shaped like a notification's: the action picks the destination and the
		// extra from names the source.
		return Start.launcherIntent().setAction(action).putExtra("from", "notification");
	}

	@Test
	public void notificationActionsOpenTheStoreOrThePurchaseScreen() {
		// The update action opens the store page, recognised by ACTION_VIEW and a target package.
		Intent store = shadowOf(Start.launch(fromNotification("update")).get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("com.android.vending", store.getPackage());

		// PurchaseActivity sends the user to the settings screen with the same action; settings
		// then goes on to the purchase screen, as SettingsActivityTest checks.
		Intent settings = shadowOf(Start.launch(fromNotification("PurchaseActivity")).get()).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals("PurchaseActivity", settings.getAction());

		// The same action from another source starts nothing, and a premium user is not sent on at
		// all.
		MainActivity main = Start.launch(Start.launcherIntent().putExtra("from", "TileService").setAction("PurchaseActivity")).get();
		assertNull(shadowOf(main).getNextStartedActivity());
		Start.setPremium();
		assertNull(shadowOf(Start.launch(fromNotification("PurchaseActivity")).get()).getNextStartedActivity());
	}

	@Test
	public void torchFailureShowsTheErrorDialogAndRecordsTheException() {
		// With camera "0" removed the torch call fails. The screen is expected to show an error
		// dialog, log the exception under the crash-reporting tag, and finish when the positive
		// button is clicked.
		shadowOf(Start.cameraManager()).removeCamera("0");
		MainActivity main = launch().get();
		main.powerButton.performClick();
		Start.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertFalse(ShadowLog.getLogsForTag("FirebaseCrashlytics").isEmpty());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Start.idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void aResumeTenMinutesAfterTheLastSessionStartsANewOne() {
		// A 10-minute gap counts as a new session: sessionLastTime is rewritten and sessionNum is
		// expected to read 1 although it was 5. A 9-minute gap leaves the stored time as it was
		// and raises the count to 2.
		long old = System.currentTimeMillis() - 10 * 60000L;
		App.prefs.putLong("sessionLastTime", old);
		App.prefs.putInt("sessionNum", 5);
		launch();
		assertTrue(App.prefs.getLong("sessionLastTime", 0L) > old);
		assertEquals(1, App.prefs.getInt("sessionNum", 0));

		long recent = System.currentTimeMillis() - 9 * 60000L;
		App.prefs.putLong("sessionLastTime", recent);
		launch();
		assertEquals(recent, (long) App.prefs.getLong("sessionLastTime", 0L));
		assertEquals(2, App.prefs.getInt("sessionNum", 0));
	}

	@Test
	public void uncaughtExceptionsAreCounted() {
		// Calls the handler that App installed in onCreate directly, so the count is checked
		// without a real thread ending.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("crash"));
		assertEquals(1, App.prefs.getInt("uncaughtException", 0));
	}
}
