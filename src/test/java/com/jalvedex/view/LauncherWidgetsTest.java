/*
 * Drives the widgets that a launcher tab's page creates through PPYWebScript, and checks the
 * JavaScript each one sends back. Before each test a stub server starts, AndroidHost logs in and
 * waits for the page-loaded script, and the test takes the current tab's PPYWebView and its script
 * object. After each test the launcher and the server are closed. Each test calls the script
 * methods the page would call and lets the main looper run with AndroidHost.idle or await. It then
 * taps the widget that was made and reads the newest scripts that AndroidHost recorded.
 */
package com.jalvedex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvedex.AndroidHost;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.web.PPYWebScript;
import com.jalvedex.web.PPYWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import stubserver.StubServer;

/** The widgets that a page of the launcher's tabs makes through its script bridge (PPYWebScript). */
@RunWith(RobolectricTestRunner.class)
public class LauncherWidgetsTest {
	private StubServer server;
	private EntryActivity entry;
	private PPYWebView web;
	private PPYWebScript script;

	@Before
	public void openGamesTab() throws Exception {
		server = StubServer.start(new File("stubs/server/data"));
		entry = AndroidHost.startLoggedIn("alice", "apple");
		// AndroidHost.scripts() lists the JavaScript sent to pages. Waiting for PAGE_LOADED makes
		// sure the tab's page exists before its web view is looked up.
		AndroidHost.await(() -> AndroidHost.scripts().contains(AndroidHost.PAGE_LOADED));
		// The web view is searched in the window of the activity the launcher currently shows.
		web = AndroidHost.find(entry.getCurrentActivity().getWindow().getDecorView(), PPYWebView.class);
		script = web.getPapayaScript();
	}

	@After
	public void close() {
		AndroidHost.quit(entry);
		server.stop();
	}

	@Test
	public void selectorWritesThePickedOption() throws Exception {
		// Option values may be numbers or strings; row 0, Corn, carries the number 7.
		script.selectorShow_("{\"valueid\":\"seed\",\"action\":\"sow\",\"options\":[{\"text\":\"Corn\",\"value\":7},{\"text\":\"Pea\",\"value\":\"pea\"}]}");
		AndroidHost.idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = AndroidHost.find(dialog.getWindow().getDecorView(), ListView.class);
		// Clicking through the ListView with the adapter's view for row 0 runs the same listener a
		// tap would.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		AndroidHost.idle();
		assertFalse(dialog.isShowing());
		List<String> calls = AndroidHost.scripts();
		// Picking writes the value into the valueid variable first, then calls the action with it.
		// A numeric value stays unquoted, as in "seed=7" and "sow(7)".
		assertEquals("[seed=7, sow(7)]", calls.subList(calls.size() - 2, calls.size()).toString());
	}

	@Test
	public void selectorViewReportsTheTappedOption() throws Exception {
		// create, config and show all use the same id and type; with type 7, a
		// PPYWebSelectorDialog is what appears.
		script.viewCreate_type_("crops", 7);
		script.viewConfig_type_json_("crops", 7, "{\"options\":[{\"text\":\"Corn\",\"value\":3},{\"text\":\"Bean\"}]}");
		script.viewShow_type_parent_animated_("crops", 7, 0, 0);
		AndroidHost.idle();
		PPYWebSelectorDialog dialog = (PPYWebSelectorDialog) ShadowDialog.getLatestDialog();
		ListView list = AndroidHost.find(dialog.getWindow().getDecorView(), ListView.class);
		// Bean has no value, so the callback carries only the view id and the row index 1.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		AndroidHost.idle();
		assertEquals("onSelectorDialogTapped('crops', 1)", AndroidHost.lastScript());
	}

