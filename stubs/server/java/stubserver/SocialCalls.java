// Stand-in for the program's server: the social SDK's web calls under /a/ (scores, queries,
// challenges, awards, achievements and their icons, news feed) and the reports that the app sends
// (install referrer, login events, analytics hits, push registrations). The caller is the account
// whose json_login session key comes in the "social-sid" header. Awards raise the account's
// papayas, which Payments keeps; Registration answers the registration calls.
package stubserver;

import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.WebUtils;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stubserver.WebPages.bytes;
import static stubserver.WebPages.parseInt;

public final class SocialCalls {
	/** Seconds that the time "secret" of an award may differ from the server's clock. */
	private static final int SECRET_WINDOW = 600;

	private final StubServer server;
	private final StubData data;
	/** Scores by "uid|board" (board "" is the app's default one). */
	private final Map<String, Integer> scores = new HashMap<String, Integer>();
	/** "uid|aid" of the unlocked achievements. */
	private final Set<String> unlocked = new HashSet<String>();
	/** Challenges by id: {id, cid, sender, receiver, status}, message, payload, payload type. */
	private final List<Object[]> challenges = new ArrayList<Object[]>();
	/** What the reports and posts brought, by path. */
	private final Map<String, List<Map<String, String>>> heard = new HashMap<String, List<Map<String, String>>>();

	SocialCalls(StubServer server) {
		this.server = server;
		this.data = server.data;
	}

	/** The requests of a path that the server took (their query or form fields), oldest first. */
	public synchronized List<Map<String, String>> heard(String path) {
		List<Map<String, String>> l = heard.get(path);
		return l == null ? new ArrayList<Map<String, String>>() : new ArrayList<Map<String, String>>(l);
	}

	private synchronized void hear(String path, Map<String, String> fields) {
		if (!heard.containsKey(path)) heard.put(path, new ArrayList<Map<String, String>>());
		heard.get(path).add(fields);
	}

	/** The answer to a call of this part, or null when the path is none of them. */
	synchronized byte[] handle(HttpExchange ex, String path, Map<String, String> q) throws Exception {
		if (path.equals("referrer_report")) {
			hear(path, q);
			return bytes(LangUtils.isEmpty(q.get("package")) ? "0" : "1");
		} else if (path.equals("log/json_addLogin") || path.equals("gcm/json_register")) {
			Map<String, String> f = WebPages.form(new String(IOUtils.dataFromStream(ex.getRequestBody()), StandardCharsets.UTF_8));
			hear(path, f);
			boolean ok = path.startsWith("log") ? f.containsKey("userid") : data.accounts.containsKey(parseInt(f.get("uid")));
			return bytes(new JSONObject().put("status", ok ? 1 : 0).toString());
		} else if (path.equals("__utm.gif")) {
			hear(path, q);
			return new byte[0];
		} else if (path.equals("achievementicon")) { // the same for everyone
			StubData.Achievement a = data.achievements.get(parseInt(q.get("id")));
			return a == null ? null : WebPages.square(a.id * 0x3f61a7 & 0xffffff);
		}
		StubData.Account me = server.accountOfSession(ex.getRequestHeaders().getFirst("social-sid"));
		if (me == null) {
			return path.equals("query") || path.startsWith("json_") || path.equals("award_papayas")
					? bytes(new JSONObject().put("status", 0).put("error", "not logged in").toString()) : null;
		}
		if (path.equals("json_updatescore")) {
			return score(me, q);
		} else if (path.equals("query")) {
			return query(me, new JSONObject(q.get("payload")));
		} else if (path.equals("award_papayas")) {
			return award(me, new JSONObject(WebUtils.decrypt(q.get("award"))));
		} else if (path.equals("json_postnewsfeed")) {
			hear(path, q);
			return bytes(new JSONObject().put("status", LangUtils.isEmpty(q.get("message")) ? 0 : 1).toString());
		} else if (path.equals("json_achievementlist")) {
			for (String aid : LangUtils.nullAsEmpty(q.get("unlock")).split(",")) {
				if (data.achievements.containsKey(parseInt(aid))) unlocked.add(me.uid + "|" + aid);
			}
			JSONArray items = new JSONArray();
			for (StubData.Achievement a : data.achievements.values()) items.put(achievement(me, a));
			return bytes(new JSONObject().put("items", items).toString());
		} else if (path.equals("json_loadachievement")) {
			StubData.Achievement a = data.achievements.get(parseInt(q.get("aid")));
			return a == null ? null : bytes(achievement(me, a).toString());
		} else if (path.equals("json_unlock")) {
			StubData.Achievement a = data.achievements.get(parseInt(q.get("aid")));
			boolean first = a != null && unlocked.add(me.uid + "|" + a.id);
			return bytes(new JSONObject().put("ret", first ? 1 : 0).toString());
		}
		return null;
	}

