// Stand-in for the program's server: the accounts, rooms, chat groups, apps and page files that
// the stand-in serves, read from the plain data folder (server.txt and pages/).
package stubserver;

import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class StubData {
	static final class Account {
		int uid;
		String phone, name, password, nickname, news;
		int[] friends;
		/** A casual account that the server made for a device; it has no user name yet. */
		boolean casual;

		/** The password as the client sends it: the lower-case hex md5 of its UTF-8 bytes. */
		String passwordMd5() {
			return IOUtils.md5(password);
		}
	}

	static final class Room {
		int id, capacity, attribute;
		String name, rule;
		int[] admins;
	}

	static final class Group {
		int id, attribute, admin;
		String name, desc;
		int[] members;
	}

	static final class Achievement {
		int id, secret;
		String title, desc;
	}

	static final class Game {
		int id, attribute;
		String script;
	}

	/** A file of a game's resources in one language, of a version of them. */
	static final class GameFile {
		int game, version;
		String lang, path, text;
	}

	static final class App {
		int id;
		String board;
	}

	final Map<Integer, Account> accounts = new LinkedHashMap<Integer, Account>();
	final Map<Integer, Room> rooms = new LinkedHashMap<Integer, Room>();
	final Map<Integer, Group> groups = new LinkedHashMap<Integer, Group>();
	final Map<String, App> apps = new LinkedHashMap<String, App>();
	final Map<Integer, Achievement> achievements = new LinkedHashMap<Integer, Achievement>();
	final File dir;
	final Map<Integer, Game> games = new LinkedHashMap<Integer, Game>();
	final List<GameFile> gameFiles = new ArrayList<GameFile>();
	private final File pages;

	StubData(File dir) throws IOException {
		this.dir = dir;
		pages = new File(dir, "pages");
		for (String line : Files.readAllLines(new File(dir, "server.txt").toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#")) continue;
			String[] f = line.split("\\|", -1);
			if (f[0].equals("account")) {
				Account a = new Account();
				a.uid = Integer.parseInt(f[1]);
				a.phone = f[2];
				a.name = f[3];
				a.password = f[4];
				a.nickname = f[5];
				a.friends = ints(f[6]);
				a.news = f[7];
				accounts.put(a.uid, a);
			} else if (f[0].equals("room")) {
				Room r = new Room();
				r.id = Integer.parseInt(f[1]);
				r.name = f[2];
				r.capacity = Integer.parseInt(f[3]);
				r.attribute = Integer.parseInt(f[4]);
				r.admins = ints(f[5]);
				r.rule = f[6];
				rooms.put(r.id, r);
			} else if (f[0].equals("group")) {
				Group g = new Group();
				g.id = Integer.parseInt(f[1]);
				g.name = f[2];
				g.attribute = Integer.parseInt(f[3]);
				g.admin = Integer.parseInt(f[4]);
				g.desc = f[5];
				g.members = ints(f[6]);
				groups.put(g.id, g);
			} else if (f[0].equals("game")) {
				Game game = new Game();
				game.id = Integer.parseInt(f[1]);
				game.attribute = Integer.parseInt(f[2]);
				game.script = f[3];
				games.put(game.id, game);
			} else if (f[0].equals("gamefile")) {
				GameFile file = new GameFile();
				file.game = Integer.parseInt(f[1]);
				file.lang = f[2];
				file.version = Integer.parseInt(f[3]);
				file.path = f[4];
				file.text = f[5];
				gameFiles.add(file);
			} else if (f[0].equals("app")) {
				App app = new App();
				app.id = Integer.parseInt(f[2]);
				app.board = f[3];
				apps.put(f[1], app);
			} else if (f[0].equals("achievement")) {
				Achievement a = new Achievement();
				a.id = Integer.parseInt(f[1]);
				a.title = f[2];
				a.desc = f[3];
				a.secret = Integer.parseInt(f[4]);
				achievements.put(a.id, a);
			} else {
				throw new IOException("unknown record: " + line);
			}
		}
	}

	private static int[] ints(String list) {
		if (list.trim().isEmpty()) return new int[0];
		String[] parts = list.split(",");
		int[] a = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			a[i] = Integer.parseInt(parts[i].trim());
		}
		return a;
	}

	static int[] with(int[] list, int v) {
		int[] a = Arrays.copyOf(list, list.length + 1);
		a[list.length] = v;
		return a;
	}

	static int[] without(int[] list, int v) {
		int[] a = new int[0];
		for (int x : list) {
			if (x != v) a = with(a, x);
		}
		return a;
	}

	static boolean contains(int[] list, int v) {
		for (int x : list) {
			if (x == v) return true;
		}
		return false;
	}

	/** The account whose phone or user name this is. */
	Account find(String phoneOrName) {
		if (LangUtils.isEmpty(phoneOrName)) return null;
		for (Account a : accounts.values()) {
			if (phoneOrName.equals(a.phone) || phoneOrName.equalsIgnoreCase(a.name)) return a;
		}
		return null;
	}

	/** The page file pages/name.html, or null when there is none; {nickname} becomes the reader's. */
	byte[] page(String name, Account reader) {
		if (name == null || !name.matches("[A-Za-z0-9_.]+")) return null;
		File f = new File(pages, name + ".html");
		if (!f.isFile()) return null;
		String page = new String(IOUtils.dataFromFile(f), StandardCharsets.UTF_8);
		return page.replace("{nickname}", reader == null ? "" : reader.nickname).getBytes(StandardCharsets.UTF_8);
	}

	/** Whether the page reads the same for every reader (no {nickname}), so that a client may keep it. */
	boolean sameForAll(String name) {
		File f = new File(pages, name + ".html");
		return f.isFile() && !new String(IOUtils.dataFromFile(f), StandardCharsets.UTF_8).contains("{nickname}");
	}

	/** A number that changes when a page file changes: the newest modification time in seconds. */
	int pagesVersion() {
		long newest = 0;
		File[] files = pages.listFiles();
		if (files != null) {
			for (File f : files) newest = Math.max(newest, f.lastModified());
		}
		return (int) (newest / 1000);
	}

	String[] pageNames() {
		String[] names = pages.list();
		if (names == null) return new String[0];
		for (int i = 0; i < names.length; i++) names[i] = names[i].replaceFirst("\\.html$", "");
		return names;
	}
}
