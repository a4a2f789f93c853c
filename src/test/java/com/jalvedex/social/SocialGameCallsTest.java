/*
 * Exercises the calls a logged-in game makes on PPYSocial against the StubServer. These cover
 * scores and local boards, nickname and friend-request queries, and challenges sent and then
 * accepted under another account. They also cover payments paid with awarded papayas,
 * achievements, and the recommend dialog. Callbacks arrive asynchronously, so delegates append
 * what they hear to answers, and each test waits with awaitAnswers or AndroidHost.await before
 * asserting. Comparing the whole list checks both content and order. Before and After give each
 * test a new server and quit the SDK even if the test fails.
 */
package com.jalvedex.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;

import com.jalvedex.AndroidHost;
import com.jalvedex.Papaya;
import com.jalvedex.Sdk;
import com.jalvedex.achievement.PPYAchievement;
import com.jalvedex.achievement.PPYAchievementDelegate;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.purchase.PPYPaymentDelegate;
import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.social.internal.purchase.NewPaymentOverlayDialog;
import com.jalvedex.social.internal.purchase.PaymentOverlayDialog;
import com.jalvedex.social.internal.purchase.PurchasePapayasOverlayDialog;
import com.jalvedex.social.internal.recommend.RecommendOverlayDialog;
import com.jalvedex.social.internal.SocialSessionInternal;
import com.jalvedex.web.WebActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** The calls that a game makes on the SDK once it runs. */
@RunWith(RobolectricTestRunner.class)
public class SocialGameCallsTest {
	/**
	 * Started anew before each test; the recommend test also reads the requests that its social
	 * part received.
	 */
	private StubServer server;
	/**
	 * The query, payment, award and achievement delegates all append here, so its order is the
	 * order in which those callbacks ran.
	 */
	private final List<String> answers = new ArrayList<String>();

