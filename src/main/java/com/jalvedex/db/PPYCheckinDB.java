/*
 * Keeps a local SQLite table of installed packages and their type: game, non-game, unknown, not
 * found or first-party. Callers report installs and uninstalls. Apps first seen are stored with
 * the unknown type and marked installed. A background task posts the installed unknown packages to
 * a web service and writes back the types it returns. Every database access is serialized on a
 * private lock object. The shared initialized and static updated flags decide whether another
 * server update starts.
 */
package com.jalvedex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;

import com.jalvedex.Papaya;
import com.jalvedex.checkin.CheckinConfig;
import com.jalvedex.utils.IOUtils;

import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Concrete implementation created through PPYCheckinDBBase's static instance.
 */
public final class PPYCheckinDB extends PPYCheckinDBBase {

    private static final String DBFILE = "checkinDB";
    private static final String APP_TABLE_NAME = "apps";

    private static final String SUB_URL = "misc/check_package";

    private static final String PACKAGE = "package";
    private static final String INSTALLED = "installed";
    private static final String APPNAME = "name";
    private static final String APPTYPE = "apptype";

    /**
     * Stays null when the constructor fails, and every method that uses it checks that first,
     * except the two private update helpers.
     */
    private SQLiteDatabase db;
    /**
     * Set only by updateAppTypesFromServer: true once there is nothing left to classify or a
     * server round succeeds, false after a failure.
     */
    private boolean initialized = false;
    private Object lock = new Object();

    /**
     * Static, so it is shared by all instances. It is true while a server request is in progress,
     * which keeps a second call from starting another one.
     */
    private static boolean updated = false;

    /**
     * Sets up CheckinConfig if needed, because the update URL is read from it. Any failure is
     * swallowed and leaves db null, so the other methods fall back to empty or false results.
     */
    public PPYCheckinDB() {
        synchronized (lock) {
            try {
                if (!CheckinConfig.isInitialized()) {
                    CheckinConfig.setup(Papaya.getApplicationContext());
                }
                db = Papaya.getApplicationContext().openOrCreateDatabase(
                        DBFILE, Context.MODE_PRIVATE, null);
                // Columns: package and name text, installed defaulting to 0, and apptype
                // defaulting to the unknown type.
                SQLiteStatement tableCreator = db.compileStatement("create table if not exists "
                        + APP_TABLE_NAME + " (" + PACKAGE + " nchar(50),"
                        + APPNAME + " nchar(50),"
                        + INSTALLED + " int DEFAULT 0,"
                        + APPTYPE + " int DEFAULT " + Types.unknown
                        + ")");
                tableCreator.execute();
            } catch (Exception e) {
                // ignored, db stays unusable
            }
        }
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Does nothing; setup happens in the constructor.
     */
    @Override
    public void initialize() {
    }

    /**
     * New rows are always inserted as installed. No uniqueness is enforced on package, so
     * insertOrUpdate checks for an existing row before calling this.
     */
    private void addAPP(String name, String pak, int type) {
        if (db != null) {
            ContentValues initValues = new ContentValues();
            initValues.put(PACKAGE, pak);
            initValues.put(APPNAME, name);
            initValues.put(APPTYPE, type);
            initValues.put(INSTALLED, 1);
            synchronized (lock) {
                db.insert(APP_TABLE_NAME, null, initValues);
            }
        }
    }

    @Override
    public JSONArray getAppsByType(int type) {
        JSONArray jsonArray = new JSONArray();
        if (db != null) {
            synchronized (lock) {
                // Distinct installed packages whose apptype equals the given type; the type is
                // bound as a string argument.
                Cursor cursor = db.query(true, APP_TABLE_NAME, new String[]{PACKAGE},
                        createCondition("$ == ? and $ == 1", APPTYPE, INSTALLED),
                        new String[]{String.valueOf(type)}, null, null, null, null);
                int pak = cursor.getColumnIndex(PACKAGE);
                while (cursor.moveToNext()) {
                    jsonArray.put(cursor.getString(pak));
                }
                cursor.close();
            }
        }
        return jsonArray;
    }

    @Override
    public String getAllGames() {
        JSONArray jsonArray = new JSONArray();
        if (db == null) return jsonArray.toString();

        synchronized (lock) {
            // Counts as a game anything installed whose type is not nongame, so unknown, notfound
            // and firstparty packages are included.
            Cursor cursor = db.query(true, APP_TABLE_NAME, new String[]{PACKAGE},
                    createCondition("$ != ? and $ == 1", APPTYPE, INSTALLED),
                    new String[]{String.valueOf(Types.nongame)}, null, null, null, null);
            int pak = cursor.getColumnIndex(PACKAGE);
            while (cursor.moveToNext()) {
                jsonArray.put(cursor.getString(pak));
            }
            cursor.close();
        }
        return jsonArray.toString();
    }

    @Override
    public void removeApp(String packagename) {
        if (db != null) {
            synchronized (lock) {
                db.delete(APP_TABLE_NAME, createCondition("$ == ?", PACKAGE), new String[]{packagename});
            }
        }
    }

    @Override
    public void insertOrUpdate(String packagename, String title) {
        if (packagename != null && db != null) {
            int count;
            synchronized (lock) {
                // Only the row count matters, so no columns are requested.
                Cursor cursor = db.query(true, APP_TABLE_NAME, new String[]{},
                        createCondition("$ ==?", PACKAGE), new String[]{packagename}, null, null, null, null);
                count = cursor.getCount();
                cursor.close();
            }
            // An existing row is only marked installed again and keeps its stored type; a new
            // package is added as unknown under the given title.
            if (count > 0) {
                updateAppInstallStatus(packagename, 1);
            } else {
                addAPP(title, packagename, Types.unknown);
            }
        }
    }

    @Override
    public void applicationUninstalled(String packagename) {
        if (db != null) {
            synchronized (lock) {
                Cursor cursor = db.query(APP_TABLE_NAME, new String[]{PACKAGE},
                        createCondition("$ == ?", PACKAGE), new String[]{packagename}, null, null, null);
                // A package with no row is ignored, so uninstalls of untracked apps create
                // nothing.
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    return;
                }
                cursor.close();
            }
            // The row keeps its type, so a reinstall through insertOrUpdate needs no new server
            // lookup.
            updateAppInstallStatus(packagename, 0);
        }
    }

