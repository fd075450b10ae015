package jp.co.ixvomex.solitaire.games;

import java.util.ArrayList;

import jp.co.ixvomex.solitaire.cardgame.CardGameView;
import jp.co.ixvomex.solitaire.cardgame.TCard;
import jp.co.ixvomex.solitaire.cardgame.UIObject;
import jp.co.ixvomex.solitaire.common.GameOptions;

/**
 * Freecell: one deck dealt face up into 8 columns, with 4 free cells and 4 foundations. Foundations
 * build up by suit from the ace, columns build down in alternating colours, a free cell holds one
 * card. Game "90" moves any run; otherwise a run may be as long as the free space allows.
 */
class Freecell extends FreecellBase {

  private static final String RANKS = "123456789ABCD";

  // true while a board check waits for the end of a move
  private boolean checkQueued;

  Freecell(CardGameView view, String gameKey) {
    this(view, gameKey, 8, 4);
  }

  Freecell(CardGameView view, String gameKey, int columns, int foundationPiles) {
    super(view, gameKey);
    columnCount = columns;
    foundationCount = foundationPiles;
    // every pile keeps a base entry at index 0
    for (int i = 0; i < columns; i++)
      tableau.add(newPile(0, i));
    for (int i = 0; i < freeCellCount; i++)
      freeCells.add(newPile(4, i));
    for (int i = 0; i < foundationPiles; i++) {
      ArrayList<TCard> pile = newPile(1, i);
      pile.get(0).kind = 1;
      pile.get(0).baseRank = 1;
      foundations.add(pile);
    }
  }

  // makes a pile holding only its base entry
  private ArrayList<TCard> newPile(int pileType, int index) {
    TCard base = new TCard(0, -1);
    base.setLocation(pileType, index);
    tableCards.add(base);
    ArrayList<TCard> pile = new ArrayList<>();
    pile.add(base);
    return pile;
  }

  // a top row of free cells and foundations, the columns below it
  @Override
  protected void computeLayout(int winWidth, int winHeight) {
    int top = computeSpacing(winWidth, winHeight);
    int slots = Math.max(columnCount, freeCellCount + foundationCount);
    // the width fits the wider row; the height leaves room for the top row and deep columns
    setMaxCardSize(Math.min((winWidth - columnGap * (slots + 1)) / slots, (winHeight - scoreOffset - top) * 10 / 77));
    cardHeightGap = TCard.getCardHeight() / 4;
    int cellsWidth = (TCard.getCardWidth() + columnGap) * freeCellCount;
    int left = (winWidth - cellsWidth - (TCard.getCardWidth() + columnGap) * foundationCount + columnGap) / 2;
    // mirrored: foundations on the left, free cells on the right
    leftOffset = isMirrored() ? left + (TCard.getCardWidth() + columnGap) * foundationCount : left;
    sideColumnsLeft = isMirrored() ? left : left + cellsWidth;
    topOffset = top;
    bottomLimit = top;
    originX = leftOffset;
    originY = top;
    originY2 = top + TCard.getCardHeight() + columnGap * 3;
    computeColumnSpacing(winWidth);
  }

  @Override
  public void onGameReady() {
    if (view.getWidth() > 0)
      onSizeChanged(view.getWidth(), view.getHeight());
  }

  // deals on the first call, lays out again on later ones; options are taken again each time
  @Override
  public void onSizeChanged(int winWidth, int winHeight) {
    boolean deal = allCards.isEmpty();
    dealGame(winWidth, winHeight);
    if (deal)
      collectToStock();
    highlightRuns = GameOptions.getInstance().colorRuns;
    resumed = false;
    onResume();
  }

  // deals the cards row by row, card i to column i % columnCount, and keeps the deal as text
  @Override
  protected void arrangeCards() {
    StringBuilder deal = new StringBuilder("N");
    for (int i = 0; i < allCards.size(); i++) {
      TCard card = allCards.get(i);
      card.turnFaceUp();
      int column = i % columnCount;
      addToColumn(card, column, tableau.get(column).size() - 1);
      deal.append(card.suit).append(RANKS.charAt(card.rank - 1));
    }
    savedPlayCards = deal.toString();
    refreshLayout();
  }

