package com.jalvedex.view.registration;

import android.content.Context;

import com.jalvedex.Papaya;
import com.jalvedex.view.CustomDialog;

/**
 * Shows the terms of service that the registration form links to; its one button closes it.
 */
public class TermsDialog extends CustomDialog {
	public TermsDialog(Context context) {
		super(context);
		setTitle(Papaya.getString("terms_title"));
		setMessage(Papaya.getString("terms_content"));
		// No listener is set; the button does nothing beyond the dialog's own handling.
		setPositiveButton(Papaya.getString("alert_button_ok"), null);
	}
}
