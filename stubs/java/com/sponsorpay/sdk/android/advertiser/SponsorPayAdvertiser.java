// Stand-in for the SponsorPay advertiser SDK (install callback, no registry serves it). The ad
// service is not rebuilt: register() only logs.
package com.sponsorpay.sdk.android.advertiser;

import android.content.Context;
import android.util.Log;

public class SponsorPayAdvertiser {
    public static void register(Context context) {
        Log.i("SponsorPayStandIn", "install of " + context.getPackageName() + " not sent: no ad network");
    }
}
