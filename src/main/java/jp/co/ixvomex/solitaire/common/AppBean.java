package jp.co.ixvomex.solitaire.common;

import android.content.Context;

import jp.co.ixvomex.solitaire.R;
import jp.co.ixvomex.solitaire.manager.SoundEffectController;

/**
 * App-wide state: the sound effects, loaded from res/raw under their keys.
 */
public class AppBean {
	private static final String[] SOUND_KEYS = {"se_put_s", "se_put_l", "se_stockopen", "se_ok_s", "se_clear", "se_over",
			"se_undo", "se_hint", "se_cancel", "se_move"};
	private static final int[] SOUND_IDS = {R.raw.se_put_s, R.raw.se_put_l, R.raw.se_stockopen, R.raw.se_ok_s, R.raw.se_clear,
			R.raw.se_over, R.raw.se_undo, R.raw.se_hint, R.raw.se_cancel, R.raw.se_move};
	private static SoundEffectController sounds;

	public static void init(Context context) {
		sounds = new SoundEffectController(context);
		for (int i = 0; i < SOUND_KEYS.length; i++) {
			sounds.loadSound(SOUND_KEYS[i], SOUND_IDS[i]);
		}
	}

	/** Plays the effect at the option volume. */
	public static void playSe(String key) {
		if (sounds != null) {
			sounds.playSound(key);
		}
	}

	/** Stops the effect playing last. */
	public static void resetSound() {
		if (sounds != null) {
			sounds.stopSound();
		}
	}
}
