package jp.co.ixvomex.solitaire.cardgame;

import android.content.SharedPreferences;

import jp.co.ixvomex.solitaire.util.MyHelpers;

/**
 * Play records per game key, kept in the app's preferences as "plays,clears,time,bestMoves".
 */
public class PlayInformation {

	public static PlayInformation$PlayInfoItem getInfo(String gameKey) {
		PlayInformation$PlayInfoItem item = new PlayInformation$PlayInfoItem();
		String[] values = MyHelpers.getPreferences().getString("playInfo_" + gameKey, "0,0,0,0").split(",");
		item.plays = Integer.parseInt(values[0]);
		item.clears = Integer.parseInt(values[1]);
		item.time = Integer.parseInt(values[2]);
		item.bestMoves = Integer.parseInt(values[3]);
		return item;
	}

	/** Keeps the seconds of the game in play. */
	public static void saveTime(String gameKey, int seconds) {
		PlayInformation$PlayInfoItem item = getInfo(gameKey);
		item.time = seconds;
		save(gameKey, item);
	}

	/**
	 * Counts a finished or given-up game; a clear with fewer moves than before is the new best.
	 */
	public static void saveResult(String gameKey, int seconds, int points, boolean cleared, int moves) {
		PlayInformation$PlayInfoItem item = getInfo(gameKey);
		item.plays++;
		item.time = seconds;
		if (cleared) {
			item.clears++;
			if (item.bestMoves == 0 || moves < item.bestMoves) {
				item.bestMoves = moves;
			}
		}
		save(gameKey, item);
	}

	private static void save(String gameKey, PlayInformation$PlayInfoItem item) {
		SharedPreferences.Editor editor = MyHelpers.getPreferences().edit();
		editor.putString("playInfo_" + gameKey, item.plays + "," + item.clears + "," + item.time + "," + item.bestMoves);
		editor.commit();
	}
}
