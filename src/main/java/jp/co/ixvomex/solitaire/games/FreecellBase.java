package jp.co.ixvomex.solitaire.games;

import android.graphics.PointF;
import android.util.SparseArray;

import java.util.ArrayList;

import jp.co.ixvomex.solitaire.cardgame.AutoPlayManager;
import jp.co.ixvomex.solitaire.cardgame.CardGameView;
import jp.co.ixvomex.solitaire.cardgame.TCard;
import jp.co.ixvomex.solitaire.common.AppBean;
import jp.co.ixvomex.solitaire.common.GameOptions;

/**
 * Base for free-cell games. Pile type 4 is freeCells, type 0 is a tableau column and type 1 is
 * foundations. Scores change only while scoreBoard.mode is nonzero.
 */
abstract class FreecellBase extends TableauBase {

  protected int     topOffset;
  protected int     leftOffset;

  ArrayList<ArrayList<TCard>> freeCells = new ArrayList<>();        // fourth pile
  /**
   * Loops over freeCells run to this count, so freeCells must hold at least this many lists.
   */
  int     freeCellCount     = 4;                     // freecell count
  ArrayList<ArrayList<TCard>> extraStacks;

  protected static int initialScore     = 0;
  protected static int moveScore        = 10;
  protected static boolean timeBonusEnabled  = true;

  protected static int columnGap        = 3;
  protected static int rightMargin      = 7;

  public FreecellBase(CardGameView view, String gameKey) {
    super(view, gameKey);
  }

  // reset game
  @Override
  protected final void resetState() {
    super.resetState();
    highlightRuns = GameOptions.getInstance().colorRuns;
    // set score board mode
    scoreBoard.mode = 1;
    addScore(initialScore);
  }

  // adds score and call ScoreBoard.setScore
  private void addScore(int score) {
    // Mode 0 disables scoring completely, including its undo record.
    if (scoreBoard.mode == 0) return;
    // The amount is recorded before the total changes so that undo can take back exactly this
    // amount.
    recordUndoScore(score);
    this.score += score;
    scoreBoard.setScore(this.score);
  }

  // for free-cell normal cases
  @Override
  protected final synchronized boolean moveToFoundation(TCard card, int targetPile, boolean animating) {
    // if card is on pile 1
    boolean fromFoundation = card.getPileType() == 1;
    // The source pile is read before this call because the move changes it. Only moves that do not
    // start on pile 1 earn moveScore.
    boolean isMoved = super.moveToFoundation(card, targetPile, animating);
    // if moved
    if (isMoved && !fromFoundation)
      switch (scoreBoard.mode) {
          case 1: addScore(moveScore); break; // move
      }
    return isMoved;
  }

  // called when finished
  @Override
  protected final void onFinishing() {
    // if score mode
    if (scoreBoard.mode == 1 && timeBonusEnabled) {
      // add time bonus
      int elapsed = scoreBoard.getTime();
      // The time bonus is 700000 / elapsed, so 350 seconds gives 2000, and an elapsed of 0 gives
      // nothing instead of dividing by zero. The undo bonus is 3000 / (undos + 1), which gives
      // 3000 with no undos and 1000 with two.
      addScore((elapsed > 0) ? 700000 / elapsed : 0);
      // add undo bonus
      addScore(3000 / (useUndoCount + 1));
    }
  }

  // get table coord of free cell
  protected final PointF getFreeCellPosition(int cellIndex) {
    // A new point is returned on each call. Unfanned cells sit in a row: with a card width of 80
    // and a gap of 3, index 2 is at leftOffset + 166. When fanned, index % 1 is always 0, so the
    // cells stack vertically at leftOffset.
    PointF point = new PointF();
    // if fanned
    if (fanned) {
      point.x = leftOffset + (TCard.getCardWidth() + 2) * (cellIndex % 1);
      point.y = topOffset + (TCard.getCardHeight() + 2) * (cellIndex / 1);
    } else {
      point.x = leftOffset + (TCard.getCardWidth() + columnGap) * cellIndex;
      point.y = topOffset;
    }
    return point;
  }

