/*
 * Stores the timing of the first initial page loaded after a reset, in a static map keyed by page
 * name. Each event holds client, web load and web parse durations with their action names. Action
 * names may contain %s, which the getters fill with remote or local from the remote flag.
 * Durations become band labels using the same edges as DurationRecord.
 */
package com.jalvedex.analytics;

import com.jalvedex.base.PapayaConfig;
import com.jalvedex.utils.LangUtils;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.HashMap;
import java.util.Vector;

public class LoadPageEvent{

  static final String   CATEGORY      = "client_loading_time_150_v2";
  private static final int[]  LEVELS        = new int[] { 0, 500, 1000, 3000, 5000, 10000, 20000, 30000, 60000, 120000 };

  private static HashMap<String, LoadPageEvent> event_map = new HashMap<String, LoadPageEvent>();  
  /**
   * Set once an event is created; while it is true, getPageEvent returns only events already in
   * the map.
   */
  private static boolean                        initPageLoaded = false;
  private static Vector<String> initialPages;
  private String pageName = null;
  private boolean remote = false;
  private long client_duration;
  private long webparse_duration;
  private String web_action_parse = null;
  private long webload_duration;
  private String client_action=null;
  private String web_action_load=null;
  private String total_action_load = null;
  private LoadPageEvent (String pagename) {
    this.pageName = pagename;
  }
  
  /**
   * Returns null for pages other than the two initial pages. It also returns null for an initial
   * page once another event has been created since the last clear. After clear,
   * "static_newregnavi_tb" gets a new event, and a later request for the home page gets null. The
   * list is built on the first call, so CLIENTTYPE and INIT_GAME_URL are read only then.
   */
  public static LoadPageEvent getPageEvent(@NonNull String pagename) {
    if (initialPages == null) {
      initialPages = new Vector<String>();
      initialPages.add("static_newregnavi_tb");
      initialPages.add((PapayaConfig.CLIENTTYPE == 0 ? "static_home" : PapayaConfig.INIT_GAME_URL));
    }
    LoadPageEvent event = event_map.get(pagename);
    if ((event == null) && initialPages.contains(pagename) && !initPageLoaded) {
      initPageLoaded = true;
      event = new LoadPageEvent(pagename);
      event_map.put(pagename, event);
    }
    return event;
  }
 
  static void clear() {
    initPageLoaded = false;
    event_map.clear();
  }
  
  /**
   * Unlike clear(), leaves initPageLoaded set, so getPageEvent creates nothing new until clear()
   * runs.
   */
  static void finish() {
    event_map.clear();
  }
  
  public static LoadPageEvent removePageEvent(String pagename) {
    return event_map.remove(pagename);
  }
  
  
  public String getWebLoadAction() {
    return web_action_load == null ? null : LangUtils.format(web_action_load, remote ? "remote" : "local");
  }
  
  public void setClientAction(String action) {
    this.client_action = action;
  }
  
  public void setWebLoadAction(String action) {
    this.web_action_load = action;
  }
  
  public String getClientAction() {
    return client_action == null ? null : LangUtils.format(client_action, remote ? "remote" : "local");
  }
  
  public long getWebLoadDuration() {
    return webload_duration;
  }
  
  public String getPageName() {
    return pageName;
  }
  
  public void setWebLoadDuration(long value) {
     this.webload_duration = value;
  }
 
  public void setClientDuration(long value) {
    this.client_duration = value;
  }
  
  public String getClientEventLabel() {
    return valueToLevel(client_duration);
  }
  
  public String getWebLoadEventLabel() {
    return valueToLevel(webload_duration);
  }

  public long getClientDuration() {
    return client_duration;
  }

  public boolean isRemote() {
    return remote;
  }
  
  public void setRemote(boolean remote) {
    this.remote = remote;
  }
  
 
  /**
   * 700 gives "500-1000", and 120000 or more gives "120000-". A negative value gives "0-500",
   * because the first check, 500 > value, already holds.
   */
  private String valueToLevel(long value) {
    int i = 0;
    for (i = 0; i < LEVELS.length - 1; i++) {
      if (LEVELS[i + 1] > value) {
        break;
      }
    }
    if (i == LEVELS.length - 1) {
      return LangUtils.format("%d-", LEVELS[i]);
    } else {
      return LangUtils.format("%d-%d", LEVELS[i], LEVELS[i + 1]);
    }
  }

  public void setWebParseDuration(long webparse_duration) {
    this.webparse_duration = webparse_duration;
  }
  
  public long getWebParseDuration() {
    return webparse_duration;
  }

  public String getWebParseAction() {
    return web_action_parse == null ? null : LangUtils.format(web_action_parse, remote ? "remote" : "local");
  }

  public void setWebParseAction(String web_action_parse) {
    this.web_action_parse = web_action_parse;
  }
  
  public String getWebParseEventLabel() {
    return valueToLevel(webparse_duration);
  }
  
  /**
   * The total is the sum of the three phases: 800 + 1200 + 600 = 2600, labelled "1000-3000".
   */
  public String getTotalLoadEventLabel() {
    long total = webload_duration + client_duration + webparse_duration;
    return valueToLevel(total);
  }
  
  public long getTotalLoadDuration() {
    return webload_duration + client_duration + webparse_duration;
  }
  
  public void setTotalLoadAction(String actionName) {
    this.total_action_load = actionName;
  }
  
  public String getTotalLoadAction() {
    return total_action_load == null ? null : LangUtils.format(total_action_load, remote ? "remote" : "local");
  }
}
