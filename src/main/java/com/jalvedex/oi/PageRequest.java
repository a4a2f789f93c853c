/*
 * Turns one page of offer-wall JSON into an OfferPageState. parse takes the JSONObject that the
 * ApiRequest parse yields and returns null when that is null. Otherwise it builds one
 * MultiPayoutOffer per entry of "offers", each carrying a PayoutOption for every entry of its
 * "payouts", in JSON order.
 */
package com.jalvedex.oi;

import com.jalvedex.utils.WebUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads one page of the offer wall at the configured url. The page is a JSON object:
 * {"page_count", "currency", "offers": [{"id", "name", "title", "description",
 * "icon", "url", "payout", "payouts": [{"amount", "payout", "description"}]}]}. Its listener gets an
 * OfferPageState, or null when the page could not be loaded.
 */
public class PageRequest extends ApiRequest {
    /**
     * The page index this request is for; it becomes the state's pageIndex and sets the default
     * page count.
     */
    private final int page;

    public PageRequest(String url, int page) {
        super(WebUtils.createURL(url));
        this.page = page;
    }

    @Override
    protected Object parse(byte[] data) {
        JSONObject json = (JSONObject) super.parse(data);
        if (json == null) {
            return null;
        }
        OfferPageState state = new OfferPageState();
        state.pageIndex = page;
        // The default is page + 1, so for page 2 with no count the count is 3, and this page reads
        // as the last one.
        state.pageCount = ApiUtils.getInt(json, "page_count", page + 1);
        String currency = ApiUtils.getString(json, "currency", "");
        JSONArray offers = ApiUtils.getJSONArray(json, "offers");
        // A null "offers" array skips the loop, leaving a state with no offers.
        for (int i = 0; offers != null && i < offers.length(); i++) {
            JSONObject o = ApiUtils.getJSONObject(offers, i);
            MultiPayoutOffer offer = new MultiPayoutOffer();
            offer.offerId = ApiUtils.getString(o, "id");
            offer.name = ApiUtils.getString(o, "name");
            // The title falls back to the name passed as the default.
            offer.title = ApiUtils.getString(o, "title", offer.name);
            offer.description = ApiUtils.getString(o, "description");
            offer.iconUrl = ApiUtils.getString(o, "icon");
            offer.url = ApiUtils.getString(o, "url");
            offer.payout = ApiUtils.getInt(o, "payout", 0);
            // For example, payout 50 with currency "coins" gives "50 coins", while an empty
            // currency gives "50 " with a trailing space.
            offer.rewardText = StringUtils.format("%d %s", offer.payout, currency);
            offer.currency = currency;
            offer.status = -1;
            JSONArray payouts = ApiUtils.getJSONArray(o, "payouts");
            for (int j = 0; payouts != null && j < payouts.length(); j++) {
                JSONObject p = ApiUtils.getJSONObject(payouts, j);
                MultiPayoutOffer.PayoutOption option = new MultiPayoutOffer.PayoutOption();
                option.amount = ApiUtils.getString(p, "amount");
                option.payout = ApiUtils.getInt(p, "payout", 0);
                option.description = ApiUtils.getString(p, "description");
                offer.getPayoutOptions().add(option);
            }
            state.offers.add(offer);
        }
        return state;
    }
}
