/*
 * In-app billing tests, each one starting its own stub server and SDK session and tearing both
 * down in a finally block. The first test checks that a login where the store offers no billing
 * leaves the purchase page unable to buy. The second sends a purchase-state broadcast that the
 * server refuses to verify. It checks that the purchase is never reported to its payment events
 * and stays in the verify database, which is asked about again at the next login. The third sets
 * the store's static response code so that billing is supported, and follows a payment the balance
 * cannot cover into the store.
 */
package com.jalvedex.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.android.vending.billing.MarketBillingService;
import com.jalvedex.AndroidHost;
import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.Sdk;
import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.purchase.PaymentEvents;
import com.jalvedex.social.PPYSocial;
import com.jalvedex.social.internal.purchase.PurchasePapayasOverlayDialog;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.web.PPYWebView;
import com.jalvedex.web.WebActivity;
import com.jalvedex.web.WebScriptBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubserver.StubServer;

/** In-app billing against the store's stand-in, which answers unpaid, and the server's check. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * The toast shown when the server rejects a purchase. The second test waits on it to know that
	 * verification has finished.
	 */
	private static final String NOT_VERIFIED = "The purchase could not be verified.";

	@Test
	public void storeBillingIsAskedAtLoginAndThePageCannotBuy() throws Exception {
		StubServer server = StubServer.start(new File("stubs/server/data"));
		try {
			Activity game = Sdk.start("alice", "apple");
			// the login asks the store for subscriptions, then for in-app items: neither is offered
			AndroidHost.await(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("on billing support : false, inapp")));
			assertFalse(PPYBillingManager.getBilling().billingSupported());

			PPYActivityManager.openPRIALink(game, "static_getpapayas");
			Activity page = AndroidHost.launch(AndroidHost.awaitStarted(WebActivity.class));
			WebScriptBase script = AndroidHost.find(page.getWindow().getDecorView(), PPYWebView.class).getWebScript();
			// Zero is the result the script reports when billing is unsupported.
			assertEquals(0, script.supportPurchase());
			script.startPurchase_("papayas_100");
			assertEquals("You are not allowed to make payments!", ShadowToast.getTextOfLatestToast());
		} finally {
			// The SDK is quit before the server stops, and both steps run even when an assertion
			// fails.
			Sdk.quit();
			server.stop();
		}
	}

	@Test
	public void aStorePurchaseCountsOnlyWhenTheServerVerifiesIt() throws Exception {
		StubServer server = StubServer.start(new File("stubs/server/data"));
		try {
			Sdk.start("alice", "apple");
			PaymentEvents events = new PaymentEvents();
			// A payment is registered under the product id so that a verified purchase of that
			// item would be reported to these events.
			PPYBillingManager.getBilling().setPurchaseDetail("papayas_100", new PPYPayment("Hoe", "", 100, null, events));
			// the store tells of a purchase; its signature is not one that the store made
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Consts.ACTION_PURCHASE_STATE_CHANGED)
					.putExtra(Consts.INAPP_SIGNED_DATA, "{\"nonce\":1,\"orders\":[{\"notificationId\":\"n1\",\"orderId\":\"o1\","
							+ "\"productId\":\"papayas_100\",\"purchaseState\":0,\"purchaseTime\":1}]}")
					.putExtra(Consts.INAPP_SIGNATURE, "c2lnbmF0dXJl"));
			AndroidHost.await(() -> NOT_VERIFIED.equals(ShadowToast.getTextOfLatestToast()));
			assertTrue(events.told.isEmpty());
			// the purchase waits in the verify database, and the next login asks the server again
			assertEquals(1, new PPYBillingDatabase(1001).getPurchaseList().length);
			// The toast is reset so that the next wait cannot be satisfied by the earlier
			// rejection.
			ShadowToast.reset();
			// A new login sends the pending purchase to the server again.
			Papaya.webDispatcher.tryLogin();
			AndroidHost.await(() -> NOT_VERIFIED.equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(1, new PPYBillingDatabase(1001).getPurchaseList().length);
			assertTrue(events.told.isEmpty());
		} finally {
			Sdk.quit();
			server.stop();
		}
	}

	@Test
	public void whereTheStoreOffersBillingItsPurchaseIsStillUnpaid() throws Exception {
		StubServer server = StubServer.start(new File("stubs/server/data"));
		// This field is static and outlives the test, so it is set before the SDK starts and
		// restored to 3 in the finally block.
		MarketBillingService.responseCode = 0; // this test's store offers billing
		try {
			Activity game = Sdk.start("bob", "banana"); // 5 papayas
			// The test waits until the login's billing check has seen the supported response.
			AndroidHost.await(() -> PPYBillingManager.getBilling().billingSupported());
			PaymentEvents events = new PaymentEvents();
			PPYSocial.addPayment(game, new PPYPayment("Barn", "A red barn", 200, null, events));
			// The cost of 200 is above the account's balance, so the purchase overlay opens
			// instead of the payment completing.
			AndroidHost.await(() -> ShadowDialog.getLatestDialog() instanceof PurchasePapayasOverlayDialog);
			CustomDialog more = (CustomDialog) ShadowDialog.getLatestDialog();
			// the first store item that covers the 195 papayas missing
			assertTrue(AndroidHost.texts(more.getWindow().getDecorView()).contains("Buy 500 papayas with Barn."));
			more.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "Yes": to the store
			// The log line shows that the store flow stopped for lack of a buy page, so no
			// purchase completes and no event should be told.
			AndroidHost.await(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("no buy page for papayas_500")));
			assertTrue(events.told.isEmpty());
		} finally {
			MarketBillingService.responseCode = 3;
			Sdk.quit();
			server.stop();
		}
	}
}
