package com.jalvedex.chat;

import edu.umd.cs.findbugs.annotations.CheckForNull;

/**
 * Private chats opened from a chat room, found by the session id of the other user.
 */
public class PrivateChatCardList extends CardList<PrivateChatUserCard> {

    /**
     * Returns the first card whose sid matches, or null when no card matches.
     */
    @CheckForNull
    public synchronized PrivateChatUserCard findBySID(int sid) {
        for (PrivateChatUserCard card : cards) {
            if (card.sid == sid) {
                return card;
            }
        }
        return null;
    }
}
