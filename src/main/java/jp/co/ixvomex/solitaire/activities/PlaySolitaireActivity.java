package jp.co.ixvomex.solitaire.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import jp.co.ixvomex.solitaire.R;
import jp.co.ixvomex.solitaire.cardgame.CardGameView;
import jp.co.ixvomex.solitaire.common.AppBean;
import jp.co.ixvomex.solitaire.common.GameOptions;
import jp.co.ixvomex.solitaire.games.CardGame;
import jp.co.ixvomex.solitaire.games.Games;
import jp.co.ixvomex.solitaire.manager.SendGame;
import jp.co.ixvomex.solitaire.util.MyHelpers;
import jp.co.ixvomex.solitaire.util.ReviewAlert;

/**
 * The game screen and the app's start: deals the chosen game, and offers a new deal, undo, hint,
 * the demo and the settings in its menu. A tap on the result starts a new deal.
 */
public class PlaySolitaireActivity extends Activity {
	private CardGameView gameView;
	private CardGame game;
	private boolean visible;
	private boolean settingsShown;
	private boolean undoButton = true;
	private boolean hintButton = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyHelpers.activity = this;
		MyHelpers.appContext = getApplicationContext();
		MyHelpers.handler = new Handler(Looper.getMainLooper());
		GameOptions.getInstance().load();
		AppBean.init(this);
		SendGame.init();
		setContentView(R.layout.play_solitaire);
		gameView = (CardGameView) findViewById(R.id.cardGameView);
		findViewById(R.id.gameScreen).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startGame(false);
			}
		});
		startGame(false);
		game.restoreState(savedInstanceState);
	}

	/** Gives up the game in play, if any, and deals a new one, or the demo. */
	private void startGame(boolean demo) {
		if (game != null) {
			game.persistIfNeeded();
			game.release();
		}
		game = Games.create(gameView, GameOptions.getInstance().gameKey, new String[1]);
		game.demoMode = demo;
		game.autoPlay = demo;
		setButtonsEnabled(!demo, !demo);
		game.startWithScore(CardGame.getStartScore());
	}

	@Override
	protected void onResume() {
		super.onResume();
		visible = true;
		MyHelpers.activity = this;
		if (settingsShown) {
			settingsShown = false;
			String gameKey = GameOptions.getInstance().gameKey;
			GameOptions.getInstance().load();
			if (!gameKey.equals(GameOptions.getInstance().gameKey)) {
				startGame(false);
			} else {
				game.reloadOptions();
			}
		}
		ActionBar bar = getActionBar();
		if (bar != null) {
			if (GameOptions.getInstance().showHeader) {
				bar.show();
			} else {
				bar.hide();
			}
		}
		game.resumeGame();
	}

	@Override
	protected void onPause() {
		super.onPause();
		visible = false;
		game.pauseTimer();
		game.saveOnPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		game.saveState(outState);
	}

	@Override
	protected void onDestroy() {
		game.release();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.play_solitaire, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.menu_undo).setEnabled(undoButton && CardGame.hasUndo());
		menu.findItem(R.id.menu_hint).setEnabled(hintButton && GameOptions.getInstance().hintEnabled);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_new) {
			if (!game.confirmRestart()) {
				startGame(false);
			}
		} else if (id == R.id.menu_undo) {
			game.undo();
		} else if (id == R.id.menu_hint) {
			game.showHint();
		} else if (id == R.id.menu_demo) {
			startGame(true);
		} else if (id == R.id.menu_settings) {
			settingsShown = true;
			startActivity(new Intent(this, SettingsActivity.class));
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	public void setButtonsEnabled(boolean undo, boolean hint) {
		undoButton = undo;
		hintButton = hint;
		invalidateOptionsMenu();
	}

	/** The rank, time and points of a cleared game (an online leaderboard is not part of this app). */
	public void showRanking(int rank, int seconds, int points, boolean cleared) {
		MyHelpers.showToastText(getString(R.string.ranking, rank, seconds / 60, seconds % 60, points));
	}

	/** Reports the cleared game and counts it for the review prompt. */
	public void onGameCleared() {
		game.saveToDatabase();
		ReviewAlert.showReviewAlert(this);
	}

	/** The result panel: centred in portrait, at the right edge in landscape so the cards show. */
	public void updateLayout(boolean portrait) {
		View result = findViewById(R.id.gameScreen);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) result.getLayoutParams();
		params.addRule(RelativeLayout.CENTER_IN_PARENT, portrait ? RelativeLayout.TRUE : 0);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, portrait ? 0 : RelativeLayout.TRUE);
		result.setLayoutParams(params);
	}

	public boolean isGameVisible() {
		return visible;
	}
}
