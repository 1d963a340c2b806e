/*
 * Keeps the game's global state and its persisted settings, and builds the dialog for renaming the
 * player. onCreate loads the player name, device id and flags from the "cvz.scr" preferences. On
 * the first run it derives a device id and a default name. Screens then read and write the public
 * fields and call the save/get helpers. Best scores live in a separate "score" preferences file,
 * keyed by scene and level, and getOkLevel scans that file. The rename dialog stores its caller's
 * context and flag in fields that its click listener reads later.
 */
package cn.solrelin.game.cvz;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CVZApp extends Application {
	
	public static final String INTENT_CHANGE_NAME = "changename";	// 是否改名的 Intent 参数
	public static final String KEY_PAGE_SCENE = "page_scene";
	public static final String KEY_PAGE_LEVEL_FORMAT = "page_level_format";
	/**
	 * Passed to alertDialog: with CK_FLAG_NOTIP, confirming the dialog opens RankingActivity. With
	 * CK_FLAG_SHOWTIP it only saves the name.
	 */
	public static final int CK_FLAG_NOTIP = 1;	// 确认后进入排行榜
	public static final int CK_FLAG_SHOWTIP = 0;
	public String gGameName;
	public String gPhoneID;
	public int iCurScene; // 当前场景
	public int iCurLevel; // 当前关卡
	public boolean gShowTip;
	public boolean gNeedSubmit;
	private int iCkFlag = CK_FLAG_SHOWTIP;
	private Context context;	// 上下文
	private Dialog dialog;	// 改名对话框
	private EditText etName;
	private SharedPreferences pref, spQueryData;
	private SharedPreferences.Editor edit, editScore;
	/**
	 * Keys and file name for the main preferences. IS_PAID and KEY_PAGE_LEVEL_FORMAT get a scene
	 * number appended, so each scene has its own entry.
	 */
	private final String PREFER_FILE = "cvz.scr", GAME_NAME = "name", GAME_SHOW_TIP = "tip", GAME_NEED_SUBMIT = "submit", PHONE_ID = "phoneid", IS_PAID="ispaid", GAME_HELP = "gamehelp",GAME_TIME = "gametime";
	
	public void onCreate() {
		super.onCreate();
		pref = getApplicationContext().getSharedPreferences(PREFER_FILE,
				Context.MODE_PRIVATE);
		edit = pref.edit();
		spQueryData = getSharedPreferences("score", MODE_PRIVATE);
		editScore = spQueryData.edit();
		gGameName = pref.getString(GAME_NAME, getString(R.string.gamename));
		// "phoneid" is a marker meaning no id has been stored yet. The block below replaces it
		// once and persists the result.
		gPhoneID = pref.getString(PHONE_ID, "phoneid");
		gShowTip = pref.getBoolean(GAME_SHOW_TIP, true);
		gNeedSubmit = pref.getBoolean(GAME_NEED_SUBMIT, true);
		
		if (gPhoneID.equals("phoneid")) {
			TelephonyManager tm = (TelephonyManager) getBaseContext()
					.getSystemService(Context.TELEPHONY_SERVICE);

			final String tmDevice, tmSerial, androidId;
			// Concatenating with "" turns a null result into the text "null", so hashCode below
			// never sees null.
			tmDevice = "" + tm.getDeviceId();
			tmSerial = "" + tm.getSimSerialNumber();
			androidId = ""
					+ Settings.Secure.getString(
							getContentResolver(),
							Settings.Secure.ANDROID_ID);
 
			// The most significant 64 bits come from the Android id's hash, sign-extended. The
			// least significant 64 bits hold the device-id hash in the upper half and the SIM
			// serial hash in the lower half; the mask stops sign extension from overwriting the
			// upper half.
			UUID deviceUuid = new UUID(androidId.hashCode(),
					((long) tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
			gPhoneID = deviceUuid.toString();
			// 构建并保存默认用户名
			gGameName = getString(R.string.gamename) + tmDevice;
			edit.putString(PHONE_ID, gPhoneID);
			edit.putString(GAME_NAME, gGameName);
			edit.commit();
		}
		SoundPlayer.init(this);
	}

	public void saveName() {
		edit.putString(GAME_NAME, gGameName);
		edit.commit();
	}

	public void saveShowTip() {
		edit.putBoolean(GAME_SHOW_TIP, gShowTip);
		edit.commit();
	}
	public void saveNeedSubmit() {
		edit.putBoolean(GAME_NEED_SUBMIT, gNeedSubmit);
		edit.commit();
	}
	
	/**
	 * Each call builds a new dialog and overwrites the stored context and flag. Because gShowTip
	 * is cleared as soon as the dialog opens, MainActivity shows it only until the first time it
	 * appears.
	 */
	public void alertDialog(Context context, int iCkFlag, Handler handler) {
		this.iCkFlag = iCkFlag;
		this.context = context;
		dialog = new Dialog(context, R.style.dialogRename);
		dialog.setContentView(R.layout.dialog_rename);
        etName = (EditText) dialog.findViewById(R.id.dlg_et_name);
        etName.setText(gGameName);
        if (gShowTip == true) {
        	// 提示只显示一次
        	gShowTip = false;
        	saveShowTip();
        }
        Button btn = (Button) dialog.findViewById(R.id.btnPositive);
        btn.setTag(0);
        btn.setOnClickListener(mClick);
        btn = (Button) dialog.findViewById(R.id.btnNegative);
        btn.setTag(1);
        btn.setOnClickListener(mClick);
        dialog.show();
	}
	
	/**
	 * 取得前一个界面
	 */
	public int getPageScene() {
		return pref.getInt(KEY_PAGE_SCENE, 0);
	}
	
	public int getPageLevel() {
		// The key depends on iCurScene, so the scene must be set before calling this; setPageLevel
		// uses the same key.
		return pref.getInt(KEY_PAGE_LEVEL_FORMAT + iCurScene, 0);
	}
	
	/**
	 * 设置前一个界面
	 * @param iScene
	 */
	public void setPageScene(int iScene) {
		edit.putInt(KEY_PAGE_SCENE, iScene);
		edit.commit();
	}
	
	public void setIsPaid(boolean bPaid, int iScene) {
		edit.putBoolean(IS_PAID + iScene, bPaid);
		edit.commit();
	}
	
	public boolean getIsPaid(int iScene) {
		boolean bIsPaid = pref.getBoolean(IS_PAID + iScene, false);
		return bIsPaid;
	}
	
	/**
	 * 设置当前场景的前一个关卡页
	 * @param iLevel
	 */
	public void setPageLevel(int iLevel) {
		edit.putInt(KEY_PAGE_LEVEL_FORMAT+iCurScene, iLevel);
		edit.commit();
	}
	
	public void saveGameHelp(int iValue) {
		edit.putInt(GAME_HELP, iValue);
		edit.commit();
	}
	
	public int getGameHelp() {
		return pref.getInt(GAME_HELP, 5);
	}
	
	public void saveGameTime(int iValue) {
		edit.putInt(GAME_TIME, iValue);
		edit.commit();
	}
	
	public int getGameTime() {
		return pref.getInt(GAME_TIME, 5);
	}
	
	private View.OnClickListener mClick = new View.OnClickListener() {
		
		public void onClick(View v) {
			// Tag 0 is set on the positive button and tag 1 on the negative one in alertDialog.
			int iTag = (Integer) v.getTag();
			if (iTag == 0) {	// 确定
				String sNewName = etName.getText().toString();
				boolean bChangeName = false;
				if (!sNewName.equals(gGameName)) {
					bChangeName = true;
					gGameName = sNewName;
					saveName();
				}
				
				if (iCkFlag == CK_FLAG_NOTIP) {
					Intent intent = new Intent(context, RankingActivity.class);
					intent.putExtra(INTENT_CHANGE_NAME, bChangeName);
					context.startActivity(intent);
				}
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				
			} else if (iTag == 1) {	// 取消
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		}
	};
	
	/**
	 * Uses iCurScene and iCurLevel, which must be set first. Scene 0 keys are the bare level
	 * number; scene 1 uses "scene_1_<level>"; any other scene uses "scene_2_<level>". A score is
	 * stored when it beats the old one, or when no score exists yet (old value 0). For example,
	 * old 1200 and new 1500 writes 1500 and marks gNeedSubmit so the score is submitted again.
	 */
	public void saveScore(int iScore) {
		int iOldScore;
		if (iCurScene == 0) {
			iOldScore = spQueryData.getInt(String.valueOf(iCurLevel), 0);			
		} else if (iCurScene == 1) {
			iOldScore = spQueryData.getInt("scene_1_"+String.valueOf(iCurLevel), 0);
		} else {
			iOldScore = spQueryData.getInt("scene_2_"+String.valueOf(iCurLevel), 0);
		}
		if (iScore > iOldScore || iOldScore == 0) {
			if (iCurScene == 0) {
				editScore.putInt(String.valueOf(iCurLevel), iScore);	
			} else if (iCurScene == 1) {
				editScore.putInt("scene_1_"+String.valueOf(iCurLevel), iScore);
			} else {
				editScore.putInt("scene_2_"+String.valueOf(iCurLevel), iScore);
			}
			editScore.commit();
			gNeedSubmit = true;
			saveNeedSubmit();
		}
		editScore.commit();
	}
	
	public int getScore(int iScene, int iLevel) {
		int iRet = 0;
		if (iScene == 0) {
			iRet = spQueryData.getInt(String.valueOf(iLevel), 0);
		} else if (iScene == 1){
			iRet = spQueryData.getInt("scene_1_"+String.valueOf(iLevel), 0);
		} else {
			iRet = spQueryData.getInt("scene_2_"+String.valueOf(iLevel), 0);
		}
		return iRet;
	}
	
	/**
	 * Returns the highest level number that has a stored score in the current scene, or 0 if there
	 * is none. Stripping the first 8 characters turns "scene_1_12" into "12". Scene 0 keys are
	 * already bare numbers.
	 */
	public int getOkLevel() {
		int iRet = 0;
		Map<String, ?> allScores = spQueryData.getAll();
		Set<String> keySet = allScores.keySet();
		for (String key : keySet) {
			if (key != null) {
				if ((iCurScene == 1 && key.startsWith("scene_1_"))
						|| (iCurScene == 0 && !key.startsWith("scene_1_") && !key.startsWith("scene_2_"))
						|| (iCurScene == 2 && key.startsWith("scene_2_"))) {
					if (key.length() >= 8) {
						key = key.substring(8);
					}
					if (Integer.parseInt(key) > iRet) {
						iRet = Integer.parseInt(key);
					}
				}
			}
		}
		return iRet;
	}
	
	/**
	 * Counts consecutive string resources level_<scene>_1, level_<scene>_2, and so on, stopping at
	 * the first missing one. If level_1_1 to level_1_30 exist, it returns 30.
	 */
	public int getMaxLevel(int iScene) {
		int result = 0;
		while (getResources().getIdentifier("level_" + iScene + "_"
				+ (result + 1), "string", getPackageName()) != 0) {
			result++;
		}
		return result;
	}
}
