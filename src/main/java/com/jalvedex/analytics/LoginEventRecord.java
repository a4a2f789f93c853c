/*
 * Builds a login event of type "1", posted to the default web host's log/json_addLogin path and
 * carrying the user id. The success form adds errorid "-1" and the login time; the failure form
 * adds the given error id. These are added after the caller's params and replace them.
 */
package com.jalvedex.analytics;

import com.jalvedex.base.PapayaConfig;

import java.util.Map;

public class LoginEventRecord extends EventRecord{

  public LoginEventRecord(String appid, String userId, Map<String, Object> params) {
    super(appid, params, PapayaConfig.DEFAULT_WEB_HOST + "log/json_addLogin");
    setEventType("1");
    addParam("userid", userId);
  }
  
  public LoginEventRecord(long loginTime, String appid, String userId, Map<String, Object> params) {
    this(appid, userId, params);
    addParam("errorid", "-1");
    addParam("logintime", loginTime);
  }

  public LoginEventRecord(String errorId, String appid, String userId, Map<String, Object> params) {
    this(appid, userId, params);
    addParam("errorid", errorId);
  }
}
