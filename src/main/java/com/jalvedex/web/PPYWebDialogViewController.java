/*
 * Web view controller for content shown in an AlertDialog, holding that dialog and the controller
 * it was opened from as plain references set by callers.
 */
package com.jalvedex.web;

import android.app.AlertDialog;
import android.widget.RelativeLayout;

public class PPYWebDialogViewController extends PPYWebViewController {
	private PPYWebViewController _parentController;
	private AlertDialog _dialog;

	public PPYWebDialogViewController(RelativeLayout parentView, String initUri) {
		super(parentView, initUri);
	}

	public PPYWebViewController getParentController() {
		return _parentController;
	}

	public void setParentController(PPYWebViewController parentController) {
		_parentController = parentController;
	}

	public AlertDialog getDialog() {
		return _dialog;
	}

	public void setDialog(AlertDialog dialog) {
		_dialog = dialog;
	}
}
