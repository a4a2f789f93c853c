// Stand-in for the PayPal Mobile Express Checkout library's checkout button (no registry serves
// it): a plain button with a label; the caller sets what a click does.
package com.paypal.android.MEP;

import android.content.Context;
import android.widget.Button;

public class CheckoutButton extends Button {
    public CheckoutButton(Context context) {
        super(context);
        setText("PayPal");
    }
}
