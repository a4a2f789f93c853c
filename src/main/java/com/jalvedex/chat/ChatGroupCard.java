package com.jalvedex.chat;

import android.graphics.drawable.Drawable;

import com.jalvedex.Papaya;

import java.util.Vector;

/**
 * A chat group the user belongs to. memberAttribute bit 0 is set while the user blocks the
 * group's messages.
 */
public class ChatGroupCard extends Card {
    public int groupID;
    public boolean isAdmin;
    public int attribute;
    public String name;
    public int activeUserCount;
    public int size;
    public String description;
    public int memberAttribute;
    private final Vector<ChatGroupUserCard> users = new Vector<ChatGroupUserCard>();

    /**
     * The member with this user id; a card is made for a member not seen before, and a known
     * member takes the name given here.
     */
    public synchronized ChatGroupUserCard getUserCard(int userID, String name) {
        for (ChatGroupUserCard user : users) {
            if (user.userID == userID) {
                if (name != null && name.length() > 0) {
                    user.name = name;
                }
                return user;
            }
        }
        ChatGroupUserCard user = new ChatGroupUserCard(userID, name);
        users.add(user);
        return user;
    }

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public CharSequence getSubtitle() {
        return description;
    }

    @Override
    public boolean isGrayScaled() {
        return false;
    }

    @Override
    public String getTimeLabel() {
        return activeUserCount + " / " + size;
    }

    @Override
    public Drawable getDefaultDrawable() {
        return Papaya.getDrawable("chatgroup_default_1");
    }
}
