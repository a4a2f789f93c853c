package com.jalvedex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.Contacts;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvedex.AndroidHost;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.utils.util;
import com.jalvedex.web.PPYWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import stubserver.StubServer;

/**
 * The IM tab of the launcher (FriendActivity and its sub-screens): alice uses the program, bob is
 * logged in over a socket of his own.
 */
@RunWith(RobolectricTestRunner.class)
public class ImTabTest {
	private StubServer server;
	private Peer bob;
	private EntryActivity entry;
	private FriendActivity tab;
	private FriendAdapter list;

	@Before
	public void start() throws Exception {
		server = StubServer.start(new File("stubs/server/data"));
		// Bob logs in before alice starts, so alice's login reply already lists him online.
		bob = Peer.login("bob", "banana");
		// the contacts that an earlier run kept: Dave, of the address book, has no account
		Hashtable<Integer, Object> dave = new Hashtable<Integer, Object>();
		dave.put(1, "Dave");
		dave.put(7, "5550199");
		// Written before the launcher starts, so it loads this as the contacts kept from an
		// earlier run.
		util.write("papayacontact1", util.dumps(new Vector<Object>(Arrays.asList(1, 0, 1, 9, dave, null, 0))));
		entry = AndroidHost.startLoggedIn("alice", "apple");
		entry.setCurrentTab(EntryActivity.IDX_FRIEND);
		tab = FriendActivity.instance;
		list = tab.group;
		// the friend list of the login reply, Bob online ([13]), the rooms and groups
		AndroidHost.await(() -> list.papayafriend.all.size() == 2 && list.papayafriend.all.get(0).state == 1
				&& list.chatroom.all.size() == 2 && list.chatgroup.all.size() == 1);
	}

	@After
	public void stop() throws Exception {
		try {
			// The null checks cover a setup that failed part way, and the server is stopped in
			// finally either way.
			if (entry != null) AndroidHost.quit(entry);
			if (bob != null) bob.close();
		} finally {
			server.stop();
		}
	}

	/**
	 * The header is clicked only while the group is closed, so the row lookup always finds the
	 * group open.
	 */
	private void tap(PGroup group, String name) {
		if (!group.opened) group.performClick();
		Ui.row(list, null, name).performClick();
	}

	/**
	 * Enter sends the text; friendChat checks that the field is then emptied.
	 */
	private void type(String text) {
		EditText input = (EditText) tab.findViewById(RR.id("messages"));
		input.setText(text);
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	private String messages() {
		ListView talk = (ListView) tab.findViewById(RR.id("list"));
		return Ui.rows(talk.getAdapter(), talk);
	}

	private void awaitMessage(String text) throws InterruptedException {
		AndroidHost.await(() -> messages().contains(text));
	}

	/**
	 * Acts on the latest alert, then idles so the button's work is done before the test goes on.
	 */
	private static void press(int button) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(button).performClick();
		AndroidHost.idle();
	}

	@Test
	public void friendChat() throws Exception {
		assertEquals("Bob\nCarol", list.papayafriend.all.get(0).getname() + "\n" + list.papayafriend.all.get(1).getname());
		tap(list.papayafriend, "Bob");
		assertNotNull(PapayaChatActivity.instance);
		assertEquals("Bob", ((TextView) tab.findViewById(RR.id("friendname"))).getText().toString());
		assertTrue(messages().contains("Bob is online"));

		type("Hi Bob");
		// Waits for Bob's [3], where index 1 is the sender and index 2 is the text.
		List<Object> got = bob.await(3);
		assertEquals(1001, got.get(1));
		assertEquals("Hi Bob", got.get(2));
		assertEquals("", ((EditText) tab.findViewById(RR.id("messages"))).getText().toString());

		bob.send(6, -1, 1001, "Hello Alice");
		awaitMessage("Hello Alice");
		// Alice's message is shown above Bob's reply, in the order they were sent.
		assertTrue(messages().indexOf("Hi Bob") < messages().indexOf("Hello Alice"));

		// Bob goes offline ([14]): his card turns grey (state 0)
		bob.close();
		AndroidHost.await(() -> EntryActivity.papaya.existuserid(1002).state == 0);
	}

