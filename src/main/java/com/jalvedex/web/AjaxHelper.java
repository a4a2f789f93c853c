/*
 * Starts GET and POST requests on behalf of a web script's view, tracks each one in requestMap by
 * its id, and reports completion to the page by calling the JavaScript function ppy_onAjaxFinished
 * with the id, a flag and the URL. Start and cancel work is posted with
 * ViewUtils.runInHandlerThread, and requestMap is changed inside those posted runnables. A
 * successful response body is kept in contentMap under the same id until the page takes it with
 * newRemoveContent. A callback is acted on only while its request is still the one mapped to its
 * id, so replaced or cancelled requests report nothing.
 */
package com.jalvedex.web;

import com.jalvedex.utils.Clearable;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.MainThreadCallback;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;

import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

public class AjaxHelper implements UrlRequest.RequestDelegate, Clearable,
		MainThreadCallback {
	/**
	 * Looked up again at every start and callback; when getWebView returns null, nothing is
	 * started or sent to a page.
	 */
	private WebScriptBase script;
	/**
	 * Response text of finished requests keyed by id, kept until newRemoveContent or clear removes
	 * it.
	 */
	private HashMap<String, String> contentMap = new HashMap<String, String>();
	/**
	 * In-flight requests keyed by ajax id or by a post request's getID(); putting a request under
	 * an existing id replaces the old entry.
	 */
	private HashMap<String, UrlRequest> requestMap = new HashMap<String, UrlRequest>();

	public AjaxHelper(WebScriptBase script) {
		this.script = script;
	}

	/**
     * Runs on the default handler thread.
     * 
     * @param db
     *            dbcache db id
     * @param key
     *            dbcache key id, for non-dbcache, give an NULL
     */
	public void startRequest(final String id, final String urlString,
			final boolean shouldCallback, final String db, final int scope,
			final String key, final int life) {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				// A null id becomes the empty string, so it can still be used as a map key and be
				// cancelled like any other id.
				final String ajaxId = id == null ? "" : id;
				// Any earlier request under the same id is cancelled, so only the newest one for
				// an id can report back.
				cancelRequest(ajaxId);
				PPYWebView webView = script.getWebView();
				if (webView != null) {
					String actualUrl = urlString;
					// The cache parameter is added only when both db and key are non-null;
					// otherwise the URL is used unchanged.
					if (db != null && key != null) {
						StringBuilder builder = LangUtils.acquireStringBuilder(urlString.length()).append(urlString);
						// For example, "a/b?x=1" becomes "a/b?x=1&__db_cache=..." and "a/b"
						// becomes "a/b?__db_cache=...".
						if (urlString.contains("?")) {
							builder.append('&');
						} else {
							builder.append('?');
						}
						builder.append("__db_cache=");
						try {
							String json = new JSONObject().put("name", db)
									.put("scope", scope).put("key", key)
									.put("life", life).toString();
							builder.append(WebUtils.encodeUriComponent(json));
						} catch (Exception e) {
							LogUtils.e(e, "Failed to compose db cache json");
						}
						actualUrl = LangUtils.releaseStringBuilder(builder);
					}
					// A relative URL is resolved against the web view's getPapayaURL(); on a null
					// result the request is only logged, so the page never gets a callback for
					// this id.
					URL ajaxURI = WebUtils.createURL(actualUrl,
							webView.getPapayaURL());
                    if (ajaxURI != null) {
                        AjaxRequest r = new AjaxRequest();
                        r.setUrl(ajaxURI);
                        r.setConnectionType(1);
                        r.setDelegate(AjaxHelper.this);
                        r.setCacheable(false);
                        r.id = ajaxId;
                        r.shouldCallback = shouldCallback;
                        // Keeps the URL without the cache parameter; this is the URL reported back
                        // to the page.
                        r.originalUrl = urlString;
                        r.setRequireSid(webView.isRequireSid());
                        // The request is registered before start, so its callbacks find it in the
                        // map and pass the identity check.
                        requestMap.put(ajaxId, r);
                        r.start(false);
                    } else {
                        LogUtils.e("Ajax URL is null, %s, %s", ajaxId, urlString);
                    }
				}
			}
		});
	}

	/**
	 * Builds a PriaPostRequest from cfg and starts it under its own getID(); unlike startRequest,
	 * there is no shouldCallback flag, so the page is called back whenever a web view exists.
	 * Nothing happens if there is no web view.
	 */
	public void startPost(final JSONObject cfg) {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				PPYWebView webView = script.getWebView();
				if (webView == null) {
					return;
				}
				PriaPostRequest r = new PriaPostRequest(cfg);
				if (LogUtils.D) {
					LogUtils.d("url: " + r.url);
				}
				r.setRequireSid(webView.isRequireSid());
				r.setDelegate(AjaxHelper.this);
				requestMap.put(r.getID(), r);
				r.start(false);
			}
		});
	}

	/**
	 * Removing the request from the map first means any callback it still delivers fails the
	 * identity check and is ignored; an unknown id does nothing.
	 */
	public void cancelRequest(final String ajaxId) {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				UrlRequest r = requestMap.remove(ajaxId);
				if (r != null) {
					r.cancel();
				}
			}
		});
	}

	/**
	 * Cancels every tracked request and drops both maps, including response text the page has not
	 * yet fetched.
	 */
	private void clearOMT() {
		for (UrlRequest r : requestMap.values()) {
			r.cancel();
		}
		requestMap.clear();
		contentMap.clear();
	}

	public void clear() {
		// On the main thread the maps are cleared at once; on any other thread the work is posted
		// to the handler thread.
		if (ViewUtils.isMainThread()) {
			clearOMT();
		} else {
			ViewUtils.runInHandlerThread(new Runnable() {
				public void run() {
					clearOMT();
				}
			});
		}
	}

	/**
	 * Returns the stored text and removes it, so a second call for the same id returns null; it is
	 * also null if the request failed, had shouldCallback off, or has not finished.
	 */
	public String newRemoveContent(String ajaxId) {
		return contentMap.remove(ajaxId);
	}

	/**
	 * Reports failure with flag 0 and stores no content; UrlRequest types other than the two
	 * handled here are ignored.
	 */
	public synchronized void requestFailed(UrlRequest request, int statusCode) {
		if (request instanceof AjaxRequest) {
			AjaxRequest ar = (AjaxRequest) request;
			// Compared by reference, so a request that was replaced by a newer one with the same
			// id, or cancelled, is dropped silently.
			if (ar == requestMap.get(ar.id)) {
				requestMap.remove(ar.id);
				if (ar.shouldCallback && script.getWebView() != null) {
					script.getWebView().callJSFunc("ppy_onAjaxFinished('%s', %d, '%s')",
					        ar.id, 0, WebUtils.escapeJS(ar.originalUrl));
				}
			}
		}else if (request instanceof PriaPostRequest) {
			PriaPostRequest pr = (PriaPostRequest) request;
			if (pr == requestMap.get(pr.getID())) {
				requestMap.remove(pr.getID());
				if (script.getWebView() != null) {
					script.getWebView().callJSFunc("ppy_onAjaxFinished('%s', %d, '%s')",
					        pr.getID(), 0, WebUtils.escapeJS(pr.cfg.optString("url")));
				}
			}
		}
	}

	/**
	 * Follows the same checks as requestFailed, but stores the body as UTF-8 text before calling
	 * the page with flag 1, so the page can fetch it with newRemoveContent from inside
	 * ppy_onAjaxFinished.
	 */
	public void requestFinished(UrlRequest request) {
		if (request instanceof AjaxRequest) {
			AjaxRequest ar = (AjaxRequest) request;
			if (ar == requestMap.get(ar.id)) {
				requestMap.remove(ar.id);
				if (ar.shouldCallback && script.getWebView() != null) {
					// Content is stored only when the page will be told; with shouldCallback
					// false, the body is discarded.
					contentMap.put(ar.id, LangUtils.utf8String(request.getData(), ""));
					script.getWebView().callJSFunc("ppy_onAjaxFinished('%s', %d, '%s')",
					        ar.id, 1, WebUtils.escapeJS(ar.originalUrl));
				}
			}
		}else if (request instanceof PriaPostRequest) {
			PriaPostRequest pr = (PriaPostRequest) request;
			if (pr == requestMap.get(pr.getID())) {
				requestMap.remove(pr.getID());
				if(script.getWebView() != null){
                    contentMap.put(pr.getID(), LangUtils.utf8String(request.getData(), ""));
                    script.getWebView().callJSFunc("ppy_onAjaxFinished('%s', %d, '%s')",
                            pr.getID(), 1, WebUtils.escapeJS(pr.cfg.optString("url")));
                }
			}
		}
	}
}
