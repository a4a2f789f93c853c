package com.jalvedex.checkin;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.jalvedex.Papaya;
import com.jalvedex.base.Session;
import com.jalvedex.db.PPYCheckinEventDB;
import com.jalvedex.service.AppManager;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.SysUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Check-in helpers shared by the banner, the dialogs and the service plugin: the check-in request
 * and the handler that turns its outcome into UI on the main thread.
 */
public class CheckinUtil {
	private static final String CHECKIN_URL = "misc/json_checkin";

	/**
	 * These what codes are read only by CheckinHandler.handleMessage and must stay distinct from
	 * one another.
	 */
	private static final int MSG_DISMISS_PROGRESS = 1;
	private static final int MSG_RESULT = 2;
	private static final int MSG_LOGIN = 3;
	private static final int MSG_CONNECTION_FAILED = 4;
	private static final int MSG_CHECKIN_FAILED = 5;
	private static final int MSG_NO_CONNECTION = 6;
	private static final int MSG_ERROR_RESPONSE = 7;

	private CheckinUtil() {
	}

	public static void setupConfig(Context ctx) {
		CheckinConfig.setup(ctx);
	}

	/**
	 * Takes the check-in banner off the screen, if one is showing.
	 */
	public static void tryHide(Context ctx) {
		new Handler(ctx.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				CheckinPlugin.hideBanner();
			}
		});
	}

	/**
	 * The signed-in user's id, or null when no user is signed in.
	 */
	public static String getUser() {
		Session session = Papaya.getSession();
		// A missing session and a user id of 0 both mean that no user is signed in.
		int uid = session == null ? 0 : session.getUserID();
		return uid == 0 ? null : String.valueOf(uid);
	}

	/**
	 * The installed app's label, or the package name when the app is unknown.
	 */
	public static String resolveAppName(Context ctx, String pkg) {
		String name = AppManager.getName(pkg);
		if (LangUtils.isEmpty(name) && pkg != null) {
			try {
				PackageManager pm = ctx.getPackageManager();
				name = pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
			} catch (PackageManager.NameNotFoundException e) {
				LogUtils.w("unknown package %s", pkg);
			}
		}
		// When no label is found, the package name is returned instead; a null pkg gives null.
		return LangUtils.isEmpty(name) ? pkg : name;
	}

	/**
	 * Checks the user in for pkg with the saved credential and reports to handler: first
	 * dismissProgressDialog, then the result dialog, a login request (the server refused the
	 * credential, res < 0), or the failure. Blocks on the network, so it runs off the main thread.
	 */
	public static void sendCheckinRequest(String token, String pkg, String url, Context ctx, CheckinHandler handler) {
		Message msg;
		if (!SysUtils.isNetworkAvailable(ctx)) {
			// A missing network is recorded in the event database before the handler is told.
			PPYCheckinEventDB.getDBInstance().networkInvalid(pkg);
			msg = handler.obtainMessage(MSG_NO_CONNECTION);
		} else {
			HttpURLConnection conn = null;
			try {
				// Each value is URL-encoded in UTF-8, with null sent as empty. For example, a
				// package "a b" is sent as "a+b".
				String data = LangUtils.format("credential=%s&package=%s&source=%s&version=%s&lang=%s",
						encode(token), encode(pkg), encode(CheckinConfig.SOURCE), encode(CheckinConfig.VERSION),
						encode(CheckinConfig.LANG));
				// The path is joined to DEFAULT_WEB_HOST with no separator added.
				conn = (HttpURLConnection) new URL(CheckinConfig.DEFAULT_WEB_HOST + CHECKIN_URL).openConnection();
				// With output enabled, HttpURLConnection sends the request as a POST.
				conn.setDoOutput(true);
				OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
				wr.write(data);
				// The body must be written and closed before getResponseCode sends the request.
				wr.close();
				int code = conn.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					// The status code goes in arg1 and the reason phrase in obj, which
					// errorResponse receives.
					msg = handler.obtainMessage(MSG_ERROR_RESPONSE, code, 0, conn.getResponseMessage());
				} else {
					InputStream is = conn.getInputStream();
					CheckinResult result;
					try {
						result = CheckinResult.fromJSON(new JSONObject(IOUtils.stringFromStream(is)), pkg);
					} finally {
						// The stream is closed even when the body is not valid JSON.
						IOUtils.close(is);
					}
					// res 0 and positive values both go to the result dialog; only a negative res
					// asks for a login.
					if (result.getRes() < 0) {
						msg = handler.obtainMessage(MSG_LOGIN, url);
						Bundle bundle = new Bundle();
						// The app name travels in the bundle because obj already carries the url.
						bundle.putString("appname", resolveAppName(ctx, pkg));
						msg.setData(bundle);
					} else {
						msg = handler.obtainMessage(MSG_RESULT, result);
					}
				}
			} catch (JSONException e) {
				// An unparsable body counts as a failed check-in, not a connection failure, so
				// nothing is written to the event database.
				LogUtils.w(e, "Invalid check-in reply");
				msg = handler.obtainMessage(MSG_CHECKIN_FAILED);
			} catch (IOException e) {
				LogUtils.w(e, "Check-in connection failed");
				// Only I/O failures are recorded in the event database as connection failures.
				PPYCheckinEventDB.getDBInstance().connectionFailed(pkg);
				msg = handler.obtainMessage(MSG_CONNECTION_FAILED);
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
		// Both messages go to the same handler, so the progress dialog is dismissed before the
		// outcome is handled.
		handler.sendEmptyMessage(MSG_DISMISS_PROGRESS);
		handler.sendMessage(msg);
	}

	private static String encode(String s) throws IOException {
		// Null becomes "", so a missing config value is sent as an empty parameter.
		return URLEncoder.encode(s == null ? "" : s, "UTF-8");
	}

	/**
	 * Runs the outcome of a check-in on the main thread. A successful reply is shown in a
	 * CheckinDialog of type TYPE_CHECKIN; the other outcomes are left to the subclass.
	 */
	public abstract static class CheckinHandler extends Handler {
		private Context context;

		public CheckinHandler(Context context) {
			// Bound to the main looper, so the abstract callbacks can touch views.
			super(context.getMainLooper());
			this.context = context;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DISMISS_PROGRESS:
				dismissProgressDialog();
				break;
			case MSG_RESULT: {
				CheckinDialog dialog = new CheckinDialog(context, CheckinDialog.TYPE_CHECKIN);
				// The cast relies on MSG_RESULT always carrying a CheckinResult, which
				// sendCheckinRequest does.
				dialog.setResult((CheckinResult) msg.obj);
				dialog.show();
			}
				break;
			case MSG_LOGIN:
				login(msg.getData().getString("appname"), (String) msg.obj);
				break;
			case MSG_CONNECTION_FAILED:
				connectionFailed();
				break;
			case MSG_CHECKIN_FAILED:
				checkinFailed();
				break;
			case MSG_NO_CONNECTION:
				noConnection();
				break;
			case MSG_ERROR_RESPONSE:
				errorResponse(msg.arg1, (String) msg.obj);
				break;
			default:
				LogUtils.w("unknown check-in message %d", msg.what);
				break;
			}
		}

		protected abstract void dismissProgressDialog();

		protected abstract void login(String appName, String url);

		protected abstract void connectionFailed();

		protected abstract void checkinFailed();

		protected abstract void noConnection();

		protected abstract void errorResponse(int code, String msg);
	}
}
