/*
 * Robolectric tests of the SDK's chat, with alice signed in through the SDK and bob talking to the
 * same StubServer as a Peer on a raw socket. Before each test a fresh server is started and bob is
 * logged in. After each test the SDK quits, bob's socket closes and the server stops. A test
 * starts the SDK, drives screens or hands hand-built frames to Session.handleServerResponse, then
 * waits with AndroidHost.await, which runs the main looper, until the screen or the session shows
 * the expected state. AddressBook stands in for the phone's contacts provider.
 */
package com.jalvedex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.jalvedex.AndroidHost;
import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.Sdk;
import com.jalvedex.base.RR;
import com.jalvedex.base.Session;
import com.jalvedex.billing.PPYBillingManager;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.web.WebActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import stubserver.StubServer;

/** The SDK's chat (Session, ChatActivity, FriendsActivity): alice in the game's SDK, bob on a socket. */
@RunWith(RobolectricTestRunner.class)
public class SdkChatTest {
	private StubServer server;
	/**
	 * Peer.login returns only after the answer to command 0, so bob is signed in before alice
	 * starts and his earlier messages can reach her as history.
	 */
	private Peer bob;

	@Before
	public void start() throws Exception {
		// A new server is started for every test.
		server = StubServer.start(new File("stubs/server/data"));
		bob = Peer.login("bob", "banana");
	}

	@After
	public void stop() throws Exception {
		// The finally block still closes bob's socket and stops the server if Sdk.quit throws.
		try {
			Sdk.quit();
		} finally {
			// Bob is null when login failed in start(), after the server was already up.
			if (bob != null) bob.close();
			server.stop();
		}
	}

	/**
	 * Takes the intent that started ChatActivity and idles the looper so pending work runs. It
	 * then builds the activity from that intent, because nothing launches it by itself.
	 */
	private static ChatActivity awaitChat() throws Exception {
		Intent intent = AndroidHost.awaitStarted(ChatActivity.class);
		AndroidHost.idle();
		return (ChatActivity) AndroidHost.launch(intent);
	}

	/**
	 * Renders the first ListView under the window through Ui.rows as one string, one row per line.
	 * Tests search it with contains, indexOf and startsWith.
	 */
	private static String shown(Activity a) {
		ListView list = AndroidHost.find(a.getWindow().getDecorView(), ListView.class);
		return Ui.rows(list.getAdapter(), list);
	}

	/**
	 * Types into the window's EditText and clicks the view labelled chat_send, as a user would.
	 */
	private static void send(Activity a, String text) {
		View root = a.getWindow().getDecorView();
		AndroidHost.find(root, EditText.class).setText(text);
		AndroidHost.withText(root, Papaya.getString("chat_send")).performClick();
	}

	@Test
	public void chatWithAFriend() throws Exception {
		// Bob wrote while Alice was away: the chat's history brings it ([800])
		bob.send(6, -1, 1001, "Are you there?", "1000");
		// Alice is user 1001 and bob is 1002, matching the ids in the frames bob sends.
		Sdk.start("alice", "apple");
		Session session = Papaya.getSession();
		assertEquals(1001, session.getUserID());
		session.startChat(1002, 0, 0);
		ChatActivity chat = awaitChat();
		// The message bob sent first carries the timestamp 1000 ms, so it is the oldest row.
		AndroidHost.await(() -> shown(chat).contains("Are you there?"));
		UserCard card = session.getFriends().findByUserID(1002);
		// A single message is fewer than one page (20 in historyPages), so the history is already
		// complete.
		assertTrue(card.isEndLog());

		send(chat, "Hi Bob");
		// Takes the first command-3 frame bob received. Only its first four items (command,
		// sender, text, 0) are compared.
		List<Object> got = bob.await(3);
		assertEquals("[3, 1001, Hi Bob, 0]", got.subList(0, 4).toString());
		// The sent text shows at once, without waiting for any echo from the server.
		assertTrue(shown(chat).contains("Hi Bob"));

		// A current timestamp makes this message newer than both earlier ones.
		bob.send(6, -1, 1001, "Hello Alice", String.valueOf(System.currentTimeMillis()));
		AndroidHost.await(() -> shown(chat).contains("Hello Alice"));
		String rows = shown(chat);
		// The order follows the timestamps: 1000 ms, then alice's send, then now.
		assertTrue(rows.indexOf("Are you there?") < rows.indexOf("Hi Bob") && rows.indexOf("Hi Bob") < rows.indexOf("Hello Alice"));
		// read while open: nothing unread
		assertFalse(session.hasUnreadChatMsg());
	}

