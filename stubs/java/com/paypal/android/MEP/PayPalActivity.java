// Stand-in for the PayPal Mobile Express Checkout library's payment screen (no registry serves
// it). The payment service is not rebuilt: the screen closes at once with RESULT_FAILURE and
// error id "-1" (the library could not start), so no payment is ever made or reported paid.
package com.paypal.android.MEP;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PayPalActivity extends Activity {
    public static final int RESULT_FAILURE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        result.putExtra("com.paypal.android.ERROR_ID", "-1");
        result.putExtra("com.paypal.android.ERROR_MESSAGE", "PayPal is not available");
        setResult(RESULT_FAILURE, result);
        finish();
    }
}
