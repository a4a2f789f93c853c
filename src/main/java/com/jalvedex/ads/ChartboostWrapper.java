/*
 * Sets up the shared Chartboost SDK instance with the application context and the app id and
 * signature from GameConfig. Setup is skipped when either value is empty, and an SDK failure is
 * logged as a warning rather than thrown.
 */
package com.jalvedex.ads;

import android.app.Application;

import com.chartboost.sdk.ChartBoost;
import com.jalvedex.game.GameConfig;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

public class ChartboostWrapper {
    public static void initialize(Application applicationContext) {
        if (!LangUtils.isEmpty(GameConfig.CHARTBOOST_APP_ID) && !LangUtils.isEmpty(GameConfig.CHARTBOOST_APP_SIGNATURE)) {
            try {
                ChartBoost _cb = ChartBoost.getSharedChartBoost();
                _cb.setContext(applicationContext);
                _cb.setAppId(GameConfig.CHARTBOOST_APP_ID);
                _cb.setAppSignature(GameConfig.CHARTBOOST_APP_SIGNATURE);
                // install runs last, after the context, id and signature are all set on the shared
                // instance.
                _cb.install();
            } catch (Exception ex) {
                LogUtils.w("Failed to initialize Chartboost sdk:" + ex);
            }
        }
    }
}
