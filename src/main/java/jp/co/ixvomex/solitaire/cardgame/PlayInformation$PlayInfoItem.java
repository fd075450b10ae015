package jp.co.ixvomex.solitaire.cardgame;

/**
 * One game's record: games played, games cleared, the seconds of the last game and the fewest moves
 * of a clear (0 before the first).
 */
public class PlayInformation$PlayInfoItem {
	public int plays;
	public int clears;
	public int time;
	public int bestMoves;
}
