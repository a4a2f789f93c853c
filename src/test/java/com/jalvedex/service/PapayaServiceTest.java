/*
 * Tests the background PapayaService against the StubServer. Chat messages sent while the user was
 * offline become notifications, whether the service is reached through the SDK's first page or
 * through a boot broadcast. The service answers ordered broadcasts in which another app claims a
 * plugin group. It also reports the installed packages and learns from the server which of them
 * are games. Each test first resets to a fresh-process state with stopServices and prepare, calls
 * runStartedServices to run the services it started, and stops services again before it ends.
 */
package com.jalvedex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.jalvedex.AndroidHost;
import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.db.PPYCheckinDB;
import com.jalvedex.utils.util;
import com.jalvedex.web.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Vector;

import stubserver.StubServer;

/**
 * The tests share process-wide statics (the Papaya session, PapayaService.instance,
 * AppManager.INITIALIZED), so each test resets the ones it depends on before use.
 */
@RunWith(RobolectricTestRunner.class)
public class PapayaServiceTest {
	/** Another client logs in to the stand-in and sends a chat message. */
	private static void say(String name, String password, int to, String text) throws Exception {
		// Opens a separate socket to local port 1237, apart from the app under test;
		// try-with-resources closes it after the pause.
		try (Socket s = new Socket("127.0.0.1", 1237)) {
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			// Two frames go out in order, the login first and then the message to user ID to; the
			// password is sent as util.getmd5 of its UTF-8 encoding.
			for (Object[] frame : new Object[][] { { 0, 6, 137, name, util.getmd5(util.utf8_encode(password)), 0, null, 320, "en" },
					{ 6, -1, to, text } }) {
				byte[] b = util.dumps(new Vector<Object>(Arrays.asList(frame)));
				// Each frame is preceded by its length as a big-endian four-byte int, as
				// DataOutputStream.writeInt writes it.
				out.writeInt(b.length);
				out.write(b);
			}
			out.flush();
			// The pause comes before the socket closes, giving the server time to read both
			// frames.
			Thread.sleep(300);
		}
	}

	@Test
	public void chatsSentWhileTheUserWasAwayShowAsNotifications() throws Exception {
		StubServer server = StubServer.start(new File("stubs/server/data"));
		try {
			say("bob", "banana", 1001, "Are you there, Alice?");
			// Alice starts the SDK, which starts PapayaService; its offline plugin takes its group
			AndroidHost.stopServices(); // as in a new process
			AndroidHost.prepare();
			AndroidHost.saveLogin("alice", "apple");
			PPYActivityManager.openPRIALink(RuntimeEnvironment.getApplication(), "static_home");
			Activity screen = AndroidHost.launch(AndroidHost.awaitStarted(WebActivity.class));
			AndroidHost.await(() -> Papaya.getSession().isLoggedIn());
			Notification n = awaitChatNotification();
			assertEquals("Bob", n.extras.getString(Notification.EXTRA_TITLE));
			assertEquals("Are you there, Alice?", n.extras.getString(Notification.EXTRA_TEXT));
			screen.finish();
			AndroidHost.stopServices();
			AndroidHost.idle();
		} finally {
			AndroidHost.quitAll();
			server.stop();
		}
	}

	@Test
	public void afterABootChatsSentWhileTheLauncherUserWasAwayShowAsNotifications() throws Exception {
		StubServer server = StubServer.start(new File("stubs/server/data"));
		try {
			say("bob", "banana", 1001, "Good morning, Alice");
			AndroidHost.stopServices(); // as in a new process, with no SDK session
			// Clears any SDK session that an earlier test in the same JVM left behind, so the
			// service has only the saved user ID to work from.
			ReflectionHelpers.setStaticField(Papaya.class, "session", null);
			AndroidHost.prepare();
			util.write("papayauserid", util.dumps(1001)); // saved by an earlier login of the launcher (PapayaThread)
			// Delivers the boot broadcast by calling onReceive directly rather than going through
			// the system.
			new BootReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
			assertEquals("Good morning, Alice", awaitChatNotification().extras.getString(Notification.EXTRA_TEXT));
			AndroidHost.stopServices();
			AndroidHost.idle();
		} finally {
			AndroidHost.quitAll();
			server.stop();
		}
	}

