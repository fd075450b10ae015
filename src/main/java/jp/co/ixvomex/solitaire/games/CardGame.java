/*
 * Shared engine for the solitaire variants: subclasses supply layout and rules through the
 * abstract methods and hooks, while this class deals, runs the clock and score bar, draws and
 * recycles the stock, replays recorded moves and keeps undo history. dealGame places the score
 * bar, calls computeLayout and, on the first deal, builds and orders the deck for arrangeCards.
 * Moves end in onMoveDone, which starts the clock on the first move, counts it and commits undo
 * items recorded by the static recordUndo methods. Posted callbacks lock on the game and return
 * once release has cleared view.
 */
package jp.co.ixvomex.solitaire.games;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Display;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.ixvomex.solitaire.R;
import jp.co.ixvomex.solitaire.activities.HiScoreActivity;
import jp.co.ixvomex.solitaire.activities.PlaySolitaireActivity;
import jp.co.ixvomex.solitaire.cardgame.AutoPlayManager;
import jp.co.ixvomex.solitaire.cardgame.CardGameView;
import jp.co.ixvomex.solitaire.cardgame.ClearAnime;
import jp.co.ixvomex.solitaire.cardgame.DatabaseManager;
import jp.co.ixvomex.solitaire.cardgame.MyUndoManager;
import jp.co.ixvomex.solitaire.cardgame.PlayInformation;
import jp.co.ixvomex.solitaire.cardgame.Score;
import jp.co.ixvomex.solitaire.cardgame.TCard;
import jp.co.ixvomex.solitaire.cardgame.TextObject;
import jp.co.ixvomex.solitaire.cardgame.UIBaseView$CallbackAnimeIF;
import jp.co.ixvomex.solitaire.cardgame.UIBaseView$OnUIEventListener;
import jp.co.ixvomex.solitaire.cardgame.UIObject;
import jp.co.ixvomex.solitaire.cardgame.WinningDealsManager;
import jp.co.ixvomex.solitaire.common.AppBean;
import jp.co.ixvomex.solitaire.common.DemoPlayData;
import jp.co.ixvomex.solitaire.common.GameOptions;
import jp.co.ixvomex.solitaire.manager.SendGame;
import jp.co.ixvomex.solitaire.util.MyHelpers;

public abstract class CardGame implements UIBaseView$OnUIEventListener {
	/**
	 * These layout values are static, so every game instance shares them; dealGame resets
	 * scoreOffset to 0 and then adds the score bar height only when the bar sits at the bottom.
	 */
	public static int scoreOffset;

	public static int offsetY;

	public static int marginX;

	public static int offsetX;

	public static int marginY;

	/**
	 * Undo Manager
	 */
	protected static MyUndoManager<CardGame$CardUndoItem> undoManager;
	/**
	 * The game key and deal index of the last winning-deal pick are static, so the next deal, even
	 * from a new game object, can try to avoid the same deal.
	 */
	private static String lastWinningDeal;
	private static int lastWinningIndex;
	public static boolean isWideScreen = MyHelpers.isTablet();
	// Variables
	protected static int baseCardSize = 0;
	/**
	 * Static touch flag set by markTouched and cleared by onNotifyTouch, onResumeGame and
	 * finishAnimation.
	 */
	protected static boolean notifyTouched;
	public boolean paused;
	public boolean timerPaused;
	protected boolean pendingSelection;
	protected ArrayList<TCard> savedCards;
	protected ArrayList<PointF> savedPositions;
	public boolean isLocked;
	/**
	 * このゲームは52枚単位に１枚のジョーカを含むなら true
	 */
	public boolean hasJoker;
	/**
	 * 同じ数字のカードが近くに並ばないように並べ直すならtrue
	 */
	protected boolean shuffleCards;
	protected boolean skipUndoSave;
	/**
	 * 勝てる配置データがなくランダム配置したならtrue
	 */
	protected boolean randomDeal;
	/**
	 * 山札の残り枚数を表示する TextObject
	 */
	protected TextObject countText;
	protected boolean suppressUpdate;
	/**
	 * ヒントとして取得された TCard の ArrayList
	 */
	protected ArrayList<TCard> hintCards = new ArrayList<TCard>();
	/**
	 * ヒント検索中ならtrue
	 */
	protected boolean hintMode;
	boolean canAutoPlay;
	/**
	 * Count of newly shown seconds with no card selected; updateScore raises it and shows a hint
	 * once it reaches 7, while moves, touches, undo and animation starts reset it to 0.
	 */
	int idleTicks;
	boolean resumed;
	public boolean pendingResume;
	protected int layoutType;
	/**
	 * 自動プレイ中ならtrue
	 */
	public boolean autoPlay;
	/**
	 * AutoPlayを一時停止するならtrue
	 */
	public boolean autoPlayPaused;
	/**
	 * デモモード
	 */
	public boolean demoMode;
	public boolean moveDirty;
	public boolean stackOverlap;
	/**
	 * クリアしたらtrue
	 */
	public boolean finished;
	public boolean isStarted;
	public int scoreMode;
	boolean noAdjust;
	public boolean isEnabled;
	protected boolean quietMode;
	protected boolean cancelSoundMuted;
	boolean gameEnded;
	protected int cardHeightGap;
	protected int cardBaseGap;
	String savedPlayCards;
	boolean isRowLayout;
	/**
	 * ダイアログ表示中はtrue
	 */
	public boolean dialogShown;
	// Timer
	Timer gameTimer;
	long startTime;
	/**
	 * 一時停止までに経過した時間(ミリ秒)
	 */
	long elapsedTime;
	// Score
	int score;
	int moveCount;
	boolean inputLocked;
	// CardObjects
	public ArrayList<TCard> allCards = new ArrayList<TCard>();
	public ArrayList<TCard> tableCards = new ArrayList<TCard>();
	public ArrayList<UIObject> overlays = new ArrayList<UIObject>();
	ArrayList<TCard> drawPile = new ArrayList<TCard>();
	ArrayList<TCard> discardPile = new ArrayList<TCard>();
	/**
	 * 残りの山札回収回数(負なら無制限)
	 */
	int recycleCount = -1;
	int useUndoCount = 0;
	public Score scoreBoard = new Score();
	int originX = 10;
	int originY = 10;
	/**
	 * Three states: null after resetState, false once checkGameOver finds play can go on or after
	 * an undo, true when checkGameOver finds the position stuck; onUserAction and saveOnPause save
	 * undo state unless it is false.
	 */
	Boolean lastUndoState = null;
	/**
	 * Milliseconds between automatic moves; onSingleTapBack switches 800 to 300 and any other
	 * value back to 800.
	 */
	public long autoDelay = 800;
	public boolean animateDeal = true;
	protected AutoPlayManager autoPlayer = new AutoPlayManager();
	CardGameView view;
	boolean firstMoved;
	/**
	 * Seed 値
	 */
	public int seedValue = 0;
	/**
	 * seedValue設定済みで有効ならtrue
	 */
	public boolean hasSeed = false;
	String gameKey;
	int variant;
	boolean compactLayout;
	public boolean redealWithoutConfirm;

	/**
	 * コンストラクタ
	 *
	 * @param view    CardGameView
	 * @param gameKey ゲームキー
	 */
	public CardGame(CardGameView view, String gameKey) {

		// The undo manager and touch flag are static, so a new game drops the previous game's
		// history; the manager is created again below only when undo is enabled and available for
		// this game key.
		undoManager = null;
		notifyTouched = false;

		firstMoved = false;
		seedValue = 0;
		hasSeed = false;
		this.view = view;
		this.gameKey = gameKey;
		GameOptions op = GameOptions.getInstance();

		// ミラー有効化
		this.variant = this.mapLegacyType(op.handMode);
		compactLayout = op.compactMode;
		redealWithoutConfirm = op.redealWithoutConfirm;
		// Card sizes come from the shorter screen side. On tablets baseCardSize is 20% of it in
		// card size mode 1 and 10% otherwise; elsewhere it is 1024. TCard.baseWidth is 16.2% of
		// the short side, e.g. 1080 gives 174, and on tablets is capped at 1.3 times baseCardSize,
		// e.g. a 1600 short side in mode 0 gives min(208, 259) = 208.
		int[] winSize = MyHelpers.getScreenSize();
		int screenWide = Math.min(winSize[0], winSize[1]);

		if (isWideScreen) {
			if (GameOptions.getInstance().cardSizeMode == 1) {
				baseCardSize = (int) (screenWide * 0.2);
			} else {
				baseCardSize = (int) (screenWide * 0.10);
			}
		} else {
			baseCardSize = 1024;
		}
		TCard.baseWidth = (int) (screenWide * 0.18 * 0.9);
		if (isWideScreen) {
			TCard.baseWidth = (int) Math.min(baseCardSize * 1.3f, TCard.baseWidth);
		}

		this.view.setGame(this);

		if (GameOptions.getInstance().undoEnabled && GameOptions.isUndoAvailable(this.gameKey)) {
			undoManager = new MyUndoManager<CardGame$CardUndoItem>();
		}

		// resetState runs last because it uses view and starts the timer, whose first tick calls
		// updateScore on this object.
		resetState();
	}

	/**
	 * Folds hand-mode values 2 and 3 onto 0 and 1; other values pass through unchanged. isMirrored
	 * tests variant for 1 or 3.
	 */
	protected int mapLegacyType(int value) {
		if (value == 2) {
			value = 0;
		} else if (value == 3) {
			value = 1;
		}

		return value;
	}