  // returns pile position
  @Override
  protected final PointF getPilePosition(int index) {
    // For game "77", piles from index 2 are right-aligned. Index 2 ends rightMargin from the right
    // edge, and each later pile sits one card width plus columnGap further left.
    PointF point = new PointF();
    point.y = bottomLimit;
    // check game
    if (gameKey.equals("77") && index >= 2)
      point.x = view.getWidth() - rightMargin - (TCard.getCardWidth() + columnGap) * (index - 2) - TCard.getCardWidth();
    // if fanned
    else if (!gameKey.equals("77") && fanned) {
      point.x = sideColumnsLeft + (TCard.getCardWidth() + 2) * (index % 1);
      point.y = bottomLimit + (TCard.getCardHeight() + 2) * (index / 1);
    } else
      point.x = sideColumnsLeft + (TCard.getCardWidth() + columnGap) * index;
    return point;
  }

  // layout cards
  @Override
  protected final void layoutBoard(int width, int height) {
    // originX is set before super.layoutBoard and leftOffset is taken after it, so the free cells
    // start at the origin that super leaves.
    if (!isMirrored()) originX = rightMargin;
    // fixes right end position
    else originX = width - (TCard.getCardWidth() + columnGap) * freeCellCount - rightMargin;
    // if not mirrored
    if (!isMirrored()) originX = rightMargin;
    // otherwise fanned cells stand in one column at the right end
    else if (fanned) originX = width - TCard.getCardWidth() - 10;
    // call super
    super.layoutBoard(width, height);
    // set left offset
    leftOffset = originX;
  }

  // counts empty free cells and columns
  protected final int countFreeSpaces() {
    // get space count
    int spaceCount = 0;
    // if game 91, 95 or 90
    if (gameKey.equals("91") || gameKey.equals("95") || gameKey.equals("90"))
      spaceCount = allCards.size() + 10;
      // otherwise
    else {
      // for all free cells
      for (int i = 0; i < freeCellCount; i++)
        if (freeCells.get(i).size() == 1)
          ++spaceCount;
      // for all columns
      for (int i = 0; i < columnCount; i++)
        if (tableau.get(i).size() == 1)
          ++spaceCount;
    }
    // return result
    return spaceCount;
  }

  // drop a stack of cards
  @Override
  protected final synchronized boolean dropStack(ArrayList<TCard> stack, TCard targetCard) {
    // Drops always allow moving only the lower part of a run when the front card does not fit.
    return moveStackTo(stack, targetCard, true);
  }

