package jp.co.ixvomex.solitaire.cardgame;

import java.util.ArrayList;

/**
 * A move script for auto play: the moves in order, each marked done when replayed. load() reads
 * the plain text that toString() writes: the moves joined by ';'.
 */
public class AutoPlayManager {
	/** True while moves are being recorded. */
	public boolean recording;
	private ArrayList<AutoPlayManager$PlayItem> items = new ArrayList<AutoPlayManager$PlayItem>();

	/** The first move not done yet, or null. */
	public AutoPlayManager$PlayItem getCurrent() {
		for (AutoPlayManager$PlayItem item : items) {
			if (!item.done) {
				return item;
			}
		}
		return null;
	}

	public void markDone(AutoPlayManager$PlayItem item) {
		item.done = true;
	}

	public int countRemaining() {
		int count = 0;
		for (AutoPlayManager$PlayItem item : items) {
			if (!item.done) {
				count++;
			}
		}
		return count;
	}

	public void load(String script) {
		items.clear();
		for (String move : script.split(";")) {
			if (move.trim().length() > 0) {
				items.add(AutoPlayManager$PlayItem.parse(move));
			}
		}
	}

	/** The moves with their done marks, to keep in a Bundle. */
	public ArrayList<AutoPlayManager$PlayItem> getItems() {
		return items;
	}

	@SuppressWarnings("unchecked")
	public void setItems(Object items) {
		this.items = (ArrayList<AutoPlayManager$PlayItem>) items;
	}

	public void clear() {
		items.clear();
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		for (AutoPlayManager$PlayItem item : items) {
			if (text.length() > 0) {
				text.append(';');
			}
			text.append(item);
		}
		return text.toString();
	}
}
