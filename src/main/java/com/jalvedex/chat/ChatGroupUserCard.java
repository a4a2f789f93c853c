package com.jalvedex.chat;

/**
 * A member of a chat group, as seen in the group's messages.
 */
public class ChatGroupUserCard extends Card {
    public int userID;
    public String name;

    public ChatGroupUserCard(int userID, String name) {
        this.userID = userID;
        this.name = name;
    }

    @Override
    public String getTitle() {
        return name;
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
