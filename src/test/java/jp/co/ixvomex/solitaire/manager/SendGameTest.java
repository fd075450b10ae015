/*
 * Checks that cleared-game reports queue only for listed games, survive a reload and are capped.
 */
package jp.co.ixvomex.solitaire.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.ixvomex.solitaire.activities.PlaySolitaireActivity;

/** The queue of cleared-game reports. */
@RunWith(RobolectricTestRunner.class)
public class SendGameTest {

  @Test
  public void reportsOfListedGamesQueueUpToAHundredAndOutliveARestart() {
    Activity activity = Robolectric.buildActivity(PlaySolitaireActivity.class).setup().get();
    assertTrue(activity.getDatabasePath("winning_deals.db").exists());
    assertTrue(SendGame.pendingMails.isEmpty());
    // Game 5 adds nothing, so only the report for game 4 is queued.
    SendGame.sendClearedGame("4", "N011213");
    SendGame.sendClearedGame("5", "N011213");
    assertEquals(1, SendGame.pendingMails.size());
    assertEquals("[solitaire] 4 Freecell from Android 1.0", SendGame.pendingMails.get(0).get("subject"));
    // Dropping the list and calling init reloads the queue from storage, as a restart would.
    SendGame.pendingMails = null;
    SendGame.init();
    assertEquals("N011213", SendGame.pendingMails.get(0).get("body"));
    // 120 reports for game 87 leave the queue at 100.
    for (int i = 0; i < 120; i++)
      SendGame.sendClearedGame("87", "N");
    assertEquals(100, SendGame.pendingMails.size());
    SendGame.pendingMails.clear();
    // Saving an empty queue removes the clearedList file rather than writing it empty.
    SendGame.saveClearedList();
    assertFalse(activity.getFileStreamPath("clearedList").exists());
  }
}
