/*
 * Tests moving cards on a small Freecell board laid out by Play.arrange before each test. The
 * tests cover drags, taps, moves that are refused or bounce back, runs that need free space, the
 * move count, points per foundation move, undo, and spreading a crowded column. The column helper
 * turns a tableau column into the same two-character codes that arrange takes, so columns can be
 * compared as strings.
 */
package jp.co.ixvomex.solitaire.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.ixvomex.solitaire.cardgame.TCard;

/** Drags, taps, the score of a move and undo, on a Freecell board laid out for each case. */
@RunWith(RobolectricTestRunner.class)
public class MoveTest {
  private Play play;
  private FreecellBase game;

  // J to K of every suit; the rest is on the foundations. KC and KD block each other's queen,
  // and JD lies under QD, so not every card can go up.
  private static final String[] BOARD = {"KH QS", "KS JH", "JD QD KC", "QC KD", "QH JS", "JC", "", ""};
  // the same cards with no free space
  private static final String[] FULL = {"KH QS", "KS", "JD QD KC", "QC KD", "QH JS", "JC", "JH", "9S"};

  @Before
  public void start() {
    play = new Play();
    game = play.game();
    play.arrange(BOARD);
  }

  @After
  public void close() {
    play.close();
  }

  private String column(int index) {
    StringBuilder text = new StringBuilder();
    // Element 0 of a column is its base, not a card, so it is skipped; an empty column gives an
    // empty string.
    for (TCard card : game.tableau.get(index).subList(1, game.tableau.get(index).size()))
      text.append(text.length() > 0 ? " " : "").append("A23456789TJQK".charAt(card.rank - 1)).append("SHCD".charAt(card.suit));
    return text.toString();
  }

  @Test
  public void dragPutsACardOnAColumnAndCountsTheMove() {
    play.drag(play.card("JH"), play.card("QS"));
    assertEquals("KH QS JH", column(0));
    assertEquals("KS", column(1));
    assertEquals(1, game.moveCount);
    assertEquals(play.card("QS").getX(), play.card("JH").getX(), 0.5f);
    assertTrue(play.card("JH").getY() > play.card("QS").getY());
  }

  @Test
  public void illegalDropGoesBack() {
    TCard queen = play.card("QH");
    float x = queen.getX(), y = queen.getY();
    // A red queen dropped on a red king is refused: the queen must go back to its spot within half
    // a pixel, with no move counted and the cancel sound played.
    play.drag(queen, play.card("KD"));
    assertEquals("QH JS", column(4));
    assertEquals(x, queen.getX(), 0.5f);
    assertEquals(y, queen.getY(), 0.5f);
    assertEquals(0, game.moveCount);
    assertTrue(play.played("se_cancel", -1));
  }

  @Test
  public void runGoesToAnEmptyColumnCardsToAFreeCellAndAFoundation() {
    // Element 0 of a pile is its drop target. Here column 7 is empty, so the whole run QH JS moves
    // onto its base; two cards still count as one move.
    play.drag(play.card("QH"), game.tableau.get(7).get(0));
    assertEquals("QH JS", column(7));
    play.drag(play.card("JC"), game.freeCells.get(0).get(0));
    assertEquals(play.card("JC"), game.freeCells.get(0).get(1));
    // The hearts foundation holds its base plus ace to ten, so index 10 is the ten and JH lands at
    // index 11. One foundation move scores 10 points.
    play.drag(play.card("JH"), game.foundations.get(1).get(10));
    assertEquals(play.card("JH"), game.foundations.get(1).get(11));
    assertEquals(10, game.scoreBoard.getPoints());
    assertEquals(3, game.moveCount);
  }

  @Test
  public void runLongerThanTheFreeSpaceDoesNotMove() {
    // Every column is filled and four extra cards are placed, so no free space is left and the
    // two-card run QH JS cannot go onto KC.
    play.arrange(FULL, "TS", "TH", "TD", "TC");
    play.drag(play.card("QH"), play.card("KC"));
    assertEquals("QH JS", column(4));
    // With game key 90 the same two-card drag is expected to go through.
    game.gameKey = "90";
    play.drag(play.card("QH"), play.card("KC"));
    assertEquals("JD QD KC QH JS", column(2));
  }

