/*
 * Plays sound effects from one SoundPool, keyed by caller-chosen strings. loadSound registers a
 * resource under a key, and playSound starts it at a scaled volume. stopSound halts only the
 * stream that playSound last started, and a key that was never loaded plays nothing.
 */
package jp.co.ixvomex.solitaire.manager;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.Date;
import java.util.HashMap;

import jp.co.ixvomex.solitaire.common.GameOptions;
import jp.co.ixvomex.solitaire.util.MyHelpers;

public class SoundEffectController {




	public SoundEffectController(Context context) {
		this.context = context;
		this.soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		this.soundIds = new HashMap<String, Integer>();
	}

	/**
	 * サウンドを読み込む
	 */
	public final int loadSound(String key, int resid) {
		
		// Reloading an existing key unloads its previous sample first, so each key holds one
		// loaded sound.
		Integer oldSoundId = this.soundIds.get(key);
		if (oldSoundId != null) {
			this.soundPool.unload(oldSoundId);
		}
		int soundId = this.soundPool.load(this.context, resid, 1);
		this.soundIds.put(key, soundId);
		return soundId;
	}

	/**
	 * サウンドを再生し、再生時刻を記録する
	 */
	public final void playSound(String key) {
		Integer soundId = this.soundIds.get(key);
		if (soundId != null) {
			this.lastPlayTime = new java.util.Date();
			// Volume is the helper's rate times soundVolume taken as a percentage: a rate of 1.0
			// with soundVolume 50 gives 0.5 on both channels.
			float volume = MyHelpers.getVolumeRate() * GameOptions.getInstance().soundVolume / 100.0f;
			this.streamId = this.soundPool.play(soundId, volume, volume, 1, 0, 1.0f);
		}
	}

	/**
	 * サウンドを停止
	 */
	public final void stopSound() {
		this.soundPool.stop(this.streamId);
	}

	/** 読み込み済みのサウンドIDマップ（サウンドID, SoundPoolのサウンドID）*/
	private HashMap<String, Integer> soundIds;
	/** SoundPool*/
	private SoundPool soundPool;
	/** コンテキストクラス*/
	private Context context;
	/** 最後にサウンドを再生した時刻*/
	private Date lastPlayTime;
	/** サウンドの再生ストリームＩＤ**/
	private int streamId;
}
