/*
 * Keeps a process-wide registry of databases, keyed first by scope and then by id, creating them
 * on demand and releasing them when their scope ends. Scopes up to Connection get in-memory
 * databases. Higher scopes get files named from the scope, the user id for non-Global scopes, and
 * an MD5 of the id. As a connection delegate it drops Connection-scope databases when the link is
 * lost, and clear closes everything and resets the singleton; it also applies server-pushed SQL
 * and stores feature visibility flags in the session database.
 */
package com.jalvedex.db;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PPYConnectionDelegate;
import com.jalvedex.utils.Clearable;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

public class PPYWebDatabaseManager implements Clearable, PPYConnectionDelegate {
  private static PPYWebDatabaseManager ourInstance;
  private HashMap<Integer, HashMap<String, PPYDatabase>> _scopeMap =
      new HashMap<Integer, HashMap<String, PPYDatabase>>();

  public static synchronized PPYWebDatabaseManager getInstance() {
    if (ourInstance == null) {
      ourInstance = new PPYWebDatabaseManager();
    }
    return ourInstance;
  }


  /**
   * Deletes every database named "4.*.db". Since Session is 4, these are the session files from a
   * previous run, which keeps the Session contract of deletion on next startup. It then registers
   * for connection events, so EntryActivity.papaya must already exist.
   */
  private PPYWebDatabaseManager() {
    String prefixTO_REMOVE = "4.";
    for (String dbName : EntryActivity.instance.databaseList()) {
      if (dbName.startsWith(prefixTO_REMOVE) && dbName.endsWith(".db")) {
        if (EntryActivity.instance.deleteDatabase(dbName)) {
          LogUtils.d("Deleted database %s", dbName);
        } else {
          LogUtils.w("Failed to delete database %s", dbName);
        }
      }
    }
    EntryActivity.papaya.addConnectionDelegate(this);
  }

  // mapping db ids to dbs
  protected HashMap<String, PPYDatabase> ensureMap(int scope) {
    // Creates the per-scope map on first use; it is only reached from the synchronized
    // addDatabase.
    HashMap<String, PPYDatabase> dict = _scopeMap.get(scope);
    if (dict == null) {
      dict = new HashMap<String, PPYDatabase>();
      _scopeMap.put(scope, dict);
    }
    return dict;
  }

  /**
   * Example: id "a" at User scope (5) for user 42 becomes file "5.42.<md5 of a>.db", while at
   * Global scope (6) it is "6.<md5 of a>.db" and is shared across users. Page and Window scopes
   * still get a memory database, with a warning.
   */
  protected PPYDatabase createDatabase(String dbId, int scope) {
    PPYDatabase db;
    if (scope <= PPYDatabase.Scope.Connection) {
      if (scope != PPYDatabase.Scope.Connection) {
        LogUtils.w("DB with scope below connection SHOULD be managed at other places, %s, %d", dbId, scope);
      }
      db = PPYDatabase.openMemoryDatabase();
      db.setDbId(dbId);
      db.setScope(scope);
      addDatabase(db);
    } else {
      String md5 = IOUtils.md5(dbId);
      String fn;
      if (scope != PPYDatabase.Scope.Global) {
        fn = LangUtils.format("%d.%d.%s.db", scope, EntryActivity.papaya.userid, md5);
      } else {
        fn = LangUtils.format("%d.%s.db", scope, md5);
      }
      db = PPYDatabase.openFileDatabase(fn);
      db.setDbId(dbId);
      db.setScope(scope);
      addDatabase(db);
    }
    return db;
  }

  /**
   * Returns null when either the scope or the id is unknown; it never creates.
   */
  public synchronized PPYDatabase findDatabase(String dbId, int scope) {
    PPYDatabase db = null;
    HashMap<String, PPYDatabase> map = _scopeMap.get(scope);
    if (map != null) {
      db = map.get(dbId);
    }
    return db;
  }

  /**
   * Find-or-create under the manager lock, so two callers asking for the same id and scope get the
   * same instance.
   */
  public synchronized PPYDatabase openDatabase(String dbId, int scope) {
    PPYDatabase db = findDatabase(dbId, scope);
    if (db == null) {
      db = createDatabase(dbId, scope);
    }
    return db;
  }