  // puts every card at its pile's place, then fits the columns through TableauBase$ColumnsLayout
  @Override
  protected void refreshLayout() {
    for (int i = 0; i < columnCount; i++) {
      ArrayList<TCard> column = tableau.get(i);
      for (int k = 0; k < column.size(); k++)
        column.get(k).setPosition(getCardPosition(i, Math.max(0, k - 1)));
    }
    for (int i = 0; i < freeCells.size(); i++)
      for (TCard card : freeCells.get(i))
        card.setPosition(getFreeCellPosition(i));
    for (int i = 0; i < foundations.size(); i++)
      for (TCard card : foundations.get(i))
        card.setPosition(getPilePosition(i));
    TableauBase$ColumnsLayout layout = new TableauBase$ColumnsLayout();
    layout.count = columnCount;
    layout.owner = this;
    layout.run();
  }

  // free cell cards can be picked up too
  @Override
  public synchronized ArrayList<TCard> findCardsAtPoint(float x, float y) {
    ArrayList<TCard> cards = super.findCardsAtPoint(x, y);
    if (cards != null || savedCards != null)
      return cards;
    for (ArrayList<TCard> cell : freeCells) {
      TCard card = cell.get(cell.size() - 1);
      if (card.suit >= 0 && !card.busy && card.contains(x, y)) {
        cards = new ArrayList<>();
        cards.add(card);
        return cards;
      }
    }
    return null;
  }

  // free cells take drops too
  @Override
  public synchronized TCard findDropTarget(TCard dragCard, float x, float y) {
    TCard target = super.findDropTarget(dragCard, x, y);
    if (target != null)
      return target;
    for (ArrayList<TCard> cell : freeCells) {
      TCard last = cell.get(cell.size() - 1);
      if (last != dragCard && last.contains(x, y))
        return last;
    }
    return null;
  }

  // a free cell card, or a column run no longer than the free space allows
  @Override
  public boolean onDragStart(TCard card) {
    if (autoPlay)
      return false;
    if (card.getPileType() != 0)
      return true;
    ArrayList<TCard> column = tableau.get(card.getPileIndex());
    return isMovableRun(card) && column.size() - column.indexOf(card) <= countFreeSpaces() + 1;
  }

  @Override
  public synchronized boolean onDrop(ArrayList<TCard> cards, TCard target) {
    boolean moved;
    switch (target.getPileType()) {
      case 0: moved = dropStack(cards, target); break;
      case 1: return cards.size() == 1 && moveToFoundation(cards.get(0), target.getPileIndex(), false);
      case 4: moved = cards.size() == 1 && moveToFreeCell(cards.get(0), target.getPileIndex()); break;
      default: moved = false;
    }
    if (moved)
      checkAfterMove();
    return moved;
  }

  // a lone card dropped where it cannot go is tried like a tap; a run just goes back
  @Override
  public void onDragCancel(TCard card) {
    ArrayList<TCard> pile = pileOf(card);
    if (pile.get(pile.size() - 1) != card)
      playSound("se_cancel");
    else if (tryRecoverMove(card)) {
      onDropFinished();
      checkAfterMove();
    }
  }

  // during the demo a tap goes to the demo
  @Override
  public boolean onSingleTapNoWait(TCard card) {
    return autoPlay && onSingleTapBack();
  }

  // a top card that fits goes to its foundation, else the cards go to a column or a free cell;
  // true when cards moved now
  @Override
  public synchronized boolean onSingleTap(TCard card) {
    if (super.onSingleTap(card))
      return true;
    ArrayList<TCard> cards = new ArrayList<>();
    ArrayList<TCard> pile = pileOf(card);
    cards.addAll(pile.subList(pile.indexOf(card), pile.size()));
    if (!onDragStart(card)) {
      // not a run that may move
      playSound("se_cancel");
      animateTap(card);
      return false;
    }
    if (cards.size() == 1 && findTargetPile(card, -1) >= 0) {
      // the quick move runs after a short wait and finishes itself
      if (handleTapMove(card))
        return false;
      return !firstMoved && moveToFoundation(card, -1, true);
    }
    if (onSingleTapInCard(cards)) {
      checkAfterMove();
      return true;
    }
    // cancel sound and wobble
    if (cards.size() == 1)
      tryRecoverMove(card);
    return false;
  }

  @Override
  public synchronized void onLongPress(TCard card) {
    if (card.getPileType() == 0 && !autoPlay)
      super.onLongPress(card);
  }

  // undo puts cards back into free cells too
  @Override
  protected void onUndoCard(TCard card, int pileType, int pileIndex, boolean enabled) {
    if (card.getPileType() == 4)
      freeCells.get(card.getPileIndex()).remove(card);
    super.onUndoCard(card, pileType, pileIndex, enabled);
    if (pileType == 4)
      freeCells.get(pileIndex).add(card);
  }

