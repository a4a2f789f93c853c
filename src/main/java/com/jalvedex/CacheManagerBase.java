/*
 * Keeps one process-wide cache manager. The manager is built by reflection, so the CacheManager
 * subclass takes over when it exists. initInstance fills the static web cache and avatar
 * ImageVersion, which the getters return. initialize does nothing once an instance exists. destroy
 * resets the instance so initialize can run again. destroy and clearCaches dereference the
 * instance, so they throw NullPointerException before initialize.
 */
package com.jalvedex;

import android.content.Context;

import com.jalvedex.base.ImageVersion;
import com.jalvedex.social.PPYSNSRegion;
import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.web.WebCache;

import edu.umd.cs.findbugs.annotations.NonNull;

public class CacheManagerBase implements PPYKeepClass {
	protected static CacheManagerBase instance = null;
	protected static WebCache webCache;
	protected static ImageVersion avatarVersion;

	public static void initialize(@NonNull Context ctx) {
		if (instance == null) {
			// Creates com.jalvedex.CacheManager when that class exists, otherwise this base class.
			instance = (CacheManagerBase) LangUtils.newSubClassInstance("com.jalvedex.CacheManager",
					"com.jalvedex.CacheManagerBase");
			instance.initInstance(ctx);
		}
	}

	protected void initInstance(@NonNull Context ctx) {
		// The cache name depends on the region, "social_cn_cache" for CHINA and "social_cache"
		// otherwise, so each region keeps separate data. This needs the social layer configured
		// first.
		webCache = new WebCache(SocialInternalBase.getInstance().getSocialConfig().getSNSRegion() == PPYSNSRegion.CHINA ? "social_cn_cache" : "social_cache",
				ctx);
		webCache.initCache();
		avatarVersion = new ImageVersion();
	}

	protected void destroySelf() {
		// The null checks let destroySelf skip caches that were never created.
		if (webCache != null)
			webCache.close();
		if (avatarVersion != null)
			avatarVersion.close();
	}

	public static void destroy() {
		instance.destroySelf();
		instance = null;
	}

	public static void clearCaches() {
		instance.instanceClearCaches();
	}

	protected void instanceClearCaches() {
		PPYActivityManager.showOverlayDialog(PPYActivityManager.DIALOG_TYPE_CLEAR_CACHE);
		// Clearing runs off the calling thread. The overlay is shown before the thread starts and
		// removed only after the cache is wiped.
		new Thread(new Runnable() {
			@Override
			public void run() {
				webCache.clearCache();
				PPYActivityManager.removeOverlayDialog(PPYActivityManager.DIALOG_TYPE_CLEAR_CACHE);
			}
		}).start();
	}

	@NonNull
	public static WebCache getWebCache() {
		return webCache;
	}

	@NonNull
	public static ImageVersion getImageVersion() {
		return avatarVersion;
	}
}
