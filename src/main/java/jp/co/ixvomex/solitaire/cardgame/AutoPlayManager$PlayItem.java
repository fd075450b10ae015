package jp.co.ixvomex.solitaire.cardgame;

import java.io.Serializable;

/**
 * One recorded move: count cards from a pile place to another. A place is a pile type, a pile
 * index and a card index within the pile (base entry counted).
 */
public class AutoPlayManager$PlayItem implements Serializable {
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
	static AutoPlayManager$PlayItem parse(String text) {
		String[] v = text.trim().split(",");
		AutoPlayManager$PlayItem item = new AutoPlayManager$PlayItem();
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