	/**
	 * Records each query as its API name plus "ok", or plus the server's error text, e.g.
	 * "send_friend_request failed: refused: send_friend_request".
	 */
	private final PPYSocialQuery.QueryDelegate queries = new PPYSocialQuery.QueryDelegate() {
		public void onQueryResponse(PPYSocialQuery query, JSONObject response) {
			answers.add(query.getAPI() + " ok");
		}

		public void onQueryFailed(PPYSocialQuery query, String error) {
			answers.add(query.getAPI() + " failed: " + error);
		}
	};

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(new File("stubs/server/data"));
	}

	@After
	public void stop() {
		// Quitting sits in try so that the server still stops if Sdk.quit throws.
		try {
			Sdk.quit();
		} finally {
			server.stop();
		}
	}

	/**
	 * Uses >= rather than ==, so the wait still ends if more answers arrived than expected.
	 */
	private void awaitAnswers(int n) throws InterruptedException {
		AndroidHost.await(() -> answers.size() >= n);
	}

	@Test
	public void scoresGoToTheServerAndToTheLocalBoard() throws Exception {
		// An array so that the anonymous delegate can change the count.
		final int[] updates = new int[1];
		PPYSocial.Delegate delegate = new PPYSocial.Delegate() {
			public void onSessionUpdated() {
			}

			public void onScoreUpdated() {
				updates[0]++;
			}

			public void onAccountChanged(int oldUID, int newUID) {
			}
		};
		PPYSocial.addDelegate(delegate);
		WebActivity game = Sdk.openLoggedIn("alice", "apple");
		SocialSessionInternal session = SocialSessionInternal.getInstance();
		PPYSocial.updateScore(game, 30);
		AndroidHost.await(() -> updates[0] == 1);
		PPYSocial.updateScore(game, 15);
		AndroidHost.await(() -> updates[0] == 2);
		// updateScore adds to the total: 30 and then 15 give 45.
		assertEquals(45, session.getScore(null)); // the server's sum (payload 4)

		PPYSocial.setScore(game, 20, "speed");
		AndroidHost.await(() -> updates[0] == 3);
		PPYSocial.setScore(game, 50, "speed");
		AndroidHost.await(() -> updates[0] == 4);
		assertEquals(50, session.getScore("speed"));
		List<PPYLocalScore> local = PPYSocial.listLocalScores(10, "speed");
		// Both set scores are kept locally, highest first (50 before 20), while the null board
		// lists none, so the two updateScore calls left no local entries.
		assertEquals(2, local.size());
		assertEquals(50, local.get(0).score);
		assertEquals(20, local.get(1).score);
		assertEquals(0, PPYSocial.listLocalScores(10, null).size());

		PPYSocial.showLeaderboard(game, "speed", true);
		AndroidHost.idle();
		// the leaderboard is a page of the launcher's game tab
		Intent board = AndroidHost.awaitStarted(EntryActivity.class);
		assertEquals("game", board.getStringExtra("active_tab"));
		assertEquals("static_leaderboard?name=speed", board.getStringExtra("active_tab_url"));
		// the location page needs LBS, which this build has not
		PPYSocial.showSocial(game, PPYSocial.UI_LOCATION);
		AndroidHost.idle();
		assertTrue(ShadowToast.showedToast("LBS is not enabled"));
		PPYSocial.removeDelegate(delegate);
	}

	@Test
	public void queriesRenameTheUserAndRequestFriends() throws Exception {
		WebActivity game = Sdk.openLoggedIn("carol", "cherry");
		// scores that come before it in the same round of the dispatcher take its four web
		// connections, so the query goes over the socket (command 400)
		synchronized (Papaya.webDispatcher) {
			PPYSocial.updateScore(game, 30);
			PPYSocial.updateScore(game, 15);
			PPYSocial.setScore(game, 20, "speed");
			PPYSocial.setScore(game, 50, "speed");
			PPYSocial.updateNickname("Caroline", queries);
			AndroidHost.idle();
		}
		awaitAnswers(1);
		AndroidHost.await(() -> "Caroline".equals(SocialSessionInternal.getInstance().getNickname()));
		PPYSocial.sendFriendRequest(game, 1001, queries);
		awaitAnswers(2);
		// The server refuses this user ID, and its refusal text is what onQueryFailed records as
		// the third answer.
		PPYSocial.sendFriendRequest(game, 4242, queries);
		awaitAnswers(3);
		// a canceled query gets no answer
		PPYSocialQuery canceled = new PPYSocialQuery("send_friend_request", queries).put("uid", 1002);
		PPYSocial.query(canceled);
		canceled.cancel();
		PPYSocial.updateNickname("Carol", queries);
		awaitAnswers(4);
		assertEquals("[update_nickname ok, send_friend_request ok, send_friend_request failed: refused: send_friend_request, update_nickname ok]",
				answers.toString());
	}

	@Test
	public void aChallengeGoesToTheFriendWhoAcceptsItOnce() throws Exception {
		WebActivity game = Sdk.openLoggedIn("alice", "apple");
		PPYSocialChallengeRecord sent = new PPYSocialChallengeRecord();
		sent.setChallengeDefinitionID(7);
		sent.setReceiverUserID(1002);
		sent.setMessage("Beat my harvest");
		sent.setPayloadBinary(new byte[] { 1, 2, 3 });
		PPYSocialChallengeService.getInstance().sendChallenge(game, sent, queries);
		awaitAnswers(1);
		assertEquals("[w_send_challenge ok]", answers.toString());
		Sdk.otherDevice();

		// Bob's page accepts the challenge; the game hears of it
		final List<PPYSocialChallengeRecord> accepted = new ArrayList<PPYSocialChallengeRecord>();
		PPYSocialChallengeService.Delegate delegate = new PPYSocialChallengeService.Delegate() {
			public void onChallengeAccepted(PPYSocialChallengeRecord challenge) {
				accepted.add(challenge);
			}
		};
		PPYSocialChallengeService.getInstance().addDelegate(delegate);
		WebActivity bobs = Sdk.openLoggedIn("bob", "banana");
		// Accepting challenge 1 delivers the record sent above, with sender ID 1001 filled in,
		// although the sent record never set a sender.
		Sdk.script(bobs).acceptChallenge_(1);
		AndroidHost.await(() -> accepted.size() == 1);
		PPYSocialChallengeRecord got = accepted.get(0);
		assertEquals(1001, got.getSenderUserID());
		assertEquals(7, got.getChallengeDefinitionID());
		assertEquals("Beat my harvest", got.getMessage());
		assertEquals("[1, 2, 3]", java.util.Arrays.toString(got.getPayloadBinary()));
		// Accepting also finishes the page that accepted it.
		assertTrue(bobs.isFinishing());

		// A second accept of the same challenge fails, which the page shows as the
		// fail_accept_challenge toast.
		WebActivity again = Sdk.open("static_home");
		Sdk.script(again).acceptChallenge_(1);
		AndroidHost.await(() -> ShadowToast.showedToast(Papaya.getString("fail_accept_challenge")));
		PPYSocialChallengeService.getInstance().updateChallengeStatus(1, PPYSocialChallengeService.STATUS_SUCCESS, queries);
		awaitAnswers(2);
		assertEquals("w_update_challenge_status ok", answers.get(1));
		PPYSocialChallengeService.getInstance().removedelegate(delegate);
	}

	@Test
	public void awardedPapayasPayForAnItemElseTheDialogOffersToGetMore() throws Exception {
		WebActivity game = Sdk.openLoggedIn("carol", "cherry"); // no papayas yet
		PPYPaymentDelegate payments = new PPYPaymentDelegate() {
			public void onPaymentFinished(PPYPayment p) {
				answers.add("paid " + p.getName());
			}

			public void onPaymentFailed(PPYPayment p, int errorCode, String reason) {
				answers.add("failed " + errorCode);
			}

			public void onPaymentClosed(PPYPayment p) {
				answers.add("closed " + p.getName());
			}
		};
		// Costs 30 papayas against an empty balance, so addPayment offers to buy more instead of
		// asking to pay.
		PPYPayment seeds = new PPYPayment("Seeds", "A bag of seeds", 30, null, payments);
		PPYSocial.addPayment(game, seeds);
		PurchasePapayasOverlayDialog more = AndroidHost.awaitDialog(PurchasePapayasOverlayDialog.class);
		// The page opens and the payment is closed, not failed, so answers holds only "closed
		// Seeds".
		more.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "yes": the page that sells papayas
		AndroidHost.idle();
		assertEquals("static_getpapayas", AndroidHost.awaitStarted(WebActivity.class).getStringExtra(WebActivity.EXTRA_INIT_URL));
		assertEquals("[closed Seeds]", answers.toString());

		PPYSocialAward.AwardDelegate awards = new PPYSocialAward.AwardDelegate() {
			public void onAwardFailed(PPYSocialAward award, String errMessage) {
				answers.add("award failed: " + errMessage);
			}

			public void onAwardResponse(PPYSocialAward award, JSONObject result) {
				answers.add("awarded, balance " + result.optInt("papayas"));
			}
		};
		// An award of 0 is refused as "invalid award"; the award of 50 then takes the balance from
		// 0 to 50.
		PPYSocial.award(new PPYSocialAward(0, awards));
		awaitAnswers(2);
		PPYSocial.award(new PPYSocialAward(50, awards));
		awaitAnswers(3);
		assertEquals("[award failed: invalid award, awarded, balance 50]", answers.subList(1, 3).toString());

		// With 50 papayas the 30-papaya seeds now get the buy dialog, and its negative button
		// closes the payment unpaid.
		PPYSocial.addPayment(game, seeds);
		PaymentOverlayDialog buy = AndroidHost.awaitDialog(PaymentOverlayDialog.class);
		assertEquals("Buy Seeds for 30 papayas", buy.getTitleView().getText().toString());
		buy.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals("closed Seeds", answers.get(3));
		PPYSocial.addPayment(game, seeds, false); // the dialog without the "more papayas" button
		AndroidHost.awaitDialog(NewPaymentOverlayDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "no"
		// Each close appends one entry: index 3 from the first buy dialog, index 4 from this one.
		assertEquals("closed Seeds", answers.get(4));
	}

	@Test
	public void achievementsUnlockOnceAndListTheirState() throws Exception {
		Sdk.openLoggedIn("bob", "banana");
		final List<PPYAchievement> list = new ArrayList<PPYAchievement>();
		PPYAchievementDelegate delegate = new PPYAchievementDelegate() {
			public void onListSuccess(List<PPYAchievement> achievements) {
				list.addAll(achievements);
				answers.add("list");
			}

			public void onLoadSuccess(PPYAchievement achievement) {
				answers.add("load " + achievement.getTitle() + " " + achievement.isUnlocked());
			}

			public void onListFailed() {
				answers.add("failed");
			}

			public void onUnlockSuccess(Boolean ret) {
				answers.add("unlock " + ret);
			}

			public void onDownloadIconSuccess(android.graphics.Bitmap bitmap) {
			}
		};
		PPYSocial.listAchievements(delegate);
		awaitAnswers(1);
		// The server lists two achievements, the second of them secret.
		assertEquals(2, list.size());
		assertEquals("First harvest", list.get(0).getTitle().toString());
		assertTrue(list.get(1).isSecret());
		list.get(0).unlock(delegate);
		awaitAnswers(2);
		// The same ID 1 unlocked a second time, through a newly built object, reports false.
		new PPYAchievement(1, "First harvest", "", false, false).unlock(delegate);
		awaitAnswers(3);
		PPYSocial.loadAchievement(1, delegate);
		awaitAnswers(4);
		assertEquals("[list, unlock true, unlock false, load First harvest true]", answers.toString());
		assertEquals("", SocialInternalBase.getInstance().getAchievementDatabase().stringList());
	}

	@Test
	public void recommendingTheGamePostsToTheNewsFeed() throws Exception {
		WebActivity game = Sdk.openLoggedIn("carol", "cherry");
		PPYSocial.recommendMyApp(game, null);
		RecommendOverlayDialog dialog = AndroidHost.awaitDialog(RecommendOverlayDialog.class);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// heard gives the parameter map of each json_postnewsfeed request the server received; a
		// count of one means the confirm click posted exactly once.
		AndroidHost.await(() -> server.social.heard("json_postnewsfeed").size() == 1);
		Map<String, String> post = server.social.heard("json_postnewsfeed").get(0);
		assertEquals("1", post.get("type")); // the default text
		assertTrue(post.get("message").startsWith("Tell your friends about"));
	}
}
