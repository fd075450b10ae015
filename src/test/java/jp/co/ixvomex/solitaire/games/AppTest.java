/*
 * Tests the app around the game: pausing and recreating the activity, the menu's new-deal, demo
 * and settings items, the deal source, sound volume and the undo option. Each test builds a fresh
 * Play, sometimes after setting an option with Play.option first, and drives the activity through
 * its controller, menu clicks and taps. Waits go through Play.idle, and the After method closes
 * the Play. Many tests arrange the same small board, where tapping JC makes exactly one move.
 */
package jp.co.ixvomex.solitaire.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.ListPreference;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.ixvomex.solitaire.R;
import jp.co.ixvomex.solitaire.activities.SettingsActivity;
import jp.co.ixvomex.solitaire.cardgame.DatabaseManager;
import jp.co.ixvomex.solitaire.common.AppBean;
import jp.co.ixvomex.solitaire.common.DemoPlayData;
import jp.co.ixvomex.solitaire.util.MyHelpers;

/** The app around the game: its life cycle, menu, settings and sounds. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
  private Play play;

  @After
  public void close() {
    play.close();
  }

  @Test
  public void pausedClockStopsAndStateOutlivesRecreation() throws Exception {
    play = new Play();
    play.arrange(new String[] {"KH QS", "KS JH", "JD QD KC", "QC KD", "QH JS", "JC", "", ""});
    play.tap(play.card("JC"));
    play.controller.pause();
    // The time banked at the pause is the baseline; the 1.2-second sleep while paused must not be
    // added to it.
    long banked = play.game().elapsedTime;
    Thread.sleep(1200);
    play.controller.resume();
    assertTrue(play.game().isClockRunning());
    // The live clock is elapsedTime plus the time since startTime. If the 1200 ms sleep had been
    // counted, this sum would be at least banked + 1200, so staying under banked + 1000 shows the
    // pause was left out.
    assertTrue(play.game().elapsedTime + System.currentTimeMillis() - play.game().startTime < banked + 1000);
    Thread.sleep(1000);
    play.game().autoPlay = true;
    play.controller.recreate();
    Play.idle(3);
    FreecellBase game = play.game();
    assertEquals(1, game.moveCount);
    assertEquals(10, game.score);
    // After resuming, about one more second passes before recreation, so the clock must land
    // between banked + 1000 and banked + 2000 ms. The move count of 1 and score of 10 must also
    // survive the new activity.
    assertTrue(game.elapsedTime >= banked + 1000 && game.elapsedTime < banked + 2000);
    // Auto play was switched on just before recreation; it is expected to come back still on but
    // paused.
    assertTrue(game.autoPlay && game.autoPlayPaused);
  }

  @Test
  public void touchWorksAgainWhenResumedAfterADealThatEndedWhilePaused() {
    // The deal here is meant to end while the activity is paused, and touch must still work after
    // resume: one tap must give one move.
    play = new Play(0.5);
    play.controller.pause();
    Play.idle(3);
    play.controller.resume();
    play.arrange(new String[] {"KH QS", "KS JH", "JD QD KC", "QC KD", "QH JS", "JC", "", ""});
    play.tap(play.card("JC"));
    assertEquals(1, play.game().moveCount);
  }

  @Test
  public void winningDealComesFromTheDatabaseElseARandomOneWithAToast() {
    Play.option("winningDeals", true);
    play = new Play();
    assertEquals("Freecell (winning deals)", play.activity.getTitle().toString());
    DatabaseManager deals = DatabaseManager.getInstance();
    boolean stored = false;
    for (int i = 0; i < deals.getDealCount("4"); i++)
      stored |= deals.getDeal("4", i, new int[1]).equals(play.game().savedPlayCards);
    assertTrue(stored);
    // Emptying the deals table forces the fallback: the next deal must be random, shown by a
    // toast, a plain title and a full 52-card deck.
    deals.getWritableDatabase().delete("deals", null, null);
    play.game().redealWithoutConfirm = true;
    shadowOf(play.activity).clickMenuItem(R.id.menu_new);
    Play.idle(0.1);
    assertEquals(play.activity.getString(R.string.message_game_start), ShadowToast.getTextOfLatestToast());
    assertEquals("Freecell", play.activity.getTitle().toString());
    assertEquals(52, play.game().allCards.size());
  }

  @Test
  public void demoReplaysItsScriptToAClearAndATapChangesItsSpeed() {
    play = new Play();
    shadowOf(play.activity).clickMenuItem(R.id.menu_demo);
    Play.idle(3);
    FreecellBase game = play.game();
    assertTrue(game.autoPlay);
    assertEquals(DemoPlayData.getPlayData("4")[0], game.savedPlayCards);
    // A tap near the bottom-left corner while the demo runs is expected to set the auto-play delay
    // to 300.
    play.tapAt(2, play.view().getHeight() - 2, 0.1);
    assertEquals(300, game.autoDelay);
    Play.idle(150);
    for (int i = 0; i < 4; i++)
      assertEquals(14, game.foundations.get(i).size());
    assertTrue(((TextView) play.activity.findViewById(R.id.gameScreen)).getText().toString().startsWith("Cleared!"));
  }

  @Test
  public void newDealMidGameAsksFirst() {
    play = new Play();
    FreecellBase game = play.game();
    shadowOf(play.activity).clickMenuItem(R.id.menu_new);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(play.activity.getString(R.string.redeal_gameNotFinished), shadowOf(dialog).getMessage().toString());
    assertSame(game, play.game());
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    Play.idle(0.1);
    shadowOf(play.activity).clickMenuItem(R.id.menu_new);
    // assertNotSame compares the earlier dialog with the newest one, so each New press must open a
    // new dialog; the No button and a cancel both keep the same game.
    assertNotSame(dialog, dialog = ShadowAlertDialog.getLatestAlertDialog());
    dialog.cancel();
    Play.idle(0.1);
    shadowOf(play.activity).clickMenuItem(R.id.menu_new);
    assertNotSame(dialog, dialog = ShadowAlertDialog.getLatestAlertDialog());
    assertSame(game, play.game());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Play.idle(0.1);
    shadowOf(play.activity).clickMenuItem(R.id.menu_new);
    // After the positive answer, a further New press is expected to leave a different game object
    // in place.
    assertNotSame(game, play.game());
  }

  @Test
  public void newDealWithoutAskingWhenTheOptionSaysSo() {
    Play.option("redealWithoutConfirm", true);
    play = new Play();
    FreecellBase game = play.game();
    shadowOf(play.activity).clickMenuItem(R.id.menu_new);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    assertNotSame(game, play.game());
  }

  @Test
  public void settingsChangeTheOptionsAndTheGame() {
    play = new Play();
    shadowOf(play.activity).clickMenuItem(R.id.menu_settings);
    Intent intent = shadowOf(play.activity).getNextStartedActivity();
    assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    ListPreference games = (ListPreference) settings.findPreference("gameKey");
    assertEquals("Double Freecell", games.getEntries()[2].toString());
    play.controller.pause();
    // The option is changed between pause and resume so the game reads it on resume. Mode 1
    // mirrors the board, so free cell 0 must lie to the right of foundation 3.
    Play.option("handMode", "1");
    play.controller.resume();
    FreecellBase game = play.game();
    assertTrue(game.isMirrored());
    assertTrue(game.freeCells.get(0).get(0).getX() > game.foundations.get(3).get(0).getX());
    shadowOf(play.activity).clickMenuItem(R.id.menu_settings);
    play.controller.pause();
    // Setting the game list to key 87 while paused must bring a DoubleFreecell after resume and
    // the three seconds of idling.
    games.setValue("87");
    play.controller.resume();
    Play.idle(3);
    assertTrue(play.game() instanceof DoubleFreecell);
  }

  @Test
  public void soundEffectsPlayAtTheOptionVolume() {
    Play.option("soundVolume", "50");
    play = new Play();
    AudioManager audio = (AudioManager) play.activity.getSystemService(Context.AUDIO_SERVICE);
    // The music stream is set to half its maximum, so getVolumeRate gives about 0.5 and not 0,
    // which would hide the option's effect.
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
    assertTrue(MyHelpers.getVolumeRate() > 0);
    for (String key : new String[] {"se_put_s", "se_put_l", "se_stockopen", "se_ok_s", "se_clear", "se_over", "se_undo", "se_hint",
        "se_cancel", "se_move"}) {
      AppBean.playSe(key);
      // The option value 50 is expected to scale every sound effect by 0.5 on top of the stream
      // rate: with a rate of 0.5, each sound plays at 0.25.
      assertTrue(key, play.played(key, MyHelpers.getVolumeRate() * 0.5f));
    }
  }

  @Test
  public void undoIsOffWhenTheOptionIsOff() {
    Play.option("undoEnabled", false);
    play = new Play();
    assertFalse(CardGame.hasUndo());
    RoboMenu menu = new RoboMenu(play.activity);
    // onCreateOptionsMenu must run first so the items exist; onPrepareOptionsMenu then sets their
    // enabled state, and undo must be off.
    play.activity.onCreateOptionsMenu(menu);
    play.activity.onPrepareOptionsMenu(menu);
    assertFalse(menu.findItem(R.id.menu_undo).isEnabled());
  }
}
