package jp.co.ixvomex.solitaire.util;

import java.util.HashMap;

/**
 * A row of a list: named text values.
 */
public class MyListItem {
	private final HashMap<String, String> values = new HashMap<String, String>();

	/** Made from key, value, key, value, ... */
	public MyListItem(String... keysAndValues) {
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			values.put(keysAndValues[i], keysAndValues[i + 1]);
		}
	}

	public String getValue(String key) {
		return values.get(key);
	}
}