  // move a stack to target card (moveFull allows moving only the lower part of the stack)
  private synchronized boolean moveStackTo(ArrayList<TCard> stack, TCard targetCard, boolean moveFull) {
    // get front card
    TCard frontCard = stack.get(0);

    // vars for animation
    ArrayList<TCard>  animCards   = new ArrayList<>();
    // These two lists run in parallel: each card added needs its target at the same index.
    ArrayList<PointF> animTargets = new ArrayList<>();

    // if target card is on column
    if (targetCard.suit >= 0) {
      // if not buildable
      if (!canStackPair(frontCard, targetCard)) {
        // if sure to move
        if (!moveFull) return false;
        // get count
        int cardCount = stack.size();
        // Index 0 already failed, so the search starts at 1. On the first fitting card i, the i
        // cards before it are removed from the caller's stack list and stay where they are. Only
        // the tail from card i moves.
        boolean found = false;
        // for all
        for (int i = 1; i < cardCount; i++) {
          // if buildable
          if (canStackPair(stack.get(i), targetCard)) {
            // remove first i cards (var stack will be changed)
            for (int h = 0; h < i; h++) {
              // remove front and add to animation list
              TCard card = stack.remove(0);
              animCards.add(card);
              animTargets.add(card.getPosition());
            }
            found = true;
            break;
          }
        }
        // not found
        if (!found) return false;
      }
    } else {
      // if need null space
      if (countFreeSpaces() + 1 == stack.size()) {
        // get cards in table
        TCard card = stack.remove(0);
        // add to animation lists
        animCards.add(card);
        // This runs only when the stack is exactly one card longer than the space count. The front
        // card is animated to its own position and left out of the move. For games 91, 95 and 90
        // the count is allCards.size() + 10, so this never happens for them.
        animTargets.add(card.getPosition());
      }
    }

    // The front card is read again because leading cards may have been removed from the stack
    // above.
    frontCard = stack.get(0);
    // get old index
    int oldIndex = frontCard.getPileIndex();

    // add all cards in selection to animation list
    animCards.addAll(stack);
    // bring to front
    bringAllToFront(stack);
    // A value of -1 means the run did not come from a column, so only the target column is
    // animated afterwards.
    int moveFromColumn;

    // if moved from fourth pile
    if (frontCard.getPileType() == 4) {
      // if recording
      if (autoPlayer.recording)
        // add old card info to playback list
        freeCells.get(oldIndex).indexOf(frontCard);
      // remove from fourth pile
      freeCells.get(frontCard.getPileIndex()).remove(frontCard);
      // update draw card
      selectTopDrawCard();
      moveFromColumn = -1;
    }
      // if moved from column
    else if (frontCard.getPileType() == 0) {
      // if recording
      if (autoPlayer.recording)
        tableau.get(oldIndex).indexOf(frontCard); // old info
      // set moved column
      moveFromColumn = frontCard.getPileIndex();
      // remove from column
      for (TCard card : stack)
        tableau.get(frontCard.getPileIndex()).remove(card);
      // if column has cards, turn its top face up
      if (tableau.get(frontCard.getPileIndex()).size() > 0)
        tableau.get(frontCard.getPileIndex()).get(tableau.get(frontCard.getPileIndex()).size() - 1).faceUp = true;
    }
    else {
      // if moved from extra pile
      if (frontCard.getPileType() == 1) {
        // if recording
        if (autoPlayer.recording)
          foundations.get(oldIndex).indexOf(frontCard); // old info
        // remove from extra pile
        foundations.get(frontCard.getPileIndex()).remove(frontCard);
      }
      moveFromColumn = -1;
    }

    // get to
    int toColumn = targetCard.getPileIndex();
    // get target column
    int stackCount = tableau.get(toColumn).size();
    // declare cursor positions
    float cursorX = targetCard.getX();
    // Placement starts at the target card. It steps down one gap unless the column holds only one
    // card, so a run dropped on an empty column takes the top slot.
    float cursorY = targetCard.getY();
    // if not empty pile
    if (tableau.get(targetCard.getPileIndex()).size() > 1)
      cursorY += cardHeightGap;

    // for all picked cards
    for (TCard pick : stack) {
      // set card to new position
      pick.setLocation(0, toColumn);
      // add card to column
      tableau.get(toColumn).add(pick);
      // add target
      animTargets.add(new PointF(cursorX, cursorY));
      // update y coordinate
      cursorY += cardHeightGap;
    }

    // if recording
    if (autoPlayer.recording)
      stackCount = stack.size();

    // post custom
    view.setOnAnimeEnd(new Runnable() {
      // The column update and resume are queued on the view instead of running here.
      @Override
      public void run() {
        // flip up if moved from column
        animateColumns(moveFromColumn, toColumn);
        // resume
        onResumeGame();
      }
    });

    // animate to each target
    view.animateCards(animCards, animTargets, 0.1F);
    // return success
    return true;
  }

  // tries to move back to original position if slide is canceled
  @Override
  protected final boolean tryRecoverMove(TCard card) {
    // Only click mode 2 retries: a free-cell card goes back to a column and other piles use the
    // base rule. Other modes play the cancel sound and fail.
    boolean result;
    // check mode
    switch (GameOptions.getInstance().tapMode) {
      // click mode 2
      case 2: switch (card.getPileType()) {
          // free cell
          case 4: result = tryMoveToColumn(card, -1); break;
          // otherwise
          default: result = super.tryRecoverMove(card);
      }
      break;
      // other types
      default: playSound("se_cancel"); result = false;
    }
    // return result
    return result;
  }

