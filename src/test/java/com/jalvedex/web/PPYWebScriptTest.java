/*
 * Tests the script object that launcher pages call, by calling its methods directly as page
 * JavaScript would and checking what they do to the view. Each test starts a stub server and a
 * launcher logged in as Alice, and waits for the games tab's welcome page. The view under test is
 * always read again through the current tab, because sliding in a new page replaces it.
 * Pages.script shows what the native side ran back in a page.
 */
package com.jalvedex.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvedex.AndroidHost;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.utils.CountryCodeActivity;
import com.jalvedex.view.PapayaWebDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;

import stubserver.StubServer;

/** The "Papaya" object that the launcher's pages call (PPYWebScript), called as a page would. */
@RunWith(RobolectricTestRunner.class)
public class PPYWebScriptTest {
	/**
	 * The launcher's current tab, which in these tests is a web tab.
	 */
	private static PapayaWebActivity tab(EntryActivity entry) {
		return (PapayaWebActivity) entry.getCurrentActivity();
	}

	/**
	 * Reads the tab's current view each time it is called, so it sees newly slid-in pages.
	 */
	private static PPYWebView view(EntryActivity entry) {
		return tab(entry).getWebViewController().webView();
	}

	private StubServer server;
	private EntryActivity entry;

	/** The launcher logged in as Alice, its games tab's page shown. */
	@Before
	public void start() throws Exception {
		server = StubServer.start(new File("stubs/server/data"));
		entry = AndroidHost.startLoggedIn("alice", "apple");
		// Waiting for this text means the page and its load callbacks are ready before any test
		// calls its script.
		Pages.await(() -> view(entry), "Welcome back, Alice.");
	}

	@After
	public void stop() {
		// The server is stopped in finally, so it stops even if quitting the launcher throws.
		try {
			if (entry != null) AndroidHost.quit(entry);
		} finally {
			server.stop();
		}
	}

	@Test
	public void pagesReadTheirQueryKeepDataFetchAndSetTheTitleBar() throws Exception {
		PPYWebView first = view(entry);
		// The link has the form page?query#anchor: "uid=5", then "name=a%20b", which is decoded to
		// "a b", then the anchor "news"; the page's path comes back as "__page__".
		first.getMyWebViewClient().shouldOverrideUrlLoading(first, "papaya://slidenewpage?static_home?uid=5&name=a%20b#news");
		PPYWebView page = Pages.await(() -> view(entry), "News from your friends");
		PPYWebScript script = page.getPapayaScript();

		JSONObject query = new JSONObject(script.requestQuery());
		assertEquals("5", query.getString("uid"));
		assertEquals("a b", query.getString("name"));
		assertEquals("news", query.getString("__anchor__"));
		assertEquals("/a/static_home", query.getString("__page__"));
		// Two pages in the history, and the new one sits at index 1 over the first.
		assertEquals(2, script.historyCount());
		assertEquals(1, script.historyIndex());
		// isFriend_ answers 1 or 0 rather than a boolean.
		assertEquals(1, script.isFriend_(1002));
		assertEquals(0, script.isFriend_(1001));
		// The pattern accepts the two friends in either order, since the order is not fixed.
		assertTrue(script.listFriends_(0).matches("\\[(1002,\"Bob\",1003,\"Carol\"|1003,\"Carol\",1002,\"Bob\")\\]"));

		// the page's own data (scope 1), the tab's (scope 2, which the tab's other pages share)
		script.db_scope_key_value_life_("farm", 1, "crop", "corn", 60);
		// The first page reads null for the same key, so scope 1 data belongs to the page that
		// wrote it.
		assertEquals("corn", script.db_scope_key_("farm", 1, "crop"));
		assertNull(first.getPapayaScript().db_scope_key_("farm", 1, "crop"));
		// Each statement reports 1, and the first page reads the row back, so scope 2 is shared by
		// the tab's pages; query results come back as strings.
		assertEquals(1, script.db_scope_update_arguments_("farm", 2, "create table plot (id integer, crop text)", "[]"));
		assertEquals(1, script.db_scope_update_arguments_("farm", 2, "insert into plot values (?, ?)", "[7, \"wheat\"]"));
		assertEquals("[[\"7\",\"wheat\"]]", first.getPapayaScript().db_scope_query_arguments_("farm", 2, "select id, crop from plot where id=?", "[7]"));

		// a page fetched in the background over the socket; its body is read once
		script.ajaxStart_url_callback_("more", "static_more", 1);
		// The callback gets the request's name, a status and the url: 1 for a page the server has,
		// 0 for one it lacks.
		AndroidHost.await(() -> "ppy_onAjaxFinished('more', 1, 'static_more')".equals(Pages.script(page)));
		assertTrue(script.ajaxGet_convert_("more", 0).contains("Settings, help"));
		// A second read of the same body gives null, because the body is handed over once.
		assertNull(script.ajaxGet_convert_("more", 0));
		script.ajaxStart_url_callback_("gone", "static_nosuchpage", 1);
		AndroidHost.await(() -> "ppy_onAjaxFinished('gone', 0, 'static_nosuchpage')".equals(Pages.script(page)));

		// the title bar: its text, and a back button that runs the page's action
		script.setTitleJson_("{\"title\":\"My farm\",\"leftbtn\":{\"action\":\"goHome()\"}}");
		AndroidHost.idle();
		assertEquals("My farm", Pages.title(tab(entry)));
		// Back runs the title bar's action in the page instead of leaving it, so the history still
		// holds two pages.
		entry.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("goHome()", Pages.script(page));
		assertEquals(2, script.historyCount());

		// an anchor that holds '=' is the anchor, also after a parameter with no value
		first.getMyWebViewClient().shouldOverrideUrlLoading(first, "papaya://slidenewpage?static_more?all#tab=2");
		PPYWebView more = Pages.await(() -> view(entry), "Settings, help");
		assertEquals("tab=2", new JSONObject(more.getPapayaScript().requestQuery()).getString("__anchor__"));
	}

