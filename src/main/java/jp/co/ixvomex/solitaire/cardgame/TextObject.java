/*
 * Draws one line of text in its colour, sized once from the text it was built with, so setText
 * leaves width unchanged.
 */
package jp.co.ixvomex.solitaire.cardgame;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A line of text, sized from the text it is made with, with an optional shadow.
 */
public class TextObject extends UIObject {
	public boolean hasShadow;
	private String text;
	private final float fontSize;
	private int shadowColor;

	public TextObject(String text, int fontSize, int color) {
		this.text = text;
		this.fontSize = fontSize;
		this.color = color;
		Paint paint = new Paint();
		paint.setTextSize(fontSize);
		width = paint.measureText(text);
		height = fontSize;
	}

	public void setShadowColor(int color) {
		shadowColor = color;
	}

	/** Null shows nothing. */
	public void setText(String text) {
		this.text = text;
	}

	@Override
	protected void onDraw(Canvas canvas, Paint paint) {
		if (text == null) {
			return;
		}
		paint.setTextSize(fontSize);
		if (hasShadow) {
			// The blur is an eighth of the font size, 3 for size 24, offset one pixel right and
			// down.
			paint.setShadowLayer(fontSize / 8, 1, 1, shadowColor);
		}
		paint.setColor(color);
		// drawText places the baseline, so adding fontSize puts the text's top near getY().
		canvas.drawText(text, getX(), getY() + fontSize, paint);
		// Clears the shadow so later drawing with the same paint has none.
		paint.clearShadowLayer();
	}
}
