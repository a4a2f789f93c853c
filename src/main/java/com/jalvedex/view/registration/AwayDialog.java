/*
 * Dialog that offers two ways to use an existing account: a Papaya account button and a Facebook
 * button, each with a small gray hint. Clicks go to listeners that the caller sets. These must be
 * set before the dialog is shown, because setupViews reads them during onCreate. The Facebook
 * controls are made visible only when the social config's region is GLOBAL. Otherwise they keep
 * whatever visibility the layout gives them.
 */
package com.jalvedex.view.registration;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.social.PPYSNSRegion;
import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.view.DynamicTextView;

public class AwayDialog extends InputDialog {

	protected ProgressDialog _progress;
	private View.OnClickListener _papayaListener;
	private View.OnClickListener _facebookListener;

	/**
	 * Looks up views by id string through f and sets their texts. It attaches the listener fields
	 * as they are at this moment, so a listener set after onCreate is never used.
	 */
	@Override
	protected void setupViews() {
		DynamicTextView titleView = (DynamicTextView) f("dialog_title");
		titleView.setText(Papaya.getString("away_title"));
		TextView faceBookHint = (TextView) f("facebookHint");
		faceBookHint.setText(Papaya.getString("away_facebook"));
		faceBookHint.setTextSize(10);
		faceBookHint.setTextColor(Color.DKGRAY);
		ImageButton faceBookButton = ((ImageButton) f("faceBookButton"));
		faceBookButton.setOnClickListener(_facebookListener);
		TextView papayaHint = (TextView) f("papayaHint");
		papayaHint.setText(Papaya.getString("away_papaya"));
		papayaHint.setTextSize(10);
		papayaHint.setTextColor(Color.DKGRAY);
		ImageButton papayaButton = ((ImageButton) f("papayaButton"));
		papayaButton.setOnClickListener(_papayaListener);
		// Only the GLOBAL region turns the Facebook button and hint on.
		if (SocialInternalBase.getInstance().getSocialConfig().getSNSRegion() == PPYSNSRegion.GLOBAL) {
			faceBookButton.setVisibility(View.VISIBLE);
			faceBookHint.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(RR.layoutID("awy_dialog"));
		setupViews();
	}

	public void setPapayaListener(View.OnClickListener listener) {
		_papayaListener = listener;
	}

	public void setFacebokListener(View.OnClickListener listener) {
		_facebookListener = listener;
	}

	public AwayDialog(Context context) {
		super(context);
	}

	/**
	 * Lets outside code, such as the Facebook login delegate, show a progress indicator on this
	 * dialog while a login runs.
	 */
	public void showLoading() {
		showProgress();
	}

}
