/*
 * Keeps named DurationRecords in a static map for page load, page parse and ajax timings. It also
 * times the app's first tracked page in three phases, measured from a shared start time. Named
 * tracks key each record by a prefix plus the page name: startTrack creates and starts a record,
 * and endTrack or endPageLoadTrack stops it. The phased path runs trackAppStart, then
 * startLoadEvent, trackWebParseEvent and trackLoadCompleteEvent for the same page, each storing
 * its share on a LoadPageEvent. Four analytics events are then sent and the event map is cleared.
 */
package com.jalvedex.analytics;

import com.jalvedex.base.PapayaConfig;
import com.jalvedex.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

public class DurationTracker extends DurationTrackerBase {

  /**
   * A new map replaces this static one on every construction, and clearSelf drops it. Ended
   * records are not removed, so a name can be started only once while the map lives.
   */
  private static Map<String, DurationRecord> recordMap = null;
  
  protected void clearSelf() {
    if(recordMap !=null) {
      recordMap.clear();
      recordMap = null;
    }
 }


  public DurationTracker() {
    recordMap = new HashMap<String, DurationRecord>();
  }

  public void startTrack(String name) {
    if (recordMap.get(name) != null) {
      LogUtils.e("Error start tack, already exist duration: %s", name);
    } else {
      DurationRecord record = new DurationRecord(name);
      record.start();
      recordMap.put(name, record);
    }
  }

  public void startRemotePageLoadTrack(String PageName) {
    String name = TRACK_REMOTE_PAGELOAD_PREFIX + PageName;
    startTrack(name);
  }

  public void startLocalPageLoadTrack(String PageName) {
    String name = TRACK_LOCAL_PAGELOAD_PREFIX + PageName;
    startTrack(name);
  }

  /**
   * The remote prefix is tried first, so when both a remote and a local record exist for the page,
   * only the remote one is ended.
   */
  public void endPageLoadTrack(String PageName) {
    String name = TRACK_REMOTE_PAGELOAD_PREFIX + PageName;
    DurationRecord record = recordMap.get(name);
    if (record == null) {
      name = TRACK_LOCAL_PAGELOAD_PREFIX + PageName;
      record = recordMap.get(name);
    }
    if (record == null) {
      LogUtils.e("Can not find the page load duration to end: %s", PageName);
    } else {
      record.end();
    }
  }

  public void startPageParseTrack(String pageName) {
    String name = TRACK_PARSE_PAGE_PREFIX + pageName;
    startTrack(name);
  }

  public void endPageParseTrack(String pageName) {
    String name = TRACK_PARSE_PAGE_PREFIX + pageName;
    endTrack(name);
  }

  public void startAjaxTrack(String pageName) {
    String name = "ajax_" + pageName;
    startTrack(name);
  }

  public void endAjaxTrack(String pageName) {
    String name = "ajax_" + pageName;
    endTrack(name);
  }

  public void endTrack(String name) {
    DurationRecord record = recordMap.get(name);
    if (record != null) {
      record.end();
    } else {
      LogUtils.e("Can not find the duration to end: %s", name);
    }
  }

  /**
   * Sends the record name as the action, its band from getLevel as the label, and its length in
   * milliseconds as the value.
   */
  public void sendDurationGAReport(DurationRecord record) {
    if (record == null) {
      LogUtils.e("Try to send null record to GA");
      return;
    }
    GATrackWrapperBase.trackEvent(GA_CATEGORY, record.getName(), record.getLevel(), record.getDuration());
  }


  public void dumpAllRecord() {
  }
  
