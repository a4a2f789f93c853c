/*
 * Pools PPYWebView instances, keeping views handed out in _workViews and returned views in
 * _freeViews, and hands back a free view whose loaded URI matches the request. One shared instance
 * exists, and getWebView asserts the main thread. A running count of back-to-back requests from
 * the same controller decides when PPYWebViewController.freeWebViews is asked to return a view
 * before the pool passes MAX_WEBVIEW. freeWebView returns a view to the pool, freeWebViews
 * destroys every pooled view, and clear does that and forgets working views.
 */
package com.jalvedex.web;

import android.view.View;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.utils.Clearable;
import com.jalvedex.utils.Holder;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;

public class PapayaWebViewManager implements Clearable {
	public static final int MAX_WEBVIEW = 8; // maximum webviews count
	private static PapayaWebViewManager ourInstance = new PapayaWebViewManager();

	public static PapayaWebViewManager getInstance() {
		return ourInstance;
	}

	private PapayaWebViewManager() {
		_freeViews = new ArrayList<PPYWebView>(MAX_WEBVIEW);
		_workViews = new ArrayList<PPYWebView>(MAX_WEBVIEW);
	}

	private ArrayList<PPYWebView> _freeViews;
	private ArrayList<PPYWebView> _workViews;
	/**
	 * Held weakly so the manager does not keep a controller alive.
	 */
	private WeakReference<PPYWebViewController> _lastControllerRef;
	// we need tell controller we need n webview
	private int _lastRequestCount = 0;

	/**
	 * Returns the first free view that is reusable, not loaded from a string, and whose URI string
	 * equals the request's; -1 for a null URI or no match.
	 */
	protected int findReuseWebViewIndex(URI papayaURI) {
		int ret = -1;
		if (papayaURI != null) {
			String uri = papayaURI.toString();
			for (int i = 0; i < _freeViews.size(); i++) {
				PPYWebView ppyView = _freeViews.get(i);
				if (ppyView.isReusable() && !ppyView.isLoadFromString()
						&& ppyView.getPapayaURI() != null
						&& uri.equals(ppyView.getPapayaURI().toString())) {
					ret = i;
					break;
				}
			}
		}
		return ret;
	}

	public PPYWebView getWebView(PPYWebViewController controller) {
		return getWebView(controller, null, null);
	}

	public PPYWebView getWebView(PPYWebViewController controller,
			URI papayaURI, Holder<Boolean> retReuse) {
		ViewUtils.assertMainThread();
		if (retReuse != null) {
			retReuse.value = false;
		}
		// Example: three calls in a row from controller A give counts 1, 2, 3; a call from B then
		// resets it to 1.
		if (_lastControllerRef == null || _lastControllerRef.get() != controller) {
			_lastControllerRef = new WeakReference<PPYWebViewController>(
					controller);
			_lastRequestCount = 1;
		} else {
			_lastRequestCount++;
		}
		if (_workViews.size() > MAX_WEBVIEW) {
			PPYWebViewController.freeWebViews(1, controller, true);
		}
		int reuseIndex = findReuseWebViewIndex(papayaURI);
		if (reuseIndex != -1) {
			// A URI match takes no new view, so it does not count toward the request count.
			_lastRequestCount--;
		} else {
			// Example: 2 free and 6 working views with a count of 3 give 2 < 3 and 8 >= 8, so the
			// controller is asked to free one view.
			if (_freeViews.size() < _lastRequestCount
					&& _freeViews.size() + _workViews.size() >= MAX_WEBVIEW) {
				PPYWebViewController.freeWebViews(1, controller, false);
			}
		}
		PPYWebView ret = null;
		if (!_freeViews.isEmpty()) {
			if (reuseIndex != -1) {
				ret = _freeViews.remove(reuseIndex);
				if (retReuse != null) {
					retReuse.value = true;
				}
			}
			if (ret == null) {
				// A free view that does not match is recycled only at or above MAX_WEBVIEW; below
				// it a new view is made, leaving free views for later URI matches.
				if (_freeViews.size() + _workViews.size() >= MAX_WEBVIEW) {
					ret = _freeViews.remove(0);
				}
			}
		}
		if (ret == null) {
			ret = new PPYWebView(EntryActivity.instance);
		}
		// Every returned view, new, matched or recycled, joins _workViews and is configured by the
		// caller's controller.
		_workViews.add(ret);
		controller.configWebView(ret);
		return ret;
	}

	public void freeWebView(PPYWebView v) {
		if (v != null) {
			// Controller and delegate are dropped so a pooled view holds no reference to its last
			// owner.
			v.setVisibility(View.INVISIBLE);
			v.setController(null);
			v.setDelegate(null);
			_freeViews.add(v);
			_workViews.remove(v);
		}
	}

	public void freeWebViews() {
		for (int i = 0; i < _freeViews.size(); i++) {
			PPYWebView ppyView = _freeViews.get(i);
			// Each pooled view is detached from its parent, sent the webdestroyed() script, then
			// closed; the list is emptied only after the loop.
			ViewUtils.removeFromSuperView(ppyView);
			// invoke delete callback
			ppyView.noWarnCallJS("webdestroyed", "webdestroyed();");
			ppyView.close();
		}
		_freeViews.clear();
	}

	@Override
	public void clear() {
		LogUtils.d("Webview manager cleared");
		freeWebViews();
		// Working views are only forgotten here, not closed.
		_workViews.clear();
	}
}
