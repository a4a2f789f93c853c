/*
 * One entry of web navigation history: a page's URI and title, an optional title context, and the
 * web view currently showing it. openWebView attaches a view from PapayaWebViewManager or reuses
 * the attached one, then either shows it as it is or loads a URI while keeping it hidden.
 * freeWebView tells the page it disappeared, detaches the view and returns it to the manager.
 */
package com.jalvedex.web;

import android.view.View;

import com.jalvedex.utils.Holder;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.WebUtils;

import java.net.URI;

import org.json.JSONObject;

public class PPYWebHistory {
	private URI _uri;
	private String _title;
	private PPYWebView _webView;
	private JSONObject _titleCtx;

	public JSONObject getTitleCtx() {
		return _titleCtx;
	}

	public void setTitleCtx(JSONObject titleCtx) {
		_titleCtx = titleCtx;
		// The title comes from "title" in the context when present; otherwise the old title is
		// kept.
		_title = LangUtils.nonNullString(WebUtils.getJsonString(_titleCtx, "title"), _title);
	}

	public PPYWebHistory(URI requestUri, String title) {
		_uri = requestUri;
		_title = title;
	}

	public URI getUri() {
		return _uri;
	}

	public void setUri(URI uri) {
		_uri = uri;
	}

	public String getTitle() {
		return _title;
	}

	public void setTitle(String title) {
		_title = title;
	}

	public PPYWebView getWebView() {
		return _webView;
	}

	public void setWebView(PPYWebView webView) {
		// A view can be attached only while none is; replacing one is refused with a log, and
		// passing null releases the current view.
		if (_webView != null) {
			if (webView != null)
				LogUtils.e("_webView is not null!");
			else {
				_webView.noWarnCallJS("webdisappeared", "webdisappeared()");
				_webView.setHistory(null);
				PapayaWebViewManager.getInstance().freeWebView(_webView);
				_webView = null;
			}
		} else {
			_webView = webView;
			if (webView != null)
				webView.setHistory(this);
		}
	}

	/**
	 * @return Returns true if the webView instance was reused
	 */
	public boolean openWebView(PPYWebViewController controller, URI overrideURI, boolean shouldReuse) {
		if (controller == null) {
			LogUtils.e("nil controller ?!");
			return false;
		}
		if (overrideURI == null && _uri == null) {
			LogUtils.e("both uris are null!!!");
			return false;
		}
		// A null uri here means falling back to _uri when loading.
		URI uri = WebUtils.rewriteURI(overrideURI);
		if (_webView == null) {
			Holder<Boolean> reuse = new Holder<Boolean>(false);
			PPYWebView view = PapayaWebViewManager.getInstance().getWebView(controller, shouldReuse ? uri : null,
					reuse);
			setWebView(view);
			// A reused view is shown as it is, without reloading.
			if (reuse.value) {
				_webView.setVisibility(View.VISIBLE);
				return true;
			} else {
				// A new view stays invisible while the page loads.
				_webView.setVisibility(View.INVISIBLE);
				_webView.loadPapayaUri(uri == null ? _uri : uri);
			}
		} else {
			if (_webView.getController() != controller) {
				LogUtils.w("Inconsistent controller of webview !!!");
				controller.configWebView(_webView);
			}
			// With no override and reuse requested, the attached view is shown as it is only if it
			// is reusable and was not loaded from a string; otherwise _uri is loaded again.
			if (uri == null && shouldReuse)
				if (_webView.isReusable() && !_webView.isLoadFromString()) {
					_webView.setVisibility(View.VISIBLE);
					return true;
				} else {
					_webView.setVisibility(View.INVISIBLE);
					_webView.loadPapayaUri(_uri);
				}
			else {
				_webView.setVisibility(View.INVISIBLE);
				_webView.loadPapayaUri(uri == null ? _uri : uri);
			}
		}
		return false;
	}

	public void freeWebView() {
		setWebView(null);
	}

	public void hideWebView() {
		if (_webView != null) {
			_webView.setVisibility(View.INVISIBLE);
			// Unlike freeWebView, the view stays attached and can be shown again.
			_webView.noWarnCallJS("webdisappeared", "webdisappeared()");
		}
	}

}
