package com.jalvedex.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.jalvedex.AndroidHost;
import com.jalvedex.Papaya;
import com.jalvedex.social.internal.SocialConfigBase;
import com.jalvedex.social.internal.SocialSessionInternal;
import com.jalvedex.web.PPYWebView;
import com.jalvedex.web.WebActivity;
import com.jalvedex.web.WebConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SocialSdkTest {
	private StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(new File("stubs/server/data"));
	}

	@After
	public void stop() {
		try {
			SdkHost.quit();
		} finally {
			server.stop();
		}
	}

	@Test
	public void theFirstScreenStartsTheSdkWhichLogsInAndKeepsTheCredential() throws Exception {
		final List<String> heard = new ArrayList<String>();
		PPYSocial.Delegate delegate = new PPYSocial.Delegate() {
			public void onSessionUpdated() {
				heard.add("session " + SocialSessionInternal.getInstance().getNickname());
			}

			public void onScoreUpdated() {
			}

			public void onAccountChanged(int oldUID, int newUID) {
				heard.add("account " + oldUID + ">" + newUID);
			}
		};
		PPYSocial.addDelegate(delegate);
		SdkHost.startLoggedIn("alice", "apple");
		SocialSessionInternal session = SocialSessionInternal.getInstance();
		assertEquals(1001, session.getUID());
		assertEquals(1001, Papaya.getSession().getUserID());
		assertFalse(PPYSocial.isCasualUser());
		List<String> friends = new ArrayList<String>();
		for (PPYUser u : session.listFriends()) {
			friends.add(u.getUserID() + " " + u.getNickname());
		}
		assertEquals("[1002 Bob, 1003 Carol]", friends.toString());
		assertTrue(heard.contains("session Alice"));
		assertEquals("content://com.jalvedex.papayaandroidfarm.webcache/cache/", WebConstants.CONTENT_WEB_CACHE_PREFIX);
		File credential = new File(RuntimeEnvironment.getApplication().getFilesDir(), SocialConfigBase.FILE_CREDENTIAL);
		assertTrue(credential.length() > 0);

		// the next start logs in with the credential alone
		SdkHost.quit();
		heard.clear();
		SdkHost.start("static_home");
		AndroidHost.await(() -> SocialSessionInternal.getInstance().isConnected());
		assertEquals(1001, session.getUID());
		assertTrue(heard.contains("session Alice"));
		PPYSocial.removeDelegate(delegate);
	}

	private static String pageOf(Activity a) {
		ShadowWebView.LoadDataWithBaseURL page = Shadows.shadowOf(AndroidHost.find(a.getWindow().getDecorView(), PPYWebView.class))
				.getLastLoadDataWithBaseURL();
		return page == null ? "" : page.data;
	}

	@Test
	public void aDeviceThatTheServerDoesNotKnowGetsTheWelcomeScreen() throws Exception {
		WebActivity first = SdkHost.start("static_home");
		Intent welcome = AndroidHost.awaitStarted(SocialRegistrationActivity.class);
		SocialRegistrationActivity screen = (SocialRegistrationActivity) AndroidHost.launch(welcome);
		AndroidHost.await(() -> pageOf(screen).contains("Sign in to play"));
		assertFalse(SocialSessionInternal.getInstance().isConnected());

		// without a session the social pages show the welcome screen instead
		PPYSocial.showSocial(first, PPYSocial.UI_FRIENDS);
		AndroidHost.idle();
		AndroidHost.awaitStarted(SocialRegistrationActivity.class);

		// the welcome page signs in with Facebook, which this build does not have
		SdkHost.script(screen).facebookLogin();
		AndroidHost.idle();
		assertEquals(screen.getString(com.jalvedex.base.RR.string("failRetryLogin")), ShadowToast.getTextOfLatestToast());
	}
}
