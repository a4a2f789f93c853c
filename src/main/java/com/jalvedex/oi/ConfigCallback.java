/*
 * Turns the sr_config answer into an OfferConfig on the activity, then calls refresh to load the
 * first page. Any other answer uncovers the content and reports a list error for type 3.
 */
package com.jalvedex.oi;

import android.view.View;

import com.jalvedex.offer.SROfferListActivity;

import org.json.JSONObject;

/**
 * Takes the offer wall's settings from the sr_config answer, then loads the first page.
 */
public class ConfigCallback implements ApiRequest.ApiListener {
    private final SROfferListActivity activity;

    public ConfigCallback(SROfferListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRequestComplete(ApiRequest request, Object result) {
        JSONObject json = (JSONObject) result;
        // An answer whose status succeeds but has no url passes checkResponse, so no alert shows,
        // yet it still takes the failure branch.
        if (ApiUtils.checkResponse(activity, json, LocaleStrings.getString("OfferListActivity.alert_title_failed_load_offer"))
                && ApiUtils.getString(json, "url") != null) {
            OfferConfig config = new OfferConfig();
            config.url = ApiUtils.getString(json, "url");
            config.baseUrl = ApiUtils.getString(json, "base_url", "");
            config.separator = ApiUtils.getString(json, "separator", "-");
            // Absent or zero gives false; any value above 0 gives true.
            config.showGiftIcon = ApiUtils.getInt(json, "show_gift_icon", 0) > 0;
            activity.offerConfig = config;
            activity.refresh();
        } else {
            SROfferListActivity.hideLoading(activity);
            activity.contentView.setVisibility(View.VISIBLE);
            OfferTracker.trackListError(3);
        }
    }
}
