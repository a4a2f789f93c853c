package com.jalvedex.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvedex.AndroidHost;
import com.jalvedex.PPYInterfaceBase;
import com.jalvedex.Sdk;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.chat.AddFromContactActivity;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;

import stubserver.StubServer;

/** The launcher's web tabs: pages over the socket, papaya:// links and actions. */
@RunWith(RobolectricTestRunner.class)
public class PapayaWebActivityTest {
	private static PapayaWebActivity tab(EntryActivity entry) {
		return (PapayaWebActivity) entry.getCurrentActivity();
	}

	private static PPYWebView view(EntryActivity entry) {
		return tab(entry).getWebViewController().webView();
	}

	/** A link of the shown page, followed as the web view does when the user taps it. */
	private static void tap(EntryActivity entry, String url) {
		PPYWebView v = view(entry);
		// The link goes through the client's shouldOverrideUrlLoading directly; idle then runs the
		// work it posts.
		v.getMyWebViewClient().shouldOverrideUrlLoading(v, url);
		AndroidHost.idle();
	}

	private static void back(EntryActivity entry) {
		entry.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AndroidHost.idle();
	}

	private StubServer server;
	private EntryActivity entry;

	/** The launcher logged in as Alice, its games tab's page shown. */
	@Before
	public void start() throws Exception {
		server = StubServer.start(new File("stubs/server/data"));
		entry = AndroidHost.startLoggedIn("alice", "apple");
		Pages.await(() -> view(entry), "Welcome back, Alice.");
	}

	@After
	public void stop() {
		try {
			if (entry != null) AndroidHost.quit(entry);
		} finally {
			// The SDK is stopped too, because a test starts it alongside the launcher.
			Sdk.quit();
			server.stop();
		}
	}

	@Test
	public void tabsShowTheirPagesAndLinksMoveBetweenPagesAndTabs() throws Exception {
		entry.setCurrentTab(EntryActivity.IDX_MORE);
		Pages.await(() -> view(entry), "Settings, help");
		// Tab pages come from the stub server, with a query appended to the page url.
		assertTrue(Pages.url(view(entry)).startsWith("http://127.0.0.1:8080/a/static_more?"));

		// a new page slides in over the tab's page; back returns to it
		tap(entry, "papaya://slidenewpage?static_mycircles");
		Pages.await(() -> view(entry), "Circles of players");
		// A slid-in page adds one history entry and its own title; back removes it.
		assertEquals(2, tab(entry).getWebViewController().getHistories().size());
		assertEquals("Circles", Pages.title(tab(entry)));
		back(entry);
		Pages.await(() -> view(entry), "Settings, help");
		assertEquals(1, tab(entry).getWebViewController().getHistories().size());
		assertEquals("More", Pages.title(tab(entry)));

		// switchtab opens the link in the named tab; without a link the tab keeps its page
		tap(entry, "papaya://switchtab~home?static_invite");
		assertEquals(EntryActivity.IDX_HOME, entry.currentIndex);
		Pages.await(() -> view(entry), "Invite friends");
		tap(entry, "papaya://switchtab~more");
		assertEquals(EntryActivity.IDX_MORE, entry.currentIndex);
		AndroidHost.idle();
		// No page is loaded here, so the html is still the tab's earlier page and no wait is
		// needed.
		assertTrue(Pages.html(view(entry)).contains("Settings, help"));

		// a page of another screen (the chat's) shows in the other tab; back returns to the tab before
		PapayaOtherWebActivity.view("static_mycircles");
		assertEquals(EntryActivity.IDX_OTHER, entry.currentIndex);
		Pages.await(() -> view(entry), "Circles of players");
		back(entry);
		// Back from the other tab returns to the tab shown before it.
		assertEquals(EntryActivity.IDX_MORE, entry.currentIndex);
	}

	@Test
	public void papayaActionsOpenTheirScreensAndAMissingPageShowsTheError() throws Exception {
		ShadowActivity shadow = Shadow.extract(entry);

		tap(entry, "papaya://showaddressbook");
		ShadowActivity.IntentForResult book = shadow.getNextStartedActivityForResult();
		assertEquals(AddFromContactActivity.class.getName(), book.intent.getComponent().getClassName());
		// The address book is started with request code 5, and the camera with 3.
		assertEquals(5, book.requestCode);

		// photo upload: the camera or the gallery
		tap(entry, "papaya://uploadphoto");
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(entry.getString(RR.string("web_up_photo_title")), Shadows.shadowOf(choose).getTitle().toString());
		ListView items = choose.getListView();
		// Item 0 of the chooser is the camera.
		Shadows.shadowOf(items).performItemClick(0);
		ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
		assertEquals(PapayaWebCameraActivity.class.getName(), camera.intent.getComponent().getClassName());
		assertEquals(3, camera.requestCode);

		// a bundled picture of the page goes to the album
		tap(entry, "papaya://savetoalbum~photo1?papaya_cache_bundle://images/android_143/checkin/tutorial/1_1.jpg");
		// The page is told of the save by a script with 1 and the name given in the link.
		assertEquals("photosaved(1, 'photo1')", Pages.script(view(entry)));

		// chat with a friend opens the IM tab
		tap(entry, "papaya://startchat~1002");
		assertEquals(EntryActivity.IDX_FRIEND, entry.currentIndex);
		// The friend becomes the first entry of the chats.
		assertEquals(1002, ((com.jalvedex.chat.vCard) EntryActivity.papaya.chatting.get(0)).getuserid());

		// a page the server lacks
		entry.setCurrentTab(EntryActivity.IDX_GAME);
		tap(entry, "papaya://slidenewpage?static_nosuchpage");
		// The photo chooser is still the latest alert until a new one shows, so the wait excludes
		// it.
		AndroidHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& ShadowAlertDialog.getLatestAlertDialog() != choose);
		TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
		assertEquals(entry.getString(RR.string("fail_load_page")), message.getText().toString());

		// log out: the saved login goes and the launcher closes
		tap(entry, "papaya://papayalogout");
		assertTrue(entry.isFinishing());
		// Logging out deletes the saved login file.
		assertFalse(util.exist("papayaaccount1"));
	}

	@Test
	public void cachedFileOfATabPageIsReadThroughTheProviderWhileTheSdkRunsToo() throws Exception {
		// the SDK starts as a screen of it (the chat's) does; its web cache has the same authority
		PPYInterfaceBase.getInstance().initPPYSocial(entry.getApplication());
		tap(entry, "papaya://slidenewpage?static_board");
		// The board page first shows the server url of static_more, in quotes.
		Pages.await(() -> view(entry), "\"http://127.0.0.1:8080/a/static_more\"");
		// the script comes over the socket
		AndroidHost.await(() -> entry.getWebCache().cacheContentUri("http://127.0.0.1:8080/a/static_more") != null
				&& entry.getWebCache().cacheContentUri("http://127.0.0.1:8080/a/board.js") != null);
		// The cached copy's content uri replaces the server url once the page is refreshed.
		String cached = entry.getWebCache().cacheContentUri("http://127.0.0.1:8080/a/static_more");
		tap(entry, "papaya://sliderefresh?static_board");
		Pages.await(() -> view(entry), "\"" + cached + "\"");
		// The cached file is read back through the content resolver, while the SDK's cache uses
		// the same authority.
		try (InputStream in = entry.getContentResolver().openInputStream(Uri.parse(cached))) {
			assertTrue(new String(IOUtils.dataFromStream(in), "UTF-8").contains("Settings, help"));
		}
	}
}
