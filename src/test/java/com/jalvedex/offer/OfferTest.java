/*
 * Tests the offer wall that a game opens through PPYOffers, with pages and answers from a stub
 * server. Each test starts its own server and Sdk session and ends both in finally, even after
 * stopping the server itself. The main screen hosts three tabs, app offers (0), the wall (1) and
 * taken offers (2); a row's click launches a detail screen, and its button either asks first,
 * shows the server's error or opens the offer's page with ACTION_VIEW, which the tests read back
 * from the started intents.
 */
package com.jalvedex.offer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvedex.AndroidHost;
import com.jalvedex.Sdk;
import com.jalvedex.oi.Offer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** The offer wall that the game opens (PPYOffers.initWithConfig and show) against the server's offers. */
@RunWith(RobolectricTestRunner.class)
public class OfferTest {
	/**
	 * Robolectric records a started activity without running it, so the recorded intent is
	 * launched here to get the screen.
	 */
	private static OfferMainActivity show(Activity game) throws Exception {
		PPYOffers.initWithConfig(game, () -> "local");
		PPYOffers.show(game, "1001");
		return (OfferMainActivity) AndroidHost.launch(AndroidHost.awaitStarted(OfferMainActivity.class));
	}

	private static String row(ListView list, int i) {
		// A row's texts, trimmed and with newlines turned into '|', e.g. "Farm Tools|A planner for
		// your fields|50 papayas".
		return AndroidHost.texts(list.getAdapter().getView(i, null, list)).trim().replace('\n', '|');
	}

	private static OfferDetailActivity open(Activity from, int i) throws Exception {
		ListView list = AndroidHost.find(from.getWindow().getDecorView(), ListView.class);
		// The click passes no view and uses the row index as both position and id.
		list.performItemClick(null, i, i);
		return (OfferDetailActivity) AndroidHost.launch(AndroidHost.awaitStarted(OfferDetailActivity.class));
	}

	/** The page that the app opened with ACTION_VIEW. */
	private static String viewed() throws InterruptedException {
		// Each poll takes the next started intent off the queue and keeps it only if it is
		// ACTION_VIEW, so intents it skips are gone for later checks.
		List<String> urls = new ArrayList<String>();
		AndroidHost.await(() -> {
			Intent i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (i != null && Intent.ACTION_VIEW.equals(i.getAction())) urls.add(i.getDataString());
			return !urls.isEmpty();
		});
		return urls.get(0);
	}

	@Test
	public void appOffersAreListedTakenAndShownOngoing() throws Exception {
		StubServer server = StubServer.start(new File("stubs/server/data"));
		try {
			OfferMainActivity main = show(Sdk.start("alice", "apple"));
			// Tabs in the order used below: app offers, the wall, taken offers.
			assertEquals(3, main.getTabWidget().getTabCount());
			OfferListActivity apps = (OfferListActivity) main.getCurrentActivity();
			// A page index of 0 means the first page has come from the server.
			AndroidHost.await(() -> apps.listData.page == 0);
			ListView list = AndroidHost.find(apps.getWindow().getDecorView(), ListView.class);
			assertTrue(AndroidHost.texts(apps.getWindow().getDecorView()).startsWith("Install and open an app to earn papayas"));
			assertEquals("Farm Tools|A planner for your fields|50 papayas", row(list, 0));

			OfferDetailActivity detail = open(apps, 0);
			Button market = AndroidHost.find(detail.getWindow().getDecorView(), Button.class);
			assertEquals("Open in Market", market.getText().toString());
			market.performClick();
			assertEquals("http://127.0.0.1:8080/a/static_farmtools", viewed());

			main.getTabHost().setCurrentTab(2);
			OfferListActivity status = (OfferListActivity) main.getCurrentActivity();
			AndroidHost.await(() -> status.listData.page == 0);
			Thread.sleep(500); // the answer of any second load has come by then
			AndroidHost.idle();
			ListView taken = AndroidHost.find(status.getWindow().getDecorView(), ListView.class);
			// Only the offer taken above is listed, now as ongoing.
			assertEquals(1, taken.getAdapter().getCount());
			assertEquals("Farm Tools|A planner for your fields|Ongoing", row(taken, 0));
		} finally {
			Sdk.quit();
			server.stop();
		}
	}

