/*
 * Finishes a deal animation under the game's lock: unless the game is released, it clears
 * dealAnimating, re-lays out when the view width no longer equals lastWidth, clears undo history
 * and calls finishAnimation.
 */
package jp.co.ixvomex.solitaire.games;

class CardGame$DealEnd implements Runnable {
    int lastWidth;
    CardGame game;

    @Override
    public void run() {
        synchronized (game) {
            if (game.view == null) {
                return;
            }

            game.dealAnimating = false;
            if (lastWidth != game.view.getWidth()) {
                game.onSizeChanged(game.view.getWidth(), game.view.getHeight());
                game.view.relayout();
            }
            if (CardGame.undoManager != null) {
                CardGame.undoManager.clear();
            }

            game.finishAnimation();
        }
    }
}
