/*
 * Tests the check-in banner and dialog that this app's service shows as overlays while its game is
 * the front task, run under Robolectric against a stub server that each test starts fresh. Each
 * test signs a user in through Sdk (or only prepares the host), boots the service with the game in
 * front, then taps, clicks or presses back on the overlays and checks their titles, toasts, stored
 * settings or started intents. Running services, the plugin's static banner and the Sdk session
 * would otherwise outlive a test, so stop clears all three in a finally block.
 */
package com.jalvedex.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvedex.AndroidHost;
import com.jalvedex.Sdk;
import com.jalvedex.base.RR;
import com.jalvedex.service.BootReceiver;
import com.jalvedex.service.PapayaService;
import com.jalvedex.web.CheckinWebActivity;
import com.jalvedex.web.PPYWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import stubserver.StubServer;

/** The check-in that PapayaService's plugin offers over a game in front. */
@RunWith(RobolectricTestRunner.class)
public class CheckinTest {
	/**
	 * A test may stop this server early to cut the connection, so it can be stopped twice in one
	 * test.
	 */
	private StubServer server;
	private Application app;

	@Before
	public void start() throws Exception {
		server = StubServer.start(new File("stubs/server/data"));
		// The Robolectric application, used for the activity manager, strings, the app label and
		// shared preferences.
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stop() {
		try {
			// the service ends as Android ends it, and the next test's process has no banner yet
			AndroidHost.stopServices();
		} finally {
			// Set through reflection to null so that the next test does not find this test's
			// banner.
			ReflectionHelpers.setStaticField(CheckinPlugin.class, "banner", null);
			Sdk.quit();
			server.stop();
		}
	}

	/** The system starts the service at boot with the game in front; the banner comes up over it. */
	private CheckinBanner bootWithGameInFront() throws Exception {
		// The fake task list makes the game's CanvasActivity the top activity, which is what puts
		// the game in front for the plugin.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app.getPackageName(), "com.jalvedex.game.CanvasActivity");
		Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		// The boot broadcast is delivered straight to BootReceiver; the next call then runs the
		// services that it started.
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		AndroidHost.runStartedServices();
		// Robolectric may drop the result of one of the service's two ordered claims (one receiver
		// finishes both); the service claims again when woken, as Android would have answered
		int[] looks = { 0 };
		// Polled until a CheckinBanner overlay exists; on polls 50, 100, 150 and so on, once the
		// service has an instance, it is told to check again.
		AndroidHost.await(() -> {
			if (++looks[0] % 50 == 0 && PapayaService.instance != null) {
				PapayaService.instance.startCheckService();
			}
			return AndroidHost.overlay(CheckinBanner.class) != null;
		});
		return AndroidHost.overlay(CheckinBanner.class);
	}

	/** The system puts the app of pkg in front; the plugin looks every 5 seconds. */
	private void bringToFront(String pkg) throws InterruptedException {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(pkg, pkg + ".Main");
		Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		// Six seconds is longer than the plugin's five-second look, so a look runs after the new
		// task list is set; idle then runs what it posted.
		Thread.sleep(6000);
		AndroidHost.idle();
	}

	private static void tap(View v) {
		// Down and up at the same time at point (1, 1) of the view make a tap with no hold.
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private static void back(View overlay) {
		// Only the key-down of back is sent before the main looper is idled.
		overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AndroidHost.idle();
	}

	private static String text(View root, String id) {
		// The id is looked up by name through RR; the view found must be a TextView or the cast
		// fails.
		return ((TextView) root.findViewById(RR.id(id))).getText().toString();
	}

	@Test
	public void tapOnTheBannerChecksTheUserIn() throws Exception {
		Sdk.start("alice", "apple");
		CheckinBanner banner = bootWithGameInFront();
		// Child 0 of the banner is the part that checks in; child 1 is its close button.
		tap(((ViewGroup) banner).getChildAt(0));
		// Runs main-looper work due in the next two seconds before waiting for the result dialog.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		AndroidHost.await(() -> AndroidHost.overlay(CheckinDialog.class) != null);
		CheckinDialog result = AndroidHost.overlay(CheckinDialog.class);
		assertEquals("Checked in, Alice", text(result, "dialog_title"));
		PPYWebView page = AndroidHost.find(result, PPYWebView.class);
		// The result page's data holds the points as URL-encoded text, "10%20points".
		assertTrue(Shadows.shadowOf(page).getLastLoadData().data.contains("10%20points"));
		// After a check-in the banner is taken off the screen.
		assertEquals(null, banner.getParent());
		back(result); // the result closes with back
		assertEquals(null, AndroidHost.overlay(CheckinDialog.class));
	}

	@Test
	public void aFailedConnectionIsShownAndTheNextLaunchBringsTheBannerBack() throws Exception {
		Sdk.start("alice", "apple");
		CheckinBanner banner = bootWithGameInFront();
		// With the server gone the tap's request fails, which shows a toast and removes both
		// overlays.
		server.stop();
		tap(((ViewGroup) banner).getChildAt(0));
		AndroidHost.await(() -> app.getString(RR.string("checkin_connection_fail")).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, AndroidHost.overlay(CheckinBanner.class));
		assertEquals(null, AndroidHost.overlay(CheckinDialog.class));

		// The launcher in front and then the game again counts as a new launch, and the same
		// banner comes back.
		bringToFront("com.android.launcher");
		bringToFront(app.getPackageName());
		assertEquals(banner, AndroidHost.overlay(CheckinBanner.class));
	}

	@Test
	public void withoutASignedInUserTheBannerAsksToSignIn() throws Exception {
		// The host is set up with no user signed in, so the banner's tap asks for a sign-in.
		AndroidHost.prepare();
		CheckinBanner banner = bootWithGameInFront();
		tap(((ViewGroup) banner).getChildAt(0));
		AndroidHost.await(() -> AndroidHost.overlay(CheckinDialog.class) != null);
		CheckinDialog login = AndroidHost.overlay(CheckinDialog.class);
		assertEquals(app.getString(RR.string("checkin_needlogin")), text(login, "dialog_title"));
		assertTrue(text(login, "dialog_message").startsWith("Sign in to " + app.getString(app.getApplicationInfo().labelRes)));
		// The negative button opens the sign-up page in CheckinWebActivity on the games tab.
		login.findViewById(RR.id("dialog_button_negative")).performClick();
		Intent signUp = AndroidHost.awaitStarted(CheckinWebActivity.class);
		assertEquals("game", signUp.getStringExtra("active_tab"));
		assertEquals("static_games?", signUp.getStringExtra("active_tab_url"));
	}

	@Test
	public void closedForNowTheBannerStaysAway() throws Exception {
		Sdk.start("alice", "apple");
		CheckinBanner banner = bootWithGameInFront();
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the close button shows after the banner's entry
		((ViewGroup) banner).getChildAt(1).performClick();
		CheckinDialog close = AndroidHost.overlay(CheckinDialog.class);
		assertEquals(app.getString(RR.string("checkin_confirmclose")), text(close, "dialog_title"));
		back(close); // the close question waits for an answer
		assertEquals(close, AndroidHost.overlay(CheckinDialog.class));
		close.findViewById(RR.id("dialog_button_positive")).performClick(); // "not now"
		// "Not now" is stored as "1" under GLOBAL_SETTING_DISABLE_TEMP in the "settings"
		// preferences.
		assertEquals("1", app.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("GLOBAL_SETTING_DISABLE_TEMP", null));

		// the game leaves the front and comes back: no banner while check-in is closed for now
		AndroidHost.idle();
		bringToFront("com.android.launcher");
		bringToFront(app.getPackageName());
		assertEquals(null, AndroidHost.overlay(CheckinBanner.class));
	}

	@Test
	public void anotherAppsCheckInClaimWinsByRank() throws Exception {
		AndroidHost.prepare();
		// The service is booted only so that this app answers the claims below.
		bootWithGameInFront();
		// this app is CheckInEN/com.jalvedex.papayaandroidfarm; a listed app ranked above it, one
		// below it (the order of version, priority and last use is PapayaServiceTest's)
		assertEquals(0, claim("com.jalvedex.papayafree3", "0.0.0.1"));
		assertEquals(1, claim("com.jalvedex.papayaFish", "0.0.0.1"));
	}

	@Test
	public void theCloseQuestionCanStillCheckIn() throws Exception {
		Sdk.start("bob", "banana");
		CheckinBanner banner = bootWithGameInFront();
		((ViewGroup) banner).getChildAt(1).performClick();
		CheckinDialog close = AndroidHost.overlay(CheckinDialog.class);
		LinearLayout row = AndroidHost.find(close.findViewById(RR.id("dialog_custom_content")), LinearLayout.class);
		row.getChildAt(1).performClick(); // its check-in button
		AndroidHost.await(() -> AndroidHost.overlay(CheckinDialog.class) != null && AndroidHost.overlay(CheckinDialog.class) != close);
		assertEquals("Checked in, Bob", text(AndroidHost.overlay(CheckinDialog.class), "dialog_title"));
	}

	/** Another app's PapayaService claims the check-in: the result code that it gets back (0 ok, 1 refused). */
	private int claim(String pkg, String version) throws InterruptedException {
		Bundle claim = new Bundle();
		// The priority is worked out with the same group rules this app uses for
		// CHECKIN_EN_PREFIX/pkg, so the claim carries that app's rank.
		claim.putInt("PRIORITY", new PPYCheckinGroup("CheckIn").getPluginPriority(PPYCheckinGroup.CHECKIN_EN_PREFIX + "/" + pkg));
		claim.putString("PACKAGENAME", pkg);
		claim.putString("USERNAME", "sampleuser");
		claim.putString("VERSION", version);
		claim.putString("TIMESTAMP", "2020-01-01 00:00:00");
		// -1 marks that no answer has come yet; the answers checked are 0 or 1.
		int[] result = { -1 };
		// The claim travels as the ordered broadcast's initial result extras with initial code 0;
		// the final receiver reads the code that this app's receiver left.
		app.sendOrderedBroadcast(new Intent("com.jalvedex.service.plugin.CheckIn"), null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				result[0] = getResultCode();
			}
		}, null, 0, null, claim);
		AndroidHost.await(() -> result[0] != -1);
		return result[0];
	}
}
