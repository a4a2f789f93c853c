package com.jalvedex.chat;

import android.graphics.drawable.Drawable;

import com.jalvedex.Papaya;
import com.jalvedex.view.Action;

import java.util.ArrayList;
import java.util.List;

/**
 * One IM account (AIM, GTalk, MSN, Yahoo or ICQ, protocal 0 to 4) and the friends it lists.
 * The state is 1 while signed out, 2 while signing in and 3 while online.
 */
public class IMCardList extends CardList<IMUserCard> {
    public static final int STATE_OFFLINE = 1;
    public static final int STATE_SIGNING_IN = 2;
    public static final int STATE_ONLINE = 3;

    /**
     * Server side id of the account; 0 or less until the server accepts a sign-in.
     */
    public int imID;
    /**
     * Also picks the drawables "im_" and "im_face_" followed by this number.
     */
    public int protocal;
    public String username;
    public String password;
    private int imState = STATE_OFFLINE;

    public synchronized int getImState() {
        return imState;
    }

    /**
     * Leaving the online state takes every friend of the account offline.
     */
    public synchronized void setImState(int imState) {
        // Friend cards lose their online state as soon as the account stops being online,
        // including while signing in.
        this.imState = imState;
        if (imState != STATE_ONLINE) {
            setCardStates(Card.STATE_OFFLINE);
        }
    }

    /**
     * The friend with this IM user name; a card is made for a name not seen before.
     */
    public synchronized IMUserCard getIMUser(String name) {
        for (IMUserCard card : cards) {
            // Names are compared case-sensitively.
            if (card.username.equals(name)) {
                return card;
            }
        }
        IMUserCard card = new IMUserCard(this, name);
        cards.add(card);
        return card;
    }

    @Override
    public Drawable getIcon() {
        return Papaya.getDrawable("im_" + protocal);
    }

    @Override
    public CharSequence getLabel() {
        return username;
    }

    @Override
    public List<Action> getActions() {
        // Capacity 2, since no state needs more actions.
        List<Action> actions = new ArrayList<Action>(2);
        int state = getImState();
        if (state == STATE_ONLINE) {
            actions.add(new Action(FriendsAdapter.ACTION_IM_SIGN_OUT, Papaya.getString("friend_logout"), true, this));
        } else if (state == STATE_SIGNING_IN) {
            actions.add(new Action(FriendsAdapter.ACTION_IM_SIGNING_IN, Papaya.getString("friend_login"), false, this));
        } else {
            // Deleting is offered only while the account is signed out.
            actions.add(new Action(FriendsAdapter.ACTION_IM_SIGN_IN, Papaya.getString("signin"), true, this));
            actions.add(new Action(FriendsAdapter.ACTION_IM_DELETE, Papaya.getString("delete"), true, this));
        }
        return actions;
    }
}
