/*
 * Title screen with three buttons. Play opens scene selection and closes this screen. More opens a
 * web page in a viewer. Top leads to the ranking, going first through the rename dialog until it
 * has been shown once. A version check is also started when the screen is created.
 */
package cn.solrelin.game.cvz;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import cn.solrelin.checkversion.CheckVersion;

public class MainActivity extends Activity {
	private final static String URL = "http://games.example";
	private static final int PLAY = 0, MORE = 1, TOP = 2;
	Intent intent;
	Dialog moreDialog;
	ImageButton moreButton, playButton, topButton;
	SharedPreferences queryData;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow()
				.setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		playButton = (ImageButton) findViewById(R.id.play);
		moreButton = (ImageButton) findViewById(R.id.more);
		topButton = (ImageButton) findViewById(R.id.top);
		topButton.setOnClickListener(new OnButtonClickListener(TOP));
		playButton.setOnClickListener(new OnButtonClickListener(PLAY));
		moreButton.setOnClickListener(new OnButtonClickListener(MORE));

        CheckVersion cv = new CheckVersion(this);
        cv.Check();
		moreButton.setVisibility(View.VISIBLE);
	}

	/**
	 * One listener class serves all three buttons and picks its action from the constant given at
	 * construction.
	 */
	class OnButtonClickListener implements View.OnClickListener {
		int iButtonClass;
		public OnButtonClickListener(int iButtonClass) {
			this.iButtonClass = iButtonClass;
		}
		public void onClick(View v) {
			switch (iButtonClass) {
			case PLAY:
				intent = new Intent(MainActivity.this, SceneActivity.class);
				startActivity(intent);
				finish();
				break;
			case MORE:
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
				startActivity(intent);
				break;

			case TOP:
				CVZApp app = (CVZApp)getApplication();
				if (app.gShowTip) {
					// 显示改名
					app.alertDialog(MainActivity.this, CVZApp.CK_FLAG_NOTIP, null);
				} else {
					Intent intent = new Intent(MainActivity.this, RankingActivity.class);
					// The ranking is told the name did not change, since no rename took place on
					// this path.
					intent.putExtra(CVZApp.INTENT_CHANGE_NAME, false);
					startActivity(intent);
				}
				break;

			default:
				break;
			}
		}

	}


}
