/*
 * Checks how the SDK starts from its first screen, logs in, drops and regains its socket, and
 * turns links into started activities. The two server tests start a StubServer on the data
 * directory, grant permissions and save a login through AndroidHost, open a link, then launch the
 * WebActivity that the link queued and await what the SDK's threads bring about. Their finally
 * blocks quit the SDK, the launcher and the services before stopping the server, even when an
 * assertion fails, so that the next test starts anew. The link test needs no server: it only reads
 * the intents that each openPRIALink queues.
 */
package com.jalvedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.ImageVersion;
import com.jalvedex.base.Session;
import com.jalvedex.chat.ChatActivity;
import com.jalvedex.chat.FriendsActivity;
import com.jalvedex.db.WebPageManager;
import com.jalvedex.social.internal.SocialConfigBase;
import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.util;
import com.jalvedex.web.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {
	@Test
	public void theFirstScreenOfTheSdkStartsItAndLogsInOverHttpAndTheSocket() throws Exception {
		StubServer server = StubServer.start(new File("stubs/server/data"));
		try {
			AndroidHost.prepare();
			AndroidHost.saveLogin("alice", "apple"); // the stand-alone app's login, which json_login takes over
			PPYActivityManager.openPRIALink(RuntimeEnvironment.getApplication(), "static_home");
			Intent intent = AndroidHost.awaitStarted(WebActivity.class);
			assertEquals("static_home", intent.getStringExtra("init_url"));
			// launch runs the screen up to resumed and visible and idles the main looper, so its
			// onCreated has run before the next assertion.
			Activity screen = AndroidHost.launch(intent);

			// onCreated -> makesurePapayaInit -> Papaya.initialize -> json_login -> socket [600]
			assertTrue(SocialInternalBase.getInstance().isInitialized());
			// The login ends on the program's threads, so await keeps idling the main looper until
			// the session reports it, for 20 seconds at most.
			AndroidHost.await(() -> Papaya.getSession() != null && Papaya.getSession().isLoggedIn());
			assertEquals(1001, Papaya.getSession().getUserID());
			// The count is 1 for the screen launched above; the socket test expects 0 once its
			// only screen is destroyed.
			assertEquals(1, PPYActivityManager.liveActivityCount());
			// a game shares from the application's context: the system chooser opens in a new task
			Papaya.shareToFriend(RuntimeEnvironment.getApplication(), "Share", "Farm", "Come and play");
			// awaitStarted has already taken the WebActivity intent off the queue, so the chooser
			// is the next started activity.
			assertEquals(Intent.ACTION_CHOOSER, next().getAction());
			// the pages of the local page database were checked against the server's (misc/json_update)
			AndroidHost.await(() -> WebPageManager.getInstance().getUpdateStatus() == WebPageManager.STATUS_DONE);
			assertTrue(WebPageManager.getInstance().getVersion() > 0);

			// avatar versions: unknown until the server tells (71, then 17); 0 is no picture of one's own
			int[] told = { -2 };
			ImageVersion avatars = CacheManagerBase.getImageVersion();
			avatars.addDelegate((type, id, version) -> {
				told[0] = version;
				return false;
			}, 2, 1002);
			// Before the server has answered, user 1002 of type 2 reads -1.
			assertEquals(-1, avatars.getVersion(2, 1002));
			AndroidHost.await(() -> told[0] == 0);
			assertEquals(0, avatars.getVersion(2, 1002));

			// the page's clearcache link empties the web and game caches behind a progress overlay
			File page = new File(CacheManagerBase.getWebCache().getCacheDir(), "page.html");
			File game = new File(CacheManager.getGameCache().getCacheDir(), "farm.dat");
			// One byte each is enough to make the files exist, so the clearing has something to
			// delete.
			assertTrue(IOUtils.writeBytesToFile(page, new byte[1]) && IOUtils.writeBytesToFile(game, new byte[1]));
			CacheManagerBase.clearCaches();
			// The latest dialog right after clearCaches is the progress overlay; the await then
			// needs both files gone and the overlay dismissed.
			Dialog clearing = ShadowDialog.getLatestDialog();
			assertTrue(clearing.isShowing());
			AndroidHost.await(() -> !page.exists() && !game.exists() && !clearing.isShowing());

			// the page's logout (papaya://papayalogout) forgets the session and every saved login
			File credential = new File(screen.getFilesDir(), SocialConfigBase.FILE_CREDENTIAL);
			// The credential file exists here only because the login above saved it.
			assertTrue(credential.exists());
			Papaya.getSession().logout();
			assertFalse(Papaya.getSession().isLoggedIn());
			assertEquals(0, Papaya.getSession().getUserID());
			assertFalse(credential.exists() || util.exist("papayaaccount1"));
			assertTrue(util.exist("papayaaccountlogout"));

			screen.finish();
		} finally {
			AndroidHost.quitAll();
			server.stop();
		}
	}

	@Test
	public void theSocketClosesAMinuteAfterTheLastScreenAndComesBackWithTheNext() throws Exception {
		StubServer server = StubServer.start(new File("stubs/server/data"));
		try {
			AndroidHost.prepare();
			AndroidHost.saveLogin("alice", "apple");
			PPYActivityManager.openPRIALink(RuntimeEnvironment.getApplication(), "static_home");
			ActivityController<WebActivity> first = Robolectric.buildActivity(WebActivity.class,
					AndroidHost.awaitStarted(WebActivity.class)).setup();
			// Per the comments below, SELF_CARD state 1 is connected and logged in, and 0 is
			// dropped.
			AndroidHost.await(() -> Papaya.getSession().isLoggedIn() && Session.SELF_CARD.getState() == 1);

			// Destroying the only screen leaves no live screen; idleFor then moves the main
			// looper's clock 61 seconds, past the minute.
			first.pause().stop().destroy();
			assertEquals(0, PPYActivityManager.liveActivityCount());
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
			AndroidHost.await(() -> Session.SELF_CARD.getState() == 0); // the connection is dropped

			PPYActivityManager.openPRIALink(RuntimeEnvironment.getApplication(), "static_more");
			Activity next = AndroidHost.launch(AndroidHost.awaitStarted(WebActivity.class));
			AndroidHost.await(() -> Session.SELF_CARD.getState() == 1); // connected and logged in again (600)
			next.finish();
		} finally {
			AndroidHost.quitAll();
			server.stop();
		}
	}

	/**
	 * Each call takes the oldest started activity off the application's queue, or returns null
	 * when none is queued.
	 */
	private static Intent next() {
		return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void linksGoToTheScreenThatTheirFormNames() {
		Context app = RuntimeEnvironment.getApplication();
		// The modes "newtask" and "cleartop" give exactly NEW_TASK and CLEAR_TOP.
		PPYActivityManager.openPRIALink(app, "friends://", null, true, "newtask,cleartop");
		Intent i = next();
		assertEquals(FriendsActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, i.getFlags());

		PPYActivityManager.openPRIALinkFromGame(app, "chat://", null);
		assertEquals(ChatActivity.class.getName(), next().getComponent().getClassName());

		// a mode word is taken only as written: " singletop" is none
		PPYActivityManager.openPRIALink(app, "static_friends?x=1", null, false, "nohistory, singletop");
		// The false argument shows up as extra_require_sid, and the flags match exactly, so no
		// SINGLE_TOP was set.
		i = next();
		assertEquals(WebActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("static_friends?x=1", i.getStringExtra("init_url"));
		assertFalse(i.getBooleanExtra("extra_require_sid", true));
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY, i.getFlags());

		// a tab goes to the launcher, which opens the url in that tab
		PPYActivityManager.openPRIALink(app, "static_mail", "home");
		i = next();
		assertEquals(EntryActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("home", i.getStringExtra("active_tab"));
		assertEquals("static_mail", i.getStringExtra("active_tab_url"));

		// Neither an unknown tab nor an empty url queues an intent, which the single null below
		// shows for both calls.
		PPYActivityManager.openPRIALink(app, "static_mail", "nosuchtab");
		PPYActivityManager.openPRIALink(app, "", null);
		assertNull(next());
	}
}
