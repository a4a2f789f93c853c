/*
 * Static entry point to the offer screens and queries, handing the work on to OfferTracker and
 * RequestManager. initWithConfig must come first: query and show only log an error while
 * OfferTracker.config is null.
 */
package com.jalvedex.offer;

import android.content.Context;
import android.content.Intent;

import com.jalvedex.oi.ErrorLog;
import com.jalvedex.oi.OfferTracker;

import com.jalvedex.oi.RequestManager;

public class PPYOffers {
    /**
     * The configuration for package <code>com.jalvedex.offer</code>.
     */
    public interface Config {
        String getApiKey();
    }
    
    /**
     * Device Unique Identifier (DUID).
     */
    public static String DUID;
    
    /**
     * Asks the shared RequestManager to cancel its pending queries.
     */
    public static void cancelQueries() {
        RequestManager.getInstance().cancelQueries();
    }
    
    public static void initWithConfig(Context ctx, Config cfg) {
        OfferTracker.initWithConfig(ctx, cfg);
    }
    
    public static void query(PPYOfferQuery query) {
        if (OfferTracker.config == null) {
            ErrorLog.logError("Please don't forget to call initWithConfig first");
        } else {
            OfferTracker.query(query);
        }
    }
    
    /**
     * Both overloads return the PPYOfferQuery built by OfferTracker; the three-argument one goes
     * through requestUserCredit instead.
     */
    public static PPYOfferQuery queryUserCredit(String userId, PPYOfferQuery.UserCreditDelegate delegate) {
        return OfferTracker.queryUserCredit(userId, delegate);
    }
    
    public static PPYOfferQuery queryUserCredit(String userId, boolean autoRefresh, PPYOfferQuery.UserCreditDelegate delegate) {
        return OfferTracker.requestUserCredit(userId, delegate);
    }
    
    /**
     * Opens OfferMainActivity for the given user, sending a null user id as the empty string. A
     * null context is logged and ignored, and any exception from starting the activity is logged
     * rather than thrown.
     */
    public static void show(Context ctx, String userID) {
        if (OfferTracker.config == null) {
            ErrorLog.logError("Please don't forget to call initWithConfig first");
        } else if (ctx == null) {
            ErrorLog.logError("Illegal arguments for show(), ctx is null");
        } else {
            try {
                if (userID == null) userID = "";
                Intent intent = new Intent(ctx, OfferMainActivity.class);
                intent.putExtra("user_id", userID);
                ctx.startActivity(intent);
            } catch (Exception e) {
                ErrorLog.logError("failed to show Papaya offers: %s", e);
            }
        }
    }
}