	@Test
	public void historyPages() throws Exception {
		// 22 messages of Bob's while Alice was away: two of three days ago, twenty of today
		long now = System.currentTimeMillis();
		// Three days in ms is 3*24*3600*1000 = 259,200,000. The L on the last factor makes the
		// product a long.
		long old = now - 3 * 24 * 3600 * 1000L;
		for (int i = 1; i <= 22; i++) {
			// m1 and m2 get old+1000 and old+2000. m3 to m22 get now-20000 to now-1000, so m22 is
			// the newest.
			bob.send(6, -1, 1001, "m" + i, String.valueOf(i <= 2 ? old + i * 1000 : now - (23 - i) * 1000));
		}
		Sdk.start("alice", "apple");
		Papaya.getSession().startChat(1002, 0, 0);
		ChatActivity chat = awaitChat();
		UserCard card = Papaya.getSession().getFriends().findByUserID(1002);
		// a page of 20, the newest, under today's date
		AndroidHost.await(() -> card.messages != null && card.messages.size() == 20);
		// 22 messages exceed one page of 20, so older ones remain.
		assertFalse(card.isEndLog());
		String today = Papaya.getString("chat_today");
		// The newest 20 are m3 to m22 under today's header, oldest first.
		assertTrue(shown(chat).startsWith(today + "\nm3\nm4\n"));
		// scrolled to the top: the page before it, the last
		ListView list = AndroidHost.find(chat.getWindow().getDecorView(), ListView.class);
		// Fires the list's idle scroll state through Robolectric's shadow, which asks for the
		// earlier page.
		Shadows.shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		AndroidHost.await(() -> card.messages.size() == 22);
		assertTrue(card.isEndLog());
		// The earlier day's header must match this "MMM d" format in the default locale.
		String day = new SimpleDateFormat("MMM d", Locale.getDefault()).format(new Date(old));
		// The first argument prints the rows if the assertion fails.
		assertTrue(shown(chat), shown(chat).startsWith(day + "\nm1\nm2\n" + today + "\nm3\n"));
	}

	@Test
	public void serverCommandRules() throws Exception {
		Peer again = Peer.login("bob", "banana"); // Bob on two sockets: [13] counts each sign-in
		// Holds alice's start so that her socket's first frames arrive while the login answer is
		// still being handled.
		startWhileTheSocketAnswers();
		Session session = Papaya.getSession();
		FriendCardList friends = session.getFriends();
		// presence: one of Bob's sign-ins ends ([14]), he stays online
		AndroidHost.await(() -> friends.findByUserID(1002).online == 2);
		again.close();
		// Closing the second socket ends one sign-in, so the count drops from 2 to 1.
		AndroidHost.await(() -> friends.findByUserID(1002).online == 1);
		assertEquals(Card.STATE_ONLINE, friends.findByUserID(1002).getState());
		// online friends first ([13], [14]); busy ([72]); a friend's status ([16], age in s)
		session.handleServerResponse(frame(13, 1003));
		session.handleServerResponse(frame(14, 1002));
		// After Carol signs in and one more of Bob's sign-ins ends, Carol heads the list.
		assertEquals("Carol", friends.get(0).getTitle());
		session.handleServerResponse(frame(72, 1003));
		assertEquals(Card.STATE_BUSY, friends.findByUserID(1003).getState());
		// The nested frame holds user 1002's status text and an age of 60 s.
		session.handleServerResponse(frame(16, frame(1002, 0, "Harvest time", 60)));
		assertEquals("Harvest time", String.valueOf(friends.findByUserID(1002).getSubtitle()));

		// rooms: counts and rules come in (room, value) pairs
		session.handleServerResponse(frame(91, 1, 12, 2, 3));
		session.handleServerResponse(frame(92, 2, "Be kind."));
		ChatRoomCard market = session.getChatRooms().findByRoomID(1);
		assertEquals(12, market.activeUserCount);
		assertEquals(3, session.getChatRooms().findByRoomID(2).activeUserCount);
		assertEquals("Be kind.", session.getChatRooms().findByRoomID(2).rule);
		// someone enters, is sent out ([56]); the room is closed ([34])
		session.handleServerResponse(frame(25, 1, frame("login", 1003, 0, "Carol", 77, 1)));
		assertTrue(market.findUser(1003).admin);
		// Removes 1003 from room 1, so findUser then returns null.
		session.handleServerResponse(frame(56, frame(1, "Carol", 1), 0, 1003));
		assertNull(market.findUser(1003));
		// Room 1 goes offline and its closing text becomes its last message.
		session.handleServerResponse(frame(34, 1, 0, "The room is closed."));
		assertEquals(Card.STATE_OFFLINE, market.getState());
		assertTrue(String.valueOf(market.messages.get(market.messages.size() - 1).message).equals("The room is closed."));

		// private chat: refused ([62]) unless the sender is let in
		session.handleServerResponse(frame(37, 77, 1003, "Carol", frame(-1, "psst")));
		assertNull(session.getPrivateChats().findBySID(77));
		session.getPrivateChatWhiteList().add(1003);
		// The same frame is accepted once 1003 is listed, creating the card and its first message.
		session.handleServerResponse(frame(37, 77, 1003, "Carol", frame(-1, "psst")));
		PrivateChatUserCard carol = session.getPrivateChats().findBySID(77);
		assertEquals("psst", String.valueOf(carol.messages.get(0).message));
		assertTrue(session.getChattings().contains(carol));

		// a reported group photo is taken out ([805])
		ChatGroupCard group = session.getChatGroups().findByGroupID(1);
		// Adds a 2x2 own photo with id 5. [805] for group 1 and id 5 removes it, leaving no
		// messages.
		group.addSelfPicMessage(android.graphics.Bitmap.createBitmap(2, 2, android.graphics.Bitmap.Config.ARGB_8888), 5);
		session.handleServerResponse(frame(805, 0, 1, 5));
		assertEquals(0, group.messages.size());

		// the connection lost: chats closed, everyone offline
		session.onConnectionLost();
		assertEquals(0, session.getChattings().size());
		assertEquals(Card.STATE_OFFLINE, friends.findByUserID(1003).getState());
	}

