package jp.co.ixvomex.solitaire.cardgame;

import java.util.ArrayList;

/**
 * What CardGameView makes of the touches: taps, a double tap, a long press, a drag with its drop,
 * a tap on the background, and the finishing calls after a move.
 */
public interface UIBaseView$OnUIEventListener {
	void onMultiTouch(TCard sTouchedCard);

	boolean onDragStart(TCard firstCard);

	boolean onDrop(ArrayList<TCard> selectedCards, TCard destCard);

	void onDragCancel(TCard firstCard);

	boolean onUserAction();

	boolean onSingleTap(TCard sTouchedCard);

	boolean onSingleTapNoWait(TCard tag);

	boolean onSingleTapBack();

	void onDoubleTap(TCard sTouchedCard);

	void onMoveFinished();

	void onDropFinished();

	void onTapFinished();

	void onLongPress(TCard sTouchedCard);
}
