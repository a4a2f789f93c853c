package com.jalvedex.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvedex.AndroidHost;
import com.jalvedex.chat.FriendActivity;
import com.jalvedex.login.PapayaLoginWebActivity;
import com.jalvedex.utils.util;
import com.jalvedex.web.PPYWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Test
	public void wrongPasswordShowsTheReasonAndTheRightOneLogsIn() throws Exception {
		StubServer server = StubServer.start(new File("stubs/server/data"));
		try {
			AndroidHost.prepare();
			Vector<Object> saved = new Vector<Object>();
			saved.add("alice");
			saved.add(util.getmd5(util.utf8_encode("not her password")));
			// the saved login of PapayaThread.login, with a wrong password
			util.write("papayaaccount1", util.dumps(saved));
			EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();

			// the code's failure path: the login screen opens and shows the reason
			Intent login = awaitStarted(PapayaLoginWebActivity.class);
			ActivityController<PapayaLoginWebActivity> loginScreen = Robolectric.buildActivity(PapayaLoginWebActivity.class, login).setup();
			PapayaLoginWebActivity page = loginScreen.get();
			AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(entry.getString(RR.string("base_failreason")),
					((TextView) reason.findViewById(android.R.id.message)).getText().toString());
			assertFalse(EntryActivity.papaya.logged);

			// the login page signs in through its script, as its button does
			PPYWebView web = find(page.getWindow().getDecorView());
			assertNotNull(web);
			web.getPapayaScript().login_pwd_("alice", "apple");
			await(() -> EntryActivity.papaya.logged && FriendActivity.instance != null);
			assertEquals(1001, EntryActivity.papaya.userid);
			assertEquals("Alice", EntryActivity.papaya.dispname);
			await(() -> EntryActivity.papaya.all.size() == 2); // Bob and Carol, from the friend list
			assertEquals(EntryActivity.IDX_GAME, entry.currentIndex);
			loginScreen.destroy();
			AndroidHost.quit(entry);
		} finally {
			server.stop();
		}
	}

	private static Intent awaitStarted(Class<? extends Activity> type) throws InterruptedException {
		final Intent[] found = new Intent[1];
		await(() -> {
			Intent i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (i != null && type.getName().equals(i.getComponent().getClassName())) found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

	/** Runs the main looper until the program's threads have brought about cond. */
	private static void await(BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	private static PPYWebView find(View v) {
		if (v instanceof PPYWebView) return (PPYWebView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				PPYWebView w = find(((ViewGroup) v).getChildAt(i));
				if (w != null) return w;
			}
		}
		return null;
	}
}
