/*
 * Drives the widgets that an SDK page makes through WebScriptBase, and checks the JavaScript each
 * one sends back to the page. Before each test a stub server and the SDK start, the invite screen
 * is shown, and the test takes its PPYWebView's script object. After each test both stop. Tests
 * pass JSON to script methods as the page would, run the main looper with AndroidHost.idle, and
 * act on the dialog or view that appears. They then compare AndroidHost.lastScript or the tail of
 * AndroidHost.scripts with the expected calls. A view made by viewCreate or a create method is
 * later addressed by the same id and numeric type.
 */
package com.jalvedex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvedex.AndroidHost;
import com.jalvedex.Sdk;
import com.jalvedex.base.RR;
import com.jalvedex.social.PPYSocial;
import com.jalvedex.web.PPYWebView;
import com.jalvedex.web.WebScriptBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import stubserver.StubServer;

/** The widgets that an SDK page creates through its script bridge (WebScriptBase). */
@RunWith(RobolectricTestRunner.class)
public class WebWidgetsTest {
	private StubServer server;
	private PPYWebView web;
	private WebScriptBase script;

	@Before
	public void openPage() throws Exception {
		server = StubServer.start(new File("stubs/server/data"));
		Sdk.start("alice", "apple");
		// awaitView waits until the screen returned by Sdk.show holds a PPYWebView.
		web = AndroidHost.awaitView(Sdk.show(PPYSocial.UI_INVITE), PPYWebView.class);
		script = web.getWebScript();
	}

	@After
	public void close() {
		Sdk.quit();
		server.stop();
	}

	@Test
	public void alertReportsTheTappedButton() throws Exception {
		script.alertShow_("{\"title\":\"Harvest\",\"text\":\"Sell the tomatoes?\",\"buttons\":[{\"text\":\"No\"},{\"text\":\"Yes\"}]}");
		AndroidHost.idle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert instanceof WebAlertDialog && alert.isShowing());
		assertEquals("Sell the tomatoes?", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
		// With two buttons, the second, "Yes", sits on the neutral slot. The callback passes an
		// empty id and the button's index 1.
		alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		AndroidHost.idle();
		assertEquals("onAlertViewButtonTapped('', 1)", AndroidHost.lastScript());
	}

	@Test
	public void selectorWritesThePickedOption() throws Exception {
		script.selectorShow_("{\"title\":\"Crop\",\"valueid\":\"crop\",\"textid\":\"cropName\",\"action\":\"planted\","
				+ "\"options\":[{\"text\":\"Corn\",\"value\":1},{\"text\":\"Bean's\",\"value\":\"bean\",\"selected\":\"1\"}]}");
		AndroidHost.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The option marked "selected" does not change the count; both options are listed.
		assertTrue(dialog instanceof CustomDialog && dialog.isShowing());
		ListView list = AndroidHost.find(dialog.getWindow().getDecorView(), ListView.class);
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		AndroidHost.idle();
		assertFalse(dialog.isShowing());
		List<String> calls = AndroidHost.scripts();
		// Text values are quoted and their apostrophes escaped, so "Bean's" becomes 'Bean\'s'. The
		// value is written first, then the text, then the action with the value.
		assertEquals("[crop='bean', cropName='Bean\\'s', planted('bean')]", calls.subList(calls.size() - 3, calls.size()).toString());
	}

	@Test
	public void datePickerWritesTheChosenDate() throws Exception {
		script.datePickerShow_("{\"title\":\"Birthday\",\"initYear\":\"1990\",\"initMonth\":\"2\",\"initDay\":\"9\","
				+ "\"action\":\"dateSet\",\"month\":\"m\",\"datetext\":\"label\"}");
		AndroidHost.idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// initMonth is passed to the DatePicker as it is, so "2" reads back as month 2.
		assertEquals(2, picker.getDatePicker().getMonth());
		picker.getDatePicker().updateDate(1991, 11, 24);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AndroidHost.idle();
		List<String> calls = AndroidHost.scripts();
		// The picker's month 11 reaches the page as 12, so the page gets months counted from 1.
		// The action runs first, then the month variable, then the date text in "Dec 24, 1991"
		// form.
		assertEquals("[dateSet(1991, 12, 24), m=12, label='Dec 24, 1991']", calls.subList(calls.size() - 3, calls.size()).toString());
	}

