/*
 * A small horizontal panel on a dark frame background that pairs a 28x28 spinner with centred
 * loading text from the web_loading string. Both child views are exposed through getters so
 * callers can adjust them.
 */
package com.jalvedex.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.utils.ViewUtils;

public class LoadingView extends LinearLayout {
  private ProgressBar progressBar;
  private TextView textView;

  public LoadingView(Context context) {
    super(context);
    setupViews(context);
  }

  private void setupViews(Context context) {
    progressBar = new ProgressBar(context);
    textView = new TextView(context, null, android.R.attr.textAppearanceMedium);
    textView.setBackgroundColor(0);
    textView.setText(Papaya.getApplicationContext().getString(RR.stringID("web_loading")));
    textView.setGravity(Gravity.CENTER);

    this.setBackgroundResource(android.R.drawable.alert_dark_frame);

    // Sizes and margins go through ViewUtils.rp rather than being raw pixel counts.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewUtils.rp(28), ViewUtils.rp(28));
    params.setMargins(ViewUtils.rp(5), ViewUtils.rp(5), ViewUtils.rp(5), ViewUtils.rp(5));
    addView(progressBar, params);
    // The text fills the panel's height, so its centre gravity lines it up with the spinner.
    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
    params1.rightMargin = ViewUtils.rp(5);
    addView(textView, params1);
  }

  public void fixAnimationBug() {
    // Hides and then reshows the bar in one call, leaving it visible.
    progressBar.setVisibility(View.GONE);
    progressBar.setVisibility(View.VISIBLE);
  }

  public ProgressBar getProgressBar() {
    return progressBar;
  }

  public TextView getTextView() {
    return textView;
  }
}