	private JSONObject achievement(StubData.Account me, StubData.Achievement a) throws Exception {
		return new JSONObject().put("aid", a.id).put("title", a.title).put("desc", a.desc).put("secret", a.secret)
				.put("unlock", unlocked.contains(me.uid + "|" + a.id) ? 1 : 0);
	}

	/** update=1 sets the score, else adds to it; the new score goes back as payload 4. */
	private byte[] score(StubData.Account me, Map<String, String> q) throws Exception {
		String board = LangUtils.nullAsEmpty(q.get("name"));
		int value = parseInt(q.get("value"));
		String sig = IOUtils.md5("papaya social 1.7_" + board + "_" + value);
		if (!sig.equals(q.get("sig"))) {
			return bytes(new JSONObject().put("status", 0).put("error", "bad signature").toString());
		}
		String key = me.uid + "|" + board;
		int score = "1".equals(q.get("update")) || !scores.containsKey(key) ? value : scores.get(key) + value;
		scores.put(key, score);
		return composite(new JSONObject().put("status", 1), new JSONArray().put(4).put(new JSONArray().put(board).put(score)));
	}

	private byte[] query(StubData.Account me, JSONObject p) throws Exception {
		String api = p.optString("api");
		JSONObject r = new JSONObject().put("status", 1);
		if (api.equals("update_nickname") && LangUtils.isNotEmpty(p.optString("nickname"))) {
			me.nickname = p.getString("nickname");
			return composite(r, new JSONArray().put(3).put(me.nickname));
		} else if (api.equals("send_friend_request") && data.accounts.containsKey(p.optInt("uid"))) {
			return bytes(r.toString());
		} else if (api.equals("w_send_challenge") && data.accounts.containsKey(p.optInt("rid"))) {
			int id = challenges.size() + 1;
			challenges.add(new Object[] { new int[] { id, p.optInt("cid"), me.uid, p.optInt("rid"), 0 },
					p.optString("msg"), p.optString("payload"), p.optInt("type") });
			return bytes(r.put("id", id).toString());
		} else if (api.equals("w_challenge_accept") || api.equals("w_update_challenge_status")) {
			Object[] c = p.optInt("rid") > 0 && p.optInt("rid") <= challenges.size() ? challenges.get(p.optInt("rid") - 1) : null;
			int[] ids = c == null ? null : (int[]) c[0];
			if (ids != null && api.equals("w_challenge_accept") && ids[3] == me.uid && ids[4] == 0) {
				ids[4] = 1;
				return bytes(r.put("id", ids[0]).put("cid", ids[1]).put("sender_id", ids[2]).put("receiver_id", ids[3])
						.put("message", c[1]).put("payload", c[2]).put("payload_type", c[3]).toString());
			} else if (ids != null && api.equals("w_update_challenge_status") && (ids[2] == me.uid || ids[3] == me.uid)) {
				ids[4] = p.optInt("status");
				return bytes(r.toString());
			}
		}
		return bytes(new JSONObject().put("status", 0).put("error", "refused: " + api).toString());
	}

	/** {number, secret = the client's time}: a fresh award of a positive number raises the balance. */
	private byte[] award(StubData.Account me, JSONObject a) throws Exception {
		JSONObject r = new JSONObject();
		long skew = Math.abs(System.currentTimeMillis() / 1000 - a.optLong("secret"));
		if (a.optInt("number") <= 0 || skew > SECRET_WINDOW) {
			r.put("status", 0).put("error", "invalid award");
		} else {
			r.put("status", 1).put("papayas", server.payments.credit(me.uid, a.getInt("number")));
		}
		return bytes(WebUtils.encrypt(r.toString()));
	}

	static byte[] composite(JSONObject original, JSONArray payload) throws Exception {
		return bytes(new JSONObject().put("__COMPOSITE__", 0).put("__PAYLOAD__", new JSONArray().put(payload))
				.put("__ORIGINAL__", original).toString());
	}
}
