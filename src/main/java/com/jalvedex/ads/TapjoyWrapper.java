/*
 * Tapjoy-backed subclass of TapjoyWrapperBase. initInstance connects with the key and secret from
 * GameConfig and keeps the SDK singleton in a static field. Action reports set the user id and
 * then complete the action. If the field is still null when used, it re-runs the base class's
 * static initialize with the application singleton.
 */
package com.jalvedex.ads;

import android.app.Application;

import com.jalvedex.PPYApplication;
import com.jalvedex.game.GameConfig;
import com.jalvedex.utils.LogUtils;
import com.tapjoy.TapjoyConnect;

public class TapjoyWrapper extends TapjoyWrapperBase {
    @Override
    protected void initInstance(Application applicationContext) {
        try {
            TapjoyConnect.requestTapjoyConnect(applicationContext, GameConfig.TAPJOY_KEY, GameConfig.TAPJOY_SECRET);
            tapjoyConnectInstance = TapjoyConnect.getTapjoyConnectInstance();
        } catch (Exception ex) {
            LogUtils.w("Failed to initialize tapjoy sdk:" + ex);
        }
    }

    /**
     * Empty, so TapjoyWrapperBase.destroy leaves the connection and the stored instance in place.
     */
    @Override
    public void destroyInstance() {
    }

    @Override
    protected void instanceActionComplete(String uid, String aid) {
        // The user id is set before actionComplete so that the completed action is attributed to
        // uid.
        getTapjoyConnectInstance().setUserID(uid);
        getTapjoyConnectInstance().actionComplete(aid);
    }

    // private
    private static TapjoyConnect tapjoyConnectInstance;

    /**
     * If initialization throws, the field stays null and this returns null.
     */
    private static TapjoyConnect getTapjoyConnectInstance() {
        if (tapjoyConnectInstance == null) {
            initialize(PPYApplication.getInstance());
        }
        return tapjoyConnectInstance;
    }
}
