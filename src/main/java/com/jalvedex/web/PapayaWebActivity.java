package com.jalvedex.web;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.RR;
import com.jalvedex.base.TitleActivity;
import com.jalvedex.utils.CountryCodeActivity;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * A tab of EntryActivity that shows server web pages through a PPYWebViewController laid out on
 * the RelativeLayout "webbase". Each subclass registers itself in web_activities while it lives,
 * so its static instance() can find it.
 */
public class PapayaWebActivity extends TitleActivity {
	public static final Map<Class<?>, PapayaWebActivity> web_activities = new HashMap<Class<?>, PapayaWebActivity>();

	protected PPYWebViewController _webViewController;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Entries are keyed by class, so a second instance of the same class replaces the first
		// one's entry.
		web_activities.put(getClass(), this);
		_webViewController = prepareWebViewController();
		_webViewController.setActivityContext(this);
		_webViewController.openInitUrlIfPossible();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (_webViewController != null) {
			// The context is set again on each resume, so the controller works with the visible
			// activity.
			_webViewController.setActivityContext(this);
		}
	}

	@Override
	public void onDestroy() {
		// A newer instance of the same class may have replaced this entry; only this activity's
		// own entry is removed.
		if (web_activities.get(getClass()) == this) {
			web_activities.remove(getClass());
		}
		if (_webViewController != null) {
			_webViewController.close();
			// Clearing the context leaves the controller holding no reference to the destroyed
			// activity.
			_webViewController.setActivityContext(null);
		}
		super.onDestroy();
	}

	protected PPYWebViewController prepareWebViewController() {
		return new PPYWebViewController((RelativeLayout) findViewById(RR.id("webbase")), getInitUrl());
	}

	public PPYWebViewController getWebViewController() {
		return _webViewController;
	}

	@Override
	protected int myLayout() {
		return RR.layout("webbase");
	}

	/** The page the tab opens first, relative to the web server. */
	protected String getInitUrl() {
		return null;
	}

	/** The name of the tab as pages know it (switchtab, tabName()); empty for a tab without one. */
	public String getTabName() {
		return "";
	}

	public String getWebServerPrefix() {
		return PapayaConfig.DEFAULT_WEB_HOST;
	}

	public void openUrl(String url) {
		_webViewController.openUrl(url);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is offered to the web pages first; the activity handles it only when the controller
		// does not use it.
		if (keyCode == KeyEvent.KEYCODE_BACK && _webViewController != null && _webViewController.onBackClicked()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (_webViewController != null) {
			_webViewController.onOrientationChanged(newConfig.orientation);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Canceled results and results without data are ignored.
		if (resultCode != Activity.RESULT_OK || data == null || _webViewController == null) {
			return;
		}
		PPYWebView view = _webViewController.webView();
		String country = data.getStringExtra(CountryCodeActivity.EXTRA_COUNTRY);
		String ccode = data.getStringExtra(CountryCodeActivity.EXTRA_CCODE);
		if (requestCode == 6) {
			// the page named the function that takes the picked country
			String action = data.getStringExtra(CountryCodeActivity.EXTRA_ACTION);
			if (view != null && !LangUtils.isEmpty(action)) {
				// Both values are escaped for the single-quoted JS strings.
				view.callJSFunc("%s('%s', '%s')", action, WebUtils.escapeJS(country), WebUtils.escapeJS(ccode));
			}
		} else if (requestCode == 7) {
			// the country of the submit-score view
			if (view != null) {
				view.getPapayaScript().setSubmitScoreCountryInfo(country, ccode);
			}
		}
	}

	/** The server stored a photo this tab uploaded: the page is loaded again to show it. */
	public void onImageUploaded(int uploadId, int projectType) {
		LogUtils.d("image uploaded %d, project type %d", uploadId, projectType);
		PPYWebView view = _webViewController != null ? _webViewController.webView() : null;
		if (view != null && view.getPapayaURI() != null) {
			_webViewController.shouldOverrideUrlLoading(view, "papaya://sliderefresh?" + view.getPapayaURI());
		}
	}

	public void onImageUploadFailed(int uploadId) {
		LogUtils.w("image upload failed %d", uploadId);
		ViewUtils.showToast(getString(RR.string("fail_to_upload_photo")), Toast.LENGTH_SHORT);
	}

	/** Upload ids of the form "hashCode-id" name the activity that started the upload. */
	public static void fireImageUploaded(int activityHashCode, int uploadId, int projectType) {
		// Only activities still in web_activities can be found, so a result for a destroyed
		// activity is dropped.
		PapayaWebActivity activity = findByHashCode(activityHashCode);
		if (activity != null) {
			activity.onImageUploaded(uploadId, projectType);
		}
	}

	public static void fireImageUploadFailed(int activityHashCode, int uploadId) {
		PapayaWebActivity activity = findByHashCode(activityHashCode);
		if (activity != null) {
			activity.onImageUploadFailed(uploadId);
		}
	}

	private static PapayaWebActivity findByHashCode(int hashCode) {
		for (PapayaWebActivity activity : web_activities.values()) {
			// hashCode values are not unique; the first match found in the map is taken.
			if (activity.hashCode() == hashCode) {
				return activity;
			}
		}
		LogUtils.w("no web activity with hash code %d", hashCode);
		return null;
	}
}
