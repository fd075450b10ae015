package jp.co.ixvomex.solitaire.common;

import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.ArrayList;

import jp.co.ixvomex.solitaire.util.MyHelpers;
import jp.co.ixvomex.solitaire.util.MyListItem;

/**
 * The options, one instance, read from the preferences under their field names (the settings
 * screen writes them), and the table of the games Games.create builds.
 */
public class GameOptions {
	private static GameOptions instance;

	/** id, name, undo allowed, uses score, ranking id, score only */
	private static final String[][] GAMES = {
			{"4", "Freecell", "1", "1", "freecell", "0"},
			{"90", "Freecell (any run moves)", "1", "1", "freecell_any_run", "0"},
			{"87", "Double Freecell", "1", "1", "double_freecell", "0"},
			{"91", "Double Freecell (any run moves)", "1", "1", "double_freecell_any_run", "0"},
	};

	public String gameKey;
	public boolean allowEmptyMoves;
	public boolean autoDraw;
	public boolean autoGameOver;
	public boolean autoHint;
	public int cardSizeMode;
	public boolean clearAnime;
	public boolean colorRuns;
	public boolean compactMode;
	public boolean foundationEffect;
	public int handMode;
	public boolean hintEnabled;
	public boolean quickMove;
	public boolean redealWithoutConfirm;
	public int rulesMode;
	public int scoreSize;
	public boolean showHeader;
	public boolean showMoves;
	public boolean showRank;
	public boolean showScore;
	public boolean showStatus;
	public boolean showTime;
	public boolean showToolbar;
	public int soundVolume;
	public boolean statusAtBottom;
	public int stockCountMode;
	public boolean tapAnime;
	/** 2: a tap also moves cards to a column or a free cell; other modes only to a foundation. */
	public int tapMode;
	public boolean undoEnabled;
	public int wideMode;
	public boolean winningDeals;

	public static synchronized GameOptions getInstance() {
		if (instance == null) {
			instance = new GameOptions();
			instance.load();
		}
		return instance;
	}

	/** Reads every option, with its default where none is stored. */
	public void load() {
		SharedPreferences prefs = MyHelpers.getPreferences();
		gameKey = prefs.getString("gameKey", "4");
		allowEmptyMoves = prefs.getBoolean("allowEmptyMoves", false);
		autoDraw = prefs.getBoolean("autoDraw", false);
		autoGameOver = prefs.getBoolean("autoGameOver", false);
		autoHint = prefs.getBoolean("autoHint", true);
		cardSizeMode = readInt(prefs, "cardSizeMode", 0);
		clearAnime = prefs.getBoolean("clearAnime", true);
		colorRuns = prefs.getBoolean("colorRuns", false);
		compactMode = prefs.getBoolean("compactMode", false);
		foundationEffect = prefs.getBoolean("foundationEffect", true);
		handMode = readInt(prefs, "handMode", 0);
		hintEnabled = prefs.getBoolean("hintEnabled", true);
		quickMove = prefs.getBoolean("quickMove", true);
		redealWithoutConfirm = prefs.getBoolean("redealWithoutConfirm", false);
		rulesMode = readInt(prefs, "rulesMode", 0);
		scoreSize = readInt(prefs, "scoreSize", 0);
		showHeader = prefs.getBoolean("showHeader", true);
		showMoves = prefs.getBoolean("showMoves", true);
		showRank = prefs.getBoolean("showRank", false);
		showScore = prefs.getBoolean("showScore", true);
		showStatus = prefs.getBoolean("showStatus", true);
		showTime = prefs.getBoolean("showTime", true);
		showToolbar = prefs.getBoolean("showToolbar", true);
		soundVolume = readInt(prefs, "soundVolume", 80);
		statusAtBottom = prefs.getBoolean("statusAtBottom", false);
		stockCountMode = readInt(prefs, "stockCountMode", 0);
		tapAnime = prefs.getBoolean("tapAnime", true);
		tapMode = readInt(prefs, "tapMode", 2);
		undoEnabled = prefs.getBoolean("undoEnabled", true);
		wideMode = readInt(prefs, "wideMode", 0);
		winningDeals = prefs.getBoolean("winningDeals", false);
	}

	/** Numbers are kept as text by the settings screen; text that is not a number gives the default. */
	private static int readInt(SharedPreferences prefs, String key, int defaultValue) {
		try {
			return Integer.parseInt(prefs.getString(key, String.valueOf(defaultValue)).trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public boolean usesScore(String gameKey) {
		return "1".equals(getGameValue(gameKey, "uses_score"));
	}

	public static ArrayList<MyListItem> getGameList() {
		ArrayList<MyListItem> list = new ArrayList<MyListItem>();
		for (String[] game : GAMES) {
			list.add(new MyListItem("game_id", game[0], "game_name", game[1], "undo", game[2], "uses_score", game[3],
					"ranking_id", game[4], "score_only", game[5]));
		}
		return list;
	}

	/** The game's row, or null for an id not in the table. */
	public static MyListItem findGame(String gameId) {
		for (MyListItem game : getGameList()) {
			if (game.getValue("game_id").equals(gameId)) {
				return game;
			}
		}
		return null;
	}

	/** A value of the game's row, null for an id not in the table. */
	private static String getGameValue(String gameId, String key) {
		MyListItem game = findGame(gameId);
		return game == null ? null : game.getValue(key);
	}

	public static Bundle getGameInfo(String gameId) {
		Bundle info = new Bundle();
		info.putString("game_id", gameId);
		info.putString("game_name", getGameValue(gameId, "game_name"));
		return info;
	}

	public static boolean isUndoAvailable(String gameId) {
		return "1".equals(getGameValue(gameId, "undo"));
	}

	public static String getRankingId(String gameId) {
		return getGameValue(gameId, "ranking_id");
	}

	public static boolean isScoreOnly(String gameId) {
		return "1".equals(getGameValue(gameId, "score_only"));
	}
}
