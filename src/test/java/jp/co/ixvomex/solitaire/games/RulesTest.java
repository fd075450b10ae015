/*
 * Checks single rules of play, some on a game started through Play and closed at the end, others
 * on an undo manager and move script built on their own. Card checks use fresh TCard objects
 * rather than dealt ones.
 */
package jp.co.ixvomex.solitaire.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.ixvomex.solitaire.cardgame.AutoPlayManager;
import jp.co.ixvomex.solitaire.cardgame.MyUndoManager;
import jp.co.ixvomex.solitaire.cardgame.TCard;
import jp.co.ixvomex.solitaire.util.ReviewAlert;

/** The rules play rests on: building, foundations, undo units, move scripts, bonuses, the review prompt. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

  @Test
  public void columnsBuildDownInAlternatingColoursAndFoundationsUpBySuit() {
    Play play = new Play();
    Freecell game = (Freecell) play.game();
    // Index 0 of each pile is its base, which Play.arrange also keeps, so this card stands for an
    // empty foundation.
    TCard base = game.foundations.get(0).get(0);
    assertTrue(game.canStackPair(new TCard(6, 1), new TCard(7, 0)));
    assertFalse(game.canStackPair(new TCard(6, 3), new TCard(7, 1)));
    assertFalse(game.canStackPair(new TCard(5, 1), new TCard(7, 0)));
    assertFalse(game.canStackPair(new TCard(12, 1), base));
    assertTrue(game.canPlaceOnFoundation(base, new TCard(1, 2)));
    assertFalse(game.canPlaceOnFoundation(base, new TCard(2, 2)));
    assertTrue(game.canPlaceOnFoundation(new TCard(4, 3), new TCard(5, 3)));
    assertFalse(game.canPlaceOnFoundation(new TCard(4, 3), new TCard(5, 1)));
    play.close();
  }

  @Test
  public void undoUnitKeepsEachCardsFirstStateAndTakesPendingItems() {
    MyUndoManager<CardGame$CardUndoItem> undo = new MyUndoManager<>();
    CardGame$CardUndoItemNormal first = new CardGame$CardUndoItemNormal();
    first.type = 4;
    first.cardId = 7;
    // This repeats card 7's change, so it is dropped; with both score items, 3 of the 4 added
    // items are pending.
    CardGame$CardUndoItemNormal again = new CardGame$CardUndoItemNormal();
    again.type = 4;
    again.cardId = 7;
    CardGame$CardUndoItemScore score = new CardGame$CardUndoItemScore();
    undo.add(first);
    undo.add(again);
    undo.add(score);
    undo.add(new CardGame$CardUndoItemScore());
    assertEquals(3, undo.getPendingItems().size());
    // popUnit gathers the pending items into one unit led by the first item added; no unit is
    // left, so the next pop gives null.
    assertSame(first, undo.popUnit().items.get(0));
    assertNull(undo.popUnit());
  }

  @Test
  public void moveScriptReadsWhatItWritesAndReplaysInOrder() {
    AutoPlayManager script = new AutoPlayManager();
    script.load("0,3,7,1,0,1,1;0,5,6,0,2,8,2");
    // toString returns the loaded text unchanged.
    assertEquals("0,3,7,1,0,1,1;0,5,6,0,2,8,2", script.toString());
    assertEquals(2, script.getCurrent().to.cardIndex + 1);
    // Marking the current move done moves on to the second, leaving one to play.
    script.markDone(script.getCurrent());
    assertEquals(2, script.getCurrent().count);
    assertEquals(1, script.countRemaining());
  }

  @Test
  public void clearBonusesFollowTimeAndUndos() {
    Play play = new Play();
    FreecellBase game = play.game();
    game.scoreBoard.setTime(0);
    game.useUndoCount = 2;
    // Points are not reset between finishes: 1000 here, then 5000 more at time 350 with no undos,
    // 6000 in all.
    game.onFinishing();
    assertEquals(1000, game.scoreBoard.getPoints());
    game.scoreBoard.setTime(350);
    game.useUndoCount = 0;
    game.onFinishing();
    assertEquals(1000 + 2000 + 3000, game.scoreBoard.getPoints());
    play.close();
  }

  @Test
  public void reviewPromptComesOnTheFifthTimeAndTheTwentiethAfterLater() {
    Play play = new Play();
    // Calls are counted: four return false, then the fifth shows a dialog of four items.
    for (int i = 0; i < 4; i++)
      assertFalse(ReviewAlert.showReviewAlert(play.activity));
    assertTrue(ReviewAlert.showReviewAlert(play.activity));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(4, shadowOf(dialog).getItems().length);
    // Item 2 restarts the count, so the fifth call shows it again; item 3 then keeps it away for
    // at least 25 calls.
    shadowOf(dialog).clickOnItem(2);
    for (int i = 0; i < 4; i++)
      assertFalse(ReviewAlert.showReviewAlert(play.activity));
    assertTrue(ReviewAlert.showReviewAlert(play.activity));
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
    for (int i = 0; i < 25; i++)
      assertFalse(ReviewAlert.showReviewAlert(play.activity));
    play.close();
  }
}
