/*
 * Forwards each call it receives to the handler and parent view given at construction: the five
 * action methods pass straight to the WebHandler, and the two getters return the parent's price
 * point strings unchanged.
 */
package com.telnerix.android.engine.web.browser;

import com.telnerix.android.engine.web.ZongWebView;

public class ZgJavaScriptInterface {

    private static final String LOG_TAG = ZgJavaScriptInterface.class.getSimpleName();

    private ZongWebView.WebHandler webHandler;

    private ZongWebView parentActivity;

    public ZgJavaScriptInterface(ZongWebView parentActivity, ZongWebView.WebHandler webHandler) {

        this.parentActivity = parentActivity;

        this.webHandler = webHandler;
    }

    public void loadPayView() {

        webHandler.loadPayView();
    }

    public void loadCompletedView() {

        webHandler.loadCompletedView();
    }

    /**
     * Both arguments are passed on as received, with no check here on the selection index or the
     * phone number.
     */
    public void buy(int pricePointsSel, String phoneNo) {

        webHandler.buy(pricePointsSel, phoneNo);
    }

    public void finish() {

        webHandler.finish();

    }

    public void error() {

        webHandler.error();
    }

    // Getters

    public String getPricePointsDescArray() {

        return this.parentActivity.getPricepointsDescArray();
    }

    public String getPricePointsValueArray() {

        return this.parentActivity.getPricepointsValueArray();
    }

}
