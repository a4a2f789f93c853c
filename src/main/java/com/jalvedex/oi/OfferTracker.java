package com.jalvedex.oi;

import android.content.Context;
import android.provider.Settings;

import com.jalvedex.offer.PPYOfferQuery;
import com.jalvedex.offer.PPYOffers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * The state of the offer screens: the configuration, the queries of the public API, the lists to
 * reload after an offer was taken, and the reports of what the user saw and did.
 */
public class OfferTracker {
    public static PPYOffers.Config config;
    public static OfferTracker instance;
    /**
     * The lists whose display was reported while the offer screens are open.
     */
    public static final Set<Integer> trackedOffers = new HashSet<Integer>();
    /**
     * The lists to load again because an offer of theirs was taken.
     */
    private static final Set<Integer> pending = new HashSet<Integer>();

    private final Context context;

    private OfferTracker(Context context) {
        this.context = context;
    }

    public static void initWithConfig(Context ctx, PPYOffers.Config cfg) {
        // Bad arguments change nothing, so a tracker set up earlier stays in use.
        if (ctx == null || cfg == null) {
            ErrorLog.logError("Illegal arguments for initWithConfig()");
            return;
        }
        // Uses the application context, so the tracker does not hold the calling activity.
        instance = new OfferTracker(ctx.getApplicationContext());
        // ANDROID_ID becomes the device id, sent as duid and inside the wall's uid parameter.
        StringUtils.DUID = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        PPYOffers.DUID = StringUtils.DUID;
        config = cfg;
    }

    static Context getContext() {
        return instance == null ? null : instance.context;
    }

    /**
     * Sends the query's payload to the "query" API and answers its delegate on the main thread.
     */
    public static void query(final PPYOfferQuery query) {
        HashMap<String, Object> params = new HashMap<String, Object>(1);
        params.put("payload", query.getPayloadString());
        RequestManager.getInstance().send(new ApiRequest.ApiListener() {
            @Override
            public void onRequestComplete(ApiRequest request, Object result) {
                JSONObject json = (JSONObject) result;
                PPYOfferQuery.QueryDelegate delegate = query.getQueryDelegate();
                // The delegate is read when the answer arrives, so one set after sending still
                // gets it; without a delegate the answer is dropped.
                if (delegate == null) {
                    return;
                }
                // On success, a delegate of neither subtype gets no call.
                if (json == null || ApiUtils.getInt(json, "status", 0) <= 0) {
                    delegate.onQueryFailed(query);
                } else if (delegate instanceof PPYOfferQuery.UserCreditDelegate) {
                    ((PPYOfferQuery.UserCreditDelegate) delegate).onUserCreditResponse(query,
                            ApiUtils.getString(json, "currency", ""), ApiUtils.getInt(json, "balance", 0));
                } else if (delegate instanceof PPYOfferQuery.QueryJSONDelegate) {
                    ((PPYOfferQuery.QueryJSONDelegate) delegate).onJsonResponse(query, json);
                }
            }
        }, ApiUtils.buildRequest("query", params));
    }

    /**
     * As requestUserCredit, once initWithConfig has run; null before.
     */
    public static PPYOfferQuery queryUserCredit(String userId, PPYOfferQuery.UserCreditDelegate delegate) {
        // Only this entry checks config; requestUserCredit sends even before init, without
        // api_key.
        if (config == null) {
            ErrorLog.logError("Please don't forget to call initWithConfig first");
            return null;
        }
        return requestUserCredit(userId, delegate);
    }

    /**
     * Asks for the user's balance ("user_credit" query).
     */
    public static PPYOfferQuery requestUserCredit(String userId, PPYOfferQuery.UserCreditDelegate delegate) {
        PPYOfferQuery query = new PPYOfferQuery("user_credit").put("user_id", userId);
        query.setQueryDelegate(delegate);
        query(query);
        return query;
    }

    public static boolean shouldReload(int type) {
        // remove checks and clears the mark in one step, so one mark causes at most one reload.
        synchronized (pending) {
            return pending.remove(type);
        }
    }

    /**
     * Marks list type to load when it shows, and reports its display once while the offer screens
     * are open.
     */
    public static void track(int type) {
        synchronized (pending) {
            pending.add(type);
        }
        // add returns false for a type already tracked, so "show" goes out once per type.
        if (trackedOffers.add(type)) {
            report("show", type);
        }
    }

    /**
     * Reports that an offer of list type was taken; that list loads again when it shows next.
     */
    public static void trackEvent(int type) {
        synchronized (pending) {
            pending.add(type);
        }
        report("accept", type);
    }

    /**
     * Reports a load of list type; a list that loads needs no reload for what was taken before.
     */
    public static void trackListLoad(int type) {
        synchronized (pending) {
            // A load clears the mark, so an offer taken earlier causes no extra reload.
            pending.remove(type);
        }
        report("list_load", type);
    }

    public static void trackListError(int type) {
        report("list_error", type);
    }

    private static void report(String event, int type) {
        // Reports are dropped until initWithConfig. They are sent with no listener, so nothing
        // reads the answer.
        if (config == null) {
            return;
        }
        HashMap<String, Object> params = new HashMap<String, Object>(2);
        params.put("event", event);
        params.put("type", type);
        RequestManager.getInstance().send(null, ApiUtils.buildRequest("track", params));
    }
}
