/*
 * Caches Database objects in a two-level map keyed by integer scope, then by id, and opens them on
 * demand. Scopes of 3 and below get in-memory databases. Higher scopes get files named from the
 * region and an md5 of the id, per user except in scope 6. As a connection delegate, the manager
 * drops scope-3 databases when the connection is lost, and clear closes them all. Server pushes
 * write to the database the push names, and feature-visibility calls go through the scope-4
 * session database.
 */
package com.jalvedex.db;

import android.content.Context;

import com.jalvedex.Papaya;
import com.jalvedex.base.PotpConnectionDelegate;
import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.utils.Clearable;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

public class WebDatabaseManager implements Clearable, PotpConnectionDelegate {
	private static WebDatabaseManager ourInstance = null;
	private HashMap<Integer, HashMap<String, Database>> scopeMap;
	
	public synchronized static WebDatabaseManager getInstance() {
		if (ourInstance == null) {
			ourInstance = new WebDatabaseManager();
		}
		return ourInstance;
	}
	
	private WebDatabaseManager() {
		scopeMap = new HashMap<Integer, HashMap<String, Database>>();
	}
	
	public void initialize(@NonNull Context ctx) {		
		try {
			// Deletes every file matching "4.*.db", the names createDatabase gives scope-4
			// databases ("4.<uid>.<md5>.db"), so scope-4 files are removed each time this runs.
			String prefix = "4.";
			String[] names = ctx.databaseList();
			for (int i = 0; i < names.length; i++) {
				String name = names[i];
				if (name.startsWith(prefix) && name.endsWith(".db")) {
					if (!ctx.deleteDatabase(name)) {
						LogUtils.w("Failed to delete database %s", name);
					} else {
						LogUtils.d("Deleted database %s", name);
					}
				}
			}
			
			// add listener to papaya connection
			if (Papaya.papaya != null) {
				Papaya.papaya.addConnectionDelegate(this);
			}
			
		} catch (Exception e) {
			LogUtils.e(e, "Failed in WebDatabaseManager.initialize");
		}
	}
	
	protected HashMap<String, Database> ensureMap(int scope) {
		HashMap<String, Database> dict = scopeMap.get(scope);
		if (dict == null) {
			dict = new HashMap<String, Database>();
			scopeMap.put(scope, dict);
		}
		return dict;
	}
	
	/**
	 * File names combine scope, user id and md5(region + "." + id). Scope 5 with uid 42 gives
	 * "5.42.<md5>.db", and scope 6 gives "6.<md5>.db" whoever is logged in. Returns null when no
	 * user is logged in for a per-user scope.
	 */
	protected Database createDatabase(String dbId, int scope) {
		Database db = null;
		
		if (scope <= 3) {
			{
				if (scope != 3) {
					LogUtils.w("DB with scope below connection SHOULD be managed at other places, %s, %d", dbId, scope);
				}
				db = Database.openMemoryDatabase();
				db.setDbId(dbId);
				db.setScope(scope);
				addDatabase(db);				
			}
		} else {			
			try {
				String md5;
				String region = SocialInternalBase.getInstance().
                getSocialConfig().getSNSRegion().region; 
				md5 = IOUtils.md5(region + "." + dbId);
				String fn;
				if (scope != 6) {
					int uid = Papaya.getSession().getUserID();
					if (uid == 0) {
						LogUtils.w("User didn't login, don't create database %s, %d", dbId, scope);
						return null;
					}
					fn = LangUtils.format("%d.%d.%s.db", scope, uid, md5);
				} else {
					fn = LangUtils.format("%d.%s.db", scope, md5);
				}
				db = Database.openFileDatabase(fn);
				db.setDbId(dbId);
				db.setScope(scope);
				// Only scope-4 files get synchronous level 0; scopes 5 and up keep the default.
				if (scope <= 4) {
					db.setSynchronousLevel(0);
				}
				addDatabase(db);
			} catch(Exception e) {
				
			}
		}
		return db;
	}
	
	public synchronized Database findDatabase(String dbId, int scope) {
		Database db = null;
		HashMap<String, Database> map = scopeMap.get(scope);
		if (map != null) {
			db = map.get(dbId);
		}
		return db;
	}
	
