/*
 * An ImageView that drives along the connected pipe path as one chained animation per segment. The
 * constructor picks a car image for the current scene and places the car one cell above pipe 0.
 * Each call to go() animates from where the last segment ended to the next pipe in
 * GameActivity.arrConnPipes, turning to that entry's rotation. It then posts MSG_CAR_GO, or after
 * the last segment MSG_SUCCESS, to the activity's handler.
 */
package cn.solrelin.game.cvz;

import android.content.Context;
import android.graphics.Point;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

/**
 * The creating context must be a GameActivity, because the constructor casts it.
 */
public class Car extends ImageView{
	private CVZApp app;
	private GameActivity gameActivity;
	/**
	 * Position in arrConnPipes of the segment the next go() will play.
	 */
	private int iIndex = 0;
	private int iToRo = 0, iFromRo = 0;
	private int iFromX = 0, iFromY = 0, iToX = 0, iToY = 0;
	
	public Car(Context context) {
		super(context);
		gameActivity = (GameActivity)context;
		app = (CVZApp)gameActivity.getApplication();
		// 按场景取得车辆图片
		setImageResource(gameActivity.getResources().getIdentifier("car_"+app.iCurScene , "drawable", gameActivity.getPackageName()));
		Point point = gameActivity.getPointWithIndex(0);
		iFromX = point.x;
		// The car starts one cell above pipe 0.
		iFromY = (int)(point.y-GameActivity.ITEM_H*gameActivity.dm.density);
	}
	
	public void go() {
		int iTime = 300;
		// Each entry holds the pipe index in item[0] and the car's target rotation in degrees in
		// item[1].
		int[] item = gameActivity.arrConnPipes.get(iIndex);
		gameActivity.arrPipes[item[0]].goHere();
		iToRo = item[1];
		Point point = gameActivity.getPointWithIndex(item[0]);
		iToX = point.x;
		iToY = point.y;
		
		this.setPadding(0, 0, 0, 0);
		TranslateAnimation ta = new TranslateAnimation(iFromX, iToX, iFromY, iToY);
		RotateAnimation ra = new RotateAnimation(iFromRo, iToRo, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		AnimationSet as = new AnimationSet(true);
		// A segment that turns takes 400ms instead of 300ms.
		if (iFromRo != iToRo) {
			iTime = 400;
		}
		
		// After the final segment the car drives down to 51dp above the screen bottom in twice the
		// segment time, then MSG_SUCCESS is sent.
		if (iIndex == gameActivity.arrConnPipes.size()-1) {
			// 最后一段管道走完后，车子继续向下开出
			final int iSuccessTime = iTime * 2;
			
			as.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation animation) {
					TranslateAnimation ta = new TranslateAnimation(iToX, iToX, iToY, gameActivity.dm.heightPixels-51*gameActivity.dm.density);
					ta.setFillAfter(true);
					ta.setDuration(iSuccessTime);
					ta.setInterpolator(new LinearInterpolator());
					startAnimation(ta);
					gameActivity.mHandler.sendEmptyMessageDelayed(GameActivity.MSG_SUCCESS, iSuccessTime);
				}
				public void onAnimationRepeat(Animation animation) {
					
				}
				public void onAnimationStart(Animation animation) {
				}
			});
		} else {
			// MSG_CAR_GO is sent 10ms before this segment's animation ends.
			gameActivity.mHandler.sendEmptyMessageDelayed(GameActivity.MSG_CAR_GO, iTime-10);
		}
		
		as.addAnimation(ra);
		as.addAnimation(ta);
		as.setInterpolator(new LinearInterpolator());
		as.setDuration(iTime);
		as.setFillAfter(true);
		startAnimation(as);
		
		iIndex++;
		// The end state becomes the start of the next segment, so consecutive animations join
		// without a jump.
		iFromRo = iToRo;
		iFromX = iToX;
		iFromY = iToY;
	}
}
