package jp.co.ixvomex.solitaire.cardgame;

/**
 * Frame callback of CardGameView.startAnime: onProgress runs for every frame from 0 to maxVal,
 * then onFinish; a stopped animation gets onCancel instead.
 */
public interface UIBaseView$CallbackAnimeIF {
	void onFinish();

	void onCancel();

	void onProgress(float val, float maxVal);
}
