package com.jalvedex;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.jalvedex.analytics.GATrackWrapperBase;
import com.jalvedex.analytics.internal.PPYAnalyticsTracker;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.chat.FriendActivity;
import com.jalvedex.utils.util;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * What Android does for the app and Robolectric leaves out: install-time permissions (the manifest
 * targets SDK 10), ActivityGroup children (LocalActivityManager), started services, and (through
 * the shadows below, which robolectric.properties names) removed dialogs and web page loads.
 */
public final class AndroidHost {
	/** Activity.removeDialog dismisses the dialog on Android; Robolectric's only forgets it. */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@Implementation
		@Override
		protected void removeDialog(int id) {
			Dialog dialog = getDialogById(id);
			if (dialog != null) {
				dialog.dismiss();
			}
			super.removeDialog(id);
		}
	}

	/** ActivityGroup's current activity is its LocalActivityManager's, as on Android. */
	@Implements(ActivityGroup.class)
	public static class ActivityGroups extends ManagedDialogs {
		@RealObject
		private ActivityGroup group;

		@Implementation
		protected Activity getCurrentActivity() {
			return group.getLocalActivityManager().getCurrentActivity();
		}
	}

	/** TabActivity keeps Android's own tab host. */
	@Implements(TabActivity.class)
	public static class TabActivities extends ActivityGroups {
	}

	/**
	 * A page load tells the web view's client that it started and finished, as Android does.
	 * Robolectric runs no script; of the pages' scripts only a call that hands document.title to the
	 * app's script bridge is answered, from the page's title, on a thread of its own as Android's
	 * bridge does.
	 */
	@Implements(WebView.class)
	public static class PageLoads extends ShadowWebView {
		private static final Pattern TITLE_CALL = Pattern.compile("javascript:window\\.(\\w+)\\.(\\w+)\\(document\\.title\\);?");

		@Implementation
		@Override
		protected void loadUrl(String url) {
			if (url != null && url.startsWith("javascript:")) {
				performNoPageLoadClientCallbacks();
				Matcher call = TITLE_CALL.matcher(url);
				Object bridge = call.matches() ? getJavascriptInterface(call.group(1)) : null;
				if (bridge != null && getLastLoadDataWithBaseURL() != null) {
					Matcher title = Pattern.compile("(?is)<title>(.*?)</title>").matcher(getLastLoadDataWithBaseURL().data);
					String value = title.find() ? title.group(1).trim() : "";
					new Thread(() -> ReflectionHelpers.callInstanceMethod(bridge, call.group(2),
							ReflectionHelpers.ClassParameter.from(String.class, value))).start();
				}
			} else {
				performSuccessfulPageLoadClientCallbacks();
			}
			super.loadUrl(url);
		}

		@Implementation
		@Override
		protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
			performSuccessfulPageLoadClientCallbacks();
			super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		}
	}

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

	/** Quits the SDK (when it runs) as its exit dialog does, and stops the analytics dispatch of this app. */
	public static void quitSdk() throws InterruptedException {
		if (!Papaya.isInitialized()) {
			return;
		}
		Papaya.quit();
		idle();
		GATrackWrapperBase.destroy();
		// its last dispatch ends on the main looper, which the next test replaces
		await(() -> !(Boolean) ReflectionHelpers.getField(PPYAnalyticsTracker.getInstance(), "dispatching"));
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

	/** Saves a login as an earlier run of PapayaThread would have (record papayaaccount1). */
	public static void saveLogin(String phoneOrName, String password) {
		Vector<Object> saved = new Vector<Object>();
		saved.add(phoneOrName);
		saved.add(util.getmd5(util.utf8_encode(password)));
		util.write("papayaaccount1", util.dumps(saved));
	}

	/**
	 * Starts the launcher with a saved login (the stand-in server must run) and waits until the
	 * program has logged in and shown its tabs.
	 */
	public static EntryActivity startLoggedIn(String phoneOrName, String password) throws Exception {
		prepare();
		saveLogin(phoneOrName, password);
		EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
		await(() -> EntryActivity.papaya.userid != 0 && FriendActivity.instance != null);
		return entry;
	}

	/** Runs the main looper until the program's threads have brought about cond (20 s at most). */
	public static void await(BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			idle();
			Thread.sleep(20);
		}
	}

	/** Waits for the app to start an activity of the type and returns the intent. */
	public static Intent awaitStarted(Class<? extends Activity> type) throws InterruptedException {
		final Intent[] found = new Intent[1];
		await(() -> {
			Intent i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (i != null && i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
				found[0] = i;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Waits for a view of the type to show in the activity's window and returns it. */
	public static <T extends View> T awaitView(Activity a, Class<T> type) throws InterruptedException {
		await(() -> find(a.getWindow().getDecorView(), type) != null);
		return find(a.getWindow().getDecorView(), type);
	}

	/** The first view of the type in the tree, or null. */
	public static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
