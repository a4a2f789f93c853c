// Stand-in for the old Chartboost SDK's ChartBoost (install tracking, no registry serves it). The
// ad service is not rebuilt: install() only logs what would have been reported.
package com.chartboost.sdk;

import android.content.Context;
import android.util.Log;

public class ChartBoost {
    private static ChartBoost shared;

    private Context context;
    private String appId;
    private String appSignature;

    public static synchronized ChartBoost getSharedChartBoost() {
        if (shared == null) {
            shared = new ChartBoost();
        }
        return shared;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppSignature(String appSignature) {
        this.appSignature = appSignature;
    }

    public void install() {
        if (context == null || appId == null || appSignature == null) {
            throw new IllegalStateException("context, app id and signature must be set first");
        }
        Log.i("ChartBoostStandIn", "install of " + context.getPackageName() + " for app " + appId + " not sent: no ad network");
    }
}
