package jp.co.ixvomex.solitaire.cardgame;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

/**
 * A positioned, sized drawable with alpha, angle (degrees about its centre) and hidden. The base
 * class draws a plain solid rounded shape in its colour.
 */
public class UIObject {
	public float alpha = 1;
	public float width;
	public float height;
	public boolean hidden;
	public float angle;
	protected int color;
	private float x;
	private float y;

	public UIObject() {
	}

	public UIObject(float width, float height, int color) {
		this.width = width;
		this.height = height;
		this.color = color;
	}

	public void moveTo(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public final void setXY(float x, float y) {
		moveTo(x, y);
	}

	public final void setPosition(PointF point) {
		moveTo(point.x, point.y);
	}

	/**
	 * A new point on each call, so callers may keep it while the object moves on.
	 */
	public final PointF getPosition() {
		return new PointF(x, y);
	}

	public final PointF getPositionCopy() {
		return getPosition();
	}

	public final float getX() {
		return x;
	}

	public final float getY() {
		return y;
	}

	public final boolean contains(float px, float py) {
		return containsX(px) && py >= y && py < y + height;
	}

	public final boolean containsX(float px) {
		return px >= x && px < x + width;
	}

	public Rect getBounds() {
		return new Rect((int) x - 1, (int) y - 1, (int) (x + width) + 2, (int) (y + height) + 2);
	}

	/**
	 * Draws with the object's alpha and angle; a hidden or fully transparent object draws nothing.
	 */
	public final void draw(Canvas canvas, Paint paint) {
		if (hidden || alpha <= 0) {
			return;
		}
		int saved = alpha < 0.99f
				? canvas.saveLayerAlpha(x - width, y - height, x + width * 2, y + height * 2, (int) (alpha * 255))
				: canvas.save();
		canvas.rotate(angle, x + width / 2, y + height / 2);
		onDraw(canvas, paint);
		canvas.restoreToCount(saved);
	}

	protected void onDraw(Canvas canvas, Paint paint) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		float r = Math.min(width, height) / 4;
		canvas.drawRoundRect(x, y, x + width, y + height, r, r, paint);
	}
}