	@Test
	public void openChatsAndEmoticons() throws Exception {
		bob.send(6, -1, 1001, "Hello Alice");
		// Bob's chat has to be open before the group is tapped, so that the arrow has two chats to
		// go round.
		AndroidHost.await(() -> EntryActivity.papaya.chatting.size() == 1);
		tap(list.chatgroup, "Green thumbs");
		TextView name = (TextView) tab.findViewById(RR.id("friendname"));
		assertEquals("Green thumbs", name.getText().toString());
		// the arrow goes round the open chats
		View arrow = tab.findViewById(RR.id("leftarrow"));
		// A full press, down and then up, on the arrow.
		arrow.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		arrow.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals("Bob", name.getText().toString());
		assertTrue(messages().contains("Hello Alice"));

		// an emoticon from the grid goes into the text
		tab.findViewById(RR.id("chaticon")).performClick();
		GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(RR.id("emoticongrid"));
		// Position 1 of the grid is the ":D" that the message below begins with.
		grid.performItemClick(null, 1, 1);
		// Keeps the emoticon that is already in the field and adds to it.
		type(((EditText) tab.findViewById(RR.id("messages"))).getText() + " too");
		assertEquals(":D too", bob.await(3).get(2));
	}

	@Test
	public void roomChat() throws Exception {
		// Both rooms' rules must have arrived before tapping, or the rules dialog would have
		// nothing to show.
		AndroidHost.await(() -> PapayaChatroomCard.get(1).rule.length() > 0 && PapayaChatroomCard.get(2).rule.length() > 0);
		tap(list.chatroom, "Newcomers");
		ShadowAlertDialog.getLatestAlertDialog().cancel(); // Back: another room shows its own rules
		tap(list.chatroom, "Farmers' market");
		// the rules of a room not entered before ([81] -> [92]) are accepted first
		assertEquals("Be friendly and keep trades fair.", AndroidHost.dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Farmers' market", ((TextView) tab.findViewById(RR.id("friendname"))).getText().toString());
		PapayaChatroomCard room = PapayaChatroomCard.get(1);
		// Logged into the room, with Alice as its only user so far.
		AndroidHost.await(() -> room.logged && room.users.size() == 1);

		bob.send(21, 1);
		awaitMessage("Bob entered the room");
		bob.send(22, 1, "Hi all");
		awaitMessage("Bob: Hi all");
		type("Hello room");
		// In [26], index 2 is the sender and index 4 is the text.
		List<Object> said = bob.await(26);
		assertEquals(1001, said.get(2));
		assertEquals("Hello room", said.get(4));

		tab.findViewById(RR.id("closechat")).performClick();
		// Closing the chat sends [25], whose list begins with "logout", and ends the room's
		// session.
		assertEquals("logout", ((List<?>) bob.await(25).get(2)).get(0));
		assertFalse(room.logged);
		assertEquals(0, EntryActivity.papaya.chatting.size());
	}

	@Test
	public void privateChatInRoom() throws Exception {
		// With room 1 marked entered, the rules dialog is skipped.
		EntryActivity.papaya.entered.add(1); // rules accepted before
		tap(list.chatroom, "Farmers' market");
		bob.send(21, 1);
		PapayaChatroomCard room = PapayaChatroomCard.get(1);
		AndroidHost.await(() -> room.users.size() == 2);

		// the member list, a long press on Bob, "Private chat"
		tab.findViewById(RR.id("listuser")).performClick();
		ListView talk = (ListView) tab.findViewById(RR.id("list"));
		Ui.row(talk.getAdapter(), talk, "Bob").performLongClick();
		// Alice is the room's admin: home page, private chat, allow, kick
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The menu items in order: home page, private chat, allow, kick; index 1 is used here and
		// index 3 in kickFromRoom.
		assertEquals(4, menu.getListView().getAdapter().getCount());
		menu.getListView().performItemClick(null, 1, 1);
		assertEquals("Bob", ((TextView) tab.findViewById(RR.id("friendname"))).getText().toString());

		type("psst");
		List<Object> got = bob.await(37);
		assertEquals(1001, got.get(2));
		// The [37] payload list carries -1 and then the text.
		assertEquals("-1, psst", ((List<?>) got.get(4)).get(0) + ", " + ((List<?>) got.get(4)).get(1));
		// Bob answers in private: allowed, since Alice opened the chat
		bob.send(32, got.get(1), "hi back");
		awaitMessage("hi back");
	}

	@Test
	public void kickFromRoom() throws Exception {
		EntryActivity.papaya.entered.add(1);
		tap(list.chatroom, "Farmers' market");
		bob.send(21, 1);
		PapayaChatroomCard room = PapayaChatroomCard.get(1);
		AndroidHost.await(() -> room.users.size() == 2);
		tab.findViewById(RR.id("listuser")).performClick();
		ListView talk = (ListView) tab.findViewById(RR.id("list"));
		Ui.row(talk.getAdapter(), talk, "Bob").performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 3, 3);
		assertEquals(entry.getString(RR.string("kick_confirm")) + " Bob?", AndroidHost.dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		// [48]: everyone in the room hears of it ([56]), Bob is out
		assertEquals(1002, bob.await(56).get(3));
		tab.findViewById(RR.id("listuser")).performClick();
		awaitMessage("Bob " + entry.getString(RR.string("base_kickout")));
	}

	@Test
	public void groupChatAndBlock() throws Exception {
		tap(list.chatgroup, "Green thumbs");
		PapayaChatgroupCard group = PapayaChatgroupCard.get(1);
		// The group's three members must have arrived before anything is typed.
		AndroidHost.await(() -> group.users.size() == 3); // the members ([305])
		type("Group hi");
		List<Object> got = bob.await(309);
		// The [309] payload is the sender's id, the sender's name and the text.
		assertEquals("[1001, Alice, Group hi]", got.get(2).toString());

		bob.send(308, 1, "Hi group");
		awaitMessage("Bob: Hi group");

		// blocked ([315]): the group's messages no longer come
		tab.findViewById(RR.id("block")).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(group.blocked);
		type("still here"); // after the block on Alice's connection
		// Alice's message reaching Bob shows that the block went through her connection before Bob
		// sends again.
		bob.await(309);
		bob.send(308, 1, "not for Alice");
		// Once this direct message has arrived, the group message sent before it would have
		// arrived too, so its absence proves the block.
		bob.send(6, -1, 1001, "after the group message");
		AndroidHost.await(() -> EntryActivity.papaya.existuserid(1002).messages != null);
		assertFalse(messages().contains("not for Alice"));
	}

	@Test
	public void leaveGroup() throws Exception {
		if (!list.chatgroup.opened) list.chatgroup.performClick();
		// "Leave" switches the group list to leave mode; the row's mark, then its Leave button
		TextView leaveMode = AndroidHost.find(list.chatgroup.bottom.getChildAt(2), TextView.class);
		leaveMode.performClick();
		AndroidHost.find(Ui.row(list, null, "Green thumbs"), ImageButton.class).performClick();
		ViewGroup row = (ViewGroup) Ui.row(list, null, "Green thumbs");
		// The row's last child is the Leave button that appears once the row is marked.
		row.getChildAt(row.getChildCount() - 1).performClick();
		AndroidHost.await(() -> list.chatgroup.all.isEmpty());
	}

	@Test
	public void createGroup() throws Exception {
		// the group list's Create: the new group page in the Other tab, whose form makes the group ([313])
		if (!list.chatgroup.opened) list.chatgroup.performClick();
		AndroidHost.find(list.chatgroup.bottom.getChildAt(0), TextView.class).performClick();
		Activity other = entry.getLocalActivityManager().getCurrentActivity();
		PPYWebView page = AndroidHost.awaitView(other, PPYWebView.class);
		// Waits until the page has really loaded and is no longer the string placeholder.
		AndroidHost.await(() -> Shadows.shadowOf(page).getLastLoadDataWithBaseURL() != null && !page.isLoadFromString()); // loaded
		assertTrue(Shadows.shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<form action=\"chatgroup/create\">"));
		AndroidHost.follow(other, "chatgroup/create?name=Seed+swap"); // as the form sends it
		AndroidHost.await(() -> list.chatgroup.all.size() == 2);
		Ui.row(list, null, "Seed swap"); // its row in the group list
	}

