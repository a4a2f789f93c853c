/*
 * Gathers device, network and storage facts and answers capability checks for the rest of the
 * program through static methods. initialize fills the public static fields from system services,
 * and later calls depend on those results. isTabletDevice reads WIDTH and HEIGHT, and
 * checkFreeSpace reads EXTERNAL_STORAGE_WRITABLE, so initialize should run first. Each probe sits
 * in its own try block inside a do/while(false), so a failing service leaves its field unset
 * without stopping the others. Capability checks build an Intent and go through supportIntent, and
 * the two JSON builders add device facts to a caller-supplied or new object.
 */
package com.jalvedex.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.service.AppAccountManager;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class SysUtils {
	/**
	 * Return values of getNetworkType; NULL also covers no active network and any type other than
	 * wifi or mobile.
	 */
	public static final int NETWORK_TYPE_NULL = 0;
	public static final int NETWORK_TYPE_WIFI = 1;
	public static final int NETWORK_TYPE_WAP = 2;
	public static final int NETWORK_TYPE_NET = 3;
	/**
	 * Default display size in pixels, set by initialize; both stay 0 if it has not run or the
	 * lookup failed.
	 */
	public static int HEIGHT, WIDTH;

	public static String TELE_DEVICE_ID, DEVICE_NAME, ANDROID_ID, MODEL_NAME,
			VERSION_NAME, WIFI_MAC, PHONE_NUMBER;
	/**
	 * 2 * 1024 * 1024 = 2,097,152 bytes; free space below this on either checked volume triggers
	 * the warning in checkFreeSpace.
	 */
	private static final long MIN_STORAGE_SIZE = 2 * 1024 * 1024;

	/**
	 * Set to true only when initialize manages to create a scratch file on mounted external
	 * storage.
	 */
	public static boolean EXTERNAL_STORAGE_WRITABLE = false;

	private SysUtils() {
	}

	public static void initialize(final @NonNull Context ctx) {
		do {
			try {
				TelephonyManager tm = (TelephonyManager) ctx
						.getSystemService(Context.TELEPHONY_SERVICE);
				// DEVICE_NAME takes the subscriber ID here, not a device name.
				TELE_DEVICE_ID = tm.getDeviceId();
				DEVICE_NAME = tm.getSubscriberId();
			} catch (Exception e) {
				if (LogUtils.D)
					LogUtils.d("Failed to get tele info: " + e);
			}
		} while (false);

		do {
			try {
				ANDROID_ID = Settings.Secure.getString(ctx
						.getContentResolver(), Settings.Secure.ANDROID_ID);
			} catch (Exception e) {
				LogUtils.w(e, "Failed to get ANDROID_ID");
			}
			// Both null and empty IDs are replaced, so ANDROID_ID is non-empty after this block.
			if (LangUtils.isEmpty(ANDROID_ID))
				ANDROID_ID = "emulator";
		} while (false);

		if (DEVICE_NAME == null)
			DEVICE_NAME = "";

		MODEL_NAME = Build.DEVICE;
		VERSION_NAME = Build.VERSION.RELEASE;

		do {
			try {
				WindowManager wm = (WindowManager) ctx
						.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				WIDTH = display.getWidth();
				HEIGHT = display.getHeight();
			} catch (Exception e) {
				LogUtils.e(e, "Failed to get display info");
			}
		} while (false);

		do {
			try {
				String state = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(state)) {
					File tmp = new File(Environment
							.getExternalStorageDirectory(), "__ppy_tmp");
					// A leftover from an earlier run is removed first, because createNewFile
					// returns false when the file already exists and that would read as not
					// writable.
					if (tmp.exists()) {
						tmp.delete();
					}
					// The scratch file is deleted again right after the test.
					if (tmp.createNewFile()) {
						EXTERNAL_STORAGE_WRITABLE = true;
						tmp.delete();
					}
				}
			} catch (Exception e) {
				if (LogUtils.D)
					LogUtils
							.d("Failed to test external storage writable: " + e);
			}
		} while (false);

		do {
			try {
				WifiManager wifi = (WifiManager) ctx
						.getSystemService(Context.WIFI_SERVICE);
				WifiInfo info = wifi.getConnectionInfo();
				// A missing address is stored as an empty string, so WIFI_MAC is non-null when
				// this block completes.
				if (info.getMacAddress() != null) {
					WIFI_MAC = info.getMacAddress();
				} else {
					WIFI_MAC = "";
				}
				if (LogUtils.D)
					LogUtils.d("GM  WIFI_MAC  %s", WIFI_MAC);

			} catch (Exception e) {
				if (LogUtils.D)
					LogUtils.d("Failed to get WIFI MAC: " + e);
			}
		} while (false);
		
		do {
			try {
				TelephonyManager tm = (TelephonyManager) ctx
						.getSystemService(Context.TELEPHONY_SERVICE);
				if (tm.getLine1Number() != null) {
					PHONE_NUMBER = tm.getLine1Number();
				} else {
					PHONE_NUMBER = "";
				}
				if (LogUtils.D)
					LogUtils.d("GM PHONE_NUMBER  %s", PHONE_NUMBER);
			} catch (Exception e) {
				if (LogUtils.D)
					LogUtils.d("Failed to get phone number: " + e);
			}
		} while (false);
	}

	/**
	 * True when at least one activity on the device can handle the intent; a null intent or any
	 * lookup failure gives false.
	 */
	public static boolean supportIntent(Intent i) {
		boolean bSupport = false;
		try {
			if (i != null) {
				Context appCtx = Papaya.getApplicationContext();
				List<ResolveInfo> acts = appCtx.getPackageManager()
						.queryIntentActivities(i, 0);
				if (acts != null && acts.size() > 0) {
					bSupport = true;
				}
			}
		} catch (Exception e) {
			LogUtils.e(e, "Failed in supportIntent");
		}
		return bSupport;
	}

	public static boolean supportPicasa() {
		boolean bSupport = false;
		do {
			try {
				Intent picasaupload = new Intent(Intent.ACTION_SEND);
				picasaupload.setType("image/jpeg");
				picasaupload.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// With an explicit component, the result is true only if that particular activity
				// is installed, not any app that accepts image shares.
				picasaupload.setComponent(new ComponentName(
						"com.google.android.apps.uploader",
						"com.google.android.apps.uploader.picasa.PicasaSettingsActivity"));
				bSupport = SysUtils.supportIntent(picasaupload);
			} catch (Exception e) {
				LogUtils.e(e, "Failed in supportPicasa");
			}
		} while (false);
		return bSupport;
	}

	public static boolean supportMarket() {
		boolean bSupport = false;
		do {
			try {
				bSupport = SysUtils.supportIntent(new Intent(
						Intent.ACTION_VIEW, Uri
								.parse("market://details?id=com.example.gameapp")));
			} catch (Exception e) {
				LogUtils.e(e, "Failed in supportMarket");
			}
		} while (false);
		return bSupport;
	}

	/**
	 * Returns 0 for a null path or when the lookup fails, which checkFreeSpace treats as too
	 * little space.
	 */
	public static long getFreeSpaceSize(@CheckForNull String catalog) {
		long size = 0;
		do {
			try {
				if (catalog == null)
					break;
				StatFs fs = new StatFs(catalog);
				// The cast to long comes before the multiply: 1,000,000 blocks of 4096 bytes give
				// 4,096,000,000, which is beyond the int maximum of 2,147,483,647.
				size = ((long) fs.getAvailableBlocks()) * fs.getBlockSize();
				LogUtils.i("freespace %d at %s", size, catalog);
			} catch (Exception e) {
				LogUtils.w(e, "Failed to get free space size at " + catalog);
			}
		} while (false);
		return size;
	}

	/**
	 * Checks app-private storage, then external storage only if it was found writable. Each volume
	 * under the limit shows its own warning, so up to two can appear.
	 */
	public static void checkFreeSpace(@CheckForNull Context ctx) {
		if (ctx == null)
			return;
		do {
			try {
				File dataDir = ctx.getFilesDir();
				do {
					final String catalog = dataDir.getAbsolutePath();
					if (getFreeSpaceSize(catalog) < MIN_STORAGE_SIZE) {
						ViewUtils.showToast(Papaya.getString("sys_nospace"), 1);
					}
				} while (false);
				do {
					if (EXTERNAL_STORAGE_WRITABLE) {
						final String catalog = Environment
								.getExternalStorageDirectory().getAbsolutePath();
						if (getFreeSpaceSize(catalog) < MIN_STORAGE_SIZE) {
							ViewUtils.showToast(Papaya.getString("sys_nospace"), 1);
						}
					}
				} while (false);
			} catch (Exception e) {
				LogUtils.w(e, "Failed to checkFreeSpace");
			}
		} while (false);
	}

	public static boolean isNetworkAvailable() {
		return isNetworkAvailable(null);
	}

	public static boolean isNetworkAvailable(Context appContext) {
		// Starts as true, so an exception thrown below leaves the answer as available. False comes
		// only from a missing context, a missing manager, or no connected active network.
		boolean available = true;
		try {
			if (appContext == null) {
				// A null argument, including from the no-argument overload, falls back to the
				// application context.
				appContext = Papaya.getApplicationContext();
			}
			if (appContext == null) {
				available = false;
				return available;
			}
			ConnectivityManager cm = (ConnectivityManager) appContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null) {
				available = false;
				return available;
			}
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info == null || !info.isConnected()) {
				available = false;
				return available;
			}
		} catch (Exception e) {
			LogUtils.w("Failed to check network status: " + e);
		}
		return available;
	}

	public static int getNetworkType() {
		int result = NETWORK_TYPE_NULL;
		Context appCtx = Papaya.getApplicationContext();
		ConnectivityManager conn = (ConnectivityManager) appCtx
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (conn != null) {
			NetworkInfo info = conn.getActiveNetworkInfo();
			if (info != null) {
				String strNetworkType = info.getTypeName();
				LogUtils.d("get net type NetworkType= %s", strNetworkType);
				// The type name is compared in both upper and lower case.
				if (strNetworkType.equals("WIFI")
						|| strNetworkType.equals("wifi")) {
					result = NETWORK_TYPE_WIFI;
				} else if (strNetworkType.equals("MOBILE")
						|| strNetworkType.equals("mobile")) {
					String apn = info.getExtraInfo();
					LogUtils.v("APN=%s", apn);
					// On mobile, an APN extra containing "wap" selects WAP; otherwise, including a
					// null APN, the result is NET.
					if (apn != null && apn.contains("wap")) {
						result = NETWORK_TYPE_WAP;
					} else {
						result = NETWORK_TYPE_NET;
					}
				}

			}
		}
		return result;
	}

	/**
	 * Returns the given object with keys added, or a new one when null is passed. putOpt leaves
	 * out keys whose value is null. An exception stops at that key but keeps the keys already
	 * added.
	 */
	@NonNull
	public static JSONObject getSystemInfo(
			@CheckForNull JSONObject options, @NonNull Context ctx) {
		if (options == null)
			options = new JSONObject();
		do {
			try {
				options.putOpt("A_ID", LangUtils.getDeviceID(ctx));
				options.putOpt("B.ID", Build.ID);
				options.putOpt("B.PRODUCT", Build.PRODUCT);
				options.putOpt("B.DEVICE", Build.DEVICE);
				options.putOpt("B.BOARD", Build.BOARD);
				options.putOpt("B.BRAND", Build.BRAND);
				options.putOpt("B.MODEL", Build.MODEL);
				options.putOpt("B.TYPE", Build.TYPE);
				options.putOpt("B.TAGS", Build.TAGS);
				options.putOpt("B.V.INCREMENTAL",
						Build.VERSION.INCREMENTAL);
				options.putOpt("B.V.RELEASE", Build.VERSION.RELEASE);
				options.putOpt("B.V.SDK", Build.VERSION.SDK);
				options.putOpt("Locale", Locale.getDefault().toString());
				options.putOpt("G.MARKET", SysUtils.supportMarket() ? 1 : 0);

				WindowManager wm = (WindowManager) ctx
						.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				options.putOpt("D.width", display.getWidth());
				options.putOpt("D.height", display.getHeight());

				options.putOpt("P.id", ctx.getApplicationContext()
						.getPackageName());
				options.putOpt("P.v", PapayaConfigBase.VERSION);
				options.putOpt("P.s", PapayaConfigBase.SOURCE);
				options.putOpt("P.l", PapayaConfigBase.LANG);
				options.putOpt("D.ACCOUNTS", AppAccountManager
						.getWrapper().listAccounts2JSON());
			} catch (Exception e) {
				if (LogUtils.D)
					LogUtils.d("Failed to get system info: " + e);
			}
		} while (false);
		return options;
	}

	/**
	 * Follows the same pattern as getSystemInfo for telephony and wifi values; a failure partway
	 * keeps the keys added before it.
	 */
	@NonNull
	public static JSONObject getTelephonyInfo(@CheckForNull JSONObject o,
			@NonNull Context ctx) {
		if (o == null)
			o = new JSONObject();
		do {
			try {
				TelephonyManager tm = (TelephonyManager) ctx
						.getSystemService(Context.TELEPHONY_SERVICE);
				o.putOpt("T.DeviceId", LangUtils.emptyAsNull(tm.getDeviceId()));
				o.putOpt("T.NetworkType", tm.getNetworkType());
				o.putOpt("T.PhoneType", tm.getPhoneType());
				o.putOpt("T.NetworkCountryIso", LangUtils.emptyAsNull(tm
						.getNetworkCountryIso()));
				o.putOpt("T.NetworkOperator", LangUtils.emptyAsNull(tm
						.getNetworkOperator()));
				o.putOpt("T.NetworkOperatorName", LangUtils.emptyAsNull(tm
						.getNetworkOperatorName()));
				o.putOpt("T.SimCountryIso", LangUtils.emptyAsNull(tm
						.getSimCountryIso()));
				o.putOpt("T.SimOperator", LangUtils.emptyAsNull(tm
						.getSimOperator()));
				o.putOpt("T.SimOperatorName", LangUtils.emptyAsNull(tm
						.getSimOperatorName()));
				o.putOpt("T.SubscriberId", LangUtils.emptyAsNull(tm
						.getSubscriberId()));
				o.putOpt("T.Line1Number", LangUtils.emptyAsNull(tm
						.getLine1Number()));

				WifiManager wifi = (WifiManager) ctx
						.getSystemService(Context.WIFI_SERVICE);
				o.putOpt("T.MacAddress", LangUtils.emptyAsNull(wifi
						.getConnectionInfo().getMacAddress()));
			} catch (Exception e) {
				if (LogUtils.D)
					LogUtils.d(e, "Failed to get telephony info");
			}
		} while (false);
		return o;
	}

	/**
	 * A null or empty name returns false without a lookup. GET_UNINSTALLED_PACKAGES also finds
	 * packages that were uninstalled but kept their data.
	 */
	public static boolean checkApkExist(String packageName) {
		if (packageName == null || "".equals(packageName))
			return false;
		try {
			Papaya.getApplicationContext().getPackageManager()
					.getApplicationInfo(packageName,
							PackageManager.GET_UNINSTALLED_PACKAGES);
		} catch (PackageManager.NameNotFoundException ignore) {
			return false;
		}
		return true;
	}

	public static boolean isTabletDevice(Context context) {
		boolean ret = false, ret_px = false;

		if (LogUtils.D)
			LogUtils.d("Tablet width %d h %d", WIDTH, HEIGHT);
		// Pixel test: true when the shorter side exceeds 480. For example, 1280x800 passes with
		// 800, while 800x480 fails because 480 is not above 480.
		if (WIDTH > 480 || HEIGHT > 480) {
			if ((HEIGHT > WIDTH ? WIDTH : HEIGHT) > 480) {
				ret_px = true;
			}
		}

		// The SDK string is parsed to an int to choose between the configuration test and the
		// density test.
		if (Integer.valueOf(Build.VERSION.SDK).intValue() >= 11) {
			Configuration con = context.getResources().getConfiguration();
			try {
				// isLayoutSizeAtLeast is looked up by reflection and called with 4. If that fails,
				// the method returns false even when the pixel test passed.
				Method mIsLayoutSizeAtLeast = con.getClass().getMethod(
						"isLayoutSizeAtLeast", int.class);
				Boolean r = (Boolean) mIsLayoutSizeAtLeast.invoke(con,
						0x00000004);

				ret = r.booleanValue();
				if (LogUtils.D)
					LogUtils.d("API > = 11Tablet width is Xhdpi %b", ret);
			} catch (Exception e) {
				return false;
			}
		} else {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			// Density times 160 gives dots per inch. Density 2.0 gives 320, above 240, so the
			// method returns true at once; 1.5 gives exactly 240 and falls back to the pixel test.
			int dpi = (int) (metrics.density * 160);
			if (LogUtils.D)
				LogUtils.d("API < 11Tablet width dpi %d", dpi);
			if (dpi > 240)
				return true;
		}
		return ret || ret_px;
	}
	
	/**
	 * True when the top activity of the most recently started task belongs to this app's package.
	 */
	public static boolean isAction(Context context) {
		ActivityManager mActivityManager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
	        boolean isAction = false;
	        List<ActivityManager.RunningTaskInfo> runningTaskInfos = mActivityManager.getRunningTasks(1);
	        if (!runningTaskInfos.isEmpty()) {

                    ComponentName topActivity = runningTaskInfos.get(0).topActivity;
                    if (topActivity.getPackageName().equals(context.getPackageName())) {
                        isAction = true;
                    }
            }
            return isAction;
    }
}
