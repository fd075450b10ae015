package jp.co.ixvomex.solitaire.cardgame;

import java.util.ArrayList;

/**
 * The clear animation: the cards drop off the bottom of the screen one after another, turning as
 * they fall; onEnd runs when it ends or is stopped.
 */
public class ClearAnime implements UIBaseView$CallbackAnimeIF {
	private final CardGameView view;
	private final ArrayList<TCard> cards;
	private final Runnable onEnd;
	private float[] startY;

	public ClearAnime(CardGameView view, ArrayList<TCard> cards, Runnable onEnd) {
		this.view = view;
		this.cards = cards;
		this.onEnd = onEnd;
	}

	public void start() {
		startY = new float[cards.size()];
		for (int i = 0; i < startY.length; i++) {
			startY[i] = cards.get(i).getY();
		}
		view.startAnime(new ArrayList<UIObject>(cards), this, 2.0f);
	}

	/** Each card falls for half the time, the last one starting half way through. */
	@Override
	public void onProgress(float val, float maxVal) {
		float half = maxVal / 2;
		for (int i = 0; i < startY.length; i++) {
			float t = Math.max(0, Math.min(1, (val - half * i / startY.length) / half));
			TCard card = cards.get(i);
			card.moveTo(card.getX(), startY[i] + t * t * (view.getHeight() - startY[i] + card.height));
			card.angle = t * 90;
		}
	}

	@Override
	public void onFinish() {
		onEnd.run();
	}

	@Override
	public void onCancel() {
		onEnd.run();
	}
}
