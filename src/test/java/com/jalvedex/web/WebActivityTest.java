package com.jalvedex.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;

import com.jalvedex.AndroidHost;
import com.jalvedex.CacheManagerBase;
import com.jalvedex.Sdk;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.home.PapayaHomeWebActivity;
import com.jalvedex.social.PPYSocial;
import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.view.WebDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;

import stubserver.StubServer;

/** The SDK's page screen: pages from the server (misc/page), links, the script's navigation and ajax. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
	/**
	 * A new server is started before each test and stopped after it, once every screen has quit.
	 */
	private StubServer server;
	private WebActivity a;

	/** The invite screen of the SDK, started logged in as Alice, as a game opens it, its page shown. */
	@Before
	public void startInvite() throws Exception {
		server = StubServer.start(new File("stubs/server/data"));
		Sdk.start("alice", "apple");
		a = Sdk.show(PPYSocial.UI_INVITE);
		// The top view is read again on each poll, since a load may replace it.
		Pages.await(() -> top(a), "Invite friends");
	}

	@After
	public void stop() {
		// The server stops even if quitting the screens throws.
		try {
			AndroidHost.quitAll();
		} finally {
			server.stop();
		}
	}

	private static PPYWebView top(WebActivity a) {
		return a.webViewController.getTopWebView();
	}

	private static void tap(WebActivity a, String url) {
		PPYWebView v = top(a);
		// Feeds a link as if the page had followed it, then runs the work that the link queued.
		v.getMyWebViewClient().shouldOverrideUrlLoading(v, url);
		AndroidHost.idle();
	}

	private static void back(WebActivity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AndroidHost.idle();
	}

	@Test
	public void socialScreenShowsItsPageAndMovesBetweenPages() throws Exception {
		PPYWebView page = top(a);
		assertEquals("http://127.0.0.1:8080/a/static_invite", Pages.url(page));
		assertEquals("Invite", a.getTitle().toString());

		// the friends of the session
		WebScriptBase script = page.getWebScript();
		// The bridge answers the script with ints: 1 for a friend.
		assertEquals(1, script.isFriend_(1003));
		// Ids and names alternate in one flat array.
		assertEquals("[1002,\"Bob\",1003,\"Carol\"]", script.listFriends_(0));

		// a fetch over the SDK's socket (command 400), read once
		script.ajaxStart_url_callback_("more", "static_more", 1);
		AndroidHost.await(() -> "ppy_onAjaxFinished('more', 1, 'static_more')".equals(Pages.script(page)));
		assertTrue(script.ajaxGet_convert_("more", 0).contains("Settings, help"));
		assertNull(script.ajaxGet_convert_("more", 0));
		// A page the server lacks still calls back, with status 0.
		script.ajaxStart_url_callback_("gone", "static_nosuchpage", 1);
		AndroidHost.await(() -> "ppy_onAjaxFinished('gone', 0, 'static_nosuchpage')".equals(Pages.script(page)));

		// a page in a dialog, which calls its opener and closes itself
		script.webDlgShow_("static_mycircles");
		AndroidHost.idle();
		WebDialog dialog = (WebDialog) ShadowDialog.getLatestDialog();
		// webDlgParentCall_ runs its script in the opener's page, as checked below.
		Pages.await(() -> dialog.getController().getTopWebView(), "Circles of players").getWebScript().webDlgParentCall_("circleChosen(3)");
		AndroidHost.idle();
		assertEquals("circleChosen(3)", Pages.script(page));
		dialog.getController().getTopWebView().getWebScript().webDlgHide();
		AndroidHost.idle();
		assertFalse(dialog.isShowing());

		// a link slides in a page; back returns to the first, and back there closes the screen
		tap(a, "papaya://slidenewpage?static_mycircles?tab=2#top");
		// The link's query comes back as JSON with the fragment under __anchor__: tab=2#top gives
		// {"tab":"2","__anchor__":"top"}.
		JSONObject query = new JSONObject(Pages.await(() -> top(a), "Circles of players").getWebScript().requestQuery());
		assertEquals("2", query.getString("tab"));
		assertEquals("top", query.getString("__anchor__"));
		assertEquals(2, a.webViewController.getHistories().size());
		assertEquals("Circles", a.getTitle().toString());
		back(a);
		Pages.await(() -> top(a), "Invite friends");
		assertEquals(1, a.webViewController.getHistories().size());
		// Back on the only page left closes the screen instead of going back.
		back(a);
		assertTrue(a.isFinishing());

		// the script's go() opens a page in a new screen, its back() closes that screen
		top(a).getWebScript().go("static_more");
		AndroidHost.idle();
		Intent next = AndroidHost.awaitStarted(WebActivity.class);
		assertEquals("static_more", next.getStringExtra(WebActivity.EXTRA_INIT_URL));
		// Robolectric does not start the new screen itself, so it is launched from the intent.
		WebActivity more = (WebActivity) AndroidHost.launch(next);
		Pages.await(() -> top(more), "Settings, help").getWebScript().back();
		AndroidHost.idle();
		assertTrue(more.isFinishing());
	}

	@Test
	public void pageIncludesItsSegmentBundledAndCachedFilesAndScriptDataAndPosts() throws Exception {
		tap(a, "papaya://slidenewpage?static_board");
		String html = Pages.html(Pages.await(() -> top(a), "Market day is Sunday."));
		// Bundled images point at the app's assets; files not yet cached keep their server
		// address.
		assertTrue(html.contains("\"file:///android_asset/web-resources/images/android_143/checkin/tutorial/1_1.jpg\""));
		String more = "http://127.0.0.1:8080/a/static_more";
		assertTrue(html.contains("\"" + more + "\""));

		// the files come into the web cache (the script over the socket); the page shown again
		// reads them through the provider
		String script = "http://127.0.0.1:8080/a/board.js";
		assertTrue(html.contains("\"" + script + "\""));
		// Both files must be cached before the refresh, or the page would still name their server
		// addresses.
		AndroidHost.await(() -> CacheManagerBase.getWebCache().cacheContentUri(more) != null
				&& CacheManagerBase.getWebCache().cacheContentUri(script) != null);
		String cached = CacheManagerBase.getWebCache().cacheContentUri(more);
		assertTrue(cached.startsWith("content://com.jalvedex.papayaandroidfarm.webcache/cache/"));
		tap(a, "papaya://sliderefresh?static_board");
		PPYWebView page = Pages.await(() -> top(a), "\"" + cached + "\"");
		assertTrue(Pages.html(page).contains("\"" + CacheManagerBase.getWebCache().cacheContentUri(script) + "\""));
		try (InputStream in = a.getContentResolver().openInputStream(Uri.parse(cached))) {
			assertTrue(new String(IOUtils.dataFromStream(in), "UTF-8").contains("Settings, help"));
		}

		// an answer that the page asked to keep goes into its database (__db_cache)
		WebScriptBase bridge = page.getWebScript();
		assertEquals(1, bridge.db_scope_("farm", 3));
		bridge.ajaxStart_url_callback_db_scope_key_life_("keep", "static_mycircles", 0, "farm", 3, "circles", -1);
		AndroidHost.await(() -> bridge.db_scope_key_("farm", 3, "circles") != null);
		assertTrue(bridge.db_scope_key_("farm", 3, "circles").contains("Circles of players"));

		// a form posted as multipart: the server reads its field
		bridge.startPost("{\"id\":\"who\",\"url\":\"json_login\",\"params\":[{\"name\":\"__oldcredential\",\"value\":\""
				+ bridge.encrypt("{\"phone\":\"bob\",\"pass\":\"" + IOUtils.md5("banana") + "\"}") + "\"}]}");
		AndroidHost.await(() -> "ppy_onAjaxFinished('who', 1, 'json_login')".equals(Pages.script(page)));
		// 1002 is Bob's id, as listFriends_ gave it.
		assertTrue(bridge.ajaxGet_convert_("who", 0).contains(",1002,"));
	}

	@Test
	public void externalPageGameLinksUploadResultsAndAMissingPage() throws Exception {
		PPYWebView page = top(a);

		// an outside page opens for a result; its script closes it with a link that the screen opens
		page.getWebScript().open_url_in_external_activity("http://127.0.0.1:8080/a/static_more");
		AndroidHost.idle();
		ShadowActivity.IntentForResult asked = Shadows.shadowOf(a).getNextStartedActivityForResult();
		assertEquals(ExternalWebActivity.class.getName(), asked.intent.getComponent().getClassName());
		assertEquals(10, asked.requestCode);
		ExternalWebActivity external = (ExternalWebActivity) AndroidHost.launch(asked.intent);
		WebView outside = external.findViewById(RR.id("webview"));
		assertEquals("http://127.0.0.1:8080/a/static_more", Shadows.shadowOf(outside).getLastLoadedUrl());
		((ExternalWebActivity.ScriptHook) Shadows.shadowOf(outside).getJavascriptInterface("_papaya_script"))
				.closeAndRedirect("static_mycircles");
		AndroidHost.idle();
		assertTrue(external.isFinishing());
		// Robolectric returns no result by itself; receiveResult finds the request code by the
		// intent it was asked with.
		Shadows.shadowOf(a).receiveResult(asked.intent, Shadows.shadowOf(external).getResultCode(),
				Shadows.shadowOf(external).getResultIntent());
		Pages.await(() -> top(a), "Circles of players");

		// a photo the page asks for: the camera's picture, scaled, goes into the web cache
		top(a).getWebScript().takePhoto("{\"source\":0,\"width\":128,\"height\":128,\"id\":\"p1\",\"callback\":\"photoTaken\"}");
		AndroidHost.idle();
		ShadowActivity.IntentForResult shot = Shadows.shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		Shadows.shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(256, 128, Bitmap.Config.ARGB_8888)));
		// The photo is kept under __pria_take_ followed by the id from the request.
		File photo = CacheManagerBase.getWebCache().getCacheFile("__pria_take_p1");
		assertEquals("photoTaken('p1', 1, '" + WebConstants.CONTENT_WEB_CACHE_PREFIX + CacheManagerBase.getWebCache().getUriPath(photo) + "')",
				Pages.script(top(a)));
		// A 256x128 picture fitted into 128x128 keeps its 2:1 shape: 128 wide, 64 high.
		assertEquals(64, BitmapFactory.decodeFile(photo.getPath()).getHeight());

		// links of the game bridge: a table's name is asked for; leaving a table slides to the link
		tap(a, "papaya://creategametable~3");
		Dialog create = ShadowDialog.getLatestDialog();
		assertNotNull(AndroidHost.withText(create.getWindow().getDecorView(), a.getString(RR.string("createtable"))));
		((EditText) create.findViewById(RR.id("tablename"))).setText("Sunday market");
		create.findViewById(RR.id("dialog_button_positive")).performClick();
		assertTrue(!create.isShowing());
		tap(a, "papaya://leavegametable~5?static_more");
		// Leaving a table hands the link back to the page as a slide to the left.
		assertEquals("document.location='papaya://slidetoleft?static_more'", Pages.script(top(a)));

		// the server's upload results: the page is loaded anew; a failure is told
		PPYWebView before = top(a);
		// The third item names the screen by its hashCode; status 1 reloads the page, status 0
		// shows a toast.
		SocialInternalBase.getInstance().handleResponse(new JSONArray("[71, 1, \"" + a.hashCode() + "-5\", 77]"));
		AndroidHost.idle();
		// Compared by identity, not content: a new view must have replaced the old one.
		assertTrue(top(a) != before);
		Pages.await(() -> top(a), "Circles of players");
		SocialInternalBase.getInstance().handleResponse(new JSONArray("[71, 0, \"" + a.hashCode() + "-6\"]"));
		AndroidHost.idle();
		assertEquals(a.getString(RR.string("fail_to_upload_photo")), ShadowToast.getTextOfLatestToast());

		// a page the server lacks
		tap(a, "papaya://slidenewpage?static_nosuchpage");
		// Compared with the table dialog so that the wait ends only on a new dialog.
		AndroidHost.await(() -> ShadowDialog.getLatestDialog() != create && ShadowDialog.getLatestDialog().isShowing());
		assertNotNull(AndroidHost.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), a.getString(RR.string("fail_load_page"))));
	}

	@Test
	public void pagesBeyondTheViewPoolGiveUpTheirViewsAndLoadAgainOnBack() throws Exception {
		String[][] pages = { { "static_more", "Settings, help" }, { "static_mycircles", "Circles of players" } };
		// With the invite page this makes MAX_WEBVIEW + 2 pages, one more than the views the
		// assertions allow, so at least one page must give up its view.
		for (int i = 0; i < WebViewManager.MAX_WEBVIEW + 1; i++) {
			tap(a, "papaya://slidenewpage?" + pages[i % 2][0]);
			Pages.await(() -> top(a), pages[i % 2][1]);
		}
		int withView = 0;
		for (WebHistory h : a.webViewController.getHistories()) {
			if (h.getWebView() != null) withView++;
		}
		assertEquals(WebViewManager.MAX_WEBVIEW + 2, a.webViewController.getHistories().size());
		assertTrue(withView <= WebViewManager.MAX_WEBVIEW + 1);
		assertNull(a.webViewController.getHistories().getFirst().getWebView());

		// back to the first page, whose view went to a later page: it loads again
		for (int i = 0; i < WebViewManager.MAX_WEBVIEW + 1; i++) {
			back(a);
		}
		assertEquals(1, a.webViewController.getHistories().size());
		// The first page's view was given up, so it loads again from the server.
		Pages.await(() -> top(a), "Invite friends");
	}

	@Test
	public void aLostConnectionTakesThePagesLoadingViewAway() throws Exception {
		WebScriptBase script = top(a).getWebScript();
		script.activityViewCreate_style_position_("wait", 1, 0);
		script.viewShow_type_parent_animated_("wait", 4, 1, 0);
		assertEquals(1, script.viewVisible_type_("wait", 4));
		// Stopping the server drops the SDK's socket; the loading view then goes, but not at once,
		// hence the wait.
		server.stop();
		AndroidHost.await(() -> script.viewVisible_type_("wait", 4) == 0);
	}

	@Test
	public void switchtabOpensTheLinkInTheLaunchersTab() throws Exception {
		tap(a, "papaya://switchtab~home?static_mycircles");
		// switchtab leaves this screen for the launcher, which receives the link.
		Intent launcher = AndroidHost.awaitStarted(EntryActivity.class);
		// the launcher's own login (the SDK took over the one it found when it logged in)
		AndroidHost.saveLogin("alice", "apple");
		AndroidHost.launch(launcher);
		// the link goes to the home tab (which the launcher leaves for its games tab once logged in)
		Pages.await(() -> PapayaHomeWebActivity.instance().getWebViewController().webView(), "Circles of players");
	}
}
