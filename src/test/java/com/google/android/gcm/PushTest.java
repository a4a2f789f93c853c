/*
 * Tests the push path end to end under Robolectric against a stub server. A fake push service
 * package and permission lead the logged-in app to ask for registration, and the registration id
 * is fed back as a broadcast. The test then checks three things: the server received that id with
 * the user's uid, offline polling stops on the next login, and pushed messages become
 * notifications.
 */
package com.google.android.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.jalvedex.AndroidHost;
import com.jalvedex.Sdk;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.service.OffLineNotificationPlugin;
import com.jalvedex.social.PPYSocial;
import com.jalvedex.web.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/** Delivers a broadcast of the device's push service to the app, as the push service does. */
	private static void push(Intent intent) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// setPackage and a category equal to the package name send the broadcast to this app only.
		// Idling and then running started services let the receiver pass the work on to its
		// service, and let that service finish.
		app.sendBroadcast(intent.setPackage(app.getPackageName()).addCategory(app.getPackageName()));
		AndroidHost.idle();
		AndroidHost.runStartedServices();
	}

	@Test
	public void theDeviceRegistersForPushesWithTheSessionsUserAndShowsThem() throws Exception {
		StubServer server = StubServer.start(new File("stubs/server/data"));
		Application app = RuntimeEnvironment.getApplication();
		// a device with the push service
		PackageInfo gsf = new PackageInfo();
		// The device gets the push service's package and its SEND permission before login, so the
		// login sees a device that can register.
		gsf.packageName = GCMRegistrarBase.GSF_PACKAGE;
		Shadows.shadowOf(app.getPackageManager()).installPackage(gsf);
		Shadows.shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
		try {
			WebActivity game = Sdk.openLoggedIn("alice", "apple");
			// the registration request goes to the push service, whose answer brings the id
			Intent request = null;
			// Drains started services until the register request appears. When the queue is empty,
			// idling the looper lets pending work start more services.
			while (request == null || !GCMRegistrar.ACTION_REGISTER.equals(request.getAction())) {
				request = Shadows.shadowOf(app).getNextStartedService();
				if (request == null) AndroidHost.idle();
			}
			assertEquals(PPYGCMManager.SENDER_ID, request.getStringExtra("sender"));
			// This is the push service's answer carrying the id. Registration on the server
			// follows asynchronously, which is why the next line awaits it.
			push(new Intent(GCMRegistrar.ACTION_REGISTRATION).putExtra("registration_id", "reg-42"));
			AndroidHost.await(() -> GCMRegistrar.isRegisteredOnServer(app));
			// The first request the stub heard on gcm/json_register must carry the id, the
			// logged-in user's uid 1001 and the local api key.
			Map<String, String> sent = server.social.heard("gcm/json_register").get(0);
			assertEquals("reg-42", sent.get("regid"));
			assertEquals("1001", sent.get("uid"));
			assertEquals("local", sent.get("api_key"));

			// registered on the server: the next session stops polling for offline notifications
			assertTrue(PapayaConfig.ENABLE_OFFLINE_NOTIFICATION);
			Sdk.script(game).autoLogin();
			AndroidHost.await(() -> !PapayaConfig.ENABLE_OFFLINE_NOTIFICATION);

			// The message is a JSON array of type, title and text. Type 1 ends up under the SNS
			// notification id.
			push(new Intent(GCMRegistrar.ACTION_RECEIVE).putExtra("message", "[1,\"Farm news\",\"Bob visited your farm\"]"));
			NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			AndroidHost.await(() -> Shadows.shadowOf(nm).getNotification(OffLineNotificationPlugin.PAPAYA_OFFLINE_NOTIFICATION_SNS) != null);
			Notification n = Shadows.shadowOf(nm).getNotification(OffLineNotificationPlugin.PAPAYA_OFFLINE_NOTIFICATION_SNS);
			assertEquals("Farm news", Shadows.shadowOf(n).getContentTitle());
			assertEquals("Bob visited your farm", Shadows.shadowOf(n).getContentText());
			assertFalse(n.contentIntent == null);
			// a chat message has a notification of its own; a message that is no JSON shows nothing
			push(new Intent(GCMRegistrar.ACTION_RECEIVE).putExtra("message", "not json"));
			push(new Intent(GCMRegistrar.ACTION_RECEIVE).putExtra("message", "[0,\"Bob\",\"Hi!\"]"));
			AndroidHost.await(() -> Shadows.shadowOf(nm).getNotification(OffLineNotificationPlugin.PAPAYA_OFFLINE_NOTIFICATION_CHAT) != null);
			// Two notifications are expected: the SNS one and the chat one. The non-JSON message
			// added none.
			assertEquals(2, Shadows.shadowOf(nm).size());
		} finally {
			// The static flag and the delegate are restored in finally, so a failing assertion
			// leaves no state behind for other tests.
			PapayaConfig.ENABLE_OFFLINE_NOTIFICATION = true;
			PPYSocial.removeDelegate(PPYGCMManager.mydelegate);
			Sdk.quit();
			server.stop();
		}
	}
}
