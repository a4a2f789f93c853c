package com.jalvedex.social.internal;

import com.jalvedex.db.Database;

/**
 * Achievements unlocked on this device that the server has not confirmed yet. Their ids go along
 * with the next achievement list request.
 */
public class SocialAchievementDatabase extends Database {

    public SocialAchievementDatabase(String dbName) {
        super(dbName);
        createTable("create table if not exists achievements (aid integer primary key)");
    }

    public void addAchievement(int aid) {
        // The id is the primary key, so "insert or replace" keeps a single row when the same
        // achievement is unlocked twice.
        update("insert or replace into achievements (aid) values (?)", aid);
    }

    public void deleteAchievement(int aid) {
        update("delete from achievements where aid=?", aid);
    }

    public void clearAchievements() {
        update("delete from achievements");
    }

    /**
     * @return the ids separated by commas, "" when there is none
     */
    public String stringList() {
        // Sorting by id gives a stable list, such as "3,7,12". A null result is treated like an
        // empty table.
        Object[][] rows = newQueryResult("select aid from achievements order by aid", null);
        StringBuilder b = new StringBuilder();
        if (rows != null) {
            for (Object[] row : rows) {
                // A comma goes before every id except the first.
                if (b.length() > 0) {
                    b.append(',');
                }
                b.append(row[0]);
            }
        }
        return b.toString();
    }
}
