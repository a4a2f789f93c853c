/*
 * Tests the SDK's login and registration paths against the StubServer. A first start logs in and
 * saves a credential, which a later start uses on its own. A device the server does not know is
 * sent to the welcome screen. A guest account made from a com.google account on the device is
 * asked to register, or to log in to another account, when it first posts a score. Before and
 * After give each test a new server, and the tests read the session through SocialSessionInternal
 * and listen on PPYSocial delegates for logins and account changes.
 */
package com.jalvedex.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvedex.AndroidHost;
import com.jalvedex.Papaya;
import com.jalvedex.Sdk;
import com.jalvedex.base.RR;
import com.jalvedex.social.internal.SocialConfigBase;
import com.jalvedex.social.internal.SocialSessionInternal;
import com.jalvedex.utils.CountryCodeActivity;
import com.jalvedex.view.registration.AwayDialog;
import com.jalvedex.view.registration.AwayLoginDialog;
import com.jalvedex.view.registration.RegistrationDialog;
import com.jalvedex.web.PPYWebView;
import com.jalvedex.web.WebActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowDialog;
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
		// Stops the server even if quitting the SDK throws.
		try {
			Sdk.quit();
		} finally {
			server.stop();
		}
	}

	@Test
	public void theFirstScreenStartsTheSdkWhichLogsInAndKeepsTheCredential() throws Exception {
		final List<String> heard = new ArrayList<String>();
		// Records session updates with the nickname current at that moment, and account changes as
		// old>new.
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
		Sdk.openLoggedIn("alice", "apple");
		SocialSessionInternal session = SocialSessionInternal.getInstance();
		// Both session objects report the same user ID, 1001, for this account.
		assertEquals(1001, session.getUID());
		assertEquals(1001, Papaya.getSession().getUserID());
		assertFalse(PPYSocial.isCasualUser());
		List<String> friends = new ArrayList<String>();
		for (PPYUser u : session.listFriends()) {
			friends.add(u.getUserID() + " " + u.getNickname());
		}
		// Friends come back in the server's order, each with its nickname.
		assertEquals("[1002 Bob, 1003 Carol]", friends.toString());
		assertTrue(heard.contains("session Alice"));
		File credential = new File(RuntimeEnvironment.getApplication().getFilesDir(), SocialConfigBase.FILE_CREDENTIAL);
		// A non-empty credential file is what the restart below logs in with, since no name or
		// password is given there.
		assertTrue(credential.length() > 0);

		// the next start logs in with the credential alone
		Sdk.quit();
		heard.clear();
		Sdk.open("static_home");
		AndroidHost.await(() -> SocialSessionInternal.getInstance().isConnected());
		// session was fetched before the quit, and reading it again shows the same ID.
		assertEquals(1001, session.getUID());
		assertTrue(heard.contains("session Alice"));
		PPYSocial.removeDelegate(delegate);
	}

	/**
	 * Returns the HTML last given to the activity's web view through loadDataWithBaseURL, or an
	 * empty string when nothing has been loaded that way.
	 */
	private static String pageOf(Activity a) {
		ShadowWebView.LoadDataWithBaseURL page = Shadows.shadowOf(AndroidHost.find(a.getWindow().getDecorView(), PPYWebView.class))
				.getLastLoadDataWithBaseURL();
		return page == null ? "" : page.data;
	}

	@Test
	public void aDeviceThatTheServerDoesNotKnowGetsTheWelcomeScreen() throws Exception {
		WebActivity first = Sdk.open("static_home");
		Intent welcome = AndroidHost.awaitStarted(SocialRegistrationActivity.class);
		SocialRegistrationActivity screen = (SocialRegistrationActivity) AndroidHost.launch(welcome);
		AndroidHost.await(() -> pageOf(screen).contains("Sign in to play"));
		assertFalse(SocialSessionInternal.getInstance().isConnected());

		// the page's country link: the picked country goes back to the function that it named
		AndroidHost.follow(screen, "papaya://showcountry~setCountry");
		ShadowActivity.IntentForResult asked = Shadows.shadowOf(screen).getNextStartedActivityForResult();
		CountryCodeActivity picker = Robolectric.buildActivity(CountryCodeActivity.class, asked.intent).setup().get();
		// Picks the first row; the test checks only that some value comes back, not which one.
		Shadows.shadowOf((ListView) picker.findViewById(RR.id("countries"))).performItemClick(0);
		// Robolectric does not deliver activity results by itself, so the picker's result is
		// handed back here.
		Shadows.shadowOf(screen).receiveResult(asked.intent, Shadows.shadowOf(picker).getResultCode(), Shadows.shadowOf(picker).getResultIntent());
		assertTrue(Shadows.shadowOf(AndroidHost.find(screen.getWindow().getDecorView(), PPYWebView.class)).getLastLoadedUrl()
				.startsWith("javascript:setCountry('"));

		// without a session the social pages show the welcome screen instead
		PPYSocial.showSocial(first, PPYSocial.UI_FRIENDS);
		AndroidHost.idle();
		AndroidHost.awaitStarted(SocialRegistrationActivity.class);

		// the welcome page signs in with Facebook, which this build does not have
		Sdk.script(screen).facebookLogin();
		AndroidHost.idle();
		assertEquals(screen.getString(RR.string("failRetryLogin")), ShadowToast.getTextOfLatestToast());
		// a page that has signed in closes the welcome screen
		Sdk.script(screen).login_pwd_("alice", "apple");
		AndroidHost.idle();
		assertTrue(screen.isFinishing());
	}

	/** A device with a Google account gets a guest account; its first score asks it to register. */
	private static Dialog guestScores(int score) throws Exception {
		// Added before Sdk.open, so that the start finds the account on the device.
		Shadows.shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("dave@example.com", "com.google"));
		WebActivity game = Sdk.open("static_home");
		AndroidHost.await(() -> SocialSessionInternal.getInstance().isConnected());
		assertTrue(PPYSocial.isCasualUser());
		assertEquals("dave", SocialSessionInternal.getInstance().getNickname());
		PPYSocial.updateScore(game, score);
		// The registration dialog appears after the score call, and is returned for the caller to
		// fill in or leave.
		AndroidHost.await(() -> ShadowDialog.getLatestDialog() instanceof RegistrationDialog);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void aGuestRegistersFromTheScoreDialog() throws Exception {
		Dialog dialog = guestScores(10);
		SocialSessionInternal session = SocialSessionInternal.getInstance();
		int guest = session.getUID();
		AutoCompleteTextView name = dialog.findViewById(RR.id("accountBox"));
		TextView validation = dialog.findViewById(RR.id("validationView"));
		name.setText("Dave");
		// Calling the listener with false runs the name check; the wait ends when validationView
		// shows the nameAvailable string.
		name.getOnFocusChangeListener().onFocusChange(name, false); // the name is checked as the user leaves it
		AndroidHost.await(() -> Papaya.getString("nameAvailable").equals(validation.getText().toString()));
		((EditText) dialog.findViewById(RR.id("passwordBox"))).setText("dill");
		dialog.findViewById(RR.id("confirmButton")).performClick();

		// the account is registered now, and the score goes on
		AndroidHost.await(() -> !PPYSocial.isCasualUser());
		// Registering keeps the guest's user ID, so the same account becomes a registered one.
		assertEquals(guest, session.getUID());
		// The score of 10 that opened the dialog is posted once registration is done.
		AndroidHost.await(() -> session.getScore(null) == 10);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void aGuestLogsInToAnotherAccountFromTheScoreDialog() throws Exception {
		Dialog registration = guestScores(5);
		final List<String> changes = new ArrayList<String>();
		PPYSocial.Delegate delegate = new PPYSocial.Delegate() {
			public void onSessionUpdated() {
			}

			public void onScoreUpdated() {
			}

			public void onAccountChanged(int oldUID, int newUID) {
				changes.add(oldUID + ">" + newUID);
			}
		};
		PPYSocial.addDelegate(delegate);
		int guest = SocialSessionInternal.getInstance().getUID();
		// awayButton leads to AwayDialog and its papayaButton to AwayLoginDialog; each step waits
		// for the next dialog before clicking.
		registration.findViewById(RR.id("awayButton")).performClick();
		AndroidHost.await(() -> ShadowDialog.getLatestDialog() instanceof AwayDialog);
		ShadowDialog.getLatestDialog().findViewById(RR.id("papayaButton")).performClick();
		AndroidHost.await(() -> ShadowDialog.getLatestDialog() instanceof AwayLoginDialog);
		Dialog login = ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(RR.id("unBox"))).setText("alice");
		((EditText) login.findViewById(RR.id("pwBox"))).setText("apple");
		login.findViewById(RR.id("loginButton")).performClick();

		// The account change runs from the guest's ID to 1001, and the score of 5 posted as a
		// guest then shows on the logged-in session.
		AndroidHost.await(() -> changes.contains(guest + ">1001"));
		AndroidHost.await(() -> SocialSessionInternal.getInstance().getScore(null) == 5);
		assertEquals("Alice", SocialSessionInternal.getInstance().getNickname());
		// The successful login closes both the login dialog and the registration dialog.
		assertFalse(login.isShowing() || registration.isShowing());
		PPYSocial.removeDelegate(delegate);
	}
}
