/*
 * Merges one page of the offer wall into the activity's OfferPageState, then updates the count,
 * the title and the list. It reports the load, which also clears any pending reload of list type
 * 3.
 */
package com.jalvedex.oi;

import android.view.View;

import com.jalvedex.offer.SROfferListActivity;

/**
 * Adds a loaded page of the offer wall to the list.
 */
public class OfferCallback implements ApiRequest.ApiListener {
    private final SROfferListActivity activity;

    public OfferCallback(SROfferListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRequestComplete(ApiRequest request, Object result) {
        // Loading is hidden before the branch, so the content shows whether the page arrived or
        // not.
        SROfferListActivity.hideLoading(activity);
        activity.contentView.setVisibility(View.VISIBLE);
        if (result == null) {
            ViewUtils2.showAlert(activity, android.R.drawable.ic_dialog_alert,
                    LocaleStrings.getString("OfferListActivity.alert_title_failed_load_offer"),
                    LocaleStrings.getString("ApiUtils.error_network"));
            OfferTracker.trackListError(3);
            return;
        }
        // This listener expects its request to parse into an OfferPageState, not the raw JSON.
        OfferPageState page = (OfferPageState) result;
        OfferPageState state = activity.offerState;
        state.pageIndex = page.pageIndex;
        state.pageCount = page.pageCount;
        // Pages append, while the index and count come from the latest page; two pages of 10 show
        // a count of 20.
        state.offers.addAll(page.offers);
        activity.countView.setText(String.valueOf(state.offers.size()));
        // An empty page keeps the title from the page before.
        if (!page.offers.isEmpty()) {
            activity.titleView.setText(StringUtils.format(LocaleStrings.getString("OfferListActivity.tip_finish_open"),
                    ((Offer) page.offers.get(0)).currency));
        }
        activity.adapter.notifyDataSetChanged();
        OfferTracker.trackListLoad(3);
    }
}
