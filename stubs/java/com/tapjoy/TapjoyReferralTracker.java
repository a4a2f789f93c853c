// Stand-in for the Tapjoy SDK's install-referrer receiver (no registry serves it). It only logs
// the referrer: the ad network is not rebuilt.
package com.tapjoy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class TapjoyReferralTracker extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("TapjoyStandIn", "referrer " + intent.getStringExtra("referrer") + " not sent: no ad network");
    }
}
