/*
 * Tracks game-issued HTTP requests and delayed notifications under one shared id counter and
 * routes their outcomes back into `GameEngine` callbacks. `add` and `addPost` register a request
 * and start it, directly on the main thread or otherwise through `ViewUtils.runInHandlerThread`.
 * The shared `CommonDelegate` then calls the engine callback with the id, a success flag, the data
 * and the caller's param, and unregisters the request. It does this only while the request is
 * still registered, which is how `cancel` suppresses late callbacks. `addNotification` schedules a
 * timer that posts a system notification whose tap starts `ResumeGameService`. Static helpers
 * convert between JSON, script values and URI encoding.
 */
package com.jalvedex.game;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.UrlRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameHttpRequestManager {

  /**
   * In-flight requests. Membership in this list decides whether a completion is still delivered to
   * the engine.
   */
  private ArrayList<GameHttpUrlRequest> requests = new ArrayList<GameHttpUrlRequest>(10);
  private CommonDelegate commonDelegate = new CommonDelegate();
  GameEngine engine;
  /**
   * Pending notification callbacks, matched by id when a notification is tapped.
   */
  private ArrayList<NotificationCallback> notifications = new ArrayList<NotificationCallback>(10);
  public GameHttpRequestManager(GameEngine engine) {
    this.engine = engine;
  }

  /**
   * Removes and returns the first callback with this id, or null if none is registered or it was
   * already popped.
   */
  public synchronized NotificationCallback popNotitification(int id){
	
	for(int i=0;i<notifications.size();++i){
		NotificationCallback n = notifications.get(i);
		if(n.id == id)
			return notifications.remove(i);
	}
	return null;  
  }
  
  /**
   * Emptying the list also makes any still-pending timer skip posting, because its run check no
   * longer finds its callback.
   */
  public void clearNotifications(){
	  notifications.clear();
  }

  public synchronized Notification getNotification(){
	  return gameNotification;
  }
  
  public synchronized int getNotificationId(){
	  return gameNotificationId;
  }
  
  public synchronized int getNotificationDealy(){
	  return gameNotificationDelay;
  }
  
	/**
	 * One counter serves both requests and notifications, so ids are unique across both kinds. The
	 * first id is 1, which lets 0 mean failure in `addNotification`.
	 */
	int requestCount = 0;
	private Notification gameNotification = null;
	private int gameNotificationId = 0;
	private int gameNotificationDelay = 0;
	/**
	 * `delay` is in seconds: a delay of 5 fires the timer after 5000 ms. Each call creates its own
	 * daemon Timer. The return value is the new id, or 0 if setup threw.
	 */
	public synchronized int addNotification(final String title, final String text, final int flags, final int icon, long delay, ObjNative _func, final Object param){
	    try{
		    ++requestCount;
		    final NotificationCallback cb = new NotificationCallback();
		    cb.id = requestCount;
		    cb.func = _func;
		    cb.param = param;
		    
		    notifications.add(cb);
		    
		    Timer timer = new Timer(true);
		    timer.schedule(new TimerTask() {

				@Override
				public void run() {
					// If the callback was popped earlier, for instance by clearNotifications,
					// nothing is shown; else it stays for the tap (ResumeGameService pops it).
					NotificationCallback fcb;
					synchronized (GameHttpRequestManager.this) {
						fcb = notifications.contains(cb) ? cb : null;
					}
			        if(fcb != null){

				        Notification n = new Notification();
				        // An icon code of 1 or 2 picks a specific drawable, and any other value
				        // uses the default one.
				        if (icon == 1) {
							n.icon =  RR.drawableID("ppy_notification_i", false);
						}else if (icon == 2) {
							n.icon =  RR.drawableID("ppy_notification_e", false);
						}else {
							n.icon =  RR.drawableID("ppy_notification_s", false);
						}
				        n.when = System.currentTimeMillis();
				        n.defaults = flags;

				        n.flags |= Notification.FLAG_AUTO_CANCEL;
				        // Lights are requested when the `DEFAULT_LIGHTS` bit is set in `flags` or
				        // when defaults equals `DEFAULT_ALL`.
				        if(((flags & Notification.DEFAULT_LIGHTS)>0) || (n.defaults == Notification.DEFAULT_ALL))
					        n.flags |= Notification.FLAG_SHOW_LIGHTS;		
				        
						Intent notificationIntent = new Intent(Papaya.getApplicationContext(), ResumeGameService.class);
						// A unique data URI makes each Intent distinct, so `FLAG_UPDATE_CURRENT`
						// with request code 0 does not overwrite the id extra of an earlier
						// notification's PendingIntent.
						notificationIntent.setData(android.net.Uri.parse("test://" + System.currentTimeMillis()));
					    notificationIntent.putExtra(ResumeGameService.EXTRA_NAME, fcb.id);
						PendingIntent contentIntent = PendingIntent.getService(Papaya.getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						// The notification is posted under the callback id, so each
						// `addNotification` call gets its own slot, and the tap passes that same
						// id to `ResumeGameService`.
						n.setLatestEventInfo(Papaya.getApplicationContext(), title, text, contentIntent);
				        ((NotificationManager)Papaya.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).notify(fcb.id, n);	

			        }
				}
			}, 1000 * delay);//1000 milliseconds = 1 Second 

		    
		    int rid = cb.id;
		    return rid;
	    }catch(Exception e){
	    	LogUtils.w(e,"failed in showNotification");
	    }
	    return 0;
	  }
  

  /**
   * add post request
   */
  public synchronized int addPost(String url, boolean json, ObjNative callbackFunc, Object data, final int timeout, final Object param) {
    // `timeout` and `param` travel with the request. `param` comes back as the fourth callback
    // argument.
    requestCount++;
    final GameHttpPostRequest request = new GameHttpPostRequest(requestCount, WebUtils.createURL(url), json, callbackFunc, data, timeout, param);
    request.setDelegate(commonDelegate);
    requests.add(request);
    // The start must happen on the main thread or be handed to `ViewUtils.runInHandlerThread`. The
    // request is registered before starting, so a fast completion still finds it in `requests`.
    if (ViewUtils.isMainThread()) {
      request.start(false);
    } else {
      ViewUtils.runInHandlerThread(new Runnable() {
        @Override
        public void run() {
          request.start(false);
        }
      });
    }
    // This id is the handle for `find` and `cancel` and the first argument of the callback.
    return request.id;
  }
  
  /**
   * add get request
   * @param url
   * @param json
   * @param callbackFunc
   */
  public synchronized int add(String url, boolean json, ObjNative callbackFunc) {
    requestCount++;
    final GameHttpUrlRequest request = new GameHttpUrlRequest(requestCount, WebUtils.createURL(url), json, callbackFunc);
    request.setDelegate(commonDelegate);
    requests.add(request);
    if (ViewUtils.isMainThread()) {
      request.start(false);
    } else {
      ViewUtils.runInHandlerThread(new Runnable() {
        @Override
        public void run() {
          request.start(false);
        }
      });
    }
    return request.id;
  }
  
  public synchronized int add(String url, boolean json, ObjNative callbackFunc, final int timeout, final Object param) {
	    requestCount++;
	    final GameHttpUrlRequest request = new GameHttpUrlRequest(requestCount, WebUtils.createURL(url), json, callbackFunc, timeout, param);
	    request.setDelegate(commonDelegate);
	    requests.add(request);
	    if (ViewUtils.isMainThread()) {
	      request.start(false);
	    } else {
	      ViewUtils.runInHandlerThread(new Runnable() {
	        @Override
	        public void run() {
	          request.start(false);
	        }
	      });
	    }
	    return request.id;
	  }

  /**
   * A linear search over the in-flight requests. It returns null once a request has completed,
   * failed or been cancelled, because each of those removes it.
   */
  public synchronized GameHttpUrlRequest find(int id) {
    for (int i = 0; i < requests.size(); i++) {
      GameHttpUrlRequest request = requests.get(i);
      if (request.id == id) {
        return request;
      }
    }
    return null;
  }

  /**
   * Removing the request means the delegate ignores any later finish or failure, so the callback
   * never fires. Returns false for an unknown or already finished id.
   */
  public synchronized boolean cancel(int id) {
    GameHttpUrlRequest request = find(id);
    if (request != null) {
      request.cancel();
      requests.remove(request);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Hands the non-null callback and param of every in-flight request to `engine.touchobj`.
   */
  public synchronized void touchCallbacks() {
    for (int i = 0; i < requests.size(); i++) {
      GameHttpUrlRequest request = requests.get(i);
      if (request.func != null) engine.touchobj(request.func);
      if (request.param != null) engine.touchobj(request.param);
    }
  }
  
  /**
   * Object and array text is parsed directly. A bare scalar is wrapped in brackets and element 0
   * is taken, so "42" becomes "[42]" and then Integer 42. Any parse failure, including null
   * content failing on trim, is logged and returns null.
   */
  public static Object jsonString2java(String content) {
	    Object json = null;
	    try {
	      content = content.trim();
	      if (content.startsWith("{")) {
	        json = json2java(new JSONObject(content));
	      } else if (content.startsWith("[")) {
	        json = json2java(new JSONArray(content));
	      } else {
	        content = "[" + content + "]";
	        json = json2java(new JSONArray(content).opt(0));
	      }
	    } catch (Exception e) {
	    	LogUtils.w("Failed to convert json to script object: " + e);
	    }
	    return json;
	  }
  
  private static final byte[] EMPTY_BYTES = new byte[0];

  
  /**
   * Lists become JSONArray and Maps become JSONObject, with keys passed through `utf8_decode`.
   * `byte[]` becomes a decoded String, null becomes `JSONObject.NULL`, and other values pass
   * through unchanged. A map entry that fails to convert is printed and skipped.
   */
  public static Object java2jsonValue(Object o) {
    if (o instanceof List) {
      JSONArray array = new JSONArray();
      for (Object v : ((List) o)) array.put(java2jsonValue(v));
      return array;
    } else if (o instanceof Map) {
      JSONObject object = new JSONObject();
      Map map = (Map) o;
      for (Object k : map.keySet()) {
        try {
          Object v = java2jsonValue(map.get(k));
          object.put(LangUtils.utf8_decode(k), v);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      return object;
    } else if (o instanceof byte[]) {
      return LangUtils.utf8_decode(o);
    } else if (o == null) {
      return JSONObject.NULL;
    } else {
      return o;
    }
  }
  
  /**
   * Inverse of `java2jsonValue`. Numbers are truncated to int, so 3.9 gives 3 and values beyond
   * int range wrap. Booleans become 1 or 0, JSON null becomes Java null, and strings and object
   * keys go through `LangUtils.utf8_encode`.
   */
  public static Object json2java(Object json) {
    if (json instanceof JSONObject) {
      JSONObject jsonObject = (JSONObject) json;
      HashMap table = new HashMap(jsonObject.length());
      JSONArray keys = jsonObject.names();
      if (keys != null) {
        for (int i = 0; i < keys.length(); i++) {
          String key = keys.optString(i);
          table.put(LangUtils.utf8_encode(key), json2java(jsonObject.opt(key)));
        }
      }
      return table;
    } else if (json instanceof JSONArray) {
      JSONArray jsonArray = (JSONArray) json;
      Vector v = new Vector(jsonArray.length());
      for (int i = 0; i < jsonArray.length(); i++) v.add(json2java(jsonArray.opt(i)));
      return v;
    } else if (json instanceof Number) {
      return Integer.valueOf(((Number) json).intValue());
    } else if (json == JSONObject.NULL) {
      return null;
    } else if (json instanceof Boolean) {
      return ((Boolean) json) ? 1 : 0;
    } else if (json instanceof String) {
      return LangUtils.utf8_encode((String) json);
    } else {
      return json;
    }
  }
  
  public static String valueToString(Object value) throws JSONException {
    // `value.equals(null)` catches `JSONObject.NULL`, whose equals reports true for null, so it
    // serialises as null rather than as a quoted string.
    if (value == null || value.equals(null)) {
      return "null";
    }
    if (value instanceof Number) {
      return JSONObject.numberToString((Number) value);
    }
    if (value instanceof Boolean) {
      return value.toString();
    }
    if (value instanceof JSONObject) {
      return ((JSONObject) value).toString();
    }
    if (value instanceof JSONArray) {
      return ((JSONArray) value).toString();
    }
    // Anything that is not a number, boolean, object or array is emitted as a quoted, escaped JSON
    // string.
    return JSONObject.quote(value.toString());
  }
  
  /**
   * convert java object to JSON string
   */
  public static String jsonDumps(Object o) {
    // Any conversion error yields an empty string rather than an exception.
    String s = "";
    try {
      s = valueToString(java2jsonValue(o));
    } catch (Exception e) {}
    return s;
  }

  /**
   * A Map becomes key=value pairs joined by '&' in the map's iteration order, for example
   * {a:1,b:2} gives "a=1&b=2". A null value encodes to null and is appended as the text "null".
   */
  public static String uri_encode(Object value) {
    if (value == null) {
      return null;
    } else if (value instanceof byte[]) {
      return Uri.encode(LangUtils.utf8_decode(value));
    } else if (value instanceof Map) {
      Map map = (Map) value;
      StringBuilder builder = new StringBuilder();
      int i = 0;
      for (Object key : map.keySet()) {
        builder.append(uri_encode(key)).append('=').append(uri_encode(map.get(key)));
        if (i < map.size() - 1) builder.append('&');
        i++;
      }
      return builder.toString();
    } else {
      return Uri.encode(value.toString());
    }
  }
  
  /**
   * `byte[]` is decoded as UTF-8 text before URI decoding. Other values use their `toString`.
   */
  public static String uri_decode(Object o) {
    if (o == null) {
      return null;
    } else if (o instanceof byte[]) {
      return Uri.decode(LangUtils.utf8_decode(o));
    } else {
      return Uri.decode(o.toString());
    }
  }

  /**
   * One instance is shared by every request. It locks the manager so that delivery and removal do
   * not interleave with `add`, `cancel` or `find`.
   */
  private class CommonDelegate implements UrlRequest.RequestDelegate {
    @Override
    public synchronized void requestFinished(UrlRequest request) {
      try {
        GameHttpUrlRequest gameRequest = (GameHttpUrlRequest) request;
        synchronized (GameHttpRequestManager.this) {
          // A request that was cancelled is no longer in the list, so its callback is skipped.
          if (requests.contains(gameRequest)) {
            if (gameRequest.func != null) {
              byte[] data = request.getData();
              if (gameRequest.json) {
                Object json = jsonString2java(IOUtils.decodeData(data, "UTF-8"));
                // Callback arguments are the request id, 1 for success, the parsed JSON value (or
                // the raw bytes in the non-JSON branch), and the caller's param.
                engine.callfunc(gameRequest.func, new Object[] { gameRequest.id, 1, json, gameRequest.param });
              } else {
                engine.callfunc(gameRequest.func, new Object[] { gameRequest.id, 1, data, gameRequest.param });
              }
            }
            // Removal comes after the callback, so `find` still sees the request while its
            // callback runs.
            requests.remove(gameRequest);
          }
        }
      } catch (Exception e) {
    	  LogUtils.w("Failed to invoke request callback: " + e);
      }
    }
	@Override
	public void requestFailed(UrlRequest request, int status) {
		try {
	        GameHttpUrlRequest gameRequest = (GameHttpUrlRequest) request;
	        synchronized (GameHttpRequestManager.this) {
	          if (requests.contains(gameRequest)) {
	            if (gameRequest.func != null) {
	                // Failure passes 0 and null data. The status argument is not forwarded to the
	                // script.
	                engine.callfunc(gameRequest.func, new Object[] { gameRequest.id, 0, null, gameRequest.param });
	              }
	            requests.remove(gameRequest);
	          }
	        }
	      } catch (Exception e) {
	    	  LogUtils.w("Failed to invoke request failed callback: " + e);
	      }
	}
  }
}