	@Test
	public void deleteContact() throws Exception {
		// "Delete" switches the friends to delete mode; the row's mark, then its Delete button ([19])
		if (!list.papayafriend.opened) list.papayafriend.performClick();
		AndroidHost.find(list.papayafriend.bottom.getChildAt(1), TextView.class).performClick();
		AndroidHost.find(Ui.row(list, null, "Carol"), ImageButton.class).performClick();
		ViewGroup row = (ViewGroup) Ui.row(list, null, "Carol");
		row.getChildAt(row.getChildCount() - 1).performClick();
		// The contact is removed locally at once; the server's answer comes later as a dialog.
		assertEquals(null, EntryActivity.papaya.existuserid(1003));
		assertEquals(1, list.papayafriend.all.size());
		AndroidHost.await(() -> AndroidHost.dialogMessage().equals("Deleted 1 contact(s).")); // its answer
	}

	@Test
	public void inviteToGroup() throws Exception {
		try (Peer carol = Peer.login("carol", "cherry")) {
			// Carol leaves so that she can be invited back; try-with-resources closes her socket.
			carol.send(303, 1); // Carol leaves the group
			carol.await(303);
		}
		// a page's invitation (papaya://showchatgroupinvite): the members ([305]), then Carol ([310])
		entry.setCurrentTab(EntryActivity.IDX_GAME);
		AndroidHost.follow(entry.getLocalActivityManager().getCurrentActivity(), "papaya://showchatgroupinvite~1");
		PapayaChatgroupCard group = PapayaChatgroupCard.get(1);
		AndroidHost.await(() -> group.users.size() == 2);
		ListView friends = (ListView) tab.findViewById(RR.id("chatgroupmemberjoinlist"));
		assertTrue(AndroidHost.texts(Ui.row(friends.getAdapter(), friends, "Bob")).contains(entry.getString(RR.string("member"))));
		View member = Ui.row(friends.getAdapter(), friends, "Bob");
		member.performClick();
		// Tapping a row that is already a member leaves it unchecked.
		assertFalse(AndroidHost.find(member, CheckBox.class).isChecked()); // a member is not invited again
		Ui.row(friends.getAdapter(), friends, "Carol").performClick();
		tab.findViewById(RR.id("chatgroupmemberjoinbutton")).performClick();
		// Only Carol was checked, so one member is invited.
		AndroidHost.await(() -> AndroidHost.dialogMessage().equals("Invited 1 member(s)."));
	}

