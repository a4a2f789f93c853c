package com.jalvedex.db;

import edu.umd.cs.findbugs.annotations.CheckForNull;

/**
 * Local page store of WebPageManager, with the table of PPYWebPageDatabase. A page that the
 * server lists as updated (updatePage) keeps its old content, marked stale by version -1, until
 * savePage stores the new one; newPageContent(name, true) gives no stale content.
 */
public class WebPageDatabase extends Database {
	public WebPageDatabase(String dbFilename) {
		super(dbFilename);
	}

	@Override
	protected void createInitialTables() {
		super.createInitialTables();
		// name is the primary key, so each page has one row, and the INSERT OR IGNORE in savePage
		// and updatePage relies on that.
		createTable("create table if not exists page (name TEXT, content TEXT, type INTEGER, version INTEGER, PRIMARY KEY(name))");
	}

	/**
	 * @param respectVersion true to skip content that the server has replaced
	 */
	@CheckForNull
	public String newPageContent(String name, boolean respectVersion) {
		Object[][] rows = newQueryResult("SELECT content, version FROM page WHERE name=?", new Object[] { name });
		if (rows == null || rows.length == 0) {
			return null;
		}
		// The comparison is with the string "-1", so it matches only when the query returns the
		// version as a string.
		if (respectVersion && "-1".equals(rows[0][1])) {
			return null;
		}
		return (String) rows[0][0];
	}

	public void savePage(String name, String content) {
		// The insert only makes sure the row exists; the update then sets content and version on
		// both new and existing rows.
		update("INSERT OR IGNORE INTO page (name, type, version) VALUES (?, 0, ?)", name, getVersion());
		update("UPDATE page SET content=?, version=? WHERE name=?", content, getVersion(), name);
	}

	public void updatePage(String name, int type) {
		// Existing content is kept, and only the type and the stale mark of -1 change.
		update("INSERT OR IGNORE INTO page (name, type, version) VALUES (?, ?, -1)", name, type);
		update("UPDATE page SET type=?, version=-1 WHERE name=?", type, name);
	}

	public int getVersion() {
		// The page set version lives in the kv table and is 0 when it has never been set.
		return kvInt("k_version", 0);
	}

	public void setVersion(int version) {
		kvSaveInt("k_version", version, -1);
	}
}
