/*
 * Wraps one SQLite database, opened either in memory or as a private application file, and adds a
 * small key/value table whose entries can expire. Every public method that touches the handle is
 * synchronized on the instance and checks the handle for null first. Failures are logged and
 * reported as false, -1 or null rather than thrown; only the constructor can throw. Static helpers
 * open the two kinds of database and turn bind arguments into the string array that raw queries
 * take.
 */
package com.jalvedex.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.jalvedex.Papaya;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.Closeable;
import java.lang.reflect.Array;

/**
 * Closing through close() releases the SQLite handle; the instance does not reopen it afterwards.
 */
public class Database implements Closeable {
    /**
     * Package-private, so other classes in this package can reach the handle directly and bypass
     * the instance lock.
     */
    SQLiteDatabase db;
    /**
     * Read only through getScope here; the constants in Scope are the values defined for it.
     */
    int _scope;
    private String _dbId;
    private String _dbFilename;
    private boolean _memory;

    protected Database(String dbFilename) {
        this(dbFilename, true);
    }

    /**
     * A null filename gives an in-memory database. For a file, a failed open deletes the file and
     * then either retries once or rethrows. An exception from the retry is not caught and leaves
     * the constructor.
     */
    protected Database(String dbFilename, boolean failRecover) {
        _dbFilename = dbFilename;
        if (dbFilename == null) { // memory db
            db = SQLiteDatabase.create(null);
            _memory = true;
        } else {
            _memory = false;
            try {
                db = Papaya.getApplicationContext().openOrCreateDatabase(dbFilename, Context.MODE_PRIVATE, null);
            } catch (Exception e) {
                LogUtils.e(e, "Failed to open " + dbFilename);
                // failed to open, let's remove bad file and retry
                IOUtils.deleteFile(Papaya.getApplicationContext().getDatabasePath(dbFilename));
                LogUtils.i("deleted corrupted db " + dbFilename);
                if (failRecover) {
                    db = Papaya.getApplicationContext().openOrCreateDatabase(dbFilename, Context.MODE_PRIVATE, null);
                } else {
                    throw new RuntimeException(e);
                }
            }
        }
        // Runs for both kinds of database. Because it is called from the constructor, an override
        // runs before the subclass's own field initializers.
        createInitialTables();
    }

    public String getDbId() {
        return _dbId;
    }

    public void setDbId(String dbId) {
        _dbId = dbId;
    }

    public int getScope() {
        return _scope;
    }

    public void setScope(int scope) {
        _scope = scope;
    }

    public boolean isMemory() {
        return _memory;
    }

    public String getDbFilename() {
        return _dbFilename;
    }

    /**
     * kv is keyed on key; utime is a save time in seconds and life a lifetime in seconds, with -1
     * meaning no expiry.
     */
    protected void createInitialTables() {
        createTable("create table if not exists kv (key text, value text, utime integer, life integer, primary key(key))");
    }

    /**
     * Returns true only when the statement ran. An SQLException is logged and gives false.
     */
    public synchronized boolean createTable(String sql) {
        boolean ret = false;
        if (db != null) {
            try {
                db.execSQL(sql);
                ret = true;
            } catch (SQLException e) {
                LogUtils.e(e, "Failed to create table with sql %s", sql);
            }
        }
        return ret;
    }

    /**
     * Returns -1 when there is no handle or the query fails, so -1 cannot be confused with an
     * empty table (0).
     */
    public synchronized int countForTable(String table) {
        int count = -1;
        if (db != null) {
            try {
                SQLiteStatement stmt = db.compileStatement("select count(1) from " + table);
                count = (int) stmt.simpleQueryForLong();
            } catch (SQLException e) {
                LogUtils.e(e, "failed to execute countForTable %s", table);
            }
        }
        return count;
    }

    public void setSynchronousLevel(int level) {
        // Runs through update, so a rejected level is logged and never thrown.
        update("PRAGMA synchronous=" + level);
    }

    public synchronized boolean update(String sql, Object... args) {
        boolean ret = false;
        if (db != null) {
            try {
                // A null varargs array is replaced because execSQL expects a bind array.
                if (args == null) {
                    args = new Object[0];
                }
                db.execSQL(sql, args);
                ret = true;
            } catch (SQLException e) {
                LogUtils.e(e, "failed to update %s, args %s", sql, LangUtils.toString(args));
            }
        }
        return ret;
    }

