/*
 * Keeps a static map from package name to label for the installed applications. initialize fills
 * it once on a background task, and addInstalledApp and removeUninstalledApp edit it afterwards.
 * With the checkin flag on, each package is also written to the checkin database, which answers
 * isGame and the typed listing. Until the map is ready, isInstalled asks PackageManager directly.
 */
package com.jalvedex.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.db.PPYCheckinDBBase;
import com.jalvedex.utils.LogUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class AppManager {
	/**
	 * Set true only after the scanned map has replaced INSTALLED_APPS.
	 */
	public static boolean INITIALIZED = false;
	/**
	 * Guarded by init_lock during the scan, so a second scan that overlaps the first returns null
	 * instead of scanning again.
	 */
	private static boolean initializing = false;

	private static Object init_lock = new Object();
	
	public static final class AppInfo {
		public String packageName;
		public String name;
		
		public AppInfo(String packageName, CharSequence name) {
			this.packageName = packageName;
			this.name = (name == null ? null : name.toString());
		}
	}

	private static HashMap<String, AppInfo> INSTALLED_APPS = new HashMap<String, AppInfo>();
	private static AsyncTask<Void, Integer, HashMap<String, AppInfo>> inittask;
	
	/**
	 * Returns at once if already initialized; otherwise the scan runs off the calling thread, and
	 * the map is filled only in onPostExecute.
	 */
	public static void initialize(@NonNull final Context ctx) {
		if (INITIALIZED) {
			return;
		}
		
		inittask = new AsyncTask<Void, Integer, HashMap<String, AppInfo>>() {

			@Override
			protected HashMap<String, AppInfo> doInBackground(Void... arg0) {
				// init_lock serializes only the scan; readers lock AppManager.class, so they keep
				// seeing the old map while the scan runs.
				synchronized (init_lock) {
					if (initializing){
						LogUtils.i("already initializing!");
						return null;
					}
					
					initializing = true;
					LogUtils.i("start!");
					HashMap<String, AppInfo> infos = new HashMap<String, AppInfo>();
					try {
						PackageManager pm = Papaya.getApplicationContext().getPackageManager(); 
						List<ApplicationInfo> applications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
						for (ApplicationInfo applicationInfo : applications) {
							infos.put(applicationInfo.packageName, new AppInfo(applicationInfo.packageName, pm.getApplicationLabel(applicationInfo)));
							// only store apps in DB if checkin on
							if (PapayaConfigBase.ENABLE_CHECKIN) {
								PPYCheckinDBBase.getDBInstance().insertOrUpdate(applicationInfo.packageName,
										pm.getApplicationLabel(applicationInfo).toString());
							}
						}
						applications.clear();
						if (PapayaConfigBase.ENABLE_CHECKIN) {
							PPYCheckinDBBase.getDBInstance().updateIfNeeded();
						}
					} catch (Exception e) {
						INITIALIZED = false;
						LogUtils.e(e, "Failed in AppManager.initialize");
					}
					return infos;
				}
			}

			@Override
			protected void onPostExecute(HashMap<String, AppInfo> result) {
				// onPostExecute runs on the main thread, and taking the class lock keeps the
				// synchronized readers from seeing the map between clear and putAll.
				synchronized (AppManager.class) {
					// null means another scan was already running.
					if (result == null){
						initializing = false;
					} else {
						try {
							INSTALLED_APPS.clear();
							INSTALLED_APPS.putAll(result);
							INITIALIZED = true;
							sendReport();
							if (LogUtils.D) {
								LogUtils.d("installed %d apps", INSTALLED_APPS.size());
							}
							initializing = false;
						} catch(Exception e) {
							LogUtils.e(e, "Failed in onPostExecute");
							INITIALIZED = false;
							initializing = false;
						}
					}
				}
			}
			
		}.execute();
	}

	/**
	 * Before initialization, a package counts as installed when PackageManager finds it, and
	 * NameNotFoundException gives false. After initialization, only the cached map is consulted.
	 */
	public synchronized static boolean isInstalled(String packageName) {
		if (!INITIALIZED) {
			PackageManager pm = Papaya.getApplicationContext().getPackageManager();
			try {
				ApplicationInfo appinfo = pm.getApplicationInfo(packageName, ApplicationInfo.FLAG_SYSTEM);
				if (appinfo != null) {
					return true;
				} 
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}
		return INSTALLED_APPS.containsKey(packageName);
	}
	
	/**
	 * Compares labels exactly, scanning every cached entry; a null name gives false.
	 */
	public synchronized static boolean isInstalledByName(String name) {
		if (name == null)
			return false;
		
		for (AppInfo ai: INSTALLED_APPS.values()) {
			if (name.equals(ai.name)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True only if checkin is on and the package is cached; for those, the checkin database
	 * decides.
	 */
	public synchronized static boolean isGame(String packageName) {
		if (PapayaConfigBase.ENABLE_CHECKIN && packageName != null && INSTALLED_APPS.containsKey(packageName)) {
			return PPYCheckinDBBase.getDBInstance().isGame(packageName);
		}

		return false;
	}

	/**
	 * Returns a new copy of the keys, so changing the list leaves the cache alone.
	 */
	public synchronized static @NonNull List<String> listInstalled() {
		return new ArrayList<String>(INSTALLED_APPS.keySet());
	}
	
	public synchronized static @NonNull JSONArray listInstalled2JSON() {
		JSONArray ret = new JSONArray();
		// The order follows HashMap iteration and is not sorted.
		for (String s: INSTALLED_APPS.keySet()) {
			ret.put(s);
		}
		return ret;
	}
	
	public synchronized static @NonNull JSONArray listInstalled2JSON(int type) {
		if (!PapayaConfigBase.ENABLE_CHECKIN) {
			return new JSONArray();
		}
		return PPYCheckinDBBase.getDBInstance().getAppsByType(type);
	}

    /**
     * Gives null for a package that is not cached or that has no label.
     */
    public synchronized static @CheckForNull String getName(String packageName) {
        AppInfo ai = INSTALLED_APPS.get(packageName);
        return (ai != null ? ai.name : null);
    }
    
    /* Launch the application */
    public static void launchApplication(String package_name){
    	try{
    		// Returns null for a package with no launch activity, and then nothing is started.
    		Intent d=Papaya.getApplicationContext().getPackageManager().getLaunchIntentForPackage(package_name);
    		if(d!=null)
    			PPYActivityManager.startActivity(d);
    	}catch(Exception e){
    		LogUtils.w(e, "failed to launch "+package_name);
    	}
    	
    }
    
    /**
     * Empty hook, called once the scanned map has been installed.
     */
    public static void sendReport(){
	}

	/**
	 * Adds or replaces one entry; with checkin on, it also records the package and forces a
	 * database update. An unknown package only prints a stack trace.
	 */
	protected static void addInstalledApp(@NonNull String packageName) {
		PackageManager pm = Papaya.getApplicationContext().getPackageManager();
		ApplicationInfo applicationInfo;
		try {
			applicationInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			if (applicationInfo != null) {
				INSTALLED_APPS.put(packageName, new AppInfo(packageName, pm.getApplicationLabel(applicationInfo)));
				if (PapayaConfigBase.ENABLE_CHECKIN) {
					PPYCheckinDBBase.getDBInstance().insertOrUpdate(packageName,
							pm.getApplicationLabel(applicationInfo).toString());
					PPYCheckinDBBase.getDBInstance().forceUpdate();
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Drops the entry and, with checkin on, reports the removal to the checkin database.
	 */
	protected static void removeUninstalledApp(@NonNull String packageName) {
		INSTALLED_APPS.remove(packageName);
		if (PapayaConfigBase.ENABLE_CHECKIN) {
			PPYCheckinDBBase.getDBInstance().applicationUninstalled(packageName);
		}
	}
}
