/*
 * Stand-in for the broadcast receiver of the Google Cloud Messaging client library (gcm.jar),
 * which no package registry serves. It passes the push service's broadcasts (REGISTRATION,
 * RECEIVE) on to the app's GCMIntentService.
 */
package com.google.android.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
    /**
     * Fixed here; gcm.jar uses the app's package plus .GCMIntentService.
     */
    private static final String SERVICE_CLASS = "com.google.android.gcm.GCMIntentService";

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClassName(context, SERVICE_CLASS);
        context.startService(service);
        if (isOrderedBroadcast()) {
            setResult(Activity.RESULT_OK, null, null);
        }
    }
}
