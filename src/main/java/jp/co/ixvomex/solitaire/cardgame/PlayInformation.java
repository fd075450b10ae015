package jp.co.ixvomex.solitaire.cardgame;

import android.content.SharedPreferences;

import jp.co.ixvomex.solitaire.util.MyHelpers;

/**
 * Play records per game key, kept in the app's preferences as "plays,clears,time,bestMoves".
 */
public class PlayInformation {

	public static PlayInfoItem getInfo(String gameKey) {
		PlayInfoItem item = new PlayInfoItem();
		String[] values = MyHelpers.getPreferences().getString("playInfo_" + gameKey, "0,0,0,0").split(",");
		item.plays = Integer.parseInt(values[0]);
		item.clears = Integer.parseInt(values[1]);
		item.time = Integer.parseInt(values[2]);
		item.bestMoves = Integer.parseInt(values[3]);
		return item;
	}

	/** Keeps the seconds of the game in play. */
	public static void saveTime(String gameKey, int seconds) {
		PlayInfoItem item = getInfo(gameKey);
		item.time = seconds;
		save(gameKey, item);
	}

	/**
	 * Counts a finished or given-up game; a clear with fewer moves than before is the new best.
	 */
	public static void saveResult(String gameKey, int seconds, int points, boolean cleared, int moves) {
		PlayInfoItem item = getInfo(gameKey);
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

	private static void save(String gameKey, PlayInfoItem item) {
		SharedPreferences.Editor editor = MyHelpers.getPreferences().edit();
		editor.putString("playInfo_" + gameKey, item.plays + "," + item.clears + "," + item.time + "," + item.bestMoves);
		editor.commit();
	}

	/**
	 * One game's record: games played, games cleared, the seconds of the last game and the fewest moves
	 * of a clear (0 before the first).
	 */
	public static class PlayInfoItem {
		public int plays;
		public int clears;
		public int time;
		public int bestMoves;
	}
}
