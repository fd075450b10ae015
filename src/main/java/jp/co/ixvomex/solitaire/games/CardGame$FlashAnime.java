/*
 * Fades the view's flash effect: the first step moves it to the top of the overlays at alpha 0.99,
 * later steps fade it linearly (step 5 of 10 gives 0.495) to 0 at the end, and onFinish removes
 * it.
 */
package jp.co.ixvomex.solitaire.games;

import jp.co.ixvomex.solitaire.cardgame.UIBaseView$CallbackAnimeIF;

class CardGame$FlashAnime implements UIBaseView$CallbackAnimeIF {
    CardGame game;

    @Override
    public final void onFinish() {
        game.overlays.remove(game.view.flashEffect);
    }

    @Override
    public final void onCancel() {

    }

    @Override
    public final void onProgress(float val, float maxVal) {
        float pr = val / maxVal;
        if (val == 0) {
            game.overlays.remove(game.view.flashEffect);
            game.overlays.add(game.view.flashEffect);
            game.view.flashEffect.alpha = 0.99f;
        } else if (val == maxVal) {
            game.view.flashEffect.alpha = 0;
        } else {
            game.view.flashEffect.alpha = 0.99f - 0.99f * (pr);
        }
    }
}
