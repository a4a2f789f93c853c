/*
 * Drives the payment channels of the static_getpapayas web page under Robolectric, against a
 * StubServer loaded from stubs/server/data, and checks that each failure reaches the user and
 * stops the flow. Each test opens the page through openPage and calls a channel through the page's
 * web script. It then either plays the activity that the call started or waits for a toast or
 * dialog. Every test starts the server first, and in finally quits the SDK and stops the server,
 * so the next test begins with no session.
 */
package com.jalvedex.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;

import com.jalvedex.AndroidHost;
import com.jalvedex.PPYActivityManager;
import com.jalvedex.Sdk;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.social.internal.SocialSessionInternal;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.web.PPYWebView;
import com.jalvedex.web.WebActivity;
import com.paypal.android.MEP.PayPalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubserver.StubServer;

/** The money channels of the get-papayas page, whose services answer unpaid or refuse. */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
	/**
	 * Set by openPage to the launched WebActivity; because it is static, it holds the page of
	 * whichever test last called openPage, and the PayPal test uses it to deliver the checkout
	 * result.
	 */
	private static Activity page;

	/**
	 * Requires a started SDK and server: it opens the page link from the given activity, launches
	 * the WebActivity intent that this starts, and returns that activity's web view once it
	 * exists.
	 */
	private static PPYWebView openPage(Activity game) throws Exception {
		PPYActivityManager.openPRIALink(game, "static_getpapayas");
		page = AndroidHost.launch(AndroidHost.awaitStarted(WebActivity.class));
		return AndroidHost.awaitView(page, PPYWebView.class);
	}

	@Test
	public void payPalThatCannotStartTellsTheUser() throws Exception {
		StubServer server = StubServer.start(new File("stubs/server/data"));
		try {
			openPage(Sdk.start("alice", "apple")).getWebScript().showPayment(4.99f, "USD");
			Intent checkout = AndroidHost.awaitStarted(PayPalActivity.class);
			Activity payPal = AndroidHost.launch(checkout);
			// Hands the PayPal activity's own result code and intent back to the page, as the
			// system would when that activity returns; without this the page never learns that the
			// checkout ended.
			Shadows.shadowOf(page).receiveResult(checkout, Shadows.shadowOf(payPal).getResultCode(), Shadows.shadowOf(payPal).getResultIntent());
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog instanceof CustomDialog && dialog.isShowing());
			assertTrue(AndroidHost.texts(dialog.getWindow().getDecorView()).contains("Could not start PayPal."));
		} finally {
			Sdk.quit();
			server.stop();
		}
	}

	@Test
	public void aCardOrderThatTheServerRefusesGoesNoFurther() throws Exception {
		StubServer server = StubServer.start(new File("stubs/server/data"));
		try {
			PPYWebView web = openPage(Sdk.start("alice", "apple"));
			ShadowToast.reset();
			web.getWebScript().startShenZhouFu("charged", 50, 50, 1, "0123456789", "9876");
			AndroidHost.await(() -> "Could not reach the payment server.".equals(ShadowToast.getTextOfLatestToast()));
			// the gateway was not asked, so the page hears nothing
			String last = Shadows.shadowOf(web).getLastLoadedUrl();
			// last is also the assertion message, so a failure prints the URL; a page that loaded
			// nothing at all (null) passes as well.
			assertFalse(last, last != null && last.contains("charged("));
		} finally {
			Sdk.quit();
			server.stop();
		}
	}

	@Test
	public void amazonPaymentThatCannotBeSignedIsReported() throws Exception {
		StubServer server = StubServer.start(new File("stubs/server/data"));
		EntryActivity entry = null;
		try {
			// the Amazon screen is a screen of the launcher, whose SDK page starts the SDK
			entry = AndroidHost.startLoggedIn("alice", "apple");
			PPYWebView web = openPage(entry);
			AndroidHost.await(() -> SocialSessionInternal.getInstance().isConnected());
			web.getWebScript().startAmazon("4.99", "500");
			Activity amazon = AndroidHost.launch(AndroidHost.awaitStarted(AmazonActivity.class));
			// the server gives a caller reference; without the payment service no page can be signed
			AndroidHost.await(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog
					&& AndroidHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Init Amazon Payment Failed!"));
			Button back = ((CustomDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE);
			assertEquals("Return", back.getText().toString());
			back.performClick();
			// The Return button finishes the whole AmazonActivity, not just its dialog.
			assertTrue(amazon.isFinishing());
		} finally {
			// The nested finally still quits the SDK and stops the server if quitting the launcher
			// screen throws.
			try {
				if (entry != null) AndroidHost.quit(entry);
			} finally {
				Sdk.quit();
				server.stop();
			}
		}
	}
}
