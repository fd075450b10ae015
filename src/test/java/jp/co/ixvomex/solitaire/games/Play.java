package jp.co.ixvomex.solitaire.games;

import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import jp.co.ixvomex.solitaire.activities.PlaySolitaireActivity;
import jp.co.ixvomex.solitaire.cardgame.CardGameView;
import jp.co.ixvomex.solitaire.cardgame.TCard;
import jp.co.ixvomex.solitaire.common.AppBean;

/** The app started as Android starts it, with touches on its view and a way to lay out a board. */
final class Play {
  final ActivityController<PlaySolitaireActivity> controller;
  PlaySolitaireActivity activity;

  /** Stores an option before the app starts. */
  static void option(String key, Object value) {
    android.content.SharedPreferences.Editor editor = android.preference.PreferenceManager.getDefaultSharedPreferences(
        org.robolectric.RuntimeEnvironment.getApplication()).edit();
    if (value instanceof Boolean)
      editor.putBoolean(key, (Boolean) value);
    else
      editor.putString(key, (String) value);
    editor.commit();
  }

  Play() {
    this(3);
  }

  /** Started, then the seconds idled away (the deal takes about one and a half). */
  Play(double seconds) {
    controller = Robolectric.buildActivity(PlaySolitaireActivity.class).setup();
    activity = controller.get();
    idle(seconds);
  }

  static void idle(double seconds) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
  }

  FreecellBase game() {
    activity = controller.get();
    try {
      java.lang.reflect.Field field = PlaySolitaireActivity.class.getDeclaredField("game");
      field.setAccessible(true);
      return (FreecellBase) field.get(activity);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  CardGameView view() {
    return game().view;
  }

  /** Whether the sound effect was played since the last call, at the given volume if not negative. */
  boolean played(String key, float volume) {
    try {
      java.lang.reflect.Field sounds = AppBean.class.getDeclaredField("sounds");
      sounds.setAccessible(true);
      Object controller = sounds.get(null);
      java.lang.reflect.Field poolField = controller.getClass().getDeclaredField("soundPool");
      poolField.setAccessible(true);
      SoundPool pool = (SoundPool) poolField.get(controller);
      int id = activity.getResources().getIdentifier(key, "raw", activity.getPackageName());
      boolean played = !shadowOf(pool).getResourcePlaybacks(id).isEmpty()
          && (volume < 0 || Math.abs(shadowOf(pool).getResourcePlaybacks(id).get(0).leftVolume - volume) < 0.001f);
      shadowOf(pool).clearPlayed();
      return played;
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  void close() {
    controller.pause().stop().destroy();
  }

  private void touch(int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
    view().dispatchTouchEvent(event);
    event.recycle();
  }

  void tapAt(float x, float y, double seconds) {
    touch(MotionEvent.ACTION_DOWN, x, y);
    touch(MotionEvent.ACTION_UP, x, y);
    idle(seconds);
  }

  void tap(TCard card) {
    tapAt(card.getX() + card.width / 2, card.getY() + 2, 1);
  }

  /** Drags the card (and what lies on it) so that its centre ends on the target's. */
  void drag(TCard card, TCard target) {
    float x = card.getX() + card.width / 2;
    float y = card.getY() + 2;
    float dx = target.getX() - card.getX();
    float dy = target.getY() - card.getY();
    touch(MotionEvent.ACTION_DOWN, x, y);
    for (int i = 1; i <= 4; i++)
      touch(MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4);
    touch(MotionEvent.ACTION_UP, x + dx, y + dy);
    idle(1);
  }

  void longPress(TCard card) {
    touch(MotionEvent.ACTION_DOWN, card.getX() + card.width / 2, card.getY() + 2);
    idle(0.6);
    touch(MotionEvent.ACTION_UP, card.getX() + card.width / 2, card.getY() + 2);
    idle(0.5);
  }

  /** The card named like "TH" (ten of hearts); suits S, H, C, D. */
  TCard card(String name) {
    for (TCard card : game().allCards)
      if ("A23456789TJQK".charAt(card.rank - 1) == name.charAt(0) && "SHCD".charAt(card.suit) == name.charAt(1))
        return card;
    throw new AssertionError(name);
  }

  /**
   * Lays out a one-deck board: the columns listed bottom card first ("" for an empty column), the
   * free cells, and every other card on its suit's foundation in rank order; no undo history.
   */
  void arrange(String[] columns, String... cells) {
    FreecellBase game = game();
    ArrayList<ArrayList<TCard>> all = new ArrayList<>(game.tableau);
    all.addAll(game.foundations);
    all.addAll(game.freeCells);
    for (ArrayList<TCard> pile : all)
      pile.subList(1, pile.size()).clear();
    ArrayList<TCard> rest = new ArrayList<>(game.allCards);
    for (int i = 0; i < columns.length; i++)
      for (String name : columns[i].split(" "))
        if (!name.isEmpty())
          place(card(name), rest, 0, i, game.tableau.get(i));
    for (int i = 0; i < cells.length; i++)
      place(card(cells[i]), rest, 4, i, game.freeCells.get(i));
    rest.sort((a, b) -> a.rank - b.rank);
    for (TCard card : rest)
      place(card, new ArrayList<>(), 1, card.suit, game.foundations.get(card.suit));
    game.refreshLayout();
    if (CardGame.undoManager != null)
      CardGame.undoManager.clear();
  }

  private static void place(TCard card, ArrayList<TCard> rest, int pileType, int index, ArrayList<TCard> pile) {
    rest.remove(card);
    card.setLocation(pileType, index);
    pile.add(card);
  }
}
