/*
 * Shared base for games with a row of tableau columns and foundation piles, where each pile list
 * keeps a base entry at index 0 and real cards start at index 1. Touch lookups find cards by
 * position: getCardAt, getCardsAt and findCardsAtPoint return them, and findDropTarget finds where
 * they land. moveToFoundation and moveStack change the pile lists, set each card's location and
 * queue view animations. Their end callbacks flip exposed cards, respace columns and, while input
 * is locked, chain autoCompleteStep. layoutColumn squeezes a column's vertical gaps so it fits
 * above getColumnBottom. Many methods lock the instance, and posted tasks lock it again and check
 * that the view still exists.
 */
package jp.co.ixvomex.solitaire.games;

import android.graphics.PointF;
import android.graphics.Rect;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Iterator;

import jp.co.ixvomex.solitaire.cardgame.AutoPlayManager;
import jp.co.ixvomex.solitaire.cardgame.CardGameView;
import jp.co.ixvomex.solitaire.cardgame.Score;
import jp.co.ixvomex.solitaire.cardgame.TCard;
import jp.co.ixvomex.solitaire.common.AppBean;
import jp.co.ixvomex.solitaire.common.GameOptions;
import jp.co.ixvomex.solitaire.util.MyHelpers;

/**
 * Pile type codes used here: 0 tableau column, 1 foundation, 2 draw pile, 3 discard pile, as
 * onUndoCard and buildPileMap map them.
 */
abstract class TableauBase extends CardGame
{
	/**
	 * Enables updateRunTints, which tints face-up cards outside each column's movable run.
	 */
	public boolean highlightRuns = false;

	/**
	 * When set, the columns are split into two rows: the first columnCount / 2 columns sit above
	 * and the rest below, each row starting at originX2.
	 */
	boolean splitLayout = false;

	/**
	 * Set by layoutBoard and shifted by offsetX in adjustOffsets.
	 */
	protected int sideColumnsLeft = 0;

	/**
	 * With stackOverlap on, findDropTarget also accepts column drops above this y when it lies
	 * below originY2; shifted by offsetY in adjustOffsets.
	 */
	protected int bottomLimit;

	/**
	 * Left edge of the stock, or -1 for a game without one.
	 */
	protected int stockLeft = -1;

	private boolean moveSoundPlayed;

	/**
	 * Delay in ms before a tap-triggered foundation move while the streak is below streakLimit;
	 * twice this value is the idle gap that resets the streak.
	 */
	private static int shortDelayMs = 500;
	/**
	 * Delay used once consecutiveMoves has reached streakLimit.
	 */
	private static int longDelayMs = 150;
	/**
	 * Streak length at which tap moves use longDelayMs, animate in 0.05 s instead of 0.14 s, and
	 * isInputLocked reports true.
	 */
	private static int streakLimit = 3;

	/**
	 * When true, handleTapMove schedules nothing and returns false.
	 */
	protected boolean autoMoveBlocked;

	/**
	 * Empty here; runs at the end of each foundation move animation.
	 */
	protected static void drawFromStock()
	{
	}

	/**
	 * Tap-triggered foundation moves in the current streak, counted when each delayed move fires.
	 */
	int consecutiveMoves;

	/**
	 * Wall-clock ms at which handleTapMove last scheduled a move.
	 */
	long lastMoveTime;

	/**
	 * Foundation piles; findTargetPile reads baseRank from the base entry of pile 0, and a pile of
	 * size 1 counts as empty.
	 */
	ArrayList<ArrayList<TCard>> foundations = new ArrayList<ArrayList<TCard>>();

	/**
	 * Number of foundations searched by findTargetPile, canAutoComplete's caller path and
	 * getCellCount.
	 */
	int foundationCount;

	/**
	 * Fanned mode: getCardPosition(card, ...) places cards by computeXOffset scaled by 1.5, and
	 * scaleForScreen caps the margin.
	 */
	boolean fanned;

	protected int columnCount;

	/**
	 * Left edge of column 0, set by layoutBoard or computeColumnSpacing.
	 */
	protected int originX2;

	/**
	 * Top of the columns; when stackOverlap is off, drops at or below this y hit columns.
	 */
	protected int originY2;

	ArrayList<ArrayList<TCard>> spareColumns;

	/**
	 * Columns whose size 1 counts as empty, with stacked cards at index 1 and up; findDropTarget
	 * and others read the top without a size check.
	 */
	ArrayList<ArrayList<TCard>> tableau = new ArrayList<ArrayList<TCard>>();

	public TableauBase(CardGameView view, String cardSetKey)
	{
		super(view, cardSetKey);
	}