  public synchronized void addDatabase(PPYDatabase db) {
    // A duplicate id within a scope is logged and ignored, leaving the earlier instance
    // registered.
    if (db == null || db.getDbId() == null) {
      LogUtils.e("db or db name is null %s", db);
    } else {
      HashMap<String, PPYDatabase> map = ensureMap(db.getScope());
      if (!map.containsKey(db.getDbId())) {
        map.put(db.getDbId(), db);
      } else {
        LogUtils.w("key already exists %s", db.getDbId());
      }
    }
  }

  public PPYDatabase sessionDB() {
    // The session file is named with scope 4, so the constructor deletes it on the next startup.
    return openDatabase("__session__", PPYDatabase.Scope.Session);
  }

  public PPYDatabase connectionDB() {
    return openDatabase("__connection__", PPYDatabase.Scope.Connection);
  }

  public synchronized void serverPushedUpdate(Vector data) {
    // Message layout as read here: index 1 is the db id, 2 the scope, 3 the SQL, and an optional
    // index 5 the bind arguments; index 4 is not read. Scopes below Connection are ignored, so a
    // push never creates Page or Window databases.
    String dbId = (String) data.get(1);
    int scope = LangUtils.intValue(data.get(2));
    if (scope >= PPYDatabase.Scope.Connection) {
      PPYDatabase db = openDatabase(dbId, scope);
      Object[] args = null;
      if (data.size() > 5) {
        Vector<Object> v = (Vector) data.get(5);
        args = v.toArray(new Object[v.size()]);
      }
      db.update((String) data.get(3), args);
    }
  }

  public synchronized void updateFeatureVisible(Vector data) {
    // Index 1 holds a flat list of feature/flag pairs; for example ["a", 1, "b", 0] stores
    // k_visible_a=1 and k_visible_b=0 with no expiry.
    Vector visibles = (Vector) data.get(1);
    PPYDatabase db = sessionDB();
    for (int i = 0; i < visibles.size(); i += 2) {
      String feature = (String) visibles.get(i);
      int visible = LangUtils.intValue(visibles.get(i + 1), 0);
      db.kvSaveInt("k_visible_" + feature, visible, -1);
    }
  }

  public synchronized int featureVisible(String feature) {
    // -1 means no answer is stored yet, so request 109 is sent and 0 is returned meanwhile. Every
    // call made before the reply arrives sends the request again.
    PPYDatabase db = sessionDB();
    int ret = db.kvInt("k_visible_" + feature, -1);
    if (ret == -1) {
      // unknown yet, ask the server for the feature's visibility
      EntryActivity.papaya.send(109, feature);
      ret = 0;
    }
    return ret;
  }

  // Clearable
  @Override
  public synchronized void clear() {
    // Unregisters first, then closes every database in every scope and drops the singleton. The
    // next getInstance therefore builds a new manager, which again deletes leftover session files.
    try {
      if (EntryActivity.papaya != null) {
        EntryActivity.papaya.removeConnectionDelegate(this);
      }
    } catch (Exception e) {
      LogUtils.w(e, "Failed to removeConnectionDelegate");
    }

    Collection<HashMap<String, PPYDatabase>> dbMaps = _scopeMap.values();
    for (HashMap<String, PPYDatabase> map : dbMaps) {
      Collection<PPYDatabase> dbs = map.values();
      for (PPYDatabase db : dbs) {
        db.close();
      }
    }
    LogUtils.d("db closed");
    _scopeMap.clear();
    ourInstance = null;
  }

  // delegates
  @Override
  public void onConnectionEstablished() {

  }

  @Override
  public synchronized void onConnectionLost() {
    // Only Connection-scope databases are closed and dropped; a later connectionDB call creates a
    // fresh, empty memory database.
    HashMap<String, PPYDatabase> map = _scopeMap.get(PPYDatabase.Scope.Connection);
    if (map != null) {
      Collection<PPYDatabase> dbs = map.values();
      for (PPYDatabase db : dbs) {
        db.close();
      }
      _scopeMap.remove(PPYDatabase.Scope.Connection);
    }
  }

  @Override
  public void onSessionIdUpdated(String old, String current) {
  }
}