	@Test
	public void horizontalBarReportsTheTappedTab() throws Exception {
		script.horibarCreate_x_y_w_h_("tabs", 0, 0, 320, 40);
		// The bar made by horibarCreate is configured and shown with type 6. The tab with
		// "active":1 starts selected.
		script.viewConfig_type_json_("tabs", 6, "{\"tabs\":[{\"text\":\"Seeds\"},{\"text\":\"Tools\",\"active\":1},"
				+ "{\"text\":\"Help\",\"action\":\"help()\"}]}");
		script.viewShow_type_parent_animated_("tabs", 6, 0, 0);
		AndroidHost.idle();
		HorizontalBar bar = AndroidHost.find(web, HorizontalBar.class);
		PushButton tools = (PushButton) ((ViewGroup) AndroidHost.find(bar, android.widget.HorizontalScrollView.class).getChildAt(0)).getChildAt(1);
		assertEquals("Tools", tools.getText().toString());
		assertTrue(tools.isSelected());
		tools.performClick();
		AndroidHost.idle();
		assertEquals("onHoribarTapped('tabs', 1)", AndroidHost.lastScript());
		// horibarSet_active_ moves the selection to tab 0, which deselects Tools.
		script.horibarSet_active_("tabs", 0);
		AndroidHost.idle();
		assertFalse(tools.isSelected());
	}

	@Test
	public void menuReportsTheTappedItem() throws Exception {
		script.menuCreate_json_x_y_w_h_("farm", "{\"rowHeight\":30,\"items\":[{\"text\":\"Plant\"},{\"text\":\"Harvest\"},"
				+ "{\"text\":\"Market\",\"action\":\"market()\"}]}", 10, 20, 200, 300);
		script.menuShow_("farm");
		AndroidHost.idle();
		WebMenuView menu = AndroidHost.find(web, WebMenuView.class);
		assertEquals(3, menu.getAdapter().getCount());
		menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
		AndroidHost.idle();
		// An item without an action reports the menu id and its index as a quoted string. Market,
		// which has an action, runs that script instead.
		assertEquals("menutapped('farm', '1')", AndroidHost.lastScript());
		menu.performItemClick(menu.getAdapter().getView(2, null, menu), 2, 2);
		AndroidHost.idle();
		assertEquals("market()", AndroidHost.lastScript());
		script.menuPack_("farm");
		AndroidHost.idle();
		// Packing keeps x, y and width and sets the height to three rows of 30 plus the divider,
		// that is 3 * (30 + divider).
		assertEquals("[10,20,200," + 3 * (30 + menu.getDividerHeight()) + "]", script.menuFrame_("farm"));
	}

