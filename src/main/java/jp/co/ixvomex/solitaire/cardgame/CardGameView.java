/*
 * Paints the table, then tableCards, allCards, overlays and scoreBoard, so each later list covers
 * the earlier ones. A touch down picks cards and schedules a long press, moving past the slop
 * starts a drag, and the up either drops the cards or counts as a tap or double tap, each reported
 * to the game. Running animations sit in animes and advance one step per posted 33 ms frame until
 * each reaches its maxFrame. End tasks queued before a start() belong to that animation; the
 * posted flush hands any others to the newest running one, or runs them when none runs.
 */
package jp.co.ixvomex.solitaire.cardgame;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.ixvomex.solitaire.R;
import jp.co.ixvomex.solitaire.games.CardGame;

/**
 * The game's view. It draws the table, the game's tableCards (pile bases), allCards in order, the
 * overlays and the status bar, turns touches into the game's OnUIEventListener calls, and runs the
 * animations frame by frame on the main thread. Tasks set for the end of an animation go to the
 * next animation that starts, or to the newest one running when none starts at once.
 */
public class CardGameView extends View {
	/**
	 * One frame lasts 33 ms, so seconds become frame counts: 0.1 s rounds to 3 frames.
	 */
	private static final int FRAME_MS = 33;
	private static final int LONG_PRESS_MS = 500;
	/**
	 * A second tap on the same card within this many milliseconds, by event time, is a double tap.
	 */
	private static final int DOUBLE_TAP_MS = 300;
	/** The view of the running game, which isBusy asks. */
	private static CardGameView current;

	/**
	 * flashEffect is resized to the whole view in onSizeChanged; the marker is 14 dp square
	 * through the density factor.
	 */
	public UIObject autoPlayMarker;
	public UIObject tapEffect;
	public UIObject flashEffect;
	/** Blocks all input, as during the deal. */
	public boolean touchLocked;
	/** Set by the game when it has taken the current touch for itself. */
	public boolean touchHandled;
	/** A touch on a face-down card picks the face-up cards above it. */
	public boolean snapEnabled;
	/** A tap move is waiting to run. */
	public boolean autoMoving;

	private CardGame game;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final ArrayList<Anime> animes = new ArrayList<Anime>();
	/**
	 * Tasks for the next animation; start() hands this list to the new animation and replaces it.
	 */
	private ArrayList<Runnable> endTasks = new ArrayList<Runnable>();
	/**
	 * Run by start() right after the new animation is added, before its first step.
	 */
	private ArrayList<Runnable> startTasks = new ArrayList<Runnable>();
	/**
	 * These two flags keep at most one flush and one frame callback in the handler queue.
	 */
	private boolean flushPosted;
	private boolean framePosted;
	/**
	 * Pixels the finger must move from the down point before a drag begins.
	 */
	private final int touchSlop;

	// The touch in progress
	private boolean tracking;
	private boolean dragging;
	private boolean longPressed;
	private float downX;
	private float downY;
	private float lastX;
	private float lastY;
	/**
	 * Cards under the touch, the touched card first; null on empty space or once the touch is
	 * given up.
	 */
	private ArrayList<TCard> picked;
	/**
	 * Set by startDrag: each card's start position and its pile code, which drop() compares to
	 * find cards the game left in place.
	 */
	private ArrayList<PointF> pickedFrom;
	private int[] pickedPiles;
	private TCard lastTapCard;
	private long lastTapTime;

	/** One animation: objects moved from start to target points, or driven by a callback. */
	private final class Anime {
		/**
		 * The four lists run in parallel by index; to, from and delays hold only moved cards, so a
		 * callback animation has objects but an empty to.
		 */
		final ArrayList<UIObject> objects = new ArrayList<UIObject>();
		final ArrayList<PointF> from = new ArrayList<PointF>();
		final ArrayList<PointF> to = new ArrayList<PointF>();
		final ArrayList<Integer> delays = new ArrayList<Integer>();
		UIBaseView$CallbackAnimeIF callback;
		ArrayList<Runnable> tasks;
		/**
		 * frames is one object's move length, maxFrame adds the largest delay, and frame counts up
		 * from 0 to maxFrame.
		 */
		int frames;
		int maxFrame;
		int frame;
	}

	private final Runnable frameTask = new Runnable() {
		@Override
		public void run() {
			// Cleared before stepping so nextFrame, or a start() it triggers, can post the
			// following frame.
			framePosted = false;
			nextFrame();
		}
	};

