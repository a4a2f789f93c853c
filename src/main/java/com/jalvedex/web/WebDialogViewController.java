/*
 * Web view controller built from a context and callback id that also records the Dialog hosting it
 * and the controller it was opened from, both as plain settable fields.
 */
package com.jalvedex.web;

import android.app.Dialog;
import android.content.Context;

public class WebDialogViewController extends WebViewController {
  private WebViewController parentController;
  private Dialog dialog;
  public WebDialogViewController(Context context, String callbackId) {
    initialize(context, callbackId);
  }
  public WebViewController getParentController() {
    return parentController;
  }
  public void setParentController(WebViewController parentController) {
    this.parentController = parentController;
  }
  public Dialog getDialog() {
    return dialog;
  }
  public void setDialog(Dialog dialog) {
    this.dialog = dialog;
  }
}
