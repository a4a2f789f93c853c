package com.jalvedex.chat;

/**
 * The other side of a private chat opened from a chat room, known by its room session id.
 */
public class PrivateChatUserCard extends Card {
    /**
     * The room session id that PrivateChatCardList.findBySID matches on.
     */
    public int sid;
    public int userID;
    public String nickname;

    @Override
    public String getTitle() {
        // The title is null until nickname is set.
        return nickname;
    }

    @Override
    public boolean isGrayScaled() {
        return false;
    }

    @Override
    public String getTimeLabel() {
        return null;
    }
}
