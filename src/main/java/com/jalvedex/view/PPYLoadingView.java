/*
 * Shows a small horizontal busy indicator: a 28 by 28 spinner followed by a loading text, on a
 * dark frame background. The text is read through EntryActivity.instance, so that must be set
 * before this view is built.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;

public class PPYLoadingView extends LinearLayout {
	private ProgressBar _progressBar;
	private TextView _textView;

	public PPYLoadingView(Context context) {
		super(context);
		setupViews(context);
	}

	private void setupViews(Context context) {
		_progressBar = new ProgressBar(context);
		_textView = new TextView(context, null, android.R.attr.textAppearanceMedium);
		_textView.setBackgroundColor(Color.TRANSPARENT);
		_textView.setText(EntryActivity.instance.getString(RR.string("web_loading")));
		_textView.setGravity(Gravity.CENTER);

		setBackgroundResource(android.R.drawable.alert_dark_frame);
		// The 5-pixel margins keep the spinner off the frame edges, and the text keeps a 5-pixel
		// right margin as well.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(28, 28);
		layoutParams.setMargins(5, 5, 5, 5);
		addView(_progressBar, layoutParams);
		layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		layoutParams.rightMargin = 5;
		addView(_textView, layoutParams);
	}

	public ProgressBar getProgressBar() {
		return _progressBar;
	}

	public TextView getTextView() {
		return _textView;
	}

}
