package jp.co.ixvomex.solitaire.games;

/**
 * A card record: the value before the change (face, pile type, order or recycle count), the pile
 * index and the enabled flag. Within one move only a card's first record of a kind counts, so
 * two records of the same card and kind are equal; the two face types are one kind.
 */
class CardGame$CardUndoItemNormal extends CardGame$CardUndoItem {
	byte value;
	byte index;
	byte flag;

	private int kind() {
		return type == 2 ? 1 : type;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CardGame$CardUndoItemNormal && ((CardGame$CardUndoItemNormal) o).cardId == cardId
				&& ((CardGame$CardUndoItemNormal) o).kind() == kind();
	}

	@Override
	public int hashCode() {
		return cardId * 16 + kind();
	}
}
