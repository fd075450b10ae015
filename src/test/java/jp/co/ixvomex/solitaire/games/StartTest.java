/*
 * Starts the app through Play and checks the first launch and how a game id picks the game. The
 * close after each test uses the play field, so every test has to assign it.
 */
package jp.co.ixvomex.solitaire.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.ixvomex.solitaire.cardgame.CardGameView;
import jp.co.ixvomex.solitaire.cardgame.TCard;

/** The start and the choice of game. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
  private Play play;

  @After
  public void close() {
    play.close();
  }

  @Test
  public void launcherDealsFreecellWithTheDealAnimation() {
    // With no idle time the deal is still running, so the view is busy and locks touch until the
    // idle below.
    play = new Play(0);
    FreecellBase game = play.game();
    assertTrue(CardGameView.isBusy());
    assertTrue(play.view().touchLocked);
    Play.idle(3);
    assertFalse(CardGameView.isBusy());
    assertFalse(play.view().touchLocked);
    assertEquals("Freecell", play.activity.getTitle().toString());
    assertEquals("Time 00:00   Score 0   Moves 0", game.scoreBoard.getStatusText());
    assertEquals(52, game.allCards.size());
    for (int i = 0; i < 8; i++) {
      // Sizes count each pile's base at index 0, so 4 × 7 + 4 × 6 gives 52 cards; cards with a
      // negative suit skip the face-up check.
      assertEquals(i < 4 ? 8 : 7, game.tableau.get(i).size());
      for (TCard card : game.tableau.get(i)) {
        assertEquals(game.tableau.get(i).get(0).getX(), card.getX(), 0.5f);
        assertTrue(card.suit < 0 || card.isFaceUp());
      }
    }
    assertTrue(CardGame.undoManager.getPendingItems().isEmpty());
    assertFalse(game.undo());
  }

  @Test
  public void gameIdsChooseTheGameAndAnUnknownIdPlaysFour() {
    play = new Play();
    String[] target = {"x"};
    // Id 90 gives plain Freecell and sets the target slot from x to null.
    CardGame game = Games.create(play.view(), "90", target);
    assertTrue(game instanceof Freecell && !(game instanceof DoubleFreecell));
    assertNull(target[0]);
    game = Games.create(play.view(), "91", target);
    assertTrue(game instanceof DoubleFreecell);
    assertEquals("91", game.gameKey);
    // Id 12 is unknown, so it falls back to Freecell keyed 4.
    game = Games.create(play.view(), "12", target);
    assertTrue(game instanceof Freecell && !(game instanceof DoubleFreecell));
    assertEquals("4", game.gameKey);
  }

  @Test
  public void doubleFreecellDealsTwoDecksToTenColumns() {
    // Stored before Play starts the activity, so the first game is read from it.
    Play.option("gameKey", "87");
    play = new Play();
    FreecellBase game = play.game();
    assertEquals("Double Freecell", play.activity.getTitle().toString());
    assertEquals(104, game.allCards.size());
    assertEquals(10, game.tableau.size());
    assertEquals(8, game.foundations.size());
    assertEquals(4, game.freeCells.size());
    // With bases counted, 4 × 11 + 6 × 10 makes the 104 cards of two decks.
    for (int i = 0; i < 10; i++)
      assertEquals(i < 4 ? 12 : 11, game.tableau.get(i).size());
  }
}