	@Test
	public void callContact() throws Exception {
		// a long press on a contact with a phone number: call, text or edit; the call dials it
		if (!list.nonpapayafriend.opened) list.nonpapayafriend.performClick();
		Ui.row(list, null, "Dave").performLongClick();
		// Item 0 of the long-press menu is the call.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		Intent dial = Shadows.shadowOf(tab).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5550199", dial.getData().toString());
	}

	@Test
	public void manageGroup() throws Exception {
		// the admin's manage button on the group's row
		if (!list.chatgroup.opened) list.chatgroup.performClick();
		ViewGroup row = (ViewGroup) Ui.row(list, null, "Green thumbs");
		// The row's last child is the admin's manage button.
		row.getChildAt(row.getChildCount() - 1).performClick();
		assertEquals("Green thumbs", ((TextView) tab.findViewById(RR.id("managetitle"))).getText().toString());
		PapayaChatgroupCard group = PapayaChatgroupCard.get(1);
		AndroidHost.await(() -> group.users.size() == 3);

		// members: Carol is removed ([311])
		tab.findViewById(RR.id("editmember")).performClick();
		ListView members = (ListView) tab.findViewById(RR.id("chatgroupmemberdeletelist"));
		Ui.row(members.getAdapter(), members, "Carol").performClick();
		tab.findViewById(RR.id("chatgroupmemberleavebutton")).performClick();
		AndroidHost.await(() -> AndroidHost.dialogMessage().equals("Removed 1 member(s)."));
		// Closes the result dialog before the disband button is pressed.
		press(DialogInterface.BUTTON_POSITIVE);

		// disbanded ([306])
		tab.findViewById(RR.id("disband")).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		AndroidHost.await(() -> list.chatgroup.all.isEmpty());
	}

	@Test
	public void statusChange() throws Exception {
		tab.findViewById(RR.id("statusbtn")).performClick();
		// Item 1 sets the state to 2 (busy), and Bob gets [28] from 1001.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		assertEquals(2, EntryActivity.papaya.state);
		assertEquals(1001, bob.await(28).get(1)); // busy
	}

	@Test
	public void imSignInFailsWithoutGateway() throws Exception {
		tab.findViewById(RR.id("addimbtn")).performClick();
		tab.findViewById(RR.id("MSN")).performClick();
		assertEquals(entry.getString(RR.string("msn")), ((TextView) tab.findViewById(RR.id("imtypename"))).getText().toString());
		((EditText) tab.findViewById(RR.id("addimuser"))).setText("alice@example.org");
		((EditText) tab.findViewById(RR.id("addimpass"))).setText("secret");
		tab.findViewById(RR.id("loginim")).performClick();
		// signing in: the account's group shows with its sign-in under way
		assertEquals(1, list.ims.size());
		assertEquals("alice@example.org", list.ims.get(0).name);
		// the stand-in has no IM gateway: the sign-in fails ([5] with -1), the account goes
		AndroidHost.await(() -> AndroidHost.dialogMessage().equals(entry.getString(RR.string("login_fail"))));
		assertEquals(0, list.ims.size());
	}