	/**
	 * 画面サイズに合わせてスコア表示位置とレイアウトを決め、カードが未作成なら配る
	 *
	 * @param winWidth  画面の幅
	 * @param winHeight 画面の高さ
	 */
	protected final void dealGame(int winWidth, int winHeight) {
		// scoreOffset starts at 0, so the bottom offsets computed below are winHeight minus the
		// bar height alone; it becomes the bar height only after a bottom placement is chosen.
		scoreOffset = 0;

		// The first matching rule sets the bar: all counters hidden gives -1; bottom status in
		// portrait; wide mode 1 by orientation and display size; wide layout in landscape by the
		// status options; then portrait at the top and landscape at the bottom. Position 2 is the
		// one offset to winHeight minus the bar height.
		boolean isZeroUseScore = (!GameOptions.getInstance().showTime && !GameOptions.getInstance().showScore
				&& !GameOptions.getInstance().showMoves && !GameOptions.getInstance().showRank);
		if (isZeroUseScore) {

			Score.barPosition = -1;
			scoreBoard.setOffset(0.0f, 0.0f);
		} else if (GameOptions.getInstance().showStatus && GameOptions.getInstance().statusAtBottom && winWidth < winHeight) {

			Score.barPosition = 2;
			scoreBoard.setOffset(0.0f, winHeight - scoreBoard.height - scoreOffset + 0.0f);

		} else if (GameOptions.getInstance().wideMode == 1) {

			if (winWidth < winHeight) {

				Score.barPosition = 1;
				scoreBoard.setOffset(0.0f, 0.0f);

			} else if (isWideDisplay()) {

				Score.barPosition = 3;
				scoreBoard.setOffset(0.0f, 0.0f);

			} else {

				Score.barPosition = 2;
				scoreBoard.setOffset(0.0f, winHeight - scoreBoard.height - scoreOffset);
			}
		} else if (MyHelpers.isWideLayout() && winWidth > winHeight) {

			if ((!GameOptions.getInstance().statusAtBottom || !GameOptions.getInstance().showStatus)) {

				Score.barPosition = 1;
				scoreBoard.setOffset(0.0f, 0.0f);

			} else {
				Score.barPosition = 2;
				scoreBoard.setOffset(0.0f, winHeight - scoreBoard.height - scoreOffset);
			}
		} else if (winHeight > winWidth) {

			Score.barPosition = 1;
			scoreBoard.setOffset(0.0f, 0.0f);

		} else {

			Score.barPosition = 2;
			scoreBoard.setOffset(0.0f, winHeight - scoreBoard.height - scoreOffset + 0.0f);
		}
		// Only a bottom bar reserves space, through scoreOffset.
		if (Score.barPosition == 2) {
			scoreOffset += scoreBoard.height;
		}
		// The subclass computeLayout runs before cardHeightGap and layoutType are read below.
		computeLayout(winWidth, winHeight);

		adjustOffsets();

		cardBaseGap = cardHeightGap;
		// Compact layout: a gap of 30 gives a base gap of 10 and a height gap of 24.
		if (compactLayout) {
			cardBaseGap /= 3;
			cardHeightGap *= 0.8f;
		}

		// 表示タイプを決める
		TCard.layoutType = layoutType;
		// An empty allCards means the first deal: build the deck, order it from demo data, a
		// stored winning deal or a shuffle, then let the subclass place it. Otherwise the existing
		// cards are only re-laid out.
		if (allCards.size() == 0) {

			createDeck();

			// Seeded from the current time, so each random deal differs; seedValue and hasSeed are
			// not read here.
			Random rand = new Random(System.currentTimeMillis());
			randomDeal = false;
			String[] demoData = null;

			if (demoMode && (demoData = DemoPlayData.getPlayData(gameKey)) != null) {
				allCards = parseCards(demoData[0], allCards);
				autoPlayer.load(demoData[1]);

			} else {

				boolean loaded = false;

				// 勝てる配置のデータベースからランダムに取り出した初期配置を使う
				if (GameOptions.getInstance().winningDeals) {
					// Reads the deal count and deal under a lock on the WinningDealsManager class.
					// An index equal to the last one for the same game is drawn again once only,
					// so the same deal can still come back.
					synchronized (WinningDealsManager.class) {

						DatabaseManager mgr = DatabaseManager.getInstance();

						int dealCount = mgr.getDealCount(gameKey);
						if (dealCount > 0) {

							int dealIndex = rand.nextInt(dealCount);
							// 前回と同じ配置なら引き直す
							if (lastWinningDeal != null && lastWinningDeal.equals(gameKey) && dealIndex == lastWinningIndex) {

								dealIndex = rand.nextInt(dealCount);
							}

							int[] rowId = new int[1];
							String deal = mgr.getDeal(gameKey, dealIndex, rowId);

							lastWinningDeal = gameKey;
							lastWinningIndex = dealIndex;
							allCards = parseCards(deal, allCards);
							loaded = true;
						}

					}

					// No stored deal for this game: the deal is marked random, which makes the
					// rankable expression false, the player is told, and the shuffle below runs.
					if (!loaded) {
						randomDeal = true;
						Score.setRankable(!((!GameOptions.getInstance().winningDeals
								&& !Games.isSpecial(GameOptions.getInstance().gameKey)) || randomDeal));
						MyHelpers.showToast(R.string.message_game_start);
					}
				}

				// The order comes from two interleaving passes and five random draws; shuffleApart
				// then spreads equal ranks when shuffleCards is set.
				if (!loaded) {
					// 5回シャッフルを入れる
					allCards = shuffleWithRandom(rand, shuffleWithRandom(rand, shuffleWithRandom(rand, shuffleWithRandom(rand, shuffleWithRandom(rand, interleaveDeal(interleaveDeal(allCards)))))));

					if (shuffleCards) {
						allCards = shuffleApart(allCards);
					}
				}
			}

			updateTitle();
			arrangeCards();
		} else {
			// すでにカード山札が作成済みの場合
			boolean remove = savedCards != null;
			savedCards = null;
			savedPositions = null;
			if (remove) {
				showCount();
			}

			synchronized (this) {
				refreshLayout();
			}
			if (countText != null) {
				updateCountText();
			}
		}
	}

	// 表示原点にオフセットを加える
	protected void adjustOffsets() {
		// Adds to the current origin rather than assigning it, so each call shifts originX and
		// originY by offsetX and offsetY again.
		originX += offsetX;
		originY += offsetY;
	}

	/**
	 * True when the longer display side exceeds 320dp by at least 120dp, so at least 440dp; at
	 * density 2 a 960-pixel side gives 960 - 640 = 320 >= 240.
	 */
	public static boolean isWideDisplay() {
		Display display = MyHelpers.activity.getWindow().getWindowManager().getDefaultDisplay();
		return Math.max(display.getWidth(), display.getHeight()) - 320.0f * MyHelpers.getDensity() >= 120.0f * MyHelpers.getDensity();
	}

	/**
	 * Clears the board, per-game counters and flags, resets each card, restarts the clock and
	 * clears the cleared mark on the score bar; the cards stay in allCards.
	 */
	protected void resetState() {
		view.clearBoard();

		paused = false;
		lastUndoState = null;
		idleTicks = 0;
		hasSeed = false;
		moveDirty = false;
		finished = false;
		moveCount = 0;
		useUndoCount = 0;
		for (TCard c : allCards) {
			c.reset();
		}
		startTimer();
		scoreBoard.setCleared(false);
	}

	/**
	 * Adds the progress-mode suffix to the game name when winning deals are on or the game is
	 * special, unless this deal fell back to random.
	 */
	protected final void updateTitle() {
		String title = GameOptions.getGameInfo(gameKey).getString("game_name");

		if ((GameOptions.getInstance().winningDeals || Games.isSpecial(gameKey)) && !randomDeal) {
			title += MyHelpers.activity.getString(R.string.title_progressMode);
		}
		MyHelpers.setTitle(title);
	}

	/**
	 * Cancels any previous timer and runs updateScore at once and then every 1000 ms on the timer
	 * thread; startTime restarts from now while elapsedTime keeps time banked earlier.
	 */
	private void startTimer() {
		if (gameTimer != null) {
			gameTimer.cancel();
		}

		gameTimer = new Timer();

		this.timerPaused = false;
		final TimerTask task = new TimerTask() {
			@Override
			public void run() {
				updateScore();
			}
		};

		startTime = System.currentTimeMillis();
		gameTimer.schedule(task, 0, 1000);
		updateScore();
	}

