/*
 * Tests the charge screen end to end against a stub server and a started SDK. It asks
 * ViewUtils.showCharge for an item, builds the ChargeActivity from the intent that call starts,
 * and checks the three rows the screen lays out. It then follows the top-up button into PayPal
 * twice: once cancelled, and once where PayPal fails to start. The SDK and the server are stopped
 * in a finally block, so a failed assertion still frees them for the next test.
 */
package com.jalvedex.view.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvedex.AndroidHost;
import com.jalvedex.Sdk;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.CustomDialog;
import com.paypal.android.MEP.PayPalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import stubserver.StubServer;

/**
 * The charge screen, which the SDK's payment opens (ViewUtils.showCharge) in the China region
 * when the user's papayas do not cover an item; this build's game.config names no region.
 */
@RunWith(RobolectricTestRunner.class)
public class ChargeTest {
	@Test
	public void chargeScreenOffersATopUpThatCoversTheMissingPapayas() throws Exception {
		// The server has to be running before Sdk.start, which logs in through it.
		StubServer server = StubServer.start(new File("stubs/server/data"));
		try {
			showCharge(Sdk.start("alice", "apple"));
		} finally {
			Sdk.quit();
			server.stop();
		}
	}

	private void showCharge(Activity game) throws Exception {
		// The assertions below tie these numbers together: 2 items at 150 papayas make 300, and
		// 300 less the 50 held leaves 250 to pay, shown as 1.25 yuan.
		ViewUtils.showCharge(game, "Golden hoe", 150, 2, 50);
		// Robolectric records the started intent without running it, so the test waits for it and
		// builds the activity itself with that intent and its extras.
		Intent charge = AndroidHost.awaitStarted(ChargeActivity.class);
		ActivityController<ChargeActivity> controller = Robolectric.buildActivity(ChargeActivity.class, charge).setup();
		// The first child of the content view is the screen's layout; its children are read by
		// position: 0 is the item row, 1 the amount and 2 the top-up button.
		LinearLayout screen = (LinearLayout) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
		CharSequence item = ((TextView) screen.getChildAt(0)).getText();
		assertEquals("Buy Golden hoe:  2 (*300 papayas)", item.toString());
		assertEquals(1, ((Spanned) item).getSpans(0, item.length(), ImageSpan.class).length); // the papaya icon for "*"
		assertEquals("Amount to pay:  1.25 yuan (*250 papayas)", ((TextView) screen.getChildAt(1)).getText().toString());
		Button topUp = (Button) screen.getChildAt(2);
		// The offered top-up of 300 papayas covers the 250 that are missing.
		assertEquals("*300 papayas($ 3)", topUp.getText().toString());

		topUp.performClick();
		// The button starts PayPal for a result, so the shadow reports it among activities started
		// for a result.
		Intent paypal = Shadows.shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		assertEquals(PayPalActivity.class.getName(), paypal.getComponent().getClassName());
		// A cancelled payment alone finishes the screen, with no message.
		Shadows.shadowOf(controller.get()).receiveResult(paypal, Activity.RESULT_CANCELED, null);
		assertTrue(controller.get().isFinishing());
		// Destroying the first screen before building a second one from the same intent keeps the
		// two runs apart.
		controller.destroy();

		// PayPal that cannot start: its message stays on the screen until the user dismisses it
		ChargeActivity again = Robolectric.buildActivity(ChargeActivity.class, charge).setup().get();
		// AndroidHost.find looks the button up by type, without relying on child positions.
		AndroidHost.find(again.getWindow().getDecorView(), Button.class).performClick();
		paypal = Shadows.shadowOf(again).getNextStartedActivityForResult().intent;
		// The PayPal intent is launched for real, and its result code and data are passed back
		// unchanged, as the system would pass them.
		Activity failed = AndroidHost.launch(paypal);
		Shadows.shadowOf(again).receiveResult(paypal, Shadows.shadowOf(failed).getResultCode(), Shadows.shadowOf(failed).getResultIntent());
		CustomDialog message = AndroidHost.awaitDialog(CustomDialog.class);
		assertTrue(AndroidHost.texts(message.getWindow().getDecorView()).contains("Could not start PayPal."));
		// While the failure message shows, the screen stays open; only the OK button ends it.
		assertFalse(again.isFinishing());
		AndroidHost.withText(message.getWindow().getDecorView(), "OK").performClick();
		// Idling runs the queued main-thread work, so the finish that the OK click requests has
		// taken effect.
		AndroidHost.idle();
		assertTrue(again.isFinishing());
	}
}
