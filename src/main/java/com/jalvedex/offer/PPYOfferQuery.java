/*
 * Describes one request as a JSON payload whose "api" entry names the endpoint, plus an optional
 * delegate for the result. Callers chain put calls to add parameters and read the payload back as
 * a string. The delegate interfaces share onQueryFailed and add either a raw JSON callback or a
 * currency and balance callback.
 */
package com.jalvedex.offer;

import com.jalvedex.oi.ApiUtils;
import com.jalvedex.oi.ErrorLog;

import org.json.JSONException;
import org.json.JSONObject;

public class PPYOfferQuery {

    public static interface QueryDelegate {
        void onQueryFailed(PPYOfferQuery query);
    }

    public static interface QueryJSONDelegate extends QueryDelegate {
        void onJsonResponse(PPYOfferQuery query, JSONObject json);
    }

    public static interface UserCreditDelegate extends QueryDelegate {
        void onUserCreditResponse(PPYOfferQuery query, String currency, int balance);
    }

    private QueryDelegate delegate;
    private JSONObject payload = new JSONObject();

    public PPYOfferQuery(String api) {
        put("api", api);
    }

    /**
     * Reads the endpoint back out of the payload, so a later put with the key "api" changes it.
     */
    public String getAPI() {
        return ApiUtils.getString(payload, "api");
    }

    public String getPayloadString() {
        return payload.toString();
    }

    public QueryDelegate getQueryDelegate() {
        return delegate;
    }

    /**
     * Returns this so calls can be chained; a JSONException is logged and the value dropped.
     */
    public PPYOfferQuery put(String key, int value) {
        try {
            payload.put(key, value);
        } catch (JSONException e) {
            ErrorLog.logWarning("failed to put int value %d for key %s: %s", value, key, e);
        }
        return this;
    }

    /**
     * A null value is skipped, so the key stays absent or keeps any earlier value instead of being
     * set to null.
     */
    public PPYOfferQuery put(String key, String value) {
        if (value != null) {
            try {
                payload.put(key, value);
            } catch (JSONException e) {
                ErrorLog.logWarning("failed to put string value %s for key %s: %s", value, key, e);
            }
        }
        return this;
    }

    public PPYOfferQuery setQueryDelegate(QueryDelegate delegate) {
        this.delegate = delegate;
        return this;
    }
}
