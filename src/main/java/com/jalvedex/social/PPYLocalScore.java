package com.jalvedex.social;

/**
 * A score saved on this device for a leaderboard.
 *
 * @see PPYSocial#listLocalScores(int, String)
 */
public class PPYLocalScore {
    /** The score */
    public int score;
    /** When the score was saved, in seconds since 1970 */
    public long time;

    /**
     * time is in seconds, not the milliseconds of System.currentTimeMillis.
     */
    public PPYLocalScore(int score, long time) {
        this.score = score;
        this.time = time;
    }
}
