/*
 * Holds one analytics event as a key-value map plus the address it is posted to. It converts the
 * event to a URL-encoded post body, or to a JSON string for storage. parseJson reverses
 * toDbSaveString: it moves the address out of the JSON and passes the remaining keys back as
 * parameters. The DateFormat is static and shared by all records.
 */
package com.jalvedex.analytics;

import com.jalvedex.base.PapayaConfig;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class EventRecord{
	
  public static final String APPID = "appid";
  public static final String APPVERSION = "appversion";
  public static final String HISTORY = "history";
  public static final String TIME = "time";
  public static final String DESCRIPTION = "desc";
  public static final String ADDRESS = "address";
  public static final String EVENTTYPE = "eventtype";

  /**
   * A fixed zone for the time stamp, independent of the device's own zone.
   */
  public static final String TIMEZONE = "GMT-07:00";
  private static DateFormat _format = null;

  private String postUrl;
  private Map<String, Object> params = new HashMap<String, Object>();

	/**
	 * Defaults are written first and the caller's params after, so a caller value for time, appid,
	 * appversion or history replaces the default. That is how parseJson keeps the stored time and
	 * id.
	 */
	public EventRecord (String appid, Map<String, Object> params, String url) {
	  if (_format == null) {
	    _format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	    _format.setTimeZone(TimeZone.getTimeZone(TIMEZONE));
	  }
    this.postUrl = url;
    Calendar cal = Calendar.getInstance();
    Date datetime = cal.getTime();
    this.params.clear();
    setHistory("0");
    this.params.put(TIME, _format.format(datetime));
    this.params.put(APPID, appid);
    this.params.put(APPVERSION, String.valueOf(PapayaConfig.VERSION));
    if (params != null) {
      this.params.putAll(params);
    }
	}
	
	public EventRecord(String appid, Map<String, Object> params) {
	  this(appid, params, null);
	}

	public void addParam(String name, Object value) {
	  if (name != null) {
	    params.put(name, value);
	  }
	}
	
	public void removeParam(String name) {
    if (name != null) {
      params.remove(name);
    }
	}
	
	/**
	 * Skips the "id" key and null values. Keys and values are URL-encoded, and a + in an encoded
	 * value becomes %20, so "desc" = "a b" gives "desc=a%20b&". Every pair ends with &, including
	 * the last.
	 */
	public String toURLPostParamString() {
	  StringBuilder builder = new StringBuilder();
	  String pairs;
		for (String key: params.keySet()) {
			if (!"id".equals(key) && params.get(key) != null)
        builder.append(URLEncoder.encode(key)+
            "="+
            URLEncoder.encode(params.get(key).toString()).replace("+", "%20")+"&");
		}
		pairs = builder.toString();
		return pairs;
	}

  /**
   * The address goes in under the ADDRESS key, replacing any param with that key.
   */
  public String toDbSaveString() {
    JSONObject jsonObj = new JSONObject((Map<?, ?>) params);
    try {
      jsonObj.put(ADDRESS, postUrl);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    String s = jsonObj.toString();
    return s;
  }
  
  /**
   * Returns null when the string is not valid JSON.
   */
  public static EventRecord parseJson(String jsonString) {
    EventRecord record = null;
    JSONObject jsonObj = null;
    try {
      jsonObj = new JSONObject(jsonString);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    
    if (jsonObj != null) {
      String appid = jsonObj.optString(APPID);
      if (appid != null) {
        String address = jsonObj.optString(ADDRESS);
        if (address != null) {
          jsonObj.remove(ADDRESS);
          Map<String, Object> params = new HashMap<String, Object>();
          for (Iterator<String> iterator = jsonObj.keys(); iterator.hasNext();) {
            String key = iterator.next();
            params.put(key, jsonObj.opt(key));    
          }
          record = new EventRecord(appid, params, address);
        }
      }
    }
    return record;
  }
  
  /**
   * String.valueOf turns a missing key into the text "null".
   */
  public String getEventType() {
    return String.valueOf(params.get(EVENTTYPE));
  }
  
  public void setEventType(String eventtype) {
    params.put(EVENTTYPE, eventtype);
  }
  
  public String getHistory() {
    return String.valueOf(params.get(HISTORY));
  }
  
  public void setHistory(String history) {
    params.put(HISTORY, history);
  }
  
  public String getDescription() {
    return String.valueOf(params.get(DESCRIPTION));
  }
  
  public void setDescription(String description) {
    params.put(DESCRIPTION, description);
  }

  public String getId() {
    return String.valueOf(params.get("id"));
  }
  
  public void setId(String id) {
    params.put("id", id);
  }
  
  public String getPostUrl() {
    return postUrl;
  }
  
  public void setPostUrl(String posturl) {
    this.postUrl = posturl;
  }
}