	/**
	 * Open the database defined by database id and scope
	 */
	public synchronized Database openDatabase(String dbId, int scope){
		Database db = findDatabase(dbId, scope);
		if (db == null) {
			db = createDatabase(dbId, scope);
		}		
		return db;
	}
	
	/**
	 * The first database registered under a scope and id wins. Later ones with the same key are
	 * logged and not stored.
	 */
	public synchronized void addDatabase(Database db) {
		if (db != null && db.getDbId() != null) {
			HashMap<String, Database> map = ensureMap(db.getScope());
			if (!map.containsKey(db.getDbId())) {		
				map.put(db.getDbId(), db);	
			} else {
				LogUtils.w("key already exists %s", db.getDbId());
			}
		} else {
			LogUtils.e("db or db name is null %s", db);
		}
	}
	
	public Database sessionDB() {
		return openDatabase("__session__", 4);
	}
	
	public Database connectionDB() {
		return openDatabase("__connection__", 3);
	}
	
	/**
	 * Reads the id at index 1, the scope at 2, the string passed to db.update at 3, and an
	 * optional argument Vector at 5. Pushes for scopes below 3 are ignored.
	 */
	public synchronized void serverPushedUpdate(Vector data) {
		String dbId = (String) data.get(1);
		int scope = LangUtils.intValue(data.get(2));
		if (scope >= 3) {
			Database db = openDatabase(dbId, scope);
			Object[] args = null;
			if (data.size() > 5) {
				Vector<Object> v = (Vector<Object>) data.get(5);
				args = v.toArray(new Object[v.size()]);
			}
			if (db != null) {
				db.update((String) data.get(3), args);
			}
		}
	}
	
	/**
	 * visibles is a flat list of name and value pairs: ["chat", 1, "shop", 0] stores
	 * k_visible_chat=1 and k_visible_shop=0. A trailing name without a value makes get(i + 1)
	 * throw.
	 */
	public synchronized void updateFeatureVisible(Vector data) {
		Vector visibles = (Vector) data.get(1);
		Database db = sessionDB();
		if (db == null) {
			return;
		}
		for (int i = 0; i < visibles.size(); i += 2) {
			String feature = (String) visibles.get(i);
			int visible = LangUtils.intValue(visibles.get(i + 1), 0);
			db.kvSaveInt("k_visible_" + feature, visible, -1);
		}
	}
	
	public synchronized int featureVisible(String feature) {				
		Database db = sessionDB();
		if (db == null) {
			return 0;
		}
		// -1 marks a feature with no stored value. Message 109 is then sent with the feature name,
		// and 0 is returned until a value is saved.
		int ret = db.kvInt("k_visible_" + feature, -1);
		if (ret == -1) {
			if (Papaya.papaya  != null) {
				Papaya.papaya.send(109, feature);
			}
			ret = 0;
		}
		return ret;
	}

	/**
	 * After clear, the map is empty, so later openDatabase calls open fresh databases.
	 */
	@Override
	public synchronized void clear() {
		// remove connection delegate
		try {
			if (Papaya.papaya != null) {
				Papaya.papaya.removeConnectionDelegate(this);
			}
		} catch (Exception e) {
			LogUtils.w(e, "Failed to removeConnectionDelegate");
		}
		
		// close databases
		try {
			Collection<HashMap<String, Database>> dbMaps = scopeMap.values();
			for (HashMap<String, Database> map : dbMaps) {
				Collection<Database> dbs = map.values();
				for (Database db : dbs) {					
					db.close();
				}
			}
			scopeMap.clear();
		} catch (Exception e) {
			LogUtils.e("Failed to close databases: " + e);
		}
	}

	@Override
	public void onConnectionEstablished() {
	}

	@Override
	public synchronized void onConnectionLost() {
		HashMap<String, Database> map = scopeMap.get(3);	
		if (map != null) {
			Collection<Database> dbs = map.values();	
			for (Database db : dbs) {
				db.close();
			}
			// Removes only scope 3. Integer.valueOf matches the boxed key used by ensureMap.
			scopeMap.remove(Integer.valueOf(3));
		}
	}	
	
	public Database settingDB() {
		return openDatabase("__setting__", 6);
	}
}
