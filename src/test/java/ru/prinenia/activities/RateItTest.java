/*
 * Checks the rate-the-app prompt: the launch counter kept in the TYPE_RATE_IT file, the dialog
 * shown on the tenth launch, and what each of its three items stores. dialog() waits for the
 * latest alert, checks its title, then resets the shadow so the next wait sees only a newly shown
 * dialog.
 */
package ru.prinenia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.prinenia.Files.FileTools;
import ru.prinenia.Files.RateIt;

public class RateItTest extends SignedInTest {

	private static AlertDialog dialog() throws Exception {
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		final AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Оцените программу", shadowOf(d).getTitle().toString());
		ShadowAlertDialog.reset();
		return d;
	}

	/** The tenth launch asks once the first list loads; the three answers. */
	@Test
	public void tenthLaunchAsksAndAnswersAreKept() throws Exception {
		// Stored count 9: the sign-in launch makes it 10, which brings up the dialog.
		FileTools.saveContentToFile("9", TYPE_RATE_IT);
		final OrdersActivity orders = signIn(SHOP, EMAIL, PASSWORD);
		shadowOf(dialog()).clickOnItem(0);
		final Intent market = shadowOf(orders).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=ru.prinenia", market.getDataString());
		assertEquals("-1", FileTools.getContentFromFile(TYPE_RATE_IT));

		// Index 0 is unused: item 0 is checked above (market opened, "-1" stored), item 1 stores
		// "0" and item 2 stores "-1".
		final String[] kept = {null, "0", "-1"};
		for (int answer = 1; answer < 3; answer++) {
			// Sets the in-memory state of a tenth launch, so the dialog shows again without a
			// restart.
			RateIt.counter = 10;
			RateIt.launchEvent = true;
			orders.showRateDialogIfNeed();
			shadowOf(dialog()).clickOnItem(answer);
			assertEquals(kept[answer], FileTools.getContentFromFile(TYPE_RATE_IT));
		}
	}

	/** Each plain launch counts in the file, from 0 when there is none; "never" stops counting; fewer than ten launches do not ask. */
	@Test
	public void launchCounting() throws Exception {
		// With no file the count starts at 0, so this launch stores "1" and signIn's launch stores
		// "2".
		RateIt.trackLaunchEvent();
		assertEquals("1", FileTools.getContentFromFile(TYPE_RATE_IT));
		assertTrue(RateIt.launchEvent);
		signIn(SHOP, EMAIL, PASSWORD);
		assertEquals("2", FileTools.getContentFromFile(TYPE_RATE_IT));
		// launchEvent is cleared once the list loads, and at 2 launches no dialog appears.
		waitUntil(() -> !RateIt.launchEvent);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		FileTools.saveContentToFile("-1", TYPE_RATE_IT);
		// With the counter reset, the stored "-1" is read again; it means never, so nothing is
		// counted and launchEvent stays false.
		RateIt.counter = RateIt.NOT_DEFINED;
		RateIt.trackLaunchEvent();
		assertEquals("-1", FileTools.getContentFromFile(TYPE_RATE_IT));
		assertFalse(RateIt.launchEvent);
	}
}