  // tries to find out best column to place a group of card on
  @Override
  protected final boolean tryPlaceOnAnyColumn(ArrayList<TCard> stack, int stackFromColumn, final boolean autoPut) {
    // get pile number dropping items
    int stackCount = stack.size();
    // A card is single when it is the only card above index 0 in its column.
    TCard stackFirst = stack.get(0);
    // if single
    boolean isSingle = stackCount == 1 &&
            stackFirst.getPileType() == 0 &&
            tableau.get(stackFirst.getPileIndex()).indexOf(stackFirst) == 1;
    // for columns (except fromColumn)
    int col = stackFromColumn;
    // Columns are tried starting just after stackFromColumn, wrapping to 0 and stopping on
    // returning to it. With 8 columns and origin 5 the order is 6, 7, 0, 1, 2, 3, 4. An origin of
    // -1 tries all columns 0..7.
    for (int i=0; i<columnCount; i++) {
      // increment col
      if (++col >= columnCount)
        col = 0;
      // if no more column
      if (col == stackFromColumn)
        break;
      // get column
      ArrayList<TCard> c = tableau.get(col);
      // A column of size 1 counts as empty and is skipped, unless this is an auto putaway of more
      // than a lone card. moveFull is false, so only a whole stack that fits is accepted.
      int size = c.size();
      // if not single card
      if (size != 1 || (autoPut && !isSingle)) { // only for putaway
        // get target
        TCard target = c.get(size - 1);
        // if stack matches to target
        if (moveStackTo(stack, target, false)) {
          // flag success
          return true;
        }
      }
    }
    // if dropping one card from a column (a non-single card only when allowEmptyMoves is not set)
    if (autoPut && stackCount == 1 &&
            (!GameOptions.getInstance().allowEmptyMoves || isSingle) && stackFirst.getPileType() == 0)
      // if moved
      if (moveToFreeCell(stackFirst, -1))
        // success
        return true;
    // fail
    return false;
  }

  // try to find a proper destination
  @Override
  protected final int findTargetPile(TCard card, int preferIndex) {
    // not found
    int index = -1;
    // if slots exists
    if (foundations.size() > 0) {
      // first move to preferred one if any
      if (preferIndex >= 0) {
        // get extra pile
        ArrayList<TCard> pile = foundations.get(preferIndex);
        // if buildable
        if (canPlaceOnFoundation(pile.get(pile.size() - 1), card))
          index = preferIndex;
      }
      // second move to other one
      if (preferIndex < 0 && index < 0) {
        // for all extra piles
        for (int i = 0; i < foundationCount; i++) {
          // get extra pile
          ArrayList<TCard> pile = foundations.get(i);
          // if buildable
          if (canPlaceOnFoundation(pile.get(pile.size() - 1), card)) {
            // set pile
            return i;
          }
        }
      }
    }
    // return column index
    return index;
  }

  // checks if newCard can be built on base
  @Override
  protected boolean canPlaceOnFoundation(TCard base, TCard newCard) {
    // if rules mode 1 and base is on column -2
    if (GameOptions.getInstance().rulesMode == 1 &&
            base.suit == -2)
      return newCard.rank == 1 && base.getColor() == newCard.suit;
    else if (base.kind == 1)
      return newCard.rank == 1;
    else
      return base.suit == newCard.suit &&
              base.rank + 1 == newCard.rank;
  }

