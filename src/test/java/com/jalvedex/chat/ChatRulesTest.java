package com.jalvedex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvedex.base.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Hashtable;

/** The rules of the chat model that the IM tab and the SDK's chat rest on. */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {
	/**
	 * Key 1 of the map holds the name that getTitle returns, which is what names() prints.
	 */
	private static UserCard user(int uid, String name, int state) {
		HashMap<Integer, Object> ui = new HashMap<Integer, Object>();
		ui.put(1, name);
		UserCard c = new UserCard(ui);
		c.setUserID(uid);
		c.setState(state);
		return c;
	}

	@Test
	public void cardOrder() {
		// online before offline, then by name; the account's own card first; no card twice
		FriendCardList friends = new FriendCardList();
		UserCard carol = user(1003, "Carol", Card.STATE_OFFLINE);
		UserCard bob = user(1002, "Bob", Card.STATE_OFFLINE);
		UserCard dave = user(1004, "Dave", Card.STATE_ONLINE);
		friends.insertSort(carol);
		friends.insertSort(bob);
		friends.insertSort(dave);
		// Bob is inserted a second time to show that a card is never listed twice.
		friends.insertSort(bob);
		assertEquals("[Dave, Bob, Carol]", names(friends));
		// With SELF_CARD's id set to 1001, the 1001 card counts as the account's own; the id is
		// reset in finally because Session is shared by every test.
		Session.SELF_CARD.setUserID(1001);
		try {
			friends.insertSort(user(1001, "Alice", Card.STATE_OFFLINE));
			assertEquals("[Alice, Dave, Bob, Carol]", names(friends));
		} finally {
			Session.SELF_CARD.setUserID(0);
		}
		assertEquals(bob, friends.findByUserID(1002));
		assertFalse(friends.isFriend(1005));

		// the open chats: each once, and no section while there is none
		ChattingCardList chats = new ChattingCardList();
		assertFalse(chats.sectionHeaderVisible());
		chats.add(bob);
		chats.add(bob);
		// insert puts a card in front, while add puts it at the end.
		chats.insert(dave);
		assertEquals("[Dave, Bob]", names(chats));
		assertTrue(chats.sectionHeaderVisible());
	}

	private static String names(CardList<?> list) {
		StringBuilder sb = new StringBuilder();
		for (Card c : list.toList()) sb.append(sb.length() == 0 ? "" : ", ").append(c.getTitle());
		return "[" + sb + "]";
	}

	@Test
	public void imAccounts() {
		// the old IM tab's accounts: one not yet confirmed by the server goes when its sign-in fails
		IMLib lib = new IMLib();
		lib.add(2, "a@example.org", "pw");
		lib.add(3, "b@example.org", "pw2");
		assertEquals(IMObject.STATE_LOGGING, lib.lib.get(0).state);
		// Gives the protocol-3 account the id 17, which confirms it; the protocol-2 account stays
		// unconfirmed.
		lib.logged(17, 3, "b@example.org");
		assertEquals(IMObject.STATE_LOGGED, lib.get(17).state);
		// The unconfirmed account is removed (true), and the confirmed one is kept but marked not
		// logged (false).
		assertTrue(lib.logfail(2, "a@example.org"));
		assertFalse(lib.logfail(3, "b@example.org"));
		assertEquals(1, lib.lib.size());
		assertEquals(IMObject.STATE_NOTLOGGED, lib.get(17).state);

		// the record they share with the SDK's accounts (papayaim1): the SDK's start signed out
		lib.lib.get(0).state = IMObject.STATE_LOGGED;
		com.jalvedex.utils.util.write("papayaim1", lib.dumps());
		IMAccountList ims = new IMAccountList();
		ims.loadFromFile("papayaim1");
		assertEquals(1, ims.size());
		IMCardList im = ims.get(0);
		assertEquals("17 3 b@example.org pw2", im.imID + " " + im.protocal + " " + im.username + " " + im.password);
		assertEquals(IMCardList.STATE_OFFLINE, im.getImState());
		// Written back by the SDK's list and read by IMLib, so the record survives the trip in
		// both directions.
		ims.saveToFile("papayaim2");
		IMLib back = new IMLib();
		back.loads(com.jalvedex.utils.util.read("papayaim2"));
		assertEquals("b@example.org", back.get(17).username);
	}

	@Test
	public void contactCards() {
		// names: given then family name; a family name in an East Asian script first, unspaced
		Hashtable<Integer, Object> ui = new Hashtable<Integer, Object>();
		ui.put(0, "Stone");
		ui.put(1, "Dave");
		ui.put(6, "");
		assertEquals("Dave Stone", new vCard(ui).getname());
		Hashtable<Integer, Object> cjk = new Hashtable<Integer, Object>();
		cjk.put(0, "\u738b");
		cjk.put(1, "\u5c0f\u660e");
		assertEquals("\u738b\u5c0f\u660e", new vCard(cjk).getname());
		// A card with no names gets the "[New]" placeholder.
		assertEquals("[New]", new vCard(new Hashtable<Integer, Object>()).getname());
	}

	@Test
	public void messageLists() {
		// history goes in front
		ChatMessageList list = new ChatMessageList();
		ChatMessage newer = new ChatMessage(3, null, "newer", 0, 2000000000000L, 0);
		ChatMessage older = new ChatMessage(3, null, "older", 0, 1000000000000L, 0);
		list.add(newer);
		// older arrives after newer, but insert still puts it first.
		list.insert(older);
		assertEquals(older, list.get(0));
		// the date of a message, month counted from 1 (1000000000000 ms: 9 September 2001, UTC)
		java.util.TimeZone zone = java.util.TimeZone.getDefault();
		// The date parts follow the JVM's default zone, so UTC is pinned here and the old zone is
		// restored in finally, since the setting is global.
		java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("UTC"));
		try {
			assertEquals("2001-9-9", older.getYear() + "-" + older.getMonth() + "-" + older.getDay());
		} finally {
			java.util.TimeZone.setDefault(zone);
		}
	}
}
