/*
 * Adds a busy state to CustomDialog by disabling all three buttons and enabling them again.
 */
package com.jalvedex.view;

import android.content.Context;

import edu.umd.cs.findbugs.annotations.CheckForNull;

public class OverlayCustomDialog extends CustomDialog {

  public OverlayCustomDialog(@CheckForNull Context context) {
    super(context);
  }

  public void showLoading() {
    positiveButton.setEnabled(false);
    neutralButton.setEnabled(false);
    negativeButton.setEnabled(false);
  }

  public void hideLoading() {
    positiveButton.setEnabled(true);
    neutralButton.setEnabled(true);
    negativeButton.setEnabled(true);
  }

  /**
   * Reads the positive button alone, so it also returns true if only that button was disabled
   * elsewhere.
   */
  public boolean isLoading() {
    return !positiveButton.isEnabled();
  }

  public DynamicTextView getTitleView() {
    return titleView;
  }

}
