package com.jalvedex.view;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

/**
 * Absolute layout whose children can be placed by their centre point, as the avatar bar moves its
 * selection marker onto the tapped item.
 */
public class PPYAbsoluteLayout extends AbsoluteLayout {
	public PPYAbsoluteLayout(Context context) {
		super(context);
	}

	/**
	 * Moves the view so that its centre sits on center; its size is kept. Views whose params are
	 * not absolute params are left where they are.
	 */
	public static void setCenter(View view, Point center) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params instanceof LayoutParams) {
			((LayoutParams) params).setCenter(center);
			// Set again after x and y were changed in place, so the parent lays the view out anew.
			view.setLayoutParams(params);
		}
	}

	/**
	 * Returns null for params that are not absolute params.
	 */
	public static Point getCenter(ViewGroup.LayoutParams params) {
		if (params instanceof LayoutParams) {
			return ((LayoutParams) params).getCenter();
		}
		return null;
	}

	public static class LayoutParams extends AbsoluteLayout.LayoutParams {
		public LayoutParams(int width, int height, int x, int y) {
			super(width, height, x, y);
		}

		public float centerX() {
			// Float keeps the half pixel of an odd width: x = 10, width = 5 gives 12.5.
			return x + width / 2.0f;
		}

		public Point getCenter() {
			// Integer division rounds down: x = 10, width = 5 gives 12.
			return new Point(x + width / 2, y + height / 2);
		}

		/**
		 * A null centre leaves the position as it is.
		 */
		public void setCenter(Point center) {
			if (center != null) {
				// Same rounding as getCenter(), so setCenter(getCenter()) leaves x and y
				// unchanged: 12 - 5 / 2 = 10.
				x = center.x - width / 2;
				y = center.y - height / 2;
			}
		}
	}
}