  /**
   * Any %s in an action is filled with remote or local by the LoadPageEvent getters, per
   * setPageLoadMode. finish() then empties the event map but leaves the loaded flag set, so no new
   * page event is created until trackAppStart or trackAppEnd clears it.
   */
  public void sendLoadPageGAReport(LoadPageEvent event) {
    GATrackWrapperBase.trackEvent(GA_CATEGORY, 
        event.getClientAction(), 
        event.getClientEventLabel(), 
        (int)event.getClientDuration());
    GATrackWrapperBase.trackEvent(GA_CATEGORY, 
        event.getWebLoadAction(), 
        event.getWebLoadEventLabel(), 
        (int)event.getWebLoadDuration());
    GATrackWrapperBase.trackEvent(GA_CATEGORY, 
        event.getWebParseAction(), 
        event.getWebParseEventLabel(), 
        (int)event.getWebParseDuration());    
    GATrackWrapperBase.trackEvent(GA_CATEGORY, 
        event.getTotalLoadAction(), 
        event.getTotalLoadEventLabel(), 
        (int)event.getTotalLoadDuration());
    LoadPageEvent.finish();
  }
  
  public void trackAppStart() {
    // startTime is the static field from DurationTrackerBase, and the three phase durations below
    // are measured from it.
    startTime = System.currentTimeMillis();
    LoadPageEvent.clear();
  }
  
  public void trackAppEnd() {
    startTime = -1;
    LoadPageEvent.clear();
  }
  
  /**
   * The client phase is the time from trackAppStart to this call; started at 0 and called at 800,
   * it is 800.
   */
  public void startLoadEvent(String pageName) {
    
    LoadPageEvent event = LoadPageEvent.getPageEvent(pageName);
    if (event != null) {
      if (pageName.equals("static_newregnavi_tb")) {
        event.setClientAction("page_new_reg_cover_client");
        event.setClientDuration(System.currentTimeMillis() - startTime);
      } else if (pageName.equals(PapayaConfig.CLIENTTYPE == 0 ? "static_home" : PapayaConfig.INIT_GAME_URL)) {
        event.setClientAction("page_static_game_%s_client");
        event.setClientDuration(System.currentTimeMillis() - startTime);
      } 
    }
  }
  
  /**
   * Web load is the time since startTime minus the client phase: called at 2000 with a client
   * phase of 800, it is 1200.
   */
  public void trackWebParseEvent(String pageName) {
    LoadPageEvent event = LoadPageEvent.getPageEvent(pageName);
    if (event != null) {
      if (pageName.equals("static_newregnavi_tb")) {
        event.setWebLoadAction("page_new_reg_cover_webload");
        event.setWebLoadDuration(System.currentTimeMillis() - startTime - event.getClientDuration());
      } else if (pageName.equals(PapayaConfig.CLIENTTYPE == 0 ? "static_home" : PapayaConfig.INIT_GAME_URL)) {
        event.setWebLoadAction("page_static_game_%s_webload");
        event.setWebLoadDuration(System.currentTimeMillis() - startTime - event.getClientDuration());
      } 
    }
  }
  
  public void setPageLoadMode(String pageName, boolean remote) {
    LoadPageEvent event = LoadPageEvent.getPageEvent(pageName);
    if (event != null) {
      event.setRemote(remote);
    }
  }
  
  /**
   * Web parse is what remains after the two earlier phases: at 2600 it is 600, and the total is
   * 2600, labelled "1000-3000". The report is sent for any event found, whichever branch ran.
   */
  public void trackLoadCompleteEvent(String pageName) {
    LoadPageEvent event = LoadPageEvent.getPageEvent(pageName);
    if (event != null) {
      if (pageName.equals("static_newregnavi_tb")) {
        event.setWebParseAction("page_new_reg_cover_webparse");
        event.setTotalLoadAction("page_new_reg_cover_total");
        event.setWebParseDuration(System.currentTimeMillis() - startTime - event.getWebLoadDuration() - event.getClientDuration());
      } else if (pageName.equals(PapayaConfig.CLIENTTYPE == 0 ? "static_home" : PapayaConfig.INIT_GAME_URL)) {
        event.setWebParseAction("page_static_game_%s_webparse");
        event.setTotalLoadAction("page_static_game_%s_total");
        event.setWebParseDuration(System.currentTimeMillis() - startTime - event.getWebLoadDuration() - event.getClientDuration());
      }
      sendLoadPageGAReport(event);
    }
  }

}
