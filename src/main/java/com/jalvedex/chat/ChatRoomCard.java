package com.jalvedex.chat;

import android.graphics.drawable.Drawable;

import com.jalvedex.Papaya;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.Vector;

/**
 * A public chat room. Its state is 0 until the server confirms that the user joined it.
 */
public class ChatRoomCard extends Card {
    public int roomID;
    public String name;
    public int activeUserCount;
    public int capacity;
    public int attribute;
    public boolean admin;
    /**
     * Terms the user accepts before joining; null when the room has none.
     */
    @CheckForNull public String rule;
    public final Vector<ChatRoomUserCard> users = new Vector<ChatRoomUserCard>();

    /**
     * A user already in the room is not added twice.
     */
    public void addUser(ChatRoomUserCard user) {
        if (findUser(user.userID) == null) {
            users.add(user);
        }
    }

    public void removeUser(int userID) {
        ChatRoomUserCard user = findUser(userID);
        if (user != null) {
            users.remove(user);
        }
    }

    @CheckForNull
    public ChatRoomUserCard findUser(int userID) {
        synchronized (users) {
            for (ChatRoomUserCard user : users) {
                if (user.userID == userID) {
                    return user;
                }
            }
        }
        return null;
    }

    /**
     * The user is out of the room: it goes back to state 0 and forgets the members.
     */
    public void logout() {
        users.clear();
        setState(STATE_OFFLINE);
    }

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public boolean isGrayScaled() {
        return false;
    }

    /**
     * Outside the room the server's count, such as "12 / 50"; inside it the members known here.
     */
    @Override
    public String getTimeLabel() {
        return (state == STATE_OFFLINE ? activeUserCount : users.size()) + " / " + capacity;
    }

    @Override
    public Drawable getDefaultDrawable() {
        return Papaya.getDrawable("chatroom_default");
    }
}
