/*
 * Runs one pipe-puzzle level on an 8×4 grid: the map is loaded from a level string, each touch
 * rotates a pipe, and every rotation re-runs a path search from cell 0 to cell 31. A Timer thread
 * counts the score down every 100 ms and posts to mHandler, which does all UI work on the main
 * thread. When the search finds a sealed path, the countdown stops, each path cell gets a
 * cumulative turn angle, and the car is started. setInitState resets all shared state (score,
 * timer, car, map, help overlay) and is the single entry point for start, retry and next level.
 * Purchases go through the billing dialog, and success is reported back as MSG_BUY_SOMETHING.
 */
package cn.solrelin.game.cvz;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.solrelin.android.pay.common.OnPayFinishListener;
import cn.solrelin.android.pay.mmbilling.EMMMPayDialog;

import java.util.Arrays;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens for its own buttons, for the result-dialog button ids, and for touches on the pipe
 * layer.
 */
public class GameActivity extends Activity implements View.OnClickListener,
		View.OnTouchListener {

	/**
	 * Values of iState. STATE_PAUSE is held only briefly inside setInitState; only STATE_RUNNING
	 * accepts touches.
	 */
	public static final int STATE_RUNNING = 5;
	public static final int STATE_CAR_RUNNING = 3;
	public static final int STATE_OVER = 2;
	public static final int STATE_SUCCESS = 1;
	public static final int STATE_PAUSE = 4;

	private static final int MAX_SCORE = 5000;

	public RelativeLayout rlGame, rlPipe;
	private ImageView ivPgx1, ivPgx2, ivPgx3, ivEat, ivGift, ivChrisman;
	public static final int ITEM_W = 50, ITEM_H = 50, ITEM_COL = 8, ITEM_ROW = 4;

	public int iState;
	/**
	 * Starts 10 above MAX_SCORE because the first timer tick fires immediately and subtracts 10,
	 * so the first value shown is exactly 5000. Written by the timer thread and read on the UI
	 * thread, hence volatile.
	 */
	public volatile int iScore = MAX_SCORE + 10;
 	public int iJsScore = 0;
	/**
	 * One slot per grid cell, indexed row * 8 + col (cell 9 is row 1, col 1). Filled by initMap.
	 */
	public Pipe[] arrPipes = new Pipe[32];
	/**
	 * Search results as {cellIndex, cumulativeRotation, index of the parent entry in this stack}.
	 * Entries are never popped, so the stack doubles as the visited set.
	 */
	public Stack<int[]> arrConnPipes;

	private Timer tUpdateEat; 
	/**
	 * Horizontal pixels moved by the eat indicator per score point.
	 */
	private float fPgStep;

	public DisplayMetrics dm;

	/**
	 * Top-left pixel of the grid, chosen so that the grid is centred on the screen.
	 */
	private int posItemX, posItemY;

	public static final int MSG_OVER = 1, MSG_SUCCESS = 2, MSG_CAR_GO = 3,
			MSG_EAT = 4, MSG_EAT_AD_START = 6, MSG_BUY_SOMETHING = 1003;
	private static final int MSG_PAUSE_START = 1004, MSG_PAUSE_STOP = 1005;

	/**
	 * Counted in timer ticks of 100 ms, so each use of the pause button adds 20 seconds.
	 */
	private static final int TIME_PAUSE = 200;

	private int iPauseTime;

	private Car car;

	public boolean bMusicXing;

	private DialogResult dialogResult;
	
	private int iMusicOver;

	private CVZApp app;

	private Button btn_help, btn_time;

	private TextView tvAddTimes, tvHelpTimes;//暂停次数、帮助次数

	/**
	 * Outcome flags of the last search. isConnEnd means cell 31 was reached with its downward exit
	 * open; isLeak means some reached opening faced an incompatible neighbour or the grid edge.
	 */
	private boolean isConnEnd, isLeak;

	/**
	 * Remember which progress markers were hidden, so onResume can hide them again after
	 * startUpdateEat has made them visible.
	 */
	private boolean bIvPgx1Gone;
	private boolean bIvPgx2Gone;
	private boolean bIvPgx3Gone;

	/**
	 * While false, timer ticks neither count down the pause nor reduce the score, so the clock
	 * freezes whenever the window loses focus.
	 */
	private boolean bFocus = true;

	/**
	 * Created on the main thread, so every message posted from the Timer thread or the billing
	 * callback is handled on the UI thread.
	 */
	Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_OVER:
				SoundPlayer.pauseMusicGo();
				iMusicOver = SoundPlayer.playSound(R.raw.over);
				iState = STATE_OVER;
				if (app.iCurScene != 2)
					dialogResult = new DialogResult(GameActivity.this,
							R.style.dialog);
				else
					dialogResult = new DialogResult(GameActivity.this,
							R.style.dialogNew); 
				dialogResult.show();
				break;
			case MSG_SUCCESS:
				SoundPlayer.pauseMusicGo();
				
				iState = STATE_SUCCESS;
				if (app.iCurScene != 2)
					dialogResult = new DialogResult(GameActivity.this,
							R.style.dialog);
				else
					dialogResult = new DialogResult(GameActivity.this,
							R.style.dialogNew);
				dialogResult.show();
				if (app.iCurScene == 2) {
					ad.start();
					pmChris.width = (int) (25 * dm.density);
					pmChris.height = (int) (22 * dm.density);
					ivGift.setLayoutParams(pmChris);
				}
				break;
			case MSG_CAR_GO:
				car.go();
				bMusicXing = true;
				break;
			case MSG_EAT:
				// The score falls by 10 from 5010, so it lands exactly on 3490, 1740 and 0, and
				// each marker is hidden exactly once.
				if (msg.arg1 == 3490) {
					SoundPlayer.playSound(R.raw.eat);
					ivPgx3.setVisibility(View.INVISIBLE);
					bIvPgx3Gone = true;
				}

				if (msg.arg1 == 1740) {
					SoundPlayer.playSound(R.raw.eat);
					ivPgx2.setVisibility(View.INVISIBLE);
					bIvPgx2Gone = true;
				}
				if (msg.arg1 == 0) {
					SoundPlayer.playSound(R.raw.eat);
					ivPgx1.setVisibility(View.INVISIBLE);
					bIvPgx1Gone = true;
				}
				// A zero-length animation with fillAfter moves the indicator without animating it.
				// For arg1 = 4990 it moves from −10·fPgStep to −11·fPgStep.
				TranslateAnimation taEat = new TranslateAnimation(
						-(MAX_SCORE - msg.arg1) * fPgStep,
						-(MAX_SCORE - msg.arg1) * fPgStep - fPgStep, 0, 0);
				taEat.setDuration(0);
				taEat.setFillAfter(true);
				ivEat.startAnimation(taEat);
				break;
			case MSG_EAT_AD_START:
				((AnimationDrawable) ivEat.getDrawable()).start();
				break;

			// arg1 is the purchase index that was passed to showTipDialog. 101 unlocks the scene
			// and advances the level, 102 adds five pauses, and 103 adds five helps.
			case MSG_BUY_SOMETHING:
				switch (msg.arg1) { // 购买项目标识
				case 101:
					dialogResult.dismiss();
					dialogResult = null;
					app.iCurLevel++;
					setInitState();
					app.setIsPaid(true, app.iCurScene);
					System.out.println(app.getIsPaid(app.iCurScene));
					break;
				case 103:
					app.saveGameHelp(app.getGameHelp() + 5);
					tvHelpTimes.setText(app.getGameHelp() + "");
					break;
				case 102:
					app.saveGameTime(app.getGameTime() + 5);
					tvAddTimes.setText(app.getGameTime() + "");

					break;
				}
				break;

			case MSG_PAUSE_START:
				btn_time.setBackgroundResource(R.drawable.game_time2);
				// Shows the remaining pause in whole seconds: with 199 ticks left, 199/10 + 1 =
				// 20.
				btn_time.setText(iPauseTime / 10 + 1 + "");
				break;
			case MSG_PAUSE_STOP:
				btn_time.setText("");
				btn_time.setBackgroundResource(R.drawable.game_time);
				break;
			}
		}
	};

	private HelpView helpView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 全屏设置，隐藏窗口所有装饰
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		app = (CVZApp) getApplicationContext();
		// Scenes use layouts named game_0, game_1 and so on. The same pattern picks the sound
		// button drawables and the level strings.
		setContentView(getResources().getIdentifier(
				"game_" + app.iCurScene, "layout", getPackageName()));

		dm = getApplicationContext().getResources().getDisplayMetrics();
		// The grid is 8×50 dp by 4×50 dp. Example: width 800 px at density 1.5 gives (800 − 600)/2
		// = 100 px.
		posItemX = (int) ((dm.widthPixels - ITEM_W * ITEM_COL * dm.density) / 2);
		posItemY = (int) ((dm.heightPixels - ITEM_H * ITEM_ROW * dm.density) / 2);
 
		rlGame = (RelativeLayout) findViewById(R.id.rlGame);
		rlPipe = (RelativeLayout) findViewById(R.id.rlPipe);
		rlPipe.setOnTouchListener(this);
		fPgStep = (float) (0.053 * dm.density);

		// Padding lines the start and end pictures up with the grid edges. The offsets differ per
		// scene.
		if (app.iCurScene == 0) {
			findViewById(R.id.endImageView).setPadding(0, 0,
					(int) (posItemX - 22 * dm.density), 0);
			findViewById(R.id.startImageView).setPadding(
					(int) (posItemX - 22 * dm.density), 0, 0, 0);

		} else if (app.iCurScene == 1) {
			findViewById(R.id.endImageView).setPadding(0, 0,
					(int) (posItemX - 8 * dm.density), 0);
			findViewById(R.id.startImageView).setPadding(
					(int) (posItemX - 8 * dm.density), 0, 0, 0);
		} else {
			findViewById(R.id.endImageView).setPadding(0, 0,
					(int) (posItemX - 11 * dm.density), 0);
			findViewById(R.id.startImageView).setPadding(
					(int) (posItemX - 13 * dm.density), 0, 0, 0);
			
			//圣诞人物
			genChrisman();

			genGift();
		}

		// 管线连接容器
		arrConnPipes = new Stack<int[]>();
		// 设置音乐按钮背景
		ImageButton btnPlaySound = (ImageButton) findViewById(R.id.butPlaySound);
		if (SoundPlayer.isMusicSt()) {
			btnPlaySound
					.setBackgroundResource(getResources().getIdentifier(
							"btn_sound_on_" + app.iCurScene, "drawable",
							getPackageName()));
		} else {
			btnPlaySound.setBackgroundResource(getResources().getIdentifier(
					"btn_sound_off_" + app.iCurScene, "drawable",
					getPackageName()));
		}
		btnPlaySound.setOnClickListener(this);

		findViewById(R.id.level).setOnClickListener(this);
		findViewById(R.id.butRefresh).setOnClickListener(this);
		ivPgx1 = (ImageView) findViewById(R.id.pgx1);
		ivPgx2 = (ImageView) findViewById(R.id.pgx2);
		ivPgx3 = (ImageView) findViewById(R.id.pgx3);
		ivEat = (ImageView) findViewById(R.id.eat);
		btn_help = (Button) findViewById(R.id.game_help);
		btn_time = (Button) findViewById(R.id.game_time);
		btn_help.setOnClickListener(this);
		btn_time.setOnClickListener(this);
		tvAddTimes = (TextView) findViewById(R.id.tvaddtimes);
		tvHelpTimes = (TextView) findViewById(R.id.tvhelptimes);
		tvAddTimes.setText(app.getGameTime() + "");
		tvHelpTimes.setText(app.getGameHelp() + "");

		setInitState();
	}

	@Override
	protected void onResume() {
		// onPause cancels and nulls the timer, so here it is restarted only for a level still in
		// play. A car that was running is restarted instead, because its queued MSG_CAR_GO was
		// removed in onPause.
		if (iState == STATE_RUNNING && (tUpdateEat == null)) {
			startUpdateEat();
		} else if (iState == STATE_CAR_RUNNING) {
			mHandler.sendEmptyMessage(MSG_CAR_GO);
			SoundPlayer.startMusicGo();
		}

		if (bIvPgx1Gone)
			ivPgx1.setVisibility(View.INVISIBLE);
		if (bIvPgx2Gone)
			ivPgx2.setVisibility(View.INVISIBLE);
		if (bIvPgx3Gone)
			ivPgx3.setVisibility(View.INVISIBLE);
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (iState == STATE_RUNNING)
			stopUpdateEat();
		// A pending car start must not fire while the activity is in the background.
		if (mHandler.hasMessages(MSG_CAR_GO)) {
			mHandler.removeMessages(MSG_CAR_GO);
		}
		SoundPlayer.pauseMusicGo();
		bMusicXing = false;
		super.onPause();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		bFocus = hasFocus;
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * 监听返回按钮，如果是返回键则返回到主界面
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, MenuActivity.class);
			startActivity(intent);
			finish();
			consumed = true;
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}

	private void setInitState() {
		// Stop the old countdown and any pending car start before rebuilding; otherwise ticks or
		// car messages from the previous round would act on the new one.
		stopUpdateEat();
		if (iState == STATE_CAR_RUNNING) {
			SoundPlayer.pauseMusicGo();
			mHandler.removeMessages(MSG_CAR_GO);
		}
		mHandler.sendEmptyMessageDelayed(MSG_EAT_AD_START, 500);
		((TextView) findViewById(R.id.tvLevel)).setText("" + app.iCurLevel);
		iScore = MAX_SCORE + 10;
		iPauseTime = 0;

		iState = STATE_PAUSE;
		iJsScore = 0;


		if (car != null) {
			car.clearAnimation();
			rlGame.removeView(car);
		}
		car = new Car(this);

		rlGame.addView(car);
		if (app.iCurScene != 2)
			findViewById(R.id.endImageView).bringToFront();

		findViewById(R.id.startImageView).bringToFront();

		Point point = getPointWithIndex(0);
		// Places the car one cell height above cell 0, where the path enters from the top.
		car.setPadding(point.x, (int) (point.y - ITEM_H * dm.density), 0, 0);

		// The map must be loaded before check() runs. Because iState is STATE_RUNNING first, a map
		// that is already solved sends the car off at once.
		initMap();
		startUpdateEat();
		iState = STATE_RUNNING;
		check();

		if (helpView != null) {
			rlGame.removeView(helpView);
			helpView = null;
		}

		// Level 1 of scenes 0–2 shows the help overlay, which limits which cells may be touched.
		if ((app.iCurScene == 0 || app.iCurScene == 1 || app.iCurScene == 2)
				&& app.iCurLevel == 1) {

			helpView = new HelpView(this, dm);
			rlGame.addView(helpView);
		}
		
		// Scene 2 resets the decoration: a fresh frame animation for the figure, and the gift back
		// at its small size of 17×15 dp.
		if (app.iCurScene == 2) {
			ad = (AnimationDrawable) getResources().getDrawable(R.drawable.chrisman);
			ivChrisman.setBackgroundDrawable(ad);
			ivGift.clearAnimation();
			pmChris.width = (int) (17 * dm.density);
			pmChris.height = (int) (15 * dm.density);
			ivGift.setLayoutParams(pmChris);
			
			ivChrisman.clearAnimation();
			ad.stop();
			
		}
		
		// Cleared last, because startUpdateEat has just made all markers visible.
		bIvPgx1Gone = false;
		bIvPgx2Gone = false;
		bIvPgx3Gone = false;
	}


	private void initMap() {
		rlPipe.removeAllViews();
		// The level resource is a comma-separated list with one pipe code per cell, in grid order.
		String[] arrPipesString = getString(
				getResources().getIdentifier("level_" + app.iCurScene + "_"
						+ app.iCurLevel, "string", getPackageName())).split(",");

		for (int i = 0; i < arrPipesString.length; i++) {
			String sPipe = arrPipesString[i];
			// An empty entry leaves its cell without a new Pipe view.
			if (sPipe != null && !"".equals(sPipe)) {
				Pipe pipe = new Pipe(this, sPipe);
				rlPipe.addView(pipe);
				Point point = getPointWithIndex(i);
				((RelativeLayout.LayoutParams) pipe.getLayoutParams())
						.setMargins(point.x, point.y, 0, 0);
				arrPipes[i] = pipe;
			}
		}
	}

	public void startUpdateEat() { 

		// Overriding cancel stops the eat animation every time the countdown stops, whether from
		// stopUpdateEat or from the task itself.
		tUpdateEat = new Timer() {

			public void cancel() {
				((AnimationDrawable) ivEat.getDrawable()).stop();
				super.cancel();
			};

		};

		TimerTask ttUpdateEatTask = new TimerTask() {
			public void run() {

				Message msg = new Message();
				msg.what = MSG_EAT;
				synchronized (GameActivity.this) {
					// The lock is shared with the pause button's increment of iPauseTime on the UI
					// thread. A pending pause is spent before any score is lost.
					if(iPauseTime>0&&bFocus){
						iPauseTime--;
						mHandler.sendEmptyMessage(MSG_PAUSE_START);
					}else if(bFocus){
						iScore -= 10;
						mHandler.sendEmptyMessage(MSG_PAUSE_STOP);
					}
				}
				
				// Below zero the timer cancels itself and MSG_OVER is posted in place of MSG_EAT.
				// From 5010, that happens on the 502nd tick, about 50 seconds in.
				msg.arg1 = iScore;
				if (iScore >= 0)
					mHandler.sendMessage(msg);
				else {
					msg.what = MSG_OVER;
					tUpdateEat.cancel();
					mHandler.sendMessage(msg);
				}
			}
		};
		// First run immediately, then every 100 ms.
		tUpdateEat.schedule(ttUpdateEatTask, 0, 100); 

		ivPgx1.setVisibility(View.VISIBLE);
		ivPgx2.setVisibility(View.VISIBLE);
		ivPgx3.setVisibility(View.VISIBLE);

		AnimationDrawable adEat = (AnimationDrawable) ivEat.getDrawable();
		if (!adEat.isRunning())
			adEat.start();
	}

	private void stopUpdateEat() {
		if (tUpdateEat != null) {
			tUpdateEat.cancel();
			tUpdateEat = null;
		}
	}

	public void check() {
		// The search runs only when cell 0 holds a type with an upward opening, since the path
		// enters cell 0 from above.
		int iType0 = arrPipes[0].iType;
		if (!(iType0 == 11 || iType0 == 21 || iType0 == 31 || iType0 == 32
				|| iType0 == 33 || iType0 == 41))
			return;
		arrConnPipes.clear();
		isConnEnd = false;

		isLeak = false;

		// Seed entry {0, 0, 0} for cell 0. Its parent index points at itself, which the back-walk
		// uses to stop.
		arrConnPipes.add(new int[3]);
		findPath(0);

		if (!isConnEnd || isLeak)
			return;

		Stack<int[]> arrConnPipesTemp = new Stack<int[]>();
		int index = -1;
		// Finds the entry for cell 31, the bottom-right exit cell, then follows parent indices
		// back to cell 0 and reverses the result, giving the path in order from start to end.
		for (int j = 0; j < arrConnPipes.size(); j++) {
			if (arrConnPipes.get(j)[0] == 31) {
				index = j;
				break;
			}
		}

		while (true) {
			int[] item = arrConnPipes.get(index);
			arrConnPipesTemp.add(item);
			if (index == 0)
				break;
			index = item[2];
		}

		arrConnPipes.clear();
		while (!arrConnPipesTemp.isEmpty()) {
			arrConnPipes.add(arrConnPipesTemp.pop());
		}

		int iOldRo = 0;

		// Computes a cumulative turn angle per cell from the step into it and the step out of it.
		// Steps are ±1 horizontally and ±8 vertically.
		for (int i = 0; i < arrConnPipes.size(); i++) {
			int iLast;
			if (i == 0) {
				// A virtual predecessor of −8 makes the first step a downward one, entering from
				// above.
				iLast = -8;
			} else
				iLast = arrConnPipes.get(i - 1)[0];
			int iCur = arrConnPipes.get(i)[0];
			int iNext;
			if (i == arrConnPipes.size() - 1) {
				// The virtual successor 39 is 31 + 8, a downward exit out of the grid.
				iNext = 39;
			} else
				iNext = arrConnPipes.get(i + 1)[0];

			// Example: path 0→1→9. Cell 0 enters downward (+8) and leaves to the right (+1),
			// giving −90. Cell 1 enters rightward (+1) and leaves downward (+8), giving 0 again.
			if (iCur - iLast == 1) {
				if (iNext == iCur - 8) {
					iOldRo -= 90;
				} else if (iNext == iCur + 8) {
					iOldRo += 90;
				}
			} else if (iCur - iLast == -1) {
				if (iNext == iCur - 8) {
					iOldRo += 90;
				} else if (iNext == iCur + 8) {
					iOldRo -= 90;
				}
			} else if (iCur - iLast == 8) {
				if (iNext == iCur - 1) {
					iOldRo += 90;
				} else if (iNext == iCur + 1) {
					iOldRo -= 90;
				}
			} else if (iCur - iLast == -8) {
				if (iNext == iCur - 1) {
					iOldRo -= 90;
				} else if (iNext == iCur + 1) {
					iOldRo += 90;
				}
			}

			arrConnPipes.get(i)[1] = iOldRo;

		}
		// On success the score is frozen and saved, and the car is started through the handler
		// rather than called directly.
		stopUpdateEat();

		app.saveScore(iScore);
		SoundPlayer.startMusicGo();
		iState = STATE_CAR_RUNNING;
		mHandler.sendEmptyMessage(MSG_CAR_GO);

	}

	/**
	 * Depth-first search over open exits. The result never becomes true, so the whole connected
	 * network is walked, and the outcome is left in isConnEnd, isLeak and arrConnPipes. Types
	 * without a case here have no exits, so the search stops at them without marking a leak.
	 */
	public boolean findPath(int origin) {
		int[] exits = null;
		switch (arrPipes[origin].iType) {
		case 11:
			exits = new int[] { -8, 8 };
			break;
		case 21:
			exits = new int[] { -8, 1 };
			break;
		case 22:
			exits = new int[] { 1, 8 };
			break;
		case 23:
			exits = new int[] { -1, 8 };
			break;
		case 24:
			exits = new int[] { -8, -1 };
			break;
		case 12:
			exits = new int[] { -1, 1 };
			break;
		case 31:
			exits = new int[] { -8, -1, 8 };
			break;
		case 32:
			exits = new int[] { -8, -1, 1 };
			break;
		case 33:
			exits = new int[] { -8, 1, 8 };
			break;
		case 34:
			exits = new int[] { -1, 1, 8 };
			break;
		case 41:
			exits = new int[] { -8, -1, 1, 8 };
			break;
		}
		if (exits == null)
			return false;

		for (int direct : exits) {
			// Cell 0's upward opening is the entrance itself, not a leak.
			if (origin == 0 && direct == -8) {
				continue;
			}
			// Once one leak is seen, the rest of the search is cut short.
			if (isLeak)
				return false;
			if (canMoveTo(origin, direct))
				return true;
		}
		return false;
	}

	private boolean canMoveTo(int origin, int direct) {
		// Only a neighbour whose own opening faces back counts as connected. Cells that are
		// already recorded are skipped, which prevents endless loops around cycles.
		int next = origin + direct;
		if (canConnect(origin, direct)) {
			boolean isInConn = false;
			for (int[] item : arrConnPipes) {
				if (item[0] == next) {
					isInConn = true;
					break;
				}
			}
			if (isLeak || isInConn) {
				return false;
			}
			// Records which entry this step came from, so check() can rebuild the route from cell
			// 31 back to cell 0.
			int i = -1;
			for (int j = 0; j < arrConnPipes.size(); j++) {
				int[] item = arrConnPipes.get(j);
				if (item[0] == origin) {
					i = j;
					break;
				}
			}
			arrConnPipes.add(new int[] { next, 0, i });
			if (findPath(next))
				return true;
		} else {
			// Cell 31's downward opening leaves the grid and is the goal. Every other blocked
			// opening is a leak.
			if (origin == 31 && direct == 8) {
				isConnEnd = true;
				return false;
			}
			isLeak = true;
		}

		return false;
	}

	private boolean canConnect(int origin, int direct) {
		// Indices outside 0–31 are off the top or bottom edge. The modulo tests below stop
		// left/right moves from wrapping onto the next row.
		if ((origin + direct < 0) || (origin + direct >= 32))
			return false;

		int[] openTypes = null;
		switch (direct) {
		case -8:
			openTypes = new int[] { 11, 23, 22, 31, 33, 34, 41, 54 };
			break;
		case -1:
			if (origin % 8 == 0)
				return false;
			openTypes = new int[] { 12, 21, 22, 32, 33, 34, 41, 53 };
			break;
		case 8:
			openTypes = new int[] { 11, 21, 24, 32, 33, 31, 41, 52 };
			break;
		case 1:
			if (origin % 8 == 7)
				return false;
			openTypes = new int[] { 12, 24, 23, 32, 31, 34, 41, 51 };
			break;
		}

		// binarySearch needs a sorted array. The lists are written unsorted.
		Arrays.sort(openTypes);

		return Arrays.binarySearch(openTypes, arrPipes[origin + direct].iType) >= 0;
	}

	/**
	 * Also handles the result dialog's button ids, so a dialog action and a game reset are done in
	 * one place.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_dialog_home: 
			dialogResult.dismiss();
			dialogResult = null;
			bMusicXing = false; 
			Intent intent = new Intent(this, MenuActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.btn_dialog_again:// again
			dialogResult.dismiss();
			dialogResult = null;
			bMusicXing = false;
			SoundPlayer.pauseSound(iMusicOver);
			setInitState();
			break;
		case R.id.btn_dialog_next:// next
			bMusicXing = false;
			// A level with no next string resource is treated as the last one, and the player goes
			// to scene selection.
			if (getResources().getIdentifier(
					"level_" + app.iCurScene + "_" + (app.iCurLevel + 1),
					"string", getPackageName()) == 0) {
				Intent intents = new Intent(this, SceneActivity.class);
				startActivity(intents);
				finish();
				break;
			}
			// Unpaid scenes may still advance while iCurLevel is below 4. Past that, the
			// full-screen dialog leads to purchase 101.
			if (app.getIsPaid(app.iCurScene)) { 
				dialogResult.dismiss();
				dialogResult = null;
				app.iCurLevel++;
				setInitState();
				break;
			} else if (!app.getIsPaid(app.iCurScene)&&(app.iCurLevel < 4)) {
				dialogResult.dismiss();
				dialogResult = null;
				app.iCurLevel++;
				setInitState();
				break;
			} else {
				fullScreenDialog();
			}
			break;
		case R.id.level:
			Intent intent_menu = new Intent(this, MenuActivity.class);
			startActivity(intent_menu);
			finish();
			break;
		case R.id.butRefresh:
			setInitState();
			break;
		case R.id.butPlaySound:
			// The car music restarts only while the car is actually moving.
			SoundPlayer.setMusicSt(!SoundPlayer.isMusicSt());
			if (SoundPlayer.isMusicSt()) { 
				if (iState == STATE_CAR_RUNNING) {
					SoundPlayer.startMusicGo();
				}
				findViewById(R.id.butPlaySound)
						.setBackgroundResource(getResources().getIdentifier(
								"btn_sound_on_" + app.iCurScene, "drawable",
								getPackageName()));
			} else {
				findViewById(R.id.butPlaySound)
						.setBackgroundResource(getResources().getIdentifier(
								"btn_sound_off_" + app.iCurScene, "drawable",
								getPackageName()));
				SoundPlayer.pauseMusicGo();
			}

			break;
		case R.id.game_help:// 打开帮助页面
			if (app.getGameHelp() > 0) {
				Intent intentHelp = new Intent(this, WebViewActivity.class);
				// 本地化
				String sLan = getResources().getConfiguration().locale
						.getCountry();
				System.out.println(sLan + " ------ language");
				String sName;
				if (sLan.equals("CN")) {
					sName = "1";
					System.out.println("i am Chinese odododo");
				} else {
					sName = "2";
					System.out.println("i am other language sisieiei");
				}
				// The help URL is filled with a language code ("1" for the CN region, "2"
				// otherwise) and a "scene_level" key that counts scenes from 1.
				String sUrl = String.format(getResources().getString(
						R.string.url_help), sName, (app.iCurScene + 1) + "_"
						+ app.iCurLevel);
				intentHelp.putExtra("url", sUrl);
				System.out.println(sUrl);
				intentHelp.putExtra("title", getResources().getString(
						R.string.app_name));
				startActivity(intentHelp);

				// A help is spent once the help page is opened.
				app.saveGameHelp(app.getGameHelp() - 1);
				tvHelpTimes.setText(app.getGameHelp() + "");
				break;
			} else {
				// 跳转到购买界面
				showTipDialog(R.drawable.buycvshelp, iArrID[2], iArrPrice[2],
						103);
			}
			break;
		case R.id.game_time:// 暂停计时，次数用完时跳转到购买界面
			if (app.getGameTime() > 0) {
				// Synchronised with the timer task, which decrements iPauseTime on its own thread.
				synchronized (this) {
					iPauseTime += TIME_PAUSE;
				}
				app.saveGameTime(app.getGameTime() - 1);
				tvAddTimes.setText(app.getGameTime() + "");
			} else if (app.getGameTime() == 0) {
				showTipDialog(R.drawable.buycvsaddtime, iArrID[1], iArrPrice[1],
						102);
			}
			break;

		}
	}

	private Dialog dialog;
	/**
	 * 全屏对话框按钮点击
	 */
	View.OnClickListener mClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_fullscreen_ok:
				dialog.cancel();
				showTipDialog(R.drawable.buycarscene, iArrID[0], iArrPrice[0],
						101);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Sized to the whole display through the window layout.
	 */
	private void fullScreenDialog() {
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight = getWindowManager().getDefaultDisplay().getHeight();

		dialog = new Dialog(GameActivity.this, R.style.dialog);
		dialog.setContentView(R.layout.fullscreendialog);
		dialog.getWindow().setLayout(screenWidth, screenHeight);
		Button btn = (Button) dialog.findViewById(R.id.btn_fullscreen_ok);
		btn.setOnClickListener(mClick);
		dialog.show();
	}

	// 计费项目ID
	private int[] iArrID = new int[] { 14001, 14004, 14005 };
	// 计费项目价格
	private int[] iArrPrice = new int[] { 400, 200, 200 };
	// 商家提供的 paycode 对应每个不同的功能 paycode
	private String[] sArrPayCode = new String[] { "PAYCODE_PLACEHOLDER_01",
			"PAYCODE_PLACEHOLDER_03", "PAYCODE_PLACEHOLDER_02" };


	/**
	 * 显示对话框
	 */
	public void showTipDialog(int iPic, int iArrID, int iArrPrice, int iIndex) {
		// Purchases need an active network. Without one, a toast is shown and no dialog opens.
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info == null || !info.isAvailable()) {
			String sNetworkError = this.getResources().getString(
					R.string.networkerror_scene);
			Toast.makeText(this, sNetworkError, Toast.LENGTH_LONG).show();
			System.out.println("network is shit");
			return;
		}
		// 商家提供的 paycode 对应每个不同的功能 paycode
		String paycode = "";
		// The iArrID parameter shadows the field, so this.iArrID is used to choose the paycode. An
		// unknown ID leaves paycode empty.
		if (iArrID == this.iArrID[0]) {
			paycode = sArrPayCode[0];
		} else if (iArrID == this.iArrID[1]) {
			paycode = sArrPayCode[1];
		} else if (iArrID == this.iArrID[2]) {
			paycode = sArrPayCode[2];
		}
		// 监听支付结果
		EMMMPayDialog totalDialog = new EMMMPayDialog(this, iArrID, iArrPrice,
				iPic, "", paycode, new OnPayFinishListener() {
					@Override
					public void onPayFinish(int state) {
						System.out.println("i am onPayFinish method");
						// 1、4 为支付成功，2 取消，3 错误，0 失败
						if (state == 1 || state == 4) {
							System.out.println("i am PAY_STATE_SUCCESS");
							Message msg = mHandler.obtainMessage();
							msg.arg1 = iIndex;
							msg.what = MSG_BUY_SOMETHING;
							mHandler.sendMessage(msg);
						} else if (state == 2) {
							System.out.println("i am PAY_STATE_CANCEL");
						} else if (state == 3) {
							System.out.println("i am PAY_STATE_ERROR");
						} else if (state == 0) {
							System.out.println("i am PAY_STATE_FAILED");
						}

					}
				});
		totalDialog.show();
		// Text size and centring are changed after the first show, and the dialog is shown again
		// after the change.
		totalDialog.tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		totalDialog.tvMessage.setLayoutParams(params);
		totalDialog.show();

	}

	/**
	 * 根据当前管线的位置获取 <位置索引>的位置 
	 */
	public Point getPointWithIndex(int index) {
		// Inverse of getIndexWithPoint. With density 1.5, index 9 is at (posItemX + 75, posItemY +
		// 75). A negative index gives (0, 0).
		if (index >= 0)
			return new Point(
					(int) (posItemX + index % ITEM_COL * ITEM_W * dm.density),
					(int) (posItemY + index / ITEM_COL * ITEM_H * dm.density));
		return new Point(0, 0);
	}

	/** 根据当前点击的位置来查找 当前点击的管线是第几个 */
	public int getIndexWithPoint(Point p) {
		// Bounds are exclusive, so touches exactly on the grid border give −1. Example: density
		// 1.5 and a touch 160 px right and 80 px below the grid origin gives column 2, row 1,
		// index 10.
		if (p.x > posItemX
				&& p.x < (posItemX + ITEM_W * ITEM_COL * dm.density)
				&& p.y > posItemY
				&& p.y < (posItemY + ITEM_H * ITEM_ROW * dm.density))
			return (int) ((p.x - posItemX) / (ITEM_W * dm.density))
					+ (int) ((p.y - posItemY) / (ITEM_H * dm.density))
					* ITEM_COL;
		return -1;
	}

	/**
	 * Returning false every time leaves the event unconsumed.
	 */
	public boolean onTouch(View v, MotionEvent event) { 
		if (iState == STATE_RUNNING && event.getAction() == MotionEvent.ACTION_DOWN) {
			float fTouchX = event.getX();
			float fTouchY = event.getY();
			int iSelectIndex = getIndexWithPoint(new Point((int) fTouchX,
					(int) fTouchY));
			Log.v("qq", iSelectIndex + "========================indexselecgt");
			if (iSelectIndex > -1) {
				// While help is shown, only the cells it lists may be rotated. Each listed cell is
				// struck off when used, and using the last one removes the overlay.
				if (helpView != null) {
					if (!helpView.arrData.contains(iSelectIndex))
						return false;
					
					if (helpView.arrData.size() > 1)
						helpView.arrData.remove(Integer.valueOf(iSelectIndex));
					else {
						rlGame.removeView(helpView);
						helpView = null;
					}

				}

				// Every accepted rotation re-runs the full search, so solving the puzzle is
				// detected on the touch that completes it.
				arrPipes[iSelectIndex].rotate();
				SoundPlayer.playSound(R.raw.item);
				check();
			}
		}
		return false;

	}



	/**
	 * Places the gift relative to the right edge of the grid and the bottom of the screen. Its
	 * params are kept in pmChris so the handler and setInitState can resize it.
	 */
	private void genGift() {
		ivGift = (ImageView) findViewById(R.id.ivgift);
		ivGift.setBackgroundResource(R.drawable.gift);
		pmChris = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT); 
		pmChris.leftMargin =(int) (dm.widthPixels - (posItemX + 14*dm.density));
		pmChris.topMargin =(int) (dm.heightPixels - (40*dm.density));
		pmChris.width = (int) (17 * dm.density);
		pmChris.height = (int) (15 * dm.density);
		ivGift.setLayoutParams(pmChris);
	}

	private AnimationDrawable ad;
	/**
	 * Places the figure near the gift. Its animation is set up in setInitState.
	 */
	private void genChrisman() {
		ivChrisman = (ImageView) findViewById(R.id.ivchrisman);
		ivChrisman.setBackgroundResource(R.drawable.man1);
		
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT); 
		params.leftMargin =(int) (dm.widthPixels - (posItemX -10*dm.density));
		params.topMargin =(int) (dm.heightPixels - (40*dm.density));
		ivChrisman.setLayoutParams(params);
	}
	/**
	 * The gift's layout params, shared by genGift, MSG_SUCCESS and setInitState. Each of them
	 * writes the size and then reapplies the params.
	 */
	private RelativeLayout.LayoutParams pmChris;
}
