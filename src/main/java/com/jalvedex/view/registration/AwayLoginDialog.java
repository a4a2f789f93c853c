/*
 * Login form for an existing Papaya account, with username and password boxes, a login button and
 * a forgot-password link. A login click runs validate. When the inherited check passes, a
 * UrlOtherRequest is started with the credentials and a progress indicator is shown. The request's
 * outcome goes to the delegate set through setPapayaDelegate, which must be set before a login is
 * tried. Focus counters on both boxes are passed to setInputViewState each time a box gains focus.
 */
package com.jalvedex.view.registration;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.analytics.GATrackWrapperBase;
import com.jalvedex.base.RR;
import com.jalvedex.social.internal.web.UrlOtherRequest;
import com.jalvedex.view.DynamicTextView;
import com.jalvedex.web.UrlRequest;

public class AwayLoginDialog extends InputDialog {

	private UrlRequest.RequestDelegate _papayaDelegate;
	private EditText _pwView;

	/**
	 * The request reports to _papayaDelegate, so with no delegate set its result has no handler.
	 * The progress shown here is hidden by that delegate.
	 */
	private void loginWithPapaya(String userName, String passWord) {
		UrlOtherRequest request = new UrlOtherRequest(userName, passWord);
		request.setDelegate(_papayaDelegate);
		request.start(true);
		showProgress();
	}

	/**
	 * Always returns 1. A login request is sent only when the inherited validation returns 1, so
	 * invalid input never reaches the network.
	 */
	@Override
	protected int validate(String userName, String passWord) {
		if (super.validate(userName, passWord) == 1) {
			loginWithPapaya(userName, passWord);
		}
		return 1;
	}

	@Override
	protected void setupViews() {
		DynamicTextView titleView = (DynamicTextView) f("dialog_title");
		titleView.setText(Papaya.getString("awaylogin_title"));
		_userNameView = (AutoCompleteTextView) f("unBox");
		_pwView = (EditText) f("pwBox");
		_validText = (TextView) f("validationView");
		_validText.setTextColor(Color.RED);
		_validText.setTextSize(10);
		_userNameView.addTextChangedListener(_textWatcher);
		// The counter goes up only when the box gains focus, not when it loses focus, so it counts
		// how many times focus has entered the box.
		_userNameView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					_userFocusedTime++;
					setInputViewState(_userFocusedTime, v);
				}
			}
		});
		_pwView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					_pwdFocusedTime++;
					setInputViewState(_pwdFocusedTime, v);
				}
			}
		});
		// The click reads both boxes at that moment and passes them to validate, which decides
		// whether to send a request.
		Button loginButton = ((Button) f("loginButton"));
		loginButton.setText(Papaya.getString("login"));
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String userName = _userNameView.getText().toString();
				String password = _pwView.getText().toString();
				validate(userName, password);
			}
		});
		Button forgetButton = ((Button) f("forgetButton"));
		forgetButton.setText(Papaya.getString("forget"));
		forgetButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Records the forgot-password click as an analytics event, then opens the
				// forgot-password link in the current context.
				GATrackWrapperBase.trackEvent("Client_SDK_registration_dialog", "forgetpwd_click", "", 6544);
				PPYActivityManager.openPRIALink(getContext(), "static_forgotpwd");
			}
		});
		loginButton.setVisibility(View.VISIBLE);
		forgetButton.setVisibility(View.VISIBLE);
		setBoxState(_userNameView, 0);
		setBoxState(_pwView, 1);

		// The help button is made focusable and takes focus, so neither input box has focus when
		// the dialog opens and neither focus counter goes up at that point.
		Button helpButton = ((Button) f("helpButton"));
		helpButton.setFocusable(true);
		helpButton.setFocusableInTouchMode(true);
		helpButton.requestFocus();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Unlike AwayDialog, this calls super.onCreate before it sets its own layout and views.
		super.onCreate(savedInstanceState);
		setContentView(RR.layoutID("awylg_dialog"));
		setupViews();
	}

	public void setPapayaDelegate(UrlRequest.RequestDelegate delegate) {
		_papayaDelegate = delegate;
	}

	public AwayLoginDialog(Context context) {
		super(context);
		// The inherited default username is set here in the constructor, so it is in place before
		// onCreate runs.
		DEFAULT_USERNAME = Papaya.getString("default_login_account");
	}

}
