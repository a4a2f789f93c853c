/*
 * Boots and tears down the SDK's shared runtime through static entry points that delegate to one
 * instance, so a subclass can override the protected init and cleanup steps. initialize runs
 * utilities, the worker thread and session, and the caches on the calling thread. It then hands
 * the update request, services and third-party setup to a background AsyncTask. The session,
 * bridge, badge values, dispatcher and worker thread live in static fields shared by all callers,
 * and quit clears them in a posted runnable. When the context is missing or a lookup fails,
 * resource lookups return placeholders instead of null.
 */
package com.jalvedex;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.Toast;

import com.jalvedex.ads.TapjoyWrapperBase;
import com.jalvedex.analytics.DurationTrackerBase;
import com.jalvedex.analytics.GATrackWrapperBase;
import com.jalvedex.analytics.PPYReferralReceiver;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.base.RR;
import com.jalvedex.base.Session;
import com.jalvedex.base.TabBadgeValues;
import com.jalvedex.db.WebDatabaseManager;
import com.jalvedex.db.WebPageManager;
import com.jalvedex.facebook.FacebookWrapper;
import com.jalvedex.payment.PaypalWrapperBase;
import com.jalvedex.service.AppManager;
import com.jalvedex.social.internal.PapayaThreadManager;
import com.jalvedex.social.internal.SocialConfigBase;
import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.social.internal.SocialSessionInternal;
import com.jalvedex.social.internal.SocialWebDispatcher;
import com.jalvedex.utils.AppUrlInfo;
import com.jalvedex.utils.BitmapCache;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.SoundRecord;
import com.jalvedex.utils.SysUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.view.TakePhotoBridge;
import com.jalvedex.web.HtmlProcessPool;
import com.jalvedex.web.PotpPhotoUploadHelper;
import com.jalvedex.web.PotpWebGameBridgeBase;
import com.jalvedex.web.WebViewManager;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.List;

/**
 * Papaya SDK entry point
 */
public class Papaya implements PPYKeepClass {
	/**
	 * The single object behind every static entry point, built by LangUtils.newSubClassInstance
	 * from the subclass name and the base name, so overrides of the protected hooks apply to it.
	 */
	private static Papaya instance = (Papaya) LangUtils.newSubClassInstance("com.jalvedex.Papaya_Sub", "com.jalvedex.Papaya");
	/**
	 * Re-entry guard: initInstance returns at once while either flag is set.
	 */
	private static boolean initialized = false;
	private static boolean initializing = false;
	protected static Application applicationContext = null;

	private static Session session;
	private static PotpWebGameBridgeBase web_game_bridge;
	private static TabBadgeValues tab_badge_values;

	public static SocialWebDispatcher webDispatcher;
	public static PapayaThreadManager papaya = null;
	public static final AppUrlInfo appUrlInfo = new AppUrlInfo();


	public static boolean isInitialized() {
		return initialized;
	}

	protected Application getInstanceApplicationContext() {
		return applicationContext;
	}

	@NonNull
	public static Application getApplicationContext() {
		// Goes through the instance so a subclass can supply a fallback while the static context
		// is still null.
		return instance.getInstanceApplicationContext();
	}

	public static Session getSession() {
		return session;
	}

	public static PotpWebGameBridgeBase getWebGameBridge() {
		return web_game_bridge;
	}

	public static TabBadgeValues getTabBadgeValues() {
		return tab_badge_values;
	}

	public static void initialize(@NonNull Context ctx) {
		instance.initInstance(ctx);
	}

