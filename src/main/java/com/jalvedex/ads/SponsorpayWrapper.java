/*
 * Registers the application with SponsorPay's advertiser SDK when the platform API level is at
 * least 4 and a download app id is configured; failures are logged, not thrown.
 */
package com.jalvedex.ads;

import android.app.Application;
import android.os.Build;

import com.jalvedex.game.GameConfig;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.sponsorpay.sdk.android.advertiser.SponsorPayAdvertiser;

public class SponsorpayWrapper {
    public static void initialize(Application applicationContext) {
        // Build.VERSION.SDK is a string, so it is parsed to an integer before the level
        // comparison.
        if (Integer.valueOf(Build.VERSION.SDK) >= 4 && !LangUtils.isEmpty(GameConfig.SPONSORPAY_APP_ID_FOR_DOWNLOAD)) {
            try {
                SponsorPayAdvertiser.register(applicationContext);
                if (LogUtils.D) {
                    LogUtils.d("SponsorPay initialized");
                }
            } catch (Exception ex) {
                LogUtils.w("Failed to initialize SponsorPay sdk:" + ex);
            }
        }
    }
}
