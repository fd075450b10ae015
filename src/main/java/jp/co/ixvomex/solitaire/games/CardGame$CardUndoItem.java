package jp.co.ixvomex.solitaire.games;

/**
 * One undo record: its type (1/2 face, 4 pile, 5 order, 6 recycle count, 7 score set, 8 score
 * delta) and the low byte of the card id it belongs to.
 */
class CardGame$CardUndoItem {
	byte type;
	byte cardId;
}