	@Test
	public void webDialogAndSubmitScoreView() throws Exception {
		PPYWebView page = view(entry);
		PPYWebScript script = page.getPapayaScript();

		// a page in a dialog, which calls its opener and closes itself
		script.webDlgShow_("static_mycircles");
		AndroidHost.idle();
		PapayaWebDialog dialog = (PapayaWebDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		PPYWebView inDialog = Pages.await(() -> dialog.getController().webView(), "Circles of players");
		// Runs the script in the page that opened the dialog, not in the dialog's own page.
		inDialog.getPapayaScript().webDlgParentCall_("circleChosen(3)");
		AndroidHost.idle();
		assertEquals("circleChosen(3)", Pages.script(page));
		inDialog.getPapayaScript().webDlgHide();
		AndroidHost.idle();
		assertFalse(dialog.isShowing());

		// the submit-score view: the country comes from the country list (request 7)
		script.showSubmitScoreDialog(120);
		AndroidHost.idle();
		TextView label = page.findViewById(RR.id("score_label"));
		assertEquals("Score: 120", label.getText().toString());
		page.findViewById(RR.id("select_country")).performClick();
		ShadowActivity.IntentForResult pick = ((ShadowActivity) Shadow.extract(entry)).getNextStartedActivityForResult();
		assertEquals(CountryCodeActivity.class.getName(), pick.intent.getComponent().getClassName());
		// The country list is started for a result with request code 7.
		assertEquals(7, pick.requestCode);
		Intent picked = new Intent().putExtra(CountryCodeActivity.EXTRA_COUNTRY, "Chile").putExtra(CountryCodeActivity.EXTRA_CCODE, "56");
		// onActivityResult is not public, so it is called by reflection with the code the tab
		// used.
		ReflectionHelpers.callInstanceMethod(tab(entry), "onActivityResult", ClassParameter.from(int.class, 7),
				ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, picked));
		AndroidHost.idle();
		assertEquals("Chile", ((TextView) page.findViewById(RR.id("select_country"))).getText().toString());
		((EditText) page.findViewById(RR.id("nickname"))).setText("Farmer Al");
		page.findViewById(RR.id("submit_confirm")).performClick();
		// Submitting stores the nickname as the display name and removes the score view.
		assertEquals("Farmer Al", EntryActivity.papaya.dispname);
		assertNull(page.findViewById(RR.id("score_label")));
	}

	@Test
	public void nativeViewsOfAPageAnswerTapsAndOnlyPersistentOnesOutliveIt() throws Exception {
		PPYWebView page = view(entry);
		PPYWebScript script = page.getPapayaScript();
		// bars of the tab ("___c"), one of them persistent ("__p")
		for (String bar : new String[] { "___cbar", "___cbar__p" }) {
			// Type 6 is the horizontal bar, and the same name and type must be used in every call
			// for that bar.
			script.horibarCreate_x_y_w_h_(bar, 0, 0, 320, 40);
			script.viewConfig_type_json_(bar, 6, "{\"tabs\":[{\"text\":\"Crops\"},{\"text\":\"Barn\"}]}");
			script.viewShow_type_parent_animated_(bar, 6, 1, 0);
		}
		assertEquals(1, script.viewVisible_type_("___cbar", 6));
		AndroidHost.withText((View) tab(entry).getWebViewController().getUiHelper().findView(6, "___cbar"), "Barn").performClick();
		// Tapping the second tab, "Barn", reports its index 1 to the page.
		assertEquals("onHoribarTapped('___cbar', 1)", Pages.script(page));

		page.getMyWebViewClient().shouldOverrideUrlLoading(page, "papaya://slidenewpage?static_mycircles");
		PPYWebScript other = Pages.await(() -> view(entry), "Circles of players").getPapayaScript();
		// After a new page slides in, the plain bar is hidden and only the "__p" bar stays
		// visible.
		assertEquals(0, other.viewVisible_type_("___cbar", 6));
		assertEquals(1, other.viewVisible_type_("___cbar__p", 6));
	}
}
