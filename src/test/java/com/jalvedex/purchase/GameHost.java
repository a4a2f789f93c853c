package com.jalvedex.purchase;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingService;
import com.jalvedex.AndroidHost;
import com.jalvedex.PPYInterfaceBase;
import com.jalvedex.billing.Consts;
import com.jalvedex.billing.PPYBillingManager;
import com.jalvedex.social.SdkHost;
import com.jalvedex.social.internal.SocialSessionInternal;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * The game that embeds the SDK, for the tests of the payment, billing, offer and ad jobs: its
 * activity, with the SDK started as the game build starts it (PPYInterface.initPPYSocial) and
 * logged in with a saved login against the stand-in server.
 */
public final class GameHost {
	private GameHost() {
	}

	public static Activity start(String name, String password) throws Exception {
		AndroidHost.prepare();
		AndroidHost.saveLogin(name, password);
		// the store's billing service binds as on Android (its stand-in answers unpaid)
		Application app = RuntimeEnvironment.getApplication();
		Intent store = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setClassName(app.getPackageName(), MarketBillingService.class.getName());
		Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(store, store.getComponent(),
				Robolectric.buildService(MarketBillingService.class, store).create().get().onBind(store));
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		PPYInterfaceBase.getInstance().initPPYSocial(game);
		AndroidHost.await(() -> SocialSessionInternal.getInstance().getUID() != 0);
		return game;
	}

	/**
	 * Quits the SDK, so that the next start is a new one (the billing object goes with it), and
	 * stops the stand-in server.
	 */
	public static void quit(StubServer server) {
		try {
			SdkHost.quit();
		} finally {
			ReflectionHelpers.setStaticField(PPYBillingManager.class, "billing", null);
			server.stop();
		}
	}

	/** The texts that a view shows, one a line. */
	public static String texts(View v) {
		List<String> texts = new ArrayList<String>();
		collect(v, texts);
		return String.join("\n", texts);
	}

	private static void collect(View v, List<String> texts) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			texts.add(((TextView) v).getText().toString());
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			collect(((ViewGroup) v).getChildAt(i), texts);
		}
	}

	/** A payment delegate that writes down what it is told. */
	public static final class Events implements PPYPaymentDelegate {
		public final List<String> told = new ArrayList<String>();

		public void onPaymentFinished(PPYPayment p) {
			told.add("finished " + p.getTransactionID());
		}

		public void onPaymentFailed(PPYPayment p, int code, String message) {
			told.add("failed " + code + " " + message);
		}

		public void onPaymentClosed(PPYPayment p) {
			told.add("closed");
		}
	}
}
