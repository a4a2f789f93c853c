// Stand-in for the PayPal Mobile Express Checkout library's PayPal object (no registry serves it).
// The payment service is not rebuilt: see PayPalActivity, which always answers failure.
package com.paypal.android.MEP;

import android.app.Activity;
import android.content.Context;

public class PayPal {
    private final String appId;
    private final int server;
    private boolean shippingEnabled = true;

    private PayPal(String appId, int server) {
        this.appId = appId;
        this.server = server;
    }

    public static PayPal initWithAppID(Context context, String appId, int server) {
        return new PayPal(appId, server);
    }

    public void setShippingEnabled(boolean shippingEnabled) {
        this.shippingEnabled = shippingEnabled;
    }

    public CheckoutButton getPaymentButton(int style, Activity activity, int paymentType) {
        return new CheckoutButton(activity);
    }
}
