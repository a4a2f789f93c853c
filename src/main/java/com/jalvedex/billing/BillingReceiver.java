package com.jalvedex.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the store's billing broadcasts (IN_APP_NOTIFY, RESPONSE_CODE, PURCHASE_STATE_CHANGED)
 * and passes each one to a BillingService on the application context.
 */
public class BillingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A new service per broadcast. The application context is used because a receiver's own
        // context cannot bind services.
        new BillingService(context.getApplicationContext()).handleCommand(intent);
    }
}
