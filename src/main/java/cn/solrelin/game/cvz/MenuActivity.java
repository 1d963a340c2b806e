/*
 * Shows the level-select pages for the scene stored in app.iCurScene. onCreate reads the saved
 * page, the scene's level count and the cleared count from the app object, then initViews builds
 * one 4-column GridView per 16 levels inside the ScrollLayout, plus one indicator dot per page
 * whose view id is the page index. Tapping an unlocked level stores it in app.iCurLevel and opens
 * GameActivity, unless the scene is unpaid and the level is 5 or higher. In that case a
 * full-screen dialog leads to the pay dialog, and a successful payment posts MSG_BUY_SOMETHING to
 * mHandler, which marks the scene paid. Swiping swaps the dot images and saves the page; Back
 * returns to SceneActivity.
 */
package cn.solrelin.game.cvz;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.solrelin.android.pay.common.OnPayFinishListener;
import cn.solrelin.android.pay.mmbilling.EMMMPayDialog;

import java.util.ArrayList;
import java.util.HashMap;

//菜单类，活动类
public class MenuActivity extends Activity {
	private static final String TAG = "ScrollLayoutTest";
	private CVZApp app;
	private ScrollLayout mScrollLayout;
	private DisplayMetrics dm;
	private LinearLayout llMenuDian;
	private int iMaxLevel=0;			//当前所选场景的最大关卡
	private int iOkLevel=0;				//已通过的关卡数
	private int iCurPosition;       //  当前滚动的位置
    private int iPaddingLeft;      //  整个Menu的左边距
    private int iPaddingTop;       //  整个Menu的顶边距
    private Dialog dialog;
    private static final int MSG_BUY_SOMETHING = 1002;	
    private int iArrID=14001;			//计费IndexID
    private int iArrPrice=400;			//计费价格
    final static float APP_PAGE_SIZE=16.0f;		//每页的图标数  
    private String sPayCode="30000654000901";
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title feature must be requested before content is set, so these window calls come
		// ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu);
		app = (CVZApp) getApplication();
        RelativeLayout rlMenu = (RelativeLayout) findViewById(R.id.rlLevel);
        //获取当前场景的背景图片
        int imgID = getResources().getIdentifier("bg_level_" + app.iCurScene, "drawable", getPackageName());
        // The background drawable is looked up by name, so scene 2 uses bg_level_2.
        rlMenu.setBackgroundResource(imgID);
		llMenuDian = (LinearLayout) findViewById(R.id.menuDianLayout);
		dm = getApplicationContext().getResources().getDisplayMetrics();
        // Centers a 380dp-wide menu by splitting the leftover width. For example, a width of 800px
        // at density 1.5 gives (800 - 570) / 2 = 115px.
        iPaddingLeft = (int)((dm.widthPixels - (380 * dm.density)) / 2);
        // The same centering for a 240dp height: 480px at density 1.5 gives (480 - 360) / 2 =
        // 60px.
        iPaddingTop = (int)((dm.heightPixels - (240 * dm.density)) / 2);       
        mScrollLayout = (ScrollLayout) findViewById(R.id.ScrollLayoutTest);
        //滑动事件
        mScrollLayout.setOnItemSelectedListener(mItemSelected);      
        iCurPosition = app.getPageLevel();		//最后到达的Page编号
        iMaxLevel = app.getMaxLevel(app.iCurScene);		//当前场景的关卡总数
        iOkLevel = app.getOkLevel();					//已完成的关卡数目
		// This must run before the next line, because initViews creates the dots; the saved page
		// index must be below the page count or findViewById finds no dot.
		initViews();					//初始化各页的关卡图标和页面指示点
		((ImageView) findViewById(iCurPosition)).setImageResource(R.drawable.dot2);
        mScrollLayout.setCurScreen(iCurPosition);
	}
	
	//初始化滚动到的时候样式，包括设置onItemClick的事件
	public void initViews() {
        ArrayList<HashMap<String, Object>> arrlMenu = new ArrayList<HashMap<String, Object>>(); 
		// Levels are numbered from 1 to iMaxLevel; a maximum of zero builds an empty list and no
		// pages.
		for (int i = 1; i < iMaxLevel+1; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();	
			// Unlocked means every cleared level plus the next one. For example, iOkLevel 3 shows
			// levels 1–4 numbered and leaves levels 5 and up locked.
			if(i<=iOkLevel+1){
				int iScore = app.getScore(app.iCurScene,i);		//取得当前场景中该关卡的分数
				// Score bands: 0 or below gives menu0, 1–1749 gives menu1, 1750–3499 gives menu2,
				// and 3500 or more gives menu3; a score of 2000 picks menu2.
				if(iScore>0 && iScore<1750){
					map.put("ivMenuItem", R.drawable.menu1);		
				}else if(iScore>=1750 && iScore<3500){
					map.put("ivMenuItem", R.drawable.menu2);
				}else if(iScore>=3500){
					map.put("ivMenuItem", R.drawable.menu3);			
				}else{
					map.put("ivMenuItem", R.drawable.menu0);
				}		
				map.put("tvMenuItem", String.valueOf(i));
			}else{
				map.put("ivMenuItem", R.drawable.menu4);
				// An empty label marks a locked level; the click listener uses it to ignore taps.
				map.put("tvMenuItem", "");				
			}					
			arrlMenu.add(map);
		}    
		// APP_PAGE_SIZE is a float, so the division is not truncated: 17 levels gives 1.0625,
		// rounded up to 2 pages, while 16 levels gives 1 page.
		int iPageCount = (int) Math.ceil(arrlMenu.size()/APP_PAGE_SIZE);
		Log.e(TAG, "size:"+arrlMenu.size()+" page:"+iPageCount);
		for (int i = 0; i < iPageCount; i++) {                          
			//每一页创建一个GridView
			GridView appPage = new GridView(this);
			appPage.setSelector(new ColorDrawable(Color.TRANSPARENT));
			//填充数据
			appPage.setAdapter(new MenuAdapter(this,arrlMenu,i));
			//设置列数
			appPage.setNumColumns(4);
			// The right padding is 60dp less than the left, and 8dp moves from the bottom padding
			// to the top, so the total vertical padding is unchanged.
			appPage.setPadding(iPaddingLeft, iPaddingTop+(int)(8 * dm.density), iPaddingLeft-(int)(60 * dm.density), iPaddingTop-(int)(8 * dm.density));
			appPage.setOnItemClickListener(listener);
			// Only scene 0 gets the gvbg grid background.
			if(app.iCurScene==0){
				appPage.setBackgroundResource(R.drawable.gvbg);
			}
			mScrollLayout.addView(appPage);  
			//每页添加一个指示点
			ImageView ivDian = new ImageView(this);
			ivDian.setImageResource(R.drawable.dot1);               
			// The page index becomes the view id; onCreate and mItemSelected find the dots by this
			// id.
			ivDian.setId(i);
			ivDian.setPadding(0, 0, 20, 10);
			llMenuDian.addView(ivDian);	
		}       
	}
	
	//菜单点击事件的触发处理
	public AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {			
			// Each grid item is expected to be a RelativeLayout with the icon at child 0 and the
			// level label at child 1.
			RelativeLayout rLayout=(RelativeLayout)view;	
			ImageView iv=(ImageView)rLayout.getChildAt(0);
			ScaleAnimation sa=new ScaleAnimation(0,1.4f,0,1.4f,
					TranslateAnimation.RELATIVE_TO_SELF,0.5f,
					TranslateAnimation.RELATIVE_TO_SELF,0.5f);
			iv.startAnimation(sa);
			TextView rText=(TextView)rLayout.getChildAt(1);
			// Locked levels only play the pop animation; a label that is not a number would make
			// parseInt throw.
			if(!"".equals(rText.getText())){
				int iText=Integer.parseInt(String.valueOf(rText.getText()));	
				Intent intent = new Intent(MenuActivity.this, GameActivity.class);
				app.iCurLevel = iText;
				// Paid scenes open any unlocked level, and unpaid scenes open only levels 1–4. For
				// example, level 5 in an unpaid scene shows the purchase dialog.
				if(app.getIsPaid(app.iCurScene) == true)
				{
					startActivity(intent);
					finish();
				}
				else if((app.getIsPaid(app.iCurScene) == false) && (iText < 5)){
					startActivity(intent);
					finish();
				}else{
					fullScreenDialog();
				}		
			}	
		}		
	};
	
	//计费方式
	private void showTipDialog(int iArrID,int iArrPrice){
		// The pay dialog opens only when there is an active network that reports itself available;
		// otherwise a toast is shown.
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if(info!=null && info.isAvailable()){
			EMMMPayDialog totalDialog=new EMMMPayDialog(this, iArrID, iArrPrice, R.drawable.buycarscene, "", sPayCode, new OnPayFinishListener() {
				
				@Override
				public void onPayFinish(int state) {
					System.out.println("i am onPayFinish method");
					//1和4为支付成功，2为取消，3为错误，0为失败
					if(state == 1 || state == 4){
						System.out.println("i am PAY_STATE_SUCCESS");
			
						// Success is passed through mHandler, which was created on the activity's
						// main thread, so setIsPaid runs on that thread and not in the pay
						// callback.
						Message msg = mHandler.obtainMessage();
						msg.what = MSG_BUY_SOMETHING;
						mHandler.sendMessage(msg);
					}else if(state == 2){
						System.out.println("i am PAY_STATE_CANCEL");
					}else if(state == 3){
						System.out.println("i am PAY_STATE_ERROR");
					}else if(state == 0){
						System.out.println("i am PAY_STATE_FAILED");
					}
				}
			});
			// These RelativeLayout params take effect only if tvMessage's parent is a
			// RelativeLayout.
			totalDialog.tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			totalDialog.tvMessage.setLayoutParams(params);
			totalDialog.show();
		}else{
			String sNetworkError=getResources().getString(R.string.networkerror_scene);
			Toast.makeText(this, sNetworkError, Toast.LENGTH_LONG).show();
			System.out.println("network is shit");
		}
	}
	
	//计费成功后标记当前场景已付费
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_BUY_SOMETHING:
					// Only the flag is set and the open page is not rebuilt; the next tap rechecks
					// getIsPaid, so it succeeds.
					app.setIsPaid(true, app.iCurScene);
				
					break;
			}
		}
	};
	
	private void fullScreenDialog() {
		int screenWidth= getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight= getWindowManager().getDefaultDisplay().getHeight();
		// The dialog is kept in a field so that mClick can cancel it; the next line sizes its
		// window to the full display.
		dialog = new Dialog(this,R.style.dialog);
		dialog.setContentView(R.layout.fullscreendialog);
		dialog.getWindow().setLayout(screenWidth, screenHeight);		
	    Button btn = (Button) dialog.findViewById(R.id.btn_fullscreen_ok); 
	    btn.setOnClickListener(mClick);
		dialog.show();
	}

	View.OnClickListener mClick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// The OK button closes the notice and then opens the pay dialog with the fixed billing
			// index and price fields.
			if(v.getId()==R.id.btn_fullscreen_ok){
				dialog.cancel();
				showTipDialog(iArrID,iArrPrice);
			}
		}};

	private OnItemSelectedListener mItemSelected = new OnItemSelectedListener(){	 
		public void onItemSelected(int position) {
			Log.v("onItemSelected", position+"");	
			// Selecting the current page again is ignored. The old dot is reset before
			// iCurPosition is overwritten, because afterwards its id is no longer known.
			if(iCurPosition!=position){
				app.setPageLevel(position);
				((ImageView) findViewById(iCurPosition)).setImageResource(R.drawable.dot1);
	            iCurPosition = position;
				((ImageView) findViewById(iCurPosition)).setImageResource(R.drawable.dot2);
			}  
		}		
	};
	
	protected void onPause() {
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
	}

	/**
	 * Back is consumed: it opens SceneActivity and finishes this menu.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, SceneActivity.class);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
