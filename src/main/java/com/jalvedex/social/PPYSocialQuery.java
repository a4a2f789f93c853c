package com.jalvedex.social;

import android.util.Base64;

import com.jalvedex.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A social networking query. The API name and all parameters go into one JSON payload, which is
 * sent to the server as a string.
 *
 * @see PPYSocial#query(PPYSocialQuery)
 */
public class PPYSocialQuery {
    /**
     * Callback functions for the query result.
     */
    public static interface QueryDelegate {
        /**
         * Called when the server answers with status 1.
         *
         * @param query
         * @param response
         *            the whole response object
         */
        public void onQueryResponse(PPYSocialQuery query, JSONObject response);

        /**
         * Called when the request fails or the server refuses the query.
         *
         * @param query
         * @param error
         *            the server's error text, may be null
         */
        public void onQueryFailed(PPYSocialQuery query, String error);
    }

    private QueryDelegate queryDelegate;
    private boolean canceled = false;
    /**
     * A later put with the same key overwrites the earlier value, including "api".
     */
    private JSONObject payload = new JSONObject();

    public PPYSocialQuery(String api, QueryDelegate delegate) {
        this.queryDelegate = delegate;
        // "api" goes in through put(String, String), so a null api leaves no "api" key and getAPI
        // returns null.
        put("api", api);
    }

    public String getAPI() {
        // This returns null, not "", when no api was set.
        return payload.optString("api", null);
    }

    public String getPayloadString() {
        return payload.toString();
    }

    public QueryDelegate getQueryDelegate() {
        return queryDelegate;
    }

    /**
     * Cancel the query. The delegate is dropped, so no callback arrives afterwards.
     */
    public void cancel() {
        canceled = true;
        // After cancel getQueryDelegate returns null, so whatever delivers the result has to
        // handle a missing delegate.
        queryDelegate = null;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public PPYSocialQuery put(String key, int value) {
        try {
            payload.put(key, value);
        } catch (JSONException e) {
            LogUtils.w(e, "failed to put int value %d for key %s", value, key);
        }
        return this;
    }

    /**
     * A null value is skipped, leaving any earlier value for that key in place.
     */
    public PPYSocialQuery put(String key, String value) {
        // Because of the null check, a null value cannot clear a key.
        if (value != null) {
            try {
                payload.put(key, value);
            } catch (JSONException e) {
                LogUtils.w(e, "failed to put string value for key %s", key);
            }
        }
        return this;
    }

    /**
     * Binary values travel as Base64 text. A null value is skipped.
     */
    public PPYSocialQuery put(String key, byte[] value) {
        if (value != null) {
            // This goes through the String put. NO_WRAP keeps the text on one line: bytes {1, 2,
            // 3} give "AQID".
            put(key, Base64.encodeToString(value, Base64.NO_WRAP));
        }
        return this;
    }

    @Override
    public String toString() {
        // The whole payload is printed, with binary values as their Base64 text.
        return "PPYSocialQuery{" + payload + ", canceled=" + canceled + "}";
    }
}
