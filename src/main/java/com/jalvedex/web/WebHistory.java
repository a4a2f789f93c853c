package com.jalvedex.web;

import android.view.View;

import com.jalvedex.utils.Holder;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.WebUtils;

import java.net.URL;

import org.json.JSONObject;

/**
 * One history entry of a WebViewController, with its URL and title and, while it is shown, the web
 * view bound to it.
 */
public class WebHistory {
	private URL url;
	private String title;
	private PPYWebView webView;
	private JSONObject titleCtx;

	public WebHistory(URL url, String title) {
		this.url = url;
		this.title = title;
	}

	public JSONObject getTitleCtx() {
		return titleCtx;
	}

	public void setTitleCtx(JSONObject titleCtx) {
		this.titleCtx = titleCtx;
		// The title is replaced only when the context has a "title" value.
		title = LangUtils.nonNullString(WebUtils.getJsonString(titleCtx, "title"), title);
	}

	public URL getURL() {
		return url;
	}

	public void setURL(URL url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public PPYWebView getWebView() {
		return webView;
	}

	/**
	 * A view can only be attached when none is bound; passing null gives the bound view back to
	 * the WebViewManager.
	 */
	public void setWebView(PPYWebView view) {
		// Attaching over a bound view only logs an error and keeps the old one, so callers must
		// free it first.
		if (webView != null) {
			if (view != null) {
				LogUtils.e("webView is not null!");
			} else {
				// The page is told it disappears while it is still bound to this history, before
				// the view goes back to the pool.
				webView.noWarnCallJS("webdisappeared", "webdisappeared()");
				webView.setWebHistory(null);
				WebViewManager.getInstance().freeWebView(webView);
				webView = null;
			}
		} else {
			webView = view;
			if (view != null) {
				view.setWebHistory(this);
			}
		}
	}

	/**
	 * @return true if the bound web view was reused as it is, false if a page load was started
	 */
	public boolean openWebView(WebViewController controller, URL overrideUrl, boolean reuse) {
		if (controller == null) {
			LogUtils.e("nil controller ?!");
			return false;
		}
		if (overrideUrl == null && url == null) {
			LogUtils.e("both urls are null!!!");
			return false;
		}
		if (webView == null) {
			Holder<Boolean> reused = new Holder<Boolean>(false);
			// Only with reuse does the manager look for a free view that already shows
			// overrideUrl. Without an overrideUrl no free view is kept as it is.
			PPYWebView view = WebViewManager.getInstance().getWebView(controller, reuse ? overrideUrl : null, reused);
			setWebView(view);
			if (reused.value) {
				webView.setVisibility(View.VISIBLE);
				return true;
			} else {
				// A view that loads stays hidden until the page is finished.
				webView.setVisibility(View.INVISIBLE);
				// overrideUrl takes precedence over the stored url, which is left unchanged.
				webView.loadPapayaURL(overrideUrl == null ? url : overrideUrl);
			}
		} else {
			// A view bound to another controller is reconfigured for this one, not replaced.
			if (webView.getWebController() != controller) {
				LogUtils.w("Inconsistent controller of webview !!!");
				controller.configWebView(webView);
			}
			// The bound view is shown as it is only without an override and with a reusable page
			// that was not loaded from a string. In every other case it reloads.
			if (overrideUrl == null && reuse && webView.isReusable() && !webView.isLoadFromString()) {
				webView.setVisibility(View.VISIBLE);
				return true;
			} else {
				webView.setVisibility(View.INVISIBLE);
				webView.loadPapayaURL(overrideUrl == null ? url : overrideUrl);
			}
		}
		return false;
	}

	public void freeWebView() {
		setWebView(null);
	}

	public void hideWebView() {
		if (webView != null) {
			webView.setVisibility(View.INVISIBLE);
			webView.noWarnCallJS("webdisappeared", "webdisappeared()");
		}
	}
}