  // move card to free cell
  protected final boolean moveToFreeCell(final TCard card, int pileIndex) {
    // if not specified
    if (pileIndex < 0) {
      // for all cells
      for (int i = 0; i < freeCellCount; i++)
        // if empty
        if (freeCells.get(i).size() == 1) {
          // use that
          pileIndex = i;
          // The first cell of size 1 (empty) is taken, and an occupied cell is never overwritten.
          break;
        }
      // check if found
      if (pileIndex < 0)
        // invalid
        return false;
    } else if (freeCells.get(pileIndex).size() != 1)
      // invalid
      return false;

    // get old index
    int oldIndex = card.getPileIndex();
    // declare placed column
    int fromColumn = -1;

    // if from freecell
    if (card.getPileType() == 4) {
      // if recording
      if (autoPlayer.recording)
        freeCells.get(oldIndex).indexOf(card);
      // remove from old pile
      freeCells.get(card.getPileIndex()).remove(card);
        // if moved from foundation
    } else if (card.getPileType() == 1) {
      // if recording
      if (autoPlayer.recording)
        foundations.get(oldIndex).indexOf(card);
      // remove from old pile
      foundations.get(card.getPileIndex()).remove(card);
        // if moved from tableau
    } else {
      // if recording
      if (autoPlayer.recording)
        tableau.get(oldIndex).indexOf(card); // old info
      // set flag
      fromColumn = card.getPileIndex();
      // remove from old column
      tableau.get(card.getPileIndex()).remove(card);
    }
    // set location to new one
    card.setLocation(4, pileIndex);
    // add to freecell
    freeCells.get(pileIndex).add(card);

    // on UI thread
    if (fromColumn >= 0) {
      // react
      final int fc = fromColumn;
      // fromColumn is reassigned above, so a final copy is needed for the anonymous class to
      // capture it. The column update is queued only when the card left a column.
      view.setOnAnimeEnd(new Runnable() {
        @Override
        public void run() {
          // flip up if moved from column
          animateColumn(fc, true);
        }
      });
    }

    // bring to front
    bringToFront(card);
    // move to position
    PointF position = getFreeCellPosition(pileIndex);
    // move to freecell
    view.animateCardTo(card, position.x, position.y);
    // resume
    onResumeGame();

    // success
    return true;
  }

  // returns stack bottom position
  @Override
  protected final int getColumnBottom(int columnIndex) {
    // get scorebar bottom
    int scoreBarBottom = view.getHeight() - scoreOffset - marginX;
    // if split layout
    if (splitLayout)
      // if first stack
      if (columnIndex < columnCount / 2)
        return (scoreBarBottom - originY2) / 2 - layoutType + originY2;
      else
        // layout normaly
        return scoreBarBottom;
        // if overlapped
    else if (stackOverlap)
      return bottomLimit - 2;
    else
      return scoreBarBottom;
  }

  // overrides gettting target origin function
  @Override
  protected final PointF getPileOrigin(TCard stackFirst, int toPileType, int toIndex, int toSlot) {
    // call super
    PointF origin = super.getPileOrigin(stackFirst, toPileType, toIndex, toSlot);
    // if origin not found
    if (origin == null) {
      // check pile
      switch (toPileType) {
        // Free-cell targets come from the cell layout only when super has no origin for them.
        case 4: origin = getFreeCellPosition(toIndex); break;
      }
    }
    // return result
    return origin;
  }

  // builds pile map
  @Override
  protected final SparseArray<ArrayList<ArrayList<TCard>>> buildPileMap() {
    // call super
    SparseArray<ArrayList<ArrayList<TCard>>> map = super.buildPileMap();
    // if free cells exist
    if (freeCells.size() > 0)
      map.put(4, freeCells);
    // return map
    return map;
  }

  // returns source location
  @Override
  protected final int[] getSourceLocation(TCard card) {
    // declare vars
    int[] sourceLocation = null;
    // check pile
    if (card.getPileType() == 4) {
      // get pile
      ArrayList<TCard> pile = freeCells.get(card.getPileIndex());
      // create array
      sourceLocation = new int[] {card.getPileIndex(), autoPlayer.recording ? pile.indexOf(card) : 0};
      // remove target
      pile.remove(card);
    }
    // return result
    return sourceLocation;
  }

  // plays sound
  @Override
  protected final void playMoveSound(ArrayList<TCard> animCards, AutoPlayManager.PlayItem playItem) {
    // check
    switch (playItem.to.pileType) {
      // Only moves of pile type 4 play a sound here.
      case 4: AppBean.playSe("se_put_s"); break;
    }
  }
}
