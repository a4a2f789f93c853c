// Stand-in for the PayPal Mobile Express Checkout library's PayPal object (no registry serves it).
// The payment service is not rebuilt: see PayPalActivity, which always answers failure.
package com.paypal.android.MEP;

import android.app.Activity;
import android.content.Context;

public class PayPal {
    private PayPal() {
    }

    public static PayPal initWithAppID(Context context, String appId, int server) {
        return new PayPal();
    }

    public void setShippingEnabled(boolean shippingEnabled) {
    }

    public CheckoutButton getPaymentButton(int style, Activity activity, int paymentType) {
        return new CheckoutButton(activity);
    }
}
