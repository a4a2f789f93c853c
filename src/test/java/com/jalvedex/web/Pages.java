package com.jalvedex.web;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalvedex.AndroidHost;
import com.jalvedex.base.RR;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.Supplier;

/** What the web views of the tests show: the html last loaded, the script last run. */
final class Pages {
	private Pages() {
	}

	/** The html that the view shows, or "" before a page is loaded. */
	static String html(WebView v) {
		// A missing view counts as no page, so await can poll before the view exists.
		ShadowWebView.LoadDataWithBaseURL page = v == null ? null : Shadows.shadowOf(v).getLastLoadDataWithBaseURL();
		return page == null ? "" : page.data;
	}

	/** The page url that the view shows, or null. */
	static String url(WebView v) {
		ShadowWebView.LoadDataWithBaseURL page = v == null ? null : Shadows.shadowOf(v).getLastLoadDataWithBaseURL();
		return page == null ? null : page.baseUrl;
	}

	/** The script last run in the view (without "javascript:"). */
	static String script(WebView v) {
		String url = Shadows.shadowOf(v).getLastLoadedUrl();
		// 11 is the length of "javascript:".
		return url != null && url.startsWith("javascript:") ? url.substring(11) : null;
	}

	/**
	 * Waits until the view that view() gives shows a page that contains text, and returns it. The
	 * page's load callbacks, which come after its html, have run by then.
	 */
	static <T extends WebView> T await(Supplier<T> view, String text) throws InterruptedException {
		AndroidHost.await(() -> html(view.get()).contains(text));
		// The html shows before the load callbacks run; the pause lets them be posted and idle
		// runs them.
		Thread.sleep(100);
		AndroidHost.idle();
		// The view is fetched again, since the supplier may give a view other than the one polled.
		return view.get();
	}

	/** The text of the title bar of a TitleActivity. */
	static String title(Activity a) {
		return ((TextView) a.findViewById(RR.id("title_text"))).getText().toString();
	}
}
