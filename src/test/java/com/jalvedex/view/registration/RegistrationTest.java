/*
 * Tests the registration dialog that a web page's script opens for a casual user. Before each
 * test, a stub server and a device with one Google account are set up, the SDK starts without a
 * login, and the invite page is shown so its script can request the dialog. The dialog answers the
 * page by running the callback named in showRegisterDialog with a number, and the tests read that
 * from AndroidHost.lastScript. The codes seen here are 2 after registering, 1 after skipping, 5
 * after back, 4 after signing in to another account, 34952 when already registered and 34953 while
 * a dialog already shows.
 */
package com.jalvedex.view.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvedex.AndroidHost;
import com.jalvedex.Papaya;
import com.jalvedex.Sdk;
import com.jalvedex.base.RR;
import com.jalvedex.social.PPYSocial;
import com.jalvedex.social.internal.SocialSessionInternal;
import com.jalvedex.web.WebScriptBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import stubserver.StubServer;

/** The registration that an SDK page asks of a casual user (WebScriptBase.showRegisterDialog). */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
	/**
	 * Started before the SDK in each test and stopped after it.
	 */
	private StubServer server;
	/**
	 * The invite page's script, through which every registration request is made.
	 */
	private WebScriptBase script;

	/** A new device with a Google account: the server makes it a casual account. */
	@Before
	public void casualDevice() throws Exception {
		// The server must be running before Sdk.start connects.
		server = StubServer.start(new File("stubs/server/data"));
		AndroidHost.prepare();
		// The Google account's address becomes the name box's default text.
		Shadows.shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
				.addAccount(new Account("farmer.dan@gmail.com", "com.google"));
		// With no name or password, the server makes this device a casual account.
		Sdk.start(null, null);
		script = Sdk.script(Sdk.show(PPYSocial.UI_INVITE));
	}

	@After
	public void stop() {
		RegistrationDialog.isShown = false; // as in the next test's new process
		// The SDK is quit before the server stops, so the SDK is not left talking to a stopped
		// server.
		Sdk.quit();
		server.stop();
	}

	private RegistrationDialog showRegistration() throws InterruptedException {
		// The second and third arguments are passed straight through; the answer arrives as a call
		// to "registered".
		script.showRegisterDialog(RegistrationContext.COMMON, 1, "registered");
		// The dialog opens asynchronously, so the test waits until it is the latest dialog.
		AndroidHost.await(() -> ShadowDialog.getLatestDialog() instanceof RegistrationDialog);
		return (RegistrationDialog) ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog d, String id) {
		// RR.id turns the view's name into its resource id at runtime.
		return ((TextView) d.findViewById(RR.id(id))).getText().toString();
	}

	@Test
	public void casualUserRegistersAName() throws Exception {
		assertTrue(SocialSessionInternal.getInstance().isCasual());
		RegistrationDialog dialog = showRegistration();
		assertEquals("farmer.dan@gmail.com", text(dialog, "accountBox"));
		((EditText) dialog.findViewById(RR.id("accountBox"))).setText("dan");
		((EditText) dialog.findViewById(RR.id("passwordBox"))).setText("dirt");
		// Confirm sends the name and password to the server; the answer 2 closes the dialog.
		dialog.findViewById(RR.id("confirmButton")).performClick();
		AndroidHost.await(() -> "registered(2);".equals(AndroidHost.lastScript()));
		assertFalse(dialog.isShowing());
		// The session stops being casual a moment after the answer, so the test waits for it.
		AndroidHost.await(() -> !SocialSessionInternal.getInstance().isCasual());
		// registered: the page's next request gets its answer at once
		script.showRegisterDialog(RegistrationContext.COMMON, 1, "registered");
		// Once registered, the request is answered at once with 34952, and no dialog opens.
		AndroidHost.await(() -> "registered(34952);".equals(AndroidHost.lastScript()));
	}

	@Test
	public void formChecksTheNameAndKeepsRefusedInput() throws Exception {
		RegistrationDialog dialog = showRegistration();
		EditText name = (EditText) dialog.findViewById(RR.id("accountBox"));
		EditText password = (EditText) dialog.findViewById(RR.id("passwordBox"));
		name.requestFocus();
		name.setText("alice");
		// Focus leaving the name box is what sends the name to the server for checking.
		password.requestFocus(); // the name box loses the focus: the server checks the name
		AndroidHost.await(() -> "That name is taken.".equals(text(dialog, "validationView")));
		assertEquals("", password.getText().toString()); // its default text goes at the first focus
		name.requestFocus();
		name.setText("dan");
		password.requestFocus();
		// An accepted name shows the nameAvailable string, not a server text.
		AndroidHost.await(() -> Papaya.getString("nameAvailable").equals(text(dialog, "validationView")));

		dialog.findViewById(RR.id("confirmButton")).performClick();
		// The password is still empty here, so the form refuses it by itself; idling is enough,
		// with no server reply to wait for.
		AndroidHost.idle();
		assertEquals(Papaya.getString("passwordMatch"), text(dialog, "validationView"));
		name.setText("alice");
		password.setText("dirt");
		dialog.findViewById(RR.id("confirmButton")).performClick();
		// A name the server refuses at confirm leaves the dialog open and the account casual.
		AndroidHost.await(() -> "That name is taken.".equals(text(dialog, "validationView")));
		assertTrue(dialog.isShowing());
		assertTrue(SocialSessionInternal.getInstance().isCasual());
	}

	@Test
	public void skipTermsAndBackAnswerThePage() throws Exception {
		RegistrationDialog dialog = showRegistration();
		// A second request while a dialog shows gets 34953 through its own callback, and the first
		// dialog stays open.
		script.showRegisterDialog(RegistrationContext.COMMON, 1, "again");
		AndroidHost.await(() -> "again(34953);".equals(AndroidHost.lastScript()));

		TextView terms = (TextView) dialog.findViewById(RR.id("termsView"));
		((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class)[0].onClick(terms);
		AndroidHost.idle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof TermsDialog);
		ShadowDialog.getLatestDialog().dismiss();

		TextView skip = (TextView) dialog.findViewById(RR.id("skipButton"));
		assertEquals(View.VISIBLE, skip.getVisibility());
		((Spanned) skip.getText()).getSpans(0, skip.length(), ClickableSpan.class)[0].onClick(skip);
		AndroidHost.await(() -> "registered(1);".equals(AndroidHost.lastScript()));
		assertFalse(dialog.isShowing());

		// After skipping, the user is still casual, so a new request opens a new dialog.
		RegistrationDialog second = showRegistration();
		// Back answers 5 and leaves the account casual.
		second.onBackPressed();
		AndroidHost.await(() -> "registered(5);".equals(AndroidHost.lastScript()));
		assertTrue(SocialSessionInternal.getInstance().isCasual());
	}

	@Test
	public void signInWithAnExistingAccountMovesTheDevice() throws Exception {
		RegistrationDialog dialog = showRegistration();
		// The away button leads to AwayDialog, whose papaya button then opens AwayLoginDialog.
		dialog.findViewById(RR.id("awayButton")).performClick();
		AndroidHost.idle();
		AwayDialog away = (AwayDialog) ShadowDialog.getLatestDialog();
		away.findViewById(RR.id("papayaButton")).performClick();
		AndroidHost.idle();
		AwayLoginDialog login = (AwayLoginDialog) ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(RR.id("unBox"))).setText("bob");
		((EditText) login.findViewById(RR.id("pwBox"))).setText("apple");
		login.findViewById(RR.id("loginButton")).performClick();
		// A wrong password keeps the login dialog open with its message.
		AndroidHost.await(() -> "Wrong name or password.".equals(text(login, "validationView")));

		((EditText) login.findViewById(RR.id("pwBox"))).setText("banana");
		login.findViewById(RR.id("loginButton")).performClick();
		// A good login answers 4 and closes all three dialogs at once.
		AndroidHost.await(() -> "registered(4);".equals(AndroidHost.lastScript()));
		assertFalse(login.isShowing() || away.isShowing() || dialog.isShowing());
		// The device now belongs to the signed-in account, uid 1002, which is no longer casual.
		AndroidHost.await(() -> SocialSessionInternal.getInstance().getUID() == 1002);
		assertFalse(SocialSessionInternal.getInstance().isCasual());
	}
}
