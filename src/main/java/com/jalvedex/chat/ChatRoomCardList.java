/*
 * Holds chat room cards, finds one by room id, and gives the section's icon and label from Papaya
 * resources.
 */
package com.jalvedex.chat;

import android.graphics.drawable.Drawable;

import com.jalvedex.Papaya;

import edu.umd.cs.findbugs.annotations.CheckForNull;

public class ChatRoomCardList extends CardList<ChatRoomCard> {

    /**
     * Scans in list order under the list's lock and returns the first card whose roomID matches,
     * or null if none does.
     */
    @CheckForNull
    public synchronized ChatRoomCard findByRoomID(int roomID) {
        for (ChatRoomCard card : cards) {
            if (card.roomID == roomID) {
                return card;
            }
        }
        return null;
    }

    @Override
    public Drawable getIcon() {
        return Papaya.getDrawable("group");
    }

    @Override
    public CharSequence getLabel() {
        return Papaya.getString("friend_chatroom");
    }
}
