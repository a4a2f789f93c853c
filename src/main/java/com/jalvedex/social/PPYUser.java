package com.jalvedex.social;

/**
 * A user of the social network, as listed among the current user's friends.
 */
public class PPYUser {
    private final int userID;
    private final String nickname;

    /**
     * The id and nickname are fixed at construction.
     */
    public PPYUser(int userID, String nickname) {
        this.userID = userID;
        this.nickname = nickname;
    }

    /**
     * @return papaya id of the user
     */
    public int getUserID() {
        return userID;
    }

    /**
     * @return nickname of the user
     */
    public String getNickname() {
        return nickname;
    }
}
