// Stand-in for the Tapjoy SDK's TapjoyConnect (ad/offer network, no registry serves it). The ad
// service is not rebuilt: the connection is only recorded and pay-per-action calls are logged.
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class TapjoyConnect {
    private static final String TAG = "TapjoyStandIn";
    private static TapjoyConnect instance;

    private final String appId;
    private String userId;

    private TapjoyConnect(String appId) {
        this.appId = appId;
    }

    public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
        instance = new TapjoyConnect(appId);
        Log.i(TAG, "connect requested for app " + appId);
    }

    /**
     * Null until requestTapjoyConnect has run.
     */
    public static TapjoyConnect getTapjoyConnectInstance() {
        return instance;
    }

    public void setUserID(String userId) {
        this.userId = userId;
    }

    public void actionComplete(String actionId) {
        Log.i(TAG, "action " + actionId + " of user " + userId + " for app " + appId + " not sent: no ad network");
    }
}
