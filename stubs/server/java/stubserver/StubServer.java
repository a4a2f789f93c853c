// Stand-in for the program's server, which can't be had here: the socket protocol on 127.0.0.1
// port 1237 (frames of a 4-byte big-endian length and util.dumps of [cmd, args...]) and the web
// pages and JSON calls under http://127.0.0.1:8080/a/. It logs in the accounts of its data file,
// passes chat and chat photos to the other logged-in accounts and keeps the chat history, lists
// rooms and chat groups, starts single player games and serves its page files. It is no game
// server: game play, IM gateways, avatars and payments with money are not rebuilt (an IM sign-in
// fails, a game's script is the plain text of its record).
package stubserver;

import com.jalvedex.base.PapayaThread;
import com.jalvedex.utils.IOUtils;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public final class StubServer {
	static final String HOST = "127.0.0.1";
	/** The port of the manifest's meta-data "host" (127.0.0.1:8080). */
	static final int WEB_PORT = 8080;

	final StubData data;
	/** The social SDK's calls and the app's reports. */
	public final SocialCalls social;
	/** The papayas of the accounts and the payment calls. */
	final Payments payments;
	final Registration registration;
	private final ServerSocket listener;
	private final HttpServer web;
	private final List<Connection> connections = new ArrayList<Connection>();
	private final Map<Integer, Set<Connection>> roomMembers = new HashMap<Integer, Set<Connection>>();
	/** "gid:uid" of the members that blocked a group's messages. */
	private final Set<String> blocked = new HashSet<String>();
	/** Chat messages to accounts that were offline: [from nickname, text] by uid. */
	private final Map<Integer, List<String[]>> offline = new HashMap<Integer, List<String[]>>();
	/** The session key that json_login gave each uid, for command 600. */
	private final Map<Integer, String> sessionKeys = new HashMap<Integer, String>();
	/** Check-ins by "uid|package": {day of the last one, points}. */
	private final Map<String, int[]> checkins = new HashMap<String, int[]>();
	/** "uid:other" of the accounts that blocked another one's chat. */
	private final Set<String> blocks = new HashSet<String>();
	/** Friend chats by "lower uid:higher uid" and group chats by "g" + gid: [uid, text, time] each. */
	private final Map<String, List<Object[]>> logs = new HashMap<String, List<Object[]>>();
	/** Chat photos by picture id. */
	private final List<byte[]> photos = new ArrayList<byte[]>();
	private final SecureRandom random = new SecureRandom();
	private int nextSid = 1;
	/** The ids of the contacts that clients send (command 17); a friend's contact id is his uid. */
	private int nextContact = 1;
	/** The highest chat group id given so far. */
	private int lastGroup;

	public static void main(String[] args) throws IOException {
		File dir = new File(args.length > 0 ? args[0] : "stubs/server/data");
		start(dir);
		log("serving %s: socket %s:%d, web http://%s:%d/a/", dir, HOST, PapayaThread.serverport, HOST, WEB_PORT);
	}

	public static StubServer start(File dataDir) throws IOException {
		// the ports may still be held for a moment by the test process that ran before this one
		for (int tries = 1;; tries++) {
			try {
				return new StubServer(new StubData(dataDir));
			} catch (BindException e) {
				if (tries == 50) throw e;
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
					throw new IOException(ie);
				}
			}
		}
	}

	private StubServer(StubData data) throws IOException {
		this.data = data;
		this.payments = new Payments(data.dir);
		this.social = new SocialCalls(this);
		this.registration = new Registration(this);
		InetAddress host = InetAddress.getByName(HOST);
		listener = new ServerSocket();
		listener.setReuseAddress(true);
		listener.bind(new InetSocketAddress(host, PapayaThread.serverport));
		try {
			web = HttpServer.create(new InetSocketAddress(host, WEB_PORT), 0);
		} catch (IOException e) {
			listener.close();
			throw e;
		}
		web.createContext("/a/", new WebPages(this));
		web.start();
		Thread t = new Thread(new Runnable() {
			public void run() {
				accept();
			}
		}, "stub-server");
		t.start();
	}

	public void stop() {
		try {
			listener.close();
		} catch (IOException e) {
			log("close: %s", e);
		}
		web.stop(0);
		for (Connection c : snapshot()) {
			c.close();
		}
	}

	private void accept() {
		while (!listener.isClosed()) {
			try {
				Socket s = listener.accept();
				Connection c = new Connection(this, s, newSid());
				synchronized (this) {
					connections.add(c);
				}
				new Thread(c, "stub-connection-" + c.sid).start();
			} catch (IOException e) {
				if (!listener.isClosed()) log("accept: %s", e);
			}
		}
	}

	static void log(String format, Object... args) {
		System.out.println("[stub-server] " + String.format(format, args));
	}

	private synchronized int newSid() {
		return nextSid++;
	}

	synchronized int newContactId() {
		return nextContact++;
	}

	/** An id that no chat group had, of the data file or made since (command 313). */
	synchronized int newGroupId() {
		for (int id : data.groups.keySet()) lastGroup = Math.max(lastGroup, id);
		return ++lastGroup;
	}

	String newKey() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	private synchronized List<Connection> snapshot() {
		return new ArrayList<Connection>(connections);
	}

	synchronized List<Connection> online(int uid) {
		List<Connection> l = new ArrayList<Connection>();
		for (Connection c : connections) {
			if (c.account != null && c.account.uid == uid) l.add(c);
		}
		return l;
	}

	synchronized Connection bySid(int sid) {
		for (Connection c : connections) {
			if (c.sid == sid && c.account != null) return c;
		}
		return null;
	}

	/** Tells the online accounts that have uid among their friends: [13, uid] or [14, uid]. */
	synchronized void tellFriendsOf(int uid, Object... frame) {
		for (Connection c : connections) {
			if (c.account != null && c.account.uid != uid && StubData.contains(c.account.friends, uid)) c.send(frame);
		}
	}

	/** Accounts that are logged in now, out of uids: each once a connection, as [13] and [14] count them. */
	synchronized Vector<Object> onlineOf(List<Object> uids) {
		Vector<Object> on = new Vector<Object>();
		for (Connection c : connections) {
			if (c.account != null && uids.contains(c.account.uid)) on.add(c.account.uid);
		}
		return on;
	}

	synchronized void remove(Connection c) {
		connections.remove(c);
		for (Integer rid : new ArrayList<Integer>(roomMembers.keySet())) {
			leave(c, rid);
		}
		if (c.account != null) {
			tellFriendsOf(c.account.uid, 14, c.account.uid);
		}
	}

	// ---- chat

	/**
	 * A friend chat message; an account that is offline gets it as an offline notification, one
	 * that blocked the sender none. A photo (picId > 0) comes with its bytes.
	 */
	synchronized void chat(StubData.Account from, int to, String text, Object time, byte[] photo, int picId) {
		if (blocks.contains(to + ":" + from.uid)) return;
		if (time == null) time = String.valueOf(System.currentTimeMillis());
		log(from.uid < to ? from.uid + ":" + to : to + ":" + from.uid, from.uid, text, time);
		List<Connection> targets = online(to);
		if (targets.isEmpty() && data.accounts.containsKey(to)) {
			if (!offline.containsKey(to)) offline.put(to, new ArrayList<String[]>());
			offline.get(to).add(new String[] { from.nickname, text });
		}
		for (Connection c : targets) {
			if (photo != null) c.send(3, from.uid, text, 0, time, 0, photo, picId);
			else c.send(3, from.uid, text, 0, time);
		}
	}

	private void log(String key, int uid, String text, Object time) {
		if (!logs.containsKey(key)) logs.put(key, new ArrayList<Object[]>());
		logs.get(key).add(new Object[] { uid, text, String.valueOf(time) });
	}

	/**
	 * Up to 20 messages of a log sent before the time (all when it is negative), the newest first,
	 * and the time of the oldest of them ("-1" when there is none).
	 */
	synchronized Object[] history(String key, long before) {
		List<Object[]> log = logs.containsKey(key) ? logs.get(key) : new ArrayList<Object[]>();
		List<Object[]> page = new ArrayList<Object[]>();
		for (int i = log.size() - 1; i >= 0 && page.size() < 20; i--) {
			if (before < 0 || Long.parseLong((String) log.get(i)[2]) <= before) page.add(log.get(i));
		}
		return new Object[] { page, page.isEmpty() ? "-1" : page.get(page.size() - 1)[2] };
	}

	/** Blocks or unblocks the other account's chat; tells it [807, uid, 1|0]. True when blocked now. */
	synchronized boolean toggleBlock(int uid, int other) {
		boolean on = blocks.add(uid + ":" + other);
		if (!on) blocks.remove(uid + ":" + other);
		for (Connection c : online(other)) c.send(807, uid, on ? 1 : 0);
		return on;
	}

	synchronized int savePhoto(byte[] photo) {
		photos.add(photo);
		return photos.size();
	}

	synchronized byte[] photo(int picId) {
		return picId > 0 && picId <= photos.size() ? photos.get(picId - 1) : null;
	}

	synchronized List<String[]> takeOffline(int uid) {
		List<String[]> l = offline.remove(uid);
		return l == null ? new ArrayList<String[]>() : l;
	}

	// ---- rooms

	synchronized int roomCount(int rid) {
		Set<Connection> m = roomMembers.get(rid);
		return m == null ? 0 : m.size();
	}

	static Vector<Object> roomUser(Connection c, StubData.Room r) {
		return Connection.vector(c.account.uid, 0, c.account.nickname, 0, c.sid,
				StubData.contains(r.admins, c.account.uid) ? 1 : 0);
	}

	/** Joins c to the room: [27, rid, users] to c, a "login" event to the others. */
	synchronized void join(Connection c, StubData.Room r) {
		if (!roomMembers.containsKey(r.id)) roomMembers.put(r.id, new LinkedHashSet<Connection>());
		Set<Connection> members = roomMembers.get(r.id);
		if (members.size() >= r.capacity && !members.contains(c)) {
			c.send(34, r.id, 0, "The room is full.");
			return;
		}
		Vector<Object> event = Connection.vector("login", c.account.uid, 0, c.account.nickname, c.sid,
				StubData.contains(r.admins, c.account.uid) ? 1 : 0);
		for (Connection m : members) {
			if (m != c) m.send(25, r.id, event);
		}
		members.add(c);
		Vector<Object> users = new Vector<Object>();
		for (Connection m : members) users.add(roomUser(m, r));
		c.send(27, r.id, users);
	}

	synchronized void leave(Connection c, int rid) {
		Set<Connection> members = roomMembers.get(rid);
		if (members == null || !members.remove(c)) return;
		for (Connection m : members) {
			m.send(25, rid, Connection.vector("logout", c.account.uid, 0, c.account.nickname, c.sid));
		}
	}

	/** Tells the room that a is sent out ([56, [rid, nickname, 1, uid], 0, uid]), then a leaves it. */
	synchronized void kick(StubData.Room r, StubData.Account a) {
		Set<Connection> members = roomMembers.get(r.id);
		if (members == null) return;
		for (Connection m : members) m.send(56, Connection.vector(r.id, a.nickname, 1, a.uid), 0, a.uid);
		for (Connection c : online(a.uid)) members.remove(c);
	}

	synchronized void roomSay(Connection c, int rid, String text) {
		Set<Connection> members = roomMembers.get(rid);
		if (members == null || !members.contains(c)) return;
		for (Connection m : members) {
			if (m != c) m.send(26, rid, c.account.uid, c.account.nickname, text);
		}
	}

	// ---- chat groups

	synchronized boolean isBlocked(int gid, int uid) {
		return blocked.contains(gid + ":" + uid);
	}

	synchronized void block(int gid, int uid, boolean on) {
		if (on) blocked.add(gid + ":" + uid);
		else blocked.remove(gid + ":" + uid);
	}

	/** [uid, nickname, text(, color, time(, photo, picId))] to the other members that did not block the group. */
	synchronized void groupSay(StubData.Account from, StubData.Group g, Vector<Object> message) {
		log("g" + g.id, from.uid, (String) message.get(2), message.size() > 4 ? message.get(4) : System.currentTimeMillis());
		for (Connection c : connections) {
			if (c.account != null && c.account != from && StubData.contains(g.members, c.account.uid)
					&& !isBlocked(g.id, c.account.uid)) {
				c.send(309, g.id, message);
			}
		}
	}

	// ---- web sessions

	/** The credential that json_login hands out: it names the uid and proves the password. */
	static String credential(StubData.Account a) {
		return "{\"uid\":" + a.uid + ",\"token\":\"" + token(a) + "\"}";
	}

	private static String token(StubData.Account a) {
		return IOUtils.md5(a.uid + ":" + a.passwordMd5());
	}

	/** The account of a credential of credential(), or null. */
	StubData.Account accountOf(String credential) {
		if (credential == null) return null;
		try {
			JSONObject o = new JSONObject(credential);
			StubData.Account a = data.accounts.get(o.optInt("uid"));
			return a != null && token(a).equals(o.optString("token")) ? a : null;
		} catch (JSONException e) {
			return null;
		}
	}

	synchronized String newSessionKey(int uid) {
		String key = newKey();
		sessionKeys.put(uid, key);
		return key;
	}

	synchronized boolean checkSessionKey(int uid, String key) {
		return key != null && key.equals(sessionKeys.get(uid));
	}

	/** The account whose session key of json_login this is, or null. */
	synchronized StubData.Account accountOfSession(String key) {
		for (Map.Entry<Integer, String> e : sessionKeys.entrySet()) {
			if (e.getValue().equals(key)) return data.accounts.get(e.getKey());
		}
		return null;
	}

	/** Points of this check-in (0 when the account checked in to the package today) and the total. */
	synchronized int[] checkin(int uid, String pkg) {
		int today = Calendar.getInstance().get(Calendar.YEAR) * 1000 + Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		String key = uid + "|" + pkg;
		int[] c = checkins.get(key);
		if (c == null) checkins.put(key, c = new int[2]);
		int points = c[0] == today ? 0 : 10;
		c[0] = today;
		c[1] += points;
		return new int[] { points, c[1] };
	}
}
