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
        // scaling by 100 maps one range onto the other.
        activity.setProgress(progress * 100);
    }

    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        Log.d(">> Android JavaScript Alert", message);
        // The result is confirmed so the page's alert call does not stay waiting.
        result.confirm();
        return true;
    }

}
