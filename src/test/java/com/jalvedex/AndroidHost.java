package com.jalvedex;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import com.jalvedex.base.EntryActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * What Android does for the app and Robolectric leaves out: install-time permissions (the manifest
 * targets SDK 10), ActivityGroup children (LocalActivityManager) and started services.
 */
public final class AndroidHost {
	private static final Map<String, Service> services = new HashMap<String, Service>();

	private AndroidHost() {
	}

	public static void prepare() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		Shadows.shadowOf(app).grantPermissions(info.requestedPermissions);
		// SDK 35 asks the package manager for the SDK sandbox when an ActivityGroup starts a child;
		// Robolectric's package manager has no answer, and the app has no sandbox activities.
		Class<?> flags = Class.forName("com.android.sdksandbox.flags.Flags");
		Object fake = Class.forName("com.android.sdksandbox.flags.FakeFeatureFlagsImpl")
				.getConstructor(Class.forName("com.android.sdksandbox.flags.FeatureFlags"))
				.newInstance((Object) ReflectionHelpers.getStaticField(flags, "FEATURE_FLAGS"));
		ReflectionHelpers.callInstanceMethod(fake, "setFlag",
				ReflectionHelpers.ClassParameter.from(String.class, "com.android.sdksandbox.flags.sandbox_activity_sdk_based_context"),
				ReflectionHelpers.ClassParameter.from(boolean.class, false));
		ReflectionHelpers.setStaticField(flags, "FEATURE_FLAGS", fake);
	}

	/**
	 * Quits the launcher as its onDestroy does, less restarting the services' checks (which need
	 * the services running), so that the next test of this JVM starts a new launcher and thread.
	 */
	public static void quit(EntryActivity entry) {
		entry.doQuit();
		EntryActivity.instance = null;
	}

	/**
	 * Runs what is due on the main looper. Robolectric finishes the pending result of a final
	 * receiver that serves two ordered broadcasts twice (PapayaService's does); Android does not,
	 * and the receiver has run by then, so that error is passed over.
	 */
	public static void idle() {
		for (int i = 0; i < 100; i++) {
			try {
				Shadows.shadowOf(Looper.getMainLooper()).idle();
				return;
			} catch (IllegalStateException e) {
				if (!"Broadcast already finished".equals(e.getMessage())) {
					throw e;
				}
			}
		}
	}

	/** Starts the activity of an intent that the app sent, as Android would. */
	@SuppressWarnings("unchecked")
	public static Activity launch(Intent intent) throws Exception {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Starts each service that the app asked for, as Android would: created once, then each start
	 * request goes to the running one.
	 */
	@SuppressWarnings("unchecked")
	public static void runStartedServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		if (services.isEmpty() || services.values().iterator().next().getApplication() != app) {
			services.clear();
		}
		ShadowApplication shadow = Shadows.shadowOf(app);
		Intent intent;
		while ((intent = shadow.getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			Service service = services.get(name);
			if (service == null) {
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
				service = Robolectric.buildService(type, intent).create().get();
				services.put(name, service);
			}
			service.onStartCommand(intent, 0, services.size());
		}
	}
}
