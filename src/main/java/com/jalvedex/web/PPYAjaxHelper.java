/*
 * Tracks AJAX requests made by a web script, keyed by ajax id, and keeps each finished response
 * body until the script reads it. startRequest builds the request, adding a __db_cache query
 * parameter when db and key are both given, records it in _requestMap and queues it in the shared
 * web cache. The cache then calls connectionFinished or connectionFailed, which find the request
 * by identity, store the body on success, optionally call ppy_onAjaxFinished in the web view and
 * drop the map entry. The script fetches the body once through newRemoveContent. Map changes are
 * posted through ViewUtils.runInHandlerThread, and clear runs directly when ViewUtils.isMainThread
 * is true.
 */
package com.jalvedex.web;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.utils.Clearable;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class PPYAjaxHelper implements PapayaUrlConnection.Delegate, Clearable {
	private PPYWebScript _script;
	/**
	 * Response bodies by ajax id, kept until newRemoveContent or clear removes them.
	 */
	private HashMap<String, String> _contentMap = new HashMap<String, String>();
	/**
	 * In-flight requests by ajax id; there is at most one per id because startRequest cancels the
	 * old one first.
	 */
	private HashMap<String, PPYAjaxRequest> _requestMap = new HashMap<String, PPYAjaxRequest>();

	public PPYAjaxHelper(PPYWebScript script) {
		_script = script;
	}

	public void startRequest(final String id, final String urlString, final boolean shouldCallback, final String db,
			final int scope, final String key, final int life) {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				// A null id becomes the empty string so it can still be a map key; cancelling
				// first means a repeated id replaces the earlier request, whose late callback no
				// longer reaches this helper.
				String ajaxId = id == null ? "" : id;
				cancelRequest(ajaxId);
				String actualUrl = urlString;
				// For example "a.php" becomes "a.php?__db_cache=" plus the encoded JSON, while
				// "a.php?x=1" gets "&__db_cache=" instead.
				if (db != null && key != null) {
					StringBuilder b = new StringBuilder(urlString);
					if (urlString.contains("?"))
						b.append('&');
					else
						b.append('?');
					b.append("__db_cache=");
					// If building the JSON throws, the URL still ends in "__db_cache=" with no
					// value.
					try {
						String json = new JSONObject().put("name", db).put("scope", scope).put("key", key).put("life",
								life).toString();
						b.append(WebUtils.encodeUriComponent(json));
					} catch (Exception e) {
						e.printStackTrace();
					}
					actualUrl = b.toString();
				}
				// A relative URL is resolved against the web view's current papaya URI; a null
				// result is only logged, and the script gets no callback.
				URI ajaxURI = WebUtils.createURI(actualUrl, _script.getWebView().getPapayaURI());
				if (ajaxURI != null) {
					PPYAjaxRequest r = new PPYAjaxRequest();
					r.setUri(ajaxURI);
					r.setConnectionType(1);
					r.setDelegate(PPYAjaxHelper.this);
					r.setCacheable(false);
					r.setAjaxId(ajaxId);
					r.setShouldCallback(shouldCallback);
					// The URL as the script gave it, without the cache parameter, is what the JS
					// callback reports back.
					r.setOriginalUrlString(urlString);
					r.setRequireSid(_script.getWebView().isRequireSid());
					_requestMap.put(ajaxId, r);
					EntryActivity.instance.getWebCache().appendRequest(r);
				} else {
					LogUtils.e("Ajax URI is null, %s, %s", ajaxId, urlString);
				}
			}
		});
	}

	/**
	 * The delegate is cleared before removal so a callback already under way does not reach this
	 * helper; an unknown id does nothing.
	 */
	public void cancelRequest(final String ajaxId) {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				PPYAjaxRequest r = _requestMap.remove(ajaxId);
				if (r != null) {
					r.setDelegate(null);
					EntryActivity.instance.getWebCache().removeRequest(r);
				}
			}
		});
	}

	/**
	 * Runs on the main thread; detaches and removes every pending request and discards any content
	 * not yet read.
	 */
	private void clearOMT() {
		for (PPYAjaxRequest r : _requestMap.values()) {
			r.setDelegate(null);
			EntryActivity.instance.getWebCache().removeRequest(r);
		}
		_requestMap.clear();
		_contentMap.clear();
	}

	public void clear() {
		if (ViewUtils.isMainThread())
			clearOMT();
		else
			ViewUtils.runInHandlerThread(new Runnable() {
				public void run() {
					clearOMT();
				}
			});
	}

	/**
	 * Returns a body once and then forgets it; null if the request has not finished, failed, or
	 * was already read.
	 */
	public String newRemoveContent(String ajaxId) {
		return _contentMap.remove(ajaxId);
	}

	/**
	 * Matches the request by reference with a linear scan and reports status 0 to
	 * ppy_onAjaxFinished; no content is stored, so newRemoveContent returns null for this id.
	 */
	public synchronized void connectionFailed(final PapayaUrlConnection connection, final int statusCode) {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				String ajaxId = null;
				Set<Map.Entry<String, PPYAjaxRequest>> entries = _requestMap.entrySet();
				for (Map.Entry<String, PPYAjaxRequest> entry : entries) {
					PPYAjaxRequest r = entry.getValue();
					if (r != connection.getRequest()) {
						continue;
					}
					ajaxId = entry.getKey();
					if (r.isShouldCallback() && _script.getWebView() != null) {
						final String id = ajaxId;
						final PPYWebView webview = _script.getWebView();
						if (webview != null)
							webview.callJSFunc("ppy_onAjaxFinished('%s', %d, '%s')", id, 0, WebUtils.escapeJS(r
									.getOriginalUrlString()));
					}
					break;
				}
				// Removal happens after the loop because removing from a HashMap while iterating
				// its entry set would throw ConcurrentModificationException.
				if (ajaxId != null)
					_requestMap.remove(ajaxId);
			}
		});
	}

	public void connectionFinished(final PapayaUrlConnection connection) {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				String ajaxId = null;
				Set<Map.Entry<String, PPYAjaxRequest>> entries = _requestMap.entrySet();
				for (Map.Entry<String, PPYAjaxRequest> entry : entries) {
					PPYAjaxRequest r = entry.getValue();
					if (r != connection.getRequest()) {
						continue;
					}
					ajaxId = entry.getKey();
					// The body is stored before the JS callback so the script can read it as soon
					// as it is told status 1.
					_contentMap.put(ajaxId, LangUtils.utf8String(connection.getData(), ""));
					if (r.isShouldCallback() && _script.getWebView() != null) {
						final String id = ajaxId;
						final PPYWebView webview = _script.getWebView();
						if (webview != null)
							webview.callJSFunc("ppy_onAjaxFinished('%s', %d, '%s')", id, 1, WebUtils.escapeJS(r
									.getOriginalUrlString()));
					}
					break;
				}
				if (ajaxId != null)
					_requestMap.remove(ajaxId);
			}
		});
	}

}