	/**
	 * Starts the SDK for alice so that her socket's first commands come in while the login's answer
	 * is still handled: the billing object, which its first payload asks for right after it starts
	 * the socket, is held until Bob is told that she signed in, and a moment more.
	 */
	private void startWhileTheSocketAnswers() throws Exception {
		// The latch makes sure the holder owns the monitor before Sdk.start runs.
		CountDownLatch holding = new CountDownLatch(1);
		Thread holder = new Thread(() -> {
			// Locks the PPYBillingManager class object, the monitor that the SDK's first use of
			// the billing object waits on.
			synchronized (PPYBillingManager.class) {
				holding.countDown();
				try {
					// The main thread is blocked in Sdk.start and cannot run the looper, so this
					// polls bob's frames off the looper. It waits up to 20 s and leaves the
					// matching frame in the list.
					bob.awaitOffLooper(13, 1001);
					// Half a second more so that the socket's first commands come in while alice's
					// start is still held.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					// let go
				}
			}
		});
		holder.start();
		holding.await();
		Sdk.start("alice", "apple");
		// Joining ensures the monitor is released and the holder has ended before the test goes
		// on.
		holder.join();
	}

	/**
	 * Builds a frame as a Vector, the type Peer.send serializes, either to hand to
	 * handleServerResponse or to nest inside another frame.
	 */
	private static Vector<Object> frame(Object... items) {
		return new Vector<Object>(Arrays.asList(items));
	}

	@Test
	public void friendsScreen() throws Exception {
		Sdk.start("alice", "apple");
		PPYActivityManager.openPRIALink(null, "friends://");
		FriendsActivity friends = (FriendsActivity) AndroidHost.launch(AndroidHost.awaitStarted(FriendsActivity.class));
		ExpandableListView list = AndroidHost.find(friends.getWindow().getDecorView(), ExpandableListView.class);
		String all = Ui.rows(list.getAdapter(), list);
		// The rows cover groups, rooms and friends, all from the server's data.
		assertTrue(all, all.contains("Green thumbs") && all.contains("Farmers' market") && all.contains("Bob") && all.contains("Carol"));
		// the chat groups' search page
		AndroidHost.withText(Ui.row(list.getAdapter(), list, Papaya.getString("friend_chatgroup")), Papaya.getString("search")).performClick();
		assertEquals("static_searchchatgroup", AndroidHost.awaitStarted(WebActivity.class).getStringExtra(WebActivity.EXTRA_INIT_URL));
		int bobRow = Ui.position(list.getAdapter(), list, "Bob");
		// The item is clicked by its flat position in the expandable list.
		list.performItemClick(null, bobRow, list.getAdapter().getItemId(bobRow));
		ChatActivity chat = awaitChat();
		send(chat, "from the friends screen");
		// Item 2 of bob's command-3 frame is the text.
		assertEquals("from the friends screen", bob.await(3).get(2));
		// "chat://" opens the first open chat
		PPYActivityManager.openPRIALink(null, "chat://");
		assertTrue(shown(awaitChat()).contains("from the friends screen"));
	}

