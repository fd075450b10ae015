package jp.co.ixvomex.solitaire.cardgame;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import jp.co.ixvomex.solitaire.common.GameOptions;

/**
 * The status bar: time, score, moves and rank, as the options choose. barPosition says where it
 * sits: 1 top, 2 bottom, 3 top of a wide display, -1 hidden. Score changes count only while mode is
 * not 0.
 */
public class Score extends UIObject {
	public static int barPosition = 1;
	private static boolean rankable = true;

	public int mode;
	private int time;
	private int score;
	private int moves;
	private boolean cleared;

	/** A new game's bar: rankable until its deal says otherwise. */
	public Score() {
		height = 22 * Resources.getSystem().getDisplayMetrics().density;
		rankable = true;
	}

	public static void setRankable(boolean value) {
		rankable = value;
	}

	public void setOffset(float x, float y) {
		moveTo(x, y);
	}

	public void setTime(int seconds) {
		time = seconds;
	}

	public void setScore(int points) {
		score = points;
	}

	public void setTimeAndScore(int seconds, int points) {
		time = seconds;
		score = points;
	}

	public void setMoves(int count) {
		moves = count;
	}

	public void setCleared(boolean value) {
		cleared = value;
	}

	/** Seconds played. */
	public int getTime() {
		return time;
	}

	public int getPoints() {
		return score;
	}

	/**
	 * 10 for a game under a minute, one less for each further minute, at least 1; 0 when this deal
	 * is not rankable.
	 */
	public int getRank() {
		return rankable ? Math.max(1, 10 - time / 60) : 0;
	}

	/** The cleared game's line, null before a clear. */
	public String getResultText() {
		if (!cleared) {
			return null;
		}
		return String.format("Time: %02d:%02d Score: %d Moves: %d", time / 60, time % 60, score, moves);
	}

	/** Repaints the bar. */
	public void refresh() {
		if (TCard.gameView != null) {
			TCard.gameView.invalidate();
		}
	}

	/** What the bar shows. */
	public String getStatusText() {
		GameOptions op = GameOptions.getInstance();
		StringBuilder text = new StringBuilder();
		if (op.showTime) {
			text.append(String.format("Time %02d:%02d   ", time / 60, time % 60));
		}
		if (op.showScore && mode != 0) {
			text.append("Score ").append(score).append("   ");
		}
		if (op.showMoves) {
			text.append("Moves ").append(moves).append("   ");
		}
		if (op.showRank && getRank() > 0) {
			text.append("Rank ").append(getRank());
		}
		return text.toString().trim();
	}

	@Override
	protected void onDraw(Canvas canvas, Paint paint) {
		if (barPosition < 0) {
			return;
		}
		paint.setColor(Color.argb(150, 0, 0, 0));
		canvas.drawRect(getX(), getY(), getX() + width, getY() + height, paint);
		paint.setColor(Color.WHITE);
		paint.setTextSize(height * 0.6f);
		canvas.drawText(getStatusText(), getX() + height / 3, getY() + height * 0.75f, paint);
	}
}
