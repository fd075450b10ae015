package jp.co.ixvomex.solitaire.manager;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import jp.co.ixvomex.solitaire.util.MyHelpers;

public class SendGame {

	private static final String[] shortCodes = { "9", "89"
	};
	private static final String[] winCodes = { "0", "1", "112", "2", "3", "113", "117", "118", "4", "90", "87", "91", "41",
		"43", "44"
	};
	/**
	 * Mails waiting to be sent, each a map with "subject" and "body" keys, stored under
	 * "clearedList".
	 */
	static ArrayList<HashMap<String, String>> pendingMails;

	/**
	 * Reads back the saved pending list and checks the winning-deal counts of the games.
	 */
	@SuppressWarnings("unchecked")
	public static void init() {
		Bundle saved = MyHelpers.loadBundle("clearedList");
		pendingMails = saved == null ? new ArrayList<HashMap<String, String>>()
			: (ArrayList<HashMap<String, String>>) saved.getSerializable("list");
		new SendGame$2().run();
	}

	/**
	 * Queues the report of a cleared game when its id is one of winCodes.
	 */
	public static void sendClearedGame(String gameId, String body) {
		if (Arrays.asList(winCodes).contains(gameId)) {
			SendGame$3 report = new SendGame$3();
			report.gameId = gameId;
			report.body = body;
			report.run();
		}
	}

	static void prepareListCheck() {
	}

	/**
	 * Always returns false.
	 */
	static boolean logMailFailure(String subject, String body) {
		new StringBuilder("mail send NG ").append(subject).append(" , ").append(body);
		return false;
	}

	/**
	 * Writes the pending mail list to storage, or deletes the stored file when the list is empty.
	 */
	static void saveClearedList() {
		// An empty list deletes the stored file instead of saving an empty bundle.
		if (SendGame.pendingMails.size() <= 0) {
			MyHelpers.appContext.deleteFile("clearedList");
		} else {
			Bundle bundle = new Bundle();
			bundle.putSerializable("list", SendGame.pendingMails);
			MyHelpers.saveBundle("clearedList", bundle);
			bundle.clear();
		}
	}
}