	private final Runnable flushTask = new Runnable() {
		@Override
		public void run() {
			flushPosted = false;
			// Empty when a start() already took the queued tasks.
			if (endTasks.isEmpty()) {
				return;
			}
			ArrayList<Runnable> tasks = endTasks;
			endTasks = new ArrayList<Runnable>();
			if (animes.isEmpty()) {
				runAll(tasks);
			} else {
				// These then run when that newest animation ends, whether or not older ones are
				// still running.
				animes.get(animes.size() - 1).tasks.addAll(tasks);
			}
		}
	};

	private final Runnable longPress = new Runnable() {
		@Override
		public void run() {
			// Skipped if the touch ended, became a drag or lost its cards first.
			if (!tracking || dragging || picked == null || game == null) {
				return;
			}
			longPressed = true;
			TCard card = picked.get(0);
			game.selectCard(card, false, false);
			setSelected(false);
			// With picked null the following move and up run neither a drag, a tap nor a deselect.
			picked = null;
			game.onLongPress(card);
		}
	};

	public CardGameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The newest view is the one isBusy reports on.
		current = this;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		float density = getResources().getDisplayMetrics().density;
		autoPlayMarker = new UIObject(14 * density, 14 * density, Color.rgb(255, 193, 7));
		tapEffect = new UIObject(0, 0, Color.argb(140, 255, 255, 200));
		flashEffect = new UIObject(0, 0, Color.WHITE);
	}

	public void setGame(CardGame game) {
		this.game = game;
	}

	/** True while an animation runs. */
	public static boolean isBusy() {
		return current != null && !current.animes.isEmpty();
	}

	/** A new game: no animation, touch, hint or result left over. */
	public void clearBoard() {
		// Stopping first moves every animating card to its target and drops queued tasks unrun.
		stopAnimation();
		tracking = false;
		dragging = false;
		picked = null;
		TCard.blinking = false;
		TextView result = resultPanel();
		if (result != null) {
			result.setVisibility(View.GONE);
		}
		invalidate();
	}

	public void relayout() {
		invalidate();
	}

	public void redraw() {
		invalidate();
	}

	/**
	 * The whole view is repainted; the rect is not used.
	 */
	public void invalidateArea(Rect area) {
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		flashEffect.width = w;
		flashEffect.height = h;
		// The game hears only real sizes, not the 0 x 0 a view can have before layout.
		if (game != null && w > 0 && h > 0) {
			game.onSizeChanged(w, h);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(30, 110, 60));
		if (game == null) {
			return;
		}
		for (TCard card : game.tableCards) {
			card.draw(canvas, paint);
		}
		for (TCard card : game.allCards) {
			card.draw(canvas, paint);
		}
		for (UIObject object : game.overlays) {
			object.draw(canvas, paint);
		}
		// The score board is stretched to the current width on every draw.
		game.scoreBoard.width = getWidth();
		game.scoreBoard.draw(canvas, paint);
	}

	// Animations

	public void animateCards(List<TCard> cards, List<PointF> points, float seconds) {
		moveCardsDelayed(cards, points, seconds, 0, false);
	}

	/**
	 * Moves the cards to the points over the seconds; with stagger the starts spread over delay
	 * seconds in list order, otherwise all start after delay.
	 */
	public void moveCardsDelayed(List<TCard> cards, List<PointF> points, float seconds, float delay, boolean stagger) {
		Anime anime = new Anime();
		anime.frames = toFrames(seconds);
		// Unlike toFrames there is no minimum here, so zero delay stays zero frames.
		int delayFrames = Math.round(delay * 1000 / FRAME_MS);
		for (int i = 0; i < cards.size(); i++) {
			TCard card = cards.get(i);
			anime.objects.add(card);
			anime.from.add(card.getPosition());
			anime.to.add(new PointF(points.get(i).x, points.get(i).y));
			// Card i waits delayFrames * i / size: four cards with 0.2 s (6 frames) wait 0, 1, 3
			// and 4 frames by integer division.
			anime.delays.add(stagger ? delayFrames * i / Math.max(1, cards.size()) : delayFrames);
		}
		// Adds the last card's wait, 4 in that example, so it still gets its full frames before
		// the end.
		anime.maxFrame = anime.frames + (stagger ? delayFrames * (cards.size() - 1) / Math.max(1, cards.size()) : delayFrames);
		start(anime);
	}

	public void animateCardTo(TCard card, float x, float y) {
		ArrayList<TCard> cards = new ArrayList<TCard>();
		cards.add(card);
		ArrayList<PointF> points = new ArrayList<PointF>();
		points.add(new PointF(x, y));
		animateCards(cards, points, 0.1f);
	}

	public void gatherCards(List<TCard> cards, float x, float y, float seconds) {
		ArrayList<PointF> points = new ArrayList<PointF>();
		for (int i = 0; i < cards.size(); i++) {
			// Every card gets the same point, so they end stacked.
			points.add(new PointF(x, y));
		}
		animateCards(cards, points, seconds);
	}

	/** Calls back onProgress for frames 0 to maxVal over the seconds, then onFinish. */
	public void startAnime(List<UIObject> objects, UIBaseView$CallbackAnimeIF callback, float seconds) {
		Anime anime = new Anime();
		anime.objects.addAll(objects);
		anime.callback = callback;
		anime.frames = toFrames(seconds);
		// With no delays onProgress reaches val equal to maxVal on the last frame.
		anime.maxFrame = anime.frames;
		start(anime);
	}

	/** Ends every animation at once: moved objects reach their targets, callbacks get onCancel. */
	public void stopAnimation() {
		// Copied and cleared first, so callbacks run below see no animation running.
		ArrayList<Anime> stopped = new ArrayList<Anime>(animes);
		animes.clear();
		endTasks.clear();
		startTasks.clear();
		for (Anime anime : stopped) {
			for (int i = 0; i < anime.to.size(); i++) {
				// Objects with targets come only from moveCardsDelayed, which takes TCards, so the
				// cast holds.
				anime.objects.get(i).moveTo(anime.to.get(i).x, anime.to.get(i).y);
				((TCard) anime.objects.get(i)).busy = false;
			}
			if (anime.callback != null) {
				anime.callback.onCancel();
			}
		}
		invalidate();
	}

	/** Runs after the coming animation. */
	public void setOnAnimeEnd(Runnable task) {
		endTasks.add(task);
		// Tasks added in one main-thread turn share a single flush; an animation started before it
		// runs takes them all.
		if (!flushPosted) {
			flushPosted = true;
			handler.post(flushTask);
		}
	}

	/** Runs when the coming animation starts. */
	public void addStartTask(Runnable task) {
		// No flush exists for these, so they wait until some animation starts.
		startTasks.add(task);
	}

	private static int toFrames(float seconds) {
		// Whole frames with at least one: 0 s gives 1 frame, 0.3 s gives 9.
		return Math.max(1, Math.round(seconds * 1000 / FRAME_MS));
	}

	private void start(Anime anime) {
		anime.tasks = endTasks;
		endTasks = new ArrayList<Runnable>();
		ArrayList<Runnable> begin = startTasks;
		startTasks = new ArrayList<Runnable>();
		// A card that another animation still moves follows the newest move only.
		for (Anime other : animes) {
			// Walks backwards so removing index i leaves the unvisited lower indices in place.
			for (int i = other.to.size() - 1; i >= 0; i--) {
				// The check on anime.to means a callback animation never takes a card from another
				// animation.
				if (!anime.to.isEmpty() && anime.objects.contains(other.objects.get(i))) {
					other.objects.remove(i);
					other.from.remove(i);
					other.to.remove(i);
					other.delays.remove(i);
				}
			}
		}
		for (int i = 0; i < anime.to.size(); i++) {
			((TCard) anime.objects.get(i)).busy = true;
		}
		// Added before the start tasks and onStartAnime run, so isBusy is already true there; step
		// places frame 0 at once.
		animes.add(anime);
		runAll(begin);
		if (game != null) {
			game.onStartAnime();
		}
		step(anime);
		// One frame callback serves all animations, so a start during a running one posts nothing.
		if (!framePosted) {
			framePosted = true;
			handler.postDelayed(frameTask, FRAME_MS);
		}
	}

	private void nextFrame() {
		// A copy, since finish callbacks and tasks may start or stop animations; the contains
		// check skips any removed meanwhile.
		for (Anime anime : new ArrayList<Anime>(animes)) {
			if (!animes.contains(anime)) {
				continue;
			}
			anime.frame++;
			step(anime);
			// With maxFrame 3, frames 1 to 3 are stepped and the animation ends right after frame
			// 3.
			if (anime.frame >= anime.maxFrame) {
				animes.remove(anime);
				for (int i = 0; i < anime.to.size(); i++) {
					((TCard) anime.objects.get(i)).busy = false;
				}
				if (anime.callback != null) {
					anime.callback.onFinish();
				}
				runAll(anime.tasks);
			}
		}
		invalidate();
		// A task that started an animation above already posted a frame and set the flag.
		if (!animes.isEmpty() && !framePosted) {
			framePosted = true;
			handler.postDelayed(frameTask, FRAME_MS);
		}
	}

	private void step(Anime anime) {
		for (int i = 0; i < anime.to.size(); i++) {
			// Share of this object's move done, clamped to 0..1: frames 3, delay 1, frame 2 gives
			// 1/3.
			float t = Math.max(0, Math.min(1, (anime.frame - anime.delays.get(i)) / (float) anime.frames));
			PointF from = anime.from.get(i);
			PointF to = anime.to.get(i);
			anime.objects.get(i).moveTo(from.x + (to.x - from.x) * t, from.y + (to.y - from.y) * t);
		}
		if (anime.callback != null) {
			// Callbacks get the raw frame count and total, not a fraction.
			anime.callback.onProgress(anime.frame, anime.maxFrame);
		}
	}

	private static void runAll(ArrayList<Runnable> tasks) {
		for (Runnable task : tasks) {
			task.run();
		}
	}

	// Marks and results

	/** Puts dragged cards back and ends the touch. */
	public void cancelSelection() {
		if (dragging) {
			// A drag in progress goes back to its start in 0.1 s.
			animateCards(picked, pickedFrom, 0.1f);
		}
		if (picked != null && game != null) {
			game.selectCard(picked.get(0), false, false);
		}
		tracking = false;
		dragging = false;
		picked = null;
		setSelected(false);
		// A pending long press must not fire after the touch is over.
		handler.removeCallbacks(longPress);
		invalidate();
	}

	public void clearHint() {
		TCard.blinking = false;
		if (game != null) {
			for (TCard card : game.allCards) {
				card.alpha = 1;
			}
		}
		invalidate();
	}

	public void clearMarks() {
		clearHint();
		if (game != null) {
			for (TCard card : game.allCards) {
				card.setSelected(false);
			}
		}
	}

	/** The game has stopped: no touch stays in progress. */
	public void onPaused() {
		cancelSelection();
	}

	/**
	 * Fades in the result panel: time, points, best values and moves of a clear, or game over.
	 */
	public void showResult(boolean cleared, HashMap<String, String> values) {
		final TextView panel = resultPanel();
		StringBuilder text = new StringBuilder(getContext().getString(cleared ? R.string.result_cleared : R.string.result_game_over));
		appendLine(text, R.string.result_time, values.get("scoreTime"), values.get("hiscoreTime"));
		// A cleared game shows the hiscorePoint value as best, a lost one the hiscore value.
		appendLine(text, R.string.result_points, values.get("scorePoint"), values.get(cleared ? "hiscorePoint" : "hiscore"));
		if (values.get("moves") != null) {
			text.append('\n').append(getContext().getString(R.string.result_moves, values.get("moves")));
			if (values.get("bestMoves") != null) {
				text.append(getContext().getString(R.string.result_best_moves));
			}
		}
		text.append("\n\n").append(getContext().getString(R.string.result_new_deal));
		if (panel != null) {
			panel.setText(text);
			// Starts transparent; the 0.3 s callback animation raises alpha to 1 on its last
			// frame.
			panel.setAlpha(0);
			panel.setVisibility(View.VISIBLE);
		}
		startAnime(new ArrayList<UIObject>(), new UIBaseView$CallbackAnimeIF() {
			@Override
			public void onProgress(float val, float maxVal) {
				if (panel != null) {
					panel.setAlpha(val / maxVal);
				}
			}

			@Override
			public void onFinish() {
			}

			@Override
			public void onCancel() {
				// A stop shows the panel at full alpha at once instead of leaving it half faded.
				onProgress(1, 1);
			}
		}, 0.3f);
	}

	private void appendLine(StringBuilder text, int format, String value, String best) {
		// The line is written when either value is present, the best part on the same line.
		if (value == null && best == null) {
			return;
		}
		text.append('\n');
		if (value != null) {
			text.append(getContext().getString(format, value));
		}
		if (best != null) {
			text.append(getContext().getString(R.string.result_best, best));
		}
	}

	private TextView resultPanel() {
		// Looked up from the root view on each call; callers check it for null.
		return (TextView) getRootView().findViewById(R.id.gameScreen);
	}

	// Touches

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (game == null) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// A locked touch is still consumed, and with tracking false all its later events
				// are ignored.
				tracking = !touchLocked;
				if (!tracking) {
					return true;
				}
				downX = lastX = x;
				downY = lastY = y;
				dragging = false;
				longPressed = false;
				touchHandled = false;
				CardGame.markTouched();
				// getCardsAt first, then findCardsAtPoint; null from both means the touch is on
				// empty table.
				picked = game.getCardsAt(x, y);
				if (picked == null) {
					picked = game.findCardsAtPoint(x, y);
				}
				if (picked != null) {
					game.selectCard(picked.get(0), true, false);
					setSelected(true);
					handler.postDelayed(longPress, LONG_PRESS_MS);
				}
				invalidate();
				return true;
			case MotionEvent.ACTION_POINTER_DOWN:
				// A second finger on a touch holding cards is reported once per extra pointer.
				if (tracking && picked != null) {
					game.onMultiTouch(picked.get(0));
				}
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!tracking || picked == null) {
					return true;
				}
				if (!dragging && Math.hypot(x - downX, y - downY) > touchSlop) {
					handler.removeCallbacks(longPress);
					// A refused drag start cancels the whole touch, so the cards stay put.
					if (!game.onDragStart(picked.get(0))) {
						cancelSelection();
						return true;
					}
					game.onUserAction();
					startDrag();
				}
				if (dragging) {
					for (TCard card : picked) {
						// Each card moves by the finger's change since the last event, keeping
						// their offsets.
						card.moveTo(card.getX() + x - lastX, card.getY() + y - lastY);
					}
					invalidate();
				}
				lastX = x;
				lastY = y;
				return true;
			case MotionEvent.ACTION_UP:
				handler.removeCallbacks(longPress);
				if (!tracking) {
					return true;
				}
				tracking = false;
				if (dragging) {
					dragging = false;
					drop();
				} else if (!longPressed) {
					// Event time rather than wall time keeps double-tap timing tied to the
					// touches.
					tap(event.getEventTime());
				}
				if (picked != null) {
					game.selectCard(picked.get(0), false, false);
				}
				picked = null;
				setSelected(false);
				invalidate();
				return true;
			case MotionEvent.ACTION_CANCEL:
				cancelSelection();
				return true;
			default:
				return true;
		}
	}

	private void startDrag() {
		dragging = true;
		pickedFrom = new ArrayList<PointF>();
		pickedPiles = new int[picked.size()];
		for (int i = 0; i < picked.size(); i++) {
			pickedFrom.add(picked.get(i).getPosition());
			// Pile code as pileType * 1000 + pileIndex: type 2, index 5 gives 2005.
			pickedPiles[i] = picked.get(i).getPileType() * 1000 + picked.get(i).getPileIndex();
		}
		game.bringAllToFront(picked);
	}

	/**
	 * Drops on the target under the first card's centre. Cards the game did not take, or all of them
	 * when the drop is refused, go back where the drag began.
	 */
	private void drop() {
		TCard first = picked.get(0);
		// A 60 x 80 card at (100, 200) tests the point (130, 240).
		TCard target = game.findDropTarget(first, first.getX() + first.width / 2, first.getY() + first.height / 2);
		// onDrop gets its own copy, so picked keeps the order the index match below depends on.
		if (target != null && game.onDrop(new ArrayList<TCard>(picked), target)) {
			game.onDropFinished();
			ArrayList<TCard> stayed = new ArrayList<TCard>();
			ArrayList<PointF> places = new ArrayList<PointF>();
			for (int i = 0; i < picked.size(); i++) {
				// A card whose pile code still equals its start code was not moved by the game and
				// slides back.
				if (picked.get(i).getPileType() * 1000 + picked.get(i).getPileIndex() == pickedPiles[i]) {
					stayed.add(picked.get(i));
					places.add(pickedFrom.get(i));
				}
			}
			if (!stayed.isEmpty()) {
				animateCards(stayed, places, 0.1f);
			}
		} else {
			animateCards(picked, pickedFrom, 0.1f);
			game.onDragCancel(first);
		}
	}

	private void tap(long time) {
		// Every tap is reported first; a tap on empty table then goes to onSingleTapBack only.
		game.onNotifyTouch();
		if (picked == null) {
			game.onSingleTapBack();
			return;
		}
		TCard card = picked.get(0);
		// lastTapCard is cleared here, so a third quick tap starts over as a single tap.
		if (card == lastTapCard && time - lastTapTime < DOUBLE_TAP_MS) {
			lastTapCard = null;
			game.onDoubleTap(card);
			return;
		}
		lastTapCard = card;
		lastTapTime = time;
		game.onUserAction();
		// A true from onSingleTapNoWait ends the tap; otherwise onTapFinished follows only when
		// onSingleTap returns true.
		if (!game.onSingleTapNoWait(card) && game.onSingleTap(card)) {
			game.onTapFinished();
		}
	}
}
