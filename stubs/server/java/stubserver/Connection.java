// Stand-in for the program's server: one client's socket. It reads frames (a 4-byte big-endian
// length and util.dumps of [cmd, args...]) and answers each command as the client's handlers in
// base.PapayaThread and base.Session read the replies.
package stubserver;

import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.util;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

final class Connection implements Runnable {
	private final StubServer server;
	private final StubData data;
	private final Socket socket;
	private final DataOutputStream out;
	/** The number of this connection in rooms and private chats (the sid of commands 25, 27, 32, 37). */
	final int sid;
	volatile StubData.Account account;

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

	private void handle(List<Object> s) {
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
		if (cmd == 400) {
			String url = stringAt(s, 1);
			byte[] page = data.page(pageName(url), account);
			send(400, url, null, page == null ? 404 : 200, page);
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
		case 6: // [6, -1, uid, text(, time)]; other values of 1 are IM accounts, which the stand-in has none of
			if (intAt(s, 1) == -1) server.chat(me, intAt(s, 2), stringAt(s, 3), LangUtils.sget(s, 4));
			break;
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
		case 300: {
			Vector<Object> groups = vector(300);
			for (StubData.Group g : data.groups.values()) {
				if (!StubData.contains(g.members, me.uid)) continue;
				int active = 0;
				for (int m : g.members) {
					if (!server.online(m).isEmpty()) active++;
				}
				groups.add(vector(g.id, g.admin == me.uid ? 1 : 0, g.attribute, g.name, active, g.members.length,
						g.desc, server.isBlocked(g.id, me.uid) ? 1 : 0));
			}
			send(groups.toArray());
			break;
		}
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
		case 71: // [71, id, type, version]: the stand-in keeps no images, so each has version 0 (none)
			send(17, intAt(s, 1), intAt(s, 2), 0);
			break;
		case 77: // the device report
			break;
		default:
			StubServer.log("connection %d: command %d is not answered", sid, cmd);
		}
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
		send(600, server.newKey());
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
