/*
 * Defines the app-tracking API as methods that do nothing and return empty, false or null results.
 * It holds one shared instance that LangUtils.newSubClassInstance creates from the concrete and
 * base class names when the class loads. Callers use getDBInstance and closeDB instead of
 * constructing it.
 */
package com.jalvedex.db;

import com.jalvedex.utils.LangUtils;

import org.json.JSONArray;

public class PPYCheckinDBBase {

    private static PPYCheckinDBBase dbInstance;

    static {
        // Runs once when the class loads, so the subclass constructor, with its database setup,
        // runs at that point.
        dbInstance = (PPYCheckinDBBase) LangUtils.newSubClassInstance(
                "com.jalvedex.db.PPYCheckinDB",
                "com.jalvedex.db.PPYCheckinDBBase");
    }

    public boolean isInitialized() {
        return false;
    }

    public static PPYCheckinDBBase getDBInstance() {
        return dbInstance;
    }

    public void initialize() {

    }

    public JSONArray getAppsByType(int type) {
        JSONArray jsonArray = new JSONArray();
        return jsonArray;
    }

    public String getAllGames() {
        JSONArray jsonArray = new JSONArray();
        return jsonArray.toString();
    }

    public void removeApp(String packagename) {

    }

    public void insertOrUpdate(String packagename, String title) {

    }

    public void applicationUninstalled(String packagename) {

    }

    public synchronized String getFirstPartyGames() {
        return null;
    }

    public synchronized String getThirdPartyGames() {
        return null;
    }

    public boolean isGame(String packagename) {
        return false;
    }

    public boolean isFirstPartyGame(String packagename) {
        return false;
    }

    public void updateIfNeeded() {

    }

    public void forceUpdate() {

    }

    @Override
    public void finalize() {

    }

    public static void closeDB() {
        // Calls finalize explicitly; the shared instance is kept and not replaced afterwards.
        if (dbInstance != null) {
            dbInstance.finalize();
        }
    }
}
