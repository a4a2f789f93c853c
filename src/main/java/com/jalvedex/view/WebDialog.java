package com.jalvedex.view;

import android.content.Context;

import com.jalvedex.base.RR;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.web.WebDialogViewController;

/**
 * Dialog that hosts a web controller of its own, with a single Close button; the counterpart of
 * PapayaWebDialog for the WebViewController generation.
 */
public class WebDialog extends CustomDialog {
	private WebDialogViewController _controller;

	public WebDialog(Context context) {
		super(context);
		// Each dialog owns a fresh controller, which is told about the dialog before its layout is
		// shown.
		_controller = new WebDialogViewController(context, null);
		_controller.setDialog(this);
		setView(_controller.getContentLayout());
		// Close only dismisses; the controller is released in dismiss().
		setPositiveButton(context.getString(RR.stringID("close")), null);
	}

	@Override
	public void dismiss() {
		// The controller is closed and its layout detached first, so the layout can be shown again
		// in another parent.
		_controller.close();
		ViewUtils.removeFromSuperView(_controller.getContentLayout());
		super.dismiss();
	}

	/**
	 * Still returns the controller after dismiss(), though it has been closed by then.
	 */
	public WebDialogViewController getController() {
		return _controller;
	}
}
