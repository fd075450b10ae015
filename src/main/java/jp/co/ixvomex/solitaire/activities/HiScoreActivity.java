package jp.co.ixvomex.solitaire.activities;

import android.app.Activity;
import android.content.SharedPreferences;

import jp.co.ixvomex.solitaire.util.MyHelpers;

/**
 * High scores: the best time and the best points of each game, kept in the preferences.
 */
public class HiScoreActivity extends Activity {

	/**
	 * Takes in a finished game (seconds -1 when there is no time to count) and returns the best
	 * time as "mm:ss" and the best points, each null while there is none.
	 */
	public static String[] updateHiScore(String gameKey, int seconds, int points) {
		SharedPreferences prefs = MyHelpers.getPreferences();
		int bestTime = prefs.getInt("hiScoreTime_" + gameKey, -1);
		int bestPoints = prefs.getInt("hiScorePoints_" + gameKey, -1);
		if (seconds >= 0 && (bestTime < 0 || seconds < bestTime)) {
			bestTime = seconds;
		}
		bestPoints = Math.max(bestPoints, points);
		prefs.edit().putInt("hiScoreTime_" + gameKey, bestTime).putInt("hiScorePoints_" + gameKey, bestPoints).commit();
		return new String[] {bestTime < 0 ? null : String.format("%02d:%02d", bestTime / 60, bestTime % 60),
				bestPoints < 0 ? null : String.valueOf(bestPoints)};
	}
}
