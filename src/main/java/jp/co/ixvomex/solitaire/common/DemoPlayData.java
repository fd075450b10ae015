package jp.co.ixvomex.solitaire.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import jp.co.ixvomex.solitaire.R;
import jp.co.ixvomex.solitaire.util.MyHelpers;

/**
 * Demo games, from res/raw/demo_play.txt: lines of "gameKey TAB deal TAB move script".
 */
public class DemoPlayData {

	/** {deal, move script} for the game, or null when it has no demo. */
	public static String[] getPlayData(String gameKey) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				MyHelpers.appContext.getResources().openRawResource(R.raw.demo_play), "UTF-8"))) {
			String line;
			while ((line = in.readLine()) != null) {
				String[] fields = line.split("\t");
				if (fields.length == 3 && fields[0].equals(gameKey)) {
					return new String[] {fields[1], fields[2]};
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("demo data unreadable", e);
		}
		return null;
	}
}
