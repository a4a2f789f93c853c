package com.jalvedex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.jalvedex.AndroidHost;
import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.base.Session;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.ViewUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;

import stubserver.StubServer;

/** The SDK's chat (Session, ChatActivity, FriendsActivity): alice in the game's SDK, bob on a socket. */
@RunWith(RobolectricTestRunner.class)
public class SdkChatTest {
	private StubServer server;
	private Peer bob;

	@Before
	public void start() throws Exception {
		server = StubServer.start(new File("stubs/server/data"));
		bob = Peer.login("bob", "banana");
	}

	@After
	public void stop() throws Exception {
		try {
			SdkHost.quit();
		} finally {
			if (bob != null) bob.close();
			server.stop();
		}
	}

	private static ChatActivity awaitChat() throws Exception {
		Intent intent = AndroidHost.awaitStarted(ChatActivity.class);
		AndroidHost.idle();
		return (ChatActivity) AndroidHost.launch(intent);
	}

	private static String shown(Activity a) {
		ListView list = AndroidHost.find(a.getWindow().getDecorView(), ListView.class);
		return Ui.rows(list.getAdapter(), list);
	}

	private static void send(Activity a, String text) {
		View root = a.getWindow().getDecorView();
		AndroidHost.find(root, EditText.class).setText(text);
		Ui.withText(root, Papaya.getString("chat_send")).performClick();
	}

	@Test
	public void chatWithAFriend() throws Exception {
		// Bob wrote while Alice was away: the chat's history brings it ([800])
		bob.send(6, -1, 1001, "Are you there?", "1000");
		SdkHost.start("alice", "apple");
		Session session = Papaya.getSession();
		assertEquals(1001, session.getUserID());
		session.startChat(1002, 0, 0);
		ChatActivity chat = awaitChat();
		AndroidHost.await(() -> shown(chat).contains("Are you there?"));
		UserCard card = session.getFriends().findByUserID(1002);
		assertTrue(card.isEndLog());

		send(chat, "Hi Bob");
		List<Object> got = bob.await(3);
		assertEquals("[3, 1001, Hi Bob, 0]", got.subList(0, 4).toString());
		assertTrue(shown(chat).contains("Hi Bob"));

		bob.send(6, -1, 1001, "Hello Alice", String.valueOf(System.currentTimeMillis()));
		AndroidHost.await(() -> shown(chat).contains("Hello Alice"));
		String rows = shown(chat);
		assertTrue(rows.indexOf("Are you there?") < rows.indexOf("Hi Bob") && rows.indexOf("Hi Bob") < rows.indexOf("Hello Alice"));
		// read while open: nothing unread
		assertFalse(session.hasUnreadChatMsg());
	}

	@Test
	public void friendsScreen() throws Exception {
		SdkHost.start("alice", "apple");
		PPYActivityManager.openPRIALink(null, "friends://");
		FriendsActivity friends = (FriendsActivity) AndroidHost.launch(AndroidHost.awaitStarted(FriendsActivity.class));
		ExpandableListView list = AndroidHost.find(friends.getWindow().getDecorView(), ExpandableListView.class);
		String all = Ui.rows(list.getAdapter(), list);
		assertTrue(all, all.contains("Green thumbs") && all.contains("Farmers' market") && all.contains("Bob") && all.contains("Carol"));
		int bobRow = Ui.position(list.getAdapter(), list, "Bob");
		list.performItemClick(null, bobRow, list.getAdapter().getItemId(bobRow));
		ChatActivity chat = awaitChat();
		send(chat, "from the friends screen");
		assertEquals("from the friends screen", bob.await(3).get(2));
	}