  @Test
  public void tapGoesToAFoundationAColumnOrAFreeCell() {
    play.tap(play.card("JC"));
    // Size minus the base gives 11 cards on the clubs foundation, ace to jack, so JC went up.
    assertEquals(11, game.foundations.get(2).size() - 1);
    play.tap(play.card("QS"));
    assertEquals("QC KD QS", column(3));
    // KC moves to column 5, which JC's tap just emptied.
    play.tap(play.card("KC"));
    assertEquals("KC", column(5));
    play.tap(play.card("JH"));
    assertEquals(11, game.foundations.get(1).size() - 1);
    play.tap(play.card("KH"));
    assertEquals(play.card("KH"), game.freeCells.get(0).get(1));
    assertEquals(5, game.moveCount);
    // Five taps count as five moves; only JC and JH reached a foundation, so 2 times 10 gives 20
    // points.
    assertEquals(20, game.scoreBoard.getPoints());
  }

  @Test
  public void tapWithNowhereToGoWobbles() {
    play.arrange(FULL, "TS", "TH", "TD", "TC");
    TCard queen = play.card("QH");
    // The tap lands near the top center of QH, which has nowhere to go. The card must tilt and
    // play the cancel sound, and after a second it must still be in place with no move counted.
    play.tapAt(queen.getX() + queen.width / 2, queen.getY() + 2, 0.04);
    assertNotEquals(0, queen.angle, 0.01f);
    assertTrue(play.played("se_cancel", -1));
    Play.idle(1);
    assertEquals("QH JS", column(4));
    assertEquals(0, game.moveCount);
  }

  @Test
  public void undoTakesBackMovesAndScore() {
    play.drag(play.card("JH"), play.card("QS"));
    play.drag(play.card("JC"), game.freeCells.get(1).get(0));
    play.tap(play.card("JS"));
    assertEquals(10, game.scoreBoard.getPoints());
    assertTrue(game.undo());
    assertEquals("QH JS", column(4));
    assertEquals(0, game.scoreBoard.getPoints());
    assertTrue(game.undo());
    assertEquals("JC", column(5));
    assertEquals(1, game.freeCells.get(1).size());
    assertTrue(game.undo());
    assertEquals("KS JH", column(1));
    assertEquals("KH QS", column(0));
    // Three moves and three undos leave the count at 6, not 0. A fourth undo returns false because
    // nothing is left to take back.
    assertEquals(6, game.moveCount);
    assertFalse(game.undo());
  }

  @Test
  public void longPressSpreadsASqueezedColumnAndATapPicksOrPutsItBack() {
    StringBuilder all = new StringBuilder();
    for (char suit : "SHCD".toCharArray())
      for (char rank : "A23456789TJQK".toCharArray())
        all.append(all.length() > 0 ? " " : "").append(rank).append(suit);
    // All 52 cards go into column 0 in order AS to KD, so KD is on top and the column is squeezed.
    play.arrange(new String[] {all.toString(), "", "", "", "", "", "", ""});
    TCard top = play.card("KD");
    TCard bottom = play.card("AS");
    float topY = top.getY(), bottomY = bottom.getY();
    play.longPress(top);
    assertEquals(52, game.savedCards.size());
    assertNotEquals(bottomY, bottom.getY(), 0.5f);
    // A long press spreads the column and keeps all 52 cards in savedCards. A tap near the
    // bottom-left corner must put it back: savedCards becomes null and AS returns to its old y.
    play.tapAt(5, play.view().getHeight() - 5, 1);
    assertEquals(null, game.savedCards);
    assertEquals(bottomY, bottom.getY(), 0.5f);
    play.longPress(top);
    // Index 50 of the 52 saved cards is QD, just under KD. Tapping near its bottom-right corner
    // must also close the spread and bring KD back to its old y.
    TCard picked = game.savedCards.get(50);
    play.tapAt(picked.getX() + picked.width - 2, picked.getY() + picked.height - 2, 1);
    assertEquals(null, game.savedCards);
    assertEquals(topY, top.getY(), 0.5f);
  }
}
