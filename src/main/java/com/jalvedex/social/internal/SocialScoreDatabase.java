package com.jalvedex.social.internal;

import com.jalvedex.db.Database;
import com.jalvedex.social.PPYLocalScore;
import com.jalvedex.utils.LangUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Scores of one leaderboard saved on this device: the offline leaderboard.
 */
public class SocialScoreDatabase extends Database {

    public SocialScoreDatabase(String dbName) {
        super(dbName);
        // The table has no key, so every score is its own row. Equal scores saved at different
        // times are all kept.
        createTable("create table if not exists scores (score integer, time integer)");
    }

    /**
     * Saves the score with the current time.
     */
    public void addScore(int score) {
        // The time is stored in whole seconds since 1970.
        update("insert into scores (score, time) values (?, ?)", score, System.currentTimeMillis() / 1000);
    }

    /**
     * Best scores first; among equal scores the latest comes first.
     */
    public List<PPYLocalScore> listScores(int limit) {
        // The limit is bound as a parameter. In SQLite, a negative limit means no limit.
        Object[][] rows = newQueryResult("select score, time from scores order by score desc, time desc limit ?", new Object[] { limit });
        ArrayList<PPYLocalScore> list = new ArrayList<PPYLocalScore>(rows == null ? 0 : rows.length);
        if (rows != null) {
            for (Object[] row : rows) {
                // Null column values become 0.
                list.add(new PPYLocalScore(LangUtils.intValue(row[0], 0), LangUtils.longValue(row[1], 0)));
            }
        }
        return list;
    }
}
