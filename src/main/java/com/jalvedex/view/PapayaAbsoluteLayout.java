package com.jalvedex.view;

import android.content.Context;

/**
 * The name PPYAvatarBar uses for PPYAbsoluteLayout; its LayoutParams and centre helpers are the
 * inherited ones.
 */
public class PapayaAbsoluteLayout extends PPYAbsoluteLayout {
	/**
	 * Adds nothing; it exists only under this name.
	 */
	public PapayaAbsoluteLayout(Context context) {
		super(context);
	}
}
