package com.jalvedex.chat;

/**
 * A member of a chat room; sid is the member's session in the room, used for private chats.
 */
public class ChatRoomUserCard extends Card {
    public int userID;
    public int sid;
    public String nickname;
    public boolean myFriend;
    public boolean admin;

    @Override
    public String getTitle() {
        return nickname;
    }

    /**
     * Members are never drawn greyed out, whatever their state.
     */
    @Override
    public boolean isGrayScaled() {
        return false;
    }

    /**
     * Member rows carry no time label.
     */
    @Override
    public String getTimeLabel() {
        return null;
    }
}