  // one lower and the other colour
  @Override
  protected boolean canStackPair(TCard card, TCard target) {
    return target.suit >= 0 && target.rank == card.rank + 1 && target.getColor() != card.getColor();
  }

  @Override
  protected boolean canStackInSequence(TCard upper, TCard lower) {
    return canStackPair(upper, lower);
  }

  @Override
  protected int findFoundationFor(ArrayList<ArrayList<TCard>> piles, TCard card) {
    for (int i = 0; i < piles.size(); i++) {
      ArrayList<TCard> pile = piles.get(i);
      if (canPlaceOnFoundation(pile.get(pile.size() - 1), card))
        return i;
    }
    return -1;
  }

  // every card that reaches a foundation has the board checked after its move
  @Override
  protected void onCardMoved(TCard card) {
    checkAfterMove();
  }

  // true when no move is left; in hint mode the movable cards go to the hint list
  @Override
  protected boolean isStuck() {
    boolean stuck = true;
    for (TCard card : movableCards()) {
      if (fitsElsewhere(card)) {
        addToHintList(card);
        stuck = false;
      }
    }
    if (stuck && hasFreeSpace()) {
      // only moves to a free cell or an empty column are left
      for (ArrayList<TCard> column : tableau)
        if (column.size() > 1)
          addToHintList(column.get(column.size() - 1));
      stuck = false;
    }
    return stuck;
  }

  // marks the game as played since the deal, for the cleared-game report
  @Override
  protected boolean saveUndoState() {
    moveDirty = firstMoved;
    return moveDirty;
  }

  // the idle hint comes only while hints are on
  @Override
  public boolean usesHintTimer() {
    return GameOptions.getInstance().hintEnabled;
  }

  // free cell cards and the cards of each column's movable run
  private ArrayList<TCard> movableCards() {
    ArrayList<TCard> cards = new ArrayList<>();
    for (ArrayList<TCard> cell : freeCells)
      if (cell.size() > 1)
        cards.add(cell.get(1));
    for (ArrayList<TCard> column : tableau)
      for (int k = column.size() - 1; k > 0 && isMovableRun(column.get(k)) && column.size() - k <= countFreeSpaces() + 1; k--)
        cards.add(column.get(k));
    return cards;
  }

  // a top card that fits a foundation, or a card that fits on another column's top card
  private boolean fitsElsewhere(TCard card) {
    ArrayList<TCard> pile = pileOf(card);
    if (pile.get(pile.size() - 1) == card && findTargetPile(card, -1) >= 0)
      return true;
    for (ArrayList<TCard> column : tableau)
      if (column != pile && canStackPair(card, column.get(column.size() - 1)))
        return true;
    return false;
  }

  // the column or free cell holding the card
  private ArrayList<TCard> pileOf(TCard card) {
    return card.getPileType() == 0 ? tableau.get(card.getPileIndex()) : freeCells.get(card.getPileIndex());
  }

  private boolean hasFreeSpace() {
    for (ArrayList<TCard> cell : freeCells)
      if (cell.size() == 1)
        return true;
    for (ArrayList<TCard> column : tableau)
      if (column.size() == 1)
        return true;
    return false;
  }

  // checks the board once the current move has ended
  private void checkAfterMove() {
    if (checkQueued)
      return;
    checkQueued = true;
    view.setOnAnimeEnd(new Runnable() {
      @Override
      public void run() {
        synchronized (Freecell.this) {
          checkQueued = false;
          if (view != null)
            checkBoard();
        }
      }
    });
  }

  // all cards up: clear; every card left can go up: auto-complete; else look for a stuck game
  private void checkBoard() {
    if (finished)
      return;
    int up = 0;
    for (ArrayList<TCard> pile : foundations)
      up += pile.size() - 1;
    if (up == allCards.size()) {
      CardGame$FlashAnime flash = new CardGame$FlashAnime();
      flash.game = this;
      ArrayList<UIObject> objects = new ArrayList<>();
      objects.add(view.flashEffect);
      view.startAnime(objects, flash, 0.4f);
      tryFinishGame();
    } else if (!inputLocked && !autoPlay) {
      boolean cellsEmpty = true;
      for (ArrayList<TCard> cell : freeCells)
        cellsEmpty &= cell.size() == 1;
      if (cellsEmpty && canAutoComplete())
        autoCompleteStep();
      else
        checkGameOver();
    }
  }
}
