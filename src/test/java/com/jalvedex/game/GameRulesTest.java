package com.jalvedex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalvedex.utils.LangUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules that the game engine's Java side applies to its scripts' values and resources. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {
	@Test
	public void scriptValuesAndJson() throws Exception {
		// JSON to script values: numbers become ints, booleans 1 or 0, strings UTF-8 bytes
		Map<?, ?> value = (Map<?, ?>) GameHttpRequestManager.jsonString2java(
				"{\"score\": 2.9, \"won\": true, \"name\": \"Ann\", \"items\": [1, null]}");
		Map<String, Object> byName = new HashMap<String, Object>();
		// Keys come back as UTF-8 bytes, so they are decoded before lookup by name.
		for (Map.Entry<?, ?> e : value.entrySet()) byName.put(LangUtils.utf8_decode(e.getKey()), e.getValue());
		// 2.9 becomes 2: truncated, not rounded.
		assertEquals(2, byName.get("score"));
		assertEquals(1, byName.get("won"));
		assertEquals("Ann", LangUtils.utf8_decode(byName.get("name")));
		// A JSON null stays a null element of the list.
		assertEquals("[1, null]", ((List<?>) byName.get("items")).toString());
		// a bare value, and text that is no JSON
		assertEquals(42, GameHttpRequestManager.jsonString2java(" 42 "));
		// Text that is not JSON gives null, not an exception.
		assertNull(GameHttpRequestManager.jsonString2java("{oops"));

		// and back: the script's bytes are text again
		JSONObject back = new JSONObject(GameHttpRequestManager.jsonDumps(value));
		assertEquals("Ann", back.getString("name"));
		assertEquals(2, back.getInt("score"));
		assertEquals(JSONObject.NULL, back.getJSONArray("items").get(1));

		// a form of the script's map, and its decoding
		Map<Object, Object> form = new HashMap<Object, Object>();
		form.put(LangUtils.utf8_encode("a b"), LangUtils.utf8_encode("1&2"));
		// A space becomes %20 (not +) and & becomes %26, so the value cannot split the form.
		assertEquals("a%20b=1%262", GameHttpRequestManager.uri_encode(form));
		assertEquals("1&2 x", GameHttpRequestManager.uri_decode(LangUtils.utf8_encode("1%262%20x")));
	}

	@Test
	public void resourceNames() {
		// a game's resources live under game-resources/, relative parts dropped
		assertEquals("game-resources/img/tomato.png", GameCache.normalizeAssetName("../img/./tomato.png"));
		assertEquals("game-resources/intro.txt", GameCache.normalizeAssetName("intro.txt"));
	}
}
