package com.jalvedex;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.MiniNewsWidgetService;
import com.jalvedex.chat.FriendActivity;
import com.jalvedex.service.PapayaService;
import com.jalvedex.utils.util;
import com.jalvedex.web.PPYWebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * What Android does for the app and Robolectric leaves out: install-time permissions (the manifest
 * targets SDK 10), ActivityGroup children (LocalActivityManager), started services, and (through
 * the shadows below, which robolectric.properties names) managed dialogs, tab hosts, bound
 * services of the app and web page loads; and the launcher, its services and its screens as the
 * tests start, wait for and quit them.
 */
public final class AndroidHost {
	/**
	 * An activity's managed dialogs as Android runs them: showDialog creates a new dialog (its
	 * onCreate runs) before onPrepareDialog, and each show prepares it again (Robolectric's prepares a
	 * new dialog before its onCreate, and only once); removeDialog dismisses the dialog (Robolectric's
	 * only forgets it).
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@RealObject
		private Activity activity;

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			Dialog dialog = getDialogById(id);
			if (dialog == null) {
				dialog = ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onCreateDialog",
						ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
				// When onCreateDialog gives no dialog, nothing shows and showDialog reports false,
				// as on Android.
				if (dialog == null) {
					return false;
				}
				// create() runs the dialog's onCreate before onPrepareDialog, and putting it in
				// Robolectric's dialogForId map lets the next showDialog and removeDialog find it.
				dialog.create();
				Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
				dialogs.put(id, dialog);
			}
			// Runs on every show, not only on the first.
			ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog", ClassParameter.from(int.class, id),
					ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
			dialog.show();
			return true;
		}

		@Implementation
		@Override
		protected void showDialog(int id) {
			showDialog(id, null);
		}

		@Implementation
		@Override
		protected void removeDialog(int id) {
			Dialog dialog = getDialogById(id);
			if (dialog != null) {
				// Dismissed first, because super only forgets it and would leave it showing.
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

	/** A tab host starts its tabs' activities and shows their content as on Android (Robolectric's only lists the tabs). */
	@Implements(TabHost.class)
	public static class TabHosts extends ShadowViewGroup {
	}

	/** A tab's content is Android's own (an activity's window, a view). */
	@Implements(TabHost.TabSpec.class)
	public static class TabSpecs {
	}

