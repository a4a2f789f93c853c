/*
 * Wraps a shared PPYAnalyticsTracker behind static calls that report page views and events under
 * the social key. The instance is made when the class loads, preferring GATrackWrapper when that
 * class exists. initialize(ctx) must then run to start the tracker; until it does, or after
 * destroy(), every tracking call returns without effect. Tracker failures are logged as warnings,
 * not thrown.
 */
package com.jalvedex.analytics;

import android.content.Context;

import com.jalvedex.analytics.internal.PPYAnalyticsTracker;
import com.jalvedex.social.internal.SocialConfigBase;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

public class GATrackWrapperBase {

  protected static String               social_id;
  protected static String               game_id;
  protected static PPYAnalyticsTracker tracker;

  /**
   * Set by getInstance during class loading. The static fields above have no initializers, so the
   * value getInstance assigns to social_id is kept.
   */
  protected static GATrackWrapperBase instance = getInstance();

  private static GATrackWrapperBase getInstance() {
    if (instance == null) {
      if (LangUtils.existClass("com.jalvedex.analytics.GATrackWrapper")) {
        instance = (GATrackWrapperBase) LangUtils.newInstance("com.jalvedex.analytics.GATrackWrapper");
      } else {
        social_id = SocialConfigBase.TRACKER_KEY;
        instance = new GATrackWrapperBase();
      }
    }
    return instance;
  }

  /**
   * An empty or null key falls back to SocialConfigBase.TRACKER_KEY.
   */
  public static void resetGameTracker(String game_key) {
    game_id = LangUtils.isEmpty(game_key) ? SocialConfigBase.TRACKER_KEY : game_key;
  }

  public static void resetTracker(String social_key) {
    social_id = LangUtils.isEmpty(social_key) ? SocialConfigBase.TRACKER_KEY : social_key;
  }

  protected void initSelf(Context ctx) {
    try {
      tracker = PPYAnalyticsTracker.getInstance();
      tracker.start(30, ctx);
      tracker.dispatch();
    } catch (Exception e) {
      LogUtils.w(e, "Failed to enable google analytics");
    }
  }

  public static void initialize(Context ctx) {
    instance.initSelf(ctx);
  }

  public static void trackPageView(String page) {
    if (tracker != null && social_id != null) {
      try {
        tracker.trackPageView(social_id, page);
      } catch (Exception e) {
        LogUtils.w("Failed to track page:" + e);
      }
    }
  }

  public static void trackEvent(String category, String action, String label, int value) {
    if (tracker != null && social_id != null) {
      try {
        tracker.trackEvent(social_id, category, action, label, value);
      } catch (Exception e) {
        LogUtils.w("Failed to track event:" + e);
      }
    }
  }

  public static void dispatch() {
    try {
      if (tracker != null)
        tracker.dispatch();
    } catch (Exception e) {
      LogUtils.w("Failed to dispatch:" + e);
    }
  }

  /**
   * tracker is set to null even when dispatch or stop throws, so later calls become no-ops.
   */
  public static void destroy() {
    if (tracker != null) {
      try {
        dispatch();
        tracker.stop();
      } catch (Exception e) {
        LogUtils.w("Failed to stop tracker: " + e);
      }
    }
    tracker = null;
  }

  protected void instanceTrackEventMenuSelect(int ori, String m) {
  }

  public static void trackEventMenuSelect(int ori, String m) {
    instance.instanceTrackEventMenuSelect(ori, m);
  }

}
