// Stand-in for the AppFlood ad SDK's facade (no registry serves it). The ad network is not
// rebuilt: initialize records the app, preload has no ad to load and says so to its listener.
package com.jalvedex.appflood;

import android.content.Context;
import android.util.Log;

public class AppFlood {
    private static final String TAG = "AppFloodStandIn";
    private static String appId;

    public interface PreloadListener {
        void onPreloaded(boolean loaded);
    }

    public static void initialize(Context context, String id, String secret, int adTypes) {
        appId = id;
        Log.i(TAG, "initialized for app " + id + ", ad types " + adTypes);
    }

    public static void preload(int adType, PreloadListener listener) {
        Log.i(TAG, "no ad of type " + adType + " to preload for app " + appId);
        if (listener != null) {
            listener.onPreloaded(false);
        }
    }

    public static void destroy() {
        appId = null;
    }
}
