/*
 * Draws the outline of a rounded rectangle that fills the view, as a solid or dashed stroke in one
 * color and stroke width. The corner radius goes through ViewUtils.rp in both constructors.
 */
package com.jalvedex.view.charge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.jalvedex.utils.ViewUtils;

public class DashedLineView extends View {

	private int _color = 0xFFAFAEAE;
	private boolean _isDash = false;
	private int _strokeSize = 3;
	private int _arc = 5;

	public DashedLineView(Context context, int color, boolean isDash, int strokeSize, int arc) {
		super(context);
		_color = color;
		_isDash = isDash;
		_strokeSize = strokeSize;
		_arc = arc;
		// This overwrites the raw arc from the line before with the converted value.
		_arc = ViewUtils.rp(arc);
	}

	public DashedLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_arc = ViewUtils.rp(5);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(_color);
		paint.setStrokeWidth(_strokeSize);
		Typeface plain = Typeface.DEFAULT_BOLD;
		paint.setTypeface(plain);

		if (_isDash) {
			// Dashes of 5 pixels on and 5 pixels off, with the pattern shifted by 1.
			PathEffect effects = new DashPathEffect(new float[] { 5, 5, 5, 5 }, 1);
			paint.setPathEffect(effects);
		}
		// The rectangle reaches 10 plus the stroke width past the view's height, so its bottom
		// edge is below the view's bottom.
		RectF rect = new RectF(0, 0, this.getWidth(), this.getHeight() + 10 + _strokeSize);
		canvas.drawRoundRect(rect, _arc, _arc, paint);

	}

}
