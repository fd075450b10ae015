package jp.co.ixvomex.solitaire.manager;

import java.util.ArrayList;

import jp.co.ixvomex.solitaire.cardgame.DatabaseManager;
import jp.co.ixvomex.solitaire.common.GameOptions;
import jp.co.ixvomex.solitaire.util.MyHelpers;
import jp.co.ixvomex.solitaire.util.MyListItem;

final class SendGame$2
	implements Runnable {

	/**
	 * Holds the database open for the whole loop and closes it after all games are checked.
	 */
	public final void run() {
		DatabaseManager dbm = new DatabaseManager(MyHelpers.appContext.getApplicationContext());
		dbm.open();
		new SendGame();
		SendGame.prepareListCheck();
		ArrayList<MyListItem> games = GameOptions.getGameList();
		String.format("-----------------------");
		for (MyListItem game : games) {
			String gameNo = game.getValue("game_id");
			int count = dbm.getWinningDealCount(gameNo);
			String gameName = game.getValue("game_name");
			// Games with no winning deal data are skipped.
			if (count > 0) {
				String.format("winning deal data %s %s count=%d", gameNo, gameName, count);
			}
		}
		String.format("-----------------------");
		dbm.close();
	}
}