	/**
	 * Tries, in order: the first column top under (x, y) that is face-up, enabled and idle; the
	 * discard top; the draw top. In tapMode 2 it also accepts a touch on a face-down card under a
	 * lone face-up top.
	 */
	@Override
	public synchronized TCard getCardAt(float x, float y)
	{
		for (ArrayList<TCard> column : tableau) {
			int size = column.size();
			if (size <= 0) {
				continue;
			}
			TCard card = column.get(size - 1);
			if (card.busy || !card.enabled) {
				continue;
			}
			if (!card.isFaceUp() || card.suit < 0) {
				continue;
			}
			if (card.contains(x, y)) {
				return card;
			}
		}
		if (discardPile.size() > 0) {
			TCard card = discardPile.get(discardPile.size() - 1);
			if (card.contains(x, y)) {
				return card;
			}
		}
		if (drawPile.size() > 0) {
			TCard card = drawPile.get(drawPile.size() - 1);
			if (card.contains(x, y)) {
				return card;
			}
		}
		// Second pass, tapMode 2 only: it looks at columns holding at least one real card whose
		// top is face-up.
		if (GameOptions.getInstance().tapMode == 2) {
			for (ArrayList<TCard> column : tableau) {
				int size = column.size();
				if (size <= 1) {
					continue;
				}
				TCard card = column.get(size - 1);
				if (card.busy || !card.enabled) {
					continue;
				}
				if (!card.isFaceUp() || card.suit < 0) {
					continue;
				}
				// With two or more real cards, a face-up card under the top means the top belongs
				// to a longer run, so the column is skipped.
				if (size >= 3) {
					TCard below = column.get(size - 2);
					if (below.isFaceUp()) {
						continue;
					}
				}
				// A touch on a face-down card selects the single face-up card on top.
				for (int i = 1; i < size; i++) {
					TCard card2 = column.get(i);
					if (card2.busy || card2.suit < 0 || card2.isFaceUp()) {
						continue;
					}
					if (card2.contains(x, y)) {
						return card;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Always -1 in this class; canAutoComplete calls it with its copied foundations.
	 */
	protected int findFoundationFor(ArrayList<ArrayList<TCard>> piles,
			TCard card)
	{
		return -1;
	}

	/**
	 * Lowest y a column may reach: view height minus scoreOffset and marginX. Upper-row columns in
	 * split layout stop halfway between originY2 and that bottom, less layoutType. E.g. height
	 * 1000, offsets 50 and 10, originY2 100 gives 940, and the upper row gets 100 + 420 -
	 * layoutType.
	 */
	protected int getColumnBottom(int columnIndex)
	{
		int bottom = view.getHeight() - this.scoreOffset - this.marginX;
		if (this.splitLayout && columnIndex < this.columnCount / 2) {
			bottom = this.originY2 + (bottom - this.originY2) / 2 - layoutType;
		}
		return bottom;
	}

	/**
	 * True only if some column top has a foundation target now and a trial run on copies, moving
	 * one column top per pass via findFoundationFor, brings every column down to its base entry.
	 */
	protected final boolean canAutoComplete()
	{
		boolean bActive = false;

		boolean canMove = false;
		for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
			int size = tableau.get(columnIndex).size();
			if (size <= 1) {
				continue;
			} else {
				TCard last = tableau.get(columnIndex).get(size - 1);
				int targetCellIndex = this.findTargetPile(last, -1);
				if (targetCellIndex >= 0) {
					canMove = true;

					break;
				}
			}
		}
		if (canMove) {
			// The copies take the trial moves, so the real piles and cards stay untouched.
			ArrayList<ArrayList<TCard>> tempFoundations = new ArrayList<ArrayList<TCard>>();
			ArrayList<TCard>[] tempColumns = new ArrayList[columnCount];
			for (int cellIndex = 0; cellIndex < foundationCount; cellIndex++) {
				tempFoundations.add(new ArrayList<TCard>());
				tempFoundations.get(cellIndex).addAll(
						foundations.get(cellIndex));
			}
			for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
				tempColumns[columnIndex] = new ArrayList<TCard>();
				tempColumns[columnIndex].addAll(tableau.get(columnIndex));
			}
			// Replay moves to the foundations, restarting the scan after each move.
			while (true) {
				int emptyCount = 0;
				boolean moved = false;
				for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
					int size = tempColumns[columnIndex].size();
					if (size <= 1) {
						emptyCount++;
						continue;
					}
					TCard last = tempColumns[columnIndex]
							.get(size - 1);
					int targetCellIndex = findFoundationFor(tempFoundations,
							last);
					if (targetCellIndex >= 0) {
						tempColumns[columnIndex].remove(size - 1);
						tempFoundations.get(targetCellIndex).add(last);
						moved = true;
						break;
					}
				}
				if (!moved) {
					// A pass that moves nothing ends the trial; it succeeds only if each column is
					// down to its base entry.
					if (emptyCount == columnCount) {
						bActive = true;
					}
					break;
				}
			}
		}
		return bActive;
	}

	/**
	 * Records pile type 0 and the column and places the card at stackIndex's slot, which is taken
	 * as given and not derived from the column size.
	 */
	protected final void addToColumn(TCard card, int columnIndex, int stackIndex)
	{
		tableau.get(columnIndex).add(card);
		card.setLocation(0, columnIndex);
		PointF pt = this.getCardPosition(columnIndex, stackIndex);
		card.setPosition(pt);
	}

	/**
	 * Each column is cardWidth + layoutType wide and each slot is cardHeightGap lower. In split
	 * layout, columns from columnCount / 2 on start again at the left and drop by half the space
	 * between originY2 and their bottom. E.g. with 8 columns, column 5 takes horizontal place 1 of
	 * the lower row.
	 */
	protected final PointF getCardPosition(int columnIndex, int stackIndex)
	{
		if (this.splitLayout) {
			int half = this.columnCount / 2;
			int lowerSpace = getColumnBottom(columnIndex) - this.originY2;
			if (columnIndex < half) {
				float left = this.originX2 + (TCard.getCardWidth() + layoutType) * columnIndex;
				float top = this.originY2 + cardHeightGap * stackIndex;
				return new PointF(left, top);
			}
			float left = (columnIndex - half) * (TCard.getCardWidth() + layoutType) + this.originX2;
			float top = lowerSpace / 2 + this.originY2 + cardHeightGap * stackIndex;
			return new PointF(left, top);
		}
		float left = this.originX2 + (TCard.getCardWidth() + layoutType) * columnIndex;
		float top = this.originY2 + cardHeightGap * stackIndex;
		return new PointF(left, top);
	}

	/**
	 * In row layout a discard card's slot comes from its depth in the discard pile, with
	 * columnIndex forced to 3: the top card gets slot 2, the next slot 1, and all deeper cards
	 * slot 0. Fanned mode returns x 0 and a y from computeXOffset, counted from the other end when
	 * mirrored.
	 */
	@Override
	protected final PointF getCardPosition(TCard card, int columnIndex,
			int stackIndex)
	{
		int adjCardIndex = columnIndex;
		if (isRowLayout) {
			adjCardIndex = 3;
			int oref = discardPile.indexOf(card);
			int size = discardPile.size();
			if ((size - oref) <= adjCardIndex) {
				stackIndex = adjCardIndex - (size - oref);
			} else {
				stackIndex = 0;
			}
		}
		if (fanned) {
			// Lifts the fan by 2.7 card heights, or 3.4 in row layout.
			int hfirst = (int) (TCard.getCardHeight() * 2.7F);
			if (isRowLayout) {
				hfirst = (int) (hfirst + TCard.getCardHeight() * 0.7F);
			}
			if (isMirrored()) {
				float xDelta = -(computeXOffset(adjCardIndex,
						adjCardIndex - stackIndex - 1) * 1.5F);
				return new PointF(0, xDelta - hfirst);
			} else {
				float xDelta = computeXOffset(adjCardIndex, stackIndex) * 1.5F;
				return new PointF(0, xDelta - hfirst);
			}
		} else {
			return super.getCardPosition(card, adjCardIndex, stackIndex);
		}
	}

	/**
	 * Every column and foundation must hold at least its base entry, since the top is read
	 * without a size check. Columns are tried from last to first and the first match wins.
	 */
	@Override
	public synchronized TCard findDropTarget(TCard draggedCard, float x, float y)
	{
		// First pass over columns, last to first, tests only the horizontal hit. It skips the
		// dragged card, busy or disabled tops and the card's own column, and which y band counts
		// depends on the layout mode.
		for (int iColumn = tableau.size() - 1; iColumn >= 0; iColumn--) {
			ArrayList<TCard> column = tableau.get(iColumn);
			TCard last = column.get(column.size() - 1);
			if (last == draggedCard) {
				continue;
			}
			if (last.busy || !last.enabled) {
				continue;
			}
			if ((draggedCard.getPileType() == 0)
					&& (iColumn == draggedCard.getPileIndex())) {
				continue;
			}
			// Split layout bounds y between the column's first slot and its bottom, so upper and
			// lower rows don't catch each other's drops.
			if (this.splitLayout) {
				int yTop = (int) getCardPosition(iColumn, 0).y;
				int yBottom = getColumnBottom(iColumn);

				if (yTop <= y && y <= yBottom) {
					if (last.containsX(x)) {
						return last;
					}
				}
			} else if ((!this.stackOverlap && y >= originY2)
					|| (this.stackOverlap && y < this.originY)) {
				if (last.containsX(x)) {
					return last;
				}
			} else if (this.stackOverlap && bottomLimit > this.originY2
					&& y < bottomLimit) {
				if (last.containsX(x)) {
					return last;
				}
			}
		}
		// Foundations are tried only if no column matched, and they need a full hit test and
		// isSelectable.
		for (int iColumn = foundations.size() - 1; iColumn >= 0; iColumn--) {
			ArrayList<TCard> column = foundations.get(iColumn);
			TCard last = column.get(column.size() - 1);
			if (last == draggedCard) {
				continue;
			}
			if (!this.isSelectable(last)) {
				continue;
			}
			if (last.contains(x, y)) {
				return last;
			}
		}
		return null;
	}

	protected boolean isSelectable(TCard card)
	{
		return !card.busy && card.enabled;
	}

	/**
	 * Scans each column from the top down, so the uppermost overlapping card wins. It returns that
	 * card with every card above it. While a spread is active (savedCards set), it only marks the
	 * touch handled and returns null.
	 */
	@Override
	public final synchronized ArrayList<TCard> getCardsAt(
			float x, float y)
	{
		this.pendingSelection = savedCards != null;
		ArrayList<TCard> cardGroup = new ArrayList<TCard>();
		if (savedCards == null) {
			for (ArrayList<TCard> column : this.tableau) {
				for (int cardIndex = column.size() - 1; cardIndex >= 0; cardIndex--) {
					TCard card = column.get(cardIndex);
					if (card.busy || !card.enabled) {
						continue;
					}
					if (!card.isFaceUp() || card.suit < 0) {
						continue;
					}
					if (card.contains(x, y)) {
						cardGroup.add(card);
						boolean first = false;
						// Adds the cards after the touched one in column order, which are the
						// cards stacked on it.
						for (TCard card2 : column) {
							if (!first) {
								first = card2 == card;
								continue;
							}
							cardGroup.add(card2);
						}
						return cardGroup;
					}
				}
			}
		} else {
			this.view.touchHandled = true;
		}
		return null;
	}

	/**
	 * With a spread from onLongPress active, a hit on a spread card returns it and every later
	 * spread card, sets isLocked and calls restoreHeldCards. A miss returns null. Otherwise it
	 * searches the columns as getCardsAt does, adding snap mode and the discard top.
	 */
	@Override
	public synchronized ArrayList<TCard> findCardsAtPoint(
			float x, float y)
	{
		this.pendingSelection = savedCards != null;
		ArrayList<TCard> cardGroup = new ArrayList<TCard>();
		if (savedCards != null) {
			this.view.touchHandled = true;
			for (TCard card : savedCards) {
				if (card.busy || !card.enabled) {
					continue;
				}
				if (!card.isFaceUp() || card.suit < 0) {
					continue;
				}
				if (card.contains(x, y)) {
					cardGroup.add(card);
					boolean first = false;
					for (TCard card2 : savedCards) {
						if (!first) {
							first = card2 == card;
							continue;
						}
						cardGroup.add(card2);
					}
					this.isLocked = true;
					this.restoreHeldCards(cardGroup);
					return cardGroup;
				}
			}
			return null;
		} else {
			for (ArrayList<TCard> column : tableau) {
				int lastIndex = column.size() - 1;
				TCard lowestSnapCard = null;
				if (this.view.snapEnabled) {
					// A touch on a face-down card picks the lowest face-up
					// card above it.
					TCard candidate = null;
					// Scanning from the top, each face-up card not under the touch becomes the
					// candidate, so the lowest one wins. A touched face-down card picks it, and a
					// touched face-up card stops with no snap. E.g. [base, down, down, up5, up6]
					// with a touch only on index 2 picks up5, so up5 and up6 are returned.
					for (int ii = lastIndex; ii >= 0; --ii) {
						TCard snap = column.get(ii);
						if (snap.contains(x, y)) {
							if (snap.isFaceUp()) {
								break;
							}
							if (candidate != null) {
								lowestSnapCard = candidate;
								break;
							}
						} else if (snap.isFaceUp()) {
							candidate = snap;
						}
					}
				}
				for (int ii = lastIndex; ii >= 0; --ii) {
					TCard card = column.get(ii);
					if (card.busy) {
						continue;
					}
					if (!card.enabled) {
						continue;
					}
					if (!card.isFaceUp() || card.suit < 0) {
						continue;
					}

					// Pick the touched card or the snap target card.
					if (lowestSnapCard == card
							|| (lowestSnapCard == null && card.contains(x, y))) {
						cardGroup.add(card);
						boolean first = false;
						for (TCard card2 : column) {
							if (!first) {
								first = card2 == card;
								continue;
							}
							cardGroup.add(card2);
						}
						return cardGroup;
					}
				}
			}
			// The discard top is offered as a one-card group.
			if (this.discardPile != null && this.discardPile.size() > 0) {
				TCard card = this.discardPile.get(this.discardPile.size() - 1);
				if (card.contains(x, y)) {
					cardGroup.add(card);
					return cardGroup;
				}
			}
		}
		return null;
	}

	/**
	 * Respaces both columns and runs their moves as one 0.05 s animation. A -1 index is ignored
	 * because layoutColumn returns null, and nothing runs while input is locked.
	 */
	protected final synchronized void animateColumns(int firstColumn, int secondColumn)
	{
		if (this.view != null && !this.inputLocked) {
			ArrayList<TCard> cards = new ArrayList<TCard>();
			ArrayList<PointF> positions = new ArrayList<PointF>();
			Object[] first = layoutColumn(firstColumn, true);
			Object[] second = layoutColumn(secondColumn, true);
			if (first != null) {
				cards.addAll((ArrayList<TCard>) first[0]);
				positions.addAll((ArrayList<PointF>) first[1]);
			}
			if (second != null) {
				cards.addAll((ArrayList<TCard>) second[0]);
				positions.addAll((ArrayList<PointF>) second[1]);
			}
			if (cards.size() > 0) {
				this.view.animateCards(cards, positions, 0.05F);
			}
		}
	}

	/**
	 * Returns false in this class, which makes moveStack refuse every move.
	 */
	protected boolean canStackPair(TCard pile, TCard card)
	{
		return false;
	}

	/**
	 * Drop hook; here it goes straight to moveStack.
	 */
	protected boolean dropStack(ArrayList<TCard> cards, TCard endCard)
	{
		return moveStack(cards, endCard);
	}

	/**
	 * Null here; a non-null result makes moveToFoundation leave the card's source pile as it is.
	 */
	protected int[] getSourceLocation(TCard card)
	{
		return null;
	}

	/**
	 * With animate false, layoutColumn has already set the new positions, so nothing is animated.
	 */
	protected final synchronized void animateColumn(int modifiedColumnIndex,
			boolean animate)
	{
		final Object[] params = this.layoutColumn(modifiedColumnIndex,
				animate);
		if (animate && params != null) {
			this.view.animateCards((ArrayList<TCard>) params[0],
					(ArrayList<PointF>) params[1], 0.05f);
		}
	}

	/**
	 * Respaces a column of at least two real cards when its top reaches the column bottom, its
	 * tightest gap is under cardHeightGap - 1, or compactLayout is on. Card 1 stays put, and cards
	 * from index 2 get new y values: set directly, or returned as {cards, target points} when
	 * animate is true. Returns null when nothing is respaced, while input is locked, or for a
	 * negative index.
	 */
	protected final synchronized Object[] layoutColumn(int modifiedColumnIndex,
			boolean animate)
	{
		if (this.inputLocked) {
			return null;
		}
		if (modifiedColumnIndex < 0) {
			return null;
		}
		ArrayList<TCard> column = tableau.get(modifiedColumnIndex);
		int size = column.size();
		if (size < 3) {
			return null;
		}
		int hoff = this.getColumnBottom(modifiedColumnIndex);
		TCard lastCard = column.get(size - 1);
		float closestGap = 0;
		TCard lastCard2 = column.get(1);
		// Finds the smallest y gap between neighbours from index 1 up; 0 counts as unset, so a
		// zero gap gets replaced by the next gap.
		for (int stackIndex = 2, max = column.size(); stackIndex < max; stackIndex++) {
			TCard currentCard = column.get(stackIndex);
			float gap = currentCard.getY() - lastCard2.getY();
			if (closestGap != 0) {
				closestGap = Math.min(closestGap, gap);
			} else {
				closestGap = gap;
			}
			lastCard2 = currentCard;
		}
		int cardHeight = TCard.getCardHeight();
		// Floor for any gap: the smaller of a twentieth of the card height and cardBaseGap.
		int minGap = Math.min(cardHeight / 20, this.cardBaseGap);
		if (lastCard.getY() + lastCard.height >= hoff
				|| closestGap < this.cardHeightGap - 1 || this.compactLayout) {
			// Space out the cards in the stack to fit.
			float cardTop = column.get(1).getY();
			// The spacing between the pile top card and the card deck top.
			// This might be negative.
			float tailSpacing = hoff - cardTop - lastCard.height;
			// An even spread over size - 1 steps, clamped to [minGap, cardHeightGap] and then
			// truncated. E.g. size 7 with tailSpacing 300 gives 300 / 6 = 50, which is cut to a
			// cardHeightGap of 40.
			float vSpace = tailSpacing / (size - 1);
			if (vSpace < minGap) {
				vSpace = minGap;
			} else if (vSpace > this.cardHeightGap) {
				vSpace = this.cardHeightGap;
			}
			vSpace = (int) vSpace;
			ArrayList<TCard> movedCards = new ArrayList<TCard>();
			ArrayList<PointF> startPositions = new ArrayList<PointF>();
			// Full spacing fits, so every card from index 2 goes cardHeightGap below the one
			// before, whether face-up or face-down.
			if (vSpace == this.cardHeightGap && !this.compactLayout) {
				for (int stackIndex = 2; stackIndex < size; stackIndex++) {
					TCard card0 = column.get(stackIndex);
					cardTop += vSpace;
					if (!animate) {
						card0.setXY(card0.getX(), cardTop);
					} else {
						movedCards.add(card0);
						startPositions.add(new PointF(card0.getX(), cardTop));
					}
				}
			} else {
				// Otherwise the face-down cards, counted from index 1 up to the first face-up
				// card, share one gap and the face-up cards share another.
				int downCards = 0;
				int ii = 1;
				while (ii < size) {
					TCard card = tableau.get(modifiedColumnIndex).get(ii);
					if (!card.isFaceUp()) {
						ii++;
						downCards++;
					} else
						break;
				}
				int upCards = size - downCards - 1;
				int upGap = 0;
				// Each face-down card takes minGap, and the rest is split over the gaps between
				// face-up cards, capped at cardHeightGap. E.g. tailSpacing 200, 2 down, 5 up,
				// minGap 5: (200 - 10) / 4 = 47, capped to 40. With fewer than 2 face-up cards the
				// gap stays 0.
				if (upCards >= 2) {
					upGap = (int) (tailSpacing - minGap * downCards)
							/ (upCards - 1);
					upGap = Math.min(this.cardHeightGap, upGap);
				}
				float downGap = 0;
				// Face-down cards share what the face-up gaps leave, clamped to [minGap,
				// cardBaseGap]. Continuing the example: (200 - 4 * 40) / 2 = 20.
				if (downCards > 0) {
					downGap = (int) (tailSpacing - (upCards - 1) * upGap)
							/ (downCards);
					downGap = Math.max(minGap, downGap);
					downGap = Math.min(this.cardBaseGap, downGap);
				}
				boolean faceUp;
				float vspacing;
				// When card 1 is face-down, cards start at downGap and switch to upGap after
				// downCards steps, so the first face-up card sits downGap below the last face-down
				// one.
				faceUp = column.get(1).isFaceUp();
				if (faceUp) {
					vspacing = upGap;
				} else {
					vspacing = downGap;
				}
				int downCount = 0;
				for (int stackIndex = 2; stackIndex < size; stackIndex++) {
					downCount++;
					TCard card0 = column.get(stackIndex);
					cardTop += vspacing;
					if (!animate) {
						card0.setXY(card0.getX(), cardTop);
					} else {
						movedCards.add(card0);
						startPositions.add(new PointF(card0.getX(), cardTop));
					}
					if (downCount == downCards) {
						vspacing = upGap;
					}
				}
			}
			// With animate false both lists come back empty, since the cards have already been
			// moved.
			return new Object[] { movedCards, startPositions };
		}
		return null;
	}

	/**
	 * With invert on a column card, sets the selection of every entry in that column, including
	 * index 0, and returns them all; otherwise only the given card.
	 */
	@Override
	public final ArrayList<TCard> selectCard(TCard card,
			boolean selected, boolean invert)
	{
		card.setSelected(selected);
		ArrayList<TCard> selectedCards = new ArrayList<TCard>();
		if (invert && card.getPileType() == 0) {
			for (TCard card2 : tableau.get(card
					.getPileIndex())) {
				card2.setSelected(selected);
				selectedCards.add(card2);
			}
		} else {
			selectedCards.add(card);
		}
		return selectedCards;
	}

	/**
	 * True if card is the column top, or lies in the run found by walking down from the top while
	 * canStackInSequence(card above, card below) holds. Index 0 is never visited, and with this
	 * class's canStackInSequence the run is just the top card.
	 */
	protected final boolean isMovableRun(TCard card)
	{
		boolean top = true;
		int size = tableau.get(card.getPileIndex()).size();
		if (card != tableau.get(card.getPileIndex()).get(size - 1)) {
			top = false;
			TCard last = null;

			boolean over = false;
			boolean first = false;

			for (int index = size - 1; index > 0; index--) {
				TCard current = tableau.get(card.getPileIndex()).get(index);
				if (!first) {
					first = true;
					over = true;
					last = current;
				} else if (this.canStackInSequence(last, current)) {
					last = current;
				} else {
					break;
				}
				if (current == card) {
					top = true;
				}
			}
			top &= over;
		}
		return top;
	}

	/**
	 * False in this class. The first argument is the card nearer the column top and the second is
	 * the card beneath it.
	 */
	protected boolean canStackInSequence(TCard pile, TCard card)
	{
		return false;
	}

	/**
	 * Returns true when the tap is consumed: when quick move and auto play are both off, when the
	 * card is on a foundation, or once a delayed move is posted. Returns false before the first
	 * move or when blocked, busy, touched or the card has just moved.
	 */
	protected final boolean handleTapMove(final TCard card0)
	{
		if (!GameOptions.getInstance().quickMove && !autoPlay) {
			return true;
		}
		if (!firstMoved) {
		} else if (!autoMoveBlocked && !card0.justMoved
				&& !CardGameView.isBusy() && !notifyTouched) {
			long now = System.currentTimeMillis();
			// An idle gap of more than 2 * shortDelayMs (1000 ms) since the last scheduled move
			// starts a new streak.
			if (now - lastMoveTime > shortDelayMs * 2) {
				consecutiveMoves = 0;
			}
			lastMoveTime = now;
			// Once a streak reaches streakLimit (3) moves, the delay drops from 500 ms to 150 ms.
			int delay = consecutiveMoves >= streakLimit ? longDelayMs
					: shortDelayMs;
			if (!card0.justMoved) {
				// Cards already on a foundation are never moved on from here.
				if (card0.getPileType() == 1) {
					return true;
				}
				// Stays true until the posted task runs, and each path there that still has a view
				// clears it.
				this.view.autoMoving = true;
				MyHelpers.handler.postDelayed(new Runnable() {
					public void run()
					{
						// Conditions are checked again when the task fires, because the board may
						// have changed during the delay; a busy view or a new touch cancels the
						// move.
						synchronized (TableauBase.this) {
							if (TableauBase.this.view != null) {
								if (CardGameView.isBusy()) {
									TableauBase.this.view.autoMoving = false;
								} else if (notifyTouched) {
									TableauBase.this.view.autoMoving = false;
								} else {
									if (card0.getPileType() != 1 && !notifyTouched) {
										consecutiveMoves++;
										if (TableauBase.this.moveToFoundation(
												card0, -1, true)) {
											TableauBase.this.onTapFinished();
										}
									}
									TableauBase.this.view.autoMoving = false;
								}
							}
						}
					}
				}, delay);
			}
			return true;
		}
		return false;
	}

	/**
	 * Moves card0 to a foundation and starts its animation; returns false with nothing changed
	 * when no pile accepts it. When getSourceLocation returns a location, the card is not removed
	 * from any list here.
	 */
	protected synchronized boolean moveToFoundation(final TCard card0, int pileIndex,
			boolean isAuto)
	{
		// A face-down card can move only when seedValue is non-zero.
		if (!card0.isFaceUp() && seedValue == 0) {
			return false;
		}
		int targetIndex = this.findTargetPile(card0, pileIndex);
		int sourceIndex = -1;
		if (targetIndex < 0) {
			// With seedValue 3, a card that no pile accepts still goes to foundation 1.
			if (seedValue == 3) {
				targetIndex = 1;
			} else {
				return false;
			}
		}
		boolean useShortTrip = false;
		int source = card0.getPileType();
		// Takes the card off its source pile by identity. For a column source, the new top is
		// enabled and sourceIndex is kept for the flip below.
		if (source == 3) {
			int index = -1;
			if (autoPlayer.recording) {
				index = discardPile.indexOf(card0);
			}
			discardPile.remove(card0);
			selectTopDrawCard();
			useShortTrip = isRowLayout;
		} else if (source == 1) {
			int oldFoundationIndex = card0.getPileIndex();
			int index = -1;
			if (autoPlayer.recording) {
				index = foundations.get(oldFoundationIndex)
						.indexOf(card0);
			}
			foundations.get(card0.getPileIndex()).remove(card0);
		} else {
			int[] source2 = getSourceLocation(card0);
			if (source2 == null) {
				sourceIndex = card0.getPileIndex();
				int index = -1;
				if (autoPlayer.recording) {
					index = tableau.get(sourceIndex).indexOf(
							card0);
				}
				tableau.get(sourceIndex).remove(card0);
				int size = tableau.get(sourceIndex).size();
				if (size > 0) {
					TCard lastCard2 = tableau.get(sourceIndex).get(
							size - 1);
					lastCard2.enabled = true;
				}
			}
		}
		card0.setLocation(1, targetIndex);
		foundations.get(targetIndex).add(card0);
		if (card0.isFlipping()) {
			card0.setFlipping(false);
		}
		onCardMoved(card0);
		// Clears every justMoved flag on columns and the discard pile, so handleTapMove stops
		// skipping those cards.
		for (ArrayList<TCard> column : tableau) {
			for (TCard tmp : column) {
				if (tmp.justMoved) {
					tmp.justMoved = false;
				}
			}
		}
		if (this.discardPile != null) {
			for (TCard tmp : this.discardPile) {
				if (tmp.justMoved) {
					tmp.justMoved = false;
				}
			}
		}
		int pileSize = foundations.get(targetIndex).size();
		final PointF posTarget = getPilePosition(targetIndex);

		// Only a column source sets flipCol, and flipTopIfFaceDown marks its exposed face-down top
		// as flipping before the animation.
		final int flipCol = sourceIndex;
		if (flipCol >= 0) {
			flipTopIfFaceDown(flipCol);
		}
		// During auto-complete each finished animation starts the next autoCompleteStep, giving
		// one move per animation.
		if (this.inputLocked) {
			this.view.setOnAnimeEnd(new Runnable() {
				public void run()
				{
					synchronized (TableauBase.this) {
						if (TableauBase.this.view != null) {
							autoCompleteStep();
						}
					}
				}
			});
		}
		// With the foundation effect on, the card plays animateSelect after the animation, flagged
		// last when it sits at index 13 or 26 of its pile.
		if (GameOptions.getInstance().foundationEffect) {
			this.view.setOnAnimeEnd(new Runnable() {
				public void run()
				{
					synchronized (TableauBase.this) {
						if (TableauBase.this.view != null) {
							int foundationColumn = card0.getPileIndex();
							if (foundationColumn < foundations
									.size()) {
								int idx = foundations.get(
										foundationColumn)
										.indexOf(card0);
								boolean last = idx == 13
										|| idx == 26;

								animateSelect(card0,
										last);
							}
						}
					}
				}
			});
		}
		// A column source flips its exposed card and respaces the column after the animation;
		// other sources redraw the board and score.
		if (flipCol >= 0) {
			this.view.setOnAnimeEnd(new Runnable() {
				public void run()
				{
					synchronized (TableauBase.this) {
						if (TableauBase.this.view != null) {
							startMoveTimer();
							flipTopCard(flipCol, true);
							drawFromStock();
						}
					}
				}
			});
		} else {
			this.view.setOnAnimeEnd(new Runnable() {
				public void run()
				{
					synchronized (TableauBase.this) {
						if (TableauBase.this.view != null) {
							redrawBoard();
							drawFromStock();
						}
					}
				}
			});
		}
		if (isAuto) {
			AppBean.playSe("se_put_l");
		}
		// Brought to the front as the animation starts, so it draws over the cards it passes.
		this.view.addStartTask(new Runnable() {
			public void run()
			{
				synchronized (TableauBase.this) {
					if (TableauBase.this.view != null) {
						bringToFront(card0);
					}
				}
			}
		});
		if (autoPlayer.recording) {
			int index = pileSize;
		}
		ArrayList<TCard> card = new ArrayList<TCard>();
		card.add(card0);
		ArrayList<PointF> pos = new ArrayList<PointF>();
		pos.add(posTarget);
		// quietMode is cleared just before the test, so addWasteCards is used only for a discard
		// source in row layout.
		quietMode = false;
		final ArrayList<TCard> pCards = !useShortTrip && !quietMode ? card
				: addWasteCards(card, pos);
		// Auto-complete and long streaks animate in 0.05 s instead of 0.14 s.
		float duration = this.inputLocked
				|| consecutiveMoves >= streakLimit ? 0.05f : 0.14f;
		this.view.animateCards(pCards, pos, duration);
		// onResumeGame also refreshes the run tints.
		onResumeGame();
		return true;
	}

	protected final void redrawBoard()
	{
		view.redraw();
		scoreBoard.refresh();
	}

	/**
	 * Returns the index of a foundation that takes card, or -1. With pileIndex >= 0 only that
	 * pile is tried; otherwise a base-rank card goes to the first empty pile and any other card to
	 * the first non-empty pile it extends. Suit 4 cards never qualify.
	 */
	protected int findTargetPile(TCard card, int pileIndex)
	{
		int targetIndex = -1;
		if (foundations.size() > 0 && card.suit != 4) {
			// Every pile is matched against the base entry of foundation 0.
			int baseRank = foundations.get(0).get(0).baseRank;
			if (pileIndex >= 0) {
				ArrayList<TCard> pile = foundations.get(pileIndex);
				// For a chosen pile, a base-rank card fits only while that pile is empty; any
				// other card needs canPlaceOnFoundation against the pile top.
				if (card.rank == baseRank && pile.size() == 1) {
					targetIndex = pileIndex;
				} else {
					targetIndex = canPlaceOnFoundation(pile.get(pile.size() - 1), card) ? pileIndex : -1;
				}
			} else if (card.rank == baseRank) {
				for (int cellIndex = 0; cellIndex < foundationCount; cellIndex++) {
					if (foundations.get(cellIndex).size() == 1) {
						targetIndex = cellIndex;
						break;
					}
				}
			}
			if (pileIndex < 0 && targetIndex < 0) {
				// Only the first foundationCount piles are searched.
				for (int cellIndex = 0; cellIndex < foundationCount; cellIndex++) {
					ArrayList<TCard> pile = foundations.get(cellIndex);
					int size = pile.size();
					if (size > 1 && canPlaceOnFoundation(pile.get(size - 1), card)) {
						return cellIndex;
					}
				}
			}
		}
		return targetIndex;
	}

	/**
	 * Same suit and exactly one rank higher; e.g. a rank 4 top accepts only rank 5 of its suit.
	 */
	protected boolean canPlaceOnFoundation(TCard top, TCard card)
	{
		return top.suit == card.suit && top.rank + 1 == card.rank;
	}

	/**
	 * Called by moveToFoundation after the card joins its foundation and before animations are
	 * queued; empty here.
	 */
	protected void onCardMoved(TCard card0)
	{
	}

	/**
	 * Moves at most one column top, from the first column that can move; the next step is queued
	 * by moveToFoundation while input stays locked. The move sound plays once per instance.
	 */
	protected final synchronized void autoCompleteStep()
	{
		// With input locked, moveToFoundation queues the next step when the animation ends, and
		// layoutColumn does nothing.
		inputLocked = true;
		if (!moveSoundPlayed) {
			AppBean.playSe("se_move");
			moveSoundPlayed = true;
		}
		// If no top moves, no further step is queued.
		for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
			int size = tableau.get(columnIndex).size();
			if (size > 1) {
				ArrayList<TCard> column = tableau.get(columnIndex);
				if (moveToFoundation(column.get(size - 1), -1, false)) {
					onMoveFinished();
					return;
				}
			}
		}
	}

	protected final void onMoveDone()
	{
		onResumeGame();
	}

	/**
	 * Invalidates the column top so it redraws with its new face, can respace the column with
	 * animation, and redraws the view; it does nothing once the view is gone.
	 */
	protected final synchronized void flipTopCard(int columnIndex, boolean relayout)
	{
		if (this.view != null) {
			int size = tableau.get(columnIndex).size();
			if (size > 1) {
				tableau.get(columnIndex).get(size - 1).invalidate();
			}
			if (relayout) {
				animateColumn(columnIndex, true);
			}
			view.redraw();
		}
	}

	/**
	 * Always false here; runs before flipTopCard when a foundation move from a column ends.
	 */
	protected static boolean startMoveTimer()
	{
		return false;
	}

	/**
	 * Starts the flip of a column top that canFlip allows; a column holding only its base entry is
	 * skipped.
	 */
	private void flipTopIfFaceDown(int columnIndex)
	{
		int size = tableau.get(columnIndex).size();
		if (size > 1) {
			TCard card = tableau.get(columnIndex).get(size - 1);
			if (card.canFlip()) {
				card.setFlipping(true);
				card.invalidate();
			}
		}
	}

	/**
	 * Centres the columns in width. The gap layoutType is the smaller of 30% of a card width and
	 * the spare width split over columns + 1 gaps. E.g. width 800, card 80, 8 columns: min(24, 160
	 * / 9 = 17) = 17, row width 8 * 97 - 17 = 759, originX2 = 20.
	 */
	protected final void computeColumnSpacing(int width)
	{
		int columns;
		if (splitLayout) {
			// Split layout counts the upper row rounded up, e.g. 7 columns give 4.
			columns = columnCount / 2 + (columnCount % 2 != 1 ? 0 : 1);
		} else {
			columns = columnCount;
		}
		layoutType = Math.min((int) (TCard.getCardWidth() * 0.3F),
				(width - TCard.getCardWidth() * columns) / (columns + 1));
		originX2 = (width - (columns * (TCard.getCardWidth() + layoutType) - layoutType)) / 2;
	}

	/**
	 * Moves the card from its current pile to (pileType, pileIndex), restores its enabled flag and
	 * raises it. Column and discard targets update justMoved through updateMovedFlags.
	 */
	@Override
	protected void onUndoCard(TCard card, int pileType, int pileIndex, boolean enabled)
	{
		int oldPileType = card.getPileType();
		switch (oldPileType) {
		case 0:
			tableau.get(card.getPileIndex()).remove(card);
			break;
		case 1:
			foundations.get(card.getPileIndex()).remove(card);
			break;
		case 2:
			drawPile.remove(card);
			break;
		case 3:
			discardPile.remove(card);
			break;
		default:
			break;
		}
		card.setLocation(pileType, pileIndex);
		card.enabled = enabled;
		switch (card.getPileType()) {
		case 0: {
			ArrayList<TCard> column = tableau.get(card.getPileIndex());
			column.add(card);
			updateMovedFlags(oldPileType, column, card);
			break;
		}
		case 1:
			foundations.get(card.getPileIndex()).add(card);
			break;
		case 2:
			drawPile.add(card);
			break;
		case 3:
			// Pad with placeholder cards up to the requested slot.
			while (pileIndex > discardPile.size()) {
				discardPile.add(new TCard(0, -1));
			}
			discardPile.add(pileIndex, card);
			// For the discard pile, pileIndex is the slot, and the card is enabled whatever flag
			// was passed.
			card.enabled = true;
			updateMovedFlags(oldPileType, discardPile, card);
			break;
		default:
			break;
		}
		bringToFront(card);
	}

	/**
	 * Only cards coming from a foundation are marked; the card they cover loses its flag once
	 * the pile has at least 2 entries for suit 3, or 3 for other suits.
	 */
	protected static void updateMovedFlags(int oldPileType, ArrayList<TCard> pile, TCard card)
	{
		int minSize = 1;
		if (oldPileType == 1) {
			card.justMoved = true;
			int size = pile.size();
			if (card.suit == 3) {
				minSize = 0;
			}
			// minSize ends as 2 for suit 3 and 3 otherwise; e.g. at size 3, the card at index 1
			// loses its flag.
			minSize += 2;
			if (size >= minSize) {
				pile.get(size - 2).justMoved = false;
			}
		}
	}

	/**
	 * Supplies foundation positions for moveToFoundation and getPileOrigin; null in this class.
	 */
	protected PointF getPilePosition(int columnIndex)
	{
		return null;
	}

	/**
	 * Uses the parent's origin when it gives one; otherwise columns (0) and foundations (1) are
	 * handled here, and other types give null.
	 */
	@Override
	protected PointF getPileOrigin(TCard card,
			int pileType, int pileIndex, int slot)
	{
		PointF pt = super.getPileOrigin(card, pileType,
				pileIndex, slot);
		if (pt != null) {
			return pt;
		}
		PointF origin = null;
		switch (pileType) {
		case 0:
			// Stack indices 0 and 1 both map to the column's first slot. Deeper cards go one
			// cardHeightGap below the card at slot - 1 as currently placed, so they follow a
			// compressed column; the column must already hold slot entries.
			if (slot <= 1) {
				slot = 0;
			}
			origin = getCardPosition(pileIndex, slot);
			ArrayList<TCard> column = tableau.get(pileIndex);
			if (slot > 1) {
				origin.y = column.get(slot - 1).getPosition().y + cardHeightGap;
			}
			break;
		case 1:
			origin = getPilePosition(pileIndex);
			break;
		}
		return origin;
	}

	/**
	 * Moves cardStack onto endCard's column if canStackPair allows it: takes the cards off the
	 * source, appends them to the target and animates them. The cards keep their current vertical
	 * spacing.
	 */
	private synchronized boolean moveStack(ArrayList<TCard> cardStack,
			TCard endCard)
	{
		final TCard firstCard = cardStack.get(0);
		final int sourceColumnIndex = firstCard.getPileIndex();
		// Checked before anything changes, so a refused move leaves the board as it was.
		if (!canStackPair(firstCard, endCard)) {
			return false;
		}
		final int source = firstCard.getPileType();
		final int flipColumnIndex;
		boolean useShortTrip = false;
		if (source == 3) {
			int index = -1;
			if (autoPlayer.recording) {
				index = discardPile.indexOf(firstCard);
			}
			discardPile.remove(firstCard);
			selectTopDrawCard();
			useShortTrip = isRowLayout;
			flipColumnIndex = -1;
		} else if (source == 0) {
			final int oldBottomIndex = firstCard.getPileIndex();
			flipColumnIndex = firstCard.getPileIndex();
			int index = -1;
			if (autoPlayer.recording) {
				index = tableau.get(oldBottomIndex).indexOf(
						firstCard);
			}
			// Every card of the stack leaves the source column, not only the first.
			for (TCard card1 : cardStack) {
				tableau.get(firstCard.getPileIndex()).remove(card1);
			}
			int size1 = tableau.get(firstCard.getPileIndex()).size();
			if (size1 > 0) {
				TCard lastCard = tableau.get(firstCard.getPileIndex())
						.get(size1 - 1);
				lastCard.enabled = true;
				// The new top is invalidated only when an undo manager exists.
				if (undoManager != null) {
					lastCard.invalidate();
				}
			}
			// After the animation the source column's top is redrawn without respacing.
			this.view.setOnAnimeEnd(new Runnable() {
				public void run()
				{
					if (TableauBase.this.view != null) {
						flipTopCard(sourceColumnIndex, false);
					}
				}
			});
		} else {
			flipColumnIndex = -1;
			if (source == 1) {
				int oldFoundationIndex = firstCard.getPileIndex();
				int index = -1;
				if (autoPlayer.recording) {
					index = foundations.get(oldFoundationIndex)
							.indexOf(firstCard);
				}
				foundations.get(firstCard.getPileIndex()).remove(
						firstCard);
				// A card taken from a foundation is marked justMoved, while endCard's flag is
				// cleared below.
				firstCard.justMoved = true;
			}
		}
		endCard.justMoved = false;
		if (flipColumnIndex >= 0) {
			flipTopIfFaceDown(flipColumnIndex);
		}
		final int targetColumnIndex = endCard.getPileIndex();

		float hoff = endCard.getX();

		// The first card goes cardHeightGap below endCard, or exactly onto it when the target
		// column holds only its base entry.
		float top = endCard.getY();
		int onTableauCardCount = tableau
				.get(endCard.getPileIndex()).size();
		if (onTableauCardCount > 1) {
			top += this.cardHeightGap;
		}

		ArrayList<TCard> cards = new ArrayList<TCard>();
		ArrayList<PointF> pts = new ArrayList<PointF>();
		PointF lastPt = null;
		int cardIndex = -1;
		for (TCard tmp : cardStack) {
			cardIndex++;
			tmp.setLocation(0, targetColumnIndex);
			tableau.get(targetColumnIndex).add(tmp);
			bringToFront(tmp);
			if (lastPt != null) {
				// Each later card keeps the gap it had at the source. E.g. cards at y 300 and 340
				// dropped on an endCard at 500 with gap 40 land at 540 and 580.
				float cardInc = tmp.getY() - lastPt.y;
				top += cardInc;
			}
			lastPt = tmp.getPosition();
			pts.add(new PointF(hoff, top));
			// A joker placed first takes no rank.
			if (cardIndex == 0 && tmp.suit == 4) {
				tmp.rank = -1;
				tmp.updateFace();
			}
		}
		if (autoPlayer.recording) {
			int currentSize = cardStack.size();
		}
		quietMode = false;
		// As in moveToFoundation, addWasteCards is used only for a discard source in row layout.
		cards = !useShortTrip && !quietMode ? cardStack : addWasteCards(
				cardStack, pts);
		this.view.setOnAnimeEnd(new Runnable() {
			public void run()
			{
				if (TableauBase.this.view != null) {
					// flipColumnIndex is -1 for sources other than a column, and layoutColumn
					// ignores that index.
					animateColumns(flipColumnIndex,
							targetColumnIndex);
				}
			}
		});
		this.view.setOnAnimeEnd(new Runnable() {
			public void run()
			{
				synchronized (TableauBase.this) {
					if (TableauBase.this.view != null) {
						onMoveDone();
					}
				}
			}
		});
		this.view.moveCardsDelayed(cards, pts, 0.2f, 0, true);
		return true;
	}

	/**
	 * Shifts the positions computed in this class by the parent's offsets after it has run.
	 */
	@Override
	protected void adjustOffsets()
	{
		super.adjustOffsets();
		originX2 += offsetX;
		originY2 += offsetY;
		// sideColumnsLeft is a horizontal position, hence offsetX.
		sideColumnsLeft += offsetX;
		bottomLimit += offsetY;
	}

	/**
	 * Fanned mode caps the margin at a quarter of the height left under the score board, less 2
	 * and divided by 1.5. E.g. cy 1000 and board 80 give (900 / 4 - 2) = 223, then 148.
	 */
	@Override
	protected final int scaleForScreen(int defaultMargin, int cx,
			int cy, float scale)
	{
		int margin = super.scaleForScreen(defaultMargin, cx,
				cy, scale);
		if (fanned) {
			int cardRows = (int) ((cy - scoreBoard.height - 20.0F) / 4.0F - 2.0F);
			cardRows /= 1.5f;
			margin = Math.min(cardRows, margin);
		}
		return margin;
	}

	/**
	 * Places the columns between the side piles and, when stockLeft >= 0, the stock. It sets
	 * originY2 under a top score bar and moves originY down 1.4 card heights, or 1.9 in row
	 * layout.
	 */
	protected void layoutBoard(int width, int height)
	{
		int tableauWidth = (TCard.getCardWidth() + layoutType) * columnCount - layoutType;
		int sideColumns = getSideColumnCount();
		int cardWidth = TCard.getCardWidth();
		// Width needed is the columns, each side pile as a card width plus 2, and two more card
		// widths; if that exceeds width, layoutType is recomputed from what remains.
		if (tableauWidth + (TCard.getCardWidth() + 2) * sideColumns + cardWidth + TCard.getCardWidth() > width) {
			layoutType = (width - TCard.getCardWidth() * columnCount
					- (TCard.getCardWidth() + 2) * sideColumns - cardWidth - TCard.getCardWidth()) / columnCount;
		}
		int usedWidth = (TCard.getCardWidth() + layoutType) * columnCount - layoutType;
		originY2 = 10;
		if (Score.barPosition == 1) {
			originY2 = (int) Math.max(originY2, scoreBoard.height + 2.0F);
		}
		int sideMargin = (int) (width * 0.012F);
		// Mirrored: side piles start at sideMargin on the left, and the columns are centred to
		// their right, bounded by stockLeft when there is a stock.
		if (isMirrored()) {
			this.sideColumnsLeft = sideMargin;
			if (this.stockLeft < 0) {
				int left = this.sideColumnsLeft + (TCard.getCardWidth() + 2) * sideColumns;
				originX2 = (width - (sideColumns * (TCard.getCardWidth() + 2) + this.sideColumnsLeft) - usedWidth) / 2 + left;
			} else {
				// Each call shifts stockLeft by a third of a card width, leftwards here and
				// rightwards in the other branch.
				this.stockLeft -= TCard.getCardWidth() / 3;
				int left = this.sideColumnsLeft + (TCard.getCardWidth() + 2) * sideColumns;
				originX2 = (this.stockLeft - (sideColumns * (TCard.getCardWidth() + 2) + this.sideColumnsLeft) - usedWidth) / 2
						+ left;
				// When the score bar in position 0 reaches past originX2, the columns start below
				// it.
				if (Score.barPosition == 0 && originX2 <= scoreBoard.getX() + scoreBoard.width) {
					originY2 = (int) (scoreBoard.getY() + scoreBoard.height + 2.0F);
				}
			}
		} else {
			// Here sideColumnsLeft is the x where the side columns start on the right; mirrored, it is
			// the left margin.
			this.sideColumnsLeft = width - sideColumns * (TCard.getCardWidth() + 3) - sideMargin;
			if (this.stockLeft < 0) {
				originX2 = (this.sideColumnsLeft - usedWidth) / 2;
			} else {
				this.stockLeft += TCard.getCardWidth() / 3;
				int left = this.stockLeft + TCard.getCardWidth();
				originX2 = (this.sideColumnsLeft - (this.stockLeft + TCard.getCardWidth()) - usedWidth) / 2 + left;
			}
		}
		originY = (int) (originY + TCard.getCardHeight() * 1.4F);
		if (isRowLayout) {
			originY = (int) (originY + TCard.getCardHeight() * 0.5F);
		}
		// A landscape view with scoreSize 1 lowers the columns by 50 density-scaled pixels.
		if (GameOptions.getInstance().scoreSize == 1 && width > height) {
			originY2 = (int) (50.0F * MyHelpers.getDensity()) + originY2;
		}
	}

	/**
	 * Number of side piles that layoutBoard makes room for; the cell count by default.
	 */
	protected int getSideColumnCount()
	{
		return getCellCount();
	}

	/**
	 * The piles that stand beside the columns: the foundations.
	 */
	protected int getCellCount()
	{
		return foundationCount;
	}

	/**
	 * Adds only the instance lock around the parent's auto play.
	 */
	@Override
	protected final synchronized boolean tryAutoPlay(boolean force)
	{
		return super.tryAutoPlay(force);
	}

	/**
	 * Also reports locked during a streak of streakLimit or more tap moves, until handleTapMove
	 * resets consecutiveMoves after an idle gap.
	 */
	@Override
	protected final boolean isInputLocked()
	{
		return inputLocked || consecutiveMoves >= streakLimit;
	}

	/**
	 * After an auto-play move, refreshes the column tops that may flip. It respaces every column
	 * unless the move went from a pile that is not a column to one that is not a column.
	 */
	@Override
	protected final void onAutoPlayMoved(ArrayList<TCard> cards, AutoPlayManager.PlayItem item)
	{
		boolean relayout = true;
		boolean fromTableau;
		switch (item.from.pileType) {
		case 0: {
			ArrayList<TCard> column = tableau.get(item.from.pileIndex);
			TCard card = column.get(column.size() - 1);
			if (card.canFlip()) {
				card.invalidate();
			}
			fromTableau = true;
			break;
		}
		default:
			fromTableau = false;
			break;
		}
		switch (item.to.pileType) {
		case 0: {
			// For target index 99, every column's top is refreshed instead of one column's.
			if (item.to.pileIndex == 99) {
				for (ArrayList<TCard> column : tableau) {
					TCard card = column.get(column.size() - 1);
					if (card.canFlip()) {
						card.invalidate();
					}
				}
				break;
			}
			// Refreshes the last moved card, but only when more than one card moved.
			int size = cards.size();
			if (size > 1) {
				TCard card = cards.get(size - 1);
				if (card.canFlip()) {
					card.invalidate();
				}
			}
			break;
		}
		default:
			relayout = fromTableau;
			break;
		}
		if (relayout) {
			for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
				layoutColumn(columnIndex, false);
			}
			this.view.redraw();
		}
	}

