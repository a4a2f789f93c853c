package com.jalvedex.chat;

import java.util.Vector;

/**
 * The messages of one card, oldest first, with the count of messages that arrived while its chat
 * was not open.
 */
public class ChatMessageList extends Vector<ChatMessage> {
    private int unread;

    /**
     * Puts an older message from the history in front of the others.
     */
    public synchronized void insert(ChatMessage msg) {
        insertElementAt(msg, 0);
    }

    public synchronized int getUnread() {
        return unread;
    }

    public synchronized void setUnread(int unread) {
        this.unread = unread;
    }

    public synchronized void increaseUnread() {
        unread++;
    }

    @Override
    public synchronized String toString() {
        return "ChatMessageList{size=" + size() + ", unread=" + unread + "}";
    }
}
