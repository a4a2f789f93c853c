// Stand-in for the PayPal Mobile Express Checkout library's payment description (no registry
// serves it). It only carries the values to PayPalActivity.
package com.paypal.android.MEP;

import java.io.Serializable;

public class PayPalPayment implements Serializable {
    private float amount;
    private String currency;
    private String recipient;
    private String itemDescription;
    private String merchantName;

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public void setItemDescription(String itemDescription) {
        this.itemDescription = itemDescription;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }
}
