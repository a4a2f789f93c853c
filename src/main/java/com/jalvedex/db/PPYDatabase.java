/*
 * Wraps one SQLite database, either an anonymous in-memory one or a private file opened through
 * the entry activity, and gives it a small synchronized API plus a key-value table with expiry.
 * The constructor opens the connection and then calls createInitialTables, so subclasses add
 * tables by overriding that hook. The query methods check that the handle is non-null and turn the
 * errors they catch into a log line and a sentinel result instead of an exception. Id and scope
 * are plain tags set after construction, which the manager uses to index instances.
 */
package com.jalvedex.db;

import android.app.Activity;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import java.io.Closeable;
import java.lang.reflect.Array;

public class PPYDatabase implements Closeable {
  /**
   * Lifetimes a database can be given, ordered so callers compare them numerically; the manager
   * treats anything at or below Connection as memory-only.
   */
  public static final class Scope {
    public static final int Undefined = 0;
    public static final int Page = 1;
    public static final int Window = 2;
    public static final int Connection = 3; // persist only during connection
    public static final int Session = 4; // persist during app running, deleted on next startup
    public static final int User = 5; // persist across application runs, requires uid
    public static final int Global = 6; // persist across application runs, doesn't require uid
  }

  SQLiteDatabase _db; // the underlying database
  private boolean _memory; // memory or files
  private String _dbFilename; // if memory, then it's null
  private String _dbId; // the id of the db given upon open
  int _scope; // scope of the db

  /**
   * A null filename selects an in-memory database; otherwise the file is opened with MODE_PRIVATE,
   * which needs EntryActivity.instance to be set. createInitialTables runs from here, so an
   * override runs before the subclass constructor body.
   */
  protected PPYDatabase(String dbFilename) {
    _dbFilename = dbFilename;
    if (dbFilename == null) {
      _db = SQLiteDatabase.create(null);
      _memory = true;
    } else {
      _memory = false;
      _db = EntryActivity.instance.openOrCreateDatabase(dbFilename, Activity.MODE_PRIVATE, null);
    }

    createInitialTables();
  }

  public String getDbId() {
    return _dbId;
  }

  public void setDbId(String _dbId) {
    this._dbId = _dbId;
  }

  public int getScope() {
    return _scope;
  }

  public void setScope(int _scope) {
    this._scope = _scope;
  }

  public boolean isMemory() {
    return _memory;
  }

  public String getDbFilename() {
    return _dbFilename;
  }

  /**
   * Every database gets the kv table; key is the primary key, so REPLACE in kvSave overwrites
   * older rows for the same key.
   */
  protected void createInitialTables() {
    createTable("create table if not exists kv (key text, value text, utime integer, life integer, primary key(key))");
  }

  /**
   * Returns true only if execSQL completed; returns false both when the handle is null and when
   * the statement throws, with the failure logged.
   */
  public synchronized boolean createTable(String sql) {
    boolean ret = false;
    if (_db != null) {
      try {
        _db.execSQL(sql);
        ret = true;
      } catch (SQLException e) {
        LogUtils.e(e, "Failed to create table with sql %s", sql);
      }
    }
    return ret;
  }

  /**
   * Returns -1 when there is no handle or the query fails, so callers can tell an error from an
   * empty table (0). The table name is concatenated into the SQL, not bound.
   */
  public synchronized int countForTable(String table) {
    int count = -1;
    if (_db != null) {
      try {
        SQLiteStatement stmt = _db.compileStatement("select count(1) from " + table);
        count = (int) stmt.simpleQueryForLong();
      } catch (SQLException e) {
        LogUtils.e(e, "failed to execute countForTable %s", table);
      }
    }
    return count;
  }

  /**
   * Null varargs become an empty array because SQLiteDatabase.execSQL(String, Object[]) rejects a
   * null bind array.
   */
  public synchronized boolean update(String sql, Object... args) {
    boolean ret = false;
    if (_db != null) {
      try {
        if (args == null) {
          args = new Object[0];
        }
        _db.execSQL(sql, args);
        ret = true;
      } catch (SQLException e) {
        LogUtils.e(e, "failed to update %s, args %s", sql, LangUtils.toString(args));
      }
    }
    return ret;
  }

