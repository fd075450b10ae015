/*
 * Starts the whole app under Robolectric on a 360 by 640 dp xhdpi screen with native graphics, so
 * the first screen can be seen without a device. The one test builds and sets up the activity,
 * then idles the main looper. It draws the window into a PNG file, reads the activity's game by
 * reflection and prints every pile as two-character card codes.
 */
package jp.co.ixvomex.solitaire.games;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import jp.co.ixvomex.solitaire.activities.PlaySolitaireActivity;
import jp.co.ixvomex.solitaire.cardgame.TCard;

/**
 * Starts the app as Android would (mvn -q test -Dtest=AppStart): launches PlaySolitaireActivity,
 * lets the deal finish, writes target/screenshot.png and prints the title, the status bar and
 * what each pile holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

  @Test
  public void start() throws Exception {
    PlaySolitaireActivity activity = Robolectric.buildActivity(PlaySolitaireActivity.class).setup().get();
    // Three seconds of main-looper time let posted work, such as the deal, run before anything is
    // drawn or read; without it the screenshot and piles could show a half-made board.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    View screen = activity.getWindow().getDecorView();
    // The bitmap takes the decor view's own size, so the PNG covers the whole window at the size
    // the configuration qualifiers give.
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    java.lang.reflect.Field field = PlaySolitaireActivity.class.getDeclaredField("game");
    field.setAccessible(true);
    // The activity keeps its game in a private field named game, read here by reflection. The cast
    // expects the default game to be a FreecellBase and fails with a ClassCastException if it is
    // not.
    FreecellBase game = (FreecellBase) field.get(activity);
    System.out.println("Title:       " + activity.getTitle());
    System.out.println("Status bar:  " + game.scoreBoard.getStatusText());
    print("Column", game.tableau);
    print("Free cell", game.freeCells);
    print("Foundation", game.foundations);
    System.out.println("Screenshot:  target/screenshot.png");
  }

  private static void print(String name, ArrayList<ArrayList<TCard>> piles) {
    for (int i = 0; i < piles.size(); i++) {
      StringBuilder line = new StringBuilder(String.format("%-10s %d:", name, i + 1));
      // Index 0 of each pile is skipped because the tests use it as the pile's base, not as a
      // dealt card. Rank 1 prints as A, rank 10 as T and rank 13 as K; suit 0 prints as S and suit
      // 3 as D.
      for (TCard card : piles.get(i).subList(1, piles.get(i).size()))
        line.append(' ').append("A23456789TJQK".charAt(card.rank - 1)).append("SHCD".charAt(card.suit));
      System.out.println(line);
    }
  }
}