	@Test
	public void photos() throws Exception {
		// Bob's photo ([7]) comes as a picture link; a tap shows the photo, fetched from the server
		bob.send(7, -1, 1001, Ui.jpeg(64, 48), "jpg");
		assertTrue(((String) bob.await(11).get(3)).startsWith("[Picture http://"));
		AndroidHost.await(() -> EntryActivity.papaya.existuserid(1002).messages != null);
		tap(list.papayafriend, "Bob");
		ListView talk = (ListView) tab.findViewById(RR.id("list"));
		Ui.row(talk.getAdapter(), talk, entry.getString(RR.string("click_to_view"))).performClick();
		ImageView photo = (ImageView) ShadowDialog.getLatestDialog().findViewById(RR.id("photo"));
		AndroidHost.await(() -> photo.getVisibility() == View.VISIBLE);
		assertEquals(64, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

		// Alice's from the gallery goes in pieces of 512 bytes ([20]..., [7]); Bob gets its link
		Uri uri = Uri.parse("content://media/internal/images/media/3");
		// The content resolver serves a 480 by 360 JPEG for this URI.
		Shadows.shadowOf(tab.getContentResolver()).registerInputStreamSupplier(uri, () -> {
			try {
				return new ByteArrayInputStream(Ui.jpeg(480, 360));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// Hands the picker's result straight to the tab, as the image picker would.
		tab.onActivityResult(FriendActivity.SELECT_IMAGE, Activity.RESULT_OK, new Intent().setData(uri));
		assertTrue(((String) bob.await(3).get(2)).startsWith("[Picture http://"));
		awaitMessage("[File sent ");
	}

	@Test
	public void searchFriend() throws Exception {
		((EditText) tab.findViewById(RR.id("searchname"))).setText("ca");
		tab.findViewById(RR.id("searchbtn")).performClick();
		// the friends open, and the list goes to the row of the first name that begins so
		assertTrue(list.papayafriend.opened);
		ListView friends = (ListView) tab.findViewById(RR.id("friendlist"));
		// getPosition gives the row of the first name beginning with "ca".
		assertTrue(AndroidHost.texts(list.getView(tab.getPosition("ca"), null, friends)).contains("Carol"));
	}

	/** The phone's address book as the launcher reads it: Dave, Erin of no account, Bobby at Bob's number. */
	public static class Phone extends SdkChatTest.AddressBook {
		/**
		 * A person's index doubles as the id in the people/<id>/phones path.
		 */
		private static final String[][] PEOPLE = { { "Dave", "5550199" }, { "Erin", "5550188" }, { "Bobby", "5550102" } };

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			List<String> path = uri.getPathSegments(); // people, or people/<id>/phones (or other details)
			for (int i = 0; i < PEOPLE.length; i++) {
				// MatrixCursor throws when a row's length differs from the projection, so these
				// rows fit only the projections the launcher asks with.
				if (path.size() == 1) c.addRow(new Object[] { i, PEOPLE[i][0] });
				else if (path.get(1).equals(String.valueOf(i)) && path.get(2).equals("phones")) c.addRow(new Object[] { 1, Contacts.People.Phones.TYPE_MOBILE, PEOPLE[i][1] });
			}
			return c;
		}
	}

	@Test
	public void addFromContacts() throws Exception {
		// a page's import (papaya://synccontactsimport): the phone's new contacts ([17] -> [1]), Bobby
		// with Bob's account; the friends stay
		Robolectric.buildContentProvider(Phone.class).create(Contacts.AUTHORITY);
		entry.setCurrentTab(EntryActivity.IDX_GAME);
		AndroidHost.follow(entry.getLocalActivityManager().getCurrentActivity(), "papaya://synccontactsimport");
		// Bobby joins Bob and Carol as a friend through Bob's number, and Dave and Erin stay
		// without an account.
		AndroidHost.await(() -> list.papayafriend.all.size() == 3 && list.nonpapayafriend.all.size() == 2);
		// the page's link (papaya://showaddressbook) lists the contacts without an account
		AndroidHost.follow(entry.getLocalActivityManager().getCurrentActivity(), "papaya://showaddressbook");
		AddFromContactActivity book = (AddFromContactActivity) AndroidHost.launch(AndroidHost.awaitStarted(AddFromContactActivity.class));
		ListView phones = (ListView) book.findViewById(RR.id("phonelist"));
		assertEquals(2, phones.getAdapter().getCount());
		assertEquals("Dave\n5550199\n", AndroidHost.texts(phones.getAdapter().getView(0, null, phones)));
		assertEquals("Erin\n5550188\n", AndroidHost.texts(phones.getAdapter().getView(1, null, phones)));
		phones.performItemClick(null, 0, 0);
		assertTrue(book.isFinishing());
		// The chosen contact's number comes back under the "vCard" extra.
		assertEquals("5550199", Shadows.shadowOf(book).getResultIntent().getStringExtra("vCard"));
	}
}
