package jp.co.ixvomex.solitaire.games;

import jp.co.ixvomex.solitaire.cardgame.CardGameView;

/**
 * Double Freecell: two decks dealt into 10 columns, with 4 free cells and 8 foundations. Game
 * "91" moves any run.
 */
class DoubleFreecell extends Freecell {

  DoubleFreecell(CardGameView view, String gameKey) {
    super(view, gameKey, 10, 8);
  }

  @Override
  public int getDeckCount() {
    return 2;
  }
}