	/**
	 * Adds the columns under key 0 and the foundations under key 1 to the parent's map, skipping
	 * empty lists.
	 */
	@Override
	protected SparseArray<ArrayList<ArrayList<TCard>>> buildPileMap()
	{
		SparseArray<ArrayList<ArrayList<TCard>>> piles = super.buildPileMap();
		if (foundations.size() > 0) {
			piles.put(1, foundations);
		}
		if (tableau.size() > 0) {
			piles.put(0, tableau);
		}
		return piles;
	}

	/**
	 * With colorRuns on, reapplies the run tints; otherwise clears the tint on face-up column
	 * cards and invalidates their bounds.
	 */
	@Override
	protected final void onResume()
	{
		super.onResume();
		if (GameOptions.getInstance().colorRuns) {
			if (tableau.size() > 0) {
				updateRunTints();
			}
		} else {
			Rect cardsToRefresh = null;
			Iterator<ArrayList<TCard>> it = tableau
					.iterator();

			while (it.hasNext()) {
				ArrayList<TCard> column = it.next();
				for (TCard card1 : column) {
					if (card1.isFaceUp() && card1.tintColor != 0) {
						card1.tintColor = 0;
						cardsToRefresh = MyHelpers.union(
								cardsToRefresh, card1.getBounds());
					}
				}
				// The union keeps growing across columns, so each invalidate covers this column
				// and the ones before it.
				if (cardsToRefresh != null) {
					view.invalidateArea(cardsToRefresh);
				}
			}
		}
	}

