package com.jalvedex.billing;

import android.os.Build;

import com.jalvedex.PPYApplication;

/**
 * Holds the one billing object: PPYBilling where in-app billing can run (Android 1.6 and later),
 * else PPYBilling15, which only tells the user that purchases are not possible.
 */
public class PPYBillingManager {
    private static PPYBilling15 billing = null;

    public static synchronized PPYBilling15 getBilling() {
        if (billing == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT) {
                billing = new PPYBilling(PPYApplication.getInstance());
            } else {
                billing = new PPYBilling15();
            }
        }
        return billing;
    }
}
