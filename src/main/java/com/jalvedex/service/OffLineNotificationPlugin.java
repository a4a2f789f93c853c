/*
 * A service plugin that, about every ten minutes through tick, fetches the current user's pending
 * offline notifications and passes each one to GCMIntentService.parseMessage. doWork skips the
 * fetch when SysUtils.isAction is true, when the feature is off, or when no user ID is known. The
 * reply must be a JSON array of arrays.
 */
package com.jalvedex.service;

import android.app.NotificationManager;
import android.content.Context;

import com.google.android.gcm.GCMIntentService;
import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.Session;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.SysUtils;
import com.jalvedex.utils.WebUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class OffLineNotificationPlugin extends PPYBasePlugin {

	private String _pluginName;

	public static final int PAPAYA_OFFLINE_NOTIFICATION_CHAT = 0xbeef;
	public static final int PAPAYA_OFFLINE_NOTIFICATION_SNS = 0xdead;
	
	/**
	 * 600 * 1000 ms is ten minutes between fetches.
	 */
	public static final long CHECK_INTERVAL = 600 * 1000;
		
	private Context _ctx;
	
	public static final long TEST_INTERVAL = 15000;
	
	private void parseMessages(JSONArray mgses) throws JSONException, ClassCastException {
		if (mgses.length() == 0) {
			return;
		}
		
		for (int i = 0; i < mgses.length(); i++) {
			// Each entry must itself be an array; the first entry that is not throws
			// ClassCastException, and the entries after it are skipped.
			JSONArray msg = (JSONArray) mgses.get(i);
			GCMIntentService.parseMessage(_ctx, msg);
		}
	}
	
	/**
	 * Returns the response body, or "" after an IOException; the JSONArray constructor in doWork
	 * then throws on "", so that fetch ends with only a stack trace.
	 */
	private String sendSimpleHttp(int uid) {
		String ret = "";
		try {
			String tmp = Integer.toString(uid);
			Map<String, Object> par = new HashMap<String, Object>();
			par.put("uid", tmp);
			URL offnotify_url = WebUtils.createURL(WebUtils.compositeUrl(
					"home/json_offline_notification", par));
			InputStream is = offnotify_url.openStream();
			ret = IOUtils.stringFromStream(is);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	private void doWork() {
		if (SysUtils.isAction(_ctx)) {
			return;
		}
	    if (!PapayaConfig.ENABLE_OFFLINE_NOTIFICATION) {
	      return;
	    }

		Session session = Papaya.getSession();
		// Falls back to PapayaService.userid when there is no session; a uid of 0 means no user,
		// so nothing is fetched.
		int uid = session == null ? PapayaService.userid : session.getUserID();
		if (uid == 0) {
			return;
		}
		
		try {
			JSONArray messages = new JSONArray(sendSimpleHttp(uid));
			parseMessages(messages);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}
	
	public long getSleepLength() {
		return CHECK_INTERVAL;
	}

	public String getName() {
		return _pluginName;
	}

	public String getVersion() {
		return _version;
	}

	public void deactivate() {
		super.deactivate();
	}

	public void work() {	
		doWork();
	}	
	
	
	/**
	 * Removes the shown notification with this ID, for example one of the two constants above.
	 */
	public static void cancel(Context ctx, int id) {
		NotificationManager mgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		if (mgr != null) {
			mgr.cancel(id);
		}
	}

	
	public OffLineNotificationPlugin(Context ctx) {
		this._ctx = ctx;
		this._pluginName = "NotificationEN";
		GCMIntentService.initConst();
	}
}