	protected void initInstance(Context ctx) {
		Context applicationContext = ctx.getApplicationContext();
		LogUtils.d("initialize papaya: %s, %s", initialized, initializing);
		// A second call is ignored, even with a different context; canInitialize reports whether
		// the stored context differs.
		if (initialized || initializing) {
			return;
		}
		initializing = true;
		DurationTrackerBase.getInstance().trackAppStart();
		DurationTrackerBase.getInstance().startTrack("client_initial");
		// The context must be stored before config setup and the init steps below, which all read
		// the static field.
		Papaya.applicationContext = (Application) applicationContext;

		PapayaConfigBase.setup(applicationContext);

		// tmp restarts after each timed step so each debug log shows that step's own duration.
		long tmp = System.currentTimeMillis();
		initializeUtils();
		if (LogUtils.D) {
			LogUtils.d("time, initializeUtils, " + (System.currentTimeMillis() - tmp));
			tmp = System.currentTimeMillis();
		}
		initializePOTP();
		if (LogUtils.D) {
			LogUtils.d("time, initializePOTP, " + (System.currentTimeMillis() - tmp));
			tmp = System.currentTimeMillis();
		}
		initializeCaches();
		if (LogUtils.D) {
			LogUtils.d("time, initializeCaches, " + (System.currentTimeMillis() - tmp));
			tmp = System.currentTimeMillis();
		}

		// The task is only queued here, so the flags below are set before the update request,
		// services and third-party setup have finished.
		new AsyncTask() {
			protected Object doInBackground(Object... params) {
				long start = System.currentTimeMillis();
				long tmp = start;

				postInitialize();
				if (LogUtils.D) {
					LogUtils.d("time, postInitialize, " + (System.currentTimeMillis() - tmp));
				}

				initializeServices();
				if (LogUtils.D) {
					LogUtils.d("time, initializeServices, " + (System.currentTimeMillis() - tmp));
					tmp = System.currentTimeMillis();
				}

				initialize3rd();
				if (LogUtils.D) {
					LogUtils.d("time, initialize3rd, " + (System.currentTimeMillis() - tmp));
					tmp = System.currentTimeMillis();
				}

				LogUtils.i("initialization time: %dms", System.currentTimeMillis() - start);
				// Dev builds show the host and feature switches in a long toast; other builds only
				// log version, source and language.
				if (PapayaConfigBase.DEV_BUILD) {
					ViewUtils.showToast(LangUtils.format("DEV BUILD\n%s\nversion: %d\nWEB_DEBUG: %b\nLOCAL_DB: %b\nDefault webview reusable: %b",
							PapayaConfigBase.DEFAULT_HOST,
							SocialConfigBase.SOCIAL_VERSION,
							PapayaConfigBase.ENABLE_WEB_DEBUG,
							PapayaConfigBase.ENABLE_LOCAL_PAGE_DB,
							PapayaConfigBase.DEFAULT_WEBVIEW_REUSABLE), Toast.LENGTH_LONG);
				} else {
					LogUtils.i("version: %d, source %s, lang %s",
							SocialConfigBase.SOCIAL_VERSION,
							PapayaConfigBase.SOURCE,
							PapayaConfigBase.LANG);
				}
				return null;
			}
		}.execute();

		// isInitialized turns true as soon as the foreground steps return, while the background
		// task may still be running.
		initialized = true;
		initializing = false;
	};

	public static void quit() {
		// The flag and the context are cleared at once; the heavier teardown is deferred to the
		// runnable posted through ViewUtils.post.
		initialized = false;
		DurationTrackerBase.getInstance().trackAppEnd();
		SoundRecord.releaseSound();
		PPYActivityManager.hideAllOverlayDialogs();
		HtmlProcessPool.destroy();
		applicationContext = null;
		ViewUtils.post(new Runnable() {

			public void run() {
				DurationTrackerBase.clear();
				PPYActivityManager.finishAllActivities();
				try {
					session.quit();
					// A fresh Session replaces the one that just quit, so getSession keeps
					// returning an object; if quit throws, the old session stays.
					session = new Session();
				} catch (Exception e) {
					LogUtils.e(e, "Failed to saverms");
				}
				papaya.close();
				CacheManagerBase.destroy();
				WebViewManager.getInstance().clear();
				WebDatabaseManager.getInstance().clear();
				WebPageManager.getInstance().clear();
				WebUtils.clear();
				LangUtils.clear();
				PotpPhotoUploadHelper.clear();
				TakePhotoBridge.clear();
				web_game_bridge.clear();
				PPYActivityManager.clear();
				TapjoyWrapperBase.destroy();
				ViewUtils.destroy();
				ViewUtils.forceClearBitmap();
				SocialInternalBase.getInstance().clear();
				SocialSessionInternal.getInstance().clear();
				// The subclass hook runs last, after all shared state has been cleared.
				instance.cleanSelf();
			}
		});
	}

	/**
	 * Empty in the base; a subclass overrides it to release resources it owns.
	 */
	protected void cleanSelf() {
	}

	@NonNull
	public static String getString(String stringID) {
		// The name is resolved to an id through RR, and an empty result is logged unless the name
		// is plural.
		String ret = getString(RR.stringID(stringID));
		if (LangUtils.isEmpty(ret)) {
			if (!"plural".equals(stringID)) {
				LogUtils.e("Failed to get string: " + stringID);
			}
		}
		return ret;
	}

	@NonNull
	public static String getString(int id) {
		try {
			// Any failure, including a null context before initialize or after quit, yields an
			// empty string instead of null.
			return applicationContext.getResources().getString(id);
		} catch (Exception e) {
			LogUtils.e(e, "Failed to find string " + id);
		}
		return "";
	}