    /**
     * Returns null when there is no handle or rawQuery throws. Otherwise it returns a rows ×
     * columns array sized from the cursor. If reading fails partway, the partly filled array is
     * still returned.
     */
    public synchronized Object[][] newQueryResult(String sql, Object[] args) {
        Object[][] ret = null;
        if (db != null) {
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(sql, convertBindArgs(args));
            } catch (Exception e) {
                LogUtils.e(e, "Failed to rawQuery %s: %s", sql, LangUtils.toString(args));
            }
            if (cursor != null) {
                try {
                    int colCount = cursor.getColumnCount();
                    // Builds an Object[getCount()][colCount]; for example, 3 rows of 2 columns
                    // give Object[3][2], before any row is read.
                    ret = (Object[][]) Array.newInstance(Object.class, cursor.getCount(), colCount);
                    int row = 0;
                    while (cursor.moveToNext()) {
                        for (int i = 0; i < colCount; ++i) {
                            // Every cell is read with getString, so numbers come back as their
                            // text form.
                            ret[row][i] = cursor.getString(i);
                        }
                        ++row;
                    }
                } catch (Exception e) {
                    LogUtils.e(e, "Failed to execute newQueryResult");
                }
                finally {
                    cursor.close();
                }
            }
        }
        return ret;
    }

    /**
     * Save failures are logged without the exception and without telling the caller.
     */
    public synchronized void kvSave(String key, String value, long time, int life) {
        if (db != null) {
            try {
                // Because key is the primary key, REPLACE overwrites an existing row with the same
                // key.
                db.execSQL("REPLACE INTO kv (key, value, utime, life) VALUES (?, ?, ?, ?)",
                        new Object[] { key, value, time, life });
            } catch (Exception e) {
                LogUtils.e("Failed to kvSave (%s, %s), %d, %d", key, value, time, life);
            }
        }
    }

    public void kvSave(String key, String value) {
        // The time is in seconds, and a life of -1 makes the entry never expire.
        kvSave(key, value, System.currentTimeMillis() / 1000, -1);
    }

    public void kvSave(String key, String value, int life) {
        kvSave(key, value, System.currentTimeMillis() / 1000, life);
    }

    public void kvSaveInt(String key, int value, int life) {
        kvSave(key, String.valueOf(value), System.currentTimeMillis() / 1000, life);
    }

    /**
     * Returns the value only while it is live; otherwise, or on a null key or an error, it returns
     * null.
     */
    public synchronized String newKV(String key) {
        String ret = null;
        if (key != null && db != null) {
            Cursor cursor = null;
            try {
                // The current time in seconds is formatted into the SQL. For an entry saved at
                // utime 1000 with life 60, the value is returned at 1059 and hidden at 1060, since
                // 1060 is not greater than 1000+60.
                String sql = LangUtils.format("SELECT value FROM kv WHERE key=? AND ( life = -1 OR (utime +life) > %d)", System.currentTimeMillis() / 1000);
                cursor = db.rawQuery(sql, new String[] { key });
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

    public int kvInt(String key, int defaultValue) {
        // The raw text, or null when the key is missing or expired, goes to LangUtils.intValue
        // together with the default.
        return LangUtils.intValue(newKV(key), defaultValue);
    }

    public boolean deleteKv(String key) {
        return update("delete from kv where key=?", key);
    }

    @Override
    public void close() {
        if (db != null) {
            db.close();
        }
    }

    @CheckForNull
    public static String[] convertBindArgs(Object[] args) {
        String[] ret;
        if (args == null) {
            ret = null;
        } else {
            ret = new String[args.length];
            for (int i = 0; i < args.length; ++i) {
                Object arg = args[i];
                if (arg == null) {
                    LogUtils.w("null binding is not supported on Android, %s", LangUtils.toString(args));
                    ret[i] = "";
                } else {
                    ret[i] = arg.toString();
                }
            }
        }
        return ret;
    }

    public static Database openMemoryDatabase() {
        return new Database(null);
    }

    public static Database openFileDatabase(String filename) {
        return new Database(filename);
    }

    public boolean dropDatabase() {
        // Deletes the file by the stored name through the application context; the open handle is
        // not closed here.
        return Papaya.getApplicationContext().deleteDatabase(_dbFilename);
    }

    /**
     * Integer levels from 0 to 6 that can be stored with setScope.
     */
    public static final class Scope {
        public static final int Undefined = 0;
        public static final int Page = 1;
        public static final int Window = 2;
        public static final int Connection = 3;
        public static final int Session = 4;
        public static final int User = 5;
        public static final int Global = 6;
    }
}
