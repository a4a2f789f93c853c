package com.jalvedex.view;

import android.content.Context;
import android.widget.AbsoluteLayout;

/**
 * The name the web script uses for PPYWebMenuView.
 */
public class WebMenuView extends PPYWebMenuView {
	/**
	 * Adds nothing of its own: it only passes its arguments to PPYWebMenuView.
	 */
	public WebMenuView(Context context, String name, AbsoluteLayout.LayoutParams layoutParams) {
		super(context, name, layoutParams);
	}
}
