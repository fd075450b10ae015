package jp.co.ixvomex.solitaire.cardgame;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;

import jp.co.ixvomex.solitaire.games.CardGame;

/**
 * A card: rank 1 to 13 and suit 0 to 3 (0 spades, 1 hearts, 2 clubs, 3 diamonds; odd suits are
 * red); a joker is rank -1, suit 4. Base entries of piles and marks have negative suits. The card
 * knows its pile type, index and order, and records its changes for undo through CardGame:
 * type 1 or 2 for a turn face up or down, 4 for a change of pile, 5 for the order.
 * Card art is a placeholder: a solid rounded shape with rank and suit as text.
 */
public class TCard extends UIObject {
	private static final String RANKS = "A23456789TJQK";
	private static final String[] SUITS = {"\u2660", "\u2665", "\u2663", "\u2666", "\u2605"};
	private static final int BACK_COLOR = Color.rgb(30, 80, 160);
	private static final int SELECTED_COLOR = Color.rgb(255, 236, 140);

	/** The largest card width for this screen; setMaxSize never goes above it. */
	public static int baseWidth;
	public static CardGameView gameView;
	public static int layoutType;
	/** True while a hint blinks. */
	public static boolean blinking;
	private static int cardWidth = 60;
	private static int cardHeight = 84;

	public int id;
	public int rank;
	public int suit;
	/** On a foundation's base entry, the rank that starts the pile. */
	public int baseRank;
	/** 1 on a foundation's base entry. */
	public int kind;
	/** A colour drawn over the face, 0 for none. */
	public int tintColor;
	public boolean faceUp;
	/** Pickable and usable as a target. */
	public boolean enabled = true;
	public boolean active;
	/** Moving in an animation. */
	public boolean busy;
	public boolean justMoved;
	private int pileType = -1;
	private int pileIndex;
	private int order;
	private boolean selected;
	private boolean flipping;
	private boolean placeholder;
	private boolean recycleEnded;

	public TCard(int rank, int suit) {
		this.rank = rank;
		this.suit = suit;
		moveTo(0, 0);
	}

	public static int getCardWidth() {
		return cardWidth;
	}

	public static int getCardHeight() {
		return cardHeight;
	}

	/**
	 * Sets the card width, at most baseWidth when that is known; the height follows at 7:5.
	 */
	public static void setMaxSize(int size) {
		cardWidth = Math.max(1, baseWidth > 0 ? Math.min(size, baseWidth) : size);
		cardHeight = cardWidth * 7 / 5;
	}

	/**
	 * Blinks the cards for about a second; clearHint or a new blink ends it early.
	 */
	public static void blinkCards(final ArrayList<TCard> cards) {
		blinking = true;
		gameView.startAnime(new ArrayList<UIObject>(cards), new UIBaseView$CallbackAnimeIF() {
			@Override
			public void onProgress(float val, float maxVal) {
				if (!blinking) {
					return;
				}
				for (TCard card : cards) {
					card.alpha = ((int) val / 6) % 2 == 1 ? 0.3f : 1;
				}
			}

			@Override
			public void onFinish() {
				onCancel();
			}

			@Override
			public void onCancel() {
				blinking = false;
				for (TCard card : cards) {
					card.alpha = 1;
				}
			}
		}, 1.2f);
	}

	/**
	 * Positions keep the card at the current card size.
	 */
	@Override
	public void moveTo(float x, float y) {
		super.moveTo(x, y);
		width = cardWidth;
		height = cardHeight;
	}

	public final int getPileType() {
		return pileType;
	}

	public final int getPileIndex() {
		return pileIndex;
	}

	/**
	 * A card already in a pile records where it was, so undo can put it back.
	 */
	public final void setLocation(int type, int index) {
		if (pileType >= 0) {
			CardGame.recordUndo(this, 4);
		}
		pileType = type;
		pileIndex = index;
	}

	public final void setIndex(int index) {
		pileIndex = index;
	}

	public final int getOrder() {
		return order;
	}

