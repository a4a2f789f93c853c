// Stand-in for the program's server: the web side under /a/ on port 8080. It serves the page files
// (static_* and misc/page), the chat photos, the games' files, the SDK's json_login,
// misc/json_update and misc/json_checkin, the widget's daily news and the offline chat
// notifications; Payments and Offers answer the SDK's payment calls and the offer wall's API,
// Registration the registration calls, SocialCalls the SDK's other calls.
package stubserver;

import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.WebUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class WebPages implements HttpHandler {
	private static final String HTML = "text/html; charset=UTF-8";
	private static final String JSON = "application/json; charset=UTF-8";
	private static final String TEXT = "text/plain; charset=UTF-8";
	/** Seconds that a session of json_login lasts. */
	private static final int SESSION_LIFETIME = 24 * 3600;

	private final StubServer server;
	private final StubData data;
	private final Payments payments;
	private final Offers offers;

	WebPages(StubServer server) throws IOException {
		this.server = server;
		this.data = server.data;
		payments = server.payments;
		offers = new Offers(data.dir, payments);
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring("/a/".length());
		String type = JSON;
		byte[] body;
		try {
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			if (path.startsWith("static_")) {
				type = HTML;
				body = data.page(path, null);
			} else if (path.equals("misc/page") || path.equals("misc/include")) {
				type = HTML;
				body = data.page(q.get("name"), null);
			} else if (path.equals("misc/json_update")) {
				body = update(q.get("db_version"));
			} else if (path.equals("misc/check_package")) {
				body = packageTypes(form(new String(IOUtils.dataFromStream(ex.getRequestBody()), StandardCharsets.UTF_8)).get("packages"));
			} else if (path.equals("misc/json_checkin")) {
				body = checkin(form(new String(IOUtils.dataFromStream(ex.getRequestBody()), StandardCharsets.UTF_8)));
			} else if (path.equals("avataritem")) {
				type = "image/png";
				// an avatar item's own colour, lighter for its icon
				body = square(parseInt(q.get("id")) * 0x5a3d71 & 0xffffff | ("icon".equals(q.get("part")) ? 0x808080 : 0));
			} else if (path.equals("json_a") || path.equals("json_b") || path.equals("json_c")) {
				body = server.registration.handle(ex, path, q);
			} else if (path.equals("json_login")) {
				body = login(multipart(ex));
			} else if (path.equals("chatgroup/getchatphoto")) {
				type = "image/jpeg";
				body = server.photo(parseInt(q.get("pid")));
			} else if (path.equals("getgameresource")) {
				type = "application/octet-stream";
				body = null;
				for (StubData.GameFile f : data.gameFiles) {
					if (f.path.equals(q.get("path"))) body = bytes(f.text);
				}
			} else if (path.equals("widgetdailynews")) {
				type = TEXT;
				StubData.Account a = data.accounts.get(parseInt(q.get("uid")));
				body = bytes(a == null ? "" : a.news);
			} else if (path.equals("home/json_offline_notification")) {
				JSONArray messages = new JSONArray();
				for (String[] m : server.takeOffline(parseInt(q.get("uid")))) {
					messages.put(new JSONArray().put(0).put(m[0]).put(m[1]));
				}
				body = bytes(messages.toString());
			} else if (path.startsWith("offer/")) {
				Map<String, String> p = new HashMap<String, String>(q);
				if ("POST".equals(ex.getRequestMethod())) p.putAll(multipart(ex));
				body = offers.handle(path.substring("offer/".length()), p, ex.getRequestHeaders().getFirst("Host"));
			} else {
				body = payments.handle(path, q, server.accountOfSession(ex.getRequestHeaders().getFirst("social-sid")));
				if (body == null) {
					body = server.social.handle(ex, path, q);
				}
			}
		} catch (Exception e) {
			StubServer.log("web %s: %s", path, e);
			reply(ex, 500, TEXT, bytes(String.valueOf(e)));
			return;
		}
		if (body == null) StubServer.log("web %s: not found", path);
		reply(ex, body == null ? 404 : 200, type, body == null ? bytes("not found") : body);
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	static int parseInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** name=value pairs of a query or a url-encoded form. */
	static Map<String, String> form(String text) throws IOException {
		Map<String, String> m = new HashMap<String, String>();
		if (text == null) return m;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return m;
	}

	/** The text fields of a multipart/form-data body (web.MultiPartFormOutputStream writes them). */
	private static Map<String, String> multipart(HttpExchange ex) throws IOException {
		Map<String, String> m = new HashMap<String, String>();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		int b = type == null ? -1 : type.indexOf("boundary=");
		if (b < 0) return m;
		// ISO-8859-1 keeps each byte as one char, so the parts can be cut as text
		String body = new String(IOUtils.dataFromStream(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
		for (String part : body.split("--" + Pattern.quote(type.substring(b + 9)))) {
			int head = part.indexOf("\r\n\r\n");
			int name = part.indexOf("name=\"");
			if (head < 0 || name < 0 || name > head) continue;
			String value = part.substring(head + 4, Math.max(head + 4, part.length() - 2));
			m.put(part.substring(name + 6, part.indexOf('"', name + 6)),
					new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
		return m;
	}

	/**
	 * json_login: the saved credential (with __sig = md5 of it and the api key) or the old login
	 * record (__oldcredential, encrypted {phone, pass}) names the account; without either a device
	 * that names its Google account (nick) gets a casual account, any other shows its welcome page
	 * (payload -2).
	 */
	private byte[] login(Map<String, String> p) throws Exception {
		StubData.Account a = null;
		String credential = p.get("__credential");
		if (credential != null && IOUtils.md5(credential + p.get("api_key")).equals(p.get("__sig"))) {
			a = server.accountOf(credential);
		}
		String old = p.get("__oldcredential");
		String plain = old == null || p.get("islogout") != null ? null : WebUtils.decrypt(old);
		if (a == null && plain != null) {
			JSONObject o = new JSONObject(plain);
			a = data.find(o.optString("phone"));
			if (a != null && !a.passwordMd5().equals(o.optString("pass"))) a = null;
		}
		if (a == null && credential == null && plain == null && p.get("nick") != null) {
			a = server.registration.casual(WebUtils.decrypt(p.get("nick")));
		}
		JSONArray payload = new JSONArray();
		if (a == null) {
			payload.put(new JSONArray().put(-2));
		} else {
			StubData.App app = data.apps.get(p.get("app_id"));
			payload.put(new JSONArray().put(0).put(a.uid).put(server.newSessionKey(a.uid)).put(SESSION_LIFETIME)
					.put(a.nickname).put("").put(app == null ? 0 : app.id).put(0).put(app == null ? "" : app.board)
					.put(server.newKey()).put("").put(a.casual ? 1 : 0).put(0));
			JSONArray friends = new JSONArray();
			for (int f : a.friends) {
				StubData.Account fa = data.accounts.get(f);
				if (fa != null) friends.put(fa.uid).put(fa.nickname);
			}
			payload.put(new JSONArray().put(1).put(friends).put(new JSONArray()));
			// the credential comes last: the client's login (payload 0) logs the old account out first
			payload.put(new JSONArray().put(-3).put(StubServer.credential(a)).put(a.casual ? 1 : 0));
			StubServer.log("web json_login: %s", a.name);
		}
		return bytes(new JSONObject().put("__COMPOSITE__", 0).put("__PAYLOAD__", payload).toString());
	}

	/** misc/json_update: the pages version and, when the client's differs, the names to fetch anew. */
	private byte[] update(String clientVersion) throws Exception {
		int version = data.pagesVersion();
		JSONArray updates = new JSONArray();
		if (parseInt(clientVersion) != version) {
			for (String name : data.pageNames()) updates.put(name).put(0);
		}
		return bytes(new JSONObject().put("version", version).put("updates", updates).toString());
	}

	/**
	 * A PNG square of one colour: the pictures of the avatar items (pages/json_avataritems names
	 * them) and the achievements' icons.
	 */
	static byte[] square(int rgb) throws IOException {
		BufferedImage pic = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		Graphics g = pic.getGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, 16, 16);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(pic, "png", png);
		return png.toByteArray();
	}

	/**
	 * misc/check_package: the type of each package named, as db.PPYCheckinDB.Types reads it: the
	 * apps of the data file are the maker's games (4, first party), others are unknown here (3).
	 */
	private byte[] packageTypes(String packages) throws Exception {
		JSONObject types = new JSONObject();
		JSONArray names = new JSONArray(packages == null ? "[]" : packages);
		for (int i = 0; i < names.length(); i++) {
			types.put(names.getString(i), data.apps.containsKey(names.getString(i)) ? 4 : 3);
		}
		return bytes(types.toString());
	}

	/** misc/json_checkin: res -1 asks the client to log in; else the points of this check-in. */
	private byte[] checkin(Map<String, String> p) throws Exception {
		StubData.Account a = server.accountOf(p.get("credential"));
		JSONObject r = new JSONObject();
		if (a == null) {
			r.put("res", -1);
		} else {
			int[] points = server.checkin(a.uid, p.get("package"));
			r.put("res", 1).put("score", points[0])
					.put("title", points[0] > 0 ? "Checked in, " + a.nickname : "Already checked in today")
					.put("html", "<p>+" + points[0] + " points, " + points[1] + " in all.</p>");
		}
		return bytes(r.toString());
	}
}
