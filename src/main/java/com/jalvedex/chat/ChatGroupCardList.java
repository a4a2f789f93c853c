package com.jalvedex.chat;

import android.graphics.drawable.Drawable;

import com.jalvedex.Papaya;
import com.jalvedex.view.Action;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.ArrayList;
import java.util.List;

public class ChatGroupCardList extends CardList<ChatGroupCard> {

    @CheckForNull
    public synchronized ChatGroupCard findByGroupID(int groupID) {
        for (ChatGroupCard card : cards) {
            if (card.groupID == groupID) {
                return card;
            }
        }
        return null;
    }

    @Override
    public Drawable getIcon() {
        return Papaya.getDrawable("chatgroup");
    }

    @Override
    public CharSequence getLabel() {
        return Papaya.getString("friend_chatgroup");
    }

    @Override
    public List<Action> getActions() {
        List<Action> actions = new ArrayList<Action>(2);
        actions.add(new Action(FriendsAdapter.ACTION_CHAT_GROUP_CREATE, Papaya.getString("create"), true, this));
        actions.add(new Action(FriendsAdapter.ACTION_CHAT_GROUP_SEARCH, Papaya.getString("search"), true, this));
        return actions;
    }
}
