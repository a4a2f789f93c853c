// Stand-in for the program's server: the SDK's registration calls under /a/. A device that logs in
// with no saved login but with the name of its Google account (json_login's "nick") gets a casual
// account named after it; json_a checks that a user name is free, json_b gives the casual account
// of the session a user name and password, json_c moves the session to an existing account.
package stubserver;

import com.jalvedex.utils.WebUtils;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

final class Registration {
	private final StubServer server;
	private final StubData data;
	private int nextCasual = 9001;

	Registration(StubServer server) {
		this.server = server;
		this.data = server.data;
	}

	/** A new casual account for the Google account name nick (the part before '@' is its nickname). */
	synchronized StubData.Account casual(String nick) {
		StubData.Account a = new StubData.Account();
		a.uid = nextCasual++;
		a.phone = a.name = "";
		a.nickname = nick.contains("@") ? nick.substring(0, nick.indexOf('@')) : nick;
		a.password = server.newKey();
		a.friends = new int[0];
		a.news = "";
		a.casual = true;
		data.accounts.put(a.uid, a);
		return a;
	}

	synchronized byte[] handle(HttpExchange ex, String path, Map<String, String> q) throws Exception {
		String name = q.get("_u") == null ? "" : WebUtils.decrypt(q.get("_u")).trim();
		String password = q.get("_p") == null ? "" : WebUtils.decrypt(q.get("_p"));
		StubData.Account owner = data.find(name);
		if (path.equals("json_a")) {
			return owner == null && !name.isEmpty() ? reply(1, null, null) : reply(0, "That name is taken.", null);
		}
		StubData.Account me = server.accountOfSession(ex.getRequestHeaders().getFirst("social-sid"));
		if (me == null) {
			return reply(-1, "Not logged in.", null);
		} else if (path.equals("json_b")) {
			if (!me.casual) return reply(-1, "This account is registered already.", null);
			if (owner != null || name.isEmpty() || password.isEmpty()) return reply(-1, "That name is taken.", null);
			me.name = name;
			me.password = password;
			me.casual = false;
			StubServer.log("web json_b: %d is %s", me.uid, name);
			return reply(1, null, new JSONArray().put(-3).put(StubServer.credential(me)).put(0));
		} else if (path.equals("json_c")) {
			if (owner == null || !owner.password.equals(password)) return reply(-1, "Wrong name or password.", null);
			// the client keeps the account's credential and logs in with it (payload 10001)
			return reply(1, null, new JSONArray().put(10001).put(StubServer.credential(owner)).put(0));
		}
		return null;
	}

	/** {ret, msg}, with a payload for the client's session as a composite reply. */
	private static byte[] reply(int ret, String msg, JSONArray payload) throws Exception {
		JSONObject r = new JSONObject().put("ret", ret);
		if (msg != null) r.put("msg", msg);
		return payload == null ? WebPages.bytes(r.toString()) : SocialCalls.composite(r, payload);
	}
}
