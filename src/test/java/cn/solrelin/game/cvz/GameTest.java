/*
 * Tests that play a level through Play: open it from its menu tile, solve the board or let the
 * score run out, then check GameActivity's state, the saved score and the DialogResult buttons.
 * Main-looper time is moved forward with idle, so the car run and the dialogs need no real
 * waiting, while the score clock needs real sleeps. CVZApp state such as scores and counts carries
 * over from step to step within a test.
 */
package cn.solrelin.game.cvz;

import static cn.solrelin.game.cvz.Play.app;
import static cn.solrelin.game.cvz.Play.assertStarted;
import static cn.solrelin.game.cvz.Play.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Playing a level: board, car, time bar, result dialogs and the in-game buttons. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	@Test
	public void solvedLevelKeepsScoreRunsCarAndShowsStars() {
		GameActivity game = Play.openLevel(0, 2);
		Play.solve(game);
		// Solving starts the car at once, and the level's score is already saved for this scene
		// and level.
		assertEquals(GameActivity.STATE_CAR_RUNNING, game.iState);
		int score = game.iScore;
		assertEquals(score, app().getScore(0, 2));
		int zombies = 0;
		// Counts the pieces on the solved route that hold a zombie image; the dialog's ": X" line
		// must show that number.
		for (int[] step : game.arrConnPipes) {
			zombies += game.arrPipes[step[0]].ivJiangshi != null ? 1 : 0;
		}
		// 30 s of looper time lets the car run end and the result dialog show.
		idle(30000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof DialogResult && dialog.isShowing());
		// Stars by score: 1749 earns one, 1750 earns two, 3500 earns three. Unearned stars are
		// INVISIBLE, not GONE.
		int stars = score < 1750 ? 1 : score < 3500 ? 2 : 3;
		int[] xing = { R.id.ivXing1, R.id.ivXing2, R.id.ivXing3 };
		for (int i = 0; i < 3; i++) {
			assertEquals(i < stars ? View.VISIBLE : View.INVISIBLE, dialog.findViewById(xing[i]).getVisibility());
		}
		assertEquals("Score: " + score, text(dialog, R.id.tvScore));
		assertEquals(": X" + zombies, text(dialog, R.id.tvJsScore));

		// Next closes the dialog, loads level 3 in the same activity and starts the clock again.
		dialog.findViewById(R.id.btn_dialog_next).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(3, app().iCurLevel);
		assertEquals("3", ((TextView) game.findViewById(R.id.tvLevel)).getText().toString());
		assertEquals(GameActivity.STATE_RUNNING, game.iState);
	}

	@Test
	public void nextOnLastLevelOpensSceneChoice() {
		// Levels past four need their scene bought, as ShopTest shows, so scene 2 is marked paid
		// before level 20 is opened.
		app().setIsPaid(true, 2);
		GameActivity game = Play.openLevel(2, 20);
		Play.solve(game);
		idle(30000);
		// Next on the last level leaves for the scene choice instead of loading another level.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_next).performClick();
		assertStarted(game, SceneActivity.class);
	}

	@Test
	public void dismissedSuccessDialogRevealsNoMoreStars() {
		GameActivity game = Play.openLevel(1, 2);
		Play.solve(game);
		// Waits in 100 ms steps only until the result dialog exists, so it is caught while its
		// stars are still being revealed.
		while (!(ShadowDialog.getLatestDialog() instanceof DialogResult)) {
			idle(100);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btn_dialog_again).performClick();
		// After Again, the reveal must not go on in the dismissed dialog: 3 s later the first star
		// is still hidden.
		idle(3000);
		assertEquals(View.INVISIBLE, dialog.findViewById(R.id.ivXing1).getVisibility());
		assertEquals(GameActivity.STATE_RUNNING, game.iState);
	}

	@Test
	public void scoreRunningOutShowsOverDialogWithAgainAndHome() throws InterruptedException {
		GameActivity game = Play.openLevel(2, 2);
		Dialog over = runOut(game);
		assertNull(over.findViewById(R.id.btn_dialog_next));
		over.findViewById(R.id.btn_dialog_again).performClick();
		assertFalse(over.isShowing());
		assertEquals(GameActivity.STATE_RUNNING, game.iState);
		// Again resets the score to above 4000 instead of keeping the low value forced by runOut.
		assertTrue(game.iScore > 4000);

		runOut(game).findViewById(R.id.btn_dialog_home).performClick();
		assertStarted(game, MenuActivity.class);
	}

	@Test
	public void levelOneTurnsOnlyLitCellsUntilEachWasTapped() {
		GameActivity game = Play.openLevel(1, 1);
		HelpView help = (HelpView) game.rlGame.getChildAt(game.rlGame.getChildCount() - 1);
		help.draw(new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)));
		int first = game.arrPipes[0].iType;
		Play.tap(game, 0);
		assertEquals(first, game.arrPipes[0].iType);
		int lit = game.arrPipes[5].iType;
		Play.tap(game, 5);
		assertNotEquals(lit, game.arrPipes[5].iType);
		lit = game.arrPipes[5].iType;
		Play.tap(game, 5);
		assertEquals(lit, game.arrPipes[5].iType);
		Play.tap(game, 11);
		Play.tap(game, 21);
		assertEquals(-1, game.rlGame.indexOfChild(help));
		assertEquals(GameActivity.STATE_CAR_RUNNING, game.iState);
	}

	@Test
	public void buttonsSwitchSoundPauseTheClockAndLeave() throws InterruptedException {
		GameActivity game = Play.openLevel(0, 2);
		View sound = game.findViewById(R.id.butPlaySound);
		// Sound off must stop the music, save false under "sound" in the "sound" preferences and
		// swap the button image; a second click restores the music and the image.
		sound.performClick();
		assertFalse(SoundPlayer.isMusicSt());
		assertFalse(game.getSharedPreferences("sound", Context.MODE_PRIVATE).getBoolean("sound", true));
		assertEquals(R.drawable.btn_sound_off_0, shadowOf(sound.getBackground()).getCreatedFromResId());
		sound.performClick();
		assertTrue(SoundPlayer.isMusicSt());
		assertEquals(R.drawable.btn_sound_on_0, shadowOf(sound.getBackground()).getCreatedFromResId());

		// Pausing spends one pause, leaving 4, and stops the score clock: the score read after 200
		// ms is unchanged 500 ms later.
		game.findViewById(R.id.game_time).performClick();
		assertEquals(4, app().getGameTime());
		assertEquals("4", text(game, R.id.tvaddtimes));
		Thread.sleep(200);
		int score = game.iScore;
		Thread.sleep(500);
		assertEquals(score, game.iScore);

		// Both the level button and Back leave for the level menu.
		game.findViewById(R.id.level).performClick();
		assertStarted(game, MenuActivity.class);
		game = Play.openLevel(0, 2);
		Play.back(game);
		assertStarted(game, MenuActivity.class);
	}

	@Test
	public void helpButtonOpensLevelHelpPageAndUsesOneHelp() {
		GameActivity game = Play.openLevel(0, 2);
		game.findViewById(R.id.game_help).performClick();
		// Help starts WebViewActivity; building the activity from that same intent checks the page
		// it loads and its title.
		Intent intent = assertStarted(game, WebViewActivity.class);
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://games.example/help/2/1_2.html", shadowOf(web).getLastLoadedUrl());
		assertEquals(page.getString(R.string.app_name), page.getTitle().toString());
		// Opening help spends one help, leaving 4, and the count on the button shows it.
		assertEquals(4, app().getGameHelp());
		assertEquals("4", text(game, R.id.tvhelptimes));
	}

	/**
	 * Polls up to 100 rounds of 50 ms, about 5 s, for STATE_OVER. Each round pushes the score down
	 * and runs the main looper so the over dialog can be posted.
	 */
	private static Dialog runOut(GameActivity game) throws InterruptedException {
		for (int i = 0; i < 100 && game.iState != GameActivity.STATE_OVER; i++) {
			// The clock's own thread lowers the score; it is set near the end each round.
			game.iScore = Math.min(game.iScore, 10);
			Thread.sleep(50);
			idle(0);
		}
		Dialog over = ShadowDialog.getLatestDialog();
		assertTrue(over instanceof DialogResult && over.isShowing());
		return over;
	}

	/**
	 * Reads a TextView's text from either a dialog or an activity; any other parent fails the
	 * cast.
	 */
	private static String text(Object parent, int id) {
		View view = parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((android.app.Activity) parent).findViewById(id);
		return ((TextView) view).getText().toString();
	}
}