	@Override
	protected final void onResumeGame()
	{
		super.onResumeGame();
		updateRunTints();
	}

	/**
	 * Only in tapMode 2: tries to move the single card onto another column, starting after its own
	 * column; a card not in a column tries every column from 0.
	 */
	protected boolean tryRecoverMove(TCard card)
	{
		boolean moved = false;
		if (GameOptions.getInstance().tapMode != 2) {
			AppBean.playSe("se_cancel");
			return false;
		}
		switch (card.getPileType()) {
		case 0:
			moved = tryMoveToColumn(card, card.getPileIndex());
			break;
		case 3:
			moved = tryMoveToColumn(card, -1);
			break;
		default:
			moved = tryMoveToColumn(card, -1);
			break;
		}
		return moved;
	}

	/**
	 * First tries columns that hold real cards, then a second pass that also allows empty columns.
	 * If both fail, a multi-card group gets the cancel sound and a tap animation.
	 */
	@Override
	public synchronized boolean onSingleTapInCard(
			ArrayList<TCard> cards)
	{
		boolean moved = false;
		if (GameOptions.getInstance().tapMode != 2) {
			AppBean.playSe("se_cancel");
			return false;
		}
		int columnIndex = -1;
		if (cards.get(0).getPileType() == 0) {
			columnIndex = cards.get(0).getPileIndex();
		}
		moved = this.tryPlaceOnAnyColumn(cards, columnIndex, false);
		if (!moved) {
			moved = this.tryPlaceOnAnyColumn(cards, columnIndex, true);
			if (!moved && cards.size() > 1) {
				AppBean.playSe("se_cancel");
				animateTap(cards.get(0));
			}
		}
		if (moved) {
			AppBean.playSe("se_put_s");
		}
		return moved;
	}