    /**
     * Returns null here and in the base class.
     */
    @Override
    public synchronized String getFirstPartyGames() {
        return null;
    }

    @Override
    public synchronized String getThirdPartyGames() {
        return null;
    }

    @Override
    public boolean isGame(String packagename) {
        if (packagename == null) {
            return false;
        }
        if (db == null) {
            return false;
        }
        boolean ret;
        synchronized (lock) {
            // Both game and firstparty count, whether or not the app is still marked installed.
            Cursor cursor = db.query(true, APP_TABLE_NAME, new String[]{PACKAGE},
                    createCondition("$ == ? and ($ == ? or $ ==?)", PACKAGE, APPTYPE, APPTYPE),
                    new String[]{packagename, String.valueOf(Types.game), String.valueOf(Types.firstparty)},
                    null, null, null, null);
            int count = cursor.getCount();
            cursor.close();
            ret = (count > 0) ? true : false;
        }
        return ret;
    }

    @Override
    public boolean isFirstPartyGame(String packagename) {
        if (db == null) {
            return false;
        }
        if (packagename == null)
            return false;

        boolean ret;
        synchronized (lock) {
            Cursor cursor = db.query(true, APP_TABLE_NAME, new String[]{PACKAGE},
                    createCondition("$ == ? and $ == ?", PACKAGE, APPTYPE),
                    new String[]{packagename, String.valueOf(Types.firstparty)},
                    null, null, null, null);
            int count = cursor.getCount();
            cursor.close();
            ret = (count > 0) ? true : false;
        }
        return ret;
    }

