/*
 * Scales the drawable to fill the whole view frame while keeping its aspect ratio, rebuilding the
 * image matrix each time the frame is set. When the height decides the scale, the extra width is
 * split evenly on both sides; otherwise the image keeps its top edge and the overflow is cut at
 * the bottom.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CropImageView extends ImageView {
	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public CropImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setScaleType(ScaleType.MATRIX);
	}

	public CropImageView(Context context) {
	    super(context);
	    setScaleType(ScaleType.MATRIX);
    }

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		boolean changed;
		Drawable drawable = getDrawable();

		if (drawable == null) {
			changed = super.setFrame(l, t, r, b);
		} else {
			float scale;
			Matrix matrix = getImageMatrix();
			float scaleX = (float) (r - l) / drawable.getIntrinsicWidth();
			float scaleY = (float) (b - t) / drawable.getIntrinsicHeight();

			// The larger factor covers both sides. A 100x100 drawable in a 100x200 frame gives
			// scale 2, and transX is (200 - 100) / 2 = 50.
			if (scaleX > scaleY)
				scale = scaleX;
			else
				scale = scaleY;
			matrix.setScale(scale, scale, 0, 0);

			if (scale == scaleY) {
				float transX = (drawable.getIntrinsicWidth() * scale - (r - l)) / 2;
				matrix.postTranslate(-transX, 0);
			}

			setImageMatrix(matrix);
			changed = super.setFrame(l, t, r, b);
		}

		return changed;
	}

}
