/*
 * Hosts the offer screens as three tabs: the app list (OfferListActivity with type 0), the
 * SROfferListActivity offers screen, and the status list (OfferListActivity with type 2). Each tab
 * receives the caller's user id. The activity finishes at once, building no tabs, when
 * OfferTracker.config is null. Stopping clears the ViewUtils2 cache, and destroying releases
 * RequestManager and clears OfferTracker.trackedOffers.
 */
package com.jalvedex.offer;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.jalvedex.oi.ErrorLog;
import com.jalvedex.oi.LocaleStrings;
import com.jalvedex.oi.OfferTracker;
import com.jalvedex.oi.RequestManager;
import com.jalvedex.oi.ViewUtils2;

public class OfferMainActivity extends TabActivity {
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        if (OfferTracker.config == null) {
            finish();
        } else {
            Intent intent = getIntent();
            String userId = intent.getStringExtra("user_id");
            setTitle(LocaleStrings.getString("OfferMainActivity.title_activity_papaya_offer"));
            TabHost tabHost = getTabHost();
            tabHost.addTab(tabHost.newTabSpec("tab1")
                    .setIndicator(LocaleStrings.getString("OfferMainActivity.title_tab_app"), ViewUtils2.getDrawable("app.png"))
                    .setContent(new Intent(this, OfferListActivity.class)
                            .putExtra("type", 0)
                            .putExtra("user_id", userId)));

            tabHost.addTab(tabHost.newTabSpec("tab3")
                    .setIndicator(LocaleStrings.getString("OfferMainActivity.title_tab_offer"), ViewUtils2.getDrawable("offer.png"))
                    .setContent(new Intent(this, SROfferListActivity.class)
                            .putExtra("user_id", userId)));

            tabHost.addTab(tabHost.newTabSpec("tab4")
                    .setIndicator(LocaleStrings.getString("OfferMainActivity.title_tab_status"), ViewUtils2.getDrawable("status.png"))
                    .setContent(new Intent(this, OfferListActivity.class)
                            .putExtra("type", 2)
                            .putExtra("user_id", userId)));

            ViewUtils2.applyTabTheme(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleanup failures are logged so they never propagate out of onDestroy.
        try {
            RequestManager.getInstance().release();
            OfferTracker.trackedOffers.clear();
        } catch (Exception e) {
            ErrorLog.logError("Failed to destroy main activity, %s", e);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs on every stop, including when another activity covers this one, not only when the
        // tabs are closed for good.
        ViewUtils2.clearCache();
    }
}
