package jp.co.ixvomex.solitaire.manager;

import java.util.HashMap;

import jp.co.ixvomex.solitaire.common.GameOptions;
import jp.co.ixvomex.solitaire.util.MyHelpers;

final class SendGame$3
	implements Runnable {

	String gameId;
	String body;

	public final void run() {
		// gameId must name a known game, because its name is read from the lookup result.
		String subject = String.format("[solitaire] %s %s from Android %s", gameId, GameOptions.findGame(gameId).getValue("game_name"), MyHelpers.getVersionName());
		SendGame.logMailFailure(subject, body);
		// The queue is capped at 100 entries; later mails are dropped and not saved.
		if (SendGame.pendingMails.size() < 100) {
			HashMap<String, String> mail = new HashMap<String, String>();
			mail.put("subject", subject);
			mail.put("body", body);
			SendGame.pendingMails.add(mail);
			SendGame.saveClearedList();
		} else {
			String.format("over mail %d", SendGame.pendingMails.size());
		}
	}
}
