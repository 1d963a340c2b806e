/*
 * Tests of the paid paths: a level-5 tile, Next after level 4, and zero help or pause counts each
 * lead to an offer or to the EMMMPayDialog. The scene, help and pause counts in CVZApp change only
 * when answerPaid was called before button1 is pressed. acceptOffer passes the full-screen offer's
 * OK through to the billing dialog, and idle(0) after the confirm runs the result handling.
 */
package cn.solrelin.game.cvz;

import static cn.solrelin.game.cvz.Play.app;
import static cn.solrelin.game.cvz.Play.assertStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import cn.solrelin.android.pay.mmbilling.EMMMPayDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Paid content: the full-screen offer, the billing dialog and what a paid answer unlocks. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
	@Test
	public void levelFiveTileNeedsTheSceneBought() {
		Play.unlock(0, 5);
		MenuActivity menu = Play.openMenu(0);
		Play.tapTile(menu, 5);
		assertNull(shadowOf(menu).getNextStartedActivity());
		EMMMPayDialog pay = acceptOffer();
		// button1 without answerPaid leaves the scene unpaid, so the next tap on the tile shows
		// the offer again.
		pay.findViewById(android.R.id.button1).performClick();
		Play.idle(0);
		assertFalse(app().getIsPaid(0));

		Play.tapTile(menu, 5);
		pay = acceptOffer();
		pay.answerPaid();
		pay.findViewById(android.R.id.button1).performClick();
		Play.idle(0);
		assertTrue(app().getIsPaid(0));
		// Once the scene is paid, the same tile starts the game.
		Play.tapTile(menu, 5);
		assertStarted(menu, GameActivity.class);
	}

	@Test
	public void nextAfterLevelFourGoesOnOnceBought() {
		GameActivity game = Play.openLevel(0, 4);
		Play.solve(game);
		Play.idle(30000);
		Dialog result = ShadowDialog.getLatestDialog();
		result.findViewById(R.id.btn_dialog_next).performClick();
		// button2 declines: the level stays at 4, the scene stays unpaid, and the result dialog's
		// Next can be pressed again.
		acceptOffer().findViewById(android.R.id.button2).performClick();
		Play.idle(0);
		assertEquals(4, app().iCurLevel);
		assertFalse(app().getIsPaid(0));

		result.findViewById(R.id.btn_dialog_next).performClick();
		EMMMPayDialog pay = acceptOffer();
		pay.answerPaid();
		pay.findViewById(android.R.id.button1).performClick();
		Play.idle(0);
		assertTrue(app().getIsPaid(0));
		// Paying from Next moves straight on to level 5 in the same game and closes the result
		// dialog.
		assertEquals(5, app().iCurLevel);
		assertFalse(result.isShowing());
		assertEquals("5", ((TextView) game.findViewById(R.id.tvLevel)).getText().toString());
	}

	@Test
	public void withoutNetworkOfferEndsInToast() {
		Play.unlock(0, 5);
		MenuActivity menu = Play.openMenu(0);
		ConnectivityManager connectivity = (ConnectivityManager) menu.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the offer's OK shows the networkerror_scene toast and opens no
		// billing dialog; the offer stays the latest dialog.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Play.tapTile(menu, 5);
		Dialog offer = ShadowDialog.getLatestDialog();
		offer.findViewById(R.id.btn_fullscreen_ok).performClick();
		assertEquals(offer, ShadowDialog.getLatestDialog());
		assertEquals(menu.getString(R.string.networkerror_scene), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pauseAndHelpAtZeroOfferFiveMore() {
		// Counts of zero make the help and pause buttons open the billing dialog instead of
		// spending one.
		app().saveGameTime(0);
		app().saveGameHelp(0);
		GameActivity game = Play.openLevel(0, 2);
		game.findViewById(R.id.game_help).performClick();
		((EMMMPayDialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.button1).performClick();
		Play.idle(0);
		assertEquals(0, app().getGameHelp());

		// A paid answer adds five, taking each count from 0 to 5, and the button's label shows the
		// new count.
		buyFiveMore(game, R.id.game_help);
		assertEquals(5, app().getGameHelp());
		assertEquals("5", ((TextView) game.findViewById(R.id.tvhelptimes)).getText().toString());
		buyFiveMore(game, R.id.game_time);
		assertEquals(5, app().getGameTime());
		assertEquals("5", ((TextView) game.findViewById(R.id.tvaddtimes)).getText().toString());
	}

	/**
	 * Clicks the button, makes the billing dialog's answer paid, confirms with button1, then runs
	 * the looper so the purchase is applied.
	 */
	private static void buyFiveMore(Activity game, int button) {
		game.findViewById(button).performClick();
		EMMMPayDialog pay = (EMMMPayDialog) ShadowDialog.getLatestDialog();
		pay.answerPaid();
		pay.findViewById(android.R.id.button1).performClick();
		Play.idle(0);
	}

	/** The full-screen offer is showing: its button opens the billing dialog. */
	private static EMMMPayDialog acceptOffer() {
		Dialog offer = ShadowDialog.getLatestDialog();
		assertTrue(offer.isShowing());
		offer.findViewById(R.id.btn_fullscreen_ok).performClick();
		assertFalse(offer.isShowing());
		return (EMMMPayDialog) ShadowDialog.getLatestDialog();
	}
}
