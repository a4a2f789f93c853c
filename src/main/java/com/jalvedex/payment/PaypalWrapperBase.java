/*
 * Default payment hooks, all no-ops or null returns, behind a lazily created singleton.
 * getInstance first looks for com.jalvedex.payment.PaypalWrapper by name and, if that class
 * exists, instantiates it reflectively so its overrides take effect. Otherwise this base class is
 * used, so callers can invoke every hook without checking whether payment support is present.
 */
package com.jalvedex.payment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.web.PPYWebView;

import edu.umd.cs.findbugs.annotations.CheckForNull;

public class PaypalWrapperBase {

    /**
     * Created on the first getInstance call and then reused.
     */
    private static PaypalWrapperBase instance = null;

    public static PaypalWrapperBase getInstance() {
        if (instance == null) {
            if (LangUtils.existClass("com.jalvedex.payment.PaypalWrapper")) {
                instance = (PaypalWrapperBase) LangUtils.newInstance("com.jalvedex.payment.PaypalWrapper");
                LogUtils.w("exist wrapper instance = %s",instance );
            } else {
                instance = new PaypalWrapperBase();
                LogUtils.w("not exist wrapper instance = %s", instance);
            }
        }
        LogUtils.w("getinstance instance = %s",instance);
        return instance;
    }

    /**
     * Protected: instances come from getInstance or from subclasses.
     */
    protected PaypalWrapperBase() {
    }

    public static void initialize(Context ctx) {
    }

    /**
     * The base returns null, so no button is available without the subclass.
     */
    public Button getPaymentButton(Activity a, int style, int serviceType) {
        return null;
    }

    public void showCheckoutButton(@CheckForNull PPYWebView webView, int style, int x, int y, String json) {
    }

    public void showPayment(Activity a, float amount, String currency) {
    }

    public void hideButton(View webView) {
    }

    /**
     * Returns the dialog that it shows on the activity about the result, or null when it shows none.
     */
    @CheckForNull
    public Dialog onActivityFinished(int resultCode, Intent data, Activity a) {
        return null;
    }
}
