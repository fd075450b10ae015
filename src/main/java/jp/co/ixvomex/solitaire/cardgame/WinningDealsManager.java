package jp.co.ixvomex.solitaire.cardgame;

/**
 * Code that reads the winning-deal database locks on this class, so the reads do not overlap.
 */
public final class WinningDealsManager {
	private WinningDealsManager() {
	}
}
