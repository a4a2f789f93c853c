/*
 * Checks what the SDK reports to StubServer, read back through server.social.heard(path) as one
 * parameter map per request to that path. One test sends the store's install-referrer broadcast
 * and follows how the referrer is kept, reported and cleared. The other tests log a user in and
 * wait for the login event and the periodic tracker hit. The server starts before each test;
 * afterwards the SDK quits, and the server stops even if quitting throws.
 */
package com.jalvedex.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.jalvedex.AndroidHost;
import com.jalvedex.Sdk;
import com.jalvedex.db.PPYEventDataBase;
import com.jalvedex.social.PPYSocial;
import com.jalvedex.social.internal.SocialConfigBase;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.WebActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
	private StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(new File("stubs/server/data"));
	}

	@After
	public void stop() {
		try {
			Sdk.quit();
		} finally {
			server.stop();
		}
	}

	/**
	 * True if any request to the path carried the key with a value containing part; requests
	 * without the key are passed over.
	 */
	private boolean heard(String path, String key, String part) {
		for (Map<String, String> m : server.social.heard(path)) {
			if (m.get(key) != null && m.get(key).contains(part)) return true;
		}
		return false;
	}

	@Test
	public void theStoreTellsTheInstallReferrerWhichIsKeptAndReportedOnce() throws Exception {
		AndroidHost.prepare();
		Application app = RuntimeEnvironment.getApplication();
		// The extra is URL-encoded: %3D is '=' and %26 is '&', so it decodes to
		// utm_source=friend&utm_campaign=spring, as the report check below expects.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
				.putExtra("referrer", "utm_source%3Dfriend%26utm_campaign%3Dspring"));
		AndroidHost.idle();
		// A nonzero referrer_reported in ppy_preferences marks that the report was made.
		AndroidHost.await(() -> app.getSharedPreferences("ppy_preferences", 0).getLong("referrer_reported", 0) > 0);
		assertEquals("friend", PPYReferralReceiver.getReferrerValue(app, "utm_source", null));
		assertEquals("spring", PPYReferralReceiver.getReferralJSON(app).optString("utm_campaign"));
		assertEquals(1, server.social.heard("referrer_report").size());
		Map<String, String> report = server.social.heard("referrer_report").get(0);
		assertEquals("utm_source=friend&utm_campaign=spring", WebUtils.decrypt(report.get("r")));
		assertEquals(app.getPackageName(), report.get("package"));

		// a referrer that has '&' already is kept as it is; the report was made already
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
				.putExtra("referrer", "a=1%2B1&b=2"));
		AndroidHost.idle();
		// The value is not decoded this time, so a stays 1%2B1.
		assertEquals("1%2B1", PPYReferralReceiver.getReferrerValue(app, "a", null));
		// Half a second of real time gives a repeated report the chance to arrive; the count
		// staying at 1 shows that none was sent.
		Thread.sleep(500);
		assertEquals(1, server.social.heard("referrer_report").size());
		// a broadcast without a referrer forgets the one kept
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName()));
		AndroidHost.idle();
		assertEquals("", PPYReferralReceiver.getReferrer(app));
		assertEquals(null, app.getSharedPreferences("ppy_preferences", 0).getString("referrer", null));
		assertTrue(!app.getFileStreamPath(PPYReferralReceiver.FILE_REFERRER).exists());
	}

	@Test
	public void aNewLoginAfterTheSocketLoginIsReportedAsALoginEvent() throws Exception {
		WebActivity game = Sdk.openLoggedIn("bob", "banana");
		Sdk.script(game).autoLogin(); // the page asks for a new login
		AndroidHost.await(() -> heard("log/json_addLogin", "userid", "1002"));
		for (Map<String, String> event : server.social.heard("log/json_addLogin")) {
			if (event.get("userid").equals("1002")) {
				assertEquals("-1", event.get("errorid"));
				assertEquals("1", event.get("eventtype"));
				assertEquals(game.getPackageName(), event.get("appid"));
			}
		}
		// An empty unsent list shows the event has left the local queue.
		AndroidHost.await(() -> PPYEventDataBase.getInstance().getUnSentEvents().isEmpty());
	}

	@Test
	public void theSdksHitsReachTheCollectorEveryThirtySeconds() throws Exception {
		WebActivity game = Sdk.openLoggedIn("carol", "cherry");
		AndroidHost.await(() -> game.getDatabasePath("ppy_analytics.db").exists()); // the tracker runs
		PPYSocial.showSocial(game, PPYSocial.UI_FRIENDS);
		AndroidHost.idle();
		// Moves the main looper's clock on by 30 seconds, so the scheduled dispatch runs without a
		// real wait.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		AndroidHost.await(() -> heard("__utm.gif", "utme", "5(Client_SDK_showsocial*UI_FRIENDS*"));
		assertTrue(heard("__utm.gif", "utmac", SocialConfigBase.TRACKER_KEY));
	}
}
