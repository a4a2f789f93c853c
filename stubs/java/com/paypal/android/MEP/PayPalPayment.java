// Stand-in for the PayPal Mobile Express Checkout library's payment description (no registry
// serves it). PayPalActivity pays nothing, so the values are not kept.
package com.paypal.android.MEP;

import java.io.Serializable;

public class PayPalPayment implements Serializable {
    public void setAmount(float amount) {
    }

    public void setCurrency(String currency) {
    }

    public void setRecipient(String recipient) {
    }

    public void setItemDescription(String itemDescription) {
    }

    public void setMerchantName(String merchantName) {
    }
}
