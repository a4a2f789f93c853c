/*
 * An overlay dialog whose body is the inflated progressview layout; setMessage writes to that
 * layout's message view.
 */
package com.jalvedex.view;

import android.content.Context;
import android.view.View;

import com.jalvedex.base.RR;

import edu.umd.cs.findbugs.annotations.CheckForNull;

public class OverlayProgressDialog extends OverlayCustomDialog {

	private DynamicTextView messageView;

	public OverlayProgressDialog(@CheckForNull Context context) {
		super(context);
		View progressView = getLayoutInflater().inflate(
				RR.layoutID("progressview"), null);
		setView(progressView);
		// The layout must contain a DynamicTextView with id message, or this cast or a later
		// setMessage fails.
		messageView = (DynamicTextView) progressView.findViewById(RR
				.id("message"));
	}

	@Override
	public void setMessage(CharSequence message) {
		messageView.setText(message);
	}
	
	public DynamicTextView getMessageView(){
		return messageView;
	}

	
}
