// Stand-in for the old Chartboost SDK's ChartBoost (install tracking, no registry serves it). The
// ad service is not rebuilt: install() only logs what would have been reported.
package com.chartboost.sdk;

import android.content.Context;
import android.util.Log;

public class ChartBoost {
    private static ChartBoost shared;

    private Context context;
    private String appId;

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
    }

    public void install() {
        Log.i("ChartBoostStandIn", "install of " + context.getPackageName() + " for app " + appId + " not sent: no ad network");
    }
}
