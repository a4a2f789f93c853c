package com.jalvedex.analytics.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.WebUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

/**
 * Page view and event tracker for several analytics accounts at once. Hits are kept in a local
 * database and sent in batches, every dispatch period or on dispatch(); a hit leaves the database
 * only once the collector has taken it. The collector ("__utm.gif") is resolved against the web
 * host.
 */
public class PPYAnalyticsTracker {
    private static final String DB_NAME = "ppy_analytics.db";
    /**
     * At most 40 hits go out per dispatch; the rest wait for the next one.
     */
    private static final int MAX_HITS_PER_DISPATCH = 40;

    private static PPYAnalyticsTracker instance;

    @CheckForNull private SQLiteDatabase db;
    @CheckForNull private Handler handler;
    private int dispatchPeriod;
    private boolean dispatching;
    private final Random random = new Random();

    /**
     * One Runnable instance, so removeCallbacks finds the one that was posted.
     */
    private final Runnable dispatchRunner = new Runnable() {
        @Override
        public void run() {
            dispatch();
        }
    };

    public static synchronized PPYAnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new PPYAnalyticsTracker();
        }
        return instance;
    }

    private PPYAnalyticsTracker() {
    }

    /**
     * Opens the hit store and dispatches every dispatchPeriod seconds (0 or less: only on
     * dispatch()).
     */
    public synchronized void start(int dispatchPeriod, Context ctx) {
        if (db == null) {
            // The application context keeps the open database from holding on to an activity.
            db = ctx.getApplicationContext().openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
            // The autoincrement id gives the order in which hits are sent.
            db.execSQL("create table if not exists hits (id integer primary key autoincrement, account text, params text)");
        }
        if (handler == null) {
            // The main looper runs both the scheduled dispatch and the end of each dispatch.
            handler = new Handler(Looper.getMainLooper());
        }
        this.dispatchPeriod = dispatchPeriod;
        // Calling start again only changes the period and reschedules; the open database is kept.
        scheduleDispatch();
    }

    public void trackPageView(String account, String page) {
        storeHit(account, "utmp=" + Uri.encode(page));
    }

    public void trackEvent(String account, String category, String action, String label, int value) {
        // Format 5(category*action*label)(value). Example: category "a*b", action "go", label
        // null, value 3 gives 5(a'2b*go*)(3).
        String event = "5(" + escape(category) + "*" + escape(action) + "*" + escape(label) + ")(" + value + ")";
        storeHit(account, "utmt=event&utme=" + Uri.encode(event));
    }

    /**
     * Starts sending the stored hits on a worker thread.
     *
     * @return false when nothing was started: not started, already sending, or no hit stored
     */
    public synchronized boolean dispatch() {
        if (db == null || dispatching) {
            return false;
        }
        final ArrayList<Hit> hits = new ArrayList<Hit>();
        // Oldest hits first.
        Cursor cursor = db.rawQuery("select id, account, params from hits order by id limit ?",
                new String[] { String.valueOf(MAX_HITS_PER_DISPATCH) });
        try {
            while (cursor.moveToNext()) {
                hits.add(new Hit(cursor.getLong(0), cursor.getString(1), cursor.getString(2)));
            }
        } finally {
            cursor.close();
        }
        // With nothing to send, the next periodic dispatch is still scheduled.
        if (hits.isEmpty()) {
            scheduleDispatch();
            return false;
        }
        dispatching = true;
        final Handler h = handler;
        new Thread("ppy-analytics") {
            @Override
            public void run() {
                try {
                    for (int i = 0; i < hits.size(); i++) {
                        Hit hit = hits.get(i);
                        // Sending stops at the first refused hit to keep the order. That hit and
                        // the ones after it stay stored for the next dispatch.
                        if (!send(hit)) {
                            break;
                        }
                        // A hit is deleted only after the collector took it. If stop closed the
                        // database meanwhile, the delete does nothing and the hit is sent again
                        // after the next start.
                        deleteHit(hit.id);
                    }
                } finally {
                    // In finally so that dispatching is reset even when sending throws. Without
                    // the reset, every later dispatch() would return false.
                    if (h != null) {
                        h.post(new DispatchFinishedRunnable());
                    }
                }
            }
        }.start();
        return true;
    }

    /**
     * Runs on the main thread when a dispatch has ended; the next one is scheduled.
     */
    public synchronized void dispatchFinished() {
        dispatching = false;
        scheduleDispatch();
    }

    /**
     * Stops automatic dispatching and closes the hit store; the hits stay for the next start.
     */
    public synchronized void stop() {
        if (handler != null) {
            handler.removeCallbacks(dispatchRunner);
        }
        // With a period of 0, a dispatch that ends after stop schedules nothing.
        dispatchPeriod = 0;
        if (db != null) {
            db.close();
            db = null;
        }
    }

    private synchronized void storeHit(String account, String query) {
        if (db == null) {
            // Hits made before start are dropped, not queued.
            LogUtils.w("analytics tracker is not started, hit dropped: %s", query);
            return;
        }
        ContentValues values = new ContentValues();
        values.put("account", account);
        values.put("params", query);
        db.insert("hits", null, values);
    }

    private synchronized void deleteHit(long id) {
        if (db != null) {
            db.delete("hits", "id=?", new String[] { String.valueOf(id) });
        }
    }

    private void scheduleDispatch() {
        if (handler != null) {
            // Removing first keeps at most one dispatch pending.
            handler.removeCallbacks(dispatchRunner);
            if (dispatchPeriod > 0) {
                // Seconds to milliseconds in long arithmetic: 30 gives 30000.
                handler.postDelayed(dispatchRunner, dispatchPeriod * 1000L);
            }
        }
    }

    private boolean send(Hit hit) {
        HttpURLConnection con = null;
        try {
            // utmn gets a new random number from 0 to 2147483646 on each request. hit.query was
            // already encoded when it was stored.
            URL url = WebUtils.createURL("__utm.gif?utmwv=4&utmn=" + random.nextInt(Integer.MAX_VALUE)
                    + "&utmac=" + Uri.encode(hit.account) + "&" + hit.query);
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(15000);
            int status = con.getResponseCode();
            if (LogUtils.V) {
                LogUtils.v("analytics hit %d: %s", status, url);
            }
            // Any 2xx status counts as taken.
            return status >= 200 && status < 300;
        } catch (Exception e) {
            LogUtils.w("Failed to dispatch analytics hit: %s", e);
            return false;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * The event format reserves the characters ' ) * and !; they are written as '0 to '3.
     */
    private static String escape(@CheckForNull String s) {
        if (s == null) {
            return "";
        }
        // The quote is replaced first. Otherwise the quotes added by the later replacements would
        // be escaped again: ")" would become "'01" instead of "'1".
        return s.replace("'", "'0").replace(")", "'1").replace("*", "'2").replace("!", "'3");
    }

    private static final class Hit {
        final long id;
        final String account;
        final String query;

        Hit(long id, String account, String query) {
            this.id = id;
            this.account = account;
            this.query = query;
        }
    }
}
