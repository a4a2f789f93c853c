/*
 * An AlertDialog that hosts a web dialog layout run by PPYWebDialogViewController, with a single
 * Close button. Closing goes through dismiss, which closes the controller and detaches its main
 * view before the dialog itself is dismissed.
 */
package com.jalvedex.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.web.PPYWebDialogViewController;

public class PapayaWebDialog extends AlertDialog implements DialogInterface.OnClickListener {
	private PPYWebDialogViewController _controller;
	
	public PapayaWebDialog(Context context) {
		super(context);
		RelativeLayout view = (RelativeLayout)LayoutInflater.from(context).inflate(RR.layout("webdialog"), null);
		setView(view);
		_controller = new PPYWebDialogViewController(view, null);
		_controller.setDialog(this);
		// The controller gets an activity context only when the dialog was built from an Activity.
		if (context instanceof Activity)
			_controller.setActivityContext((Activity)context);
		
		// The listener does nothing; AlertDialog dismisses itself on a button click, and the
		// cleanup lives in dismiss.
		setButton(EntryActivity.instance.getString(RR.string("close")), this);
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
	
	@Override
	public void dismiss() {
		_controller.close();
		// Detaches the controller's main view from its parent before the dialog goes away.
		ViewUtils.removeFromSuperView(_controller.getMainView());
		super.dismiss();
	}
	
	public PPYWebDialogViewController getController() {
		return _controller;
	}
}
