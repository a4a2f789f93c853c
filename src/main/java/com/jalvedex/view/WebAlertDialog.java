package com.jalvedex.view;

import android.content.Context;

/**
 * The name the web script uses for PPYWebAlertDialog.
 */
public class WebAlertDialog extends PPYWebAlertDialog {
	/**
	 * Adds nothing; construction goes straight to PPYWebAlertDialog.
	 */
	public WebAlertDialog(Context context) {
		super(context);
	}
}