	/**
	 * With a timer and input not locked the clock counts as running. Otherwise, on API 14 and
	 * above the result is timerPaused, so a clock stopped by pauseTimer still counts as running
	 * while one stopped by pauseGame does not; below API 14 it is false.
	 */
	public final boolean isClockRunning() {
		if (gameTimer == null || inputLocked) {
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
				return this.timerPaused;
			} else {
				return false;
			}

		} else {
			return true;
		}
	}

	/**
	 * スコア更新
	 */
	protected final void updateScore() {
		if (view == null) {
			return;
		}
		// Before the first move or during a deal animation startTime is pushed to now on each
		// tick, so no time accrues and only the score bar is redrawn on the UI thread.
		if (dealAnimating || !firstMoved) {
			startTime = System.currentTimeMillis();
			idleTicks = 0;
			MyHelpers.handler.post(new Runnable() {
				@Override
				public void run() {
					synchronized (CardGame.this) {
						if (view == null) {
							return;
						}

						scoreBoard.refresh();
					}
				}
			});
		} else {
			// この端末がロックされているなら計測しない
			final KeyguardManager keyguardManager = (KeyguardManager) MyHelpers.activity.getSystemService(Context.KEYGUARD_SERVICE);
			// While the device is locked startTime also moves to now, dropping the locked period
			// from the clock.
			if (keyguardManager.inKeyguardRestrictedInputMode()) {
				startTime = System.currentTimeMillis();
				idleTicks = 0;
			} else {
				long millis = System.currentTimeMillis();
				// Shown seconds are (now - startTime + elapsedTime) / 1000, e.g. 65,400 ms gives
				// 65. While paused the score bar keeps its stored time instead of the new value.
				long elapsedTimeNow = (millis - startTime) + elapsedTime;
				int newElapsed = (int) elapsedTimeNow / 1000;
				int oldElapsed = scoreBoard.getTime();
				int elapsedDiff = ((paused) ? scoreBoard.getTime() : newElapsed);
				if (!GameOptions.getInstance().usesScore(gameKey) && scoreBoard.mode == 0) {
					scoreBoard.setTime(elapsedDiff);
				} else {
					scoreBoard.setTimeAndScore(elapsedDiff, score);
				}

				boolean updated = oldElapsed != newElapsed;
				final CardGameView vv = view;

				// With auto hints on and the subclass opting in, idleTicks grows once per newly
				// shown second while no card is selected and resets otherwise; the posted refresh
				// shows a hint once it reaches 7 and zeroes it.
				if (GameOptions.getInstance().autoHint && usesHintTimer()) {
					if (vv == null) {
						return;
					}

					if (!vv.isSelected() && updated) {
						idleTicks++;
					} else {
						idleTicks = 0;
					}
				}

				MyHelpers.handler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (CardGame.this) {
							if (view == null || scoreBoard == null) {
								return;
							}

							scoreBoard.refresh();

							if (GameOptions.getInstance().autoHint && usesHintTimer() && idleTicks >= 7) {
								idleTicks = 0;
								showHint();
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Caps the card size at baseCardSize as well as at the given maximum, under the game lock.
	 */
	protected final void setMaxCardSize(int maxSize) {
		synchronized (CardGame.this) {
			TCard.setMaxSize(Math.min(maxSize, baseCardSize));
		}
	}

	public ArrayList<TCard> getCardsAt(float x, float y) {
		return null;
	}

	protected abstract void computeLayout(int winWidth, int winHeight);

	public abstract void onGameReady();

	protected abstract void refreshLayout();

	public abstract ArrayList<TCard> findCardsAtPoint(float x, float y);

	public abstract TCard findDropTarget(TCard dragCard, float selectX, float selectY);

	public abstract TCard getCardAt(float x, float y);

	public abstract void onSizeChanged(int winWidth, int winHeight);

	protected abstract void arrangeCards();

	/**
	 * Number of 52-card decks createDeck builds; the base returns 1.
	 */
	public int getDeckCount() {
		return 1;
	}

	/**
	 * 一枚ずつ山札を作る
	 */
	private synchronized void createDeck() {
		// Builds deckCount decks of ranks 1 to 13 in suits 0 to 3, plus one joker of rank -1 and
		// suit 4 per deck when hasJoker is set. Ids count from 1 across decks, e.g. two decks with
		// jokers give ids 1 to 106.
		TCard.gameView = view;
		int a, b, deckCount = getDeckCount();
		int cardIdCounter = 1;

		for (b = 0; b < deckCount; b++) {

			for (a = 0; a < 4; a++) {
				for (int val = 1; val <= 13; val++) {
					TCard c = new TCard(val, a);
					c.id = cardIdCounter++;
					allCards.add(c);
				}

			}
			if (hasJoker) {
				TCard c = new TCard(-1, 4);
				c.id = cardIdCounter++;
				allCards.add(c);
			}
		}
	}

	/**
	 * 配置データの文字列からカード列を組み立てる
	 *
	 * @param text 配置データ
	 * @param list カードを取り出す元のリスト
	 * @return 並べたカード
	 */
	private static ArrayList<TCard> parseCards(String text, ArrayList<TCard> list) {
		// Cards are taken out of list by takeMatchingCard, so a card named twice is found once,
		// names with no match are skipped, and cards never named stay in list and are absent from
		// the result.
		ArrayList<TCard> cards = new ArrayList<TCard>();
		// Compact form: after N, each two characters are a suit digit and a rank character, digits
		// giving 0 to 9 and letters counting from A as 10, e.g. 1C is suit 1 rank 12. Parsing
		// stops at an odd trailing character or at a pair failing the check below.
		if (text.startsWith("N")) {
			int max = text.length();
			// 2文字で1枚(スート, 数字)
			for (int ii = 1; ii < max; ii += 2) {
				if (ii >= max - 1) {
					break;
				}
				int suit = (text.charAt(ii) - 48);
				int num = text.charAt(ii + 1);
				if ((suit >= 0 && num >= 48) || suit == 4) {
					if (num >= 'A') {
						num = num - 65 + 10;
					} else {
						num = num - 48;
					}
					TCard c = takeMatchingCard(list, num, suit);

					if (c != null) {
						cards.add(c);
					}
				} else {
					break;
				}

			}
		} else {
			// Token form: items split on commas and line breaks, each a suit digit followed by a
			// decimal rank, e.g. 012 is suit 0 rank 12. The first token shorter than 2 characters,
			// including an empty one from back-to-back separators, ends parsing.
			String[] all = text.split("[,\r\n]");
			for (String token : all) {
				if (token.length() < 2) {
					break;
				}
				final int suit = token.charAt(0) - 48;
				final int number = Integer.valueOf(token.substring(1));
				TCard c = takeMatchingCard(list, number, suit);
				if (c != null) {
					cards.add(c);
				}
			}
		}
		return cards;

	}

	/**
	 * 8枚の範囲に同じ数字が重なったらそのカードを末尾に回す
	 */
	private static ArrayList<TCard> shuffleApart(ArrayList<TCard> list) {
		// Two passes; from each start index it looks at up to 8 cards and moves a card to the end
		// of the list when its rank already occurred in that window, unless it is already last.
		// Non-positive ranks such as jokers are ignored. E.g. ranks 3, 5, 9, 1, 2, 5 at the start
		// send the second 5 to the end.
		int count = list.size();

		int ix, t, i, width = 8;

		for (t = 0; t < 2; t++) {

			for (ix = 0; ix < count; ix++) {
				int[] num = new int[13];

				for (i = 0; i < width && ix + i < count; i++) {

					TCard c = list.get(ix + i);
					if (c.rank <= 0) {

						continue;
					}

					num[c.rank - 1]++;
					if (num[c.rank - 1] < 2) {

						continue;
					}

					if (ix + i >= count - 1) {

						continue;
					}

					list.remove(ix + i);
					list.add(c);
					--num[c.rank - 1];
				}

			}

		}

		return list;
	}

	/**
	 * 間隔を変えながらカードを抜き出して並べ替える
	 */
	private static ArrayList<TCard> interleaveDeal(ArrayList<TCard> cardsPending) {
		// Fixed reorder that empties the input: it removes the card at a cursor that advances by
		// 2, 3, up to 11, then 0, 1, 2 and so on, wrapping modulo the remaining count. For 52
		// cards the picks start at index 2, then 4 of 51, then 7 of 50.
		ArrayList<TCard> dealt = new ArrayList<TCard>(52);

		int max = cardsPending.size();
		int cursor = 2;
		int limit = 2;
		while (max > 0) {

			if (cursor >= max) {
				cursor %= max;
			}

			TCard c = cardsPending.remove(cursor);
			dealt.add(c);

			cursor += limit;
			if (++limit > 11) {
				limit = 0;
			}

			max = cardsPending.size();
		}
		return dealt;
	}

	/**
	 * Draws a random index from the remaining cards until none are left, emptying the input list;
	 * the same Random state gives the same order.
	 */
	private static ArrayList<TCard> shuffleWithRandom(Random sRandom, ArrayList<TCard> cardsPending) {
		ArrayList<TCard> shuffled = new ArrayList<TCard>(52);

		// シャッフル処理
		int max = cardsPending.size();
		while (max > 0) {
			int ndx = sRandom.nextInt(max);

			TCard c = cardsPending.remove(ndx);
			shuffled.add(c);

			max = cardsPending.size();
		}
		return shuffled;
	}

	public final void bringToFront(TCard ob) {
		synchronized (this) {
			allCards.remove(ob);
			allCards.add(ob);
		}

	}

	public final void bringAllToFront(ArrayList<TCard> obs) {
		synchronized (this) {
			for (TCard ob : obs) {
				allCards.remove(ob);
				allCards.add(ob);
			}
		}

	}

	/**
	 * Outside auto play it only tries an automatic stock draw. In auto play it posts tryAutoPlay
	 * after autoDelay milliseconds, skipped if the game was released or auto play paused in the
	 * meantime.
	 */
	protected final void scheduleAutoPlay() {
		if (!autoPlay && drawFromStock()) {
			return;
		}

		if (!autoPlay) {
			return;
		}

		MyHelpers.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				synchronized (CardGame.this) {
					if (view == null || autoPlayPaused) {
						return;
					}
					tryAutoPlay(true);
				}
			}
		}, autoDelay);
	}

	/**
	 * Replays the current recorded move: finds the source and destination piles through
	 * buildPileMap, collects the moving cards, then runs the move directly or after fading the
	 * auto-play marker over the first card. Returns false when there is no move or the source
	 * holds too few cards.
	 */
	protected synchronized boolean tryAutoPlay(boolean animate) {
		final AutoPlayManager.PlayItem item = autoPlayer.getCurrent();
		if (item == null) {
			return false;
		}

		// すべてのパイルを取得
		final SparseArray<ArrayList<ArrayList<TCard>>> map = buildPileMap();

		ArrayList<ArrayList<TCard>> source = map.get(item.from.pileType);
		final ArrayList<TCard> srcPile = source.get(item.from.pileIndex);
		// Destination index 99 means no single destination pile; moved card n then goes to pile n
		// of the destination type.
		final ArrayList<TCard> destPile = (item.to.pileIndex == 99) ? null : map.get(item.to.pileType).get(item.to.pileIndex);
		ArrayList<TCard> cardTaken = new ArrayList<TCard>();
		// Card order depends on the destination: to pile type 2, the draw pile in buildPileMap,
		// cards from cardIndex upward are prepended, reversing them; to type 3, the discard pile,
		// they are read downward from cardIndex; otherwise they are read upward, giving up if the
		// pile is too short.
		if (item.to.pileType == 2) {

			for (int b = 0; b < item.count; b++) {
				cardTaken.add(0, srcPile.get(item.from.cardIndex + b));
			}
		} else if (item.to.pileType == 3) {

			for (int b = 0; b < item.count; b++) {
				cardTaken.add(srcPile.get(item.from.cardIndex - b));
			}
		} else {

			for (int b = 0; b < item.count; b++) {
				if (srcPile.size() <= item.from.cardIndex + b) {
					cardTaken = null;
					break;
				}

				cardTaken.add(srcPile.get(item.from.cardIndex + b));
			}
		}

		final ArrayList<TCard> movedCards = cardTaken;
		if (movedCards == null) {
			return false;
		}

		final Runnable action = new Runnable() {
			@Override
			public void run() {
				synchronized (CardGame.this) {
					if (view == null) {
						return;
					}

					// ムーブの終点を計算
					ArrayList<PointF> destList = new ArrayList<PointF>();
					// The low 8 bits of the destination cardIndex give the first slot, which rises
					// by one per moved card, e.g. 258 starts at slot 2.
					int applyState = item.to.cardIndex & 255;
					PointF nextPos = null;
					int ndx = -1;
					for (TCard card : movedCards) {
						srcPile.remove(card);
						ndx++;

						// Cards leave the source and join the destination before animating, so the
						// piles already hold the new state while the cards move on screen.
						if (destPile == null) {
							ArrayList<ArrayList<TCard>> curMap = map.get(item.to.pileType);
							ArrayList<TCard> pile = curMap.get(ndx);
							pile.add(card);
							card.setLocation(item.to.pileType, ndx);
							applyCardState(card, ndx);

							nextPos = getPileOrigin(card, item.to.pileType, ndx, pile.size() - 1);
						} else {
							destPile.add(card);
							card.setLocation(item.to.pileType, item.to.pileIndex);
							applyCardState(card, ndx);
							nextPos = getTargetPoint(item, applyState, nextPos, card);
						}

						applyState++;
						destList.add(nextPos);
					}
					reorderPlayCards(item, movedCards, destList);

					bringAllToFront(movedCards);
					// After the animation the move is marked done and the subclass hook runs; the
					// game finishes when no recorded moves remain, else the next move is
					// scheduled.
					view.setOnAnimeEnd(new Runnable() {
						@Override
						public void run() {
							synchronized (CardGame.this) {
								if (view == null) {
									return;
								}

								autoPlayer.markDone(item);
								onAutoPlayMoved(destPile, item);
								if (autoPlayer.countRemaining() <= 0) {
									tryFinishGame();
									return;
								}

								scheduleAutoPlay();
							}
						}
					});

					// 移動時効果音
					playMoveSound(destPile, item);

					// 実際のアニメーション
					if (view != null) {
						view.animateCards(movedCards, destList, 0.14f);
					}
				}
			}
		};
		// With animate, the move runs from the marker fade's onFinish, after the marker is taken
		// off the overlays.
		if (animate) {
			TCard card = movedCards.get(0);
			if (view != null && view.autoPlayMarker != null) {
				ArrayList<UIObject> objects = new ArrayList<UIObject>();
				objects.add(card);
				view.autoPlayMarker.moveTo(card.getX() + (TCard.getCardWidth() - view.autoPlayMarker.width) / 2.0f, card.getY());
				objects.add(view.autoPlayMarker);

				UIBaseView$CallbackAnimeIF markerFade = new UIBaseView$CallbackAnimeIF() {
					@Override
					public final void onFinish() {
						if (view == null) {
							return;
						}

						overlays.remove(view.autoPlayMarker);
						if (action != null) {
							action.run();
						}
					}

					@Override
					public final void onCancel() {

					}

					@Override
					public final void onProgress(float val, float maxVal) {
						if (view == null || view.autoPlayMarker == null) {
							return;
						}

						float pr = val / maxVal;
						if (val == 0) {
							overlays.remove(view.autoPlayMarker);
							overlays.add(view.autoPlayMarker);
							view.autoPlayMarker.alpha = 0.99f;
						} else if (val == maxVal) {
							view.autoPlayMarker.alpha = 0;
						} else {
							view.autoPlayMarker.alpha = 0.99f - 0.99f * (pr);
						}
					}


				};

				view.startAnime(objects, markerFade, 0.2f);
			}
		} else {
			action.run();
		}

		return true;
	}

	/**
	 * Only a card now in pile type 3, the discard pile, takes the slot as its order; other pile
	 * types ignore it.
	 */
	protected static void applyCardState(final TCard card, int mask) {
		switch (card.getPileType()) {
			case 3:
				card.setOrder(mask);
				break;
			default:
				break;
		}
	}

	protected final void reorderPlayCards(final AutoPlayManager.PlayItem item, ArrayList<TCard> movedCards, ArrayList<PointF> destList) {
		// In row layout, when cards leave the draw or discard pile, moved cards that are visible
		// waste cards are taken out, then every visible waste card is inserted with its stored
		// position at insertAt, which starts at the last index and drops by one per removal. E.g.
		// one moved card that is itself on the waste gives -1, clamped to 0, so the up to three
		// waste cards go in at the front.
		if (isRowLayout && (item.from.pileType == 3 || item.from.pileType == 2)) {
			ArrayList<TCard> wasteCards = new ArrayList<TCard>();

			ArrayList<PointF> wastePositions = new ArrayList<PointF>();
			addWasteCards(wasteCards, wastePositions);

			int wasteCount = wasteCards.size();
			if (wasteCount > 0) {
				int insertAt = movedCards.size() - 1;
				// 表示中の捨て札に含まれるカードはいったん取り除く
				for (int i = movedCards.size() - 1; i >= 0; i--) {
					if (wasteCards.indexOf(movedCards.get(i)) >= 0) {
						movedCards.remove(i);
						destList.remove(i);
						insertAt--;
					}
				}
				if (insertAt < 0) {
					insertAt = 0;
				}

				// カードをもう一回追加
				for (int i = 0; i < wasteCount; i++) {
					movedCards.add(insertAt, wasteCards.get(i));
					destList.add(insertAt, wastePositions.get(i));
				}
			}
		}
	}

	/**
	 * Refreshes the stock count when cards left the draw or discard pile, then plays the put sound
	 * for the destination type; types 2 and 3 also turn the destination pile's cards face down,
	 * skipping negative suits, or face up.
	 */
	protected void playMoveSound(ArrayList<TCard> destPile, AutoPlayManager.PlayItem item) {
		switch (item.from.pileType) {
			case 2:
			case 3:
				updateCountLabel();
				break;
			default:
				break;
		}
		// 移動時効果音
		switch (item.to.pileType) {
			case 0:
				AppBean.playSe("se_put_s");
				break;
			case 1:
				AppBean.playSe("se_put_l");
				break;
			case 2:
				for (TCard card : destPile) {
					if (card.suit >= 0) {
						card.turnFaceDown();
					}
				}
				AppBean.playSe("se_stockopen");
				break;
			case 3:
				for (TCard card : destPile) {
					card.turnFaceUp();
				}
				AppBean.playSe("se_stockopen");
				break;
			default:
				AppBean.playSe("se_put_s");
				break;
		}
	}

	protected void onAutoPlayMoved(ArrayList<TCard> destPile, AutoPlayManager.PlayItem item) {
	}

	/**
	 * @param item    自動プレイの手
	 * @param slot    移動先でのカードの位置
	 * @param nextPos 直前のカードの移動先
	 * @param card    移動するカード
	 * @return 移動先の座標
	 */
	protected final PointF getTargetPoint(AutoPlayManager.PlayItem item,
										  int slot, PointF nextPos, TCard card) {
		// For pile type 0, each card after the first lands cardHeightGap below the previous one,
		// e.g. with a gap of 24 and the first at y 300 the next goes to 324; everything else asks
		// getPileOrigin.
		if (item.to.pileType == 0 && nextPos != null) {
			return new PointF(nextPos.x, nextPos.y + cardHeightGap);
		}
		return getPileOrigin(card, item.to.pileType, item.to.pileIndex, slot);
	}

	/**
	 * Base positions exist here only for pile type 2, the origin, and type 3, the origin plus the
	 * fan offset for the card's order; other types give null.
	 */
	protected PointF getPileOrigin(TCard card, final int pileType, int pileIndex, int slot) {
		PointF point = null;
		PointF v;
		switch (pileType) {
			case 2:
				point = originPoint();
				break;
			case 3:
				point = originPoint();
				v = getCardPosition(card, 1, card.getOrder());
				point.x += v.x;
				point.y += v.y;
				break;
			default:
				break;
		}
		return point;
	}


	/**
	 * Maps pile type 2 to the draw pile and 3 to the discard pile, each as the only pile at index
	 * 0, the indexes tryAutoPlay reads.
	 */
	protected SparseArray<ArrayList<ArrayList<TCard>>> buildPileMap() {
		final SparseArray<ArrayList<ArrayList<TCard>>> map = new SparseArray<ArrayList<ArrayList<TCard>>>();
		if (drawPile != null) {

			ArrayList<ArrayList<TCard>> box = new ArrayList<ArrayList<TCard>>();
			box.add(drawPile);
			map.put(2, box);
		}
		if (discardPile != null) {
			ArrayList<ArrayList<TCard>> box = new ArrayList<ArrayList<TCard>>();
			box.add(discardPile);
			map.put(3, box);
		}
		return map;
	}

	/**
	 * 山札からカードをめくる
	 *
	 * @return めくる処理をしたらtrue
	 */
	private boolean drawFromStock() {
		// Runs only in auto play or with auto draw allowed, after the first move, when the discard
		// pile exists and is empty and the draw pile holds more than one card. It returns true
		// once these checks pass.
		if (!autoPlay && !(GameOptions.getInstance().autoDraw && canAutoPlay)) {
			return false;
		}

		if (!firstMoved) {
			return false;
		}

		if (!(this.discardPile != null && this.discardPile.size() == 0)) {
			return false;
		}

		if (this.drawPile == null || this.drawPile.size() <= 1) {
			return false;
		}

		AppBean.playSe("se_stockopen");
		synchronized (this) {
			// Recycle branch: a negative count recycles without limit; a positive count records
			// its old value as undo type 6 and is decremented, marking the bottom card once it
			// reaches 0; at 0 nothing is recycled.
			if (this.drawPile.size() <= 1) {
				boolean canRecycle = true;
				if (this.recycleCount < 0) {

					// なにもしない
				} else if (this.recycleCount > 0) {

					int prev = this.recycleCount;

					if (undoManager != null) {
						CardGame$CardUndoItemNormal item = new CardGame$CardUndoItemNormal();
						item.type = 6;
						item.value = (byte) prev;
						undoManager.add(item);
					}

					this.recycleCount--;
					if (this.recycleCount == 0) {
						this.drawPile.get(0).setRecycleEnded();
					}
				} else {

					// 回収回数を使い切っている
					this.saveUndoState();
					canRecycle = false;
				}

				// 回収処理

				final ArrayList<TCard> ps = this.discardPile;
				if (canRecycle && ps.size() > 0) {
					PointF opos = originPoint();

					int numDraw = ps.size();

					boolean recycledEmpty = this.drawPile.size() == 0;
					// An empty draw pile first gets a placeholder at its bottom, with suit -6 once
					// recycling is used up and -5 otherwise.
					if (recycledEmpty) {

						// 山札回収印
						TCard dmy;
						if (this.recycleCount == 0) {
							dmy = new TCard(0, -6);
						} else {
							dmy = new TCard(0, -5);
						}
						tableCards.add(dmy);

						this.drawPile.add(dmy);
						dmy.setPosition(opos);

						dmy.setPlaceholder();
						dmy.enabled = true;
					}
					ArrayList<TCard> movedCards = new ArrayList<TCard>();
					ArrayList<PointF> destList = new ArrayList<PointF>();
					// Discard cards return top first, so the old top ends deepest and the old
					// bottom becomes the next card drawn; each is reset, turned face down and
					// animated to the origin.
					for (int i = numDraw - 1; i >= 0; i--) {

						// 終点は山札の位置
						TCard c = ps.get(i);
						this.drawPile.add(c);
						movedCards.add(c);
						destList.add(originPoint());
						c.clearState();
						c.enabled = true;
						c.turnFaceDown();
						bringToFront(c);
					}
					ps.clear();
					updateCountText();
					updateCountLabel();
					if (movedCards.size() > 0) {
						AppBean.playSe("se_stockopen");
						view.setOnAnimeEnd(new Runnable() {
							@Override
							public void run() {
								synchronized (CardGame.this) {
									if (view == null) {
										return;
									}
									onResumeGame();

								}
							}
						});

						view.moveCardsDelayed(movedCards, destList, 0.10f, 0.0f, true);
					}
				}
			} else {
				// プレイ処理
				ArrayList<TCard> movedCards = new ArrayList<TCard>();
				ArrayList<PointF> destList = new ArrayList<PointF>();
				// Draw branch: the top draw card moves onto the discard pile face up, with order 0
				// and its discard position as index; drawing stops before taking the bottom card.
				int numDraw = 1;
				for (int i = 0; i < numDraw; i++) {
					if (this.drawPile.size() <= 1) {
						break;
					}

					int ndx = this.drawPile.size() - 1;
					TCard c = this.drawPile.get(ndx);
					this.drawPile.remove(c);
					c.setIndex(discardPile.size());
					this.discardPile.add(c);

					movedCards.add(c);
					c.setOrder(0);
					c.active = false;
					c.turnFaceUp();
					bringToFront(c);
					c.enabled = true;
				}
				if (movedCards.size() > 0) {
					int ndx = -1;
					PointF v = null;
					PointF sp = null;
					for (TCard ic : movedCards) {
						ndx++;
						v = getCardPosition(ic, 1, ndx);
						sp = ic.getPosition();
						destList.add(new PointF(sp.x + v.x, v.y + sp.y));
					}

					// Row layout fans three cards, so up to two cards under the new top are also
					// moved to the slot 0 offset, e.g. with 5 discards and one drawn, indexes 3
					// and 2.
					if (movedCards.size() < 3 && isRowLayout) {
						int discardCount = discardPile.size();
						int cur = movedCards.size();
						for (int ii = 0; ii < 3 - cur; ii++) {
							int c4 = discardCount - ii - cur - 1;
							if (c4 >= discardCount || c4 < 0) {
								break;
							}

							TCard cardAdd = discardPile.get(c4);
							PointF v2 = getCardPosition(cardAdd, 1, 0);
							movedCards.add(cardAdd);
							destList.add(new PointF(sp.x + v2.x, v2.y + sp.y));
						}
					}
					AppBean.playSe("se_stockopen");
					view.setOnAnimeEnd(new Runnable() {
						@Override
						public void run() {
							synchronized (CardGame.this) {
								if (view == null) {
									return;
								}
								refreshAfterMove();

							}
						}
					});

					view.moveCardsDelayed(movedCards, destList, 0.10f, 0.0f, true);
					selectTopDrawCard();
				}
			}

			// Counts the action as a move and commits its undo items.
			onMoveDone();
		}
		return true;
	}

	/**
	 * Creates the count label on first use when the stock count option is on, with a font 5% of
	 * the short screen side (54 for 1080), then centres it horizontally on the stock with its top
	 * 1.3 label heights above the stock card's bottom edge.
	 */
	private void updateCountText() {
		if (countText == null) {
			if (GameOptions.getInstance().stockCountMode > 0) {
				int[] winSize = MyHelpers.getScreenSize();
				int screenWide = Math.min(winSize[0], winSize[1]);
				int fontSize = (int) (screenWide * 0.05f);
				countText = new TextObject("99", fontSize, MyHelpers.activity.getResources().getColor(R.color.text_light));
				countText.setShadowColor(MyHelpers.activity.getResources().getColor(R.color.text_shadow));
				countText.width *= 1.2f;
				countText.height *= 1.7f;
				countText.hasShadow = true;
				countText.hidden = true;
				overlays.add(countText);
			}

		}
		if (countText != null) {
			PointF pos = originPoint();
			pos.x += (TCard.getCardWidth() - countText.width) / 2.0f;
			pos.y = pos.y + TCard.getCardHeight() - countText.height * 1.3f;
			countText.moveTo(pos.x, pos.y);
		}
	}

	/**
	 * Returns a new PointF each call, so callers can shift it without moving the origin.
	 */
	private PointF originPoint() {
		return new PointF(originX, originY);
	}

	@Override
	public void onMultiTouch(TCard sTouchedCard) {
		view.cancelSelection();
	}

	@Override
	public boolean onDragStart(TCard firstCard) {
		return false;
	}

	@Override
	public boolean onDrop(ArrayList<TCard> selectedCards, TCard destCard) {
		return false;
	}

	@Override
	public void onDragCancel(TCard firstCard) {

	}

	@Override
	public final boolean onUserAction() {
		// Before a user action, the undo snapshot is saved unless lastUndoState is false.
		if (undoManager != null && (lastUndoState == null || lastUndoState)) {
			saveUndoState();
		}
		return true;
	}

	@Override
	public boolean onSingleTap(TCard sTouchedCard) {

		return false;
	}

	@Override
	public boolean onSingleTapNoWait(TCard tag) {
		return false;
	}

	@Override
	public boolean onSingleTapBack() {
		// Back tap: first puts held cards back; in auto play it resumes a paused replay or
		// switches the delay between 800 and 300 ms.
		if (pendingSelection) {
			restoreHeldCards(null);
			return true;
		}
		// 自動プレイモード中なら再開または速度切り替え
		else if (autoPlay) {
			if (autoPlayPaused) {
				autoPlayPaused = false;
				scheduleAutoPlay();
			} else {
				autoDelay = (autoDelay == 800) ? 300 : 800;
			}
			playSound("se_ok_s");
			return true;
		}
		return false;
	}

	@Override
	public void onDoubleTap(TCard sTouchedCard) {

	}

	/**
	 * The base records nothing and returns false; persistState, onResumeGame, finishAnimation and
	 * the redeal dialog call it.
	 */
	protected boolean saveUndoState() {
		return false;
	}

	public final boolean persistState() {
		return saveUndoState();
	}

	/**
	 * Writes nothing unless the clock is running. The time includes the current run unless
	 * pauseTimer has already banked it, and the keys must match those read in restoreState.
	 */
	public void saveState(Bundle outState) {
		// 計測中の場合情報を保存
		if (isClockRunning()) {
			outState.putLong("time", elapsedTime + (timerPaused ? 0 : System.currentTimeMillis() - startTime));
			outState.putInt("cardMoveCount", moveCount);
			outState.putLong("score", this.score);
			outState.putInt("useUndoCount", useUndoCount);
			outState.putBoolean("firstMoved", firstMoved);
			outState.putBoolean("randomModeAtNoData", randomDeal);
			if (savedPlayCards != null) {
				outState.putString("playCards", savedPlayCards);
			}
			outState.putBoolean("playItemCreate", autoPlayer.recording);
			outState.putSerializable("playItems", autoPlayer.getItems());
			outState.putBoolean("autoPlay", autoPlay);
		}
	}

	public void restoreState(Bundle savedState) {
		// Reads the keys saveState writes, with defaults for missing ones. Recorded moves are
		// reloaded only when recording or auto play was on, and a restored auto play starts paused
		// until a back tap resumes it.
		if (savedState == null) {
			return;
		}

		savedPlayCards = savedState.getString("playCards");
		elapsedTime = savedState.getLong("time");
		moveCount = savedState.getInt("cardMoveCount");
		firstMoved = savedState.getBoolean("firstMoved");
		randomDeal = savedState.getBoolean("randomModeAtNoData");
		this.score = (int) savedState.getLong("score", 0);
		useUndoCount = savedState.getInt("useUndoCount", 0);
		autoPlayer.recording = savedState.getBoolean("playItemCreate");
		autoPlay = savedState.getBoolean("autoPlay");
		Serializable obj = savedState.getSerializable("playItems");
		// もういちど復元
		if ((autoPlayer.recording || autoPlay) && obj instanceof ArrayList<?>) {
			autoPlayer.setItems(obj);
		}
		autoPlayPaused = autoPlay;
		updateMoveCount();
	}

	protected void onResume() {
		// Runs once per game object. A pending resume refreshes the clock and saves the shown time
		// unless in auto play; with a non-empty draw pile the count label is shown after 100 ms.
		if (resumed) {
			return;
		}
		resumed = true;
		if (pendingResume) {
			pendingResume = false;
			updateScore();

			if (!autoPlay) {
				PlayInformation.saveTime(gameKey, this.scoreBoard.getTime());
			}
		}

		boolean empty = drawPile == null || drawPile.size() == 0;
		if (empty) {
			return;
		}

		// 山札の枚数を表示する
		MyHelpers.handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				synchronized (CardGame.this) {
					if (view == null) {
						return;
					}

					updateCountText();
					if (countText != null) {
						countText.hidden = false;
						updateCountLabel();
						view.redraw();
					}

				}
			}
		}, 100);
	}

	/**
	 * Stops the clock without adding the running time to elapsedTime, unlike pauseTimer; further
	 * calls do nothing until resetState clears paused.
	 */
	protected final void pauseGame() {
		if (paused) {
			return;
		}

		paused = true;
		view.onPaused();
		if (gameTimer != null) {
			gameTimer.cancel();
			gameTimer = null;
		}

		inputLocked = false;

		if (countText != null) {
			countText.setText(null);
		}


	}

	/**
	 * Ends a won game: stops the clock, reads rank, points and seconds, updates high scores and
	 * play results unless in auto play, then after delay ms plays the clear sound and shows the
	 * result, and one second later narrows the game screen to 320dp.
	 */
	protected final void finishGame(int delay) {
		pauseGame();

		finished = true;

		onFinishing();

		final int rank = scoreBoard.getRank();
		final int points = scoreBoard.getPoints();
		final int seconds = scoreBoard.getTime();

		// Auto play skips the high-score update, leaving both entries null.
		final String[] scoreTime = autoPlay ? new String[2] : HiScoreActivity.updateHiScore(GameOptions.getInstance().gameKey, seconds, points);
		if (!autoPlay) {
			PlayInformation.saveResult(gameKey, this.scoreBoard.getTime(), this.scoreBoard.getPoints(), true, moveCount);
		}

		AppBean.resetSound();
		gameEnded = true;
		MyHelpers.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				synchronized (CardGame.this) {
					if (view == null) {
						return;
					}

					AppBean.playSe("se_clear");
					scoreBoard.setCleared(true);
					String resultText = scoreBoard.getResultText();
					if (resultText != null) {

						view.setOnAnimeEnd(new Runnable() {
							@Override
							public void run() {
								if (view == null) {
									return;
								}

								MyHelpers.handler.post(new Runnable() {
									@Override
									public void run() {
										synchronized (CardGame.this) {
											if (view == null) {
												return;
											}

											// Ranking is offered only for a positive rank and a
											// game with a ranking id, after the result animation
											// ends.
											if (rank <= 0 || GameOptions.getRankingId(gameKey) == null) {
												return;
											}
											if (MyHelpers.activity instanceof PlaySolitaireActivity) {
												PlaySolitaireActivity act = (PlaySolitaireActivity) MyHelpers.activity;

												act.setButtonsEnabled(true, true);
												act.showRanking(rank, seconds, points, true);
												act.onGameCleared();
											}
										}
									}
								});
							}
						});
						boolean disableHighScore = GameOptions.isScoreOnly(GameOptions.getInstance().gameKey);

						HashMap<String, String> map = new HashMap<String, String>();
						// Minutes and seconds, e.g. 125 seconds gives 02:05.
						map.put("scoreTime", String.format("%02d:%02d", seconds / 60, seconds % 60));
						map.put("scorePoint", "" + points);
						if (!disableHighScore) {
							map.put("hiscoreTime", scoreTime[0]);
						}
						if (scoreTime.length > 1) {
							map.put("hiscorePoint", scoreTime[1]);
						}
						map.put("moves", "" + moveCount);

						PlayInformation.PlayInfoItem achieve = PlayInformation.getInfo(GameOptions.getInstance().gameKey);
						if (!disableHighScore && achieve != null) {
							// A stored best at least equal to the current count marks a best move
							// count, so a tie counts.
							if (achieve.bestMoves >= moveCount) {
								map.put("bestMoves", "1");
							}
						}

						view.showResult(true, map);


						gameEnded = false;
						inputLocked = false;
					}
				}
			}
		}, delay);

		MyHelpers.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				synchronized (CardGame.this) {
					if (view == null) {
						return;
					}

					View vRes = MyHelpers.activity.findViewById(R.id.gameScreen);
					// 横幅の設定
					if (vRes != null) {

						if (vRes.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
							RelativeLayout.LayoutParams rLp = (RelativeLayout.LayoutParams) vRes.getLayoutParams();
							rLp.width = (int) (320 * MyHelpers.getDensity());
							vRes.setLayoutParams(rLp);
						}
					}

					if (MyHelpers.activity instanceof PlaySolitaireActivity) {
						PlaySolitaireActivity act = (PlaySolitaireActivity) MyHelpers.activity;
						act.updateLayout(view.getWidth() < view.getHeight());
					}
				}
			}
		}, delay + 1000);
	}

	protected void onFinishing() {

	}


	/**
	 * クリアできればフィニッシュ処理に移行
	 */
	public final void tryFinishGame() {
		// Runs once per game; with the clear animation off the result follows after 1000 ms,
		// otherwise the clock stops at once and finishGame(0) runs when ClearAnime ends.
		if (finished) {
			return;
		}

		if (!GameOptions.getInstance().clearAnime) {

			finishGame(1000);
		} else {

			// アニメーション付きで終了する
			pauseGame();
			finished = true;
			final ClearAnime anime = new ClearAnime(view, allCards, new Runnable() {
				@Override
				public void run() {
					synchronized (CardGame.this) {
						if (view == null) {
							return;
						}

						finishGame(0);
					}
				}
			});

			anime.start();
		}
	}

	public final void saveToDatabase() {
		// Sends the deal text and recorded moves, joined by a newline, only when a deal text
		// exists and moveDirty is set; the flag is cleared either way.
		if (savedPlayCards != null) {

			if (moveDirty) {
				SendGame.sendClearedGame(gameKey, savedPlayCards + "\n" + autoPlayer);
			}
		}

		moveDirty = false;
	}

	/**
	 * With undo available, a stuck position only shows a toast, sets lastUndoState and returns
	 * false, so the player can still undo. Without undo it ends the game: a points-only high score
	 * when score is positive or the game is score-only, the result after 3 s and the screen
	 * narrowed after 4 s.
	 */
	protected final boolean checkGameOver() {
		if (isStuck()) {

			if (undoManager != null) {

				lastUndoState = true;
				MyHelpers.showToast(R.string.message_game_over);
			} else {

				pauseGame();
				gameEnded = true;
				String[] scores = null;
				if (score > 0 || GameOptions.isScoreOnly(this.gameKey)) {
					scores = HiScoreActivity.updateHiScore(this.gameKey, -1, this.scoreBoard.getPoints());
				}

				if (!autoPlay) {
					PlayInformation.saveResult(gameKey, this.scoreBoard.getTime(), 0, false, 0);
				}
				// 少し遅延してゲームオーバーを表示
				final String scoreNow = (scores != null) ? scores[0] : null;

				MyHelpers.handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						synchronized (CardGame.this) {
							if (view == null) {
								return;
							}

							if (gameEnded) {
								AppBean.playSe("se_over");
							}

							CardGameView v = view;
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("scoreTime", null);
							map.put("hiscore", scoreNow);
							v.showResult(false, map);
							gameEnded = false;
						}
					}

				}, 3000);


				MyHelpers.handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						synchronized (CardGame.this) {
							if (view == null) {
								return;
							}

							View vRes = MyHelpers.activity.findViewById(R.id.gameScreen);
							// 横幅の設定
							if (vRes != null) {

								if (vRes.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
									RelativeLayout.LayoutParams rLp = (RelativeLayout.LayoutParams) vRes.getLayoutParams();
									rLp.width = (int) (320 * MyHelpers.getDensity());
									vRes.setLayoutParams(rLp);
								}
							}
						}
					}
				}, 4000);
				return true;
			}
		} else if (lastUndoState == null) {

			// The first check that finds play can go on sets false, so onUserAction and
			// saveOnPause stop saving until lastUndoState changes.
			lastUndoState = false;
		}
		return false;
	}

	protected boolean isStuck() {
		return false;
	}

	/**
	 * Does nothing while paused is set by pauseGame. It restarts the clock from now; time banked
	 * by pauseTimer stays in elapsedTime. Touch, locked by the deal, is unlocked once it has ended.
	 */
	public final void resumeGame() {
		if (paused) {
			return;
		}
		if (!dealAnimating) {
			view.touchLocked = false;
		}


		MyHelpers.handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				updateTitle();
			}
		}, 50);

		startTimer();
		// Auto play restarts only after at least one move has been counted.
		if (autoPlay && moveCount > 0) {
			synchronized (this) {
				scheduleAutoPlay();
			}
		}
	}

	/**
	 * Stops the clock and banks the running time into elapsedTime, e.g. 12,000 ms banked plus a
	 * 5,000 ms run gives 17,000; auto play pauses as well. Does nothing without a timer.
	 */
	public final void pauseTimer() {
		if (gameTimer != null) {
			gameTimer.cancel();
			gameTimer = null;
			this.timerPaused = true;
			elapsedTime += (System.currentTimeMillis() - startTime);
			autoPlayPaused = true;
		}
	}

	/**
	 * Clearing view makes every posted callback that checks it return without acting.
	 */
	public final void release() {
		if (gameTimer != null) {
			gameTimer.cancel();
		}
		view = null;
	}

	/**
	 * タイマーリセット
	 */
	protected final void resetTime() {
		elapsedTime = 0;
		startTime = 0;
	}

	/**
	 * スコア指定でスタートする
	 *
	 * @param newScore 開始時のスコア
	 */
	public final void startWithScore(int newScore) {
		// Starts play with the given score and zero time and moves; clearing firstMoved holds the
		// clock until the first move, then onGameReady lets the subclass set up.
		score = newScore;

		this.firstMoved = false;
		this.dialogShown = false;
		this.redealWithoutConfirm = GameOptions.getInstance().redealWithoutConfirm;

		scoreBoard.setTimeAndScore(0, this.score);
		scoreBoard.setMoves(0);

		updateScore();

		onGameReady();
	}

	/**
	 * Builds new lists holding TCard.copy of each card, keeping the pile structure.
	 */
	protected static ArrayList<ArrayList<TCard>> copyLists(ArrayList<ArrayList<TCard>> origList) {
		ArrayList<ArrayList<TCard>> list = new ArrayList<ArrayList<TCard>>();
		for (ArrayList<TCard> csets : origList) {
			ArrayList<TCard> aa = new ArrayList<TCard>();
			list.add(aa);
			for (TCard c : csets) {
				aa.add(c.copy());
			}
		}

		return list;
	}

	/**
	 * 山札からめくったカードの表示位置のオフセットを返す
	 *
	 * @param card  カード
	 * @param pPile パイルの種類
	 * @param slotI 並び順
	 * @return オフセット
	 */
	protected PointF getCardPosition(TCard card, int pPile, int slotI) {
		// Without row layout, or with noAdjust, the offset is horizontal only. In row layout y is
		// slot * 0.25h - 0.1h for card height h, plus -0.3h for pile types above 1 when
		// stackOverlap is set; for h = 100, slot 2 gives 40.
		PointF basePoint;

		int numCards = isRowLayout ? 3 : 1;
		if (numCards <= 1 || noAdjust) {
			float wide = computeXOffset(pPile, slotI);
			basePoint = new PointF(wide, 0);
		} else {

			int wt = TCard.getCardHeight();
			float wide = computeXOffset(pPile, slotI);

			int adj = pPile > 1 && stackOverlap ? (int) (-TCard.getCardHeight() * 0.3f) : 0;
			basePoint = new PointF(wide, adj + ((slotI * (wt * 0.25f) - wt * 0.1f)));
		}

		return basePoint;
	}

	/**
	 * 表示中の捨て札(最大3枚)とその表示位置をリストに追加する
	 *
	 * @param destList  カードの追加先
	 * @param destVList 座標の追加先
	 * @return destList
	 */
	protected final ArrayList<TCard> addWasteCards(ArrayList<TCard> destList, ArrayList<PointF> destVList) {
		// Row layout only: adds the top three discard cards, top first, each at the draw pile's
		// bottom-card position plus the slot 0 fan offset.
		if (isRowLayout) {
			int count = this.discardPile.size();
			if (count > 0) {

				PointF basePoint = this.drawPile.get(0).getPosition();
				for (int l = 0; l < 3; l++) {

					// トップから1枚ずつ追加
					int ndx = count - 1 - l;
					if (ndx < 0) {
						break;
					}

					TCard c0 = this.discardPile.get(ndx);
					destList.add(c0);

					PointF v = getCardPosition(c0, 1, 0);
					destVList.add(new PointF(basePoint.x + v.x, v.y + basePoint.y));
				}
			}
		}

		return destList;
	}

	/**
	 * With card width w the offset is 1.45w + slot * w/3, e.g. 160.5 for w = 90 and slot 1;
	 * mirrored it is -1.45w - (pPile - slot - 1) * w/3.
	 */
	protected final float computeXOffset(int pPile, int slotI) {
		// カードの幅
		float wide = TCard.getCardWidth();

		float gapUp = wide / 3.0f;

		return (isMirrored()
				? -TCard.getCardWidth() - 0.15f * wide - gapUp * (pPile - slotI - 1)
				: gapUp * slotI + (TCard.getCardWidth() + 0.15f * wide))
				+ (isMirrored() ? -wide * 0.3f : wide * 0.3f);
	}

	protected final void selectTopDrawCard() {
		int numDraw = this.discardPile.size();
		if (numDraw > 0) {
			TCard c0 = this.discardPile.get(numDraw - 1);
			c0.enabled = true;
		}
	}

	protected final void refreshAfterMove() {
		updateCountLabel();
		view.redraw();

		onResumeGame();
	}

	/**
	 * The bottom draw card is left out of the count, matching the draw step that stops before it;
	 * values 1 to 9 get two leading spaces and 0 clears the text.
	 */
	protected final void updateCountLabel() {
		if (countText != null) {
			int cc = drawPile.size() - 1;

			if (cc == 0) {
				countText.setText(null);
			} else if (cc < 10) {
				countText.setText("  " + cc);
			} else {
				countText.setText(String.valueOf(cc));
			}

			view.invalidateArea(countText.getBounds());
		}
	}

	public final boolean isFinished() {
		return gameEnded || inputLocked;
	}

	/**
	 * Set while collectToStock or another deal animation runs; updateScore holds the clock and
	 * resumeGame leaves touch locked while it is true.
	 */
	boolean dealAnimating;

	/**
	 * カードをすべて山にまとめるアニメーションをする
	 */
	protected final void collectToStock() {
		// Deal animation in three steps: gather every card at the screen centre, move non-stock
		// cards back to their recorded positions, then gather the stock cards above the bottom one
		// at the stock position; the finish step unlocks state and clears undo history.
		view.touchLocked = true;
		dealAnimating = true;
		view.relayout();
		final PointF top = new PointF(view.getWidth() / 2 - TCard.getCardWidth() / 2, -TCard.getCardHeight());
		final PointF base = new PointF(view.getWidth() / 2 - TCard.getCardWidth() / 2, view.getHeight() / 2 - TCard.getCardHeight() / 2);
		final ArrayList<TCard> otherCards = new ArrayList<TCard>();
		final ArrayList<PointF> destPositions = new ArrayList<PointF>();

		PointF startPos = null;
		// Positions are recorded in allCards order for non-stock cards; stockCards is later built
		// the same way, so the two lists pair card by card.
		for (TCard card : allCards) {
			otherCards.add(card);

			// 山札のカードは元の位置を記録しない
			if (drawPile != null && drawPile.indexOf(card) >= 0) {
				if (startPos == null) {
					startPos = card.getPosition();
				}

				card.setPosition(top);
				continue;
			}
			destPositions.add(card.getPosition());
			card.setPosition(top);
		}

		// If the stock has at most one card and the last card in allCards is face up, it is shown
		// face down during the animation and turned up again at the end.
		boolean backRecycleState = false;

		if (drawPile.size() <= 1 && otherCards.size() > 0 && otherCards.get(otherCards.size() - 1).isFaceUp()) {
			backRecycleState = true;
		}

		if (backRecycleState) {
			TCard cTop = otherCards.get(otherCards.size() - 1);
			cTop.turnFaceDown();
		}

		// The bottom stock card stays hidden until the finish step.
		if (drawPile.size() > 0) {
			drawPile.get(0).hidden = true;
		}
		final PointF startPointF = startPos;
		final boolean flipLast = backRecycleState;
		view.setOnAnimeEnd(new Runnable() {
			@Override
			public void run() {
				synchronized (CardGame.this) {
					if (view == null) {
						return;
					}

					final ArrayList<TCard> stockCards = new ArrayList<TCard>();

					for (TCard card : allCards) {
						if (drawPile != null && drawPile.indexOf(card) >= 0) {
							continue;
						}
						stockCards.add(card);
					}
					final int width = view.getWidth();
					// 終了後処理
					final Runnable finish = new Runnable() {
						@Override
						public void run() {
							synchronized (CardGame.this) {
								if (view == null) {
									return;
								}

								dealAnimating = false;
								if (drawPile.size() > 0) {
									drawPile.get(0).hidden = false;
								}

								if (flipLast) {
									TCard cTop = allCards.get(allCards.size() - 1);
									cTop.turnFaceUp();
								}
								if (width != view.getWidth()) {
									onSizeChanged(view.getWidth(), view.getHeight());
									view.relayout();
								}

								if (undoManager != null) {
									undoManager.clear();
								}

								finishAnimation();
							}
						}
					};

					// startPointF is set only when the stock has a card, and it is read only in
					// this branch, which needs more than one stock card.
					if (drawPile.size() > 1) {
						// 先頭を除く山札を寄せる
						view.setOnAnimeEnd(new Runnable() {
							@Override
							public void run() {
								synchronized (CardGame.this) {
									if (view == null) {
										return;
									}

									view.setOnAnimeEnd(finish);
									ArrayList<TCard> drawCards = new ArrayList<TCard>();
									drawCards.addAll(drawPile);
									drawCards.remove(0);
									view.gatherCards(drawCards, startPointF.x, startPointF.y, 0.30f);
								}
							}
						});
					} else {
						view.setOnAnimeEnd(finish);
					}

					view.moveCardsDelayed(stockCards, destPositions, 0.6f, 0.3f, true);
				}
			}
		});

		view.gatherCards(otherCards, base.x, base.y, 0.50f);
	}

	/**
	 * Acts only inside PlaySolitaireActivity: stops recording, drops recorded moves unless
	 * replaying, shows the stock count, calls scheduleAutoPlay, saves the undo state unless
	 * replaying and unlocks touch if the game is visible.
	 */
	protected void finishAnimation() {
		AppBean.resetSound();
		if (MyHelpers.activity instanceof PlaySolitaireActivity) {
			PlaySolitaireActivity act = (PlaySolitaireActivity) MyHelpers.activity;
			autoPlayer.recording = false;
			if (!autoPlay) {
				autoPlayer.clear();
			}

			if (countText != null) {
				countText.hidden = false;
				updateCountLabel();
				view.redraw();
			}

			notifyTouched = false;
			// Called here so a replay or automatic draw can start as soon as the deal ends.
			scheduleAutoPlay();
			if (!autoPlay) {
				saveUndoState();
			}

			if (act.isGameVisible()) {
				view.touchLocked = false;
			}
		}
	}

	public final void saveOnPause() {
		if (undoManager != null && (lastUndoState == null || lastUndoState)) {
			saveUndoState();
		}
	}

	/**
	 * 数字とスートが一致するカードをリストから取り出す(スート4はスートのみで検索)
	 */
	protected static TCard takeMatchingCard(ArrayList<TCard> cards, int val, int s) {
		// Suit 4 matches by suit alone; a negative suit matches any suit of the rank. The first
		// match is removed from the list and returned, or null if none.
		TCard card = null;
		// スートのみで検索
		if (s == 4) {
			for (TCard c : cards) {
				if (c.suit != s) {
					continue;
				} else {
					card = c;
					cards.remove(c);
					break;
				}
			}
			return card;
		}

		for (TCard c : cards) {
			if (c.rank != val) {
				continue;
			}

			if (s >= 0 && c.suit != s) {
				continue;
			}

			card = c;
			cards.remove(c);
			break;
		}
		return card;
	}

	public static boolean hasUndo() {
		return undoManager != null;
	}

	private void onMoveDone() {
		// With undo on, an action that recorded no undo items is not counted as a move.
		if (undoManager != null && undoManager.getPendingItems().size() <= 0) {
			return;
		}

		if (!firstMoved) {
			startMoveTimer();
		}

		incrementMoves();
		updateCountLabel();

		idleTicks = 0;

		// Pending items are committed as one undo unit unless skipUndoSave is set.
		if (undoManager != null && !skipUndoSave) {
			if (undoManager.getPendingItems().size() > 0) {
				undoManager.commit();
			}
		}
	}

	/**
	 * The clock counts from the first move: startTime is reset here and updateScore stops holding
	 * it back.
	 */
	private void startMoveTimer() {
		this.firstMoved = true;
		this.startTime = System.currentTimeMillis();
		this.idleTicks = 0;

		updateScore();
	}

	protected final void incrementMoves() {
		++moveCount;
		updateMoveCount();
	}

	private void updateMoveCount() {
		scoreBoard.setMoves(moveCount);
	}

	public static void recordUndo(TCard c, int type) {
		recordUndoItem(c, type, false);
	}

	public static void recordUndoOnly(TCard c) {
		recordUndoItem(c, 4, true);
	}

	private static void recordUndoItem(TCard c, int type, boolean undoOnly) {
		// Type 3 is not recorded. The byte value depends on type: face state for 1 and 2; pile
		// type, pile index and enabled flag for 4; order for 5. The card id is stored as a byte,
		// and undo compares it the same way.
		if (undoManager == null) {

			return;
		}

		if (type == 3) {
			return;
		}

		// 履歴に追加
		CardGame$CardUndoItemNormal cu = new CardGame$CardUndoItemNormal();
		cu.cardId = (byte) c.id;
		cu.type = (byte) type;
		switch (type) {
			case 1:
			case 2:
				cu.value = (byte) (c.isFaceUp() ? 1 : 0);
				break;

			case 4:
				cu.value = (byte) c.getPileType();
				cu.index = (byte) c.getPileIndex();
				cu.flag = (byte) (c.enabled ? 1 : 0);
				break;

			case 5:
				cu.value = (byte) c.getOrder();
				break;

			default:
				break;
		}

		// undoOnly items go through addToLast instead of add.
		if (undoOnly) {
			undoManager.addToLast(cu);
		} else {
			undoManager.add(cu);
		}
	}

	/**
	 * Records a score change as type 8; undo subtracts the stored delta.
	 */
	public static void recordUndoScore(int delta) {
		if (undoManager == null) {
			return;
		}

		// 履歴に追加
		CardGame$CardUndoItemScore cu = new CardGame$CardUndoItemScore();
		cu.type = 8;
		cu.score = delta;
		undoManager.add(cu);
	}

	/**
	 * Reverts one undo unit: it needs the clock running, counts the undo and, when the unit has
	 * items, one more move, then applies the items in stored order. Returns whether the unit had
	 * items.
	 */
	public boolean undo() {
		boolean doneUndo;
		synchronized (this) {
			if (!isClockRunning()) {
				return false;
			}

			this.idleTicks = 0;
			AppBean.playSe("se_undo");
			MyUndoManager.MyUndoUnit units = undoManager.popUnit();
			if (units == null) {
				return false;
			}

			useUndoCount++;
			doneUndo = units.items.size() > 0;
			if (doneUndo) {
				incrementMoves();
			}
			lastUndoState = false;

			view.stopAnimation();

			int count = units.items.size();
			view.clearMarks();
			for (int i = 0; i < count; i++) {

				CardGame$CardUndoItem undoI = (CardGame$CardUndoItem) units.items.get(i);
				// Cards are matched by id cast to a byte. Items of type 6, 7 and 8 apply without a
				// card; any other item whose card is missing is skipped.
				TCard target = null;
				for (TCard card : allCards) {
					if ((byte) card.id == undoI.cardId) {

						target = card;
						break;
					}
				}

				// カードに関係しない履歴はカードがなくても戻す
				if (target == null && undoI.type != 6 && undoI.type != 7 && undoI.type != 8) {
					continue;
				}
				CardGame$CardUndoItemNormal c;
				switch (undoI.type) {
					case 1:
					case 2:
						c = (CardGame$CardUndoItemNormal) undoI;
						if (c.value == 1) {
							target.setFaceUp();
						} else {
							target.setFaceDown();
						}
						break;
					case 4:
						c = (CardGame$CardUndoItemNormal) undoI;
						onUndoCard(target, c.value, c.index, c.flag == 1);

						break;
					case 5:
						c = (CardGame$CardUndoItemNormal) undoI;
						target.setOrder(c.value);
						break;

					case 6:
						c = (CardGame$CardUndoItemNormal) undoI;
						int prev = recycleCount;
						recycleCount = c.value;

						// The bottom stock card's marker changes only when the recycle count
						// enters or leaves 0.
						if (prev != 0 && recycleCount != 0) {
							break;
						}

						TCard card = drawPile.get(0);
						if (recycleCount == 0) {
							card.setRecycleEnded();
						} else {
							card.setRecycleAvailable();
						}
						break;
					case 7:
						CardGame$CardUndoItemScore cs = (CardGame$CardUndoItemScore) undoI;
						score = cs.score;
						updateScore();
						break;
					case 8:
						CardGame$CardUndoItemScore cs2 = (CardGame$CardUndoItemScore) undoI;
						score -= cs2.score;
						updateScore();
						break;
					default:
						break;
				}
			}

			// 捨て札に残ったスート-1のカードを削除
			if (discardPile != null && discardPile.size() > 0) {
				// Repeats until no suit -1 card remains in the discard pile, removing one per
				// pass.
				TCard c = null;
				do {
					c = null;
					for (TCard cc : discardPile) {
						if (cc.suit == -1) {
							c = cc;
							break;
						}
					}

					if (c != null) {
						discardPile.remove(c);
					}
				} while (c != null);
			}

			synchronized (this) {
				refreshLayout();
			}

			undoManager.onUndoDone();

			if (countText != null) {
				updateCountLabel();
			}

			view.relayout();
		}

		return doneUndo;
	}

	protected void onUndoCard(TCard c, int toType, int toNum, boolean wasUpward) {
		return;
	}

	/**
	 * Move, drop and tap completions all end in onMoveDone; a drop is ignored while suppressUpdate
	 * is set.
	 */
	@Override
	public final void onMoveFinished() {
		onMoveDone();
	}

	@Override
	public final void onDropFinished() {
		if (suppressUpdate) {
			return;
		}

		onMoveDone();
	}

	@Override
	public final void onTapFinished() {
		onMoveDone();
	}

	@Override
	public void onLongPress(TCard sTouchedCard) {

	}

	/**
	 * 持ち上げていたカードを元の位置に戻す
	 *
	 * @param handIn すでに自分で動かしたカード(末尾のこの枚数はアニメーションせずに戻す)
	 * @return 戻すカードがあればtrue
	 */
	protected final boolean restoreHeldCards(ArrayList<TCard> handIn) {
		// Puts held cards back at their saved positions. The last handIn.size() saved cards jump
		// back without animation, e.g. 5 saved with 2 in hand snaps indexes 3 and 4 and animates 0
		// to 2; a plain relayout happens only when nothing was animated. Returns false with no
		// snapshot.
		if (savedCards == null) {
			return false;
		}

		boolean refresh = true;
		if (handIn != null && handIn.size() > 0) {
			ArrayList<TCard> cards = new ArrayList<TCard>();
			ArrayList<PointF> positions = new ArrayList<PointF>();

			int size = handIn.size();
			int max = savedCards.size();
			for (int i = 0; i < max; i++) {
				// 元の位置
				TCard card = savedCards.get(i);

				if (i >= max - size) {
					view.invalidateArea(card.getBounds());
					card.setPosition(savedPositions.get(i));
					view.invalidateArea(card.getBounds());
					continue;
				}

				// カードを元に戻す
				cards.add(card);
				positions.add(savedPositions.get(i));
			}

			if (cards.size() > 0) {
				view.animateCards(cards, positions, 0.1f);

				refresh = false;
			}
		} else {
			if (savedCards.size() > 0) {
				view.animateCards(savedCards, savedPositions, 0.1f);
				refresh = false;
			}
		}

		savedCards = null;
		savedPositions = null;

		showCount();

		if (refresh) {
			view.relayout();
		}

		return true;
	}

	protected final void hideCount() {
		if (countText != null) {
			countText.hidden = true;
			view.invalidateArea(countText.getBounds());
		}
	}

	protected final void showCount() {
		if (countText != null) {
			countText.hidden = false;
			view.invalidateArea(countText.getBounds());
		}
	}

	public ArrayList<TCard> selectCard(TCard touchedTag, boolean activate, boolean deactivate) {
		touchedTag.setSelected(activate);
		ArrayList<TCard> cards = new ArrayList<TCard>();
		cards.add(touchedTag);

		return cards;
	}

	/**
	 * タイマーが動いているか
	 */
	public final boolean isTimerActive() {
		return gameTimer != null;
	}

	/**
	 * ヒントカードリストへ追加
	 *
	 * @param card ヒントとして示すカード
	 */
	protected final void addToHintList(TCard card) {
		// Collects only while showHint runs isStuck with hintMode set and hints are enabled.
		if (!GameOptions.getInstance().hintEnabled || !hintMode) {
			return;
		}

		TCard hintCard[] = {card, null};
		for (int i = 0; i < 2; i++) {
			if (hintCard[i] == null) {
				continue;
			}

			hintCards.add(hintCard[i]);
		}
	}

	/**
	 * Runs isStuck with hintMode set so the subclass can report movable cards through
	 * addToHintList; found cards blink with a sound, and none shows the game-over toast. Skipped
	 * while the view is busy or cards already blink.
	 */
	public final void showHint() {
		synchronized (this) {
			if (view.isBusy() || TCard.blinking) {
				return;
			}
			hintCards.clear();

			if (view == null) {
				return;
			}

			view.clearHint();

			hintMode = true;
			isStuck();
			hintMode = false;
			if (hintCards.size() > 0) {
				synchronized (this) {
					if (view == null) {
						return;
					}

					AppBean.playSe("se_hint");
					TCard.blinkCards(hintCards);
				}
			} else {
				MyHelpers.showToast(R.string.message_game_over);
			}
		}
	}

	public boolean usesHintTimer() {
		return false;
	}

	public static boolean allowsRedeal() {
		return true;
	}

	public static boolean allowsHints() {
		return true;
	}


	public boolean onSingleTapInCard(ArrayList<TCard> cards) {
		return false;
	}

	/**
	 * Returns first scaled by 0.85 * factor when width and second are close: width above second by
	 * under 15%, or second at most 1.5 times width. E.g. 1000 and 900 give 1.11, so 100 with
	 * factor 1 becomes 85.
	 */
	protected int scaleForScreen(int first, int second, int width, float factor) {
		if (width > second) {
			if ((float) width / second < 1.15f) {
				return (int) (first * 0.85f * factor);
			}
		} else {
			if ((float) second / width <= 1.5f) {
				return (int) (first * 0.85f * factor);
			}
		}

		return first;
	}

	/**
	 * Margin of 5 below a 320 short side, else 10, raised to the top bar height plus 2 when the
	 * bar is at position 1, plus 50dp in landscape wide mode. E.g. a bar height of 60 on a 1080
	 * short side gives 62.
	 */
	protected final int computeSpacing(int ww, int wh) {
		int size = (Math.min(ww, wh) < 320) ? 5 : 10;
		int cardMarginSpace = Score.barPosition == 1 ? (int) scoreBoard.height : 0;
		cardMarginSpace += 2;

		size = Math.max(size, cardMarginSpace);
		// ワイドモード対応
		if (GameOptions.getInstance().wideMode == 1 && ww > wh) {
			size += 50 * MyHelpers.getDensity();
		}

		return size;
	}

	public void onNotifyTouch() {
		idleTicks = 0;
		notifyTouched = false;
	}

	public void onStartAnime() {
		idleTicks = 0;
	}

	public final void persistIfNeeded() {
		logProgress(false);
	}

	/**
	 * Saves the shown time as an unfinished result, skipped in auto play and, unless forced, when
	 * the clock is not running.
	 */
	public final void logProgress(boolean force) {
		if (autoPlay) {
			return;
		}

		if (!isClockRunning() && !force) {
			return;
		}

		PlayInformation.saveResult(gameKey, scoreBoard.getTime(), 0, false, 0);
	}

	public final boolean cancelHeldCards() {
		if (savedCards != null) {
			restoreHeldCards(null);
			return true;
		}

		return false;
	}

	public static void markTouched() {
		notifyTouched = true;
	}

	/**
	 * After stock moves: schedules the next automatic step, starts the clock on the first move and
	 * saves the undo state.
	 */
	protected void onResumeGame() {
		scheduleAutoPlay();

		if (!firstMoved) {
			startMoveTimer();
		}

		saveUndoState();
		notifyTouched = false;
	}

	/**
	 * A new seed clears the saved deal text.
	 */
	public final void setSeed(int newValue) {
		this.seedValue = newValue;
		this.hasSeed = true;
		this.savedPlayCards = null;
	}

	public final boolean isMirrored() {
		return 1 == this.variant || 3 == this.variant;
	}

	@Override
	public void finalize() throws Throwable {
		super.finalize();
	}

	public static int getStartScore() {
		return 0;
	}

	public static boolean isCustomDeal() {
		return false;
	}

	/**
	 * With completesPile the card spins once, angle 360/(max+1) * (val+1), e.g. 180 at step 4 of
	 * 9, and back to 0 at the end. Otherwise a tap effect 1.6 times the card size is centred on
	 * it, its corner moved 0.3 card widths and heights up and left, and faded.
	 */
	protected final void animateSelect(final TCard card, boolean completesPile) {
		if (completesPile) {
			if (!inputLocked) {
				final ArrayList<UIObject> cards = new ArrayList<UIObject>();
				cards.add(card);
				UIBaseView$CallbackAnimeIF onDone = new UIBaseView$CallbackAnimeIF() {

					@Override
					public final void onProgress(float val, float maxVal) {
						if (val == maxVal) {
							card.angle = 0;
						} else {
							card.angle = 360 / (maxVal + 1) * (val + 1);
						}
					}

					@Override
					public final void onFinish() {
					}

					@Override
					public final void onCancel() {
						card.angle = 0;
					}

				};
				view.startAnime(cards, onDone, 0.30f);
			}
		} else {
			if (!isInputLocked()) {
				final ArrayList<UIObject> cards = new ArrayList<UIObject>();
				cards.add(card);

				UIBaseView$CallbackAnimeIF onDone = new UIBaseView$CallbackAnimeIF() {
					@Override
					public final void onFinish() {
						if (view == null) {
							return;
						}

						overlays.remove(view.tapEffect);
					}

					@Override
					public final void onCancel() {

					}

					@Override
					public final void onProgress(float val, float maxVal) {
						if (view == null || view.tapEffect == null) {
							return;
						}

						float pr = val / maxVal;
						if (val == 0) {
							overlays.remove(view.tapEffect);
							overlays.add(view.tapEffect);
							view.tapEffect.alpha = 0.99f;
						} else if (val == maxVal) {
							view.tapEffect.alpha = 0;
						} else {
							view.tapEffect.alpha = 0.99f - 0.99f * (pr);
						}
					}

				};

				if (view == null || view.tapEffect == null) {
					return;
				}

				view.tapEffect.width = TCard.getCardWidth() * 1.6f;
				view.tapEffect.height = TCard.getCardHeight() * 1.6f;
				view.tapEffect.moveTo(card.getX() - TCard.getCardWidth() * 0.6f / 2, card.getY() - TCard.getCardHeight() * 0.6f / 2);
				cards.add(view.tapEffect);

				view.startAnime(cards, onDone, 0.20f);
			}
		}
	}

	protected boolean isInputLocked() {
		return this.inputLocked;
	}

	/**
	 * Wobbles the card: with pr = (val + 1)/max the angle rises to 15 by pr 0.25, falls to -15
	 * (stored as 345) by 0.75, then returns toward 0. Any selection is cancelled on the first
	 * step.
	 */
	protected final void animateTap(final TCard card) {
		if (!GameOptions.getInstance().tapAnime) {
			return;
		}

		ArrayList<UIObject> cards = new ArrayList<UIObject>();
		cards.add(card);
		UIBaseView$CallbackAnimeIF onDone = new UIBaseView$CallbackAnimeIF() {
			@Override
			public final void onFinish() {
			}

			@Override
			public final void onCancel() {
				card.angle = 0;
			}

			@Override
			public final void onProgress(float val, float maxVal) {
				if (val == 0) {
					view.cancelSelection();
				}
				float pr = (val + 1.0f) / maxVal;
				if (val == maxVal) {
					card.angle = 0;
				} else if (pr < 0.25f) {
					card.angle = pr / 0.25f * 15;
				} else if (pr < 0.75f) {
					card.angle = 15 - ((pr - 0.25f) * 2 * 30);

					if (card.angle < 0) {
						card.angle += 360;
					}
				} else {
					card.angle = -15 + ((pr - 0.75f) * 4 * 15);

					if (card.angle < 0) {
						card.angle += 360;
					} else if (card.angle > 360) {
						card.angle -= 360f;
					}
				}
			}

		};

		view.startAnime(cards, onDone, 0.25f);
	}

	/**
	 * ゲーム途中での配り直しを確認する
	 *
	 * @return 確認なしで配り直せるならfalse
	 */
	public final boolean confirmRestart() {
		// Returns false when redeal needs no confirmation. With auto game over it runs
		// checkGameOver instead. Otherwise it shows the dialog once, checking dialogShown again
		// under the lock; Yes allows redeal and saves undo state, No clears dialogShown.
		if (this.redealWithoutConfirm) {
			return false;
		}

		if (GameOptions.getInstance().autoGameOver) {
			checkGameOver();
			return true;
		}

		if (dialogShown) {
			return true;
		}

		synchronized (this) {
			if (dialogShown) {
				return true;
			}

			dialogShown = true;
			MyHelpers.showDialog(MyHelpers.activity.getString(R.string.redeal_gameNotFinished), "Yes", "No", new Runnable() {

						@Override
						public void run() {
							redealWithoutConfirm = true;
							synchronized (CardGame.this) {
								if (view == null) {
									return;
								}

								saveUndoState();
							}
						}
					}, new Runnable() {

						@Override
						public void run() {
							dialogShown = false;
						}
					}
			);
		}

		return true;
	}

	/**
	 * Re-reads compact and hand mode and, once the view has a width, re-lays out; handMode is
	 * stored here without mapLegacyType.
	 */
	public final void reloadOptions() {
		compactLayout = GameOptions.getInstance().compactMode;
		this.variant = GameOptions.getInstance().handMode;
		if (view.getWidth() > 0) {
			onSizeChanged(view.getWidth(), view.getHeight());
			view.relayout();
		}
	}

	/**
	 * se_cancel is muted while cancelSoundMuted is set.
	 */
	protected final void playSound(String sound) {
		if (cancelSoundMuted && sound.equals("se_cancel")) {
			return;
		}
		AppBean.playSe(sound);
	}


}