	/**
	 * Tries each other column in order after columnIndex, wrapping around, and drops on its top
	 * via dropStack; the first success stops. With homeOnly false, columns holding only their base
	 * entry are skipped. E.g. 7 columns from column 5: 6, 0, 1, 2, 3, 4.
	 */
	protected boolean tryPlaceOnAnyColumn(ArrayList<TCard> cards,
			int columnIndex, boolean homeOnly)
	{
		TCard firstCard = cards.get(0);
		boolean moved = false;
		int columnIndex2 = columnIndex;
		for (int index = 0; index < columnCount; index++) {
			columnIndex2++;
			if (columnIndex2 >= columnCount) {
				columnIndex2 = 0;
			}
			// Stop when we return to the initial position.
			if (columnIndex2 == columnIndex) {
				break;
			}
			ArrayList<TCard> column = tableau.get(columnIndex2);
			int columnSize = column.size();
			if (columnSize == 1 && !homeOnly) {
				continue;
			}
			TCard lastCard = column.get(columnSize - 1);
			moved = dropStack(cards, lastCard);
			if (moved) {
				break;
			}
		}
		return moved;
	}

	/**
	 * Single-card form of onSingleTapInCard; the cancel feedback is skipped while cancelSoundMuted
	 * is set.
	 */
	protected final boolean tryMoveToColumn(TCard card0, int columnIndex)
	{
		boolean moved = false;
		ArrayList<TCard> cards = new ArrayList<TCard>();
		cards.add(card0);
		moved = this.tryPlaceOnAnyColumn(cards, columnIndex, false);
		if (!moved) {
			moved = this.tryPlaceOnAnyColumn(cards, columnIndex, true);
		}
		if (moved) {
			AppBean.playSe("se_put_s");
		} else if (!this.cancelSoundMuted) {
			playSound("se_cancel");
			animateTap(card0);
		}
		return moved;
	}

