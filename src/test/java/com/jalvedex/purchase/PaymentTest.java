/*
 * Checks PPYSocial.addPayment against the papaya balances kept by the StubServer. A payment is
 * reported finished only after the server confirms it, and a short balance leads to the buy-more
 * dialog and the static_getpapayas page. A refusal, or a server that is gone, reaches the delegate
 * as a failure. PaymentEvents records each delegate call as a string, so the tests compare both
 * the text and the order of those calls. The second test also drives PPYUrlPaymentRequest
 * directly, without the confirmation dialog in front of it.
 */
package com.jalvedex.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.jalvedex.AndroidHost;
import com.jalvedex.Sdk;
import com.jalvedex.social.PPYSocial;
import com.jalvedex.social.internal.purchase.PPYUrlPaymentRequest;
import com.jalvedex.social.internal.purchase.PaymentOverlayDialog;
import com.jalvedex.social.internal.purchase.PurchasePapayasOverlayDialog;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.web.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import stubserver.StubServer;

/** The game's payments in papayas (PPYSocial.addPayment), which the server's ledger decides. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
	@Test
	public void paymentSpendsPapayasOnlyOnTheServersConfirmation() throws Exception {
		StubServer server = StubServer.start(new File("stubs/server/data"));
		try {
			Activity game = Sdk.start("alice", "apple"); // 120 papayas
			PaymentEvents events = new PaymentEvents();
			PPYSocial.addPayment(game, new PPYPayment("Golden hoe", "Digs twice as fast", 100, null, events));
			CustomDialog confirm = AndroidHost.awaitDialog(PaymentOverlayDialog.class);
			assertTrue(AndroidHost.texts(confirm.getWindow().getDecorView()).contains("120 papayas left"));
			confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AndroidHost.await(() -> !events.told.isEmpty());
			// The transaction ID comes from the server, so only its form is checked: t followed by
			// digits.
			assertTrue(events.told.get(0), events.told.get(0).matches("finished t\\d+"));

			// the server keeps 20 papayas: the store is not available, so the dialog offers the page
			PPYSocial.addPayment(game, new PPYPayment("Golden hoe", "Digs twice as fast", 100, null, events));
			CustomDialog more = AndroidHost.awaitDialog(PurchasePapayasOverlayDialog.class);
			assertTrue(AndroidHost.texts(more.getWindow().getDecorView()).contains("Current balance: 20 papayas"));
			// This one click both starts the page and closes the payment, which is why the
			// delegate hears "closed" and neither finished nor failed.
			more.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "Yes"
			Intent page = AndroidHost.awaitStarted(WebActivity.class);
			assertEquals("static_getpapayas", page.getStringExtra(WebActivity.EXTRA_INIT_URL));
			assertEquals("closed", events.told.get(1));
			// Exactly two events, so the second payment added only its close.
			assertEquals(2, events.told.size());
		} finally {
			Sdk.quit();
			server.stop();
		}
	}

	@Test
	public void theServerRefusesWhatTheAccountCannotPay() throws Exception {
		StubServer server = StubServer.start(new File("stubs/server/data"));
		try {
			Activity game = Sdk.start("bob", "banana"); // 5 papayas
			PaymentEvents events = new PaymentEvents();
			PPYPayment seeds = new PPYPayment("Seeds", "A bag of seeds", 10, 3, null, events);
			// a dialog whose balance is old still asks the server, which refuses
			new PPYUrlPaymentRequest(seeds, null).start(true);
			AndroidHost.await(() -> !events.told.isEmpty());
			assertEquals("failed -1 Not enough papayas!", events.told.get(0));

			// a negative amount asks nothing and shows nothing
			PPYSocial.addPayment(game, new PPYPayment("Seeds", "A bag of seeds", 10, -1, null, events));
			AndroidHost.idle();
			// Null means that no dialog at all has been shown by this point, neither by the
			// earlier direct request nor by this call.
			assertEquals(null, ShadowDialog.getLatestDialog());

			// without the server: the payment fails, and so does the dialog's balance request
			server.stop();
			new PPYUrlPaymentRequest(seeds, null).start(true);
			PPYSocial.addPayment(game, seeds);
			// Two sends hit the stopped server but the list grows by only one. The equality check
			// that follows shows that addPayment's failed balance request reports through the
			// toast, not to the delegate.
			AndroidHost.await(() -> events.told.size() == 2 && "Payment failed.".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(Arrays.asList("failed -1 Not enough papayas!", "failed 0 Failed to finish payment"), events.told);
		} finally {
			Sdk.quit();
			server.stop();
		}
	}
}