	@Test
	public void photos() throws Exception {
		Sdk.start("alice", "apple");
		// Bob's photo ([804]) comes with its thumbnail; a tap shows it large, fetched by its id
		byte[] photo = Ui.jpeg(64, 48);
		// [804] carries the JPEG bytes and their MD5.
		bob.send(804, -1, 1001, photo, IOUtils.md5(photo));
		Session session = Papaya.getSession();
		AndroidHost.await(() -> session.getFriends().findByUserID(1002).messages != null);
		session.startChat(1002, 0, 0);
		ChatActivity chat = awaitChat();
		ListView list = AndroidHost.find(chat.getWindow().getDecorView(), ListView.class);
		// Builds row 0 directly from the adapter, so the check needs no layout pass.
		View row = list.getAdapter().getView(0, null, list);
		View pic = ViewUtils.find(row, "message_pic");
		assertEquals(View.VISIBLE, pic.getVisibility());
		pic.performClick();
		LargeImageActivity large = (LargeImageActivity) AndroidHost.launch(AndroidHost.awaitStarted(LargeImageActivity.class));
		ImageView image = (ImageView) large.findViewById(RR.id("image"));
		AndroidHost.await(() -> image.getVisibility() == View.VISIBLE);
		// A width of 64 shows the full image, not only a thumbnail.
		assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

		// Alice's photo from the gallery: shown as sending until the server has it ([11])
		Uri uri = Uri.parse("content://media/external/images/media/7");
		// Makes the content resolver return a 480x360 JPEG for this gallery URI.
		Shadows.shadowOf(chat.getContentResolver()).registerInputStreamSupplier(uri, () -> {
			try {
				return new ByteArrayInputStream(Ui.jpeg(480, 360));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		AndroidHost.withText(chat.getWindow().getDecorView(), Papaya.getString("takephoto")).performClick();
		ShadowActivity shadow = Shadows.shadowOf(chat);
		// Answers the picker intent that the takephoto click started, handing back the URI as if
		// it had been chosen.
		shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
		ChatMessageList messages = session.getFriends().findByUserID(1002).messages;
		ChatMessage sent = messages.get(messages.size() - 1);
		// Until the server answers, the message shows the sending text.
		assertEquals(Papaya.getString("chat_msg_sending"), sent.message.toString());
		List<Object> got = bob.await(3);
		assertTrue(got.get(6) instanceof byte[]);
		// Item 7 of bob's frame is the photo's id. The message takes it once the server has the
		// photo.
		AndroidHost.await(() -> sent.getPicId() == (Integer) got.get(7));
		assertTrue(sent.getBitmap() != null);
	}

	@Test
	public void block() throws Exception {
		Sdk.start("alice", "apple");
		Papaya.getSession().startChat(1002, 0, 0);
		ChatActivity chat = awaitChat();
		AndroidHost.withText(chat.getWindow().getDecorView(), Papaya.getString("block")).performClick();
		// [801]: Bob hears that he is blocked ([807]), Alice's chat with him closes
		assertEquals("[807, 1001, 1]", bob.await(807).toString());
		AndroidHost.await(() -> chat.isFinishing());
		assertEquals(Papaya.getString("chat_block_succ"), ShadowToast.getTextOfLatestToast());
		assertTrue(Papaya.getSession().getFriends().findByUserID(1002).isBlocked());

		// Carol blocks Alice ([807]): Alice's chat with her says so
		try (Peer carol = Peer.login("carol", "cherry")) {
			carol.send(801, 1001);
			AndroidHost.await(() -> Papaya.getSession().getFriends().findByUserID(1003).isBlockedMe());
		}
		Papaya.getSession().startChat(1003, 0, 1);
		awaitChat();
		// The dialog tells alice that Carol blocked her.
		assertEquals(Papaya.getString("chat_blocked_me"), AndroidHost.dialogMessage());
	}

	@Test
	public void unreadIndicator() throws Exception {
		Sdk.start("alice", "apple");
		bob.send(6, -1, 1001, "ping", String.valueOf(System.currentTimeMillis()));
		NotificationManager nm = (NotificationManager) Papaya.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits until bob's message raises exactly one notification.
		AndroidHost.await(() -> Shadows.shadowOf(nm).getAllNotifications().size() == 1);
		Notification n = Shadows.shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Bob", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("ping", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		assertTrue(Papaya.getSession().hasUnreadChatMsg());

		// the tap goes to the indicator service, which opens that chat; read, the indicator goes
		n.contentIntent.send();
		AndroidHost.runStartedServices(ChatMessageIndicatorService.class);
		ChatActivity chat = awaitChat();
		assertTrue(shown(chat).contains("ping"));
		assertFalse(Papaya.getSession().hasUnreadChatMsg());
		// Once the chat is read, the notification is cancelled.
		assertEquals(0, Shadows.shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void groupChat() throws Exception {
		Sdk.start("alice", "apple");
		Papaya.getSession().startGroupChat(1, "Green thumbs");
		ChatActivity chat = awaitChat();
		send(chat, "Hi group");
		// Item 2 of the command-309 frame is a list of sender id, name and text.
		assertEquals("[1001, Alice, Hi group]", ((List<?>) bob.await(309).get(2)).subList(0, 3).toString());
		bob.send(308, 1, "Hello from Bob", String.valueOf(System.currentTimeMillis()));
		// Group rows prefix each message with the sender's name.
		AndroidHost.await(() -> shown(chat).contains("Bob: Hello from Bob"));
	}

	@Test
	public void roomFromTheFriendsScreen() throws Exception {
		Sdk.start("alice", "apple");
		// Waits for room 1's rule, so the rules dialog has text to show.
		AndroidHost.await(() -> Papaya.getSession().getChatRooms().findByRoomID(1).rule != null);
		PPYActivityManager.openPRIALink(null, "friends://");
		FriendsActivity friends = (FriendsActivity) AndroidHost.launch(AndroidHost.awaitStarted(FriendsActivity.class));
		ExpandableListView list = AndroidHost.find(friends.getWindow().getDecorView(), ExpandableListView.class);
		int room = Ui.position(list.getAdapter(), list, "Farmers' market");
		list.performItemClick(null, room, list.getAdapter().getItemId(room));
		// the room's rules are accepted first
		Dialog rules = ShadowDialog.getLatestDialog();
		assertTrue(AndroidHost.texts(rules.getWindow().getDecorView()).contains("Be friendly and keep trades fair."));
		AndroidHost.withText(rules.getWindow().getDecorView(), Papaya.getString("accept")).performClick();
		ChatActivity chat = awaitChat();
		// joined ([21] -> [27]); Bob comes in and speaks
		AndroidHost.await(() -> shown(chat).contains(Papaya.getString("chat_msg_sys_you_joined")));
		// [21] brings bob into room 1 and [22] speaks there.
		bob.send(21, 1);
		bob.send(22, 1, "Hi all");
		AndroidHost.await(() -> shown(chat).contains("Hi all"));
		send(chat, "Hello room");
		// Item 4 of the command-26 frame is the text.
		assertEquals("Hello room", bob.await(26).get(4));
	}

	@Test
	public void imSignInFailsWithoutGateway() throws Exception {
		Sdk.start("alice", "apple");
		Session session = Papaya.getSession();
		// Type 2 is the IM kind whose state is checked here.
		session.addIMAccount(2, "alice@example.org", "secret");
		IMCardList im = session.findIM(2, "alice@example.org");
		assertEquals(2, im.getImState()); // signing in
		// the stand-in has no IM gateway: [5] with -1, the account stays signed out
		AndroidHost.await(() -> im.getImState() == 1);
		assertTrue(session.getCardLists().contains(im));

		// its section on the friends screen: sign in again, or delete the account
		PPYActivityManager.openPRIALink(null, "friends://");
		FriendsActivity friends = (FriendsActivity) AndroidHost.launch(AndroidHost.awaitStarted(FriendsActivity.class));
		ExpandableListView list = AndroidHost.find(friends.getWindow().getDecorView(), ExpandableListView.class);
		AndroidHost.withText(Ui.row(list.getAdapter(), list, "alice@example.org"), Papaya.getString("signin")).performClick();
		// Signing in again goes straight back to state 2.
		assertEquals(2, im.getImState());
		AndroidHost.await(() -> im.getImState() == 1);
		AndroidHost.withText(Ui.row(list.getAdapter(), list, "alice@example.org"), Papaya.getString("delete")).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		// The confirm dialog's own delete button does the removal.
		AndroidHost.withText(confirm.getWindow().getDecorView(), Papaya.getString("delete")).performClick();
		assertFalse(session.getCardLists().contains(im));
		IMAccountList saved = new IMAccountList();
		// Reloading the saved list from disk shows the deletion was persisted.
		saved.loadFromFile("papayaim1");
		assertEquals(0, saved.size());
	}

	/** The phone's address book: its data rows, and the rows written and the contacts deleted. */
	public static class AddressBook extends ContentProvider {
		/**
		 * Static lists are shared by the provider instance and the test, so each test clears them
		 * first.
		 */
		static final List<Object[]> rows = new ArrayList<Object[]>();
		static final List<ContentValues> written = new ArrayList<ContentValues>();
		static final List<String> deleted = new ArrayList<String>();

		public boolean onCreate() {
			return true;
		}

		/**
		 * Ignores the URI, selection and order and returns every row. Each row's items must match
		 * the projection's columns.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			for (Object[] row : rows) c.addRow(row);
			return c;
		}

		public Uri insert(Uri uri, ContentValues values) {
			written.add(values);
			// The returned URI ends in the count of rows written so far, 1 for the first insert.
			return ContentUris.withAppendedId(uri, written.size());
		}

		public int delete(Uri uri, String selection, String[] args) {
			// Records only args[0], the contact id passed to the deletion.
			deleted.add(args[0]);
			return 1;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		public String getType(Uri uri) {
			return null;
		}
	}

	@Test
	public void addressBookSync() throws Exception {
		// Registers the provider under ContactsContract.AUTHORITY so the SDK's contacts queries
		// reach it.
		Robolectric.buildContentProvider(AddressBook.class).create(ContactsContract.AUTHORITY);
		AddressBook.rows.clear();
		AddressBook.written.clear();
		AddressBook.deleted.clear();
		// contact id, mime type, data1, data2, data3
		AddressBook.rows.add(new Object[] { 7, StructuredName.CONTENT_ITEM_TYPE, "Dave Stone", "Dave", "Stone" });
		AddressBook.rows.add(new Object[] { 7, Phone.CONTENT_ITEM_TYPE, "5550199", Phone.TYPE_MOBILE, null });
		Sdk.start("alice", "apple");
		Session session = Papaya.getSession();
		PPYActivityManager.openPRIALink(null, "static_home");
		WebActivity page = (WebActivity) AndroidHost.launch(AndroidHost.awaitStarted(WebActivity.class));

		// merge: Dave, of the phone only, becomes a contact of the session (and goes to the server)
		AndroidHost.follow(page, "papaya://synccontactsmerge");
		AndroidHost.await(() -> session.getContacts().size() == 1);
		UserCard dave = session.getContacts().get(0);
		assertEquals("Dave Stone", dave.getName());
		// The phone number sits at index 7 of the card's data.
		assertEquals("5550199", dave.getUI().get(7));

		// export: the phone now holds Erin only; Dave is written to it, Erin deleted from it
		AddressBook.rows.clear();
		AddressBook.rows.add(new Object[] { 8, StructuredName.CONTENT_ITEM_TYPE, "Erin Moss", "Erin", "Moss" });
		AndroidHost.follow(page, "papaya://synccontactsexport");
		AndroidHost.await(() -> AddressBook.deleted.size() == 1);
		// Erin's contact id 8 arrives as the string "8".
		assertEquals("8", AddressBook.deleted.get(0));
		String written = AddressBook.written.toString();
		// Dave's name parts and mobile number are written as ContentValues.
		assertTrue(written, written.contains("data2=Dave") && written.contains("data3=Stone")
				&& written.contains("data1=5550199") && written.contains("data2=" + Phone.TYPE_MOBILE));
	}
}
