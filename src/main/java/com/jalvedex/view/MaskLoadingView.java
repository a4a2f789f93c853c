package com.jalvedex.view;

import android.content.Context;

/**
 * The name the web controller and web script use for PPYMaskLoadingView.
 */
public class MaskLoadingView extends PPYMaskLoadingView {
	/**
	 * Adds nothing; style and position go straight to PPYMaskLoadingView.
	 */
	public MaskLoadingView(Context context, int style, int position) {
		super(context, style, position);
	}
}
