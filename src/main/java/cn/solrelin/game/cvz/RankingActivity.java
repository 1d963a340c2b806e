/*
 * Builds the ranking screen in code, a button row over a scrolling two-column table, then fetches
 * the ranking on a worker thread. load() can submit the player's entry first and then reads
 * url_get; read() turns each response line into tab-split fields. mHandler, on the main thread,
 * replaces every row below the header with those fields, or shows a toast when the connection
 * fails. app.gNeedSubmit is shared with the rest of the game and is cleared only after a send
 * succeeds.
 */
package cn.solrelin.game.cvz;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The ranking. On opening, and on refresh, it sends the player's entry (id, name and the total of
 * the best scores of every level) to url_set when the name changed or new scores wait; then it
 * shows the rows of url_get, one "name TAB score" line each, best first.
 */
public class RankingActivity extends Activity implements View.OnClickListener {
	/**
	 * MSG_LIST carries the row list in msg.obj; MSG_CONN_ERROR carries nothing.
	 */
	private static final int MSG_LIST = 1, MSG_CONN_ERROR = 2;
	private CVZApp app;
	private TableLayout tlRanking;
	private Button btnRename, btnRefresh;

	/**
	 * The Handler is created with the activity, on the main thread, so table changes run there and
	 * not on load's worker thread.
	 */
	Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LIST:
				// Row 0 is the header.
				tlRanking.removeViews(1, tlRanking.getChildCount() - 1);
				for (String[] row : (List<String[]>) msg.obj) {
					// Each line must hold at least one tab; any fields after the second are
					// ignored.
					addRow(row[0], row[1]);
				}
				break;
			case MSG_CONN_ERROR:
				Toast.makeText(RankingActivity.this, R.string.connerror, Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (CVZApp) getApplication();
		setTitle(R.string.title_ranking);
		LinearLayout llRoot = new LinearLayout(this);
		llRoot.setOrientation(LinearLayout.VERTICAL);
		LinearLayout llButtons = new LinearLayout(this);
		btnRename = new Button(this);
		btnRename.setText(R.string.rename);
		btnRename.setOnClickListener(this);
		llButtons.addView(btnRename);
		btnRefresh = new Button(this);
		btnRefresh.setText(R.string.refresh);
		btnRefresh.setOnClickListener(this);
		llButtons.addView(btnRefresh);
		llRoot.addView(llButtons);
		tlRanking = new TableLayout(this);
		tlRanking.setStretchAllColumns(true);
		// The header is added first, so it is child 0, the one row the MSG_LIST handler keeps.
		addRow(getString(R.string.title_name), getString(R.string.title_score));
		ScrollView svRanking = new ScrollView(this);
		svRanking.addView(tlRanking);
		llRoot.addView(svRanking);
		setContentView(llRoot);

		// Sends only when the name was just changed or unsent scores wait; otherwise this open
		// only reads the list.
		load(getIntent().getBooleanExtra(CVZApp.INTENT_CHANGE_NAME, false) || app.gNeedSubmit);
	}

	public void onClick(View v) {
		if (v == btnRename) {
			app.alertDialog(this, CVZApp.CK_FLAG_SHOWTIP, null);
		} else if (v == btnRefresh) {
			// Refresh always sends, so a rename made on this screen reaches the server before the
			// list is read.
			load(true);
		}
	}

	private void addRow(String sName, String sScore) {
		TableRow row = new TableRow(this);
		TextView tvName = new TextView(this);
		tvName.setText(sName);
		row.addView(tvName);
		TextView tvScore = new TextView(this);
		tvScore.setText(sScore);
		row.addView(tvScore);
		tlRanking.addView(row);
	}

	// 所有场景所有关卡的最高分之和
	private int getTotalScore() {
		// Scenes 0 to 2, levels 1 to getMaxLevel. With level 1 of scene 0 and levels 1 and 2 of
		// scene 2 at 100 each, the rename test expects a total of 300.
		int iTotal = 0;
		for (int iScene = 0; iScene < 3; iScene++) {
			for (int iLevel = 1; iLevel <= app.getMaxLevel(iScene); iLevel++) {
				iTotal += app.getScore(iScene, iLevel);
			}
		}
		return iTotal;
	}

	/**
	 * Sends the entry first when bSend is set, then reads the ranking, off the main thread; the
	 * rows, or a connection error, come back through mHandler.
	 */
	private void load(final boolean bSend) {
		// Both URLs are built on the main thread before the worker starts, so the total is taken
		// now. The name is URI-encoded so that spaces and other characters survive in the query.
		final String sSetUrl = getString(R.string.url_set, app.gPhoneID,
				Uri.encode(app.gGameName), getTotalScore());
		final String sGetUrl = getString(R.string.url_get);
		new Thread() {
			public void run() {
				try {
					if (bSend) {
						// The send's response is read and then dropped. If the send throws
						// IOException, the flag is neither cleared nor saved and the list is not
						// read, so the entry is sent again on a later open.
						read(sSetUrl);
						app.gNeedSubmit = false;
						app.saveNeedSubmit();
					}
					// The handler casts obj back to List<String[]>.
					mHandler.obtainMessage(MSG_LIST, read(sGetUrl)).sendToTarget();
				} catch (IOException e) {
					mHandler.sendEmptyMessage(MSG_CONN_ERROR);
				}
			}
		}.start();
	}

	/**
	 * Reads the whole body as UTF-8, one array per line split on tabs. An empty body gives an
	 * empty list, which leaves only the header. An error status makes getInputStream throw
	 * IOException, which load reports as a connection error.
	 */
	private static List<String[]> read(String sUrl) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(sUrl).openConnection();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					conn.getInputStream(), "UTF-8"));
			List<String[]> rows = new ArrayList<String[]>();
			for (String sLine = reader.readLine(); sLine != null; sLine = reader.readLine()) {
				rows.add(sLine.split("\t"));
			}
			return rows;
		} finally {
			// Runs whether reading succeeded or threw.
			conn.disconnect();
		}
	}
}
