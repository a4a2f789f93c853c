package com.jalvedex;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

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

	/** Creates and starts each service that the app asked for, as Android would. */
	@SuppressWarnings("unchecked")
	public static void runStartedServices() throws Exception {
		ShadowApplication shadow = Shadows.shadowOf(RuntimeEnvironment.getApplication());
		Intent intent;
		while ((intent = shadow.getNextStartedService()) != null) {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			Robolectric.buildService(type, intent).create().startCommand(0, 1);
		}
	}
}