	/** Runs the services that the app starts until the offline plugin shows a chat notification. */
	private static Notification awaitChatNotification() throws InterruptedException {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		AndroidHost.await(() -> {
			// Runs the started services on every poll, so a service that is started while waiting
			// also gets run.
			AndroidHost.runStartedServices();
			return Shadows.shadowOf(nm).getNotification(OffLineNotificationPlugin.PAPAYA_OFFLINE_NOTIFICATION_CHAT) != null;
		});
		return Shadows.shadowOf(nm).getNotification(OffLineNotificationPlugin.PAPAYA_OFFLINE_NOTIFICATION_CHAT);
	}

	/**
	 * Sends an ordered broadcast in which the package com.example.rival claims the plugin group
	 * with the given version, priority and last-use time. It returns the result code that the
	 * receivers leave for the final receiver.
	 */
	private static int rival(String version, int priority, Calendar lastUse) throws Exception {
		Bundle claim = new Bundle();
		claim.putInt("PRIORITY", priority);
		claim.putString("PACKAGENAME", "com.example.rival");
		claim.putString("USERNAME", "sampleuser");
		claim.putString("VERSION", version);
		// Formatted in the default time zone, the same one that Calendar.getInstance gave the
		// caller's lastUse.
		claim.putString("TIMESTAMP", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(lastUse.getTime()));
		// -1 marks "no answer yet"; the final receiver overwrites it with the result code, which
		// starts at the 0 passed below, so a claim that no receiver changes comes back as 0.
		int[] result = { -1 };
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent("com.jalvedex.service.plugin.NotificationEN"), null,
				new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						result[0] = getResultCode();
					}
				}, null, 0, null, claim);
		AndroidHost.await(() -> result[0] != -1);
		return result[0];
	}

	@Test
	public void aRivalAppTakesAPluginGroupByVersionThenPriorityThenLastUse() throws Exception {
		AndroidHost.stopServices(); // as in a new process
		AndroidHost.prepare();
		new BootReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		AndroidHost.runStartedServices();
		assertNotNull(PapayaService.instance);
		// the service's own claims go out and come back first
		int sent;
		// Waits until the number of sent broadcasts stays the same across a 300 ms pause, so every
		// claim of the service has gone out before any rival's claim.
		do {
			sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
			Thread.sleep(300);
			AndroidHost.idle();
		} while (sent != Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
		Calendar lastUse = Calendar.getInstance();
		lastUse.setTime(PPYActivityManager.getLastResumeDate());
		Calendar later = (Calendar) lastUse.clone();
		later.add(Calendar.DAY_OF_MONTH, 1);
		Calendar monthBefore = (Calendar) lastUse.clone();
		monthBefore.add(Calendar.MONTH, -1);
		// result 0 lets the rival take the group; 1 tells it that this app keeps it
		assertEquals(0, rival("0.0.0.2", -9, monthBefore));
		assertEquals(1, rival("0.0.0.0", 9, later));
		assertEquals(0, rival("0.0.0.1", 1, monthBefore));
		assertEquals(1, rival("0.0.0.1", -1, later));
		// At equal version and priority 0, last use decides: a day after this app's last resume
		// wins, a month before loses.
		assertEquals(0, rival("0.0.0.1", 0, later));
		assertEquals(1, rival("0.0.0.1", 0, monthBefore));
		AndroidHost.stopServices();
		AndroidHost.idle();
	}

	@Test
	public void theServiceListsTheInstalledAppsAndAsksWhichAreGames() throws Exception {
		StubServer server = StubServer.start(new File("stubs/server/data"));
		try {
			AndroidHost.stopServices(); // as in a new process
			AndroidHost.prepare();
			PackageInfo notes = new PackageInfo();
			notes.packageName = "com.example.notes";
			notes.applicationInfo = new ApplicationInfo();
			notes.applicationInfo.packageName = notes.packageName;
			Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(notes);
			// Cleared so that the wait below only passes once this start has set it again; a value
			// left over from an earlier test would otherwise end the wait at once.
			AppManager.INITIALIZED = false;
			RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), PapayaService.class));
			AndroidHost.runStartedServices();
			String me = RuntimeEnvironment.getApplication().getPackageName();
			// the list first, then the server's answer about which are games
			AndroidHost.await(() -> AppManager.INITIALIZED && AppManager.isGame(me));
			assertTrue(AppManager.listInstalled().contains("com.example.notes"));
			assertFalse(AppManager.isGame("com.example.notes"));
			// The firstparty filter yields a JSON array holding only this app's package, not
			// com.example.notes.
			assertEquals("[\"" + me + "\"]", AppManager.listInstalled2JSON(PPYCheckinDB.Types.firstparty).toString());
			AndroidHost.stopServices();
		} finally {
			AndroidHost.quitAll();
			server.stop();
		}
	}
}