	@Test
	public void picturesAndTextInputReportBack() throws Exception {
		script.picturesShow_("{\"action\":\"picked\",\"icons\":[\"achievementicon?id=1\",\"achievementicon?id=2\"]}");
		AndroidHost.idle();
		Dialog pictures = ShadowDialog.getLatestDialog();
		GridView grid = AndroidHost.find(pictures.getWindow().getDecorView(), GridView.class);
		// Icons arrive from the server later, so the test waits until the adapter hands back an
		// ImageButton for cell 0.
		AndroidHost.await(() -> grid.getAdapter().getView(0, null, grid) instanceof ImageButton);
		grid.getAdapter().getView(0, null, grid).performClick();
		AndroidHost.idle();
		// The callback starts with the action name and index 0; the quoted second argument is not
		// checked here.
		assertTrue(AndroidHost.lastScript().startsWith("picked(0, '"));
		assertFalse(pictures.isShowing());

		script.multipleLineInputShow_("{\"callback\":\"sent\",\"id\":\"m1\"}");
		AndroidHost.idle();
		AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
		AndroidHost.find(input.getWindow().getDecorView(), EditText.class).setText("Hello");
		// In this dialog the negative button sends the text, as callback(id, text) with no space
		// after the comma.
		input.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AndroidHost.idle();
		assertEquals("sent('m1','Hello')", AndroidHost.lastScript());
	}

	@Test
	public void avatarBarReportsTheTappedItem() throws Exception {
		script.avatarBarCreate_json_x_y_w_h_("wear", "{\"items_url\":\"json_avataritems\"}", 0, 0, 320, 60);
		script.avatarBarShow_("wear");
		AndroidHost.idle();
		PPYAvatarBar bar = AndroidHost.find(web, PPYAvatarBar.class);
		ViewGroup items = (ViewGroup) ((ViewGroup) AndroidHost.find(bar, android.widget.HorizontalScrollView.class)).getChildAt(0);
		// The bar must hold three children, and the second must be enabled, before it is tapped.
		AndroidHost.await(() -> items.getChildCount() == 3 && items.getChildAt(1).isEnabled());
		items.getChildAt(1).performClick();
		// Only the shape of the callback is matched; the quoted fields may hold any non-empty
		// text.
		AndroidHost.await(() -> AndroidHost.lastScript().matches("avatarbartapped\\(1, 1, 1, '.+~.+', '.+', 100, 10, 4, 2\\)"));
	}

	@Test
	public void gameDownloadFetchesTheChangedFilesOnce() throws Exception {
		// -1 means no version of game 7 in "en" is stored yet.
		assertEquals(-1, script.gameVersion_lang_(7, "en"));
		assertEquals(1, script.gameDownload_lang_name_(7, "en", "Tomato rush"));
		script.gameDownloadShow();
		// The download runs in the background; the page hears about it only through this
		// gameDownloaded call.
		AndroidHost.await(() -> "gameDownloaded(7, 'en', 'Tomato rush');".equals(AndroidHost.lastScript()));
		assertEquals(entry.getString(RR.string("downfinish")),
				((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		// the file of the stand-in's record gamefile|7|en|2|7/game.cfg|name=Tomato rush
		assertEquals(2, script.gameVersion_lang_(7, "en"));
		// The cached file is exactly as long as the content it was given.
		assertEquals("name=Tomato rush".length(), entry.getGameCache().cacheOrBundleFD("7/game.cfg").length(entry.getAssets()));

		// nothing has changed since: the next download ends at once
		assertEquals(1, script.gameDownload_lang_name_(7, "en", "again"));
		AndroidHost.await(() -> "gameDownloaded(7, 'en', 'again');".equals(AndroidHost.lastScript()));
		// The second download has already ended, so gameDownloadExists reports 0.
		assertEquals(0, script.gameDownloadExists());
	}

	@Test
	public void menuReportsTheTappedItem() throws Exception {
		script.menuCreate_json_x_y_w_h_("farm", "{\"items\":[{\"text\":\"Plant\"},{\"text\":\"Market\",\"action\":\"market()\"}]}", 0, 40, 200, 100);
		script.menuShow_("farm");
		AndroidHost.idle();
		PPYWebMenuView menu = AndroidHost.find(web, PPYWebMenuView.class);
		// Market has an action, so the last script is that action, word for word.
		menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
		AndroidHost.idle();
		assertEquals("market()", AndroidHost.lastScript());
	}
}
