/*
 * Robolectric tests of the launcher's tabs, each run against a stub server started fresh before
 * the test and stopped after it, with an EntryActivity logged in by the setup and shared through a
 * field. Tab switching goes through the activity's menu, and the results are checked on the
 * current tab. The tab's content is read by pageOf, which walks the tab's view tree for data
 * loaded into web views and polls until some appears. The tests cover menu switching and cache
 * clearing, a tab asked for from outside, the back key's quit prompt, and a badge shown in the
 * menu.
 */
package com.jalvedex.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalvedex.AndroidHost;
import com.jalvedex.PPYActivityManager;
import com.jalvedex.circles.PapayaCirclesWebActivity;
import com.jalvedex.db.PPYWebPageManager;
import com.jalvedex.home.PapayaHomeWebActivity;
import com.jalvedex.invite.PapayaInviteWebActivity;
import com.jalvedex.more.PapayaMoreWebActivity;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.web.PPYWebView;
import com.jalvedex.web.WebActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {
	private StubServer server;
	private EntryActivity entry;

	@Before
	public void start() throws Exception {
		// The server starts before the login because startLoggedIn connects to it.
		server = StubServer.start(new File("stubs/server/data"));
		entry = AndroidHost.startLoggedIn("alice", "apple");
	}

	@After
	public void stop() {
		// The finally block stops the server even when quitting the activities throws.
		try {
			AndroidHost.quitAll();
		} finally {
			server.stop();
		}
	}

	/** The pages that the web views of the current tab hold, once there is one. */
	static String pageOf(EntryActivity entry) throws InterruptedException {
		StringBuilder pages = new StringBuilder();
		// Nothing is appended until a current tab exists and one of its web views has loaded data.
		// The first poll that appends therefore also ends the wait, and the builder never holds
		// two passes.
		AndroidHost.await(() -> {
			Activity tab = entry.getCurrentActivity();
			if (tab != null) pages(tab.getWindow().getDecorView(), pages);
			return pages.length() > 0;
		});
		return pages.toString();
	}

	private static void pages(View v, StringBuilder out) {
		// A WebView with no loaded data falls through to the ViewGroup branch, since WebView is
		// itself a ViewGroup, so its children are searched instead.
		if (v instanceof WebView && Shadows.shadowOf((WebView) v).getLastLoadDataWithBaseURL() != null) {
			ShadowWebView.LoadDataWithBaseURL page = Shadows.shadowOf((WebView) v).getLastLoadDataWithBaseURL();
			// Each page becomes one line: its base URL, a space, then the loaded data.
			out.append(page.baseUrl).append(' ').append(page.data).append('\n');
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) pages(((ViewGroup) v).getChildAt(i), out);
		}
	}

	@Test
	public void theMenuSwitchesTabsWhosePagesComeFromThePageDatabase() throws Exception {
		// on connecting, the client asked for the pages it may keep (command 106)
		AndroidHost.await(() -> PPYWebPageManager.getInstance().getUpdateStatus() == PPYWebPageManager.UpdateStatus.Done);
		// A version above zero shows that the page list was received.
		assertTrue(PPYWebPageManager.getInstance().getVersion() > 0);
		assertTrue(PPYWebPageManager.getInstance().newPageContent("static_home").contains("News from your friends"));

		// Both arrays are indexed by the menu index itself. The slots for indexes the loop never
		// visits are null.
		Class<?>[] tabs = { PapayaHomeWebActivity.class, null, null, PapayaCirclesWebActivity.class,
				PapayaInviteWebActivity.class, PapayaMoreWebActivity.class };
		String[] titles = { "Home", null, null, "Circles", "Invite", "More" };
		for (int i : new int[] { EntryActivity.IDX_HOME, EntryActivity.IDX_CIRCLE, EntryActivity.IDX_INVITE, EntryActivity.IDX_MORE }) {
			// The menu item's id is the tab index, so clicking id i should make tab i current.
			Shadows.shadowOf((Activity) entry).clickMenuItem(i);
			assertEquals(i, entry.currentIndex);
			assertEquals(tabs[i], entry.getCurrentActivity().getClass());
			// The page text also serves as the failure message, so a wrong title shows what was
			// actually loaded.
			assertTrue(pageOf(entry), pageOf(entry).contains("<title>" + titles[i] + "</title>"));
		}

		// the More page's "clear cache" empties the launcher's caches behind a progress dialog
		File cached = new File(entry.getWebCache().getCacheDir(), "static_more.html");
		// A one-byte file is enough to make the clearing observable through its existence.
		assertTrue(IOUtils.writeBytesToFile(cached, new byte[1]));
		((PapayaMoreWebActivity) entry.getCurrentActivity()).getWebViewController().shouldOverrideUrlLoading(null, "papaya://clearcache");
		// The latest dialog is the progress dialog that the clear-cache link opened.
		Dialog clearing = ShadowDialog.getLatestDialog();
		assertTrue(clearing.isShowing());
		// The test waits for both the file to be deleted and the progress dialog to close.
		AndroidHost.await(() -> !cached.exists() && !clearing.isShowing());
	}

	@Test
	public void aTabAskedForFromOutsideOpensInTheRunningLauncher() throws Exception {
		// as a service or a page of the SDK asks for a tab, with the app's context
		PPYActivityManager.openPRIALink(RuntimeEnvironment.getApplication(), "static_more?from=news", "more");
		// awaitStarted only returns the intent that was started; launch then actually runs it.
		Intent intent = AndroidHost.awaitStarted(EntryActivity.class);
		assertEquals("more", intent.getStringExtra("active_tab"));
		// The second launcher finishes itself at once and hands the requested tab to the one
		// already running.
		Activity second = AndroidHost.launch(intent);
		assertTrue(second.isFinishing());
		assertEquals(EntryActivity.IDX_MORE, entry.currentIndex);
		assertNotNull(PapayaMoreWebActivity.class.cast(entry.getCurrentActivity()));
		// The query part of the link is expected to reach the page URL that the More tab loads.
		AndroidHost.await(() -> pageOfQuietly(entry).contains("from=news"));
	}

	/**
	 * The checked InterruptedException is wrapped in an AssertionError so that pageOf can be used
	 * inside an await condition.
	 */
	private static String pageOfQuietly(EntryActivity entry) {
		try {
			return pageOf(entry);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void backOnATabsFirstPageAsksWhetherToQuit() throws Exception {
		// The test waits for the first page to load, so that Back is pressed on the tab's first
		// page.
		pageOf(entry);
		entry.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(entry.getString(RR.string("base_exit_confirm")),
				((TextView) ask.findViewById(android.R.id.message)).getText().toString());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// idle runs the queued main-thread work that the button click posted before the finishing
		// state is checked.
		AndroidHost.idle();
		assertFalse(entry.isFinishing());
		entry.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AndroidHost.idle();
		assertTrue(entry.isFinishing());
	}

	@Test
	public void aBadgeThatAPageOfTheSdkSetsShowsInTheLaunchersMenu() throws Exception {
		PPYActivityManager.openPRIALink(RuntimeEnvironment.getApplication(), "static_more");
		// Opening a link without a tab name starts a separate WebActivity rather than the
		// launcher.
		Activity sdkPage = AndroidHost.launch(AndroidHost.awaitStarted(WebActivity.class));
		AndroidHost.await(() -> AndroidHost.find(sdkPage.getWindow().getDecorView(), PPYWebView.class) != null);
		// the page's script: Papaya.setBadgeValue("more", "2", 1), for the whole app
		AndroidHost.find(sdkPage.getWindow().getDecorView(), PPYWebView.class).getWebScript().setBadgeValue("more", "2", 1);
		// idle lets the badge change reach the launcher before its menu is built.
		AndroidHost.idle();
		// A fresh menu goes through create and then prepare, in the same order the system uses.
		// The badge counts are applied during prepare.
		Menu menu = new RoboMenu(entry);
		entry.onCreateOptionsMenu(menu);
		entry.onPrepareOptionsMenu(menu);
		// A badge appends its value in parentheses to the title, and a tab with no badge keeps its
		// plain title.
		assertEquals(entry.getString(RR.string("base_menu_more")) + " (2)", menu.findItem(EntryActivity.IDX_MORE).getTitle().toString());
		assertEquals(entry.getString(RR.string("base_menu_home")), menu.findItem(EntryActivity.IDX_HOME).getTitle().toString());
		sdkPage.finish();
	}
}
