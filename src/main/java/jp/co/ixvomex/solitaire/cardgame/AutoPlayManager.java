package jp.co.ixvomex.solitaire.cardgame;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A move script for auto play: the moves in order, each marked done when replayed. load() reads
 * the plain text that toString() writes: the moves joined by ';'.
 */
public class AutoPlayManager {
	/** True while moves are being recorded. */
	public boolean recording;
	private ArrayList<PlayItem> items = new ArrayList<PlayItem>();

	/** The first move not done yet, or null. */
	public PlayItem getCurrent() {
		for (PlayItem item : items) {
			if (!item.done) {
				return item;
			}
		}
		return null;
	}

	public void markDone(PlayItem item) {
		item.done = true;
	}

	public int countRemaining() {
		int count = 0;
		for (PlayItem item : items) {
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
				items.add(PlayItem.parse(move));
			}
		}
	}

	/** The moves with their done marks, to keep in a Bundle. */
	public ArrayList<PlayItem> getItems() {
		return items;
	}

	@SuppressWarnings("unchecked")
	public void setItems(Object items) {
		this.items = (ArrayList<PlayItem>) items;
	}

	public void clear() {
		items.clear();
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		for (PlayItem item : items) {
			if (text.length() > 0) {
				text.append(';');
			}
			text.append(item);
		}
		return text.toString();
	}

	/**
	 * One recorded move: count cards from a pile place to another. A place is a pile type, a pile
	 * index and a card index within the pile (base entry counted).
	 */
	public static class PlayItem implements Serializable {
		private static final long serialVersionUID = 1L;

		public static class Place implements Serializable {
			private static final long serialVersionUID = 1L;
			public int pileType;
			public int pileIndex;
			public int cardIndex;
		}

		public final Place from = new Place();
		public final Place to = new Place();
		public int count;
		boolean done;

		/** Reads "fromType,fromIndex,fromCard,toType,toIndex,toCard,count". */
		static PlayItem parse(String text) {
			String[] v = text.trim().split(",");
			PlayItem item = new PlayItem();
			item.from.pileType = Integer.parseInt(v[0]);
			item.from.pileIndex = Integer.parseInt(v[1]);
			item.from.cardIndex = Integer.parseInt(v[2]);
			item.to.pileType = Integer.parseInt(v[3]);
			item.to.pileIndex = Integer.parseInt(v[4]);
			item.to.cardIndex = Integer.parseInt(v[5]);
			item.count = Integer.parseInt(v[6]);
			return item;
		}

		@Override
		public String toString() {
			return from.pileType + "," + from.pileIndex + "," + from.cardIndex + "," + to.pileType + "," + to.pileIndex + ","
					+ to.cardIndex + "," + count;
		}
	}
}
