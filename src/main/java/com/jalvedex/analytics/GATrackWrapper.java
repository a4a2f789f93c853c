/*
 * Extends the base tracker wrapper with game-specific keys. After the shared tracker starts, the
 * social key comes from GameConfig.GA_KEY, falling back to SocialConfigBase.TRACKER_KEY. The game
 * key comes from GameConfig.GA_GAME_KEY, falling back to the social key. Game page views and
 * events are sent under game_id, and only a null tracker stops them.
 */
package com.jalvedex.analytics;

import android.content.Context;

import com.jalvedex.game.CanvasActivity;
import com.jalvedex.game.GameConfig;
import com.jalvedex.social.internal.SocialConfigBase;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

public class GATrackWrapper extends GATrackWrapperBase {

  protected void initSelf(Context ctx) {
    try {
      super.initSelf(ctx);
      social_id = LangUtils.isEmpty(GameConfig.GA_KEY) ? SocialConfigBase.TRACKER_KEY : GameConfig.GA_KEY;
      game_id = LangUtils.isEmpty(GameConfig.GA_GAME_KEY) ? social_id : GameConfig.GA_GAME_KEY;
    } catch (Exception e) {
      LogUtils.w(e, "Failed to enable google analytics");
    }
  }

  public static void gameTrackPageView(String page) {
    if (tracker != null) {
      try {
        tracker.trackPageView(game_id, page);
      } catch (Exception e) {
        LogUtils.w("Failed to track page:" + e);
      }
    }
  }

  public static void gameTrackEvent(String category, String action, String label, int value) {
    if (tracker != null) {
      try {
        tracker.trackEvent(game_id, category, action, label, value);
      } catch (Exception e) {
        LogUtils.w("Failed to track event:" + e);
      }
    }
  }

  /**
   * The label joins engine state and orientation: "engine_landscape" when ori is 2 and the canvas
   * engine exists, "noengine_portrait" for any other ori without one.
   */
  protected void instanceTrackEventMenuSelect(int ori, String m) {
    String s = LangUtils
        .format("%s_%s", CanvasActivity.instance != null && CanvasActivity.instance.engine != null ? "engine" : "noengine", ori == 2 ? "landscape"
            : "portrait");
    GATrackWrapperBase.trackEvent("client_menu_bar", m, s, 0);
  }

}