  /**
   * Returns a rows-by-columns array of strings, or null if there is no handle or the query cannot
   * start; an empty result gives a zero-length array. If reading fails after allocation, the
   * partly filled array is returned. Arguments go through convertBindArgs, so a null argument
   * binds as an empty string.
   */
  public synchronized Object[][] newQueryResult(String sql, Object[] args) {
    Object[][] ret = null;
    if (_db != null) {
      Cursor cursor = null;
      try {
        cursor = _db.rawQuery(sql, convertBindArgs(args));
      } catch (Exception e) {
        LogUtils.e(e, "Failed to rawQuery %s: %s", sql, LangUtils.toString(args));
      }

      if (cursor != null) {
        try {
          ret = (Object[][]) Array.newInstance(Object.class, cursor.getCount(), cursor.getColumnCount());
          int columnCount = cursor.getColumnCount();
          // Row index i advances with the cursor, so 3 rows by 2 columns fill ret[0..2][0..1].
          // Every cell is read with getString, so numbers come back as text.
          for (int i = 0; cursor.moveToNext(); i++) {
            for (int j = 0; j < columnCount; j++) {
              ret[i][j] = cursor.getString(j);
            }
          }
        } catch (Exception e) {
          LogUtils.e(e, "Failed to execute newQueryResult");
        } finally {
          cursor.close();
        }
      }
    }
    return ret;
  }

  /**
   * REPLACE overwrites any earlier value for the key and restarts its timer. time is in seconds,
   * and life is a duration in seconds, or -1 for no expiry as newKV reads it.
   */
  public synchronized void kvSave(String key, String value, long time, int life) {
    if (_db != null) {
      try {
        _db.execSQL(
            "REPLACE INTO kv (key, value, utime, life) VALUES (?, ?, ?, ?)",
            new Object[] {
                key, value, time, life
            });
      } catch (Exception e) {
        LogUtils.e("Failed to kvSave (%s, %s), %d, %d", key, value, time, life);
      }
    }
  }

  /**
   * Stores with the current time in seconds and life -1, which newKV treats as never expiring.
   */
  public void kvSave(String key, String value) {
    kvSave(key, value, System.currentTimeMillis() / 1000, -1);
  }

  public void kvSave(String key, String value, int life) {
    kvSave(key, value, System.currentTimeMillis() / 1000, life);
  }

  public void kvSaveInt(String key, int value, int life) {
    kvSave(key, String.valueOf(value), System.currentTimeMillis() / 1000, life);
  }

  // quick way to get the latest valid value of a inserted key
  public synchronized String newKV(String key) {
    // A null key returns null without touching the database.
    if (key == null) {
      return null;
    }
    String ret = null;
    if (_db != null) {
      Cursor cursor = null;
      try {
        // A row counts only if it never expires or its expiry is still ahead: saved at utime 1000
        // with life 60, it is returned while now is 1059 or less and hidden from 1060 on. The row
        // itself stays in the table. now is bound as a string, hence the CAST for the numeric
        // comparison.
        String sql = "SELECT value FROM kv WHERE key=? AND (life=-1 OR utime + life > CAST(? AS INTEGER))";
        cursor = _db.rawQuery(sql, new String[] {
            key, String.valueOf(System.currentTimeMillis() / 1000)
        });
        if (cursor != null && cursor.moveToNext()) {
          ret = cursor.getString(0);
        }
      } catch (Exception e) {
        LogUtils.e(e, "Failed to execute newKV %s", key);
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    }
    return ret;
  }

  /**
   * A missing or expired key gives null from newKV, which is passed to LangUtils.intValue together
   * with defaultValue.
   */
  public int kvInt(String key, int defaultValue) {
    return LangUtils.intValue(newKV(key), defaultValue);
  }

  @Override
  public void close() {
    if (_db != null) {
      _db.close();
    }
  }

  // helpers
  public static String[] convertBindArgs(Object[] args) {
    // rawQuery binds only strings, so each argument is passed as its toString. Null arguments are
    // logged and bound as an empty string, and a null array stays null so the query runs without
    // bindings.
    if (args != null) {
      String[] ret = new String[args.length];
      for (int i = 0; i < args.length; i++) {
        Object arg = args[i];
        if (arg == null) {
          LogUtils.w("null binding is not supported on Android, %s", LangUtils.toString(args));
          ret[i] = "";
        } else {
          ret[i] = arg.toString();
        }
      }
      return ret;
    } else {
      return null;
    }
  }

  // factory methods
  public static PPYDatabase openMemoryDatabase() {
    // Each call opens a separate anonymous database, so two memory databases never share data.
    return new PPYDatabase(null);
  }

  /**
   * The filename is resolved by openOrCreateDatabase in the app's database directory.
   */
  public static PPYDatabase openFileDatabase(String filename) {
    return new PPYDatabase(filename);
  }

}