	@Test
	public void photos() throws Exception {
		SdkHost.start("alice", "apple");
		// Bob's photo ([804]) comes with its thumbnail; a tap shows it large, fetched by its id
		byte[] photo = Ui.jpeg(64, 48);
		bob.send(804, -1, 1001, photo, IOUtils.md5(photo));
		Session session = Papaya.getSession();
		AndroidHost.await(() -> session.getFriends().findByUserID(1002).messages != null);
		session.startChat(1002, 0, 0);
		ChatActivity chat = awaitChat();
		ListView list = AndroidHost.find(chat.getWindow().getDecorView(), ListView.class);
		View row = list.getAdapter().getView(0, null, list);
		View pic = ViewUtils.find(row, "message_pic");
		assertEquals(View.VISIBLE, pic.getVisibility());
		pic.performClick();
		LargeImageActivity large = (LargeImageActivity) AndroidHost.launch(AndroidHost.awaitStarted(LargeImageActivity.class));
		ImageView image = (ImageView) large.findViewById(RR.id("image"));
		AndroidHost.await(() -> image.getVisibility() == View.VISIBLE);
		assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

		// Alice's photo from the gallery: shown as sending until the server has it ([11])
		Uri uri = Uri.parse("content://media/external/images/media/7");
		Shadows.shadowOf(chat.getContentResolver()).registerInputStreamSupplier(uri, () -> {
			try {
				return new ByteArrayInputStream(Ui.jpeg(480, 360));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		Ui.withText(chat.getWindow().getDecorView(), Papaya.getString("takephoto")).performClick();
		ShadowActivity shadow = Shadows.shadowOf(chat);
		shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
		ChatMessageList messages = session.getFriends().findByUserID(1002).messages;
		ChatMessage sent = messages.get(messages.size() - 1);
		assertEquals(Papaya.getString("chat_msg_sending"), sent.message.toString());
		List<Object> got = bob.await(3);
		assertTrue(got.get(6) instanceof byte[]);
		AndroidHost.await(() -> sent.getPicId() == (Integer) got.get(7));
		assertTrue(sent.getBitmap() != null);
	}

	@Test
	public void block() throws Exception {
		SdkHost.start("alice", "apple");
		Papaya.getSession().startChat(1002, 0, 0);
		ChatActivity chat = awaitChat();
		Ui.withText(chat.getWindow().getDecorView(), Papaya.getString("block")).performClick();
		// [801]: Bob hears that he is blocked ([807]), Alice's chat with him closes
		assertEquals("[807, 1001, 1]", bob.await(807).toString());
		AndroidHost.await(() -> chat.isFinishing());
		assertEquals(Papaya.getString("chat_block_succ"), ShadowToast.getTextOfLatestToast());
		assertTrue(Papaya.getSession().getFriends().findByUserID(1002).isBlocked());
	}

	@Test
	public void unreadIndicator() throws Exception {
		SdkHost.start("alice", "apple");
		bob.send(6, -1, 1001, "ping", String.valueOf(System.currentTimeMillis()));
		NotificationManager nm = (NotificationManager) Papaya.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		AndroidHost.await(() -> Shadows.shadowOf(nm).getAllNotifications().size() == 1);
		Notification n = Shadows.shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Bob", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("ping", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		assertTrue(Papaya.getSession().hasUnreadChatMsg());

		// the tap goes to the indicator service, which opens that chat; read, the indicator goes
		n.contentIntent.send();
		Intent tap = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (!ChatMessageIndicatorService.class.getName().equals(tap.getComponent().getClassName())) {
			tap = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		}
		Robolectric.buildService(ChatMessageIndicatorService.class, tap).create().startCommand(0, 1);
		ChatActivity chat = awaitChat();
		assertTrue(shown(chat).contains("ping"));
		assertFalse(Papaya.getSession().hasUnreadChatMsg());
		assertEquals(0, Shadows.shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void groupChat() throws Exception {
		SdkHost.start("alice", "apple");
		Papaya.getSession().startGroupChat(1, "Green thumbs");
		ChatActivity chat = awaitChat();
		send(chat, "Hi group");
		assertEquals("[1001, Alice, Hi group]", ((List<?>) bob.await(309).get(2)).subList(0, 3).toString());
		bob.send(308, 1, "Hello from Bob", String.valueOf(System.currentTimeMillis()));
		AndroidHost.await(() -> shown(chat).contains("Bob: Hello from Bob"));
	}

	@Test
	public void roomFromTheFriendsScreen() throws Exception {
		SdkHost.start("alice", "apple");
		AndroidHost.await(() -> Papaya.getSession().getChatRooms().findByRoomID(1).rule != null);
		PPYActivityManager.openPRIALink(null, "friends://");
		FriendsActivity friends = (FriendsActivity) AndroidHost.launch(AndroidHost.awaitStarted(FriendsActivity.class));
		ExpandableListView list = AndroidHost.find(friends.getWindow().getDecorView(), ExpandableListView.class);
		int room = Ui.position(list.getAdapter(), list, "Farmers' market");
		list.performItemClick(null, room, list.getAdapter().getItemId(room));
		// the room's rules are accepted first
		Dialog rules = ShadowDialog.getLatestDialog();
		assertTrue(Ui.text(rules.getWindow().getDecorView()).contains("Be friendly and keep trades fair."));
		Ui.withText(rules.getWindow().getDecorView(), Papaya.getString("accept")).performClick();
		ChatActivity chat = awaitChat();
		// joined ([21] -> [27]); Bob comes in and speaks
		AndroidHost.await(() -> shown(chat).contains(Papaya.getString("chat_msg_sys_you_joined")));
		bob.send(21, 1);
		bob.send(22, 1, "Hi all");
		AndroidHost.await(() -> shown(chat).contains("Hi all"));
		send(chat, "Hello room");
		assertEquals("Hello room", bob.await(26).get(4));
	}

	@Test
	public void imSignInFailsWithoutGateway() throws Exception {
		SdkHost.start("alice", "apple");
		Session session = Papaya.getSession();
		session.addIMAccount(2, "alice@example.org", "secret");
		IMCardList im = session.findIM(2, "alice@example.org");
		assertEquals(2, im.getImState()); // signing in
		// the stand-in has no IM gateway: [5] with -1, the account stays signed out
		AndroidHost.await(() -> im.getImState() == 1);
		assertTrue(session.getCardLists().contains(im));
	}
}
