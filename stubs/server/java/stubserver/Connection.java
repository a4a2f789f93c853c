// Stand-in for the program's server: one client's socket. It reads frames (a 4-byte big-endian
// length and util.dumps of [cmd, args...]) and answers each command as the client's handlers in
// base.PapayaThread and base.Session read the replies.
package stubserver;

import com.jalvedex.chat.vCard;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

final class Connection implements Runnable {
	private final StubServer server;
	private final StubData data;
	private final Socket socket;
	private final DataOutputStream out;
	/** The number of this connection in rooms and private chats (the sid of commands 25, 27, 32, 37). */
	final int sid;
	volatile StubData.Account account;
	/** Logged in by the SDK's session (command 600) rather than the app's login. */
	private volatile boolean sdk;
	/** The 512-byte pieces (command 20) of the photo that command 7 ends. */
	private final ByteArrayOutputStream upload = new ByteArrayOutputStream();

	Connection(StubServer server, Socket socket, int sid) throws IOException {
		this.server = server;
		this.data = server.data;
		this.socket = socket;
		this.sid = sid;
		out = new DataOutputStream(socket.getOutputStream());
	}

	static Vector<Object> vector(Object... items) {
		return new Vector<Object>(Arrays.asList(items));
	}

	@SuppressWarnings("unchecked")
	public void run() {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			while (true) {
				byte[] frame = new byte[in.readInt()];
				in.readFully(frame);
				handle((List<Object>) util.loads(frame));
			}
		} catch (EOFException e) {
			// the client closed the connection
		} catch (Exception e) {
			if (!socket.isClosed()) StubServer.log("connection %d: %s", sid, e);
		} finally {
			close();
			server.remove(this);
		}
	}

	void close() {
		try {
			socket.close();
		} catch (IOException e) {
			StubServer.log("connection %d close: %s", sid, e);
		}
	}

	synchronized void send(Object... frame) {
		byte[] b = util.dumps(vector(frame));
		try {
			out.writeInt(b.length);
			out.write(b);
			out.flush();
		} catch (IOException e) {
			close();
		}
	}

	private static int intAt(List<Object> s, int i) {
		return LangUtils.sgetInt(s, i, 0);
	}

	private static String stringAt(List<Object> s, int i) {
		return LangUtils.stringValue(LangUtils.sget(s, i));
	}

	private void handle(List<Object> s) throws IOException {
		int cmd = intAt(s, 0);
		if (cmd == 9999) return; // keep-alive
		if (cmd == 0) {
			login(s);
			return;
		}
		if (cmd == 600) {
			sessionLogin(s);
			return;
		}
		if (cmd == 400) { // [400, url, null, session key]: a web request that the client sends over the socket
			String url = stringAt(s, 1);
			String name = pageName(url);
			if ("chatgroup/create".equals(name) && account != null) { // static_newchatgroup's form: a new group, the form again
				newGroup(account, WebPages.form(URI.create(url).getRawQuery()).get("name"));
				name = "static_newchatgroup";
			}
			byte[] page = data.page(name, account);
			if (page != null) {
				send(400, url, null, 200, page);
			} else {
				webRequest(url, stringAt(s, 3));
			}
			return;
		}
		if (cmd == 106) { // [106, package, version, page db version]: the pages a client may keep
			int version = data.pagesVersion();
			Vector<Object> pages = new Vector<Object>();
			for (String name : intAt(s, 3) == version ? new String[0] : data.pageNames()) {
				if (data.sameForAll(name)) {
					pages.addAll(Arrays.asList(name, 0, version, data.page(name, null)));
				}
			}
			send(106, version, pages);
			return;
		}
		StubData.Account me = account;
		if (me == null) {
			StubServer.log("connection %d: command %d before login", sid, cmd);
			return;
		}
		switch (cmd) {
		case 4: // [4, protocol, user, password]: an IM sign-in, which fails without an IM gateway
			send(5, -1, intAt(s, 1), stringAt(s, 2));
			break;
		case 6: // [6, -1, uid, text(, time)]; other values of 1 are IM accounts, which the stand-in has none of
			if (intAt(s, 1) == -1) server.chat(me, intAt(s, 2), stringAt(s, 3), LangUtils.sget(s, 4), null, 0);
			break;
		case 20:
			upload.write((byte[]) s.get(1), 0, ((byte[]) s.get(1)).length);
			break;
		case 7: // [7, -1 friend | -2 group, uid or gid, last piece of the photo, type]
			upload.write((byte[]) s.get(3), 0, ((byte[]) s.get(3)).length);
			photo(me, intAt(s, 1), intAt(s, 2), upload.toByteArray(), false);
			upload.reset();
			break;
		case 804: // [804, -1 friend | -2 group, uid or gid, photo, md5]
			photo(me, intAt(s, 1), intAt(s, 2), (byte[]) s.get(3), true);
			break;
		case 800: { // [800, uid, time]: the chat with uid before the time
			int other = intAt(s, 1);
			Object[] page = server.history(Math.min(me.uid, other) + ":" + Math.max(me.uid, other), LangUtils.sgetLong(s, 2, -1));
			Vector<Object> list = new Vector<Object>();
			for (Object[] m : (List<Object[]>) page[0]) list.add(vector((Integer) m[0] == other ? 1 : 0, m[1], m[2]));
			send(800, other, list, page[1], 0);
			break;
		}
		case 802: { // [802, gid, time]
			StubData.Group g = data.groups.get(intAt(s, 1));
			if (g == null || !StubData.contains(g.members, me.uid)) break;
			Object[] page = server.history("g" + g.id, LangUtils.sgetLong(s, 2, -1));
			Vector<Object> list = new Vector<Object>();
			for (Object[] m : (List<Object[]>) page[0]) {
				StubData.Account a = data.accounts.get(m[0]);
				list.add(vector(0, m[0], a == null ? "" : a.nickname, m[1], m[2]));
			}
			send(802, g.id, list, page[1]);
			break;
		}
		case 801: { // [801, uid]: block or unblock uid's chat
			int other = intAt(s, 1);
			if (data.accounts.containsKey(other)) send(801, other, server.toggleBlock(me.uid, other) ? 1 : 0);
			else send(801, other, -1);
			break;
		}
		case 21: {
			StubData.Room r = data.rooms.get(intAt(s, 1));
			if (r != null) server.join(this, r);
			break;
		}
		case 22:
			server.roomSay(this, intAt(s, 1), stringAt(s, 2));
			break;
		case 23:
			server.leave(this, intAt(s, 1));
			break;
		case 48: { // [48, rid, uid]: the room's admin sends uid out
			StubData.Room r = data.rooms.get(intAt(s, 1));
			StubData.Account a = data.accounts.get(intAt(s, 2));
			if (r != null && a != null && StubData.contains(r.admins, me.uid)) server.kick(r, a);
			break;
		}
		case 24: { // my state: 29 online, 28 busy, 72 away
			int state = intAt(s, 1);
			if (state == 28 || state == 29 || state == 72) server.tellFriendsOf(me.uid, state, me.uid);
			break;
		}
		case 32: { // private chat in a room: [32, sid of the other, text, ...]
			Connection to = server.bySid(intAt(s, 1));
			if (to != null) to.send(37, sid, me.uid, me.nickname, vector(-1, stringAt(s, 2)));
			break;
		}
		case 50: {
			StubData.Account a = data.accounts.get(intAt(s, 1));
			if (a != null) send(57, a.uid, a.nickname);
			break;
		}
		case 70: { // [70, uids...]: which of them are online
			Vector<Object> on = server.onlineOf(s.subList(1, s.size()));
			if (!on.isEmpty()) {
				on.add(0, 13);
				send(on.toArray());
			}
			break;
		}
		case 80: {
			int rid = intAt(s, 1);
			send(91, rid, server.roomCount(rid));
			break;
		}
		case 81: { // rules of the rooms that the client has not entered yet
			Vector<Object> rules = vector(92);
			for (int i = 1; i < s.size(); i++) {
				StubData.Room r = data.rooms.get(intAt(s, i));
				if (r != null) {
					rules.add(r.id);
					rules.add(r.rule);
				}
			}
			send(rules.toArray());
			break;
		}
		case 82: { // the client is ready: the room list
			Vector<Object> rooms = new Vector<Object>();
			for (StubData.Room r : data.rooms.values()) {
				rooms.add(vector(r.id, r.name, server.roomCount(r.id), r.capacity, r.attribute,
						StubData.contains(r.admins, me.uid) ? 1 : 0, r.rule));
			}
			send(90, rooms);
			break;
		}
		case 300:
			sendGroups(me);
			break;
		case 305: {
			StubData.Group g = data.groups.get(intAt(s, 1));
			if (g == null || !StubData.contains(g.members, me.uid)) break;
			Vector<Object> members = vector(305, g.id);
			for (int m : g.members) {
				StubData.Account a = data.accounts.get(m);
				if (a != null) {
					members.add(vector(a.uid, a.nickname, server.online(m).isEmpty() ? 0 : 1, g.admin == m ? 1 : 0));
				}
			}
			send(members.toArray());
			break;
		}
		case 308: { // [308, gid, text(, time)]
			StubData.Group g = data.groups.get(intAt(s, 1));
			if (g == null || !StubData.contains(g.members, me.uid)) break;
			Vector<Object> message = vector(me.uid, me.nickname, stringAt(s, 2));
			if (s.size() > 3) {
				message.add(0);
				message.add(s.get(3));
			}
			server.groupSay(me, g, message);
			break;
		}
		case 315:
			server.block(intAt(s, 1), me.uid, intAt(s, 2) == 1);
			break;
		case 303: // [303, gid]: leave the group
		case 306: { // [306, gid]: disband it (its admin only)
			StubData.Group g = data.groups.get(intAt(s, 1));
			if (g == null || !StubData.contains(g.members, me.uid)) break;
			if (cmd == 306 && g.admin != me.uid) {
				send(306, g.id, 1, "Only the admin can disband the group.");
			} else {
				if (cmd == 306) data.groups.remove(g.id);
				else g.members = StubData.without(g.members, me.uid);
				send(cmd, g.id, 0);
			}
			break;
		}
		case 310: // [310, gid, uids...]: invite friends to the group (its admin)
		case 311: { // [311, gid, uids...]: remove members
			StubData.Group g = data.groups.get(intAt(s, 1));
			if (g == null || g.admin != me.uid) break;
			int n = 0;
			for (int i = 2; i < s.size(); i++) {
				int uid = intAt(s, i);
				if (cmd == 310 && !StubData.contains(g.members, uid) && StubData.contains(me.friends, uid)) {
					g.members = StubData.with(g.members, uid);
					n++;
				} else if (cmd == 311 && uid != me.uid && StubData.contains(g.members, uid)) {
					g.members = StubData.without(g.members, uid);
					n++;
				}
			}
			send(cmd, g.id, 0, (cmd == 310 ? "Invited " : "Removed ") + n + " member(s).");
			break;
		}
		case 406: { // [406, game id, language, version kept]: the game's files of a newer version
			Vector<Object> files = new Vector<Object>();
			int version = -1;
			for (StubData.GameFile f : data.gameFiles) {
				if (f.game == intAt(s, 1) && f.lang.equals(stringAt(s, 2)) && f.version > intAt(s, 3)) {
					files.add(f.path);
					files.add(0); // a game resource, not a web page
					files.add(LangUtils.getBytes(f.text).length);
					version = Math.max(version, f.version);
				}
			}
			send(406, intAt(s, 1), stringAt(s, 2), Math.max(version, intAt(s, 3)), files);
			break;
		}
		case 74: // [74, game id]: how to play it, which the client learns by playing it alone
			if (data.games.containsKey(intAt(s, 1))) send(74, intAt(s, 1));
			break;
		case 56: { // [56, 0, game id(, md5 of the script the client keeps)]: a single player game
			StubData.Game game = data.games.get(intAt(s, 2));
			if (intAt(s, 1) != 0 || game == null) break;
			byte[] script = LangUtils.getBytes(game.script);
			boolean kept = sdk && IOUtils.md5(script).equals(LangUtils.sget(s, 3));
			send(sdk ? 121 : 21, 0, 100000 + sid, me.uid, new String[] { me.nickname }, new String[] { String.valueOf(me.uid) },
					kept ? null : script, game.id, 0, game.attribute, 0);
			break;
		}
		case 17: { // [17, the phone's new contacts (vCard.ui each)...]: [1, new contact id, account or 0, ...] in their order
			Vector<Object> ids = vector(1);
			for (int i = 1; i < s.size(); i++) {
				Map<?, ?> ui = (Map<?, ?>) s.get(i);
				StubData.Account a = null;
				// its phone numbers and e-mails (keys 4 to 18) against the accounts' phones and user names
				for (int k = 4; k <= 18 && a == null; k++) a = data.find(LangUtils.stringValue(ui.get(k)));
				ids.add(server.newContactId());
				ids.add(a == null ? 0 : a.uid);
			}
			send(ids.toArray());
			break;
		}
		case 19: // [19, contact ids...]: contacts deleted; a friend's contact id is his uid
			for (int i = 1; i < s.size(); i++) me.friends = StubData.without(me.friends, intAt(s, i));
			send(19, "Deleted " + (s.size() - 1) + " contact(s).");
			break;
		case 71: // [71, id, type, version]: the stand-in keeps no images, so each has version 0 (none)
			send(17, intAt(s, 1), intAt(s, 2), 0);
			break;
		case 77: // the device report
			break;
		default:
			StubServer.log("connection %d: command %d is not answered", sid, cmd);
		}
	}

	/**
	 * A photo to a friend (-1) or a group (-2): the sender gets it back as sent (command 11), the
	 * others as a message; the app (command 7) sends a picture link, the SDK (804) the bytes.
	 */
	private void photo(StubData.Account me, int target, int id, byte[] photo, boolean bytes) {
		int picId = server.savePhoto(photo);
		String link = "[Picture http://" + StubServer.HOST + ":" + StubServer.WEB_PORT + "/a/chatgroup/getchatphoto?pid=" + picId + " ]";
		String time = String.valueOf(System.currentTimeMillis());
		if (target == -1) {
			if (bytes) server.chat(me, id, "", time, photo, picId);
			else server.chat(me, id, link, time, null, 0);
		} else if (target == -2) {
			StubData.Group g = data.groups.get(id);
			if (g == null || !StubData.contains(g.members, me.uid)) return;
			server.groupSay(me, g, bytes ? vector(me.uid, me.nickname, "", 0, time, photo, picId) : vector(me.uid, me.nickname, link));
		} else {
			return;
		}
		if (bytes) send(11, target, id, photo, picId);
		else send(11, target, id, link, photo.length);
	}

	/** [300, groups of me...] */
	private void sendGroups(StubData.Account me) {
		Vector<Object> groups = vector(300);
		for (StubData.Group g : data.groups.values()) {
			if (StubData.contains(g.members, me.uid)) groups.add(group(g, me));
		}
		send(groups.toArray());
	}

	/** [gid, admin, attribute, name, members online, members, description, blocked], as me sees the group (300, 313). */
	private Vector<Object> group(StubData.Group g, StubData.Account me) {
		int active = 0;
		for (int m : g.members) {
			if (!server.online(m).isEmpty()) active++;
		}
		return vector(g.id, g.admin == me.uid ? 1 : 0, g.attribute, g.name, active, g.members.length,
				g.desc, server.isBlocked(g.id, me.uid) ? 1 : 0);
	}

	/** A new group of the name, with me its admin and only member: [313, the group]. */
	private void newGroup(StubData.Account me, String name) {
		if (LangUtils.isEmpty(name)) return;
		StubData.Group g = new StubData.Group();
		g.id = server.newGroupId();
		g.name = name;
		g.desc = "";
		g.admin = me.uid;
		g.members = new int[] { me.uid };
		data.groups.put(g.id, g);
		send(313, group(g, me));
	}

	/** Makes the request on the web side, with the client's session key, and sends its answer as command 400. */
	private void webRequest(String url, String sessionKey) {
		int code = 404;
		byte[] body = null;
		try {
			URI uri = new URI(url);
			HttpURLConnection c = (HttpURLConnection) new URL("http", StubServer.HOST, StubServer.WEB_PORT,
					uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())).openConnection();
			if (sessionKey != null) c.setRequestProperty("social-sid", sessionKey);
			code = c.getResponseCode();
			if (code == 200) body = IOUtils.dataFromStream(c.getInputStream());
		} catch (Exception e) {
			StubServer.log("connection %d: command 400 %s: %s", sid, url, e);
		}
		send(400, url, null, code, body);
	}

	/** The page of a url http://host/a/static_name?query, or null. */
	static String pageName(String url) {
		try {
			String path = new URI(url).getPath();
			int a = path == null ? -1 : path.indexOf("/a/");
			return a < 0 ? null : path.substring(a + 3);
		} catch (Exception e) {
			return null;
		}
	}

	/** [0, model, version, phone or user name, md5 hex of the password, contact revision, ...] */
	private void login(List<Object> s) {
		String who = stringAt(s, 3);
		Object pass = LangUtils.sget(s, 4);
		StubData.Account a = data.find(who);
		if (a == null || !(pass instanceof byte[])
				|| !a.passwordMd5().equals(LangUtils.utf8String((byte[]) pass, null))) {
			StubServer.log("connection %d: login of %s refused", sid, who);
			send(0, 0); // code 0: wrong user name or password
			return;
		}
		account = a;
		send(0, server.newKey(), null, a.nickname, null, null, null, 0, null, a.uid);
		Vector<Object> updates = new Vector<Object>();
		int revision = revision(a);
		if (intAt(s, 5) != revision) {
			for (int f : a.friends) {
				StubData.Account fa = data.accounts.get(f);
				if (fa == null) continue;
				Hashtable<Integer, Object> ui = new Hashtable<Integer, Object>();
				ui.put(1, fa.nickname);
				ui.put(vCard.CONTACT_TYPE, vCard.CONTACT_TYPE_NOPHONE); // no phone contact, which an import would drop
				updates.add(f); // the contact id
				updates.add(f); // the user id
				updates.add(ui);
			}
		}
		send(2, revision, new int[0], updates);
		server.tellFriendsOf(a.uid, 13, a.uid);
		StubServer.log("connection %d: %s logged in", sid, a.name);
	}

	/** The revision of a's friend list, which changes with the friends and their nicknames. */
	private int revision(StubData.Account a) {
		int h = 1;
		for (int f : a.friends) {
			StubData.Account fa = data.accounts.get(f);
			h = 31 * h + f;
			h = 31 * h + (fa == null ? 0 : fa.nickname.hashCode());
		}
		return (h & 0x7fffffff) | 1;
	}

	/** [600, model, 150, device, api key, w, package, h, lang, uid, session key of json_login] */
	private void sessionLogin(List<Object> s) {
		int uid = intAt(s, 9);
		StubData.Account a = data.accounts.get(uid);
		if (a == null || !server.checkSessionKey(uid, stringAt(s, 10))) {
			StubServer.log("connection %d: session of uid %d refused", sid, uid);
			return;
		}
		account = a;
		sdk = true;
		send(600, server.newKey());
		sendGroups(a); // the SDK does not ask for its groups
		Vector<Object> friends = new Vector<Object>();
		for (int f : a.friends) friends.add(f);
		Vector<Object> on = server.onlineOf(friends);
		if (!on.isEmpty()) {
			on.add(0, 13);
			send(on.toArray());
		}
		server.tellFriendsOf(a.uid, 13, a.uid);
	}
}
