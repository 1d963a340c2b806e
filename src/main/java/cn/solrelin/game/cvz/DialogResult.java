/*
 * Result dialog shown at the end of a level, with one layout for success and another for failure,
 * both chosen by scene. On success it shows the score and the multiplier. It then reveals one to
 * three stars, one at a time: showNextXing sends a message, the handler shows that star and plays
 * a sound, then reposts the runnable 700ms later. The chain stops once every star is shown or the
 * dialog is dismissed. Home, again and next buttons send their clicks to the GameActivity.
 */
package cn.solrelin.game.cvz;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class DialogResult extends Dialog implements DialogInterface.OnDismissListener {
	private CVZApp app;
	private ImageView ivXing1,ivXing2,ivXing3;
	private TextView tvScore, tvJsScore;
	/**
	 * Number of stars to reveal. It stays 1 when the score is 0 or negative, since no branch below
	 * matches then.
	 */
	private int iXing = 1; 
	private boolean isShow = true;
	private GameActivity gameActivity;
	
	Handler dialogHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				switch (msg.arg1) {
				case 1:
					ivXing1.setVisibility(View.VISIBLE);
					break;
				case 2:
					ivXing2.setVisibility(View.VISIBLE);
					break;
				case 3:
					ivXing3.setVisibility(View.VISIBLE);
					break;
				}
				
				// After showing a star, the handler schedules the next check in 700ms. The
				// sequence continues only while the runnable keeps sending messages.
				if (gameActivity.bMusicXing) {
					SoundPlayer.playSound(R.raw.xing);
				}
				dialogHandler.postDelayed(showNextXing, 700);
				break;
			}
		};
	};
	
	// 下一颗要显示的星
	int iNextXing = 1;

	Runnable showNextXing = new Runnable() {
		public void run() {
			Message msg = dialogHandler.obtainMessage();

			msg.arg1 = iNextXing;
			msg.what = 1;

			// Example: a score of 2000 gives iXing 2. Star 1 appears at 300ms and star 2 at about
			// 1000ms. At about 1700ms iNextXing is 3, which is greater than 2, so nothing more is
			// sent.
			if (iNextXing > iXing) {
				dialogHandler.removeCallbacks(showNextXing);
			} else {
				// After dismissal no message is sent, so the handler never reposts and the chain
				// ends.
				if (isShow) {
					msg.sendToTarget();
					iNextXing++;
				}
			}

		};
	};
	
	public DialogResult(Context context, int theme) {
		super(context, theme);
		// The context must be a GameActivity; it supplies the state, score, handler and click
		// listener.
		gameActivity = (GameActivity)context;
		setOnDismissListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (CVZApp)gameActivity.getApplication();
		if (gameActivity.iState == GameActivity.STATE_SUCCESS) {
			setContentView(gameActivity.getResources().getIdentifier("dialog_success_"+app.iCurScene, "layout", gameActivity.getPackageName()));

			ImageButton btn = (ImageButton) findViewById(R.id.btn_dialog_next);
			btn.setOnClickListener(gameActivity);

			ivXing1 = (ImageView) findViewById(R.id.ivXing1);
			ivXing2 = (ImageView) findViewById(R.id.ivXing2);
			ivXing3 = (ImageView) findViewById(R.id.ivXing3);
			tvScore = (TextView) findViewById(R.id.tvScore);
			tvJsScore = (TextView) findViewById(R.id.tvJsScore);
			String sScore = gameActivity.getString(R.string.score) + ": " + gameActivity.iScore;
			tvScore.setText(sScore);
			tvJsScore.setText(": X"+gameActivity.iJsScore);
			// Score bands: from 1 to 1749 gives one star, from 1750 to 3499 gives two, and 3500 or
			// more gives three.
			if (gameActivity.iScore > 0 && gameActivity.iScore < 1750) {
				iXing = 1;
			} else if (gameActivity.iScore >= 1750 && gameActivity.iScore < 3500) {
				iXing = 2;
			} else if (gameActivity.iScore >= 3500) {
				iXing = 3;
			}

			dialogHandler.postDelayed(showNextXing, 300);
		} else {
			setContentView(gameActivity.getResources().getIdentifier("dialog_over_"+app.iCurScene, "layout", gameActivity.getPackageName()));
		}
		ImageButton btn = (ImageButton) findViewById(R.id.btn_dialog_home);
		btn.setOnClickListener(gameActivity);

		btn = (ImageButton) findViewById(R.id.btn_dialog_again);
		btn.setOnClickListener(gameActivity);
	}

	public void onDismiss(DialogInterface dialog) {
		isShow = false;
	}
}
