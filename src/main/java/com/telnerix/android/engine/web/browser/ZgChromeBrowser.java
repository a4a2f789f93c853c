package com.telnerix.android.engine.web.browser;

import android.app.Activity;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class ZgChromeBrowser extends WebChromeClient {

    private static final String LOG_TAG = ZgChromeBrowser.class.getSimpleName();

    private Activity activity;

    public ZgChromeBrowser(Activity activity) {
        this.activity = activity;
    }

    public void onProgressChanged(WebView view, int progress) {

        // WebView reports progress as 0 to 100, while the activity progress bar runs 0 to 10000;
        // 100 * 1000 overshoots that range.
        activity.setProgress(progress * 1000);
    }

    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        Log.d(">> Android JavaScript Alert", message);
        // Returning true without confirming or cancelling the result leaves the page's alert call
        // waiting.
        return true;
    }

}
