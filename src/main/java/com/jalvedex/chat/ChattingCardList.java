package com.jalvedex.chat;

import android.graphics.drawable.Drawable;

import com.jalvedex.Papaya;

/**
 * The open chats ("Chatting now"), of any card type. The section shows only while a chat is open.
 */
public class ChattingCardList extends CardList<Card> {

    @Override
    public Drawable getIcon() {
        return Papaya.getDrawable("chat");
    }

    @Override
    public CharSequence getLabel() {
        return Papaya.getString("chattingnow");
    }

    /**
     * An empty list hides its header, so the section disappears once the last open chat is closed.
     */
    @Override
    public boolean sectionHeaderVisible() {
        return size() > 0;
    }
}
