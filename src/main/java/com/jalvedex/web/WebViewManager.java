package com.jalvedex.web;

import android.view.View;

import com.jalvedex.utils.Clearable;
import com.jalvedex.utils.Holder;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.WeakHashMap;

/**
 * Keeps the live WebViewControllers and pools their web views: work views are in use by a
 * controller, free views can be handed out again, ideally up to MAX_WEBVIEW in total.
 */
public class WebViewManager implements Clearable {
	/**
	 * A soft limit: getWebView still creates a new view when nothing can be freed.
	 */
	public static final int MAX_WEBVIEW = 8;
	private static final WebViewManager instance = new WebViewManager();

	public static WebViewManager getInstance() {
		return instance;
	}

	private final ArrayList<WebViewController> controllers = new ArrayList<WebViewController>(4);
	private final ArrayList<PPYWebView> freeViews = new ArrayList<PPYWebView>(MAX_WEBVIEW);
	private final ArrayList<PPYWebView> workViews = new ArrayList<PPYWebView>(MAX_WEBVIEW);
	// the controller that used a free view last: a view is reused by another controller only
	// when its page made it globally reusable
	private final WeakHashMap<PPYWebView, WeakReference<WebViewController>> lastControllers =
			new WeakHashMap<PPYWebView, WeakReference<WebViewController>>();
	private WeakReference<WebViewController> lastControllerRef;
	/**
	 * Requests in a row from the same controller, less the ones served by reuse.
	 */
	private int lastRequestCount = 0;

	private WebViewManager() {
	}

	public synchronized void onControllerCreated(WebViewController controller) {
		if (!controllers.contains(controller)) {
			controllers.add(controller);
		}
	}

	public synchronized void onControllerClosed(WebViewController controller) {
		controllers.remove(controller);
	}

	/**
	 * Called once the page database is ready: every controller that waits for it opens its
	 * initial page.
	 */
	public void startAllControllers() {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				ArrayList<WebViewController> list;
				synchronized (WebViewManager.this) {
					// Copied under the lock so that controllers can come and go while the copy is
					// walked.
					list = new ArrayList<WebViewController>(controllers);
				}
				for (WebViewController controller : list) {
					controller.openInitUrlIfPossible();
				}
			}
		});
	}

	/**
	 * Asks the controllers other than the given one to free up to expectedCount of their hidden web
	 * views; with force, the given controller frees its own hidden views too when that is not
	 * enough.
	 */
	private int freeControllerWebViews(int expectedCount, WebViewController requester, boolean force) {
		int count = 0;
		ArrayList<WebViewController> list;
		synchronized (this) {
			// Copied under the lock, and forceFreeWebViews runs outside it.
			list = new ArrayList<WebViewController>(controllers);
		}
		// shuffled so that not always the views of the same controllers are freed
		Collections.shuffle(list);
		for (int i = 0; i < list.size() && count < expectedCount; i++) {
			if (list.get(i) != requester) {
				count += list.get(i).forceFreeWebViews(expectedCount - count, true);
			}
		}
		if (count < expectedCount && force && requester != null) {
			count += requester.forceFreeWebViews(expectedCount - count, true);
		}
		return count;
	}

	private int findReuseWebViewIndex(WebViewController controller, URL url) {
		if (url != null) {
			String urlString = url.toString();
			for (int i = 0; i < freeViews.size(); i++) {
				PPYWebView view = freeViews.get(i);
				WeakReference<WebViewController> lastRef = lastControllers.get(view);
				// A controller that has been collected never counts as the same controller.
				boolean sameController = lastRef != null && lastRef.get() == controller;
				// A view is reused only if its page is reusable, was not loaded from a string, was
				// last used by this controller or is globally reusable, and shows exactly this
				// URL.
				if (view.isReusable() && !view.isLoadFromString() && (sameController || view.isGlobalReusable())
						&& view.getPapayaURL() != null && urlString.equals(view.getPapayaURL().toString())) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Hands out a web view configured for the controller. retReuse is set to true when a free view
	 * that already shows the url is handed out.
	 */
	public PPYWebView getWebView(WebViewController controller, URL url, Holder<Boolean> retReuse) {
		// The view pools are not synchronized, unlike the controller list, so they must only be
		// touched on the main thread.
		ViewUtils.assertMainThread();
		if (retReuse != null) {
			retReuse.value = false;
		}
		// A request from another controller restarts the count at 1.
		if (lastControllerRef == null || lastControllerRef.get() != controller) {
			lastControllerRef = new WeakReference<WebViewController>(controller);
			lastRequestCount = 1;
		} else {
			lastRequestCount++;
		}
		// Once more views are in use than the limit, one hidden view is forced free. It is the
		// requester's own only if no other controller gives one.
		if (workViews.size() > MAX_WEBVIEW) {
			freeControllerWebViews(1, controller, true);
		}
		int reuseIndex = findReuseWebViewIndex(controller, url);
		if (reuseIndex != -1) {
			lastRequestCount--;
		} else if (freeViews.size() < lastRequestCount && freeViews.size() + workViews.size() >= MAX_WEBVIEW) {
			freeControllerWebViews(1, controller, false);
		}
		PPYWebView ret = null;
		if (reuseIndex != -1) {
			ret = freeViews.remove(reuseIndex);
			if (retReuse != null) {
				retReuse.value = true;
			}
		} else if (!freeViews.isEmpty() && freeViews.size() + workViews.size() >= MAX_WEBVIEW) {
			ret = freeViews.remove(0);
		}
		if (ret == null) {
			ret = new PPYWebView(controller.getContext(), controller);
		}
		// The view is in use now, so its record goes; freeWebView writes a new one.
		lastControllers.remove(ret);
		workViews.add(ret);
		controller.configWebView(ret);
		return ret;
	}

	public void freeWebView(PPYWebView view) {
		if (view != null) {
			view.setVisibility(View.INVISIBLE);
			WebViewController controller = view.getWebController();
			if (controller != null) {
				// Kept weakly, so that a later request from the same controller can reuse the view
				// even when its page is not globally reusable.
				lastControllers.put(view, new WeakReference<WebViewController>(controller));
			}
			view.setWebController(null);
			view.setDelegate(null);
			freeViews.add(view);
			workViews.remove(view);
		}
	}

	/**
	 * Closes and drops every free view; views in use are left untouched.
	 */
	public void freeWebViews() {
		for (int i = 0; i < freeViews.size(); i++) {
			PPYWebView view = freeViews.get(i);
			ViewUtils.removeFromSuperView(view);
			view.noWarnCallJS("webdestroyed", "webdestroyed();");
			view.close();
		}
		freeViews.clear();
		lastControllers.clear();
	}

	@Override
	public void clear() {
		LogUtils.d("Webview manager cleared");
		freeWebViews();
		// Views in use are only forgotten here, not closed.
		workViews.clear();
		synchronized (this) {
			controllers.clear();
		}
	}
}
