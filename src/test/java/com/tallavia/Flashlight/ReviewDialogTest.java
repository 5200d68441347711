/*
 * Robolectric tests for the review prompt, reached through the main screen's review field. Two
 * tests follow the buttons from the first question either to the rate dialog and store page or to
 * the feedback dialog and email. The third calls shouldShowDialog and checkAndShowDialog directly,
 * with play and crash counts checked against the time of the last prompt stored in prefs.
 */
package com.tallavia.Flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ReviewDialogTest {
	/**
	 * Clicks a button by view id in the latest dialog and drains the looper. It then returns the
	 * rate layout of whichever dialog is now latest, which is the follow-up dialog the click
	 * opened.
	 */
	private static View click(int buttonId) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(buttonId).performClick();
		Start.idle();
		return ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.linearLayoutRateDialog);
	}

	@Test
	public void yesLeadsToTheRateDialogAndTheStorePage() {
		MainActivity main = Start.launch(Start.launcherIntent()).get();
		main.review.showInitialDialog();
		View rate = click(R.id.PositiveButton);
		TextView stars = rate.findViewById(R.id.textView5Stars);
		assertEquals(View.VISIBLE, stars.getVisibility());
		assertEquals(main.getString(R.string.five_stars), stars.getText().toString());
		click(R.id.PositiveButton);
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().endsWith("id=com.tallavia.Flashlight"));
		// Going on to the store marks the app as rated.
		assertTrue(App.prefs.getBoolean("isRated", false));
	}

	@Test
	public void noLeadsToTheFeedbackDialogAndAFeedbackEmail() {
		MainActivity main = Start.launch(Start.launcherIntent()).get();
		main.review.showInitialDialog();
		View feedback = click(R.id.NegativeButton);
		assertEquals(main.getString(R.string.review_feedback_message), ((TextView) feedback.findViewById(R.id.message)).getText().toString());
		// isRated is set as soon as the feedback dialog appears, before its button is pressed.
		assertTrue(App.prefs.getBoolean("isRated", false));
		click(R.id.PositiveButton);
		Intent email = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals("[Flashlight] Report a problem", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("[Device]"));
	}

	@Test
	public void promptIsDueAfterTenPlaysAndThreeDaysAtMostTenCrashes() {
		ReviewDialog review = Start.launch(Start.launcherIntent()).get().review;
		// Exactly three days since the last prompt meets the time rule; one minute short, as
		// below, fails it even with enough plays.
		App.prefs.putLong("lastTime_ReviewDialog", System.currentTimeMillis() - 3 * DateUtils.DAY_IN_MILLIS);
		// The arguments are play count and crash count: 10 plays is the minimum, 10 crashes still
		// allows the prompt, and 11 blocks it.
		assertTrue(review.shouldShowDialog(10, 10));
		assertFalse(review.shouldShowDialog(9, 0));
		assertFalse(review.shouldShowDialog(10, 11));
		App.prefs.putLong("lastTime_ReviewDialog", System.currentTimeMillis() - 3 * DateUtils.DAY_IN_MILLIS + 60000);
		assertFalse(review.shouldShowDialog(10, 0));

		// a shown prompt moves the baselines
		App.prefs.putLong("lastTime_ReviewDialog", System.currentTimeMillis() - 3 * DateUtils.DAY_IN_MILLIS);
		// Showing the prompt stores 12 as the new play baseline, so the next prompt needs 10 more
		// plays: 21 is not enough and 22 is.
		assertTrue(review.checkAndShowDialog(12, 0));
		assertEquals(12, App.prefs.getInt("lastPlayNum_ReviewDialog", 0));
		App.prefs.putLong("lastTime_ReviewDialog", System.currentTimeMillis() - 3 * DateUtils.DAY_IN_MILLIS);
		assertFalse(review.shouldShowDialog(21, 0));
		assertTrue(review.shouldShowDialog(22, 0));

		// isRated blocks the prompt even when the play and time rules are both met.
		App.prefs.putBoolean("isRated", true);
		assertFalse(review.shouldShowDialog(22, 0));
	}
}