	/**
	 * Opaque red placeholder for missing drawables; getDrawable(String) detects a miss by
	 * comparing identity.
	 */
	private static final ColorDrawable NOT_FOUND_DRAWABLE = new ColorDrawable(0xFFFF0000);

	@NonNull
	public static Drawable getDrawable(String id) {
		Drawable ret = getDrawable(RR.drawableID(id));
		if (ret == NOT_FOUND_DRAWABLE) {
			LogUtils.e("Failed to get drawable: " + id);
		}
		return ret;
	}

	@NonNull
	public static Drawable getDrawable(int id) {
		try {
			// With no context stored, the lookup is skipped and the placeholder is returned.
			if (applicationContext != null) {
				return applicationContext.getResources().getDrawable(id);
			}
		} catch (Exception e) {
			LogUtils.e(e, "Failed to get drawable " + id);
		}
		return NOT_FOUND_DRAWABLE;
	}

	/**
	 * A shared 1x1 placeholder bitmap that getBitmapDrawable recognizes by identity.
	 */
	private static final Bitmap NOT_FOUND_BITMAP = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
	private static final BitmapCache resourceBitmapCache = new BitmapCache();

	@NonNull
	public static BitmapDrawable getBitmapDrawable(@NonNull String id) {
		// Results are cached by name, so a failed decode stores the placeholder: later calls skip
		// decoding but still log the error.
		Bitmap bm = resourceBitmapCache.get(id);
		if(bm == null) {
			bm = getBitmap(RR.drawableID(id));
			resourceBitmapCache.put(id,bm);
		}
		if (bm == NOT_FOUND_BITMAP) {
			LogUtils.e("Can't decode bitmap from resource: " + id);
		}

		return new BitmapDrawable(bm);
	}

	@NonNull
	private static Bitmap getBitmap(int id) {
		try {
			if (applicationContext != null) {
				return BitmapFactory.decodeResource(applicationContext.getResources(), id);
			}
		} catch (Exception e) {
			LogUtils.e(e, "Failde to getBitmap: " + id);
		}
		return NOT_FOUND_BITMAP;
	}

	public static void send(int cmd, Object... args) {
		// Commands are dropped silently while the worker thread field is null, that is, before
		// initializePOTP has run.
		if (papaya != null) { papaya.send(cmd, args); }
	}
	public static void send(List data) {
		if (papaya != null) { papaya.send(data); }
	}

	protected void initializeUtils() {
		SysUtils.initialize(applicationContext);
		ViewUtils.initialize();
	}

	/**
	 * Any failure is rethrown unchecked, which aborts initInstance with initializing still true,
	 * so later initialize calls return immediately.
	 */
	protected void initializePOTP() {
		try {
			papaya = new PapayaThreadManager();
			papaya.start();
			session = new Session();
			session.initialize();
			web_game_bridge = PotpWebGameBridgeBase.getInstance();
			tab_badge_values = new TabBadgeValues();
		} catch (Exception e) {
			LogUtils.e("Failed to start POTP thread: " + e);
			throw new RuntimeException(e);
		}
	}

	protected void initializeCaches() {
		CacheManagerBase.initialize(applicationContext);
		WebPageManager.getInstance().initialize(applicationContext);
		WebDatabaseManager.getInstance().initialize(applicationContext);
		webDispatcher = new SocialWebDispatcher();
	}

	protected void initializeServices() {
		SoundManager.initialize(applicationContext);
		PPYReferralReceiver.sendReferrerReport(applicationContext);
		AppManager.initialize(applicationContext);
	}

	protected void initialize3rd() {
		GATrackWrapperBase.initialize(applicationContext);
		PaypalWrapperBase.initialize(applicationContext);
		TapjoyWrapperBase.initialize(applicationContext);
    	FacebookWrapper.initialize(applicationContext);
	}

	private static void postInitialize() {
		WebPageManager.getInstance().sendUpdateRequest();
		SysUtils.checkFreeSpace(applicationContext);
	}

	public static boolean canInitialize(Context ctx) {
		// True when no context is stored yet, for example after quit cleared it, or when the
		// stored one differs from ctx's application context.
		return (applicationContext != ctx.getApplicationContext());
	}

	/**
	 * Share content to friend via system app chooser
	 */
	public static void shareToFriend(Context activity, String title, String subject, String content) {
		// Does nothing unless initialized and content is non-empty; NEW_TASK is set on both
		// intents so a non-activity context can start the chooser.
		if (applicationContext != null && content != null && !content.equals("")) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, content);
			Intent chooser = Intent.createChooser(intent, title);
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(chooser);
		}
	}
}
