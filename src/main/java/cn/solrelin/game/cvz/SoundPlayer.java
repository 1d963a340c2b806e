/*
 * Static sound helper. init must run first: it keeps the context, creates the looping background
 * MediaPlayer, loads five effects into a SoundPool, and restores the on/off flag from the "sound"
 * preferences. Playing effects and starting music both check that flag, while setMusicSt also
 * saves it.
 */
package cn.solrelin.game.cvz;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

//创建音乐池，按key-value的形式放入常用mp3的数据
public class SoundPlayer {
	/**
	 * Maps a raw resource id to the sample id that SoundPool.load returned.
	 */
	private static Map<Integer, Integer> soundMap;
	private static SoundPool soundPool;
	private static Context context;

	private static MediaPlayer musicGo; 			//bgm

	public static void init(Context cn) {
		context = cn;
		initMusic();
		initSound();
		SharedPreferences sharedpreferences = context.getSharedPreferences("sound", Context.MODE_PRIVATE);
		musicSt = sharedpreferences.getBoolean("sound", true);
	}

	private static void initSound() {
		// At most 12 streams play at the same time.
		soundPool = new SoundPool(12, AudioManager.STREAM_MUSIC, 100);
		soundMap = new HashMap<Integer, Integer>();
		soundMap.put(R.raw.eat, soundPool.load(context, R.raw.eat, 1));
		soundMap.put(R.raw.hit, soundPool.load(context, R.raw.hit, 1)); //击中僵尸
		soundMap.put(R.raw.over, soundPool.load(context, R.raw.over, 1));
		soundMap.put(R.raw.xing, soundPool.load(context, R.raw.xing, 1));
		soundMap.put(R.raw.item, soundPool.load(context, R.raw.item, 1));
	}
	
	private static void initMusic() {
		musicGo=MediaPlayer.create(context,R.raw.flow); //游戏背景音乐
		musicGo.setLooping(true); //设置循环播放
	}

	//播放声音的方法
	public static int playSound(int resid) {
		if (musicSt) {
			// Returns 0 when sound is off or the id was never loaded; otherwise returns the stream
			// id, which pauseSound accepts.
			Integer soundId = soundMap.get(resid);
			if (soundId != null) {
				//左右声道
				return soundPool.play(soundId, 1, 1, 1, 0, 1);
			}
		}
		return 0;
	}

	//暂停音效
	public static void pauseSound(int streamid){
		if(musicSt){
			Log.v("qq", "music is pause");
			soundPool.pause(streamid);
		}
	}
	
	public static void pauseMusicGo(){
		if(musicGo != null && musicGo.isPlaying()){
			musicGo.pause();
			// Rewinding after the pause makes the next start play from the beginning.
			musicGo.seekTo(0);
		}		
	}

	public static void startMusicGo(){
		// Only starting checks the flag; pauseMusicGo always pauses.
		if(musicSt && musicGo != null){
			musicGo.start();
		}		
	}

	//声音开关
	private static boolean musicSt = true;

	public static boolean isMusicSt() {
		return musicSt;
	}

	public static void setMusicSt(boolean music) {
		musicSt = music;
		// Needs the context set by init; commit writes the value synchronously.
		SharedPreferences sharedpreferences = context.getSharedPreferences("sound", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putBoolean("sound", music);
		editor.commit();
	}
}
