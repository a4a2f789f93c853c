package com.jalvedex.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.jalvedex.AndroidHost;
import com.jalvedex.home.PapayaHomeWebActivity;
import com.jalvedex.login.PapayaLoginWebActivity;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.util;
import com.jalvedex.web.PPYWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SavedLoginTest {
	@Test
	public void theLoginAndTheContactsAreKeptUntilAPageLogsOut() throws Exception {
		StubServer server = StubServer.start(new File("stubs/server/data"));
		try {
			EntryActivity entry = AndroidHost.startLoggedIn("alice", "apple");
			AndroidHost.await(() -> EntryActivity.papaya.all.size() == 2); // Bob and Carol, from the friend list
			AndroidHost.quit(entry);
			// the contacts are saved with the revision the server gave them
			int revision = (Integer) ((List<?>) IOUtils.loadPotpStorage("papayacontact1")).get(0);
			assertTrue(revision != 0);

			// the next start sends that revision: the server sends no contacts, the saved ones show
			entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
			AndroidHost.await(() -> EntryActivity.papaya.logged);
			assertEquals(2, EntryActivity.papaya.all.size());
			assertEquals(revision, EntryActivity.papaya.revision);

			// a page of the Home tab logs out
			entry.setCurrentTab(EntryActivity.IDX_HOME);
			// The logout link is handed straight to the URL handler; no web view is needed for it.
			PapayaHomeWebActivity.instance().getWebViewController().shouldOverrideUrlLoading(null, "papaya://papayalogout");
			AndroidHost.idle();
			assertTrue(entry.isFinishing());
			// Logging out deletes the saved account.
			assertFalse(util.exist("papayaaccount1"));
			AndroidHost.quit(entry);

			// with no saved login, the launcher opens the login screen with the server's page
			entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
			// The services are run so the client connects and finds no saved login.
			AndroidHost.runStartedServices();
			Activity login = AndroidHost.launch(AndroidHost.awaitStarted(PapayaLoginWebActivity.class));
			PPYWebView page = AndroidHost.awaitView(login, PPYWebView.class);
			AndroidHost.await(() -> Shadows.shadowOf(page).getLastLoadDataWithBaseURL() != null);
			// The login page is the server's, loaded under its static_login URL.
			assertTrue(Shadows.shadowOf(page).getLastLoadDataWithBaseURL().baseUrl.contains("/static_login"));
		} finally {
			AndroidHost.quitAll();
			server.stop();
		}
	}
}
