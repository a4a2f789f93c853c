package com.jalvedex.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.chat.vCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	@Test
	public void theCodecReadsBackWhatItWrote() {
		Hashtable<Object, Object> ui = new Hashtable<Object, Object>();
		ui.put(1, "Bob");
		ui.put(100, new byte[] { 1, 2 });
		HashMap<Object, Object> map = new HashMap<Object, Object>();
		map.put("k", null);
		// The list holds null, boxed numbers, both booleans, non-ASCII text, primitive arrays, a
		// string array with a null element, and nested maps and a vector. One round trip therefore
		// covers every kind listed.
		Object[] values = { null, 7, -5L, 2.5, true, false, "Grüße", new byte[] { 0, -1 }, new int[] { 3, 4 },
				new String[] { "a", null }, ui, map, new Vector<Object>(Arrays.asList(1, "x")) };
		List<?> back = (List<?>) util.loads(util.dumps(new Vector<Object>(Arrays.asList(values))));
		assertEquals(values.length, back.size());
		for (int i = 0; i < values.length; i++) {
			Object v = values[i], b = back.get(i);
			// Arrays compare by identity with equals, so each array kind is compared by content
			// instead.
			if (v instanceof byte[]) assertArrayEquals((byte[]) v, (byte[]) b);
			else if (v instanceof int[]) assertArrayEquals((int[]) v, (int[]) b);
			else if (v instanceof String[]) assertArrayEquals((String[]) v, (String[]) b);
			else if (v instanceof Hashtable) assertArrayEquals((byte[]) ui.get(100), (byte[]) ((Map<?, ?>) b).get(100));
			else assertEquals(v, b);
		}
		// Index 10 of values is ui, so the nested map keeps its Integer key 1 mapped to "Bob".
		assertEquals("Bob", ((Map<?, ?>) back.get(10)).get(1));
		// a truncated frame is refused, as is one of an unknown type
		byte[] frame = util.dumps(new Vector<Object>(Arrays.asList(6, "hello")));
		// Two bad frames are tried: a valid frame without its last byte, and a single 'Z' byte.
		// Each must throw IllegalArgumentException rather than return partial data.
		for (byte[] bad : new byte[][] { Arrays.copyOf(frame, frame.length - 1), { 'Z' } }) {
			try {
				util.loads(bad);
				fail();
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void recordsStayUntilDeleted() {
		assertFalse(util.exist("papayaaccount1"));
		// The record is the encoded pair of the user name and getmd5 of the UTF-8 bytes of the
		// password.
		util.write("papayaaccount1", util.dumps(new Vector<Object>(Arrays.asList("alice", util.getmd5(util.utf8_encode("apple"))))));
		assertTrue(util.exist("papayaaccount1"));
		List<?> saved = (List<?>) IOUtils.loadPotpStorage("papayaaccount1");
		assertEquals("alice", saved.get(0));
		// getmd5 returns the hex digits as bytes, so the stored value becomes a String before
		// comparing.
		assertEquals("1f3870be274f6c49b3e31a0c6728957f", new String((byte[]) saved.get(1)));
		util.del("papayaaccount1");
		assertFalse(util.exist("papayaaccount1"));
		// Once deleted, a record loads as null, not as an empty list.
		assertNull(IOUtils.loadPotpStorage("papayaaccount1"));
	}

	private static vCard card(String name) {
		Hashtable<Integer, Object> ui = new Hashtable<Integer, Object>();
		ui.put(1, name);
		return new vCard(ui);
	}

	@Test
	public void contactsAreInsertedInNameOrderAndLinesWrapAtWords() {
		Vector<vCard> all = new Vector<vCard>();
		for (String name : new String[] { "Ann", "Carl", "Dora" }) all.add(card(name));
		// Both calls search the full index range 0..size-1. "bea" lands between "Ann" and "Carl",
		// so the order ignores case. The second "Carl" goes next to the existing one, giving "Ann
		// bea Carl Carl Dora".
		util.bsort(0, all.size() - 1, card("bea"), 1, all);
		util.bsort(0, all.size() - 1, card("Carl"), 1, all);
		StringBuilder order = new StringBuilder();
		for (vCard v : all) order.append(v.getname()).append(' ');
		assertEquals("Ann bea Carl Carl Dora ", order.toString());
		// wrapword returns the break position. "green tomatoes" at width 8 breaks after "green "
		// at 6. At width 5, "green" fills the line and the break is 5. "tomatoes" has no space, so
		// at width 4 it is cut at 4.
		assertEquals(6, util.wrapword("green tomatoes", 8));
		assertEquals(5, util.wrapword("green tomatoes", 5));
		assertEquals(4, util.wrapword("tomatoes", 4));
	}

	@Test
	public void requestsAreEncodedForTheServerAndResolvedAgainstIt() {
		PapayaConfigBase.setup(RuntimeEnvironment.getApplication());
		String text = "{\"phone\":\"alice\",\"pass\":\"ä+/=\"}";
		String sealed = WebUtils.encrypt(text);
		// The sealed text uses only URL-safe Base64 characters, with no padding, and does not show
		// the plain name.
		assertTrue(sealed, sealed.matches("[A-Za-z0-9_-]+"));
		assertFalse(sealed.contains("alice"));
		assertEquals(text, WebUtils.decrypt(sealed));
		// Input that is not valid for decrypt gives null, not an exception.
		assertNull(WebUtils.decrypt("not base64!"));

		// A bare name gets the server base plus "/a/". A full URL is kept as it is. A leading
		// slash resolves from the host root. null gives null.
		assertEquals("http://127.0.0.1:8080/a/json_login", WebUtils.createURL("json_login").toString());
		assertEquals("http://cdn.example/x.png", WebUtils.createURL("http://cdn.example/x.png").toString());
		assertEquals("http://127.0.0.1:8080/x", WebUtils.createURL("/x").toString());
		assertNull(WebUtils.createURL(null));

		Map<String, Object> p = new LinkedHashMap<String, Object>();
		p.put("uid", 1001);
		p.put("skip", null);
		p.put("q", "a b&c");
		// Null values are dropped, the LinkedHashMap's order is kept, and a space and "&" become
		// %20 and %26. An existing query is continued with "&", and a trailing "?" is not doubled.
		assertEquals("home/json_offline_notification?uid=1001&q=a%20b%26c", WebUtils.compositeUrl("home/json_offline_notification", p));
		assertEquals("static_x?y=1&uid=1001&q=a%20b%26c", WebUtils.compositeUrl("static_x?y=1", p));
		assertEquals("static_x?uid=1001&q=a%20b%26c", WebUtils.compositeUrl("static_x?", p));

		// __m=android and __v=137 are added after any query the URI already has.
		assertEquals("http://h/a/static_home?__m=android&__v=137", WebUtils.rewriteURI(URI.create("http://h/a/static_home")).toString());
		assertEquals("http://h/a/p?x=1&__m=android&__v=137", WebUtils.rewriteURI(URI.create("http://h/a/p?x=1")).toString());
	}
}
