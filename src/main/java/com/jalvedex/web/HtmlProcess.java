/*
 * Runs one page conversion on a worker thread: it rewrites cache references with absolute URLs and
 * passes the result to the delegate. It always reports back to the pool singleton so a worker slot
 * is freed.
 */
package com.jalvedex.web;

import java.net.URL;

public class HtmlProcess implements Runnable {
	String	  page;
	URL	   baseUrl;
	boolean	 requireSid;

	HtmlProcessPool.HtmlProcessDelegate delegate;

	public HtmlProcess(String html, URL url, boolean needSid, HtmlProcessPool.HtmlProcessDelegate cb) {
		this.page = html;
		this.baseUrl = url;
		this.requireSid = needSid;
		this.delegate = cb;
	}

	public void setDelegate(HtmlProcessPool.HtmlProcessDelegate cb) {
		this.delegate = cb;
	}

	public void run() {
		try {
			if (this.page == null){
				return;
			}

			String converted = HtmlPreprocesser.createLocalRefHtml(this.page,
					this.baseUrl, true, this.requireSid);

			// A null delegate means the pool was destroyed, so the result is dropped.
			if (delegate != null) {
				this.delegate.onConverted(converted);
			}
		} catch (Exception e) {
		} finally {
			// Runs in finally, so a null page or an exception still removes this task from the
			// executing list and lets the next queued task start.
			HtmlProcessPool.getInstance().processFinished(this);
		}
	}

}