	/**
	 * Consumes the tap if the parent does, if the clock isn't running, or if
	 * restoreHeldCards(null) returns true, checked in that order.
	 */
	@Override
	public synchronized boolean onSingleTap(TCard card0)
	{
		return super.onSingleTap(card0) || !isClockRunning()
				|| this.restoreHeldCards(null);
	}

	/**
	 * Spreads a column's face-up cards when it holds at least two real cards, the card under the
	 * top is face-up, and the top sits less than 0.8 cardHeightGap below it. Does nothing while a
	 * spread is showing.
	 */
	@Override
	public synchronized void onLongPress(TCard card)
	{
		if (savedCards == null || savedCards.size() <= 0) {
			final int iColumn = card.getPileIndex();
			ArrayList<TCard> column = tableau.get(iColumn);
			final int lastIndex = column.size() - 1;
			if (lastIndex > 1) {
				TCard card1 = column.get(lastIndex - 1);
				TCard lastCard = column.get(lastIndex);
				if (!card1.isFaceUp()) {
					return;
				}
				if (lastCard.getY() - card1.getY() >= cardHeightGap * 0.8) {
					return;
				}
				ArrayList<TCard> newStack = new ArrayList<TCard>();
				int index = -1;
				// Skips the base entry at index 0 and every face-down card.
				for (TCard card0 : column) {
					index++;
					if (index > 0) {
						if (card0.isFaceUp()) {
							newStack.add(card0);
						}
					}
				}
				spreadCards(newStack);
			}
		}
	}

