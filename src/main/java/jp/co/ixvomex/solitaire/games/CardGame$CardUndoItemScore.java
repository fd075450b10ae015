package jp.co.ixvomex.solitaire.games;

/**
 * A score record: the score to set back (type 7) or a change to take back (type 8).
 */
class CardGame$CardUndoItemScore extends CardGame$CardUndoItem {
	int score;
}
