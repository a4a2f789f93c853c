/*
 * Web view controller for login pages that turns off the session-id requirement and enables reload
 * before the base view setup runs.
 */
package com.jalvedex.login;

import android.widget.RelativeLayout;

import com.jalvedex.utils.LogUtils;
import com.jalvedex.web.PPYWebViewController;

public class LoginWebViewController extends PPYWebViewController {

	public LoginWebViewController(RelativeLayout contentView, String url) {
		super(contentView, url);
		setRequireSid(false);
	}
	
	@Override
	protected void setupViews() {
		setSupportReload(true);
		super.setupViews();
		LogUtils.d("disable requiring sid");
	}
	
}