	@Test
	public void mixedInputDialogSendsTheEnteredValues() throws Exception {
		script.viewCreate_type_("note", 13);
		script.viewConfig_type_json_("note", 13, "{\"title\":\"Note\",\"inputs\":[{\"hint\":\"Name\"},"
				+ "{\"type\":\"number\",\"value\":\"3\"}],\"buttons\":[{\"text\":\"Cancel\"},{\"text\":\"Send\"}]}");
		script.viewShow_type_parent_animated_("note", 13, 0, 0);
		AndroidHost.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof WebMixedInputDialog && dialog.isShowing());
		// viewVisible_type_ gives 1 while the view is shown and 0 once it is hidden.
		assertEquals(1, script.viewVisible_type_("note", 13));
		AndroidHost.find(dialog.getWindow().getDecorView(), EditText.class).setText("Bo's");
		((CustomDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		AndroidHost.idle();
		// Send, the second button, has index 1. Inputs come back as a JSON array in order, the
		// typed name and the number field's preset "3". Inside the JSON the apostrophe is not
		// escaped.
		assertEquals("onMixedInputDialogTapped('note', 1, [\"Bo's\",\"3\"])", AndroidHost.lastScript());
	}

	@Test
	public void loadingMaskShowsOverThePage() throws Exception {
		script.activityViewCreate_style_position_("wait", 0, 0);
		// The view made by activityViewCreate is shown and hidden with type 4, and it appears in
		// the web view as a MaskLoadingView.
		script.viewShow_type_parent_animated_("wait", 4, 0, 0);
		AndroidHost.idle();
		assertEquals(1, script.viewVisible_type_("wait", 4));
		assertTrue(AndroidHost.find(web, MaskLoadingView.class) != null);
		script.viewHide_type_animated_("wait", 4, 0);
		AndroidHost.idle();
		assertEquals(0, script.viewVisible_type_("wait", 4));
		script.maskShow_("Watering");
		AndroidHost.idle();
		// The mask from maskShow_ is searched from the root view, not from the web view. maskHide
		// then leaves it in place as GONE.
		MaskLoadingView mask = AndroidHost.find(web.getRootView(), MaskLoadingView.class);
		assertEquals("Watering", mask.getLoadingView().getTextView().getText().toString());
		assertEquals(View.VISIBLE, mask.getVisibility());
		script.maskHide();
		AndroidHost.idle();
		assertEquals(View.GONE, mask.getVisibility());
	}

	@Test
	public void selectorViewShowsIconsAndReportsTheTappedOption() throws Exception {
		script.viewCreate_type_("crops", 7);
		script.viewConfig_type_json_("crops", 7, "{\"title\":\"Crops\",\"options\":[{\"text\":\"Corn\",\"icon\":\"achievementicon?id=1\","
				+ "\"value\":3},{\"type\":\"separator\"},{\"text\":\"Bean\",\"value\":\"b\"}]}");
		script.viewShow_type_parent_animated_("crops", 7, 0, 0);
		AndroidHost.idle();
		WebSelectorDialog dialog = (WebSelectorDialog) ShadowDialog.getLatestDialog();
		ListView list = AndroidHost.find(dialog.getWindow().getDecorView(), ListView.class);
		AndroidHost.await(() -> ((ImageView) list.getAdapter().getView(0, null, list).findViewById(RR.id("list_item_3_header")))
				.getDrawable() != null); // the icon came from the server
		// The separator takes row 1, so Bean is row 2. The callback gives that row index and the
		// value 'b'.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		AndroidHost.idle();
		assertEquals("onSelectorDialogTapped('crops', 2, 'b')", AndroidHost.lastScript());
		// Hiding the selector view dismisses its dialog.
		script.viewHide_type_animated_("crops", 7, 0);
		AndroidHost.idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void picturesDialogReportsThePickedPicture() throws Exception {
		script.picturesShow_("{\"action\":\"picked\",\"icons\":[\"achievementicon?id=1\",\"achievementicon?id=2\"]}");
		AndroidHost.idle();
		WebPicturesDialog dialog = (WebPicturesDialog) ShadowDialog.getLatestDialog();
		GridView grid = AndroidHost.find(dialog.getWindow().getDecorView(), GridView.class);
		AndroidHost.await(() -> grid.getAdapter().getView(1, null, grid) instanceof ImageButton);
		grid.getAdapter().getView(1, null, grid).performClick();
		AndroidHost.idle();
		// The callback carries the picked index and a quoted URL that ends with the second icon's
		// path.
		assertTrue(AndroidHost.lastScript().matches("picked\\(1, '.*achievementicon\\?id=2'\\)"));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void multipleLineInputSendsTheText() throws Exception {
		script.multipleLineInputShow_("{\"title\":\"Message\",\"initValue\":\"Say hello\",\"callback\":\"sent\",\"id\":\"m1\"}");
		AndroidHost.idle();
		WebMultipleInputView dialog = (WebMultipleInputView) ShadowDialog.getLatestDialog();
		EditText text = AndroidHost.find(dialog.getWindow().getDecorView(), EditText.class);
		// initValue is shown as the hint, not as text already typed in.
		assertEquals("Say hello", text.getHint().toString());
		text.setText("It's ripe");
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AndroidHost.idle();
		// The apostrophe is escaped in the JavaScript string, and there is no space after the
		// comma.
		assertEquals("sent('m1','It\\'s ripe')", AndroidHost.lastScript());
	}

	@Test
	public void avatarBarLoadsItemsAndReportsTheTappedOne() throws Exception {
		script.avatarBarCreate_json_x_y_w_h_("wear", "{\"items_url\":\"json_avataritems\"}", 0, 0, 320, 60);
		script.avatarBarShow_("wear");
		AndroidHost.idle();
		AvatarBar bar = AndroidHost.find(web, AvatarBar.class);
		ViewGroup items = (ViewGroup) ((ViewGroup) AndroidHost.find(bar, android.widget.HorizontalScrollView.class)).getChildAt(0);
		AndroidHost.await(() -> items.getChildCount() == 3 && items.getChildAt(2).isEnabled()); // the marker and two items, icons in
		items.getChildAt(2).performClick();
		// This bar quotes its text arguments with double quotes, unlike the selector callbacks.
		AndroidHost.await(() -> AndroidHost.lastScript().matches("avatarbartapped\\(1, 1, 2, \".+~.+\", \".+\", 250, 0, 30, 1\\)"));
		// Child 2 is the second item after the marker, so the selected index is 1.
		assertEquals(1, script.avatarBarSelectedIndex_("wear"));
	}
}
