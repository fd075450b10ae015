/*
 * Tests the end of a game on arranged Freecell boards: the hint and its return after idle time,
 * auto-completion to a clear with its score and saved results, and a board with no moves. A stuck
 * board gives only a game-over toast while undo is allowed; with undo off it ends in a game-over
 * screen. Each test builds a fresh Play and closes it afterwards.
 */
package jp.co.ixvomex.solitaire.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import jp.co.ixvomex.solitaire.R;
import jp.co.ixvomex.solitaire.cardgame.PlayInformation;
import jp.co.ixvomex.solitaire.cardgame.TCard;
import jp.co.ixvomex.solitaire.util.MyHelpers;

/** Hints, auto-complete with the clear and its result, and a stuck game. */
@RunWith(RobolectricTestRunner.class)
public class EndTest {
  private Play play;

  // every black top blocks every other; the tens and nines in the free cells fit nowhere
  private static final String[] STUCK = {"8S KS", "8H KC", "8D JS", "8C JC", "TH 9S", "TD 9C 9D", "JH QD KH QS", "JD QH KD QC"};

  @After
  public void close() {
    play.close();
  }

  @Test
  public void hintBlinksMovableCardsAndComesAfterSevenIdleSeconds() {
    play = new Play();
    FreecellBase game = play.game();
    play.arrange(new String[] {"KH QS", "KS JH", "JD QD KC", "QC KD", "QH JS", "JC", "", ""});
    game.showHint();
    assertTrue(TCard.blinking);
    // JH and QS can move on this board, so they must blink, while KC is blocked and must not.
    assertTrue(game.hintCards.contains(play.card("JH")));
    assertTrue(game.hintCards.contains(play.card("QS")));
    assertFalse(game.hintCards.contains(play.card("KC")));
    assertTrue(play.played("se_hint", -1));
    Play.idle(2);
    assertFalse(TCard.blinking);
    play.tap(play.card("JH"));
    // idleTicks is set to 6 and the clock moves on one second before updateScore, so the hint is
    // expected to start blinking again.
    game.idleTicks = 6;
    game.elapsedTime += 1000;
    game.updateScore();
    Play.idle(0.1);
    assertTrue(TCard.blinking);
  }

  @Test
  public void everyCardGoesUpByItselfThenTheClearShowsTheResult() {
    play = new Play();
    FreecellBase game = play.game();
    play.arrange(new String[] {"KH QS", "QH", "KS", "KD QD", "KC QC", "", "", ""});
    play.drag(play.card("QH"), game.freeCells.get(0).get(0));
    // The undo after dragging QH to a free cell must succeed and leave QS's tap to start the
    // auto-completion.
    assertTrue(game.undo());
    game.elapsedTime = 350_000;
    game.updateScore();
    play.tap(play.card("QS"));
    Play.idle(8);
    for (int i = 0; i < 4; i++)
      assertEquals(14, game.foundations.get(i).size());
    int seconds = game.scoreBoard.getTime();
    assertTrue(seconds >= 350);
    // With 350 seconds on the clock the expected points are 80 + 700000 / 350 + 3000 / 2 = 80 +
    // 2000 + 1500 = 3580. Each extra second lowers the middle term.
    assertEquals(80 + 700000 / seconds + 3000 / 2, game.scoreBoard.getPoints());
    TextView result = (TextView) play.activity.findViewById(R.id.gameScreen);
    assertEquals(View.VISIBLE, result.getVisibility());
    assertTrue(result.getText().toString().startsWith("Cleared!"));
    assertTrue(result.getText().toString().contains("Score " + game.scoreBoard.getPoints()));
    assertEquals(1, PlayInformation.getInfo("4").clears);
    assertEquals(seconds, MyHelpers.getPreferences().getInt("hiScoreTime_4", -1));
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Rank"));
    // The clear must be recorded four ways: one clear in the game's play information, the time as
    // the high score, a review entry containing ,1, and a mail report saved in the clearedList
    // bundle.
    assertTrue(MyHelpers.getPreferences().getString("review_alert", "").contains(",1,"));
    java.util.List<?> reports = (java.util.List<?>) MyHelpers.loadBundle("clearedList").getSerializable("list");
    assertEquals("[solitaire] 4 Freecell from Android 1.0", ((java.util.Map<?, ?>) reports.get(0)).get("subject"));
    assertTrue(((java.util.Map<?, ?>) reports.get(0)).get("body").toString().startsWith("N"));
  }

  @Test
  public void stuckGameWithUndoWarns() {
    play = new Play();
    // The three extra cards go to the free cells, as the comment on STUCK says; tapping 9D then
    // leaves no legal move.
    play.arrange(STUCK, "TS", "TC", "9H");
    play.tap(play.card("9D"));
    assertEquals(play.activity.getString(R.string.message_game_over), ShadowToast.getTextOfLatestToast());
    ShadowToast.reset();
    play.game().showHint();
    Play.idle(0.1);
    // With undo allowed, a hint on the stuck board blinks nothing and only repeats the game-over
    // toast.
    assertFalse(TCard.blinking);
    assertEquals(play.activity.getString(R.string.message_game_over), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void stuckGameWithoutUndoEndsInGameOver() {
    Play.option("undoEnabled", false);
    play = new Play();
    play.arrange(STUCK, "TS", "TC", "9H");
    play.tap(play.card("9D"));
    TextView result = (TextView) play.activity.findViewById(R.id.gameScreen);
    assertEquals(View.GONE, result.getVisibility());
    Play.idle(3);
    // Without undo the game-over screen is hidden at first and appears only after a delay; three
    // seconds are enough for it.
    assertEquals(View.VISIBLE, result.getVisibility());
    assertTrue(result.getText().toString().startsWith("Game over"));
    assertTrue(play.played("se_over", -1));
  }
}