    @Override
    public void updateIfNeeded() {
        // Starts a background lookup only while initialized is false. Once a round succeeds, or
        // finds nothing unknown, later calls do nothing.
        if (!initialized) {
            new AsyncTask<Void, Integer, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    updateAppTypesFromServer();
                    return null;
                }
            }.execute();
        }
    }

    @Override
    public void forceUpdate() {
        // Starts a background lookup whatever the state of initialized; the static updated flag
        // can still make it return early.
        new AsyncTask<Void, Integer, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                updateAppTypesFromServer();
                return null;
            }
        }.execute();
    }

    private void updateAppTypesFromServer() {
        String applist = getUnknownApps();
        // With no installed unknown apps, the method marks itself initialized and returns without
        // a network request.
        if (applist.equals("[]")) {
            initialized = true;
            return;
        }
        // A second run that arrives while one is in flight returns without changing initialized.
        if (updated) {
            return;
        } else {
            updated = true;
        }
        try {
            URL url = new URL(CheckinConfig.DEFAULT_WEB_HOST + SUB_URL);
            // The request body is one form field, packages, holding the URL-encoded JSON array of
            // package names; setDoOutput makes the connection send it as a POST.
            String data = URLEncoder.encode("packages", "UTF-8") + "=" + URLEncoder.encode(applist, "UTF-8");
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();

            // The reply is read as a JSON object that maps each package name to its integer type,
            // which is stored with updateAppType.
            JSONObject result = new JSONObject(IOUtils.stringFromStream(conn.getInputStream()));
            for (int i = 0; i < result.names().length(); i++) {
                String packagename = result.names().getString(i);
                int type = result.getInt(packagename);
                updateAppType(packagename, type);
            }
            initialized = true;
        } catch (Exception e) {
            // On any failure, including a network error or bad JSON, initialized goes back to
            // false so the next updateIfNeeded tries again.
            initialized = false;
            e.printStackTrace();
        } finally {
            // Cleared in finally, so a failed request does not block later ones.
            updated = false;
        }
    }

    private String getUnknownApps() {
        // Lists the installed packages still of the unknown type as a JSON array string; "[]" when
        // there are none or db is null.
        JSONArray jsonArray = new JSONArray();
        if (db == null) return jsonArray.toString();
        synchronized (lock) {
            Cursor cursor = db.query(true, APP_TABLE_NAME, new String[]{PACKAGE},
                    createCondition(" $ == 1 and $ == ?", INSTALLED, APPTYPE), new String[]{String.valueOf(Types.unknown)},
                    null, null, null, null);
            int pak = cursor.getColumnIndex(PACKAGE);
            while (cursor.moveToNext()) {
                jsonArray.put(cursor.getString(pak));
            }
            cursor.close();
        }
        return jsonArray.toString();
    }

    /**
     * Rewrites apptype, and package with its own value, for every row of that package.
     */
    private void updateAppType(String packagename, int type) {
        ContentValues cv = new ContentValues();
        cv.put(PACKAGE, packagename);
        cv.put(APPTYPE, type);
        synchronized (lock) {
            db.update(APP_TABLE_NAME, cv, createCondition("$ == ? ", PACKAGE), new String[]{packagename});
        }
    }

    private void updateAppInstallStatus(String packagename, int flag) {
        ContentValues cv = new ContentValues();
        cv.put(PACKAGE, packagename);
        cv.put(INSTALLED, flag);
        synchronized (lock) {
            db.update(APP_TABLE_NAME, cv, createCondition("$ == ? ", PACKAGE), new String[]{packagename});
        }
    }

    /**
     * Replaces each "$" in turn with the next name, left to right. For example, "$ == ? and $ ==
     * 1" with apptype and installed becomes "apptype == ? and installed == 1". Placeholders
     * without a matching name stay as "$".
     */
    private String createCondition(String cond, String... rest) {
        String token = "\\$";
        String ret = cond;
        for (String s : rest)
            ret = ret.replaceFirst(token, s);
        return ret;
    }

    @Override
    public void finalize() {
        if (db != null)
            db.close();
    }


    /**
     * Values stored in apptype; unknown is also the column default.
     */
    public interface Types {
        int game = 0;
        int nongame = 1;
        int unknown = 2;
        int notfound = 3;
        int firstparty = 4;
    }
}