	/**
	 * Keeps the cards and their positions in savedCards and savedPositions for findCardsAtPoint
	 * and restoreHeldCards. Then it animates the cards into rows from the top-left, below the
	 * score board.
	 */
	private void spreadCards(ArrayList<TCard> cards)
	{
		showCount();
		this.view.stopAnimation();
		this.pendingSelection = true;
		this.savedCards = cards;
		int ncards = cards.size();

		int px = offsetX;
		int py = (int) scoreBoard.height + offsetY;

		int oneCardWidth = TCard.getCardWidth();
		// Each step moves 90% of a card width across and 1.5% of a card height down, so later
		// cards overlap earlier ones slightly.
		int dx = (int) (oneCardWidth * 0.90f);
		int dy = (int) (TCard.getCardHeight() * 0.015f);
		if (view.getWidth() < view.getHeight() && GameOptions.getInstance().showToolbar
				&& GameOptions.getInstance().showHeader) {
			py = (int) (py + 40.0F * MyHelpers.getDensity());
		}
		// A landscape view with scoreSize 1 replaces the start y entirely, dropping the score
		// board and offsetY terms.
		if (GameOptions.getInstance().scoreSize == 1
				&& view.getWidth() > view.getHeight()) {
			py = (int) (50.0F * MyHelpers.getDensity());
		}
		ArrayList<TCard> movedCards = new ArrayList<TCard>();
		ArrayList<PointF> pt = new ArrayList<PointF>();
		this.savedPositions = new ArrayList<PointF>();
		for (TCard card : this.savedCards) {
			this.savedPositions.add(card.getPositionCopy());
			movedCards.add(card);
			pt.add(new PointF(px, py));
			// Lay the cards out in rows, reversing direction at each edge.
			if (px + dx + oneCardWidth >= view.getWidth()
					- marginY) {
				// At the right edge the step is taken once more before it reverses, so the next
				// card keeps the same x one row lower. At the left edge px is set so that adding
				// dx lands on offsetX.
				px += dx;
				dx = -dx;
				py += 0.7f * TCard.getCardHeight();
			} else if (px + dx <= offsetX) {
				dx = -dx;
				px = offsetX - dx;
				py += 0.7f * TCard.getCardHeight();
			}
			px += dx;
			py += dy;
			bringToFront(card);
		}
		this.view.animateCards(movedCards, pt, 0.10f);
	}

