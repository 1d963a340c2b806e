/*
 * Represents one board cell that holds a pipe image and, sometimes, an animated zombie. A type
 * code is a shape digit followed by an orientation digit, and orientation n means (n-1)·90°. The
 * single-digit codes 2, 3 and 5, and any code no case matches, pick a random orientation; 4
 * becomes 41. The image is pipe_<scene>_<shape>1, and the angle is applied as a held
 * RotateAnimation. rotate() moves to the next orientation, and goHere() counts a zombie and swaps
 * it for a blood image after a 300ms animation.
 */
package cn.solrelin.game.cvz;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

//道路对象，可以理解为“格子”
public class Pipe extends RelativeLayout {
	/**
	 * Stays null unless the constructor placed a zombie; goHere uses this as its test.
	 */
	public ImageView ivJiangshi = null;
	/**
	 * iType holds the normalized two-digit code after construction; iDreg holds its angle, which
	 * is 0, 90, 180 or 270.
	 */
	public int iType, iDreg = 0;
	private GameActivity gameActivity;
	private CVZApp app;
	public ImageView ivRoot;
	private int idJiangshi;
	public Pipe(Context context, String sType) {
		super(context);
		gameActivity = (GameActivity) context;
		app = (CVZApp) gameActivity.getApplication();
		// The minimum size is GameActivity's dp item size scaled by density.
		setMinimumWidth((int) (GameActivity.ITEM_W * gameActivity.dm.density));
		setMinimumHeight((int) (GameActivity.ITEM_H * gameActivity.dm.density));
		// sType must be an integer string, or parseInt throws NumberFormatException.
		iType = Integer.parseInt(sType);							//获取格子类型
		double d = Math.random();									//随机数为概率
		// Holds the orientation-1 code of the shape, which selects the image; the rotation is
		// applied separately.
		int idImageView = 11;
		switch (iType) {
		// For example, code 23 uses image 21 turned 180°.
		case 11:
			idImageView = 11;
			break;
		// Shape 1 has only two orientations, 11 and 12.
		case 12:
			idImageView = 11;
			iDreg = 90;
			break;
		case 21:
			idImageView = 21;
			break;
		case 22:
			idImageView = 21;
			iDreg = 90;
			break;
		case 23:
			idImageView = 21;
			iDreg = 180;
			break;
		case 24:
			idImageView = 21;
			iDreg = 270;
			break;
		case 31:
			idImageView = 31;
			break;
		case 32:
			idImageView = 31;
			iDreg = 90;
			break;
		case 33:
			idImageView = 31;
			iDreg = 180;
			break;
		case 34:
			idImageView = 31;
			iDreg = 270;
			break;
		case 41:
			// Shape 4 has a single orientation; rotate() has no case for 41, so it never turns.
			iType = 41;
			idImageView = 41;
			break;
		case 51:
			idImageView = 51;
			break;
		case 52:
			idImageView = 51;
			iDreg = 90;
			break;
		case 53:
			idImageView = 51;
			iDreg = 180;
			break;
		case 54:
			idImageView = 51;
			iDreg = 270;
			break;
		// d in [0,1) is split into quarters, so d = 0.6 gives code 23 at 180°.
		case 2:
			idImageView = 21;
			if (d < 0.25) {
				iType = 21;
			} else if (d < 0.5) {
				iType = 22;
				iDreg = 90;
			} else if (d < 0.75) {
				iType = 23;
				iDreg = 180;
			} else {
				iType = 24;
				iDreg = 270;
			}
			break;
		case 3:
			idImageView = 31;
			if (d < 0.25) {
				iType = 31;
			} else if (d < 0.5) {
				iType = 32;
				iDreg = 90;
			} else if (d < 0.75) {
				iType = 33;
				iDreg = 180;
			} else {
				iType = 34;
				iDreg = 270;
			}
			break;
		case 4:
			idImageView = 41;
			iType = 41;
			break;
		case 5:
			idImageView = 51;
			if (d < 0.25) {
				iType = 51;
			} else if (d < 0.5) {
				iType = 52;
				iDreg = 90;
			} else if (d < 0.75) {
				iType = 53;
				iDreg = 180;
			} else {
				iType = 54;
				iDreg = 270;
			}
			break;
		// Covers every unmatched code, including 1 and unknown two-digit codes such as 99: each
		// becomes 11 or 12 with equal chance.
		default:
			idImageView = 11;
			if (d < 0.5) {
				iType = 11;
			} else {
				iType = 12;
				iDreg = 90;
			}
			break;
		}
		ivRoot = new ImageView(context);
		//设置不同场景下“格子的图片”
		ivRoot.setImageResource(gameActivity.getResources()
				.getIdentifier("pipe_" + app.iCurScene + "_" + idImageView,
						"drawable", gameActivity.getPackageName()));
		addView(ivRoot);
		//格子类型小于50时，随机放置僵尸
		if (iType < 50) {
			// Only codes below 50 can carry a zombie, so shape 5 never does; 7% of eligible cells
			// get one.
			double d2 = Math.random();
			// The split is d2 < 0.01 for type 3 (1%), 0.01–0.03 for type 2 (2%), and 0.03–0.07 for
			// type 1 (4%).
			if (d2 < 0.07) {
				ivJiangshi = new ImageView(context);
				if (d2 < 0.01) {
					idJiangshi = 3;
				} else if (d2 < 0.03) {
					idJiangshi = 2;
				} else {
					idJiangshi = 1;
				}
				ivJiangshi.setImageResource(gameActivity.getResources()
						.getIdentifier("jiangshi_" + app.iCurScene + "_"
								+ idJiangshi, "drawable",
								gameActivity.getPackageName()));
				addView(ivJiangshi);
				// The zombie drawable must be an AnimationDrawable, or this cast throws
				// ClassCastException.
				AnimationDrawable animDrawableJiangshi = (AnimationDrawable) ivJiangshi
						.getDrawable();
				animDrawableJiangshi.start();
			}
		}
		// The start and end angles are equal, and with fillAfter the cell simply stays turned to
		// iDreg.
		RotateAnimation ra = new RotateAnimation(iDreg, iDreg,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		ra.setFillAfter(true);
		// In scene 0 the whole cell turns, zombie included; in other scenes only the pipe image
		// turns.
		if (app.iCurScene == 0)
			startAnimation(ra);
		else
			ivRoot.startAnimation(ra);
	}

	//图片旋转
	public void rotate() {
		// Cycles each shape through its orientations (1→2→3→4→1, and 11↔12 for shape 1); codes
		// with no case keep their angle but have it reapplied.
		switch (iType) {
		case 11:
			iType = 12;
			iDreg = 90;
			break;
		case 12:
			iType = 11;
			iDreg = 0;
			break;
		case 21:
			iType = 22;
			iDreg = 90;
			break;
		case 22:
			iType = 23;
			iDreg = 180;
			break;
		case 23:
			iType = 24;
			iDreg = 270;
			break;
		case 24:
			iType = 21;
			iDreg = 0;
			break;
		case 31:
			iType = 32;
			iDreg = 90;
			break;
		case 32:
			iType = 33;
			iDreg = 180;
			break;
		case 33:
			iType = 34;
			iDreg = 270;
			break;
		case 34:
			iType = 31;
			iDreg = 0;
			break;
		case 51:
			iType = 52;
			iDreg = 90;
			break;
		case 52:
			iType = 53;
			iDreg = 180;
			break;
		case 53:
			iType = 54;
			iDreg = 270;
			break;
		case 54:
			iType = 51;
			iDreg = 0;
			break;
		}
		RotateAnimation ra = new RotateAnimation(iDreg, iDreg,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		ra.setFillAfter(true);
		if (app.iCurScene == 0)
			startAnimation(ra);
		else
			ivRoot.startAnimation(ra);
	}

	//经过此格子
	public void goHere() {
		//格子上有僵尸时，计分并换成血迹图片
		if (ivJiangshi != null) {
			// The score rises at once; ivJiangshi is not reset, so each call on a zombie cell adds
			// one.
			gameActivity.iJsScore++;
			RotateAnimation ra = new RotateAnimation(iDreg, iDreg,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			//图片保持状态，即一直停在某个位置
			ra.setFillAfter(true);
			// The hit sound and blood image wait until this 300ms animation ends.
			ra.setDuration(300);
			ra.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {					
				}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationEnd(Animation animation) {
					SoundPlayer.playSound(R.raw.hit);
					ivJiangshi.clearAnimation();
					// The blood image uses a fixed 1 and the zombie type, so type 2 gives xue_1_2
					// in every scene.
					ivJiangshi.setImageResource(gameActivity.getResources()
							.getIdentifier("xue_1_" + idJiangshi,
											"drawable",gameActivity.getPackageName()));
				}
			});
			// Uses the same scene split as the constructor for which view turns.
			if (app.iCurScene == 0)
				startAnimation(ra);
			else
				ivRoot.startAnimation(ra);
		}
	}
}