	/**
	 * Binding to a service of the app itself gives the binder of that service's onBind, as on
	 * Android (Robolectric's binds with a null binder unless told another): the service is created
	 * once, and is the one that start requests go to. As on Android the call returns at once; the
	 * service is created, and the connection told, later on the main looper, so that the caller's
	 * runnable is not cut in two by what the looper has queued.
	 */
	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class OwnServices extends ShadowContextImpl {
		@Implementation
		@Override
		protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
			Application app = RuntimeEnvironment.getApplication();
			// Only explicit intents naming this package; others keep Robolectric's binding.
			if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
				return super.bindService(intent, connection, flags);
			}
			// Posted, so the caller's runnable finishes before the service is created. The binder
			// is registered for the intent before super binds, so the connection gets the
			// service's own binder.
			new Handler(Looper.getMainLooper()).post(() -> {
				Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
						running(intent).onBind(intent));
				super.bindService(intent, connection, flags);
			});
			return true;
		}
	}

	/**
	 * A page load tells the web view's client that it started and finished, as Android does.
	 * Robolectric runs no script; of the pages' scripts only a call that hands document.title to the
	 * app's script bridge is answered, from the page's title, on a thread of its own as Android's
	 * bridge does.
	 */
	@Implements(WebView.class)
	public static class PageLoads extends ShadowWebView {
		/**
		 * Matches "javascript:window.X.y(document.title)" with an optional ";": group 1 is the
		 * interface name X, group 2 the method y.
		 */
		private static final Pattern TITLE_CALL = Pattern.compile("javascript:window\\.(\\w+)\\.(\\w+)\\(document\\.title\\);?");

		@Implementation
		@Override
		protected void loadUrl(String url) {
			if (url != null && url.startsWith("javascript:")) {
				// A script is no page load, so only the no-page-load callbacks are sent.
				performNoPageLoadClientCallbacks();
				Matcher call = TITLE_CALL.matcher(url);
				Object bridge = call.matches() ? getJavascriptInterface(call.group(1)) : null;
				// Only data loaded through loadDataWithBaseURL has a title to answer with; pages
				// loaded by url get no answer.
				if (bridge != null && getLastLoadDataWithBaseURL() != null) {
					// Case-insensitive, and the title may span lines; with no title the answer is
					// "".
					Matcher title = Pattern.compile("(?is)<title>(.*?)</title>").matcher(getLastLoadDataWithBaseURL().data);
					String value = title.find() ? title.group(1).trim() : "";
					// The bridge method is called with one String argument off the main thread, so
					// it must hand UI work back itself.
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

	/** The script that the app runs in a page once it has loaded. */
	public static final String PAGE_LOADED = "if (typeof webappeared != 'undefined') webappeared(true);";

	private static final Map<String, Service> services = new HashMap<String, Service>();

	private AndroidHost() {
	}

	public static void prepare() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		// A manifest targeting SDK 10 gets every requested permission at install.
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
	 * Quits what a test left running, the SDK, the launcher and the services, so that the next test
	 * of this JVM starts anew, as a new process would.
	 */
	public static void quitAll() {
		try {
			Sdk.quit();
			// The launcher is quit only when it and its Papaya object both exist; otherwise it is
			// just forgotten.
			if (EntryActivity.instance != null && EntryActivity.papaya != null) {
				quit(EntryActivity.instance);
			}
			EntryActivity.instance = null;
		} finally {
			// Services stop even when quitting the SDK throws.
			stopServices();
		}
	}

	/**
	 * Runs what is due on the main looper. Robolectric finishes the pending result of a final
	 * receiver that serves two ordered broadcasts twice (PapayaService's does); Android does not,
	 * and the receiver has run by then, so that error is passed over.
	 */
	public static void idle() {
		// Each retry runs what the failed pass left queued; the first pass that completes ends the
		// loop.
		for (int i = 0; i < 100; i++) {
			try {
				Shadows.shadowOf(Looper.getMainLooper()).idle();
				return;
			} catch (IllegalStateException e) {
				if (!finishedTwice(e)) {
					throw e;
				}
			}
		}
	}

	private static boolean finishedTwice(IllegalStateException e) {
		return "Broadcast already finished".equals(e.getMessage());
	}

	/**
	 * Starts the activity of an intent that the app sent, as Android would; Robolectric's "Broadcast
	 * already finished" (see idle) while the main looper runs as it shows is passed over.
	 */
	@SuppressWarnings("unchecked")
	public static Activity launch(Intent intent) throws Exception {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// The lifecycle steps run in Android's order up to resumed.
		ActivityController<? extends Activity> started = Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume();
		try {
			started.visible();
		} catch (IllegalStateException e) {
			if (!finishedTwice(e)) {
				throw e;
			}
		}
		started.topActivityResumed(true);
		idle();
		return started.get();
	}

	/**
	 * Starts each service that the app asked for, as Android would: created once, then each start
	 * request goes to the running one. Robolectric's "Broadcast already finished" (see idle) while a
	 * new service's start delivers its broadcasts is passed over.
	 */
	public static void runStartedServices() {
		runStartedServices(null);
	}

	/**
	 * Runs the app's start requests for services of the type only, as runStartedServices(); the
	 * other requests are dropped, so that services that a test has no use for do not run.
	 */
	public static void runStartedServices(Class<? extends Service> only) {
		ShadowApplication shadow = Shadows.shadowOf(RuntimeEnvironment.getApplication());
		Intent intent;
		while ((intent = shadow.getNextStartedService()) != null) {
			// Requests for other classes are taken off the queue and dropped.
			if (only == null || only.getName().equals(intent.getComponent().getClassName())) {
				running(intent).onStartCommand(intent, 0, services.size());
			}
		}
	}

	/** The running service of the app that the intent names, created now when it does not run yet. */
	@SuppressWarnings("unchecked")
	private static Service running(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		// The map is static while each test has a new Application, so services of an earlier
		// test's app are dropped. All entries share one app, so checking the first is enough.
		if (services.isEmpty() || services.values().iterator().next().getApplication() != app) {
			services.clear();
		}
		String name = intent.getComponent().getClassName();
		Service service = services.get(name);
		if (service == null) {
			Class<? extends Service> type;
			try {
				type = (Class<? extends Service>) Class.forName(name);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			ServiceController<? extends Service> created = Robolectric.buildService(type, intent);
			// The service is recorded before its onCreate runs, so a lookup made while it is being
			// created gets this instance rather than a second one.
			service = created.get();
			services.put(name, service);
			try {
				created.create();
			} catch (IllegalStateException e) {
				if (!finishedTwice(e)) {
					throw e;
				}
			}
		}
		return service;
	}

	/**
	 * Stops the services that run, as Android does when the process ends, and waits for
	 * PapayaService's thread to end (the process's end would end it).
	 */
	public static void stopServices() {
		if (PapayaService.instance != null) {
			PapayaService.instance.onDestroy();
		}
		if (MiniNewsWidgetService.instance != null) {
			// Its checks stop before onDestroy.
			MiniNewsWidgetService.instance.stopCheckService();
			MiniNewsWidgetService.instance.onDestroy();
		}
		services.clear();
		try {
			// Found by class name; each such thread gets up to 10 s, and one still running after
			// that is left running.
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t.getClass().getName().equals(PapayaService.class.getName() + "$ServiceThread")) {
					t.join(10000);
				}
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Saves a login as an earlier run of PapayaThread would have (record papayaaccount1). */
	public static void saveLogin(String phoneOrName, String password) {
		// The record is [name, md5 of the UTF-8 password], dumped under papayaaccount1.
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
		// an earlier test's IM tab is no sign of this login's screen work (it shows the IM tab)
		FriendActivity.instance = null;
		EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
		// A user id other than 0 and the IM tab showing mark the login's screen as done.
		await(() -> EntryActivity.papaya.userid != 0 && FriendActivity.instance != null);
		return entry;
	}

	/** Runs the main looper until the program's threads have brought about cond (20 s at most). */
	public static void await(BooleanSupplier cond) throws InterruptedException {
		// A wall-clock limit of 20 s, polled every 20 ms. A condition already true returns without
		// running the looper.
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
		// Each poll takes one started activity off the queue; those of other types are dropped and
		// not seen by later waits.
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

	/** Waits for a dialog of the type to show and returns it. */
	public static <T extends Dialog> T awaitDialog(Class<T> type) throws InterruptedException {
		await(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
		return type.cast(ShadowDialog.getLatestDialog());
	}

	/** The message of the alert dialog shown last, or "" when it does not show. */
	public static String dialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The alert's message view is android.R.id.message.
		return d == null || !d.isShowing() ? "" : String.valueOf(((TextView) d.findViewById(android.R.id.message)).getText());
	}

	/** The view of the type that the app put over the screens (through the window manager), or null. */
	public static <T extends View> T overlay(Class<T> type) {
		ShadowWindowManagerImpl wm = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
		for (View v : wm.getViews()) {
			if (type.isInstance(v)) {
				return type.cast(v);
			}
		}
		return null;
	}

	/** Follows a link of the page that the activity shows, as its web view hands a tapped link to its client. */
	public static void follow(Activity page, String url) throws InterruptedException {
		WebView web = awaitView(page, PPYWebView.class);
		// The client's return value, whether the app took the link itself, is not used.
		Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	/** The scripts that the app ran in its pages, in order ("javascript:" left out). */
	public static List<String> scripts() {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("papaya")) {
			if (item.msg.startsWith("calljs ")) {
				// 7 is the length of "calljs ".
				calls.add(item.msg.substring(7));
			}
		}
		return calls;
	}

	/** The script that the app ran last in a page, or null. */
	public static String lastScript() {
		List<String> calls = scripts();
		return calls.isEmpty() ? null : calls.get(calls.size() - 1);
	}

	/** The texts that the view shows (visible and not empty), each on a line of its own. */
	public static String texts(View v) {
		StringBuilder texts = new StringBuilder();
		collect(v, texts);
		return texts.toString();
	}

	private static void collect(View v, StringBuilder texts) {
		// A view that is not visible hides its whole subtree.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			texts.append(((TextView) v).getText()).append('\n');
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			collect(((ViewGroup) v).getChildAt(i), texts);
		}
	}

	/** The first text view of the tree that shows exactly the text (a button, a label), or null. */
	public static TextView withText(View v, String text) {
		// Depth-first, parent before children; the match is exact and case-sensitive.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return (TextView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView found = withText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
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