	@Test
	public void theOfferWallOpensTheChosenPayout() throws Exception {
		StubServer server = StubServer.start(new File("stubs/server/data"));
		try {
			OfferMainActivity main = show(Sdk.start("alice", "apple"));
			main.getTabHost().setCurrentTab(1);
			SROfferListActivity wall = (SROfferListActivity) main.getCurrentActivity();
			AndroidHost.await(() -> wall.offerState.pageIndex == 0);
			ListView list = AndroidHost.find(wall.getWindow().getDecorView(), ListView.class);
			// The wall's count shows its two offers.
			assertEquals("2", wall.countView.getText().toString());
			assertEquals("Garden survey|Answer five questions about your garden.|30 papayas", row(list, 0));
			assertEquals("Tractor quiz|Play the tractor quiz.|Up to 40 papayas", row(list, 1));

			OfferDetailActivity detail = open(wall, 1);
			Spinner payouts = AndroidHost.find(detail.getWindow().getDecorView(), Spinner.class);
			// Index 1 of the payouts, "Three rounds", becomes amount=3 in the page's URL.
			assertEquals("Three rounds", payouts.getAdapter().getItem(1));
			payouts.setSelection(1);
			// The button is looked for next to the spinner, in its parent.
			AndroidHost.find((android.view.View) payouts.getParent(), Button.class).performClick();
			assertEquals("http://127.0.0.1:8080/a/static_quiz?amount=3", viewed());
		} finally {
			Sdk.quit();
			server.stop();
		}
	}

	@Test
	public void paidOffersAskFirstAndFailuresAreShown() throws Exception {
		StubServer server = StubServer.start(new File("stubs/server/data"));
		try {
			Activity game = Sdk.start("alice", "apple");
			OfferMainActivity main = show(game);
			OfferListActivity apps = (OfferListActivity) main.getCurrentActivity();
			AndroidHost.await(() -> apps.listData.page == 0);

			// a paid offer with a gift card: its code shows, and it is taken only when confirmed
			OfferDetailActivity paid = open(apps, 1);
			// The gift card's code shows on the paid offer's detail screen.
			assertTrue(AndroidHost.texts(paid.getWindow().getDecorView()).contains("SEED-2024"));
			AndroidHost.find(paid.getWindow().getDecorView(), Button.class).performClick();
			AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("This offer costs money; you will get 200 papayas once it is done.",
					((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
			// The offer's page opens only after the positive button is clicked.
			confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertEquals("http://127.0.0.1:8080/a/static_seedclub", viewed());

			// an offer that the server does not know: its reason shows
			Offer gone = new Offer();
			// An offer built by hand, with status -1, so the server does not know its key.
			gone.offerKey = "gone";
			gone.status = -1;
			OfferDetailActivity unknown = (OfferDetailActivity) AndroidHost.launch(new Intent(game, OfferDetailActivity.class)
					.putExtra("offer", gone).putExtra("user_id", "1001"));
			AndroidHost.find(unknown.getWindow().getDecorView(), Button.class).performClick();
			AndroidHost.await(() -> "No such offer.".equals(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));

			// the game's credit query and one that the server does not answer
			List<String> answers = new ArrayList<String>();
			// Both queries answer into one list; the credit query's answer for user 1001 is "120
			// papayas".
			PPYOffers.queryUserCredit("1001", new PPYOfferQuery.UserCreditDelegate() {
				public void onUserCreditResponse(PPYOfferQuery q, String currency, int balance) {
					answers.add(balance + " " + currency);
				}

				public void onQueryFailed(PPYOfferQuery q) {
					answers.add("failed " + q.getAPI());
				}
			});
			// The server has no answer for the "leaderboard" API, so this query fails.
			PPYOffers.query(new PPYOfferQuery("leaderboard").setQueryDelegate(q -> answers.add("failed " + q.getAPI())));
			AndroidHost.await(() -> answers.size() == 2);
			// The answers may come in either order, so each is looked for; the list is the
			// assertion's message on failure.
			assertTrue(answers.toString(), answers.contains("120 papayas") && answers.contains("failed leaderboard"));

			// without the server, the list says so
			server.stop();
			// With the server stopped, opening the taken-offers tab loads a page that fails and
			// shows an error dialog.
			main.getTabHost().setCurrentTab(2);
			AndroidHost.await(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
					&& "Failed to load your offers".equals(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		} finally {
			Sdk.quit();
			server.stop();
		}
	}
}
