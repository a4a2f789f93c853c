package com.jalvedex.login;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.jalvedex.base.RR;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.web.PPYWebViewController;
import com.jalvedex.web.PapayaWebActivity;

/**
 * The login screen that PapayaThread opens when no login is saved or the login fails (extra
 * "error" with the reason). It shows the login page, which needs no session id; the page signs in
 * through PPYWebScript.login_pwd_, which closes this screen and logs in again.
 */
public class PapayaLoginWebActivity extends PapayaWebActivity {
	private static final String EXTRA_ERROR = "error";

	/**
	 * Looks up the screen kept in web_activities under this class; the cast holds only while each
	 * screen is stored under its own class.
	 */
	public static PapayaLoginWebActivity instance() {
		return (PapayaLoginWebActivity) web_activities.get(PapayaLoginWebActivity.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The alert shows only for a non-empty reason, so an open with no "error" extra shows just
		// the page.
		String error = getIntent().getStringExtra(EXTRA_ERROR);
		if (LangUtils.isNotEmpty(error)) {
			new AlertDialog.Builder(this).setMessage(error)
					.setPositiveButton(RR.string("base_ok"), null).show();
		}
	}

	@Override
	protected String title() {
		return getString(RR.string("web_login_top_title"));
	}

	@Override
	protected String getInitUrl() {
		return "static_login";
	}

	@Override
	protected PPYWebViewController prepareWebViewController() {
		// The controller starts on the same page as getInitUrl, inside the layout with the id
		// "webbase".
		return new LoginWebViewController((RelativeLayout) findViewById(RR.id("webbase")), getInitUrl());
	}
}
