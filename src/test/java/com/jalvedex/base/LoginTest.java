package com.jalvedex.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.jalvedex.AndroidHost;
import com.jalvedex.chat.FriendActivity;
import com.jalvedex.login.PapayaLoginWebActivity;
import com.jalvedex.web.PPYWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Test
	public void wrongPasswordShowsTheReasonAndTheRightOneLogsIn() throws Exception {
		StubServer server = StubServer.start(new File("stubs/server/data"));
		try {
			AndroidHost.prepare();
			// the saved login of PapayaThread.login, with a wrong password
			AndroidHost.saveLogin("alice", "not her password");
			EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();

			// the code's failure path: the login screen opens and shows the reason
			Intent login = AndroidHost.awaitStarted(PapayaLoginWebActivity.class);
			// Robolectric starts no activity itself; the login screen is built from the intent
			// that was asked for.
			ActivityController<PapayaLoginWebActivity> loginScreen = Robolectric.buildActivity(PapayaLoginWebActivity.class, login).setup();
			PapayaLoginWebActivity page = loginScreen.get();
			AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(entry.getString(RR.string("base_failreason")),
					((TextView) reason.findViewById(android.R.id.message)).getText().toString());
			// After the failed login the user is not logged in.
			assertFalse(EntryActivity.papaya.logged);

			// the login page signs in through its script, as its button does
			// the page shows once the page database is up to date (command 106)
			AndroidHost.await(() -> AndroidHost.find(page.getWindow().getDecorView(), PPYWebView.class) != null);
			PPYWebView web = AndroidHost.find(page.getWindow().getDecorView(), PPYWebView.class);
			web.getPapayaScript().login_pwd_("alice", "apple");
			// This waits for both the login and the friend screen that follows it.
			AndroidHost.await(() -> EntryActivity.papaya.logged && FriendActivity.instance != null);
			// The user id and name come from the server's data for Alice.
			assertEquals(1001, EntryActivity.papaya.userid);
			assertEquals("Alice", EntryActivity.papaya.dispname);
			AndroidHost.await(() -> EntryActivity.papaya.all.size() == 2); // Bob and Carol, from the friend list
			assertEquals(EntryActivity.IDX_GAME, entry.currentIndex);
			loginScreen.destroy();
			AndroidHost.quit(entry);
		} finally {
			// finally, so the server stops even when an assertion fails.
			server.stop();
		}
	}
}
