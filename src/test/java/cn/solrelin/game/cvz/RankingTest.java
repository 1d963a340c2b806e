/*
 * Tests of renaming and of the ranking list against a RankingServer started fresh for each test.
 * HttpURLConnection reaches it through the http.proxyHost and http.proxyPort system properties, so
 * the app's own url_set and url_get addresses are used unchanged. RankingActivity loads on a
 * worker thread, so awaitRows polls with real sleeps and looper runs until the table matches.
 */
package cn.solrelin.game.cvz;

import static cn.solrelin.game.cvz.Play.app;
import static cn.solrelin.game.cvz.Play.assertStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import rankingserver.RankingServer;

/** Player name and ranking, against the ranking stand-in reached through the JVM's proxy setting. */
@RunWith(RobolectricTestRunner.class)
public class RankingTest {
	private RankingServer server;

	@Before
	public void startServer() throws IOException {
		server = new RankingServer(0);
		server.start();
		// Set after start, so the server's real port is known. stopServer clears them, so no later
		// test sends through a server that has stopped.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void firstTopRenamesThenRankingListsNewNameAndTotal() throws InterruptedException {
		// Gives level 1 of scene 0 and levels 1 and 2 of scene 2 a score of 100 each, so the total
		// sent is 300.
		Play.unlock(0, 2);
		Play.unlock(2, 3);
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// With no name set yet, Top shows the rename dialog first; confirming it starts
		// RankingActivity with INTENT_CHANGE_NAME set.
		main.findViewById(R.id.top).performClick();
		RankingActivity ranking = rename(main, "Ann");
		awaitRows(ranking, "Name\tScore", "Ann\t300");
		// A successful send clears gNeedSubmit and saves false under "submit" in the "cvz.scr"
		// preferences.
		assertFalse(app().gNeedSubmit);
		assertFalse(app().getSharedPreferences("cvz.scr", Context.MODE_PRIVATE).getBoolean("submit", true));
	}

	@Test
	public void laterTopSendsNothingNewAndRefreshSendsRename() throws InterruptedException {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.top).performClick();
		RankingActivity ranking = rename(main, "Ann");
		awaitRows(ranking, "Name\tScore", "Ann\t0");
		// The content root holds the button row at 0 and the scroll view at 1. Rename is button 0
		// and refresh is button 1, in onCreate's order.
		ViewGroup buttons = (ViewGroup) content(ranking).getChildAt(0);
		buttons.getChildAt(0).performClick();
		// Renaming from the ranking screen changes gGameName but sends nothing yet.
		renameTo("Bob").findViewById(R.id.btnPositive).performClick();
		assertEquals("Bob", app().gGameName);

		main.findViewById(R.id.top).performClick();
		Intent intent = assertStarted(main, RankingActivity.class);
		// A later Top, with a name already set, starts the ranking without INTENT_CHANGE_NAME.
		// With nothing waiting to be sent, the list still shows Ann.
		assertFalse(intent.getBooleanExtra(CVZApp.INTENT_CHANGE_NAME, true));
		awaitRows(Robolectric.buildActivity(RankingActivity.class, intent).setup().get(), "Name\tScore", "Ann\t0");

		// Refresh always sends, so the list then shows Bob in Ann's place, as the one row for this
		// player.
		buttons.getChildAt(1).performClick();
		awaitRows(ranking, "Name\tScore", "Bob\t0");
	}

	@Test
	public void stoppedServerShowsConnectionError() throws InterruptedException {
		// Stopping the server before the activity opens makes the request fail, which leads to the
		// connection-error toast.
		server.stop();
		RankingActivity ranking = Robolectric.setupActivity(RankingActivity.class);
		String error = ranking.getString(R.string.connerror);
		// Polls up to 250 times at 20 ms, about 5 s, running the looper so the handler can show
		// its toast.
		for (int i = 0; i < 250 && !error.equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(20);
			Play.idle(0);
		}
		assertEquals(error, ShadowToast.getTextOfLatestToast());
	}

	private static Dialog renameTo(String name) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.dlg_et_name)).setText(name);
		return dialog;
	}

	/** The rename dialog is showing: confirming a new name opens the ranking. */
	private static RankingActivity rename(MainActivity main, String name) {
		// btnPositive confirms the name typed into dlg_et_name.
		renameTo(name).findViewById(R.id.btnPositive).performClick();
		Intent intent = assertStarted(main, RankingActivity.class);
		assertTrue(intent.getBooleanExtra(CVZApp.INTENT_CHANGE_NAME, false));
		return Robolectric.buildActivity(RankingActivity.class, intent).setup().get();
	}

	private static ViewGroup content(RankingActivity ranking) {
		return (ViewGroup) ((ViewGroup) ranking.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static void awaitRows(RankingActivity ranking, String... expected) throws InterruptedException {
		// The table sits inside the scroll view, which is content child 1.
		TableLayout table = (TableLayout) ((ViewGroup) content(ranking).getChildAt(1)).getChildAt(0);
		List<String> rows = new ArrayList<>();
		// The rows are rebuilt as "name TAB score" on every pass. After about 5 s without a match,
		// the last rows read are compared, and the failure shows them.
		for (int i = 0; i < 250 && !rows.equals(Arrays.asList(expected)); i++) {
			Thread.sleep(20);
			Play.idle(0);
			rows.clear();
			for (int r = 0; r < table.getChildCount(); r++) {
				TableRow row = (TableRow) table.getChildAt(r);
				rows.add(((TextView) row.getChildAt(0)).getText() + "\t" + ((TextView) row.getChildAt(1)).getText());
			}
		}
		assertEquals(Arrays.asList(expected), rows);
	}
}
