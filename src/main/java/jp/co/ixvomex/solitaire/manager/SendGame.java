/*
 * Queues cleared-game report mails in a persisted list and checks per-game winning-deal counts.
 * init restores the queue from the stored "clearedList" bundle, then runs WinningDealCheck.
 * sendClearedGame passes only ids listed in winCodes to ClearedGameReport, which appends a
 * subject/body map to the queue and saves the whole list. init must run before any report, because
 * pendingMails is null until then.
 */
package jp.co.ixvomex.solitaire.manager;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import jp.co.ixvomex.solitaire.cardgame.DatabaseManager;
import jp.co.ixvomex.solitaire.common.GameOptions;
import jp.co.ixvomex.solitaire.util.MyHelpers;
import jp.co.ixvomex.solitaire.util.MyListItem;

public class SendGame {

	private static final String[] shortCodes = { "9", "89"
	};
	private static final String[] winCodes = { "0", "1", "112", "2", "3", "113", "117", "118", "4", "90", "87", "91", "41",
		"43", "44"
	};
	/**
	 * Each entry maps "subject" and "body" to strings.
	 */
	static ArrayList<HashMap<String, String>> pendingMails;

	/**
	 * Reads back the saved pending list and checks the winning-deal counts of the games.
	 */
	@SuppressWarnings("unchecked")
	public static void init() {
		Bundle saved = MyHelpers.loadBundle("clearedList");
		// With no stored bundle the queue starts empty; otherwise the list saved under "list" is
		// cast back unchecked.
		pendingMails = saved == null ? new ArrayList<HashMap<String, String>>()
			: (ArrayList<HashMap<String, String>>) saved.getSerializable("list");
		new WinningDealCheck().run();
	}

	/**
	 * Queues the report of a cleared game when its id is one of winCodes.
	 */
	public static void sendClearedGame(String gameId, String body) {
		// Any other id, null included, is dropped without a report.
		if (Arrays.asList(winCodes).contains(gameId)) {
			ClearedGameReport report = new ClearedGameReport();
			report.gameId = gameId;
			report.body = body;
			// run is called directly, so the mail is queued and saved before this method returns.
			report.run();
		}
	}

	static void prepareListCheck() {
	}

	static boolean logMailFailure(String subject, String body) {
		new StringBuilder("mail send NG ").append(subject).append(" , ").append(body);
		return false;
	}

	/**
	 * Writes the pending mail list to storage, or deletes the stored file when the list is empty.
	 */
	static void saveClearedList() {
		if (SendGame.pendingMails.size() <= 0) {
			MyHelpers.appContext.deleteFile("clearedList");
		} else {
			Bundle bundle = new Bundle();
			bundle.putSerializable("list", SendGame.pendingMails);
			MyHelpers.saveBundle("clearedList", bundle);
			bundle.clear();
		}
	}

	static final class WinningDealCheck
		implements Runnable {

		public final void run() {
			// Opened for this one pass over the game list and closed at the end of run.
			DatabaseManager dbm = new DatabaseManager(MyHelpers.appContext.getApplicationContext());
			dbm.open();
			SendGame.prepareListCheck();
			ArrayList<MyListItem> games = GameOptions.getGameList();
			String.format("-----------------------");
			for (MyListItem game : games) {
				String gameNo = game.getValue("game_id");
				int count = dbm.getWinningDealCount(gameNo);
				String gameName = game.getValue("game_name");
				if (count > 0) {
					String.format("winning deal data %s %s count=%d", gameNo, gameName, count);
				}
			}
			String.format("-----------------------");
			dbm.close();
		}
	}

	static final class ClearedGameReport
		implements Runnable {

		String gameId;
		String body;

		public final void run() {
			String subject = String.format("[solitaire] %s %s from Android %s", gameId, GameOptions.findGame(gameId).getValue("game_name"), MyHelpers.getVersionName());
			SendGame.logMailFailure(subject, body);
			// With 99 queued, the new mail becomes the 100th; once 100 are queued, further reports
			// are not stored.
			if (SendGame.pendingMails.size() < 100) {
				HashMap<String, String> mail = new HashMap<String, String>();
				mail.put("subject", subject);
				mail.put("body", body);
				SendGame.pendingMails.add(mail);
				// Each accepted report rewrites the whole stored list.
				SendGame.saveClearedList();
			} else {
				String.format("over mail %d", SendGame.pendingMails.size());
			}
		}
	}
}
