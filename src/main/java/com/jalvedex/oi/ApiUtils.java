package com.jalvedex.oi;

import android.app.Activity;

import com.jalvedex.utils.WebUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the requests of the offer API, which lives under "offer/" on the web server, and reads
 * its answers. Every API answer carries "status" (above 0 when it succeeded) and, on failure,
 * "error".
 */
public class ApiUtils {
    private static final String API_PATH = "offer/";

    /**
     * A GET request of api with params in its query.
     */
    public static ApiRequest buildRequest(String api, Map<String, Object> params) {
        return new ApiRequest(WebUtils.createURL(buildUrl(api, params)));
    }

    /**
     * A POST request of api with params in its body; the key and device id stay in the query.
     */
    public static ApiRequest createRequest(String api, HashMap<String, Object> params) {
        // params must not be null; entries with a null value are left out of the body.
        ApiRequest request = new ApiRequest(WebUtils.createURL(buildUrl(api, null)));
        for (Map.Entry<String, Object> e : params.entrySet()) {
            if (e.getValue() != null) {
                request.addPostParam(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        return request;
    }

    /**
     * The url of api with params, the API key and the device id.
     */
    public static String buildUrl(String api, Map<String, Object> params) {
        // For example, api "sr_config" gives the offer/sr_config URL on the web server, with
        // params, api_key and duid.
        return buildUrl(WebUtils.createURL(API_PATH + api).toString(), params, true, true);
    }

    /**
     * url with params added to its query; withApiKey adds "api_key", withDeviceId adds "duid".
     */
    public static String buildUrl(String url, Map<String, Object> params, boolean withApiKey, boolean withDeviceId) {
        // The insertion order is kept: the caller's params, then api_key, then duid. A caller
        // param named api_key or duid is overwritten.
        Map<String, Object> all = new LinkedHashMap<String, Object>();
        if (params != null) {
            all.putAll(params);
        }
        // api_key is left out until initWithConfig has set the config.
        if (withApiKey && OfferTracker.config != null) {
            all.put("api_key", OfferTracker.config.getApiKey());
        }
        if (withDeviceId) {
            all.put("duid", StringUtils.DUID);
        }
        return WebUtils.compositeUrl(url, all);
    }

    /**
     * True when json is an answer that succeeded; else shows an alert titled alertTitle.
     */
    public static boolean checkResponse(Activity activity, JSONObject json, String alertTitle) {
        // A null answer, a missing status or a status of 0 or below all count as failure.
        if (json != null && getInt(json, "status", 0) > 0) {
            return true;
        }
        String message = json == null ? LocaleStrings.getString("ApiUtils.error_network")
                : getString(json, "error", LocaleStrings.getString("ApiUtils.error_unknown"));
        ErrorLog.logWarning("offer api failed: %s", message);
        // No alert is shown over a finishing screen; the failure is still logged.
        if (activity != null && !activity.isFinishing()) {
            ViewUtils2.showAlert(activity, android.R.drawable.ic_dialog_alert, alertTitle, message);
        }
        return false;
    }

    public static int getInt(JSONObject json, String key) {
        return getInt(json, key, 0);
    }

    public static int getInt(JSONObject json, String key, int def) {
        return json == null ? def : json.optInt(key, def);
    }

    public static String getString(JSONObject json, String key) {
        return getString(json, key, null);
    }

    public static String getString(JSONObject json, String key, String def) {
        // The isNull check comes first because optString would return a JSON null as the text
        // "null".
        return json == null || json.isNull(key) ? def : json.optString(key, def);
    }

    public static JSONArray getJSONArray(JSONObject json, String key) {
        return json == null ? null : json.optJSONArray(key);
    }

    public static JSONObject getJSONObject(JSONArray array, int index) {
        return array == null ? null : array.optJSONObject(index);
    }
}
