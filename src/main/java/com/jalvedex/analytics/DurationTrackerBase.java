/*
 * Base for the duration tracker. It holds the shared constants, the static start time and the
 * singleton, and gives no-op versions of every tracking method, so callers still work when only
 * this class is instantiated. getInstance builds the instance lazily. clear() lets the instance
 * release its state and then drops it, so the next getInstance builds a new one.
 */
package com.jalvedex.analytics;

import com.jalvedex.PPYKeepClass;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.social.SocialRegistrationActivity;
import com.jalvedex.utils.LangUtils;

public class DurationTrackerBase implements PPYKeepClass{

  public static final String  GA_CATEGORY                          = "client_loading_time_150_v2";

  // Constants for storing duration records in the map
  public static final String  TRACK_INITIAL                        = "client_initial";
  public static final String  TRACK_LOGIN                          = "client_login";
  public static final String  TRACK_DATACHANGE                     = "client_firedatachange";

  public static final String  TRACK_REMOTE_PAGELOAD_PREFIX         = "remote_pageload_";
  public static final String  TRACK_LOCAL_PAGELOAD_PREFIX          = "local_pageload_";
  public static final String  TRACK_PARSE_PAGE_PREFIX              = "parse_page_";

  /**
   * Milliseconds from System.currentTimeMillis, set by trackAppStart; it is -1 before any start
   * and after trackAppEnd.
   */
  protected static long       startTime       = -1;

  protected static DurationTrackerBase instance = null;

  /**
   * Creates the instance through LangUtils.newSubClassInstance, given the DurationTracker and base
   * class names, and then returns the same object until clear() runs.
   */
  public static DurationTrackerBase getInstance() {
    if (instance == null) {
      instance = (DurationTrackerBase) LangUtils.newSubClassInstance("com.jalvedex.analytics.DurationTracker",
          "com.jalvedex.analytics.DurationTrackerBase");
    }
    return instance;
  }

  protected void clearSelf() {

  }

  public static void clear() {
    if (instance != null) {
      instance.clearSelf();
      instance = null;
    }
  }

  public void startTrack(String name) {
  }

  public void startRemotePageLoadTrack(String PageName) {
  }

  public void startLocalPageLoadTrack(String PageName) {
  }

  public void endPageLoadTrack(String PageName) {
  }

  public void startPageParseTrack(String pageName) {
  }

  public void endPageParseTrack(String pageName) {
  }

  public void startAjaxTrack(String pageName) {
  }

  public void endAjaxTrack(String pageName) {
  }

  public void endTrack(String name) {
  }
  
  public void dumpAllRecord() {
  }

  /**
   * Returns true for the registration URL or for the start page, which is "static_home" when
   * CLIENTTYPE is 0 and INIT_GAME_URL otherwise. A null name gives false.
   */
  public static boolean isRecordPage(String name) {
    if (name != null) {
      String regpath = SocialRegistrationActivity.registerUrl;
      if (name.equals(regpath)) {
        return true;
      }
      if (name.equals(PapayaConfigBase.CLIENTTYPE == 0 ? "static_home" : PapayaConfigBase.INIT_GAME_URL)) {
        return true;
      }
    }
    return false;
  }
  
  public void trackAppStart() {
    
  }
  
  public void trackAppEnd() {
    
  }

  public void startLoadEvent(String pageName) {
    
  }

  public void trackWebParseEvent(String pageName) {
    
  }
  
  public void setPageLoadMode(String pageName, boolean remote) {
    
  }

  public void trackLoadCompleteEvent(String pageName) {
    
  }
 
}