	/**
	 * Run tints are refreshed only after a successful undo.
	 */
	@Override
	public final synchronized boolean undo()
	{
		final boolean success = super.undo();
		if (success) {
			updateRunTints();
		}
		return success;
	}

	/**
	 * Refreshes the run tints after the parent has finished the animation.
	 */
	@Override
	protected final void finishAnimation()
	{
		super.finishAnimation();
		updateRunTints();
	}

	// Tints face-up cards that are not part of the movable run at the bottom
	// of each column.
	private void updateRunTints()
	{
		// Runs only while highlightRuns is set.
		if (highlightRuns) {
			Rect rcCards = null;
			for (ArrayList<TCard> column : tableau) {
				int size = column.size();
				if (size > 0) {
					TCard card0 = column.get(size - 1);
					int lastSequenceAt = size - 1;
					// Walks down from the top while canExtendRun(the length the run would reach)
					// and canStackInSequence both hold, so lastSequenceAt ends at the run's lowest
					// index. E.g. size 6 with cards 3 to 5 in sequence gives 3.
					for (int ii = size - 2; ii > 0; ii--) {
						TCard lastCard1 = column.get(ii);
						if (canExtendRun(size - ii)
								&& this.canStackInSequence(card0, lastCard1)) {
							card0 = lastCard1;
							lastSequenceAt = ii;
						} else {
							break;
						}
					}
					if (lastSequenceAt > 0) {
						// Face-up cards below the run get the tint constant and the run's cards
						// are cleared to 0; only cards whose tint changes add to the redraw area.
						for (int ii = 1; ii < lastSequenceAt; ii++) {
							TCard card1 = column.get(ii);
							if (!card1.isFaceUp())
								continue;
							if (card1.tintColor != 1722460842) {
								card1.tintColor = 1722460842;
								rcCards = MyHelpers.union(rcCards,
										card1.getBounds());
							}
						}
						for (int ii = lastSequenceAt; ii < size; ii++) {
							TCard card1 = column.get(ii);
							if (card1.tintColor != 0) {
								card1.tintColor = 0;
								rcCards = MyHelpers.union(rcCards,
										card1.getBounds());
							}
						}
						continue;
					} else {
						for (int ii = 1; ii < size; ii++) {
							TCard card1 = column.get(ii);
							if (!card1.isFaceUp())
								continue;
							if (card1.tintColor != 1722460842) {
								card1.tintColor = 1722460842;
								rcCards = MyHelpers.union(rcCards,
										card1.getBounds());
							}
						}
						continue;
					}
				} else {
					// A column with no entries at all returns at once, skipping the columns after
					// it and the invalidate.
					return;
				}
			}
			if (rcCards != null) {
				view.invalidateArea(rcCards);
			}
		}
	}

	/**
	 * Hook for updateRunTints: given the length a run would reach, says whether it may grow; no
	 * limit in this class.
	 */
	protected boolean canExtendRun(int cards)
	{
		return true;
	}
}
