/*
 * Loads the preference layout from the settings XML, then fills the list preference stored under
 * "gameKey" with the game list from GameOptions: names as the shown entries, ids as the saved
 * values.
 */
package jp.co.ixvomex.solitaire.activities;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import java.util.ArrayList;

import jp.co.ixvomex.solitaire.R;
import jp.co.ixvomex.solitaire.common.GameOptions;
import jp.co.ixvomex.solitaire.util.MyListItem;

/**
 * The settings: a plain preferences screen over GameOptions, the game among them.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		ArrayList<MyListItem> games = GameOptions.getGameList();
		String[] names = new String[games.size()];
		String[] ids = new String[games.size()];
		// Fills both arrays from the same item at each index, so a chosen name saves its own id.
		for (int i = 0; i < names.length; i++) {
			names[i] = games.get(i).getValue("game_name");
			ids[i] = games.get(i).getValue("game_id");
		}
		ListPreference game = (ListPreference) findPreference("gameKey");
		game.setEntries(names);
		game.setEntryValues(ids);
	}
}
