/*
 * Scene picker. onCreate places four scene buttons with margins computed from the screen width,
 * height and density; buttons 0–2 send clicks to this activity. A click stores the scene number in
 * app.iCurScene, opens MenuActivity and finishes this activity, and Back returns to MainActivity.
 */
package cn.solrelin.game.cvz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

public class SceneActivity extends Activity implements OnClickListener{
	private DisplayMetrics dm;
	/**
	 * This static density is shared by all instances and reset on each onCreate.
	 */
	private static float fDensity;
	private int iKongXi;
	private CVZApp app;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 全屏设定
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		
		dm = getResources().getDisplayMetrics();
		// The gap between buttons is (2·width − 640dp) / 9 in integer math. For example, 800px at
		// density 1.5 gives (1600 − 960) / 9 = 71px.
		fDensity = dm.density;
		//按钮之间的间距
		iKongXi = (int) (dm.widthPixels * 2 - 640 * fDensity) / 9;
		setContentView(R.layout.scene);
		
		app = (CVZApp) getApplication();
		final ImageButton btnScene0 = (ImageButton) findViewById(R.id.btn_scene_0);
		final ImageButton btnScene1 = (ImageButton) findViewById(R.id.btn_scene_1);
		final ImageButton btnScene2 = (ImageButton) findViewById(R.id.btn_scene_2);
		final ImageButton btnScene3 = (ImageButton) findViewById(R.id.btn_scene_3);
		btnScene0.setOnClickListener(this);
		btnScene1.setOnClickListener(this);
		btnScene2.setOnClickListener(this);

		RelativeLayout.LayoutParams lp0 = (RelativeLayout.LayoutParams) btnScene0.getLayoutParams();
		// The first button sits half a gap from the left edge, 20dp above one third of the height.
		lp0.setMargins(iKongXi / 2, (int)((dm.heightPixels / 3 )- (20 * fDensity)), 0, 0);
		final RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) btnScene1.getLayoutParams();
		// Button k's left margin is (2k+1)/2 gaps plus the dp widths to its left. For example,
		// 71·3/2 = 106, plus 83·1.5, gives 230px.
		lp1.setMargins((int) (iKongXi * 3 / 2 + (83 * fDensity )),
				(int)((dm.heightPixels - (125 * fDensity)) / 2 - (70 * fDensity)), 0, 0);
		final RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) btnScene2.getLayoutParams();
		lp2.setMargins((int) (iKongXi * 5 / 2 + (168 * fDensity )),
				(int)((dm.heightPixels - (80 * fDensity)) / 2 - (20 * fDensity)), 0, 0);
		final RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams) btnScene3.getLayoutParams();
		lp3.setMargins((int) (iKongXi * 7 / 2 + (240 * fDensity) + ((10 * fDensity))),
				(int)(dm.heightPixels * 2 / 5 - (22 * fDensity)), 0, 0);
	}
	
	/**
	 * Back is consumed and returns to MainActivity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this,MainActivity.class);
			startActivity(intent);
			finish();
			return true;
		} 
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		// Each case stores its scene number 0–2 and then opens the level menu.
		switch (v.getId()) {
		case R.id.btn_scene_0:
			app.iCurScene=0;
			Intent intent = new Intent(this,MenuActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.btn_scene_1:
			app.iCurScene=1;
			intent = new Intent(this,MenuActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.btn_scene_2:
			app.iCurScene=2;
			intent = new Intent(this,MenuActivity.class);
			startActivity(intent);
			finish();
			break;
		}
	}
}
