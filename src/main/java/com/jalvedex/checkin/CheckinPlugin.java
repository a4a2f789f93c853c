package com.jalvedex.checkin;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;

import com.jalvedex.db.PPYCheckinEventDB;
import com.jalvedex.game.GameConfig;
import com.jalvedex.service.AppManager;
import com.jalvedex.service.PPYBasePlugin;
import com.jalvedex.social.PPYSNSRegion;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.web.PapayaWebContentProvider;

import java.util.Date;
import java.util.List;

/**
 * Service plugin of the check-in: it watches which app is in front and, when a game comes to the
 * front, logs the launch and shows the check-in banner over it, unless the user closed check-in
 * for now or for ever in the close dialog.
 */
public class CheckinPlugin extends PPYBasePlugin {
	/**
	 * work() runs once per interval, every 5000 ms.
	 */
	private static final long CHECK_INTERVAL = 5 * 1000;
	/**
	 * How long one banner stays up: 10000 ms.
	 */
	private static final long BANNER_SHOW_LENGTH = 10 * 1000;
	/** "Don't check in" closes the banner for one day from the time it was chosen. */
	private static final long TEMP_DISABLE_LENGTH = 24 * 60 * 60 * 1000L;

	/** The one banner of the process; only touched on the main thread. */
	private static CheckinBanner banner;

	private Context _ctx;
	private String _pluginName;
	private String _lastPackage;

	/**
	 * The name puts the plugin into the check-in group with the band of its region, for example
	 * "CheckInEN/com.jalvedex.papayaandroidfarm".
	 */
	public CheckinPlugin(Context ctx) {
		_ctx = ctx;
		// Only REGION CHINA uses the CN prefix; every other region gets the EN one.
		_pluginName = (GameConfig.REGION == PPYSNSRegion.CHINA ? PPYCheckinGroup.CHECKIN_CN_PREFIX
				: PPYCheckinGroup.CHECKIN_EN_PREFIX) + "/" + ctx.getPackageName();
	}

	@Override
	public String getName() {
		return _pluginName;
	}

	@Override
	public String getVersion() {
		return _version;
	}

	@Override
	public long getSleepLength() {
		return CHECK_INTERVAL;
	}

	/**
	 * Acts only when the app in front has changed since the last look, so a game gets the banner
	 * once per launch; the app in front is judged once AppManager has loaded the app list.
	 */
	@Override
	public void work() {
		String pkg = foregroundPackage();
		// _lastPackage is left unchanged while AppManager is not initialized, so the app in front
		// is judged again once the list has loaded.
		if (pkg == null || pkg.equals(_lastPackage) || !AppManager.INITIALIZED) {
			return;
		}
		// Saved before _lastPackage is overwritten, so the banner is given the app that was in
		// front before this one.
		final String prev = _lastPackage;
		_lastPackage = pkg;
		if (AppManager.isGame(pkg) && !isDisabled()) {
			PPYCheckinEventDB.getDBInstance().appLaunched(pkg);
			final String current = pkg;
			// The banner is UI, so it is created and shown on the main looper. That keeps the
			// static banner on the main thread only.
			new Handler(_ctx.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					CheckinBanner.setPrevPackage(prev);
					CheckinBanner.setCurrentPackage(current);
					if (banner == null) {
						banner = new CheckinBanner(_ctx);
					}
					banner.show(BANNER_SHOW_LENGTH);
				}
			});
		}
	}

	static void hideBanner() {
		if (banner != null) {
			banner.hide();
		}
	}

	private String foregroundPackage() {
		try {
			ActivityManager am = (ActivityManager) _ctx.getSystemService(Context.ACTIVITY_SERVICE);
			// Only the topmost task is asked for. A missing task or a missing top activity gives
			// null, and work() then does nothing.
			List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
			if (tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null) {
				return tasks.get(0).topActivity.getPackageName();
			}
		} catch (Exception e) {
			LogUtils.w(e, "Failed to find the app in front");
		}
		return null;
	}

	/**
	 * Reads the settings the close dialog saves: closed for ever (disable temp 2), or closed for now
	 * (disable temp 1) less than a day ago.
	 */
	private boolean isDisabled() {
		// Neither temp setting counts unless the pop-up was marked closed with "1".
		if (!"1".equals(readSetting("global_cache_checkin2_pop_closed"))) {
			return false;
		}
		String temp = readSetting("GLOBAL_SETTING_DISABLE_TEMP");
		if ("2".equals(temp)) {
			return true;
		}
		if ("1".equals(temp)) {
			String date = readSetting("GLOBAL_SETTING_DISABLE_TEMP_DATE");
			try {
				// An empty date gives false. For example, a close saved 23 hours ago still
				// disables, and one saved 25 hours ago does not.
				return !LangUtils.isEmpty(date) && System.currentTimeMillis() - Date.parse(date) < TEMP_DISABLE_LENGTH;
			} catch (IllegalArgumentException e) {
				// An unparsable date falls through to false, so the banner shows again.
				LogUtils.w("bad check-in close date %s", date);
			}
		}
		return false;
	}

	/**
	 * As the close dialog reads them: the web content provider first, then the "settings"
	 * preferences.
	 */
	private String readSetting(String key) {
		String value = null;
		try {
			value = PapayaWebContentProvider.queryProvider(key);
		} catch (Exception e) {
			LogUtils.w(e, "Failed to read %s from the provider", key);
		}
		// A provider that failed or gave null or "" falls back to the preferences.
		if (LangUtils.isEmpty(value)) {
			value = _ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).getString(key, null);
		}
		return value;
	}
}