	public final void setOrder(int order) {
		CardGame.recordUndo(this, 5);
		this.order = order;
	}

	public final boolean isFaceUp() {
		return faceUp;
	}

	/** Turns face up without an undo record, as undo itself does. */
	public final void setFaceUp() {
		faceUp = true;
	}

	public final void setFaceDown() {
		faceUp = false;
	}

	public final void turnFaceUp() {
		if (!faceUp) {
			CardGame.recordUndo(this, 1);
			faceUp = true;
		}
	}

	public final void turnFaceDown() {
		if (faceUp) {
			CardGame.recordUndo(this, 2);
			faceUp = false;
		}
	}

	/** A real card lying face down can be turned up. */
	public final boolean canFlip() {
		return !faceUp && suit >= 0;
	}

	public final boolean isFlipping() {
		return flipping;
	}

	public final void setFlipping(boolean flipping) {
		this.flipping = flipping;
	}

	/** Repaints the card. */
	public final void invalidate() {
		if (gameView != null) {
			gameView.invalidateArea(getBounds());
		}
	}

	public final void updateFace() {
		invalidate();
	}

	public final void setSelected(boolean selected) {
		this.selected = selected;
	}

	public final void clearState() {
		selected = false;
		flipping = false;
		justMoved = false;
		tintColor = 0;
	}

	public final void setPlaceholder() {
		placeholder = true;
	}

	public final void setRecycleEnded() {
		recycleEnded = true;
	}

	public final void setRecycleAvailable() {
		recycleEnded = false;
	}

	/** 1 for a red card, 0 for a black one. */
	public final int getColor() {
		return suit & 1;
	}

	/** The same card in the same place and state, without undo records. */
	public final TCard copy() {
		TCard card = new TCard(rank, suit);
		card.id = id;
		card.faceUp = faceUp;
		card.pileType = pileType;
		card.pileIndex = pileIndex;
		card.order = order;
		card.moveTo(getX(), getY());
		return card;
	}

	/** Back to a fresh card outside any pile, face down. */
	public final void reset() {
		clearState();
		faceUp = false;
		pileType = -1;
		pileIndex = 0;
		order = 0;
		alpha = 1;
		angle = 0;
		hidden = false;
		busy = false;
		enabled = true;
	}

	@Override
	protected void onDraw(Canvas canvas, Paint paint) {
		float x = getX();
		float y = getY();
		float r = width / 10;
		if (suit < 0) {
			// A base entry or a stock mark: an outline, gold for a foundation; an ended stock a
			// crossed one, in red.
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(Math.max(1, width / 30));
			paint.setColor(placeholder && recycleEnded ? Color.argb(160, 255, 120, 120)
					: kind == 1 ? Color.argb(200, 255, 210, 60) : Color.argb(160, 255, 255, 255));
			canvas.drawRoundRect(x, y, x + width, y + height, r, r, paint);
			if (placeholder && recycleEnded) {
				canvas.drawLine(x, y, x + width, y + height, paint);
			}
			paint.setStyle(Paint.Style.FILL);
			return;
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(!faceUp ? BACK_COLOR : selected ? SELECTED_COLOR : Color.WHITE);
		canvas.drawRoundRect(x, y, x + width, y + height, r, r, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		paint.setColor(Color.GRAY);
		canvas.drawRoundRect(x, y, x + width, y + height, r, r, paint);
		paint.setStyle(Paint.Style.FILL);
		if (!faceUp) {
			return;
		}
		paint.setColor(getColor() == 1 ? Color.rgb(200, 20, 30) : Color.BLACK);
		paint.setTextSize(width * 0.34f);
		String label = (rank >= 1 && rank <= 13 ? RANKS.substring(rank - 1, rank) : "JK") + SUITS[Math.min(suit, 4)];
		canvas.drawText(label, x + width * 0.07f, y + width * 0.34f, paint);
		if (tintColor != 0) {
			paint.setColor(tintColor);
			canvas.drawRoundRect(x, y, x + width, y + height, r, r, paint);
		}
	}
}
